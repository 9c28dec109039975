/*
 * JavaFX-bindable tag definition with a key, a type and flags for live sports and for checking the
 * title, subtitle and description. Each property object is created lazily on first access through
 * its property method, and the getters and setters go through those methods, so an unset string
 * reads as null and an unset flag reads as false.
 */
package io.github.mivivia.iptvboss.epg;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewTag {

    /**
     * A plain int rather than a property, so the id cannot be bound or observed.
     */
    private int id;

    public NewTag() {
    }

    private StringProperty key;

    public void setKey(String key) {
        this.keyProperty().set(key);
    }

    public String getKey() {
        return this.keyProperty().get();
    }

    /**
     * Creates the property on the first call, with this object as bean and "key" as its name;
     * later calls return the same instance, so bindings and listeners stay attached.
     */
    public StringProperty keyProperty() {
        if (this.key == null) {
            this.key = new SimpleStringProperty(this, "key");
        }

        return this.key;
    }

    private StringProperty type;

    public void setType(String key) {
        this.typeProperty().set(key);
    }

    public String getType() {
        return this.typeProperty().get();
    }

    /**
     * Follows the same lazy creation; setType writes through it even though its parameter is named
     * key.
     */
    public StringProperty typeProperty() {
        if (this.type == null) {
            this.type = new SimpleStringProperty(this, "type");
        }

        return this.type;
    }

    private BooleanProperty sportsAreLive;

    public void setSportsAreLive(boolean key) {
        this.sportsAreLiveProperty().set(key);
    }

    public boolean getSportsAreLive() {
        return this.sportsAreLiveProperty().get();
    }

    /**
     * Follows the same lazy creation, as do the three check flags below, whose setters also name
     * their parameter key.
     */
    public BooleanProperty sportsAreLiveProperty() {
        if (this.sportsAreLive == null) {
            this.sportsAreLive = new SimpleBooleanProperty(this, "sportsAreLive");
        }

        return this.sportsAreLive;
    }

    private BooleanProperty checkTitle;

    public void setCheckTitle(boolean key) {
        this.checkTitleProperty().set(key);
    }

    public boolean getCheckTitle() {
        return this.checkTitleProperty().get();
    }

    public BooleanProperty checkTitleProperty() {
        if (this.checkTitle == null) {
            this.checkTitle = new SimpleBooleanProperty(this, "checkTitle");
        }

        return this.checkTitle;
    }

    private BooleanProperty checkSubtitle;

    public void setCheckSubtitle(boolean key) {
        this.checkSubtitleProperty().set(key);
    }

    public boolean getCheckSubtitle() {
        return this.checkSubtitleProperty().get();
    }

    public BooleanProperty checkSubtitleProperty() {
        if (this.checkSubtitle == null) {
            this.checkSubtitle = new SimpleBooleanProperty(this, "checkSubtitle");
        }

        return this.checkSubtitle;
    }

    private BooleanProperty checkDescription;

    public void setCheckDescription(boolean key) {
        this.checkDescriptionProperty().set(key);
    }

    public boolean getCheckDescription() {
        return this.checkDescriptionProperty().get();
    }

    public BooleanProperty checkDescriptionProperty() {
        if (this.checkDescription == null) {
            this.checkDescription = new SimpleBooleanProperty(this, "checkDescription");
        }

        return this.checkDescription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


}
