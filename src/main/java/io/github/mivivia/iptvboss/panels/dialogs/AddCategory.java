/*
 * Shows a name prompt and, on OK with a non-empty name that no listed category already has
 * (ignoring case), builds a LIVE category with no EPG, appends it to the given list and keeps it
 * for getCategory. The whole exchange runs inside the constructor, which blocks in showAndWait
 * until the dialog closes.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddCategory {

    /**
     * Stays null unless a new category was actually added, so callers read null after cancel, an
     * empty name or a duplicate.
     */
    private Category category;

    public AddCategory(ListView<Category> categoriesList, int sourceId) {
        // Create the custom dialog.
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addCategory"));

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label(new TextFormatter().format("dialogs.categoryName"));
        TextField categoryName = new TextField();
        HBox addProject = new HBox(projectNameLabel, categoryName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);
        VBox layoutNameBox = new VBox(addProject);
        VBox pane = new VBox(layoutNameBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        // Queued rather than called directly, because showAndWait blocks; the focus request runs
        // once the dialog is on screen.
        Platform.runLater(categoryName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (categoryName.getText().isEmpty()) {
                return;
            }
            String name = categoryName.getText();
            if (name.isEmpty()) {
                return;
            }
            boolean exists = false;
            // Case-insensitive match: with "Sports" already listed, typing "sports" adds nothing.
            for (Category category : categoriesList.getItems()) {
                if (category.getName().equalsIgnoreCase(name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The current item count (3 when three categories are listed) is passed alongside
                // the source id, and the typed name fills both name arguments.
                category = new Category(Category.Type.LIVE, name, name, "",
                        true, categoriesList.getItems().size(), sourceId, false, false, EpgSourceIds.NO_EPG);
                categoriesList.getItems().add(category);
                categoriesList.refresh();
            }
        }
    }

    public Category getCategory() {
        return category;
    }
}
