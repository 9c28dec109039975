/*
 * Builds and runs a modal JavaFX dialog that either creates a new XC source or edits an existing
 * one. It also provides a category manager overlay where live, VOD and series categories can be
 * loaded, filtered, enabled or disabled, and marked for removal. The constructor does all of the
 * work: it builds the form, wires the listeners, shows the dialog, and after the dialog closes it
 * persists the result. Three observable category lists feed filtered views, and those views back
 * the overlay's list views. A separate pending-removal list holds categories that are removed from
 * the source only when OK is pressed. In edit mode, loading categories writes the credentials and
 * URL into the source before the user confirms, so the constructor saves those values first and
 * restores them on cancel.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Category.Type;
import io.github.mivivia.iptvboss.sources.SourceSyncSnapshot;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Has no usable state after construction. Creating an instance opens the dialog, blocks in
 * showAndWait, and applies any confirmed result before the constructor returns.
 */
public class EditXCSource {

    /**
     * Backing lists of the category types shown in the overlay. They are edited in place by
     * refresh and removal, and on OK they are copied into the source's category map.
     */
    private final ObservableList<Category> liveCategories;
    private final ObservableList<Category> vodCategories;
    private final ObservableList<Category> seriesCategories;

    /**
     * Views over the backing lists. Their predicate is rebuilt by applyCategoryFilter whenever the
     * text or status filter changes, and the list views display these views rather than the full
     * lists.
     */
    private final FilteredList<Category> filteredLiveCategories;
    private final FilteredList<Category> filteredVodCategories;
    private final FilteredList<Category> filteredSeriesCategories;

    private final ListView<Category> liveCategoriesList;
    private final ListView<Category> vodCategoriesList;
    private final ListView<Category> seriesCategoriesList;

    private final StackPane mainContent;
    private final Label noCategoriesFound;
    private final Label categorySummaryLabel;

    /**
     * The source being edited. The null checks at the NoGUI checkbox and in isOutOfDateCategory
     * allow for it to be null when a new source is being added.
     */
    private final XCSource list;
    /**
     * Categories the user cleared in the overlay. In edit mode they are removed from the source
     * only inside the OK result converter. Until then they stay in the source's map, so a category
     * refresh has to filter them out again.
     */
    private final ArrayList<Category> categoriesPendingRemoval;
    /**
     * Captured before any field of the source can change. After an edit is saved, it is compared
     * with the source to decide whether to offer a resync.
     */
    private final SourceSyncSnapshot sourceSnapshot;
    /**
     * When non-null, only the section of this type is shown, and the filter predicate rejects
     * every category in the other sections.
     */
    private final Type initialCategoryType;
    private final CategoryStatusFilter initialCategoryStatusFilter;
    private final boolean openCategoryOverlayInitially;

    private CategoryStatusFilter categoryStatusFilter;
    private String liveCategoryTextFilter = "";
    private String vodCategoryTextFilter = "";
    private String seriesCategoryTextFilter = "";
    private StackPane categoryOverlay;
    private Button categoryOverlayRefreshButton;
    /**
     * Ensures that the overlay triggers an automatic category load at most once per dialog. Later
     * openings need a manual refresh.
     */
    private boolean categoryOverlayAutoLoadAttempted = false;

    /**
     * Opens the plain form with every category type in scope, the status filter set to ALL, and
     * the category overlay closed.
     */
    public EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output) {
        this(listToEdit, edit, name, url, usern, pass, output, null, CategoryStatusFilter.ALL, false);
    }

    /**
     * Opens the form with the category overlay already showing, scoped to the given type and
     * status filter. A null filter becomes ALL.
     */
    public EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output,
                        Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter) {
        this(listToEdit, edit, name, url, usern, pass, output, initialCategoryType, initialCategoryStatusFilter, true);
    }

    /**
     * Builds, shows and processes the dialog in one pass. The name, url, usern, pass and output
     * values only prefill the form in add mode. In edit mode every field comes from listToEdit
     * instead.
     */
    private EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output,
                         Type initialCategoryType, CategoryStatusFilter initialCategoryStatusFilter,
                         boolean openCategoryOverlayInitially) {
        list = listToEdit;
        sourceSnapshot = SourceSyncSnapshot.capture(listToEdit);
        // These copies exist because getCategories writes username, password, URL and categories
        // into the source during editing. If the dialog ends without a result, they are written
        // back.
        final String originalUsername = edit ? list.getUsername() : null;
        final String originalPassword = edit ? list.getPassword() : null;
        final String originalUrl = edit ? list.getUrl() : null;
        final ArrayList<Category> originalLive = edit ? copyCategories(Type.LIVE) : null;
        final ArrayList<Category> originalVod = edit ? copyCategories(Type.VOD) : null;
        final ArrayList<Category> originalSeries = edit ? copyCategories(Type.SERIES) : null;
        this.initialCategoryType = initialCategoryType;
        this.initialCategoryStatusFilter = initialCategoryStatusFilter == null ? CategoryStatusFilter.ALL : initialCategoryStatusFilter;
        this.categoryStatusFilter = this.initialCategoryStatusFilter;
        this.openCategoryOverlayInitially = openCategoryOverlayInitially;
        liveCategories = FXCollections.observableArrayList();
        vodCategories = FXCollections.observableArrayList();
        seriesCategories = FXCollections.observableArrayList();
        // Each filtered view starts with an always-true predicate. The real predicate is installed
        // when createCategorySection calls applyCategoryFilter.
        filteredLiveCategories = new FilteredList<>(liveCategories, c -> true);
        filteredVodCategories = new FilteredList<>(vodCategories, c -> true);
        filteredSeriesCategories = new FilteredList<>(seriesCategories, c -> true);
        categoriesPendingRemoval = new ArrayList<>();

        Dialog<XCSource> dialog = new Dialog<>();
        final Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Every input event anywhere in the dialog pane restarts the application's shared
        // transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle(new TextFormatter().format("dialogs.addXCSource"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        Window dialogOwner = referenceWindow;
        mainContent = new StackPane();
        categorySummaryLabel = new Label();

        Label alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label sourceNameLabel = new Label(new TextFormatter().format("dialogs.name"));
        TextField sourceName = new TextField();
        // Rechecks the name for uniqueness and allowed characters on every keystroke, so the error
        // style and message update while typing.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> checkName(newValue, sourceName, alreadyInUse, edit));
        sourceName.setMaxWidth(230);

        HBox nameBox = new HBox(sourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3);

        VBox sourceNameBox = new VBox(nameBox, sourceName);
        sourceNameBox.setMinWidth(230);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        // The username, password and link fields get the red error style while blank. Text that is
        // only spaces also counts as blank.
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

        HBox listDetailsBox = new HBox(sourceNameBox, usernameBox, passwordBox);
        listDetailsBox.setSpacing(10);
        listDetailsBox.setMinWidth(700);

        Label sourceLinkLabel = new Label(new TextFormatter().format("dialogs.xcLoginLink"));
        sourceLinkLabel.setMinWidth(600);

        TextField sourceLink = new TextField();
        sourceLink.setMinWidth(600);
        sourceLink.textProperty().addListener((observable, oldValue, newValue) -> validate(sourceLink));

        VBox sourceLinkBox = new VBox(sourceLinkLabel, sourceLink);

        Label customSportsChannelNamesLabel = new Label(new TextFormatter().format("dialogs.customSportsChannelNames"));
        TextField customSportsChannelNames = new TextField();
        customSportsChannelNames.setPrefWidth(360);
        customSportsChannelNames.setPromptText(new TextFormatter().format("dialogs.localOrHostedTxt"));

        Button customSportsBrowse = new Button(new TextFormatter().format("dialogs.browse"));
        // Opens a text-file picker that starts in the last remembered directory, if one is stored.
        // After a pick, it stores the chosen file's folder back into slot 0 of that shared array
        // for the next browse.
        customSportsBrowse.setOnAction((event) -> {
            FileChooser customSportsChooser = new FileChooser();
            customSportsChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(new TextFormatter().format("dialogs.txtFiles"), "*.txt"));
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

        Label streamFormatLabel = new Label(new TextFormatter().format("dialogs.streamFormat"));
        // Starts on TS. In edit mode the selection is replaced by the stored stream format, and in
        // add mode by the output hint.
        String[] typeList = new String[]{"TS", "M3U8"};
        ComboBox<String> streamFormat = new ComboBox<>();
        streamFormat.getItems().addAll(typeList);
        streamFormat.getSelectionModel().select(0);
        VBox formatBox = new VBox(streamFormatLabel, streamFormat);

        HBox linkAndStreamBox = new HBox(sourceLinkBox, formatBox);
        linkAndStreamBox.setSpacing(10);

        Label prefixLabel = new Label(new TextFormatter().format("dialogs.prefixSuffix"));
        CheckBox useAsPrefix = new CheckBox(new TextFormatter().format("dialogs.useAsPrefix"));

        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);

        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        Label sourceColorLabel = new Label(new TextFormatter().format("dialogs.sourceColor"));
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(sourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox ignoreVod = new CheckBox(new TextFormatter().format("dialogs.ignoreVod"));
        ignoreVod.setSelected(false);

        CheckBox outputVod = new CheckBox("Output VOD in M3U");
        outputVod.setSelected(false);

        CheckBox ignoreSeries = new CheckBox(new TextFormatter().format("dialogs.ignoreSeries"));
        ignoreSeries.setSelected(false);

        CheckBox outputSeries = new CheckBox("Output Series in M3U");
        outputSeries.setSelected(false);

        CheckBox autoSync = new CheckBox(new TextFormatter().format("dialogs.autoSyncOnGUI"));
        autoSync.setSelected(false);

        CheckBox disableNoGuiUserChecks = new CheckBox("Disable NoGUI user checks");
        disableNoGuiUserChecks.setTooltip(new Tooltip("Skip automatic user credential and expiry refreshes for this source during NoGUI sync."));
        disableNoGuiUserChecks.setSelected(list != null && list.isNoGuiUserChecksDisabled());

        CheckBox autoRemove = new CheckBox(new TextFormatter().format("dialogs.autoClearChannels"));
        autoRemove.setSelected(true);

        Label daysLabel = new Label(new TextFormatter().format("dialogs.days"));
        // The offered wait periods are 0 to 5 days, and the default index 2 selects 2. Because
        // each item equals its index, select(list.getDaysToWaitForRemoval()) in edit mode picks
        // the matching value.
        Integer[] daysList = new Integer[6];
        for (int i = 0; i < 6; i++) {
            daysList[i] = i;
        }

        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().addAll(daysList);
        days.getSelectionModel().select(2);

        HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
        autoRemoveBox.setSpacing(5);
        autoRemoveBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox useFullAPI = new CheckBox("Grab Series Episodes Using API");
        useFullAPI.setSelected(false);

        // The episode API option, its rate label and the rate box stay disabled until series
        // output to M3U is checked.
        useFullAPI.disableProperty().bind(outputSeries.selectedProperty().not());

        Label seriesPerBatchLabel = new Label("Rate Limit (rps): ");
        seriesPerBatchLabel.disableProperty().bind(outputSeries.selectedProperty().not());

        // The rate limit runs from 5 to 60 requests per second. The default of 20 is selected by
        // value, not by index.
        ArrayList<Integer> seriesPerBatchList = new ArrayList<>();
        for (int i = 5; i <= 60; i++) {
            seriesPerBatchList.add(i);
        }

        ComboBox<Integer> seriesPerBatch = new ComboBox<>();
        seriesPerBatch.getItems().addAll(seriesPerBatchList);
        seriesPerBatch.getSelectionModel().select(Integer.valueOf(20));
        seriesPerBatch.disableProperty().bind(outputSeries.selectedProperty().not());

        HBox fullApiBox = new HBox(useFullAPI, seriesPerBatchLabel, seriesPerBatch);
        fullApiBox.setSpacing(5);
        fullApiBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox autoEnableGroups = new CheckBox(new TextFormatter().format("dialogs.autoEnableCategories"));
        autoEnableGroups.setSelected(true);
        CheckBox addEpgSource = new CheckBox(new TextFormatter().format("dialogs.addEpgSourceFromSource"));
        autoEnableGroups.setSelected(false);

        HBox hBox = new HBox(ignoreVod, outputVod, ignoreSeries, outputSeries);
        hBox.setSpacing(10);
        VBox checkboxes = new VBox(colorPickerBox, hBox, autoSync, disableNoGuiUserChecks, autoEnableGroups, autoRemoveBox, fullApiBox, addEpgSource);
        checkboxes.setSpacing(10);

        // The list views are built before the edit branch fills the backing lists, so they show
        // the loaded categories as soon as the overlay is opened.
        liveCategoriesList = new ListView<>(filteredLiveCategories);
        configureCategoryList(liveCategoriesList);
        vodCategoriesList = new ListView<>(filteredVodCategories);
        configureCategoryList(vodCategoriesList);
        seriesCategoriesList = new ListView<>(filteredSeriesCategories);
        configureCategoryList(seriesCategoriesList);

        if (edit) {
            dialog.setTitle(new TextFormatter().format("dialogs.editXCSource"));

            // A new EPG source can only be added together with a new source, so the checkbox is
            // hidden and disabled when editing.
            addEpgSource.setVisible(false);
            addEpgSource.setDisable(true);
            sourceName.setText(list.getName());
            username.setText(list.getUsername());
            password.setText(list.getPassword());
            sourceLink.setText(list.getUrl());
            days.getSelectionModel().select(list.getDaysToWaitForRemoval());
            streamFormat.getSelectionModel().select(list.getStreamFormat());
            autoSync.setSelected(list.syncOnStart());
            autoRemove.setSelected(list.autoDeleteRemoved());
            ignoreVod.setSelected(list.isIgnoreVod());
            ignoreSeries.setSelected(list.isIgnoreSeries());
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));

            useFullAPI.setSelected(list.autoDeleteRemoved());
            autoEnableGroups.setSelected(list.isAutoEnableNewCategories());

            // The checkbox is the inverse of useM3uForSeries: checked means series episodes come
            // from the API instead of the M3U.
            useFullAPI.setSelected(!list.useM3uForSeries());
            seriesPerBatch.getSelectionModel().select(Integer.valueOf(list.getBatchSize()));
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            outputVod.setSelected(list.isOutputVodToM3u());
            outputSeries.setSelected(list.isOutputSeriesToM3u());
            customSportsChannelNames.setText(list.getCustomSportsChannelNames());

            // Each category type is loaded only if the source's map has an entry for it. The list
            // is sorted in its natural Category order before being shown, and a missing type
            // leaves the view empty.
            if (list.getCategoriesHashMap().get(Type.LIVE) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Type.LIVE);
                Collections.sort(categories);
                liveCategories.setAll(categories);
            } else {
                liveCategories.clear();
            }

            if (list.getCategoriesHashMap().get(Type.VOD) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Type.VOD);
                Collections.sort(categories);
                vodCategories.setAll(categories);
            } else {
                vodCategories.clear();
            }

            if (list.getCategoriesHashMap().get(Type.SERIES) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Type.SERIES);
                Collections.sort(categories);
                seriesCategories.setAll(categories);
            } else {
                seriesCategories.clear();
            }
        } else {
            if (name != null) {
                sourceName.setText(name);
            }
            if (url != null) {
                String newUrl = url.replace("/get.php", "");
                sourceLink.setText(newUrl);
            }
            if (usern != null) {
                username.setText(usern);
            }
            if (pass != null) {
                password.setText(pass);
            }
            if (output != null) {
                // The hint is matched without regard to case: "m3u8" or "M3U8" selects M3U8, and
                // any other non-null value falls back to TS.
                if (output.equalsIgnoreCase("m3u8")) {
                    streamFormat.getSelectionModel().select("M3U8");
                } else {
                    streamFormat.getSelectionModel().select("TS");
                }
            }
        }

        noCategoriesFound = new Label(new TextFormatter().format("dialogs.couldNotLoadCats"));
        noCategoriesFound.setTextFill(Color.RED);
        noCategoriesFound.setVisible(false);

        // One shared listener keeps the summary next to the Refresh Categories button current
        // whenever any backing list changes. The direct call afterwards covers lists that were
        // filled before the listener existed.
        ListChangeListener<Category> summaryListener = change -> updateCategorySummaryLabel();
        liveCategories.addListener(summaryListener);
        vodCategories.addListener(summaryListener);
        seriesCategories.addListener(summaryListener);
        updateCategorySummaryLabel();
        // The overlay's own refresh button is configured through this callback. That lets its
        // handler reach the form fields, and the button is kept in a field so the OK filter and
        // showCategoryOverlay can style or fire it.
        categoryOverlay = createCategoryOverlay(
                refreshButton -> {
                categoryOverlayRefreshButton = refreshButton;
                refreshButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
                refreshButton.setOnAction(event -> {
                    // isValid returns true when any field is blank, so loading only proceeds when
                    // name, username, password and link are all filled in.
                    if (!isValid(sourceName, username, password, sourceLink)) {
                        String normalizedUrl = normalizeXcBaseUrl(sourceLink.getText());
                        // A link that cannot become a base URL marks the button with a red border
                        // and shows the load-failure label, without contacting the server.
                        if (normalizedUrl == null) {
                            refreshButton.setStyle("-fx-border-color: red;");
                            noCategoriesFound.setVisible(true);
                            return;
                        }
                        refreshButton.setStyle("-fx-border-color: gray;");
                        // Credentials are trimmed before loading. The ignore VOD and ignore series
                        // choices are read when the button is pressed, so the categories fetched
                        // match the current checkbox state.
                        Runnable runnable = () -> getCategories(normalizedUrl, username.getText().trim(), password.getText().trim(), refreshButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected());
                        new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
                    }
                });
            });

        Button refreshCategoriesButton = new Button("Refresh Categories");
        refreshCategoriesButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Auto-loading is requested only when adding a source that has no categories yet and whose
        // four fields are all filled. Every other case just opens the overlay.
        refreshCategoriesButton.setOnAction((event) ->
                showCategoryOverlay(!edit && categoriesEmpty()
                                && !isValid(sourceName, username, password, sourceLink),
                        dialog, dialogOwner));

        HBox categoriesButtonRow = new HBox(refreshCategoriesButton, categorySummaryLabel);
        categoriesButtonRow.setAlignment(Pos.CENTER_LEFT);
        categoriesButtonRow.setSpacing(10);
        VBox categoriesBox = new VBox(categoriesButtonRow);
        categoriesBox.setSpacing(5);
        VBox box = new VBox(listDetailsBox, linkAndStreamBox, customSportsChannelNamesBox, prefixBox, checkboxes, categoriesBox);
        box.setSpacing(15);
        mainContent.getChildren().add(box);

        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(mainContent);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(scrollPane);
        if (openCategoryOverlayInitially) {
            showCategoryOverlay(false, dialog, dialogOwner);
        }
        Platform.runLater(sourceName::requestFocus);

        // Runs after the OK filter has let the click through. It still returns null when the link
        // cannot be normalized, and the caller treats a null result like a cancel.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                String link = normalizeXcBaseUrl(sourceLink.getText());
                if (link == null) {
                    return null;
                }
                if (edit) {
                    // Pending removals are applied before the category lists are copied back, so
                    // cleared categories are removed from the source before its lists are rebuilt
                    // from the dialog's current lists.
                    removePendingCategories(list);
                    list.setName(sourceName.getText());
                    list.setUsername(username.getText().trim());
                    list.setPassword(password.getText().trim());
                    list.setUrl(link);
                    list.setStreamFormat(streamFormat.getSelectionModel().getSelectedItem());
                    list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
                    list.setSyncOnStart(autoSync.isSelected());
                    list.setIgnoreVod(ignoreVod.isSelected());
                    list.setIgnoreSeries(ignoreSeries.isSelected());
                    list.setAutoDeleteRemoved(autoRemove.isSelected());
                    list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
                    list.setBatchSize(seriesPerBatch.getSelectionModel().getSelectedItem());
                    list.setUseM3uForSeries(!(useFullAPI.isSelected()));
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());
                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());
                    list.setOutputVodToM3u(outputVod.isSelected());
                    list.setOutputSeriesToM3u(outputSeries.isSelected());
                    list.setCustomSportsChannelNames(Utils.trimTextAreaReturn(customSportsChannelNames));

                    // Makes sure all three map entries exist, then replaces their contents with
                    // the dialog's lists. This way categories added or removed in the overlay are
                    // reflected before saveCategories writes them.
                    list.getCategoriesHashMap().computeIfAbsent(Type.LIVE, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Type.SERIES, k -> new ArrayList<>());
                    list.getCategoriesHashMap().get(Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Type.LIVE).addAll(liveCategories);
                    list.getCategoriesHashMap().get(Type.VOD).clear();
                    list.getCategoriesHashMap().get(Type.VOD).addAll(vodCategories);
                    list.getCategoriesHashMap().get(Type.SERIES).clear();
                    list.getCategoriesHashMap().get(Type.SERIES).addAll(seriesCategories);
                    list.saveCategories();

                    return list;
                } else {
                    // Creates and registers the new source with the form values. The NoGUI checks
                    // flag is not among these arguments, so it is set and persisted after the
                    // dialog closes.
                    XCSource source = (XCSource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "xc", username.getText().trim(), password.getText().trim(), link, null, autoSync.isSelected(),
                            autoRemove.isSelected(), streamFormat.getValue(),
                            autoEnableGroups.isSelected(), days.getSelectionModel().getSelectedItem(),
                            "", !useFullAPI.isSelected(), seriesPerBatch.getSelectionModel().getSelectedItem(),
                            0, "", "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(),
                            false, ignoreVod.isSelected(), ignoreSeries.isSelected(), prefix.getText(),
                            useAsPrefix.isSelected(), outputVod.isSelected(), outputSeries.isSelected(), "UTC", Utils.trimTextAreaReturn(customSportsChannelNames));
                    // Categories loaded before the source existed have no source id. Each one is
                    // stamped with the new id before being stored in the map.
                    for (Category category : liveCategories) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : vodCategories) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : seriesCategories) {
                        category.setSourceId(source.getSourceId());
                    }
                    source.getCategoriesHashMap().computeIfAbsent(Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Type.SERIES, k -> new ArrayList<>());
                    source.getCategoriesHashMap().get(Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Type.LIVE).addAll(liveCategories);
                    source.getCategoriesHashMap().get(Type.VOD).clear();
                    source.getCategoriesHashMap().get(Type.VOD).addAll(vodCategories);
                    source.getCategoriesHashMap().get(Type.SERIES).clear();
                    source.getCategoriesHashMap().get(Type.SERIES).addAll(seriesCategories);
                    // Both tables are created before saveCategories, so category rows have a table
                    // to be written into.
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();
                    return source;
                }
            }
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Runs before the dialog's default OK handling. Consuming the event keeps the dialog open.
        // First it blocks closing when any field is blank or the link cannot be normalized.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            boolean sourceFieldsValid = !isValid(sourceName, username, password, sourceLink)
                    && normalizeXcBaseUrl(sourceLink.getText()) != null;
            if (!sourceFieldsValid) {
                event.consume();
                return;
            }

            // When the gate decides from valid fields and whether all three lists are empty, the
            // refresh button's border shows whether any categories exist. Closing is then blocked,
            // and the overlay opens with a one-time automatic load.
            if (SourceDialogCategoryGate.shouldOpenCategoryManager(sourceFieldsValid, categoriesEmpty())) {
                validateCategories(categoryOverlayRefreshButton);
                event.consume();
                showCategoryOverlay(true, dialog, dialogOwner);
            }
        });

        Optional<XCSource> result = dialog.showAndWait();
        // An empty result in edit mode covers Cancel, closing the window, and a null from the
        // converter. In each case the credentials, URL and category lists that a refresh may have
        // written are put back.
        if (edit && result.isEmpty()) {
            list.setUsername(originalUsername);
            list.setPassword(originalPassword);
            list.setUrl(originalUrl);
            restoreCategories(Type.LIVE, originalLive);
            restoreCategories(Type.VOD, originalVod);
            restoreCategories(Type.SERIES, originalSeries);
        }
        result.ifPresent((source) -> {
            // Applied to the returned source after the dialog closes, for both a new and an edited
            // source.
            source.setNoGuiUserChecksDisabled(disableNoGuiUserChecks.isSelected());
            // A new source that keeps the default NoGUI setting needs no extra write. When the
            // flag is set, it is saved at once, and a failed save raises IllegalStateException.
            if (!edit && source.isNoGuiUserChecksDisabled()
                    && !IPTVBoss.getDatabase().updateSource(source)) {
                throw new IllegalStateException("Source settings could not be persisted");
            }
            if (edit) {
                // The decision is taken before saving, by comparing the edited source with the
                // snapshot taken when the dialog was built.
                boolean syncRelevantChanges = sourceSnapshot != null && sourceSnapshot.hasSyncRelevantChanges(source);
                // Saves the settings, refreshes the default user, then updates the source list and
                // the layouts editor on the JavaFX thread, but only if those panes exist. A failed
                // save throws and skips those steps.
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
                // Runs after the save and offers a single-source sync only when fields relevant to
                // syncing changed.
                Runnable afterSave = () -> {
                    if (syncRelevantChanges) {
                        SourceSyncPrompt.ask(source, () ->
                                GuiSourceSyncRunner.runSingle(source, true, false,
                                        "Updating Source: " + source.getName(),
                                        "Update Source",
                                        "GUI XC source synchronization"));
                    }
                };
                new ProgressWait(null, save,
                        "Updating Source: " + source.getName(),
                        "Error Updating Source", afterSave);
            } else {
                // A new source is registered and synchronized. The EPG source is added as well
                // only when that checkbox was ticked.
                IPTVBoss.getSourceManager().addSourceAndSync(source, addEpgSource.isSelected());
            }
        });

    }

    /**
     * Makes a shallow copy: the returned list is new but holds the same Category objects. It
     * returns null when the source has no entry for the type, so restoreCategories can tell a
     * missing type from an empty one.
     */
    private ArrayList<Category> copyCategories(Type type) {
        ArrayList<Category> current = list.getCategoriesHashMap().get(type);
        return current == null ? null : new ArrayList<>(current);
    }

    /**
     * A null original means the type had no map entry before editing, so the entry is removed
     * instead of being left as an empty list.
     */
    private void restoreCategories(Type type, ArrayList<Category> original) {
        if (original == null) {
            list.getCategoriesHashMap().remove(type);
            return;
        }
        list.getCategoriesHashMap().computeIfAbsent(type, k -> new ArrayList<>());
        list.getCategoriesHashMap().get(type).clear();
        list.getCategoriesHashMap().get(type).addAll(original);
    }

    /**
     * Gives each category list multi-row selection, the stale and included styling, and the
     * right-click actions menu.
     */
    private void configureCategoryList(ListView<Category> listView) {
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(getCallbackListener());
        listView.setContextMenu(createCategoryContextMenu(listView));
    }

    /**
     * Builds the overlay once. The constructor keeps it and re-adds it to mainContent each time it
     * is shown. Close only detaches it, so filter text and selections survive between openings.
     */
    private StackPane createCategoryOverlay(Consumer<Button> refreshButtonConfigurer) {
        Button refreshButton = new Button("Refresh Categories");
        refreshButtonConfigurer.accept(refreshButton);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> mainContent.getChildren().remove(categoryOverlay));

        VBox liveCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.liveCategories"), Type.LIVE, liveCategoriesList, liveCategories, filteredLiveCategories);
        VBox vodCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.vodCategories"), Type.VOD, vodCategoriesList, vodCategories, filteredVodCategories);
        VBox seriesCategoriesListBox = createCategorySection(new TextFormatter().format("dialogs.seriesCategories"), Type.SERIES, seriesCategoriesList, seriesCategories, filteredSeriesCategories);
        setCategorySectionScope(liveCategoriesListBox, Type.LIVE);
        setCategorySectionScope(vodCategoriesListBox, Type.VOD);
        setCategorySectionScope(seriesCategoriesListBox, Type.SERIES);

        HBox categoriesListBox = new HBox(liveCategoriesListBox, vodCategoriesListBox, seriesCategoriesListBox);
        categoriesListBox.setSpacing(20);

        // Changing the status applies it to all three sections. Each section keeps its own stored
        // text filter, so typing in one section never clears the others.
        ComboBox<CategoryStatusFilter> statusFilter = new ComboBox<>(FXCollections.observableArrayList(CategoryStatusFilter.values()));
        statusFilter.setPromptText("Category status");
        statusFilter.setValue(initialCategoryStatusFilter);
        statusFilter.setOnAction(event -> {
            categoryStatusFilter = statusFilter.getValue() == null ? CategoryStatusFilter.ALL : statusFilter.getValue();
            applyCategoryFilter(filteredLiveCategories, Type.LIVE, getCategoryTextFilter(Type.LIVE), categoryStatusFilter);
            applyCategoryFilter(filteredVodCategories, Type.VOD, getCategoryTextFilter(Type.VOD), categoryStatusFilter);
            applyCategoryFilter(filteredSeriesCategories, Type.SERIES, getCategoryTextFilter(Type.SERIES), categoryStatusFilter);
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

        StackPane overlay = new StackPane(card);
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.35);");
        // The overlay picks mouse events over its whole area, so the dimmed backdrop stops clicks
        // from reaching the form underneath.
        overlay.setPickOnBounds(true);
        StackPane.setAlignment(card, Pos.CENTER);
        return overlay;
    }

    /**
     * Adding the overlay is skipped if it is already showing, which avoids adding the same node
     * twice. The dialog is resized to fit after the add. An automatic refresh fires the stored
     * refresh button only once, and only if that button has been created.
     */
    private void showCategoryOverlay(boolean autoRefresh, Dialog<?> dialog, Window referenceWindow) {
        if (!mainContent.getChildren().contains(categoryOverlay)) {
            mainContent.getChildren().add(categoryOverlay);
            WindowBoundsUtil.resizeDialogToContentLater(dialog, referenceWindow,
                    WindowBoundsUtil.LARGE_DIALOG_POLICY);
        }
        if (autoRefresh && !categoryOverlayAutoLoadAttempted
                && categoryOverlayRefreshButton != null) {
            categoryOverlayAutoLoadAttempted = true;
            categoryOverlayRefreshButton.fire();
        }
    }

    /**
     * Builds one column with a title, a stale-clearing button, a text filter, the list and counts.
     * The labels are recomputed whenever the filter text, the backing list or the filtered view
     * changes.
     */
    private VBox createCategorySection(String title, Type type, ListView<Category> listView, ObservableList<Category> allCategories, FilteredList<Category> filteredCategories) {
        Label titleLabel = new Label();
        Label countLabel = new Label();
        Button clearStaleButton = new Button("Clear Stale");
        TextField filterField = new TextField();
        Button clearFilterButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, new TextFormatter().format("layoutEditor.clear"));
        filterField.setPromptText("Filter categories...");
        clearFilterButton.setVisible(false);
        clearFilterButton.setManaged(false);
        clearFilterButton.setOnAction(event -> filterField.clear());
        // Clear Stale removes only the stale categories that the current filters show, not hidden
        // ones.
        clearStaleButton.setOnAction(event -> removeCategories(getScopedOutOfDateCategories(filteredCategories), listView));
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            setCategoryTextFilter(type, newValue);
            applyCategoryFilter(filteredCategories, type, newValue, categoryStatusFilter);
            // The clear icon is shown and takes up layout space only while the filter contains
            // non-space text.
            boolean hasFilter = newValue != null && !newValue.trim().isEmpty();
            clearFilterButton.setVisible(hasFilter);
            clearFilterButton.setManaged(hasFilter);
            updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories);
        });
        allCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        filteredCategories.addListener((ListChangeListener<Category>) change -> updateCategoryLabels(titleLabel, countLabel, clearStaleButton, title, filteredCategories, allCategories));
        // Installs the real predicate, using the current status filter and an empty text filter.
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
     * Hiding also unmanages the section, so the visible columns take its space instead of leaving
     * a gap.
     */
    private void setCategorySectionScope(VBox section, Type type) {
        boolean visible = initialCategoryType == null || initialCategoryType == type;
        section.setVisible(visible);
        section.setManaged(visible);
    }

    /**
     * Shows totals across all three types, for example "Live: 120 / VOD: 40 / Series: 15 / Stale:
     * 3". When all three lists are empty, it shows a fixed message instead.
     */
    private void updateCategorySummaryLabel() {
        if (categoriesEmpty()) {
            categorySummaryLabel.setText("No categories loaded");
            return;
        }
        categorySummaryLabel.setText("Live: " + liveCategories.size()
                + " / VOD: " + vodCategories.size()
                + " / Series: " + seriesCategories.size()
                + " / Stale: " + getOutOfDateCategoryCount());
    }

    private boolean categoriesEmpty() {
        return liveCategories.isEmpty() && vodCategories.isEmpty() && seriesCategories.isEmpty();
    }

    /**
     * The title and total count use the full list, but the Clear Stale button depends only on the
     * filtered view. With 10 categories, 3 shown and 2 stale that are both hidden, the label reads
     * "3 shown / 10 total / 2 stale" and the button is hidden.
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
     * Each call installs a new predicate, which makes the view re-evaluate every item. A null
     * filter text counts as empty and a null status counts as ALL. Text matches are
     * case-insensitive substrings of the trimmed filter: " Sport " matches "UK Sports". Unnamed
     * categories pass only when the text is empty.
     */
    private void applyCategoryFilter(FilteredList<Category> filteredCategories, Type type, String filterText, CategoryStatusFilter statusFilter) {
        String normalizedFilter = filterText == null ? "" : filterText.trim().toLowerCase();
        CategoryStatusFilter effectiveStatusFilter = statusFilter == null ? CategoryStatusFilter.ALL : statusFilter;
        filteredCategories.setPredicate(category -> (initialCategoryType == null || initialCategoryType == type)
                && effectiveStatusFilter.matches(list, category)
                && (normalizedFilter.isEmpty() || (category.getName() != null && category.getName().toLowerCase().contains(normalizedFilter))));
    }

    /**
     * Stores each section's text separately, so a status change can re-filter all three sections
     * with their own text.
     */
    private String getCategoryTextFilter(Type type) {
        return switch (type) {
            case LIVE -> liveCategoryTextFilter;
            case VOD -> vodCategoryTextFilter;
            case SERIES -> seriesCategoryTextFilter;
        };
    }

    private void setCategoryTextFilter(Type type, String filterText) {
        String value = filterText == null ? "" : filterText;
        switch (type) {
            case LIVE -> liveCategoryTextFilter = value;
            case VOD -> vodCategoryTextFilter = value;
            case SERIES -> seriesCategoryTextFilter = value;
        }
    }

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
     * Changes a Category's included flag but not the list membership, so the list view is
     * refreshed to redraw cell ids and colours.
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
     * Iterates over a copy because the caller may pass a live selection or view that shrinks as
     * items are removed. Removing and then re-adding keeps exactly one pending entry per category.
     * Each item is removed from all three lists, since the caller does not say which list it came
     * from.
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
     * Does nothing when there is no source or nothing pending. Otherwise each pending category is
     * removed from the source once, and the set is cleared so a second call cannot repeat the
     * removals.
     */
    private void removePendingCategories(XCSource source) {
        if (source == null || categoriesPendingRemoval.isEmpty()) {
            return;
        }
        for (Category category : new ArrayList<>(categoriesPendingRemoval)) {
            source.removeCategory(category);
        }
        categoriesPendingRemoval.clear();
    }

    /**
     * Actions apply to a copy of the current selection. Clear Selected Stale removes only the
     * selected rows that are stale. Just before the menu shows, items are disabled when they would
     * do nothing.
     */
    private ContextMenu createCategoryContextMenu(ListView<Category> listView) {
        MenuItem enableSelected = new MenuItem("Enable Selected");
        MenuItem disableSelected = new MenuItem("Disable Selected");
        MenuItem clearSelectedStale = new MenuItem("Clear Selected Stale");
        MenuItem selectAll = new MenuItem("Select All");
        ContextMenu contextMenu = new ContextMenu(enableSelected, disableSelected, clearSelectedStale, new SeparatorMenuItem(), selectAll);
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

    // Returns true when at least one of the fields is empty.
    private boolean isValid(TextField sourceName, TextField username, TextField password, TextField sourceLink) {
        // Every field is validated even after a failure, so all blank fields get the error style
        // in a single check.
        boolean result = true;
        if (!validate(sourceName)) {
            result = false;
        }
        if (!validate(username)) {
            result = false;
        }
        if (!validate(password)) {
            result = false;
        }
        if (!validate(sourceLink)) {
            result = false;
        }
        return !result;
    }

    /**
     * Adds the "error" style class at most once, and removes every copy of it when the text is
     * non-blank.
     */
    private boolean validate(TextField tf) {
        final ObservableList<String> styleClass = tf.getStyleClass();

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
     * Colours the given button's border, red when all three lists are empty and gray otherwise. It
     * tolerates a null button because the overlay's button may not exist yet.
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
     * Cells are reused by the list view, so each update sets the text and id again and resets both
     * for empty cells. The ids select the style for stale, enabled or disabled categories. A stale
     * category is marked stale whatever its included state.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCallbackListener() {

        return new Callback<>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                ListCell<Category> cell1 = new ListCell<Category>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            String label = item.getName();
                            if (isOutOfDateCategory(item)) {
                                label += " (stale)";
                                this.setId("removedchanneltext");
                            } else if (item.isIncluded()) {
                                this.setId("enabledcategorytext");
                            } else {
                                this.setId("disabledcategorytext");
                            }
                            setText(label);
                        } else {
                            setText("");
                            setId(null);
                        }
                    }
                };
                // Right-clicking a row that is not selected selects only that row, so the context
                // menu acts on it. Right-clicking a row that is already part of a multi-selection
                // keeps the whole selection.
                cell1.setOnMousePressed((MouseEvent event) -> {
                    if (event.getButton().equals(MouseButton.SECONDARY)) {
                        if (!cell1.isEmpty() && !cell1.isSelected()) {
                            cell1.getListView().getSelectionModel().clearAndSelect(cell1.getIndex());
                        }
                    }
                });
                return cell1;
            }
        };
    }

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
     * Without a source nothing can be stale, so in add mode the stale count is 0 and no stale
     * markers appear.
     */
    private boolean isOutOfDateCategory(Category category) {
        return list != null && list.isCategoryOutOfDate(category);
    }

    /**
     * Used when a refresh reloads categories from the source. It keeps categories the user already
     * cleared from coming back before OK applies the removals.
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
     * Checks for duplicates before checking characters. In add mode, "My List" is looked up as the
     * table name "My_List", and the character check runs on "MyList". A name like "My-List" fails
     * that check. In edit mode the lookup is by name and excludes the source being edited.
     */
    private void checkName(String newValue, TextField sourceName, Label alreadyInUse, boolean edit) {
        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (!edit) {
            String tableName = newValue.replaceAll(" ", "_");
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(sourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(sourceName, alreadyInUse, false);
            } else {
                validName(sourceName, alreadyInUse);
            }
        } else {
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(sourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(sourceName, alreadyInUse, false);
            } else {
                validName(sourceName, alreadyInUse);
            }
        }
    }

    private void invalidName(TextField sourceName, Label alreadyInUse, boolean sameName) {
        final ObservableList<String> styleClass = sourceName.getStyleClass();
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
     * Removing the error class would also clear the blank-field flag. The validate call puts it
     * back when the name is empty, because the character pattern also accepts an empty string.
     */
    private void validName(TextField sourceName, Label alreadyInUse) {
        final ObservableList<String> styleClass = sourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
        validate(sourceName);
    }

    /**
     * In edit mode the source itself is updated with the new credentials and URL and asked to
     * fetch its categories. The dialog lists are then rebuilt from its map, minus any pending
     * removals. In add mode the categories are parsed directly and split by type. In both modes
     * the observable lists are changed through Platform.runLater, so the bound list views are
     * updated on the JavaFX application thread.
     */
    private void getCategories(String url, String username, String password, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries) {
        if (edit) {
            list.setUsername(username);
            list.setPassword(password);
            list.setUrl(url);
            list.updateCategories(list.getSyncTime(), ignoreVod, ignoreSeries);
            Runnable runnable = () -> {
                if (list.getCategoriesHashMap().get(Type.LIVE) != null) {
                    ArrayList<Category> categories1 = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Type.LIVE));
                    Collections.sort(categories1);
                    liveCategories.setAll(categories1);
                } else {
                    liveCategories.clear();
                }

                if (list.getCategoriesHashMap().get(Type.VOD) != null) {
                    ArrayList<Category> categories1 = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Type.VOD));
                    Collections.sort(categories1);
                    vodCategories.setAll(categories1);
                } else {
                    vodCategories.clear();
                }

                if (list.getCategoriesHashMap().get(Type.SERIES) != null) {
                    ArrayList<Category> categories1 = filterPendingRemovalCategories(list.getCategoriesHashMap().get(Type.SERIES));
                    Collections.sort(categories1);
                    seriesCategories.setAll(categories1);
                } else {
                    seriesCategories.clear();
                }
            };
            Platform.runLater(runnable);
        } else {
            List<Category> categories = IPTVBoss.getXCParser().parseCategories(url, username, password, ignoreVod, ignoreSeries);
            // An empty parse result leaves the current lists unchanged, shows the failure label
            // and marks the button red.
            if (!categories.isEmpty()) {
                Runnable runnable = () -> {

                    ArrayList<Category> live = new ArrayList<>();
                    ArrayList<Category> vod = new ArrayList<>();
                    ArrayList<Category> series = new ArrayList<>();

                    // Categories whose type is none of the three known ones are dropped. Each
                    // group is sorted before it replaces its list.
                    for (Category cat : categories) {
                        if (cat.getType().equals(Type.LIVE)) {
                            live.add(cat);
                        } else if (cat.getType().equals(Type.VOD)) {
                            vod.add(cat);
                        } else if (cat.getType().equals(Type.SERIES)) {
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
                noCategoriesFound.setVisible(true);
                button.setStyle("-fx-border-color: red;");
            }
        }
    }

    private String normalizeXcBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalizedUrl = url.trim();
        if (normalizedUrl.isEmpty()) {
            return null;
        }
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            normalizedUrl = "http://" + normalizedUrl;
        }
        if (!normalizedUrl.endsWith("/")) {
            normalizedUrl = normalizedUrl + "/";
        }
        try {
            URI uri = new URI(normalizedUrl);
            if (uri.getScheme() == null || uri.getHost() == null || uri.getHost().isBlank()) {
                return null;
            }
        } catch (URISyntaxException ex) {
            return null;
        }
        return normalizedUrl;
    }
}
