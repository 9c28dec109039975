/*
 * Builds and runs a modal JavaFX dialog that creates a new M3U source or edits an existing one,
 * then saves the result and starts follow-up work. The constructor lays out the form, pre-fills it
 * from the source when editing, and wires a category overlay. The overlay has three filtered
 * category lists that can be reloaded from the playlist URL through getCategories. Category edits
 * live only in the observable lists and the pending-removal list until OK is pressed. The result
 * converter then writes them back, and the code after showAndWait persists the source and may ask
 * to resync or add and sync it.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncSnapshot;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Lives only for its constructor, which blocks in showAndWait. All the fields below are the shared
 * state that the constructor's handlers, the overlay builders and getCategories read and change
 * while the dialog is open.
 */
public class EditM3USource {

    /**
     * Working copies of the source's categories per type; they are sorted on load and written back
     * into the source's category map only when OK is pressed.
     */
    private final ObservableList<Category> liveCategories;
    private final ObservableList<Category> vodCategories;
    private final ObservableList<Category> seriesCategories;
    /**
     * Views over the three working lists whose predicates are rebuilt by applyCategoryFilter; the
     * ListViews show these, so selections and context-menu actions act on filtered items.
     */
    private final FilteredList<Category> filteredLiveCategories;
    private final FilteredList<Category> filteredVodCategories;
    private final FilteredList<Category> filteredSeriesCategories;
    private final ListView<Category> liveCategoriesList;
    private final ListView<Category> vodCategoriesList;
    private final ListView<Category> seriesCategoriesList;
    /**
     * Root of the dialog content; it holds the form box and, while open, the category overlay
     * stacked on top of it.
     */
    private final StackPane mainContent;
    private final Label noCategoriesFound;
    private final Label categorySummaryLabel;
    /**
     * The source being edited; in add mode it can be null, which isOutOfDateCategory and the NoGUI
     * checkbox default guard against.
     */
    private final M3USource list;
    private final TextField sourceName;
    /**
     * Categories removed in the overlay; they are applied to the source by removePendingCategories
     * only on OK in edit mode, and excluded when lists are reloaded after a refresh so they do not
     * reappear.
     */
    private final ArrayList<Category> categoriesPendingRemoval;
    /**
     * State of the source captured before any edits, compared after saving to decide whether to
     * offer a resync.
     */
    private final SourceSyncSnapshot sourceSnapshot;
    /**
     * When non-null, limits the overlay to one category type: the other sections are hidden and
     * the filter predicate rejects every item for them.
     */
    private final Category.Type initialCategoryType;
    private final CategoryStatusFilter initialCategoryStatusFilter;
    private final boolean openCategoryOverlayInitially;
    /**
     * Current status filter shared by all three sections; it starts from
     * initialCategoryStatusFilter and changes with the overlay's status combo box.
     */
    private CategoryStatusFilter categoryStatusFilter;
    /**
     * Per-type text filters remembered so a status change can re-apply each section's own text.
     */
    private String liveCategoryTextFilter = "";
    private String vodCategoryTextFilter = "";
    private String seriesCategoryTextFilter = "";
    /**
     * Built once in the constructor and added to or removed from mainContent to show or hide it.
     */
    private StackPane categoryOverlay;
    /**
     * Captured through the consumer passed to createCategoryOverlay, so the OK handler and
     * showCategoryOverlay can style or fire the overlay's refresh button.
     */
    private Button categoryOverlayRefreshButton;
    /**
     * Makes the automatic category load happen at most once per dialog, however often the overlay
     * is reopened.
     */
    private boolean categoryOverlayAutoLoadAttempted;

    /**
     * Opens the dialog with every category type and status shown and the overlay closed.
     */
    public EditM3USource(M3USource list, boolean edit) {
        this(list, edit, null, CategoryStatusFilter.ALL, false);
    }

    /**
     * Opens the dialog with the category overlay already showing, scoped to one type when
     * initialCategoryType is non-null and using the given status filter.
     */
    public EditM3USource(M3USource list, boolean edit, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter) {
        this(list, edit, initialCategoryType, initialCategoryStatusFilter, true);
    }

    /**
     * Builds the whole dialog, shows it, and blocks until it closes. A null status filter falls
     * back to ALL.
     */
    private EditM3USource(M3USource list, boolean edit, Category.Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter, boolean openCategoryOverlayInitially) {
        this.list = list;
        // Captured before any field is touched so later comparison sees the original settings.
        this.sourceSnapshot = SourceSyncSnapshot.capture(list);
        this.initialCategoryType = initialCategoryType;
        this.initialCategoryStatusFilter = initialCategoryStatusFilter == null ? CategoryStatusFilter.ALL : initialCategoryStatusFilter;
        this.categoryStatusFilter = this.initialCategoryStatusFilter;
        this.openCategoryOverlayInitially = openCategoryOverlayInitially;
        liveCategories = FXCollections.observableArrayList();
        vodCategories = FXCollections.observableArrayList();
        seriesCategories = FXCollections.observableArrayList();
        // Every predicate starts as accept-all and is replaced once createCategorySection applies
        // the real filter.
        filteredLiveCategories = new FilteredList<>(liveCategories, category -> true);
        filteredVodCategories = new FilteredList<>(vodCategories, category -> true);
        filteredSeriesCategories = new FilteredList<>(seriesCategories, category -> true);
        categoriesPendingRemoval = new ArrayList<>();

        Dialog<M3USource> dialog = new Dialog<>();
        javafx.stage.Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Any keyboard or mouse input inside the dialog restarts the application's shared
        // transition from the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("menus.addM3u"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        //URL and Local File
        Window dialogOwner = referenceWindow;

        mainContent = new StackPane();
        categorySummaryLabel = new Label();
        categoryOverlayAutoLoadAttempted = false;

        Label alreadyInUse = new Label(
                new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label SourceNameLabel = new Label(new TextFormatter().format("dialogs.name"));
        sourceName = new TextField();

        // The name is re-checked on every keystroke, so the error style and message beside the
        // label follow the text as it is typed.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> checkName(newValue, sourceName, alreadyInUse, edit));

        sourceName.setMaxWidth(250);
        HBox nameBox = new HBox(SourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        VBox SourceNameBox = new VBox(nameBox, sourceName);

        Label SourceLinkLabel = new Label(new TextFormatter().format("dialogs.sourceLink"));
        SourceLinkLabel.setMinWidth(600);
        TextField sourceLink = new TextField();
        sourceLink.setMinWidth(600);
        // Only marks the link field red when blank; it does not check the URL format.
        sourceLink.textProperty().addListener((observable, oldValue, newValue) -> validate(sourceLink));

        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.m3uFiles"),
                        "*.m3u"));
        Button browse = new Button(new TextFormatter().format("dialogs.browse"));
        // Both browse buttons share the first slot of the application's last-file-location array,
        // so a file picked in either starts the next chooser in that folder.
        browse.setOnAction(event -> {
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }

            File file = chooser.showOpenDialog(dialogOwner);
            if (file != null) {
                sourceLink.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox SourceLinkpart2 = new HBox(sourceLink, browse);
        SourceLinkpart2.minWidth(650);
        VBox SourceLinkBox = new VBox(SourceLinkLabel, SourceLinkpart2);

        Label customSportsChannelNamesLabel = new Label(new TextFormatter().format("dialogs.customSportsChannelNames"));
        TextField customSportsChannelNames = new TextField();
        customSportsChannelNames.setPrefWidth(360);
        customSportsChannelNames.setPromptText(new TextFormatter().format("dialogs.localOrHostedTxt"));

        FileChooser customSportsChooser = new FileChooser();
        customSportsChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.txtFiles"),
                        "*.txt"));
        Button customSportsBrowse = new Button(new TextFormatter().format("dialogs.browse"));
        customSportsBrowse.setOnAction(event -> {
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                customSportsChooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }

            File file = customSportsChooser.showOpenDialog(dialogOwner);
            if (file != null) {
                customSportsChannelNames.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox customSportsChannelNamesPart2 = new HBox(customSportsChannelNames, customSportsBrowse);
        customSportsChannelNamesPart2.setSpacing(5);
        VBox customSportsChannelNamesBox = new VBox(customSportsChannelNamesLabel, customSportsChannelNamesPart2);

        //list details
        CheckBox usesPassword = new CheckBox(new TextFormatter().format("dialogs.sourceUseUserPass"));
        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        username.textProperty().addListener((observable, oldValue, newValue) -> validate(username));
        sourceName.setMaxWidth(230);
        VBox usernameBox = new VBox(usernameLabel, username);
        usernameBox.setMinWidth(230);
        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();
        password.textProperty().addListener((observable, oldValue, newValue) -> validate(password));
        sourceName.setMaxWidth(230);
        VBox passwordBox = new VBox(passwordLabel, password);
        passwordBox.setMinWidth(230);
        HBox listDetailsBox = new HBox(usesPassword, usernameBox, passwordBox);
        listDetailsBox.setAlignment(Pos.CENTER_LEFT);
        listDetailsBox.setSpacing(20);

        // The credential fields are enabled only while the checkbox is ticked; their text is kept
        // either way, but on OK it is saved only when ticked.
        usesPassword.setOnAction(event -> {
            if (usesPassword.isSelected()) {
                username.setDisable(false);
                password.setDisable(false);
            } else {
                username.setDisable(true);
                password.setDisable(true);
            }
        });

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix"));
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix"));
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        HBox lookupAndPrefixRow = new HBox(customSportsChannelNamesBox, prefixBox);
        lookupAndPrefixRow.setSpacing(20);

        CheckBox ignoreVod;
        CheckBox outputVod;
        CheckBox ignoreSeries;
        CheckBox outputSeries;

        Label SourceColorLabel = new Label(new TextFormatter().format("dialogs.sourceColor"));
        // The two pickers hold the source's light and dark colours; the values are stored as
        // Color.toString() strings such as 0x0000ffff.
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(SourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        ignoreVod = new CheckBox(new TextFormatter().format("dialogs.ignoreVod"));
        ignoreVod.setSelected(false);

        outputVod = new CheckBox("Output VOD in M3U");
        outputVod.setSelected(false);

        ignoreSeries = new CheckBox(new TextFormatter().format("dialogs.ignoreSeries"));
        ignoreSeries.setSelected(false);

        outputSeries = new CheckBox("Output Series in M3U");
        outputSeries.setSelected(false);

        CheckBox autoSync = new CheckBox(new TextFormatter().format("dialogs.autoSyncOnGUI"));
        autoSync.setSelected(false);

        CheckBox disableNoGuiUserChecks = new CheckBox("Disable NoGUI user checks");
        disableNoGuiUserChecks.setTooltip(new Tooltip("Skip automatic user credential and expiry refreshes for this source during NoGUI sync."));
        disableNoGuiUserChecks.setSelected(list != null && list.isNoGuiUserChecksDisabled());

        CheckBox autoRemove = new CheckBox(
                new TextFormatter().format("dialogs.autoClearChannels"));
        autoRemove.setSelected(true);
        Label daysLabel = new Label(new TextFormatter().format("dialogs.days"));
        // Fills the combo box with 0 to 5. Because each item equals its index, select(index) below
        // and in edit mode selects that number of days, and the default index 2 means 2 days.
        Integer[] daysList = new Integer[6];
        for (int i = 0; i < 6; i++) {
            daysList[i] = i;
        }
        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().addAll(daysList);
        days.getSelectionModel().select(2);
        HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
        autoRemoveBox.setSpacing(5);


        CheckBox autoEnableGroups = new CheckBox(
                new TextFormatter().format("dialogs.autoEnableCategories"));
        autoEnableGroups.setSelected(true);

        CheckBox addEpgSource = new CheckBox(
                new TextFormatter().format("dialogs.addEpgSourceFromSource"));
        autoEnableGroups.setSelected(false);

        CheckBox usesTokens = new CheckBox(new TextFormatter().format("dialogs.providerUsesTokens"));
        usesTokens.setSelected(false);

        // The three ListViews are created before the overlay so createCategoryOverlay can place
        // them in its sections.
        liveCategoriesList = new ListView<>(filteredLiveCategories);
        configureCategoryList(liveCategoriesList);
        vodCategoriesList = new ListView<>(filteredVodCategories);
        configureCategoryList(vodCategoriesList);
        seriesCategoriesList = new ListView<>(filteredSeriesCategories);
        configureCategoryList(seriesCategoriesList);

        Button convertToXC = null;

        // Edit mode copies every stored setting into the controls and loads sorted copies of each
        // stored category list. A type missing from the map leaves its working list empty.
        if (edit) {

            dialog.setTitle(new TextFormatter().format("dialogs.editM3uSource"));
            sourceName.setText(list.getName());
            sourceLink.setText(list.getUrl());
            usesTokens.setSelected(list.isUsesToken());
            // Adding an EPG source only applies when a new source is created, so the option is
            // hidden and disabled in edit mode.
            addEpgSource.setVisible(false);
            addEpgSource.setDisable(true);
            days.getSelectionModel().select(list.getDaysToWaitForRemoval());
            autoSync.setSelected(list.syncOnStart());
            ignoreVod.setSelected(list.isIgnoreVod());
            ignoreSeries.setSelected(list.isIgnoreSeries());
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            autoRemove.setSelected(list.autoDeleteRemoved());
            autoEnableGroups.setSelected(list.isAutoEnableNewCategories());
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());


            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.LIVE));
                Collections.sort(categories);
                liveCategories.setAll(categories);
            } else {
                liveCategories.clear();
            }

            outputVod.setSelected(list.isOutputVodToM3u());
            outputSeries.setSelected(list.isOutputSeriesToM3u());
            customSportsChannelNames.setText(list.getCustomSportsChannelNames());

            usesPassword.setSelected(list.isUsesPassword());
            // Credentials are loaded into the fields only when the source uses them; otherwise the
            // fields stay empty and disabled.
            if (usesPassword.isSelected()) {
                username.setDisable(false);
                password.setDisable(false);
                password.setText(list.getPassword());
                username.setText(list.getUsername());
            } else {
                username.setDisable(true);
                password.setDisable(true);
            }

            if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.VOD));
                Collections.sort(categories);
                vodCategories.setAll(categories);
            } else {
                vodCategories.clear();
            }

            if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                ArrayList<Category> categories = new ArrayList<>(list.getCategoriesHashMap().get(Category.Type.SERIES));
                Collections.sort(categories);
                seriesCategories.setAll(categories);
            } else {
                seriesCategories.clear();
            }

            convertToXC = new Button(
                    new TextFormatter().format("dialogs.convertToXC"));

            // Hands the current link and credential field values, not the saved ones, to the
            // converter and closes this dialog without returning a result.
            convertToXC.setOnAction(event -> {
                new M3UtoXCConverter(list, sourceLink.getText(), username.getText(), password.getText());
                dialog.close();
            });
        }

        // Must exist before createCategoryOverlay runs, because the overlay's action row includes
        // this label.
        noCategoriesFound = new Label
                (new TextFormatter().format("dialogs.couldNotLoadCats"));
        noCategoriesFound.setTextFill(Color.RED);
        noCategoriesFound.setVisible(false);
        // The summary beside the Manage Categories button follows every change to the working
        // lists, including loads from getCategories and removals.
        ListChangeListener<Category> summaryListener = change -> updateCategorySummaryLabel();
        liveCategories.addListener(summaryListener);
        vodCategories.addListener(summaryListener);
        seriesCategories.addListener(summaryListener);
        updateCategorySummaryLabel();

        // The consumer configures the overlay's refresh button and stores it in a field for the OK
        // handler. The button's handler needs name, link and checkbox values that only this
        // constructor can reach.
        categoryOverlay = createCategoryOverlay(refreshButton -> {
            categoryOverlayRefreshButton = refreshButton;
            refreshButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
            refreshButton.setOnAction(event -> {
                // isValid returns true when the name or link is blank, so loading only happens
                // when both fields have text. The check also marks blank fields with the error
                // style.
                if (!isValid(sourceName, sourceLink)) {
                    refreshButton.setStyle("-fx-border-color: gray;");
                    HashMap<String, String> values = getParameters(sourceLink.getText());

                    if (values.containsKey("password") && values.containsKey("username")) {
                        Dialog<ButtonType> confirm = new Dialog<>();
                        IPTVBoss.initDialogOwner(confirm, dialog.getDialogPane().getScene().getWindow());
                        confirm.setTitle(new TextFormatter().format("dialogs.useXCPrompt"));
                        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                        Text text = new Text();
                        text.setText(new TextFormatter().format("dialogs.useXCText"));

                        Font defaultFont = Font.getDefault();
                        text.setFont(Font.font(defaultFont.toString(), FontWeight.BOLD, defaultFont.getSize()));
                        text.setFill(Color.DARKRED);
                        text.setWrappingWidth(350);

                        VBox confirmBox = new VBox(text);
                        confirmBox.setPrefWidth(350);

                        confirm.getDialogPane().setContent(confirmBox);
                        Platform.runLater(confirmBox::requestFocus);

                        Optional<ButtonType> confirmResult = confirm.showAndWait();

                        if (confirmResult.isPresent() && confirmResult.get() == ButtonType.YES) {
                            dialog.close();
                            // The new XC dialog gets the link up to the first question mark plus
                            // the parsed username, password and output values; output is null when
                            // the URL has no output parameter.
                            Platform.runLater(() -> new EditXCSource(null, false, sourceName.getText(), sourceLink.getText().split("\\?")[0], values.get("username"), values.get("password"), values.get("output")));
                        } else {
                            // Answering No, or closing the prompt, falls back to a normal playlist
                            // category load. The checkbox and field values are read when the
                            // runnable runs.
                            Runnable runnable = () -> getCategories(sourceLink.getText(), sourceName.getText(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
                            new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                        }
                    } else {
                        Runnable runnable = () -> getCategories(sourceLink.getText(), sourceName.getText(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
                        new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                    }
                }
            });
        });
        Button refreshCategoriesButton = new Button("Manage Categories");
        refreshCategoriesButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Opening the overlay triggers an automatic load only for a new source with no categories
        // yet whose name and link are both filled in.
        refreshCategoriesButton.setOnAction(event -> showCategoryOverlay(!edit && categoriesEmpty() && !isValid(sourceName, sourceLink), dialog, dialogOwner));
        HBox categoriesButtonRow = new HBox(refreshCategoriesButton, categorySummaryLabel);
        categoriesButtonRow.setAlignment(Pos.CENTER_LEFT);
        categoriesButtonRow.setSpacing(10);
        VBox categoriesBox = new VBox(categoriesButtonRow);
        categoriesBox.setSpacing(5);

        HBox hBox = new HBox(ignoreVod, outputVod, ignoreSeries, outputSeries);
        hBox.setSpacing(10);

        VBox box = null;
        if (edit) {
            // Edit mode appends the Convert to XC button; in add mode convertToXC stays null and
            // is left out of the layout.
            box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, lookupAndPrefixRow, colorPickerBox, hBox, autoSync, disableNoGuiUserChecks, autoEnableGroups, autoRemoveBox, usesTokens, addEpgSource, categoriesBox, convertToXC);

        } else {
            box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, lookupAndPrefixRow, colorPickerBox, hBox, autoSync, disableNoGuiUserChecks, autoEnableGroups, autoRemoveBox, usesTokens, addEpgSource, categoriesBox);
        }
        box.setSpacing(10);

        mainContent.getChildren().add(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The content is wrapped in a scroll pane so the large form and overlay fit the dialog's
        // bounds.
        javafx.scene.control.ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(mainContent);
        dialog.getDialogPane().setContent(scrollPane);

        // Opening the overlay at start never loads categories by itself; it only shows what was
        // pre-filled.
        if (openCategoryOverlayInitially) {
            showCategoryOverlay(false, dialog, dialogOwner);
        }

        Platform.runLater(sourceName::requestFocus);

        // Runs only after the OK filter below has let the click through. Edit mode updates the
        // given source in place. Add mode creates a new source row through the database and
        // returns that object. Any other button yields null, so showAndWait returns an empty
        // Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                if (edit) {
                    // Pending removals are applied before the category map is replaced, so they
                    // are dropped through the source's own removeCategory as well as by omission
                    // from the working lists.
                    removePendingCategories(list);
                    list.setName(sourceName.getText());
                    list.setUrl(sourceLink.getText());
                    list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());
                    list.setSyncOnStart(autoSync.isSelected());
                    list.setIgnoreVod(ignoreVod.isSelected());
                    list.setIgnoreSeries(ignoreSeries.isSelected());
                    list.setAutoDeleteRemoved(autoRemove.isSelected());
                    list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
                    list.setUsesToken(usesTokens.isSelected());
                    list.setUsesPassword(usesPassword.isSelected());

                    // With credentials turned off, any stored username and password are cleared
                    // instead of kept.
                    if (usesPassword.isSelected()) {
                        list.setPassword(password.getText());
                        list.setUsername(username.getText());
                    } else {
                        list.setPassword("");
                        list.setUsername("");
                    }

                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());
                    list.setOutputVodToM3u(outputVod.isSelected());
                    list.setOutputSeriesToM3u(outputSeries.isSelected());
                    list.setCustomSportsChannelNames(Utils.trimTextAreaReturn(customSportsChannelNames));

                    // Ensures each type has a list in the map so the clear and addAll steps below
                    // never hit a missing entry.
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategories);
                    list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    list.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategories);
                    list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    list.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategories);

                    list.saveCategories();

                    return list;
                } else {
                    String passWord;
                    String userName;
                    if (usesPassword.isSelected()) {
                        passWord = password.getText();
                        userName = username.getText();
                    } else {
                        passWord = "";
                        userName = "";
                    }

                    // Creates the source through the database with the form values; credentials
                    // are empty strings when the checkbox is off.
                    M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "m3u", userName, passWord, sourceLink.getText(),
                            null, autoSync.isSelected(), autoRemove.isSelected(), "", autoEnableGroups.isSelected(),
                            days.getSelectionModel().getSelectedItem(), "", usesPassword.isSelected(), 0, 0, "",
                            "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), usesTokens.isSelected(), ignoreVod.isSelected(), ignoreSeries.isSelected(),
                            prefix.getText(), useAsPrefix.isSelected(), outputVod.isSelected(), outputSeries.isSelected(), "", Utils.trimTextAreaReturn(customSportsChannelNames));

                    // Categories loaded before the source existed have no source id yet, so every
                    // working category is given the new source's id before saving.
                    for (Category category : liveCategories) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : vodCategories) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : seriesCategories) {
                        category.setSourceId(source.getSourceId());
                    }

                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategories);
                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    source.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategories);
                    source.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    source.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategories);

                    // The source's category and channel tables are created before saveCategories
                    // writes the categories.
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);

                    source.saveCategories();
                    return source;
                }
            }
            return null;
        });


        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Decides whether OK may close the dialog. A blank name or link consumes the click and
        // keeps the dialog open with the fields marked. When the gate decides the category manager
        // is needed, the refresh button is styled for the category state and the overlay opens
        // with an automatic load instead of closing.
        okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            boolean sourceFieldsValid = !isValid(sourceName, sourceLink);

            if (!sourceFieldsValid) {
                event.consume();
                return;
            }

            // A false answer lets the event through, so the dialog closes and the result converter
            // runs.
            if (!SourceDialogCategoryGate.shouldOpenCategoryManager(sourceFieldsValid, categoriesEmpty())) {
                return;
            }

            validateCategories(categoryOverlayRefreshButton);
            event.consume();
            showCategoryOverlay(true, dialog, dialogOwner);
        });

        Optional<M3USource> result = dialog.showAndWait();
        // The NoGUI flag is set on the returned source after the converter has run. A new source
        // is written again only when the flag is on; a failed write throws.
        result.ifPresent(source -> {
            source.setNoGuiUserChecksDisabled(disableNoGuiUserChecks.isSelected());
            if (!edit && source.isNoGuiUserChecksDisabled()
                    && !IPTVBoss.getDatabase().updateSource(source)) {
                throw new IllegalStateException("Source settings could not be persisted");
            }
            if (edit) {
                // Computed before saving, from the snapshot taken when the dialog opened, so the
                // comparison is against the original settings.
                boolean syncRelevantChanges = sourceSnapshot != null && sourceSnapshot.hasSyncRelevantChanges(source);
                // The save runnable persists the source, updates its default user and refreshes
                // any open source list and layouts editor. The refresh is posted to the JavaFX
                // application thread with Platform.runLater.
                Runnable save = () -> {
                    if (!IPTVBoss.getDatabase().updateSource(source)) {
                        throw new IllegalStateException("Source settings could not be persisted");
                    }
                    IPTVBoss.getSourceManager().updateDefaultUser(source);
                    Platform.runLater(() -> {
                        if (IPTVBoss.getSourceGUIPane() != null) {
                            IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        }
                        if (IPTVBoss.getLayoutsEditorPane() != null) {
                            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                        }
                    });
                };
                // After saving, a sync prompt appears only when sync-relevant settings changed.
                // Accepting runs a single GUI sync of the edited source.
                Runnable afterSave = () -> {
                    if (syncRelevantChanges) {
                        SourceSyncPrompt.ask(source,
                                () -> GuiSourceSyncRunner.runSingle(
                                        source,
                                        true,
                                        false,
                                        "Updating Source: " + source.getName(),
                                        "Update Source",
                                        "GUI M3U source synchronization"));
                    }
                };
                new ProgressWait(null, save, "Updating Source: " + source.getName(), "Error Updating Source", afterSave);
            } else {
                // A new source is handed to the source manager to be added and synced, with an EPG
                // source as well if that box is ticked.
                IPTVBoss.getSourceManager().addSourceAndSync(source, addEpgSource.isSelected());
            }
        });
    }

    /**
     * All three category lists share this setup: multi-select, the styled cell factory and a
     * per-list context menu.
     */
    private void configureCategoryList(ListView<Category> listView) {
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(getCallbackListener());
        listView.setContextMenu(createCategoryContextMenu(listView));
    }

    /**
     * Builds the overlay card: refresh and close buttons, the status filter, the load-error label,
     * and one section per category type scoped by initialCategoryType. Close removes the overlay
     * through the categoryOverlay field, which is read only when clicked and so is already set.
     */
    private StackPane createCategoryOverlay(Consumer<Button> refreshButtonConfigurer) {
        Button refreshButton = new Button("Refresh Categories");
        refreshButtonConfigurer.accept(refreshButton);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> mainContent.getChildren().remove(categoryOverlay));

        VBox liveCategoriesListBox = createCategorySection(
                new TextFormatter().format("dialogs.liveCategories"), Category.Type.LIVE, liveCategoriesList, liveCategories, filteredLiveCategories);
        VBox vodCategoriesListBox = createCategorySection(
                new TextFormatter().format("dialogs.vodCategories"), Category.Type.VOD, vodCategoriesList, vodCategories, filteredVodCategories);
        VBox seriesCategoriesListBox = createCategorySection(
                new TextFormatter().format("dialogs.seriesCategories"), Category.Type.SERIES, seriesCategoriesList, seriesCategories, filteredSeriesCategories);

        setCategorySectionScope(liveCategoriesListBox, Category.Type.LIVE);
        setCategorySectionScope(vodCategoriesListBox, Category.Type.VOD);
        setCategorySectionScope(seriesCategoriesListBox, Category.Type.SERIES);

        HBox categoriesListBox = new HBox(liveCategoriesListBox, vodCategoriesListBox, seriesCategoriesListBox);
        categoriesListBox.setSpacing(20);

        ComboBox<CategoryStatusFilter> statusFilter = new ComboBox<>(FXCollections.observableArrayList(CategoryStatusFilter.values()));
        statusFilter.setPromptText("Category status");
        statusFilter.setValue(initialCategoryStatusFilter);
        // A status change re-filters all three sections, each keeping its own stored text filter;
        // a cleared selection counts as ALL.
        statusFilter.setOnAction(event -> {
            categoryStatusFilter = statusFilter.getValue() == null ? CategoryStatusFilter.ALL : statusFilter.getValue();
            applyCategoryFilter(filteredLiveCategories, Category.Type.LIVE, getCategoryTextFilter(Category.Type.LIVE), categoryStatusFilter);
            applyCategoryFilter(filteredVodCategories, Category.Type.VOD, getCategoryTextFilter(Category.Type.VOD), categoryStatusFilter);
            applyCategoryFilter(filteredSeriesCategories, Category.Type.SERIES, getCategoryTextFilter(Category.Type.SERIES), categoryStatusFilter);
        });
        Label statusFilterLabel = new Label("Status:");

        HBox actions = new HBox(refreshButton, closeButton, statusFilterLabel, statusFilter, noCategoriesFound);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setSpacing(10);

        VBox card = new VBox(actions, categoriesListBox);
        card.setSpacing(10);
        card.setPadding(new Insets(16));
        card.setMaxWidth(1200);
        card.setStyle("-fx-background-color: -fx-base; -fx-border-color: gray; -fx-border-width: 1;");

        // The translucent backdrop is pickable across its whole bounds, so clicks outside the card
        // do not reach the form underneath.
        StackPane overlay = new StackPane(card);
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.35);");
        overlay.setPickOnBounds(true);
        StackPane.setAlignment(card, Pos.CENTER);
        return overlay;
    }

    /**
     * Adds the overlay only if it is not already shown and asks for the dialog to be resized to
     * fit. The refresh button is fired only when autoRefresh is requested and no automatic load
     * has happened yet in this dialog.
     */
    private void showCategoryOverlay(boolean autoRefresh, Dialog<?> dialog, javafx.stage.Window referenceWindow) {
        if (!mainContent.getChildren().contains(categoryOverlay)) {
            mainContent.getChildren().add(categoryOverlay);
            WindowBoundsUtil.resizeDialogToContentLater(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        }

        if (autoRefresh && !categoryOverlayAutoLoadAttempted && categoryOverlayRefreshButton != null) {
            categoryOverlayAutoLoadAttempted = true;
            categoryOverlayRefreshButton.fire();
        }
    }

    /**
     * Builds one category section: title with total count, a Clear Stale button, a text filter
     * with a clear icon, the list, and a shown/total/stale footer. The labels are recomputed
     * whenever the full or filtered list changes or the filter text changes.
     */
    private VBox createCategorySection(String title, Category.Type type, ListView<Category> listView, ObservableList<Category> allCategories, FilteredList<Category> filteredCategories) {
        Label titleLabel = new Label();
        Label countLabel = new Label();
        Button clearStaleButton = new Button("Clear Stale");
        TextField filterField = new TextField();
        Button clearFilterButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));

        filterField.setPromptText("Filter categories...");

        clearFilterButton.setVisible(false);
        clearFilterButton.setManaged(false);
        clearFilterButton.setOnAction(event -> filterField.clear());
        // Clear Stale removes only the stale categories that pass the current filters, not hidden
        // ones.
        clearStaleButton.setOnAction(event -> removeCategories(getScopedOutOfDateCategories(filteredCategories), listView));
        // Stores the text per type first so later status-filter changes reuse it. The clear icon
        // is shown only when the text has non-whitespace content.
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            setCategoryTextFilter(type, newValue);
            applyCategoryFilter(filteredCategories, type, newValue, categoryStatusFilter);
            boolean hasFilter = newValue != null && !newValue.trim().isEmpty();
            clearFilterButton.setVisible(hasFilter);
            clearFilterButton.setManaged(hasFilter);
            updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);
        });
        allCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        filteredCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        applyCategoryFilter(filteredCategories, type, "", categoryStatusFilter);
        updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);

        HBox actions = new HBox(clearStaleButton);
        actions.setSpacing(5);
        HBox filterBox = new HBox(filterField, clearFilterButton);
        filterBox.setSpacing(5);
        VBox section = new VBox(titleLabel, actions, filterBox, listView, countLabel);
        section.setSpacing(5);
        return section;
    }

    /**
     * A section is hidden and takes no layout space when the dialog is scoped to a different type.
     */
    private void setCategorySectionScope(VBox section, Category.Type type) {
        boolean visible = initialCategoryType == null || initialCategoryType == type;
        section.setVisible(visible);
        section.setManaged(visible);
    }

    /**
     * Example: 120 live, 0 VOD, 5 series with 3 stale overall gives Live: 120 / VOD: 0 / Series: 5
     * / Stale: 3. All three empty shows No categories loaded instead.
     */
    private void updateCategorySummaryLabel() {
        if (categoriesEmpty()) {
            categorySummaryLabel.setText("No categories loaded");
        } else {
            categorySummaryLabel.setText("Live: " + liveCategories.size() + " / VOD: " + vodCategories.size() + " / Series: " + seriesCategories.size() + " / Stale: " + getOutOfDateCategoryCount());
        }
    }

    private void updateOverlaySummaryLabel(Label overlaySummaryLabel) {
        overlaySummaryLabel.setText("Live: " + liveCategories.size() + " / VOD: " + vodCategories.size() + " / Series: " + seriesCategories.size());
    }

    private boolean categoriesEmpty() {
        return liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty();
    }

    /**
     * The title and the stale total count the whole list. The Clear Stale button is shown only
     * when the filtered view holds a stale category, so it matches what the button would remove.
     */
    private void updateCategoryLabels(Label titleLabel, Label countLabel, Button clearStaleButton, String title, FilteredList<Category> filteredCategories, ObservableList<Category> allCategories) {
        int staleCount = countOutOfDateCategories(allCategories);
        titleLabel.setText(title + " (" + allCategories.size() + ")");
        countLabel.setText(filteredCategories.size() + " shown / " + allCategories.size() + " total / " + staleCount + " stale");
        boolean hasStaleCategories = countOutOfDateCategories(filteredCategories) > 0;
        clearStaleButton.setVisible(hasStaleCategories);
        clearStaleButton.setManaged(hasStaleCategories);
    }

    /**
     * The predicate needs all three conditions: the section's type is in scope, the status filter
     * matches against the source, and the name contains the filter text. The text is trimmed and
     * lower-cased, so " Sports " matches "UK Sports HD". Categories with a null name pass only
     * when the text is empty.
     */
    private void applyCategoryFilter(FilteredList<Category> filteredCategories, Category.Type type, String filterText,
                                     CategoryStatusFilter statusFilter) {
        String normalizedFilter = filterText == null ? "" : filterText.trim().toLowerCase();
        CategoryStatusFilter effectiveStatusFilter = statusFilter == null ? CategoryStatusFilter.ALL : statusFilter;
        filteredCategories.setPredicate(category -> (initialCategoryType == null || initialCategoryType == type)
                && effectiveStatusFilter.matches(list, category)
                && (normalizedFilter.isEmpty() || (category.getName() != null && category.getName().toLowerCase().contains(normalizedFilter))));
    }

    /**
     * Returns the text last stored for that section; each starts as an empty string.
     */
    private String getCategoryTextFilter(Category.Type type) {
        return switch (type) {
            case LIVE -> liveCategoryTextFilter;
            case VOD -> vodCategoryTextFilter;
            case SERIES -> seriesCategoryTextFilter;
        };
    }

    private void setCategoryTextFilter(Category.Type type, String filterText) {
        String value = filterText == null ? "" : filterText;
        switch (type) {
            case LIVE -> liveCategoryTextFilter = value;
            case VOD -> vodCategoryTextFilter = value;
            case SERIES -> seriesCategoryTextFilter = value;
        }
    }

    /**
     * Collects stale categories from the filtered view only, into a new list that does not change
     * as the working lists do.
     */
    private List<Category> getScopedOutOfDateCategories(FilteredList<Category> filteredCategories) {
        ArrayList<Category> outOfDateCategories = new ArrayList<>();
        for (Category category : filteredCategories) {
            if (isOutOfDateCategory(category)) {
                outOfDateCategories.add(category);
            }
        }
        return outOfDateCategories;
    }

    /**
     * Changes the included flag on the category objects themselves; refresh redraws the cells so
     * their style ids follow the new state.
     */
    private void setIncluded(List<Category> categories, boolean included, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(included);
            }
        }
        listView.refresh();
    }

    private void invertIncluded(List<Category> categories, ListView<Category> listView) {
        for (Category category : categories) {
            if (category != null) {
                category.setIncluded(!category.isIncluded());
            }
        }
        listView.refresh();
    }

    /**
     * Removes each category from all three working lists, whichever section it came from, and
     * queues it for removal on OK. Remove-then-add keeps one entry per category in the pending
     * list. It iterates over a copy, and the selection is cleared because the removed items are
     * gone from the view.
     */
    private void removeCategories(List<Category> categories, ListView<Category> listView) {
        if (categories.isEmpty()) {
            return;
        }

        for (Category category : new ArrayList<>(categories)) {
            if (category == null) {
                continue;
            }
            categoriesPendingRemoval.remove(category);
            categoriesPendingRemoval.add(category);
            liveCategories.remove(category);
            vodCategories.remove(category);
            seriesCategories.remove(category);
        }
        listView.getSelectionModel().clearSelection();
        listView.refresh();
    }

    /**
     * Does nothing for a null source or an empty queue. Each queued category is removed from the
     * source, then the queue is emptied.
     */
    private void removePendingCategories(Source source) {
        if (source == null || categoriesPendingRemoval.isEmpty()) {
            return;
        }

        for (Category category : new ArrayList<>(categoriesPendingRemoval)) {
            source.removeCategory(category);
        }
        categoriesPendingRemoval.clear();
    }

    /**
     * The menu acts on the current selection. Items are enabled when it opens: enable and disable
     * need a selection, clearing needs a stale item in the selection, and Select All needs a
     * non-empty visible list.
     */
    private ContextMenu createCategoryContextMenu(ListView<Category> listView) {
        MenuItem enableSelected = new MenuItem("Enable Selected");
        MenuItem disableSelected = new MenuItem("Disable Selected");
        MenuItem clearSelectedStale = new MenuItem("Clear Selected Stale");
        MenuItem selectAll = new MenuItem("Select All");
        ContextMenu contextMenu = new ContextMenu(enableSelected, disableSelected, clearSelectedStale, new SeparatorMenuItem(), selectAll);

        // The selection is copied before changing categories so the action works on a fixed list.
        enableSelected.setOnAction(event -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), true, listView));
        disableSelected.setOnAction(event -> setIncluded(new ArrayList<>(listView.getSelectionModel().getSelectedItems()), false, listView));
        clearSelectedStale.setOnAction(event -> {
            ArrayList<Category> outOfDateSelected = new ArrayList<>();
            for (Category category : listView.getSelectionModel().getSelectedItems()) {
                if (isOutOfDateCategory(category)) {
                    outOfDateSelected.add(category);
                }
            }
            removeCategories(outOfDateSelected, listView);
        });
        selectAll.setOnAction(event -> listView.getSelectionModel().selectAll());
        contextMenu.setOnShowing(event -> {
            boolean hasSelection = !listView.getSelectionModel().getSelectedItems().isEmpty();
            boolean hasOutOfDateSelection = false;
            for (Category category : listView.getSelectionModel().getSelectedItems()) {
                if (isOutOfDateCategory(category)) {
                    hasOutOfDateSelection = true;
                    break;
                }
            }
            enableSelected.setDisable(!hasSelection);
            disableSelected.setDisable(!hasSelection);
            clearSelectedStale.setDisable(!hasOutOfDateSelection);
            selectAll.setDisable(listView.getItems().isEmpty());
        });
        return contextMenu;
    }

    /**
     * Returns true when either field is blank, despite the name. Both fields are always checked so
     * each gets its error style updated.
     */
    private boolean isValid(TextField SourceName, TextField SourceLink) {
        boolean result = true;

        if (!validate(SourceName)) {
            result = false;
        }

        if (!validate(SourceLink)) {
            result = false;
        }

        return !result;
    }


    /**
     * A blank or whitespace-only field gets the error style class once and yields false; any text
     * removes every error entry and yields true.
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
     * Red border when all three working lists are empty, gray otherwise; a null button is just
     * skipped for styling.
     */
    private boolean validateCategories(Button button) {
        if (liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty()) {
            if (button != null) {
                button.setStyle("-fx-border-color: red;");
            }
            return false;
        } else {
            if (button != null) {
                button.setStyle("-fx-border-color: gray;");
            }
            return true;
        }
    }

    /**
     * Cells show the category name in bold. The style id picks the look: stale takes precedence
     * and adds a (stale) suffix, otherwise enabled or disabled. Empty cells clear text and id so
     * reused cells do not keep old styling.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCallbackListener() {
        return new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {

                final ListCell<Category> cell = new ListCell<Category>() {

                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        Font defaultFont = Font.getDefault();
                        setFont(Font.font(defaultFont.toString(), FontWeight.BOLD, defaultFont.getSize()));

                        if (item != null) {
                            String label = item.getName();
                            if (isOutOfDateCategory(item)) {
                                label = label + " (stale)";
                                setId("removedchanneltext");
                            } else if (item.isIncluded()) {
                                setId("enabledcategorytext");
                            } else {
                                setId("disabledcategorytext");
                            }
                            setText(label);
                        } else {
                            setText("");
                            setId(null);
                        }
                    }
                };


                // A right-click on an unselected, non-empty cell selects only that cell so the
                // context menu acts on it; right-clicking an already selected cell keeps a
                // multi-selection.
                cell.setOnMousePressed(event -> {
                    if(event.getButton().equals(MouseButton.SECONDARY) && (!cell.isEmpty() && !cell.isSelected())){
                        cell.getListView().getSelectionModel().clearAndSelect(cell.getIndex());

                    }

                });

                return cell;
            }
        };
    }

    /**
     * Sum of stale categories over all three working lists, ignoring filters.
     */
    private int getOutOfDateCategoryCount() {
        return countOutOfDateCategories(liveCategories)
                + countOutOfDateCategories(vodCategories)
                + countOutOfDateCategories(seriesCategories);
    }

    private int countOutOfDateCategories(List<Category> categories) {
        int count = 0;
        for (Category category : categories) {
            if (isOutOfDateCategory(category)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Staleness is decided by the source; with no source nothing is stale.
     */
    private boolean isOutOfDateCategory(Category category) {
        return list != null && list.isCategoryOutOfDate(category);
    }

    /**
     * Returns a new list without the categories queued for removal, so a refresh does not bring
     * back ones the user removed.
     */
    private ArrayList<Category> filterPendingRemovalCategories(List<Category> categories) {
        ArrayList<Category> filteredCategories = new ArrayList<>();
        for (Category category : categories) {
            if (!categoriesPendingRemoval.contains(category)) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }

    /**
     * Add mode checks whether a source already exists with the name's spaces replaced by
     * underscores, for example "My List" becomes My_List. Edit mode checks for another source with
     * this exact name. Both then need the name without spaces to be letters and digits only. An
     * empty name passes these checks, but validName's final validate still marks the field red.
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
     * Marks the name field as an error and shows either the already-in-use text or the
     * alphanumeric-only text beside the label.
     */
    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        ObservableList<String> styleClass = SourceName.getStyleClass();

        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }

        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        alreadyInUse.setVisible(true);
    }

    /**
     * Clears the name error and message, then re-runs the blank check so an empty name is still
     * flagged.
     */
    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
        validate(SourceName);
    }


    /**
     * Parses the playlist for categories. Changes to the working lists are posted with
     * Platform.runLater so they run on the JavaFX application thread. An empty result shows the
     * load-error label and a red border on the button instead of touching the lists.
     */
    private void getCategories(String url, String name, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries, String password) {
        M3UParser parser = new M3UParser();
        List<Category> categories = parser.updateCategories(url, name, ignoreVod, ignoreSeries, password);
        if (!categories.isEmpty()) {

            // Add mode has no stored categories, so the parsed ones are split by type, sorted and
            // replace the working lists wholesale.
            if (!edit) {
                Runnable runnable = () -> {
                    ArrayList<Category> live = new ArrayList();
                    ArrayList<Category> vod = new ArrayList();
                    ArrayList<Category> series = new ArrayList();
                    for (Category cat : categories) {

                        if (cat.getType().equals(Category.Type.LIVE)) {
                            live.add(cat);
                        } else if (cat.getType().equals(Category.Type.VOD)) {
                            vod.add(cat);
                        } else if (cat.getType().equals(Category.Type.SERIES)) {
                            series.add(cat);
                        }
                    }
                    Collections.sort(live);
                    Collections.sort(vod);
                    Collections.sort(series);

                    liveCategories.setAll(live);
                    vodCategories.setAll(vod);
                    seriesCategories.setAll(series);

                    noCategoriesFound.setVisible(false);
                };
                Platform.runLater(runnable);
            } else {

                // Edit mode merges into the stored categories. A parsed category not found by id,
                // source id and type is given the source id and appended, while existing ones are
                // left alone. The working lists are then rebuilt from the edited source's map,
                // leaving out pending removals.
                Runnable runnable = () -> {

                    Source source = IPTVBoss.getSourceManager().getSource(list.getSourceId());

                    for (Category category : categories) {
                        Category cat = source.getCategory(category.getId(), list.getSourceId(), category.getType().toString());
                        if (cat == null) {
                            category.setSourceId(list.getSourceId());
                            source.getCategoriesHashMap().get(category.getType()).add(category);
                        }
                    }

                    if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                        ArrayList<Category> live = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.LIVE));
                        Collections.sort(live);
                        liveCategories.setAll(live);
                    } else {
                        liveCategories.clear();
                    }

                    if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                        ArrayList<Category> vod = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.VOD));
                        Collections.sort(vod);
                        vodCategories.setAll(vod);
                    } else {
                        vodCategories.clear();
                    }

                    if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                        ArrayList<Category> series = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Category.Type.SERIES));
                        Collections.sort(series);
                        seriesCategories.setAll(series);
                    } else {
                        seriesCategories.clear();
                    }
                };
                Platform.runLater(runnable);
            }
        } else {
            noCategoriesFound.setVisible(true);
            button.setStyle("-fx-border-color: red;");
        }
    }

    /**
     * Splits the query only when the URL has exactly one question mark. Pairs without a value
     * after = are skipped, and a later duplicate key overwrites an earlier one. Values are not
     * URL-decoded. For example ?username=a&password=b&type=m3u yields username=a, password=b and
     * type=m3u.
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
