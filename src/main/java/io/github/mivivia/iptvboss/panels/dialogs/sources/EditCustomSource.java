/*
 * Builds and shows a JavaFX dialog that creates or edits a custom source: its name, prefix, two
 * colors, its live categories and the channels in each category. The constructor lays out the
 * controls, wires their handlers, blocks in showAndWait, and then saves the result. The field list
 * holds the source being worked on. It starts as the passed source and, when that is null, is
 * created in the database the first time a channel is added, so later handlers and the OK path use
 * it. The category view is a working copy of the LIVE categories that is written back on OK, and
 * the channel view shows only the selected category's channels.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.AddCategory;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.SourceSyncSnapshot;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import javafx.util.Callback;

public class EditCustomSource {

    /**
     * Working copy of the source's LIVE categories. The OK handler copies these items, not the
     * source's map, back into the source, although removing a category also calls the source at
     * once.
     */
    private final ListView<Category> categoriesList;
    /**
     * Shows the channels of the single selected category. updateChannelList replaces its items
     * wholesale rather than editing them in place.
     */
    private final ListView<Channel> channelsList;
    private final TextField sourceName;
    private final StackPane mainContent;
    /**
     * Source being edited. It is null for a new source until the add-channel button creates one;
     * after that the channel handlers and the OK path treat the dialog as an edit of that source.
     */
    private CustomSource list;
    /**
     * Taken from the passed source before any edit. After OK it decides whether the saved changes
     * call for a resync.
     */
    private final SourceSyncSnapshot sourceSnapshot;

    /**
     * edit selects the title, pre-fills the fields from listToEdit and picks which duplicate check
     * checkName uses. With edit true, listToEdit's getters are called directly, so it must be
     * non-null.
     */
    public EditCustomSource(CustomSource listToEdit, boolean edit) {
        ArrayList<Category> categories = new ArrayList<>();
        list = listToEdit;
        this.sourceSnapshot = SourceSyncSnapshot.capture(listToEdit);

        Dialog<CustomSource> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Every input event inside the dialog pane restarts the application-wide transition from
        // its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.addCustom"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        mainContent = new StackPane();

        Label alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label SourceNameLabel = new Label(new TextFormatter().format("dialogs.name") );
        sourceName = new TextField();


        // Re-checks the name on every change. The listener is attached before edit mode calls
        // setText, so pre-filling the name also runs the check.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> {
            checkName(newValue, sourceName, alreadyInUse, edit);
        });
        sourceName.setMaxWidth(250);
        HBox nameBox = new HBox(SourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        VBox SourceNameBox = new VBox(nameBox, sourceName);

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix"));
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix") );
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        Label SourceColorLabel = new Label(new TextFormatter().format("dialogs.sourceColor"));
        // Defaults used for a new source; edit mode overwrites both pickers from the stored
        // colors.
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(SourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        Label liveLabel = new Label(new TextFormatter().format("dialogs.categories"));
        HBox liveBox = new HBox(liveLabel);
        liveBox.setAlignment(Pos.BASELINE_CENTER);
        categoriesList = new ListView<>(FXCollections.observableList(categories));
        categoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        categoriesList.setCellFactory(getCategoryCallbackListener());
        // A right-click flips the included flag of every selected category, and refresh redraws
        // the cells so their ids follow the new flag.
        categoriesList.setOnMouseClicked(event -> {
            // Right-click toggles inclusion of the selected categories
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                for (Category category : categoriesList.getSelectionModel().getSelectedItems()) {
                    if (category != null) {
                        category.setIncluded(!category.isIncluded());
                    }
                }
                categoriesList.refresh();
            } else {
                // Any other click, including a primary click that changes the selection, reloads
                // the channel view for the category now selected.
                updateChannelList();
            }
        });
        Button removeCategoryButton = new Button(new TextFormatter().format("dialogs.removeCategory"));
        removeCategoryButton.setOnAction(e -> {
            if (list != null) {
                // The source is updated while iterating the selection, before removeAll, because
                // removing items from the view changes what the selection model holds.
                for (Category category : categoriesList.getSelectionModel().getSelectedItems()) {
                    list.removeCategory(category);
                }
            }
            // With no source yet, categories are only dropped from the view.
            categoriesList.getItems().removeAll(categoriesList.getSelectionModel().getSelectedItems());
            categoriesList.refresh();
            updateChannelList();
        });
        Button addCategoryButton = new Button(new TextFormatter().format("dialogs.addCategory"));
        addCategoryButton.setOnAction(e -> {
            // -999 is passed as the source id while no source exists; both creation paths later
            // set each category's real source id.
            int sourceId = -999;
            if (list != null) {
                sourceId = list.getSourceId();
            }
            AddCategory addCategory = new AddCategory(categoriesList, sourceId);
            // updateCategoryList acts only when a source exists and the returned category is
            // non-null.
            updateCategoryList(addCategory.getCategory());
        });

        Label vodLabel = new Label(new TextFormatter().format("dialogs.channels"));
        HBox vodBox = new HBox(vodLabel);
        vodBox.setAlignment(Pos.BASELINE_CENTER);
        channelsList = new ListView<>();
        channelsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelsList.setCellFactory(getChannelCallbackListener());
        channelsList.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                // A primary double-click opens EditChannel with its edit flag true, handing it
                // this dialog, both list views and the source.
                if (event.getClickCount() == 2) {
                    EditChannel editChannel = new EditChannel(this, categoriesList, channelsList, list, true);
                }
            }
        });

        Button addChannelButton = new Button(new TextFormatter().format("dialogs.addChannel"));
        addChannelButton.setOnAction(e -> {
            // A category must be selected, and either a source exists or the name is non-blank.
            // validate runs only when list is null, and it also marks a blank field with the error
            // style.
            if (categoriesList.getSelectionModel().getSelectedItem() != null
                    && (list != null || validate(sourceName))) {
                // A new source is created first so the channel has a source to belong to
                if (list == null) {
                    // The source is saved at once with an empty prefix and useAsPrefix false. The
                    // OK handler later writes the prefix fields through its update path, because
                    // list is non-null by then.
                    CustomSource source = (CustomSource) IPTVBoss.getDatabase().addNewSource(
                            sourceName.getText(),
                            "custom",
                            "",
                            "",
                            "",
                            MetadataTimeUtil.nowTimestamp(),
                            false,
                            false,
                            "",
                            false,
                            2,
                            "",
                            false,
                            0,
                            0,
                            "",
                            "",
                            colorPicker.getValue().toString(),
                            colorPickerDark.getValue().toString(),
                            false,
                            false,
                            false,
                            "",
                            false,
                            false,
                            false,
                            "",
                            ""

                    );

                    // Categories added before the source existed are pointed at the new source id
                    // before they are saved.
                    for (Category category : categoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    // All three type buckets are made to exist so the get calls below cannot
                    // return null. LIVE is then replaced by the view's items and VOD is emptied.
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    // The tables are created before saveCategories writes to them, and the source
                    // is then registered with the source manager.
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();
                    IPTVBoss.getSourceManager().addSource(source, false);
                    // From here on list is non-null, so later channel adds skip creation and OK
                    // updates this source instead of creating a second one.
                    list = source;

                }
                // Opens EditChannel in add mode, with its edit flag false, against the now
                // existing source.
                EditChannel editChannel = new EditChannel(this, categoriesList, channelsList, list, false);
            }
        });

        Button removeChannelButton = new Button(new TextFormatter().format("dialogs.removeChannel"));
        removeChannelButton.setOnAction(e -> {
            removeSelectedChannels();
        });

        if (edit) {
            dialog.setTitle(new TextFormatter().format("dialogs.editCustomSource"));
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            sourceName.setText(list.getName());
            // Color.valueOf parses the stored color strings; text it cannot parse makes it throw.
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            categoriesList.getItems().clear();
            // A missing LIVE bucket leaves the category view empty instead of failing.
            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                categoriesList.getItems().addAll(list.getCategoriesHashMap().get(Category.Type.LIVE));
            }
        }

        HBox channelButtons = new HBox(addChannelButton, removeChannelButton);
        channelButtons.setSpacing(15);
        HBox categoryButtons = new HBox(addCategoryButton, removeCategoryButton);
        categoryButtons.setSpacing(15);
        VBox liveCategoriesListBox = new VBox(categoryButtons, liveBox, categoriesList);
        liveCategoriesListBox.setSpacing(5);
        VBox channelsListBox = new VBox(channelButtons, vodBox, channelsList);
        channelsListBox.setSpacing(5);
        HBox categoriesListBox = new HBox(liveCategoriesListBox, channelsListBox);
        categoriesListBox.setSpacing(20);
        VBox box = new VBox(SourceNameBox, prefixBox, colorPickerBox, categoriesListBox);
        box.setSpacing(10);

        mainContent.getChildren().add(box);


        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The content is wrapped in a scroll pane, so it stays reachable when the dialog is held
        // within the bounds set by configureDialog.
        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(mainContent);
        dialog.getDialogPane().setContent(scrollPane);

        // Request focus on the source name field by default.
        Platform.runLater(() -> sourceName.requestFocus());

        // Convert the result to a CustomSource when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {

                // An existing source, whether passed in or created by adding a channel, gets the
                // field values copied onto the same object, which is then returned. LIVE is
                // replaced by the view's items, and VOD and SERIES are emptied before
                // saveCategories.
                if (list != null) {
                    list.setName(sourceName.getText());
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());
                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                    list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    list.saveCategories();
                } else {
                    // A new source with no channel added is created here, with the prefix
                    // settings. Its categories are re-pointed and saved as in the add-channel
                    // path, but it is not registered with the source manager; addSourceAndSync
                    // does that after the dialog closes.
                    CustomSource source = (CustomSource) IPTVBoss.getDatabase().addNewSource(
                            sourceName.getText(),
                            "custom",
                            "",
                            "",
                            "",
                            MetadataTimeUtil.nowTimestamp(),
                            false,
                            false,
                            "",
                            false,
                            2,
                            "",
                            false,
                            0,
                            0,
                            "",
                            "",
                            colorPicker.getValue().toString(),
                            colorPickerDark.getValue().toString(),
                            false,
                            false,
                            false,
                            prefix.getText(),
                            useAsPrefix.isSelected(),
                            false,
                            false,
                            "",
                            ""
                    );
                    for (Category category : categoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();

                    return source;
                }
                return list;
            }
            // Cancel or close yields null, so showAndWait returns an empty Optional and no save
            // runs.
            return null;
        });

        // Validate the source name before the dialog may close.
        final Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The filter consumes OK when isValid is true, meaning the name is blank. That keeps the
        // dialog open and the result converter unrun. Only a blank name blocks OK here; the
        // duplicate and character messages from checkName do not.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(sourceName)) {
                ae.consume();
            }
        });

        Optional<CustomSource> result = dialog.showAndWait();

        result.ifPresent(Source -> {
            if (list != null) {
                // Compared against the snapshot before saving. It is false when no snapshot
                // exists.
                boolean syncRelevantChanges = sourceSnapshot != null && sourceSnapshot.hasSyncRelevantChanges(Source);
                Runnable save = () -> {
                    // A false result from updateSource becomes an IllegalStateException, so
                    // updateDefaultUser and the UI refresh are skipped. The refresh is posted with
                    // Platform.runLater, and each pane is updated only if it exists.
                    if (!IPTVBoss.getDatabase().updateSource(Source)) {
                        throw new IllegalStateException("Source settings could not be persisted");
                    }
                    IPTVBoss.getSourceManager().updateDefaultUser(Source);

                    Platform.runLater(() -> {
                        if (IPTVBoss.getSourceGUIPane() != null) {
                            IPTVBoss.getSourceGUIPane().updateSourceListView(Source);
                        }
                        if (IPTVBoss.getLayoutsEditorPane() != null) {
                            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                        }
                    });
                };
                // Runs after the save. It asks the user about a single-source sync only when
                // sync-relevant settings changed.
                Runnable afterSave = () -> {
                    if (syncRelevantChanges) {
                        SourceSyncPrompt.ask(Source, () -> GuiSourceSyncRunner.runSingle(Source, false, false, "Updating Source: " + Source.getName(), "Update Source", "GUI custom source synchronization"));
                    }
                };
                new ProgressWait(null, save, "Updating Source: " + Source.getName(), "Error Updating Source", afterSave);
            } else {
                // A source created by the result converter is registered and synced here.
                IPTVBoss.getSourceManager().addSourceAndSync(Source, false);
            }
        });
    }

    /**
     * Sorts the category view, which needs Category to be comparable, and if the given category is
     * among the items, makes it the only selection and scrolls to it. With no source or a null
     * category nothing happens, not even the sort.
     */
    private void updateCategoryList(Category category) {
        if (list != null && category != null) {
            Collections.sort(categoriesList.getItems());
            if (categoriesList.getItems().contains(category)) {
                categoriesList.getSelectionModel().clearSelection();
                categoriesList.getSelectionModel().select(category);
                categoriesList.scrollTo(category);
            }
        }
    }

    /**
     * Channels are removed from the source only when a source exists and a category is selected.
     * The view is then rebuilt from the source by updateChannelList rather than edited directly.
     */
    private void removeSelectedChannels() {
        if (list != null && categoriesList.getSelectionModel().getSelectedItem() != null) {
            for (Channel channel : channelsList.getSelectionModel().getSelectedItems()) {
                list.removeChannel(channel);
            }
        }
        updateChannelList();
    }

    /**
     * Fetches the selected category's LIVE channels from the source by category id, sorts them and
     * installs them as the view's items. With no source or no selected category, the view keeps
     * its previous items.
     */
    void updateChannelList() {
        if (list != null && categoriesList.getSelectionModel().getSelectedItem() != null) {
            ArrayList<Channel> channels = list.getChannels(SelectionType.CATEGORY, categoriesList.getSelectionModel().getSelectedItem().getId(), Category.Type.LIVE);
            Collections.sort(channels);
            channelsList.setItems(FXCollections.observableList(channels));
            channelsList.refresh();
        }
    }

    /**
     * Inverts validate: true means the name is blank and OK must be refused. The call also updates
     * the field's error style.
     */
    private boolean isValid(TextField SourceName) {

        boolean result = validate(SourceName);
        return !result;        // deny OK to end the dialog
    }


    /**
     * Blank or whitespace-only text, for example "   ", which trims to length 0, adds the "error"
     * style class once and returns false. Otherwise every "error" entry is removed and true is
     * returned.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();
        if (tf.getText().trim().length() == 0) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    /**
     * Category cells show the name in bold, with the id set to enabledcategorytext or
     * disabledcategorytext from the included flag that the right-click toggle flips.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCategoryCallbackListener() {
        return new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                return new ListCell<Category>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            if (item.isIncluded()) {
                                setText(item.getName());
                                this.setId("enabledcategorytext");
                            } else {
                                setText(item.getName());
                                this.setId("disabledcategorytext");
                            }
                        } else {
                            // Empty or reused cells clear their text, but the id keeps its last
                            // value.
                            setText("");
                        }
                    }
                };
            }
        };
    }

    /**
     * Channel cells show the channel name in bold with the fixed id defaulttext.
     */
    private Callback<ListView<Channel>, ListCell<Channel>> getChannelCallbackListener() {
        return new Callback<ListView<Channel>, ListCell<Channel>>() {
            @Override
            public ListCell<Channel> call(ListView<Channel> param) {
                return new ListCell<Channel>() {
                    @Override
                    protected void updateItem(Channel item, boolean empty) {
                        super.updateItem(item, empty);
                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            setText(item.getChannelname());
                            this.setId("defaulttext");
                        } else {
                            setText("");
                        }
                    }
                };
            }
        };
    }

    /**
     * Runs two checks in order: duplicate name first, then allowed characters. A new source looks
     * up the name with spaces turned into underscores through hasSources, while an edit passes the
     * raw name and the current source to hasSourcesWithName. For "Sports HD" the lookup uses
     * "Sports_HD" and the character test uses "SportsHD", which passes. "Sports-HD" fails the
     * pattern and shows the alphanumeric message. An empty name matches the pattern, since *
     * allows zero characters, so it reaches validName, where validate marks it.
     */
    private void checkName(String newValue, TextField SourceName, Label alreadyInUse, boolean edit) {
        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (!edit) {
            String tableName = newValue.replaceAll(" ", "_");
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        } else {
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        }
    }

    /**
     * Turns the field red; sameName chooses between the already-in-use message and the
     * alphanumeric-only message.
     */
    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        SourceName.setBackground(new Background(new BackgroundFill(Color.RED, CornerRadii.EMPTY, Insets.EMPTY)));
        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        alreadyInUse.setVisible(true);
    }

    /**
     * Restores the white background and hides the message, then re-runs validate so the
     * blank-field error style follows the current text.
     */
    private void validName(TextField SourceName, Label alreadyInUse) {
        SourceName.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        alreadyInUse.setVisible(false);
        validate(SourceName);
    }

    /**
     * Splits at "?" and reads key=value pairs from the part after it. A URL with no "?" or with
     * more than one yields an empty map, pairs with no value are skipped, and a repeated key keeps
     * its last value. For example, "x?a=1&b&c=2&a=3" gives {a=3, c=2}.
     */
    private static HashMap<String, String> getParameters(String url) {
        HashMap<String, String> values = new HashMap<>();
        String[] urlSplit = url.split("\\?");
        if (urlSplit.length == 2) {
            String[] requestParamValues = urlSplit[1].split("&");
            for (String pairParam : requestParamValues) {
                String[] valuesPair = pairParam.split("=");
                if (valuesPair.length > 1) {
                    values.put(valuesPair[0], valuesPair[1]);
                }
            }
        }
        return values;
    }


}
