/*
 * Builds the layouts settings screen as a JavaFX pane: a list of layouts on the left and, on the
 * right, a status dashboard, action buttons and collapsible settings sections for the selected
 * layout. Selecting a layout runs updateComponents, which fills the dashboard through
 * updateLayoutStatus and copies the layout's fields into the controls. Edits flow back through
 * saveLayout or through per-control handlers that set one field and write the layout to the
 * database. For cross-stream (XC) layouts, a background thread fetches the server's no-GUI run
 * history into volatile fields, and the result is applied on the FX thread. unlockPro and lockPro
 * switch button captions and the donate box depending on membership.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.M3uOutputTagsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.ViewLinksDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewXCLoginsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpgOverride;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.AddLayout;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.GetExportName;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageLayoutUsers;
import io.github.mivivia.iptvboss.panels.listcells.LayoutCell;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.LayoutImporter;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Construct and use on the JavaFX application thread. Outside callers reach the screen through
 * getStackPane, update, updateLayoutsListView, saveLayout, saveLayoutsOrder and updateStrings.
 */
public class LayoutsGUI {
    /**
     * Width in pixels at which the groups and channels inventory sections sit side by side; below
     * it, createResponsiveSectionRow stacks them one per row.
     */
    private static final double INVENTORY_TWO_COLUMN_BREAKPOINT = 700;

    private final StackPane settingsPane;
    /**
     * Every control built from a translation key here has its text set again by updateStrings when
     * the language changes, so any new key-based control must be added there too.
     */
    private final Label projectLabel = new Label(new TextFormatter().format("layouts.layouts"));
    private final ListView<Layout> layoutList;
    private final Button exportLayouts = new Button(new TextFormatter().format("layouts.export"));
    private final Button importLayouts = new Button(new TextFormatter().format("layouts.import"));
    private final Label pnLabel = new Label(new TextFormatter().format("layouts.name"));
    private final TextField name;
    private final CheckBox enabled = new CheckBox(new TextFormatter().format("layouts.enabled"));
    private final CheckBox cloudSyncEnabled = new CheckBox(new TextFormatter().format("layouts.cloudSync"));
    private final CheckBox uploadRawEPG = new CheckBox(new TextFormatter().format("layouts.uploadXML"));
    private final CheckBox uploadZippedEPG = new CheckBox(new TextFormatter().format("layouts.uploadZipped"));
    private final CheckBox m3uEnabled = new CheckBox(new TextFormatter().format("layouts.m3uOutput"));
    private final CheckBox preferGzippedEpgInM3u = new CheckBox(new TextFormatter().format("layouts.preferGzippedEpgInM3u"));
    private final CheckBox cleanupEmptyGroupsOnSync = new CheckBox(new TextFormatter().format("layouts.cleanupEmptyGroupsOnSync"));
    private final CheckBox xcEnabled = new CheckBox(new TextFormatter().format("layouts.XCEnabled"));
    private final TextField startingChannelNumber;
    private final TextField m3uFileName;
    private final TextField epgFileName;
    private final Label startingChannelNumberLabel = new Label(new TextFormatter().format("layouts.channelNumber"));
    private final Label m3uFileNameLabel = new Label(new TextFormatter().format("layouts.m3uFilename"));
    private final Label epgFileNameLabel = new Label(new TextFormatter().format("layouts.xmlFilename"));
    private final ComboBox<String> daysToKeep;
    private final Label daysToKeepLabel = new Label(new TextFormatter().format("layouts.daysToKeep"));
    private final Button epgLayout = new Button(new TextFormatter().format("layouts.epgOverride"));
    private final CheckBox overrideEpgLayout = new CheckBox(new TextFormatter().format("layouts.epgOverrideSettings"));
    private final CheckBox outputEPG = new CheckBox(new TextFormatter().format("layouts.outputLayout"));
    private final Label outputFolderLabel = new Label(new TextFormatter().format("layouts.customOutputFolder"));
    private final TextField outputFolder;
    private final CheckBox useCustomOutput = new CheckBox(new TextFormatter().format("layouts.customOutput"));
    private final Label cloudProviderFolderLabel = new Label(new TextFormatter().format("layouts.cloudProviderFolder"));
    private final TextField cloudFolder;
    private final Button links = new Button(new TextFormatter().format("layouts.viewCloudLinks"));
    private final Button xcLogins = new Button(new TextFormatter().format("layouts.viewXCLogins"));
    private final Button save = new Button(new TextFormatter().format("layouts.saveLayout"));
    private final Button open = new Button(new TextFormatter().format("layouts.editLayout"));
    private final Button users = new Button(new TextFormatter().format("layouts.manageUsers"));
    private final Button exportLayoutButton = new Button(new TextFormatter().format("layouts.exportChannelList"));
    /**
     * Unlike its neighbours, this caption is a fixed English string, and updateStrings, unlockPro
     * and lockPro all reset it to the same text.
     */
    private final Button m3uTags = new Button("Layout M3U Tags");
    private final HBox donateBox;
    private final Label idLabel;
    /**
     * The health badge, the title and the metric value labels start empty and are filled only by
     * updateLayoutStatus, which the constructor reaches through its final updateComponents call.
     */
    private final Label layoutHealthLabel = new Label();
    private final Label layoutHealthReason = new Label();
    private final Label layoutTitle = new Label();
    private final Label layoutLiveGroupsTotalValue = new Label();
    private final Label layoutLiveGroupsEnabledValue = new Label();
    private final Label layoutLiveGroupsEmptyValue = new Label();
    private final Label layoutVodGroupsTotalValue = new Label();
    private final Label layoutVodGroupsEnabledValue = new Label();
    private final Label layoutVodGroupsEmptyValue = new Label();
    private final Label layoutSeriesGroupsTotalValue = new Label();
    private final Label layoutSeriesGroupsEnabledValue = new Label();
    private final Label layoutSeriesGroupsEmptyValue = new Label();
    private final Label layoutLiveChannelsTotalValue = new Label();
    private final Label layoutLiveChannelsEnabledValue = new Label();
    private final Label layoutLiveChannelsUnmappedValue = new Label();
    private final Label layoutLiveChannelsMissingLogosValue = new Label();
    private final Label layoutVodChannelsTotalValue = new Label();
    private final Label layoutVodChannelsEnabledValue = new Label();
    private final Label layoutVodChannelsUnmappedValue = new Label();
    private final Label layoutVodChannelsMissingLogosValue = new Label();
    private final Label layoutSeriesChannelsTotalValue = new Label();
    private final Label layoutSeriesChannelsEnabledValue = new Label();
    private final Label layoutSeriesChannelsUnmappedValue = new Label();
    private final Label layoutSeriesChannelsMissingLogosValue = new Label();
    private final Label layoutWarningsValue = new Label();
    private final Label layoutOutputValue = new Label();
    private final Label layoutLastAttemptValue = new Label();
    private final Label layoutLastSuccessValue = new Label();
    private final Label layoutUsersValue = new Label();
    /**
     * No-GUI sync run history from the XC server, written on the FX thread inside a runLater and
     * read by noGuiRunsForLayout. It is volatile because the refresh logic also runs around a
     * background thread.
     */
    private volatile List<SyncRunHistory> xcServerNoGuiRuns = List.of();
    /**
     * Becomes true only after a successful fetch. It is reset to false when the XC coordinator is
     * not configured, so stale runs are never passed to the health summary.
     */
    private volatile boolean xcServerNoGuiRunsLoaded;
    /**
     * Guard that stops refreshXcServerNoGuiHistory from starting a second fetch while one is in
     * flight. The worker thread clears it in its finally block.
     */
    private volatile boolean xcServerNoGuiRefreshRunning;

    public LayoutsGUI(Stage stage) {
        Button addProjectButton = Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 24, false, new TextFormatter().format("layouts.addLayout"));
        // Non-pro members are capped at getMaxLayouts layouts. With a cap of 2 and 2 layouts
        // already present, an error alert is shown instead of the add dialog. Pro members skip the
        // check entirely.
        addProjectButton.setOnAction((event) -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getLayoutManager().getLayouts().size() >= IPTVBoss.getBossAuthorization().getMaxLayouts()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts()).format("layouts.removeLayout"));
                error.show();
            } else {
                new AddLayout(null);
            }
        });
        Button removeProjectButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("layouts.removeLayout"));
        removeProjectButton.setOnAction((event) -> {
            Runnable runnable = this::removeProject;
            new ConfirmAction(new TextFormatter().format("layouts.removingLayouts"), new TextFormatter().format("layouts.removingLayoutsConfirmation"), runnable, new TextFormatter().format("errors.removingLayoutsError"));
        });
        Button duplicateProjectButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 24, false, "Duplicate Layout");
        // Duplicating applies the same layout cap as adding, because it also creates a layout. The
        // dialog receives the currently selected layout, which may be null when nothing is
        // selected.
        duplicateProjectButton.setOnAction((event) -> {
            if (!IPTVBoss.getBossAuthorization().isProMember() && IPTVBoss.getLayoutManager().getLayouts().size() >= IPTVBoss.getBossAuthorization().getMaxLayouts()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxLayouts", "" + IPTVBoss.getBossAuthorization().getMaxLayouts()).format("layouts.removeLayout"));
                error.show();
            } else {
                new AddLayout(this.getSelectedLayout());
            }
        });
        HBox projectButtons = new HBox(addProjectButton, removeProjectButton, duplicateProjectButton);
        projectButtons.setSpacing(1.0);
        projectButtons.setAlignment(Pos.BOTTOM_LEFT);
        HBox projectLabelBox = new HBox(projectLabel, projectButtons);
        projectLabelBox.setAlignment(Pos.CENTER_LEFT);
        projectLabelBox.setSpacing(5.0);
        // The observable list wraps the layout manager's own list. Changes the manager makes
        // directly are not observed, which is why updateLayoutsListView and update call refresh.
        this.layoutList = new ListView(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // Every selection change, including those made by code in updateLayoutsListView,
        // repopulates the detail controls and the status dashboard.
        this.layoutList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            this.updateComponents();
        });
        this.layoutList.setCellFactory((listView) -> {
            return new LayoutCell();
        });
        // The click count is tested first, so any double click opens the editor. A single right
        // click toggles the enabled flag of every selected layout and stores each one. The list is
        // then rebuilt with the same layouts reselected, so the cells show the new state.
        this.layoutList.setOnMouseClicked((click) -> {
            if (click.getClickCount() == 2) {
                this.openLayout(this.layoutList.getSelectionModel().getSelectedItem());
            } else if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<Layout> projects = this.layoutList.getSelectionModel().getSelectedItems();
                if (projects != null) {
                    for (Layout layout : projects) {
                        layout.setEnabled(!layout.isEnabled());
                        IPTVBoss.getDatabase().updateLayout(layout);
                    }

                    this.updateLayoutsListView(new ArrayList(projects));
                }
            }

        });
        // Multiple selection lets export, removal and the right-click toggle act on several
        // layouts at once. The single-layout actions use getSelectedItem.
        this.layoutList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Nothing happens when the selection is empty. Otherwise, every selected layout is handed
        // to the export-name dialog.
        this.exportLayouts.setOnAction((event) -> {
            ObservableList<Layout> layoutsToExport = this.layoutList.getSelectionModel().getSelectedItems();
            if (!layoutsToExport.isEmpty()) {
                new GetExportName(layoutsToExport);
            }

        });
        // Imports layouts from a chosen .db file on a worker shown by ProgressWait. The chooser
        // opens in the last used folder, and that folder is remembered for next time.
        this.importLayouts.setOnAction((event) -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter[]{new FileChooser.ExtensionFilter("DB Files", new String[]{"*.db"})});
            // Slot 0 of the shared last-location array holds the folder used by this chooser. An
            // empty value leaves the chooser at its default directory.
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }

            File file = chooser.showOpenDialog(IPTVBoss.getStage());
            if (file != null) {
                String location = file.getAbsolutePath();
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
                // The importer is given the path without the ".mv.db" suffix. For example,
                // "backup.mv.db" in a folder becomes that folder plus "backup".
                location = location.replace(".mv.db", "");
                // The path is copied into a separate effectively final variable because the lambda
                // below cannot capture location, which is reassigned.
                String importPath = location;
                new ProgressWait(null, () -> {
                    LayoutImporter layoutImporter = new LayoutImporter(importPath);
                    layoutImporter.importLayouts();
                }, new TextFormatter().format("epg.importSyncing"), new TextFormatter().format("errors.layoutImportError"));
            }

        });
        HBox buttonsBox = new HBox(this.exportLayouts, this.importLayouts);
        buttonsBox.setSpacing(5.0);
        buttonsBox.setAlignment(Pos.CENTER);
        VBox projectControl = new VBox(projectLabelBox, this.layoutList, buttonsBox);
        projectControl.setFillWidth(true);
        projectControl.setMinHeight(0);
        projectControl.setMaxHeight(Double.MAX_VALUE);
        this.layoutList.setMinHeight(0);
        VBox.setVgrow(this.layoutList, Priority.ALWAYS);
        this.name = new TextField("");
        this.name.setMaxWidth(200.0);
        // Text fields are saved only when Enter is pressed or Save is clicked. Typing alone never
        // changes the layout.
        this.setupSaveOnEnter(this.name);
        // These checkboxes save on a mouse click. saveLayout copies every control into the layout,
        // so a click also stores any unsaved text edits in the other fields.
        this.enabled.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.cloudSyncEnabled.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.uploadRawEPG.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.uploadZippedEPG.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.m3uEnabled.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.xcEnabled.setOnMouseClicked((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        // This checkbox saves through its action event rather than a mouse-click handler, so
        // toggling it from the keyboard also saves.
        this.cleanupEmptyGroupsOnSync.setOnAction((event) -> this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem()));
        this.startingChannelNumber = new TextField();
        this.startingChannelNumber.setMaxWidth(200.0);
        this.setupSaveOnEnter(this.startingChannelNumber);
        this.m3uFileName = new TextField();
        this.m3uFileName.setMaxWidth(200.0);
        this.setupSaveOnEnter(this.m3uFileName);
        this.epgFileName = new TextField();
        this.epgFileName.setMaxWidth(200.0);
        this.setupSaveOnEnter(this.epgFileName);
        this.daysToKeep = new ComboBox();
        HBox daysToKeepBox = new HBox(this.daysToKeepLabel, this.daysToKeep);
        daysToKeepBox.setSpacing(10.0);
        daysToKeepBox.setAlignment(Pos.CENTER_LEFT);
        // The first choice, "All", stands for keeping every day and is stored as -1. The values 1
        // through 14 are stored as the number itself.
        ArrayList<String> dayValues = new ArrayList();
        dayValues.add("All");

        for(int i = 1; i <= 14; ++i) {
            dayValues.add("" + i);
        }

        this.daysToKeep.setItems(FXCollections.observableList(dayValues));
        this.daysToKeep.getSelectionModel().select("All");
        this.epgLayout.setOnAction((event) -> {
            this.updateEpgLayout();
        });
        // Writes only the override flag and stores the layout directly, without going through
        // saveLayout, so other unsaved edits are left alone.
        this.overrideEpgLayout.setOnAction((event) -> {
            this.layoutList.getSelectionModel().getSelectedItem().setEpgOverride(this.overrideEpgLayout.isSelected());
            IPTVBoss.getDatabase().updateLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.outputEPG.setSelected(false);
        // Turning EPG output on enables the EPG controls and fills them from the layout. Turning
        // it off disables and clears them. The layout is stored in both cases.
        this.outputEPG.setOnAction((event) -> {
            this.layoutList.getSelectionModel().getSelectedItem().setOutputLayoutEpg(this.outputEPG.isSelected());
            if (this.outputEPG.isSelected()) {
                Layout layout = this.layoutList.getSelectionModel().getSelectedItem();
                this.epgFileName.setDisable(false);
                this.daysToKeep.setDisable(false);
                String filename;
                int days;
                // The override checkbox and the override editor button are only enabled for pro
                // members. For others, the checkbox is shown unticked but the layout's stored
                // override flag is left unchanged.
                if (IPTVBoss.getBossAuthorization().isProMember()) {
                    this.epgLayout.setDisable(false);
                    this.overrideEpgLayout.setDisable(false);
                    this.overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    this.epgLayout.setDisable(true);
                    this.overrideEpgLayout.setDisable(true);
                    this.overrideEpgLayout.setSelected(false);
                }

                // When the layout has no EPG filename yet, the layout name plus ".xml" is written
                // into the layout itself, not just the field, so the database update at the end of
                // the handler stores it. For example, a layout named "Sports" gets "Sports.xml".
                filename = layout.getEpgFileName();
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                    this.layoutList.getSelectionModel().getSelectedItem().setEpgFileName(filename);
                }

                this.epgFileName.setText(filename);
                days = layout.getDaysToKeep();
                // -1 is the stored value for "All". Any other number selects its string form.
                // Selecting here also fires the daysToKeep action handler, which stores the same
                // value again.
                if (days == -1) {
                    this.daysToKeep.getSelectionModel().select("All");
                } else {
                    this.daysToKeep.getSelectionModel().select("" + days);
                }
            } else {
                this.epgFileName.setDisable(true);
                this.daysToKeep.setDisable(true);
                this.epgLayout.setDisable(true);
                this.overrideEpgLayout.setDisable(true);
                this.epgFileName.setText("");
                this.overrideEpgLayout.setSelected(false);
                // The combo is reset while outputEPG is already unticked, so the daysToKeep
                // handler it triggers makes no change.
                this.daysToKeep.getSelectionModel().select("All");
            }

            IPTVBoss.getDatabase().updateLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        // A ComboBox fires its action whenever its value changes, including when code selects a
        // value. The outputEPG guard keeps those programmatic resets to "All" from being written
        // while EPG output is off. "All" becomes -1 and "7" becomes 7.
        this.daysToKeep.setOnAction((event) -> {
            if (this.outputEPG.isSelected()) {
                int days = -1;
                if (!this.daysToKeep.getSelectionModel().getSelectedItem().equals("All")) {
                    days = Integer.parseInt(this.daysToKeep.getSelectionModel().getSelectedItem());
                }

                this.layoutList.getSelectionModel().getSelectedItem().setDaysToKeep(days);
                IPTVBoss.getDatabase().updateLayout(this.layoutList.getSelectionModel().getSelectedItem());
            }

        });
        this.outputFolder = new TextField();
        this.outputFolder.setMaxWidth(400.0);
        this.setupSaveOnEnter(this.outputFolder);
        this.useCustomOutput.setSelected(false);
        // The flag is stored before the field is filled. When switched on, the field shows the
        // layout's stored directory. When switched off, the field is cleared and saveLayout runs,
        // so the empty field resets the stored output directory to the default folder.
        this.useCustomOutput.setOnAction((event) -> {
            this.layoutList.getSelectionModel().getSelectedItem().setUseCustomOutputDirectory(this.useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(this.layoutList.getSelectionModel().getSelectedItem());
            if (this.useCustomOutput.isSelected()) {
                this.outputFolder.setDisable(false);
                this.outputFolder.setText(this.layoutList.getSelectionModel().getSelectedItem().getOutputDirectory());
            } else {
                this.outputFolder.setDisable(true);
                this.outputFolder.setText("");
                this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
            }

        });
        this.cloudFolder = new TextField();
        this.cloudFolder.setMaxWidth(400.0);
        this.setupSaveOnEnter(this.cloudFolder);
        // The donate image is loaded from the classpath; if the resource is missing,
        // requireNonNull throws and the screen is not built.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);
        button.setPreserveRatio(true);
        button.setFitHeight(75.0);
        button.setOnMouseClicked((event) -> {
            try {
                URL url = URI.create("https://project.example").toURL();
                Utils.openWebpage(url);
            } catch (MalformedURLException ignored) {
            }

        });
        this.donateBox = new HBox(button);
        this.donateBox.setAlignment(Pos.CENTER);
        this.links.setOnAction((event) -> {
            new ViewLinksDialog(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.xcLogins.setOnAction((event) -> {
            new ViewXCLoginsDialog(this.layoutList.getSelectionModel().getSelectedItem());
        });
        // Edits the layout's M3U output tags in a modal helper. A null result leaves the layout
        // untouched; otherwise the new list replaces the old one and the layout is stored.
        this.m3uTags.setOnAction((event) -> {
            Layout selectedLayout = this.layoutList.getSelectionModel().getSelectedItem();
            if (selectedLayout == null) {
                return;
            }

            ArrayList<M3uOutputTag> updated = M3uOutputTagsDialog.editTags(IPTVBoss.getStage(), "Layout M3U Output Tags", selectedLayout.getM3uOutputTags());
            if (updated != null) {
                selectedLayout.setM3uOutputTags(updated);
                IPTVBoss.getDatabase().updateLayout(selectedLayout);
            }

        });
        this.save.setOnAction((event) -> {
            this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.open.setOnAction((event) -> {
            this.openLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.users.setOnAction((event) -> {
            new ManageLayoutUsers(this.layoutList.getSelectionModel().getSelectedItem());
        });
        this.exportLayoutButton.setOnAction((event) -> {
            Utils.exportLayout(this.layoutList.getSelectionModel().getSelectedItem());
        });
        // Action buttons wrap onto extra rows once the details pane is narrower than about 470
        // pixels.
        FlowPane buttons = new FlowPane(8.0, 5.0, this.save, this.open, this.users, this.links, this.xcLogins, this.exportLayoutButton);
        buttons.setPrefWrapLength(470.0);
        buttons.setMaxWidth(Double.MAX_VALUE);
        this.idLabel = new Label("");
        HBox labelBox = new HBox(this.pnLabel, this.idLabel, this.enabled);
        labelBox.setSpacing(5.0);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        VBox nameBox = new VBox(labelBox, this.name);
        // Wraps the checkbox with a help tooltip 360 pixels wide. The tooltip states when empty
        // groups are removed during sync.
        HBox cleanupEmptyGroupsBox = Utils.getToolTipHelperCheckBox("Remove layout groups only when they contain no layout channels after a successful source sync. Groups with channels remain even when sports events are not currently matched.", 360, this.cleanupEmptyGroupsOnSync);
        VBox syncBoxes = new VBox(this.cloudSyncEnabled, this.uploadRawEPG, this.uploadZippedEPG, cleanupEmptyGroupsBox);
        VBox startingChannelNumberBox = new VBox(this.startingChannelNumberLabel, this.startingChannelNumber);
        HBox syncOptionsBox = new HBox(syncBoxes, startingChannelNumberBox);
        syncOptionsBox.setSpacing(25.0);
        VBox m3uFilenameBox = new VBox(this.m3uFileNameLabel, this.m3uFileName);
        VBox m3uSectionLeftBox = new VBox(this.m3uEnabled, this.preferGzippedEpgInM3u, m3uFilenameBox, this.m3uTags);
        // The growing spacer pushes the donate box to the far right of the M3U section. lockPro
        // and unlockPro show or hide it there.
        HBox m3uSectionBox = new HBox(m3uSectionLeftBox, this.createHorizontalSpacer(), this.donateBox);
        m3uSectionBox.setSpacing(5.0);
        VBox override = new VBox(this.overrideEpgLayout, this.epgLayout);
        override.setSpacing(5.0);
        override.setAlignment(Pos.CENTER_LEFT);
        HBox epgSettingsBox = new HBox(override);
        epgSettingsBox.setSpacing(10.0);
        epgSettingsBox.setAlignment(Pos.CENTER_LEFT);
        VBox epgFileNameBox = new VBox(this.epgFileNameLabel, this.epgFileName);
        VBox outputFolderBox = new VBox(this.outputFolderLabel, this.outputFolder);
        VBox cloudFolderBox = new VBox(this.cloudProviderFolderLabel, this.cloudFolder);
        VBox epgInfoBox = new VBox(this.outputEPG, epgFileNameBox, daysToKeepBox);
        epgInfoBox.setSpacing(5.0);
        HBox epgSectionBox = new HBox(epgInfoBox, epgSettingsBox);
        epgSectionBox.setSpacing(25.0);
        epgSectionBox.setAlignment(Pos.CENTER_LEFT);
        m3uSectionBox.setMinWidth(0);
        m3uSectionBox.setPrefWidth(380);
        m3uSectionBox.setMaxWidth(Double.MAX_VALUE);
        epgSectionBox.setMinWidth(0);
        epgSectionBox.setPrefWidth(380);
        epgSectionBox.setMaxWidth(Double.MAX_VALUE);
        // The M3U and EPG sections each prefer 380 pixels but may shrink to 0. The flow pane
        // places them side by side up to a wrap length of 780 and stacks them when space runs out.
        FlowPane outputFormatSections = new FlowPane(10.0, 10.0, m3uSectionBox, epgSectionBox);
        outputFormatSections.setMinWidth(0);
        outputFormatSections.setPrefWrapLength(780.0);
        outputFormatSections.setMaxWidth(Double.MAX_VALUE);
        VBox customSectionBox = new VBox(this.useCustomOutput, outputFolderBox, cloudFolderBox);
        VBox generalContent = new VBox(nameBox);
        generalContent.setSpacing(10.0);
        // The stage may report a width or height of 0 before it is shown, so the configured scene
        // size is used instead in that case.
        double viewportWidth = stage.getWidth() > 0.0 ? stage.getWidth() : IPTVBoss.getConfig().getSceneWidth();
        double viewportHeight = stage.getHeight() > 0.0 ? stage.getHeight() : IPTVBoss.getConfig().getSceneHeight();
        // A viewport narrower than 900 or shorter than 650 counts as compact. For example, 800 by
        // 700 is compact because of its width alone.
        boolean compactViewport = viewportWidth < 900.0 || viewportHeight < 650.0;
        boolean savedSectionState = IPTVBoss.getConfig().isLayoutManagerSectionStateStored();
        // Once a section state has been stored, all three sections reopen as they were left.
        // Before that, General starts expanded, and Output and Advanced start expanded only on a
        // viewport that is not compact.
        TitledPane generalSection = this.createLayoutSection("General", generalContent, savedSectionState ? IPTVBoss.getConfig().isLayoutManagerGeneralExpanded() : true, IPTVBoss.getConfig()::setLayoutManagerGeneralExpanded);
        VBox outputContent = new VBox(syncOptionsBox, this.xcEnabled, outputFormatSections);
        outputContent.setSpacing(10.0);
        TitledPane outputSection = this.createLayoutSection("Output & Sync", outputContent, savedSectionState ? IPTVBoss.getConfig().isLayoutManagerOutputExpanded() : !compactViewport, IPTVBoss.getConfig()::setLayoutManagerOutputExpanded);
        TitledPane advancedSection = this.createLayoutSection("Advanced / Custom", customSectionBox, savedSectionState ? IPTVBoss.getConfig().isLayoutManagerAdvancedExpanded() : !compactViewport, IPTVBoss.getConfig()::setLayoutManagerAdvancedExpanded);
        Label layoutKicker = new Label("LAYOUT STATUS");
        layoutKicker.getStyleClass().add("source-detail-kicker");
        this.layoutTitle.getStyleClass().add("source-detail-title");
        VBox layoutTitleBox = new VBox(4.0, new Node[]{layoutKicker, this.layoutTitle});
        VBox layoutStatus = createStatusBlock(this.layoutHealthLabel, this.layoutHealthReason);
        HBox layoutStatusHeader = new HBox(18.0, new Node[]{layoutTitleBox, layoutStatus, createHorizontalSpacer()});
        layoutStatusHeader.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(layoutStatus, Priority.SOMETIMES);
        layoutStatusHeader.getStyleClass().add("source-detail-header");
        VBox liveGroupsColumn = createMetricColumn("LIVE", "source-metric-neutral",
            createMetricRow("Total", this.layoutLiveGroupsTotalValue),
            createMetricRow("Enabled", this.layoutLiveGroupsEnabledValue),
            createMetricRow("Empty", this.layoutLiveGroupsEmptyValue));
        VBox vodGroupsColumn = createMetricColumn("VOD", "source-metric-neutral",
            createMetricRow("Total", this.layoutVodGroupsTotalValue),
            createMetricRow("Enabled", this.layoutVodGroupsEnabledValue),
            createMetricRow("Empty", this.layoutVodGroupsEmptyValue));
        VBox seriesGroupsColumn = createMetricColumn("SERIES", "source-metric-neutral",
            createMetricRow("Total", this.layoutSeriesGroupsTotalValue),
            createMetricRow("Enabled", this.layoutSeriesGroupsEnabledValue),
            createMetricRow("Empty", this.layoutSeriesGroupsEmptyValue));
        VBox groupsSection = createMetricSection("GROUPS", liveGroupsColumn, vodGroupsColumn, seriesGroupsColumn);
        VBox liveChannelsColumn = createMetricColumn("LIVE", "source-metric-neutral",
            createMetricRow("Total", this.layoutLiveChannelsTotalValue),
            createMetricRow("Enabled", this.layoutLiveChannelsEnabledValue),
            createMetricRow("Unmapped", this.layoutLiveChannelsUnmappedValue),
            createMetricRow("Missing logos", this.layoutLiveChannelsMissingLogosValue));
        VBox vodChannelsColumn = createMetricColumn("VOD", "source-metric-neutral",
            createMetricRow("Total", this.layoutVodChannelsTotalValue),
            createMetricRow("Enabled", this.layoutVodChannelsEnabledValue),
            createMetricRow("Unmapped", this.layoutVodChannelsUnmappedValue),
            createMetricRow("Missing logos", this.layoutVodChannelsMissingLogosValue));
        VBox seriesChannelsColumn = createMetricColumn("SERIES", "source-metric-neutral",
            createMetricRow("Total", this.layoutSeriesChannelsTotalValue),
            createMetricRow("Enabled", this.layoutSeriesChannelsEnabledValue),
            createMetricRow("Unmapped", this.layoutSeriesChannelsUnmappedValue),
            createMetricRow("Missing logos", this.layoutSeriesChannelsMissingLogosValue));
        VBox channelsSection = createMetricSection("CHANNELS", liveChannelsColumn, vodChannelsColumn, seriesChannelsColumn);
        VBox warningCard = createMetricCard(new Label("OTHER WARNINGS"), this.layoutWarningsValue, "source-metric-warning");
        VBox outputCard = createMetricCard(new Label("OUTPUT TYPES"), this.layoutOutputValue, "source-metric-neutral");
        outputCard.getStyleClass().add("source-output-card");
        VBox attemptCard = createMetricCard(new Label("LAST ATTEMPT"), this.layoutLastAttemptValue, "source-metric-neutral");
        VBox successCard = createMetricCard(new Label("LAST SUCCESS"), this.layoutLastSuccessValue, "source-metric-positive");
        VBox usersCard = createMetricCard(new Label("USERS"), this.layoutUsersValue, "source-metric-neutral");
        // Clicking anywhere in a groups or channels column opens the layout editor focused on that
        // content type. Both the groups and channels columns of one type use the same groups
        // focus.
        liveGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesGroupsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        liveChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.LIVE_GROUPS));
        vodChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.VOD_GROUPS));
        seriesChannelsColumn.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.SERIES_GROUPS));
        // These value labels carry a narrower focus than their column. makeMetricClickTarget
        // consumes the click so the column's broader handler does not also run.
        makeMetricClickTarget(this.layoutLiveGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_LIVE_GROUPS);
        makeMetricClickTarget(this.layoutVodGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_VOD_GROUPS);
        makeMetricClickTarget(this.layoutSeriesGroupsEmptyValue, LayoutHealthPresentation.Focus.EMPTY_SERIES_GROUPS);
        makeMetricClickTarget(this.layoutLiveChannelsUnmappedValue, LayoutHealthPresentation.Focus.UNMAPPED);
        makeMetricClickTarget(this.layoutLiveChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_LIVE_LOGOS);
        makeMetricClickTarget(this.layoutVodChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_VOD_LOGOS);
        makeMetricClickTarget(this.layoutSeriesChannelsMissingLogosValue, LayoutHealthPresentation.Focus.MISSING_SERIES_LOGOS);
        // The summary cards have no specific target, so each one opens the editor with the ALL
        // focus.
        warningCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        outputCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        attemptCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        successCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        usersCard.setOnMouseClicked(event -> openLayoutWithFocus(LayoutHealthPresentation.Focus.ALL));
        // The groups and channels sections share one row when it is at least
        // INVENTORY_TWO_COLUMN_BREAKPOINT wide and stack otherwise.
        FlowPane layoutInventorySections = createResponsiveSectionRow(groupsSection, channelsSection);
        FlowPane layoutOutputCards = new FlowPane(10.0, 10.0,
            new Node[]{warningCard, outputCard, attemptCard, successCard, usersCard});
        layoutOutputCards.setPrefWrapLength(620.0);
        layoutOutputCards.setMaxWidth(Double.MAX_VALUE);
        VBox layoutStatusDashboard = new VBox(10.0, new Node[]{layoutStatusHeader, layoutInventorySections, layoutOutputCards});
        layoutStatusDashboard.setFillWidth(true);
        DashboardDensity.bind(layoutStatusDashboard);
        VBox settingsContent = new VBox(new Node[]{generalSection, outputSection, advancedSection});
        settingsContent.setSpacing(10.0);
        settingsContent.setFillWidth(true);
        settingsContent.setMinWidth(0);
        settingsContent.setMaxWidth(Double.MAX_VALUE);
        // Only the settings scroll vertically. The dashboard and buttons above stay fixed, and
        // fitToWidth with no horizontal bar makes the settings wrap instead of scrolling sideways.
        ScrollPane settingsScroll = new ScrollPane(settingsContent);
        settingsScroll.setFitToWidth(true);
        settingsScroll.setFitToHeight(false);
        settingsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settingsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        settingsScroll.setMinSize(0, 0);
        settingsScroll.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        settingsScroll.getStyleClass().add("layout-settings-scroll");
        VBox layoutDetails = new VBox(layoutStatusDashboard, buttons, settingsScroll);
        layoutDetails.setSpacing(10.0);
        layoutDetails.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        layoutDetails.setFillWidth(true);
        layoutDetails.setMinWidth(0);
        layoutDetails.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(settingsScroll, Priority.ALWAYS);
        // The left list starts at a quarter of the width. Because it is not resizable with its
        // parent, any extra window width goes to the details pane.
        SplitPane projectContent = new SplitPane(projectControl, layoutDetails);
        projectContent.setDividerPositions(0.25);
        projectContent.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        projectContent.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        // The list's preferred width follows 25% of the stage width, and its minimum is 150. A
        // 1200-pixel stage gives 300, while a 500-pixel stage gives 125, which is raised to 150.
        projectControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        projectControl.setMinWidth(150);
        SplitPane.setResizableWithParent(projectControl, false);
        SplitPane.setResizableWithParent(layoutDetails, true);
        this.settingsPane = new StackPane(projectContent);
        // The first call runs with nothing selected, so the controls start disabled and the
        // dashboard shows the "No layout selected" placeholders.
        this.updateComponents();
    }

    /**
     * Builds a non-animated titled pane that can shrink to zero width. Each expand or collapse is
     * passed to expandedSaver, which the constructor points at the matching config setter.
     */
    private TitledPane createLayoutSection(String title, Node content, boolean expanded, Consumer<Boolean> expandedSaver) {
        TitledPane section = new TitledPane(title, content);
        section.getStyleClass().add("layout-settings-section");
        section.setExpanded(expanded);
        section.setAnimated(false);
        section.setMaxWidth(Double.MAX_VALUE);
        section.setMinWidth(0.0);
        // The new state is saved as soon as it changes, so the next screen build finds
        // isLayoutManagerSectionStateStored set and reuses it.
        section.expandedProperty().addListener((observable, oldValue, newValue) -> expandedSaver.accept(newValue));
        return section;
    }

    private void updateEpgLayout() {
        new EditEpgOverride(this.layoutList.getSelectionModel().getSelectedItem());
    }

    /**
     * Saves the selected layout when Enter is pressed in the field. Focus is requested back on the
     * field so typing can continue after the save.
     */
    private void setupSaveOnEnter(TextField textField) {
        textField.setOnKeyPressed((keyEvent) -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                this.saveLayout(this.layoutList.getSelectionModel().getSelectedItem());
                textField.requestFocus();
            }

        });
    }

    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Does nothing when no layout is given. The editor pane is requested first, and restoring its
     * selection to this layout is posted with runLater, so it runs after the current event has
     * finished.
     */
    private void openLayout(Layout selectedItem) {
        if (selectedItem != null) {
            IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(selectedItem.getLayoutId(), Collections.emptyList(), Collections.emptyList(), null);
            });
        }
    }

    private void openLayoutWithFocus(LayoutHealthPresentation.Focus focus) {
        openLayout(this.layoutList.getSelectionModel().getSelectedItem(), focus);
    }

    /**
     * Works like openLayout, but asks the editor to highlight the health area named by focus
     * instead of restoring a plain selection. The null check makes clicks with nothing selected do
     * nothing.
     */
    private void openLayout(Layout selectedItem, LayoutHealthPresentation.Focus focus) {
        if (selectedItem != null) {
            IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().focusLayoutHealth(selectedItem, focus);
            });
        }
    }

    /**
     * Stacks a caption over a value in a card with a hand cursor. Labeled values wrap text, and
     * both nodes get the shared metric style classes. The extra styleClass sets the card's colour
     * role.
     */
    private static VBox createMetricCard(Label label, Node value, String styleClass) {
        label.getStyleClass().add("source-metric-label");
        label.setWrapText(true);
        if (value instanceof Labeled) {
            ((Labeled)value).setWrapText(true);
        }

        value.getStyleClass().add("source-metric-value");
        VBox card = new VBox(6.0, new Node[]{label, value});
        card.setMinWidth(0.0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setCursor(Cursor.HAND);
        card.getStyleClass().addAll(new String[]{"source-metric-card", styleClass});
        return card;
    }

    /**
     * Places the columns in a single-row grid where each column gets an equal percentage of the
     * width. With 3 columns, each is 33.33 percent wide, and every column may shrink to 0.
     */
    private static VBox createMetricSection(String title, VBox... columns) {
        Label sectionTitle = new Label(title);
        sectionTitle.getStyleClass().add("dashboard-section-title");
        GridPane columnGrid = new GridPane();
        columnGrid.setHgap(10.0);
        columnGrid.setVgap(6.0);
        columnGrid.setMinWidth(0.0);
        columnGrid.setMaxWidth(Double.MAX_VALUE);

        for(int index = 0; index < columns.length; ++index) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / columns.length);
            constraints.setHgrow(Priority.ALWAYS);
            constraints.setFillWidth(true);
            constraints.setMinWidth(0.0);
            columnGrid.getColumnConstraints().add(constraints);
            VBox column = columns[index];
            column.setMinWidth(0.0);
            column.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(column, Priority.ALWAYS);
            GridPane.setFillWidth(column, true);
            columnGrid.add(column, index, 0);
        }

        VBox section = new VBox(6.0, new Node[]{sectionTitle, columnGrid});
        section.setFillWidth(true);
        section.setMinWidth(0.0);
        section.setMaxWidth(Double.MAX_VALUE);
        section.getStyleClass().add("dashboard-metric-section");
        return section;
    }

    /**
     * Fixes each section's width instead of relying on the flow pane alone, so the sections split
     * the row evenly rather than keeping their natural sizes.
     */
    private static FlowPane createResponsiveSectionRow(VBox... sections) {
        FlowPane row = new FlowPane(10.0, 10.0);
        row.getChildren().addAll(sections);
        row.setPrefWrapLength(INVENTORY_TWO_COLUMN_BREAKPOINT);
        row.setMinWidth(0.0);
        row.setMaxWidth(Double.MAX_VALUE);
        // With the row 1000 pixels wide, a gap of 10 and two sections, each section gets (1000 -
        // 10) / 2 = 495 pixels side by side. At 600 pixels, below the 700 breakpoint, each section
        // takes the full 600 and they stack.
        Runnable resizeSections = () -> {
            double availableWidth = row.getWidth();
            // Before the first layout pass the row reports a width of 0. Assuming the breakpoint
            // width gives the side-by-side size until a real width arrives.
            if (availableWidth <= 0.0) {
                availableWidth = INVENTORY_TWO_COLUMN_BREAKPOINT;
            }

            boolean sideBySide = availableWidth >= INVENTORY_TWO_COLUMN_BREAKPOINT;
            double sectionWidth = sideBySide ? Math.max(0.0, (availableWidth - row.getHgap()) / sections.length) : availableWidth;

            for (VBox section : sections) {
                section.setPrefWidth(sectionWidth);
                section.setMaxWidth(sectionWidth);
            }

        };
        row.widthProperty().addListener((observable, oldValue, newValue) -> resizeSections.run());
        // One call runs now so the sections get a width before any width change event fires.
        resizeSections.run();
        return row;
    }

    /**
     * Starts the column with its title and adds the metric rows below it. The hand cursor signals
     * that the column opens the editor when clicked.
     */
    private static VBox createMetricColumn(String title, String styleClass, HBox... rows) {
        Label columnTitle = new Label(title);
        columnTitle.getStyleClass().add("dashboard-column-title");
        VBox column = new VBox(4.0, new Node[]{columnTitle});
        column.getChildren().addAll(rows);
        column.setFillWidth(true);
        column.setMinWidth(0.0);
        column.setMaxWidth(Double.MAX_VALUE);
        column.getStyleClass().addAll(new String[]{"dashboard-metric-column", styleClass});
        column.setCursor(Cursor.HAND);
        return column;
    }

    /**
     * Pairs a metric name with its value label. The value grows first and the name only when room
     * is left, and both may shrink to 0 and wrap.
     */
    private static HBox createMetricRow(String title, Label value) {
        Label metricTitle = new Label(title);
        metricTitle.getStyleClass().add("dashboard-metric-label");
        metricTitle.setWrapText(true);
        metricTitle.setMinWidth(0.0);
        metricTitle.setMaxWidth(Double.MAX_VALUE);
        value.getStyleClass().add("source-metric-value");
        value.setWrapText(true);
        value.setMinWidth(0.0);
        value.setMaxWidth(Double.MAX_VALUE);
        HBox row = new HBox(5.0, new Node[]{metricTitle, value});
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinWidth(0.0);
        row.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(metricTitle, Priority.SOMETIMES);
        HBox.setHgrow(value, Priority.ALWAYS);
        return row;
    }

    /**
     * Gives every label the same text and clears any positive, warning or danger colouring from
     * each one.
     */
    private static void setLayoutMetricValues(String value, Label... labels) {
        for (Label label : labels) {
            setMetricValue(label, value, null, false);
        }
    }

    /**
     * All three colour classes are removed before one is added, so a label that showed a warning
     * loses it once its value drops. For example, Empty going from 3 to 0 returns to the plain
     * style.
     */
    private static void setMetricValue(Label label, String value, String semanticStyleClass, boolean active) {
        label.setText(value);
        label.getStyleClass().removeAll(new String[]{"dashboard-metric-positive-value", "dashboard-metric-warning-value", "dashboard-metric-danger-value"});
        if (active && semanticStyleClass != null) {
            label.getStyleClass().add(semanticStyleClass);
        }

    }

    /**
     * Consuming the click keeps it from reaching the enclosing column, whose handler would
     * otherwise open the editor a second time with a broader focus.
     */
    private void makeMetricClickTarget(Label value, LayoutHealthPresentation.Focus focus) {
        value.setCursor(Cursor.HAND);
        value.setOnMouseClicked(event -> {
            this.openLayoutWithFocus(focus);
            event.consume();
        });
    }

    /**
     * The reason text wraps at 320 pixels, and the block keeps at least 150 pixels so the badge
     * stays readable in narrow headers.
     */
    private static VBox createStatusBlock(Label status, Label reason) {
        status.getStyleClass().add("source-health-badge");
        reason.getStyleClass().add("source-health-reason");
        reason.setWrapText(true);
        reason.setMaxWidth(320.0);
        VBox block = new VBox(4.0, new Node[]{status, reason});
        block.setMinWidth(150.0);
        block.getStyleClass().add("source-health-block");
        return block;
    }

    /**
     * With no layout, every metric shows a dash and both sync times show "Never". Otherwise, each
     * label is filled from a health summary. Counts above zero are coloured positive for enabled
     * items, warning for empty groups and missing logos, and danger for unmapped channels.
     */
    private void updateLayoutStatus(Layout layout) {
        if (layout == null) {
            this.layoutTitle.setText("No layout selected");
            this.applyLayoutHealth(new LayoutHealthPresentation.State(LayoutHealthPresentation.Level.NEUTRAL, "Select a layout to view its status and inventory."));
            setLayoutMetricValues("—",
                this.layoutLiveGroupsTotalValue, this.layoutLiveGroupsEnabledValue, this.layoutLiveGroupsEmptyValue,
                this.layoutVodGroupsTotalValue, this.layoutVodGroupsEnabledValue, this.layoutVodGroupsEmptyValue,
                this.layoutSeriesGroupsTotalValue, this.layoutSeriesGroupsEnabledValue, this.layoutSeriesGroupsEmptyValue,
                this.layoutLiveChannelsTotalValue, this.layoutLiveChannelsEnabledValue, this.layoutLiveChannelsUnmappedValue,
                this.layoutLiveChannelsMissingLogosValue,
                this.layoutVodChannelsTotalValue, this.layoutVodChannelsEnabledValue, this.layoutVodChannelsUnmappedValue,
                this.layoutVodChannelsMissingLogosValue,
                this.layoutSeriesChannelsTotalValue, this.layoutSeriesChannelsEnabledValue, this.layoutSeriesChannelsUnmappedValue,
                this.layoutSeriesChannelsMissingLogosValue);
            this.layoutWarningsValue.setText("—");
            this.layoutOutputValue.setText("—");
            this.layoutLastAttemptValue.setText("Never");
            this.layoutLastSuccessValue.setText("Never");
            this.layoutUsersValue.setText("—");
        } else {
            // XC-enabled layouts get the extended summary, which takes the attention checks from
            // config, a layout lookup and the server run history. That history is null until a
            // fetch has succeeded. Other layouts use the plain summary.
            LayoutHealthPresentation.Summary summary = layout.isXCEnabled()
                ? LayoutHealthPresentation.forLayout(
                layout,
                LayoutHealthPresentation.AttentionChecks.fromConfig(),
                IPTVBoss.getLayoutManager()::getLayout,
                this.noGuiRunsForLayout(layout))
                : LayoutHealthPresentation.forLayout(layout);
            this.layoutTitle.setText(layout.getName() + " (ID = " + layout.getLayoutId() + ")");
            this.applyLayoutHealth(summary.state());
            setMetricValue(this.layoutLiveGroupsTotalValue, String.valueOf(summary.liveGroups()), null, false);
            setMetricValue(this.layoutLiveGroupsEnabledValue, String.valueOf(summary.enabledLiveGroups()),
                "dashboard-metric-positive-value", summary.enabledLiveGroups() > 0);
            setMetricValue(this.layoutLiveGroupsEmptyValue, String.valueOf(summary.emptyLiveGroups()),
                "dashboard-metric-warning-value", summary.emptyLiveGroups() > 0);
            setMetricValue(this.layoutVodGroupsTotalValue, String.valueOf(summary.vodGroups()), null, false);
            setMetricValue(this.layoutVodGroupsEnabledValue, String.valueOf(summary.enabledVodGroups()),
                "dashboard-metric-positive-value", summary.enabledVodGroups() > 0);
            setMetricValue(this.layoutVodGroupsEmptyValue, String.valueOf(summary.emptyVodGroups()),
                "dashboard-metric-warning-value", summary.emptyVodGroups() > 0);
            setMetricValue(this.layoutSeriesGroupsTotalValue, String.valueOf(summary.seriesGroups()), null, false);
            setMetricValue(this.layoutSeriesGroupsEnabledValue, String.valueOf(summary.enabledSeriesGroups()),
                "dashboard-metric-positive-value", summary.enabledSeriesGroups() > 0);
            setMetricValue(this.layoutSeriesGroupsEmptyValue, String.valueOf(summary.emptySeriesGroups()),
                "dashboard-metric-warning-value", summary.emptySeriesGroups() > 0);
            setMetricValue(this.layoutLiveChannelsTotalValue, String.valueOf(summary.liveChannels()), null, false);
            setMetricValue(this.layoutLiveChannelsEnabledValue, String.valueOf(summary.enabledLiveChannels()),
                "dashboard-metric-positive-value", summary.enabledLiveChannels() > 0);
            setMetricValue(this.layoutLiveChannelsUnmappedValue, String.valueOf(summary.unmappedChannels()),
                "dashboard-metric-danger-value", summary.unmappedChannels() > 0);
            setMetricValue(this.layoutLiveChannelsMissingLogosValue, String.valueOf(summary.missingLiveLogos()),
                "dashboard-metric-warning-value", summary.missingLiveLogos() > 0);
            setMetricValue(this.layoutVodChannelsTotalValue, String.valueOf(summary.vodChannels()), null, false);
            setMetricValue(this.layoutVodChannelsEnabledValue, String.valueOf(summary.enabledVodChannels()),
                "dashboard-metric-positive-value", summary.enabledVodChannels() > 0);
            // Only live channels are counted for EPG mapping, so the VOD and series unmapped
            // values are always shown as N/A without colouring.
            setMetricValue(this.layoutVodChannelsUnmappedValue, "N/A", null, false);
            setMetricValue(this.layoutVodChannelsMissingLogosValue, String.valueOf(summary.missingVodLogos()),
                "dashboard-metric-warning-value", summary.missingVodLogos() > 0);
            setMetricValue(this.layoutSeriesChannelsTotalValue, String.valueOf(summary.seriesChannels()), null, false);
            setMetricValue(this.layoutSeriesChannelsEnabledValue, String.valueOf(summary.enabledSeriesChannels()),
                "dashboard-metric-positive-value", summary.enabledSeriesChannels() > 0);
            setMetricValue(this.layoutSeriesChannelsUnmappedValue, "N/A", null, false);
            setMetricValue(this.layoutSeriesChannelsMissingLogosValue, String.valueOf(summary.missingSeriesLogos()),
                "dashboard-metric-warning-value", summary.missingSeriesLogos() > 0);
            // The warnings label turns danger-coloured whenever formatWarnings returns anything
            // other than "None".
            String warnings = this.formatWarnings(summary);
            setMetricValue(this.layoutWarningsValue, warnings, "dashboard-metric-danger-value", !warnings.equals("None"));
            String configuredOutputTypes = LayoutHealthPresentation.configuredOutputTypes(layout);
            // Shows the configured output types, a middle dot, then the readable form of the last
            // output status. A blank status reads "Never generated".
            this.layoutOutputValue.setText(configuredOutputTypes + " · " + this.prettifyStatus(summary.outputStatus()));
            this.layoutLastAttemptValue.setText(summary.lastAttempt());
            this.layoutLastSuccessValue.setText(summary.lastSuccess());
            this.layoutUsersValue.setText(String.valueOf(summary.assignedUsers()));
            Tooltip unmappedTooltip = new Tooltip("Click to open enabled live channels without a usable EPG mapping.");
            this.layoutLiveChannelsUnmappedValue.setTooltip(unmappedTooltip);
            this.layoutVodChannelsUnmappedValue.setTooltip(new Tooltip("VOD content is not EPG-mappable."));
            this.layoutSeriesChannelsUnmappedValue.setTooltip(new Tooltip("Series content is not EPG-mappable."));
            this.layoutLiveChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled live channels without a logo."));
            this.layoutVodChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled VOD content without a logo."));
            this.layoutSeriesChannelsMissingLogosValue.setTooltip(new Tooltip("Click to open enabled series content without a logo."));
            this.layoutWarningsValue.setTooltip(new Tooltip("Broken links: " + summary.brokenLinks()
                + " · Missing source channels: " + summary.missingSourceChannels()
                + " · Duplicate custom numbers: " + summary.duplicateChannelNumbers()));
            // The last output error, when present, is added on its own line below the configured
            // and last-output types.
            if (!summary.outputError().isBlank()) {
                this.layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes + " · Last output: " + summary.outputTypes() + "\n" + summary.outputError()));
            } else {
                this.layoutOutputValue.setTooltip(new Tooltip("Configured: " + configuredOutputTypes + " · Last output: " + summary.outputTypes()));
            }

        }
    }

    /**
     * The history is fetched from the server as one list, and the same loaded list is returned for
     * whichever layout is shown. Null means no usable history: either no fetch has succeeded or
     * the XC coordinator is not configured.
     */
    private List<SyncRunHistory> noGuiRunsForLayout(Layout layout) {
        return this.xcServerNoGuiRunsLoaded && IPTVBoss.getXcCloudSyncCoordinator().isConfigured() ? this.xcServerNoGuiRuns : null;
    }

    /**
     * Sets the badge text, swaps its colour class and sets the reason text.
     */
    private void applyLayoutHealth(LayoutHealthPresentation.State state) {
        this.layoutHealthLabel.setText(state.label());
        // Removing every class that starts with "source-health-" also removes the badge class
        // itself, so it is added back together with the new state class.
        this.layoutHealthLabel.getStyleClass().removeIf((style) -> style.startsWith("source-health-"));
        this.layoutHealthLabel.getStyleClass().addAll(new String[]{"source-health-badge", state.styleClass()});
        this.layoutHealthReason.setText(state.reason());
    }

    /**
     * Lists only the non-zero counts, joined by middle dots. For example, 2 broken links and 1
     * duplicate number give "Broken links 2 · Duplicate numbers 1"; all zeros give "None".
     */
    private String formatWarnings(LayoutHealthPresentation.Summary summary) {
        ArrayList<String> warnings = new ArrayList();
        if (summary.brokenLinks() > 0) {
            warnings.add("Broken links " + summary.brokenLinks());
        }

        if (summary.missingSourceChannels() > 0) {
            warnings.add("Missing source " + summary.missingSourceChannels());
        }

        if (summary.duplicateChannelNumbers() > 0) {
            warnings.add("Duplicate numbers " + summary.duplicateChannelNumbers());
        }

        return warnings.isEmpty() ? "None" : String.join(" · ", warnings);
    }

    /**
     * Splits on underscores, capitalises the first letter of each part and lowercases the rest.
     * For example, "partial_SUCCESS" becomes "Partial Success". Empty parts from doubled
     * underscores are skipped, and a null or blank status gives "Never generated".
     */
    private String prettifyStatus(String status) {
        if (status != null && !status.isBlank()) {
            String[] parts = status.trim().split("_");
            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                if (!part.isBlank()) {
                    if (result.length() > 0) {
                        result.append(' ');
                    }

                    result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
                }
            }

            return result.toString();
        } else {
            return "Never generated";
        }
    }

    /**
     * Runs as the confirmed action of the remove dialog and removes every selected layout through
     * the layout manager.
     */
    private void removeProject() {
        // The selection is copied first, because removing layouts changes the live selected-items
        // list while it is being looped over.
        ArrayList<Layout> layouts = new ArrayList(this.layoutList.getSelectionModel().getSelectedItems());
        for (Layout layout : layouts) {
            IPTVBoss.getLayoutManager().removeLayout(layout);
        }

        // The rebuild is posted with runLater so it runs on the FX thread whatever thread runs the
        // confirmed action. Passing null leaves nothing selected afterwards.
        Platform.runLater(() -> {
            this.updateLayoutsListView(null);
        });
    }

    /**
     * Brings every control in line with the selected layout, or disables and clears them when
     * there is none. Populating uses setSelected and setText, which fire no checkbox actions, so
     * no save runs while fields are filled.
     */
    private void updateComponents() {
        Layout selectedLayout = this.layoutList.getSelectionModel().getSelectedItem();
        this.updateLayoutStatus(selectedLayout);
        // The status is drawn from what is already loaded before the history refresh starts. When
        // the fetch completes, it redraws the status once more.
        this.refreshXcServerNoGuiHistory(selectedLayout);
        if (selectedLayout != null) {
            this.name.setDisable(false);
            this.cloudSyncEnabled.setDisable(false);
            this.uploadRawEPG.setDisable(false);
            this.uploadZippedEPG.setDisable(false);
            this.m3uFileName.setDisable(false);
            // Export buttons are only enabled here for pro members. For other members they keep
            // whatever disabled state they already had.
            if (IPTVBoss.getBossAuthorization().isProMember()) {
                this.exportLayoutButton.setDisable(false);
                this.exportLayouts.setDisable(false);
            }

            this.startingChannelNumber.setDisable(false);
            this.outputEPG.setDisable(false);
            this.m3uEnabled.setDisable(false);
            this.preferGzippedEpgInM3u.setDisable(false);
            this.cleanupEmptyGroupsOnSync.setDisable(false);
            this.xcEnabled.setDisable(false);
            this.useCustomOutput.setDisable(false);
            this.cloudFolder.setDisable(false);
            this.enabled.setDisable(false);
            Layout layout = selectedLayout;
            this.links.setDisable(!layout.isM3UEnabled());
            this.xcLogins.setDisable(!layout.isXCEnabled());
            this.save.setDisable(false);
            this.open.setDisable(false);
            this.m3uTags.setDisable(false);
            // Managing users is disabled when the source manager has one user or none.
            this.users.setDisable(IPTVBoss.getSourceManager().getUsers().size() <= 1);
            this.name.setText(layout.getName());
            this.enabled.setSelected(layout.isEnabled());
            this.cloudSyncEnabled.setSelected(layout.isCloudSyncEnabled());
            this.uploadRawEPG.setSelected(layout.isUploadRawEPG());
            this.uploadZippedEPG.setSelected(layout.isUploadZippedEPG());
            this.m3uEnabled.setSelected(layout.isM3UEnabled());
            this.preferGzippedEpgInM3u.setSelected(layout.isPreferGzippedEpgInM3u());
            this.cleanupEmptyGroupsOnSync.setSelected(layout.isCleanupEmptyGroupsOnSync());
            this.xcEnabled.setSelected(layout.isXCEnabled());
            this.m3uFileName.setText(layout.getM3uFileName());
            this.epgFileName.setText(layout.getEpgFileName());
            this.cloudFolder.setText(layout.getCloudFolder());
            this.idLabel.setText("(ID = " + layout.getLayoutId() + ")");
            this.useCustomOutput.setSelected(layout.isUseCustomOutputDirectory());
            this.startingChannelNumber.setText("" + layout.getStartingChannelNumber());
            if (this.useCustomOutput.isSelected()) {
                this.outputFolder.setText(layout.getOutputDirectory());
            } else {
                this.outputFolder.setText("");
            }

            // The EPG output box must be set before daysToKeep is selected below, because the
            // combo's action handler checks it to decide whether to store the value.
            this.outputEPG.setSelected(layout.isOutputLayoutEpg());
            if (this.outputEPG.isSelected()) {
                this.epgFileName.setDisable(false);
                this.daysToKeep.setDisable(false);
                String filename;
                int days;
                if (IPTVBoss.getBossAuthorization().isProMember()) {
                    this.epgLayout.setDisable(false);
                    this.overrideEpgLayout.setDisable(false);
                    this.overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    this.epgLayout.setDisable(true);
                    this.overrideEpgLayout.setDisable(true);
                    this.overrideEpgLayout.setSelected(false);
                }

                filename = layout.getEpgFileName();
                // The layout name plus ".xml" is only shown in the field here and is not written
                // to the layout. Unlike the outputEPG handler, a saveLayout call is needed to
                // store it.
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                }

                this.epgFileName.setText(filename);
                days = layout.getDaysToKeep();
                if (days == -1) {
                    this.daysToKeep.getSelectionModel().select("All");
                } else {
                    this.daysToKeep.getSelectionModel().select("" + days);
                }
            } else {
                this.epgFileName.setDisable(true);
                this.daysToKeep.setDisable(true);
                this.epgLayout.setDisable(true);
                this.overrideEpgLayout.setDisable(true);
                this.epgFileName.setText("");
                this.overrideEpgLayout.setSelected(false);
                this.daysToKeep.getSelectionModel().select("All");
            }
        } else {
            // With no selection, every editing control and action button is disabled and emptied.
            // The "()" ID text keeps the label's parentheses without a number.
            this.name.setDisable(true);
            this.enabled.setDisable(true);
            this.cloudSyncEnabled.setDisable(true);
            this.startingChannelNumber.setDisable(true);
            this.uploadRawEPG.setDisable(true);
            this.uploadZippedEPG.setDisable(true);
            this.outputEPG.setDisable(true);
            this.daysToKeep.setDisable(true);
            this.epgLayout.setDisable(true);
            this.overrideEpgLayout.setDisable(true);
            this.m3uFileName.setDisable(true);
            this.epgFileName.setDisable(true);
            this.m3uEnabled.setDisable(true);
            this.preferGzippedEpgInM3u.setDisable(true);
            this.cleanupEmptyGroupsOnSync.setDisable(true);
            this.xcEnabled.setDisable(true);
            this.useCustomOutput.setDisable(true);
            this.cloudFolder.setDisable(true);
            this.links.setDisable(true);
            this.xcLogins.setDisable(true);
            this.save.setDisable(true);
            this.open.setDisable(true);
            this.m3uTags.setDisable(true);
            this.users.setDisable(true);
            this.exportLayoutButton.setDisable(true);
            this.exportLayouts.setDisable(true);
            this.name.setText("");
            this.enabled.setSelected(false);
            this.cloudSyncEnabled.setSelected(false);
            this.uploadRawEPG.setSelected(false);
            this.uploadZippedEPG.setSelected(false);
            this.m3uFileName.setText("");
            this.preferGzippedEpgInM3u.setSelected(false);
            this.cleanupEmptyGroupsOnSync.setSelected(false);
            this.epgFileName.setText("");
            this.cloudFolder.setText("");
            this.outputFolder.setText("");
            this.idLabel.setText("()");
            this.startingChannelNumber.setText("");
            this.useCustomOutput.setSelected(false);
            this.outputEPG.setSelected(false);
        }

    }

    /**
     * Applies the membership lock state each time the pane is fetched, so captions and the donate
     * box match the current authorization when the screen is shown.
     */
    public StackPane getStackPane() {
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            this.unlockPro();
        } else {
            this.lockPro();
        }

        return this.settingsPane;
    }

    /**
     * Clears the selection, rebinds the list to the manager's current layouts and reselects the
     * given ones. Passing null leaves nothing selected.
     */
    public void updateLayoutsListView(ArrayList<Layout> layouts) {
        this.layoutList.getSelectionModel().clearSelection();
        // A fresh wrapper is set so the list view sees layouts the manager added or removed
        // directly. Each select call below fires the selection listener and so runs
        // updateComponents.
        this.layoutList.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (layouts != null) {
            for (Layout layout : layouts) {
                this.layoutList.getSelectionModel().select(layout);
            }
        }

        // refresh redraws cells whose layouts changed in place, such as a toggled enabled flag.
        // The final updateComponents covers the case where nothing was reselected and no listener
        // fired.
        this.layoutList.refresh();
        this.updateComponents();
    }

    /**
     * Cells are redrawn at once, while the detail controls are refilled later on the FX thread, so
     * callers on other threads can use this.
     */
    public void update() {
        this.layoutList.refresh();
        Runnable run = this::updateComponents;
        Platform.runLater(run);
    }

    /**
     * Copies every control into the layout, normalises both folder paths, stores the layout and
     * then rebuilds the list with only this layout selected. A null layout is ignored.
     */
    public void saveLayout(Layout layout) {
        if (layout != null) {
            layout.setName(this.name.getText());
            layout.setEnabled(this.enabled.isSelected());
            layout.setCloudSyncEnabled(this.cloudSyncEnabled.isSelected());
            layout.setUploadRawEPG(this.uploadRawEPG.isSelected());
            layout.setUploadZippedEPG(this.uploadZippedEPG.isSelected());
            layout.setM3uFileName(this.m3uFileName.getText());
            layout.setEpgFileName(this.epgFileName.getText());
            String cloudFolderString = this.cloudFolder.getText();
            // Non-numeric text in the starting-number field is ignored, and the layout keeps its
            // previous starting number.
            try {
                layout.setStartingChannelNumber(Integer.parseInt(this.startingChannelNumber.getText()));
            } catch (NumberFormatException ignored) {
            }
            // preferGzippedEpgInM3u has no handler of its own, so its state reaches the layout
            // only through this method.
            layout.setXCEnabled(this.xcEnabled.isSelected());
            layout.setM3UEnabled(this.m3uEnabled.isSelected());
            layout.setPreferGzippedEpgInM3u(this.preferGzippedEpgInM3u.isSelected());
            layout.setCleanupEmptyGroupsOnSync(this.cleanupEmptyGroupsOnSync.isSelected());
            String startingChar;
            String last;
            // The cloud folder always starts with "/" and, when longer than one character, ends
            // with "/". For example, "epg" becomes "/epg/", "/" stays "/", and an empty field
            // becomes "/".
            if (!cloudFolderString.isEmpty()) {
                startingChar = "" + cloudFolderString.charAt(0);
                last = "" + cloudFolderString.charAt(cloudFolderString.length() - 1);
                if (!startingChar.equalsIgnoreCase("/")) {
                    cloudFolderString = "/" + cloudFolderString;
                }

                if (cloudFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                    cloudFolderString = cloudFolderString + "/";
                }

                layout.setCloudFolder(cloudFolderString);
            } else {
                layout.setCloudFolder("/");
            }

            String outputFolderString = this.outputFolder.getText();
            // Backslashes become forward slashes, and a trailing "/" is added unless the text is a
            // single character. For example, "D:\iptv" becomes "D:/iptv/".
            if (!outputFolderString.isEmpty()) {
                outputFolderString = outputFolderString.replaceAll("\\\\", "/");
                last = "" + outputFolderString.charAt(outputFolderString.length() - 1);
                if (outputFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                    outputFolderString = outputFolderString + "/";
                }

                layout.setOutputDirectory(outputFolderString);
            } else {
                // An empty field stores the default output folder, which is the main folder plus
                // "output" and the platform separator, whether or not the custom-output box is
                // ticked.
                layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output" + File.separatorChar);
            }

            layout.setUseCustomOutputDirectory(this.useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layout);
            // The rebuild is posted after the write so the list and controls show the saved
            // values. Any other layouts that were selected are deselected.
            Platform.runLater(() -> {
                this.updateLayoutsListView(new ArrayList(Collections.singletonList(layout)));
            });
        }

    }

    /**
     * Stores each layout's zero-based position in the list as its order, so the third item gets
     * order 2. Every layout is written to the database, not only those that moved.
     */
    public void saveLayoutsOrder() {
        for (Layout layout : this.layoutList.getItems()) {
            layout.setOrder(this.layoutList.getItems().indexOf(layout));
            IPTVBoss.getDatabase().updateLayout(layout);
        }

    }

    /**
     * With several layouts selected, this returns the single item the selection model reports, the
     * same one all single-layout actions here use.
     */
    public Layout getSelectedLayout() {
        return this.layoutList.getSelectionModel().getSelectedItem();
    }

    /**
     * Runs only for an XC-enabled selection. Without a configured coordinator, the loaded history
     * is dropped so summaries stop using it. Otherwise, a fetch starts on a daemon thread unless
     * one is already running.
     */
    private void refreshXcServerNoGuiHistory(Layout selectedLayout) {
        if (selectedLayout != null && selectedLayout.isXCEnabled()) {
            if (!IPTVBoss.getXcCloudSyncCoordinator().isConfigured()) {
                this.xcServerNoGuiRuns = List.of();
                this.xcServerNoGuiRunsLoaded = false;
            } else if (!this.xcServerNoGuiRefreshRunning) {
                this.xcServerNoGuiRefreshRunning = true;
                // Fetch the server's no-GUI run history in the background; failures leave the status as it is
                Thread thread = new Thread(() -> {
                    try {
                        XCCloudClient.ApiResponse response = IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
                        // The history is replaced only when the call succeeded and the body has a
                        // noGuiRunHistory entry. Any other response keeps the previous runs and
                        // loaded flag.
                        if (response.success() && response.body() != null && response.body().has("noGuiRunHistory")) {
                            List<SyncRunHistory> runs = XCCloudClient.parseNoGuiRunHistory(response.body());
                            Platform.runLater(() -> {
                                this.xcServerNoGuiRuns = runs;
                                this.xcServerNoGuiRunsLoaded = true;
                                // The selection may have changed while the request ran, so the
                                // status is redrawn only if the layout selected now is still
                                // XC-enabled.
                                Layout current = this.layoutList.getSelectionModel().getSelectedItem();
                                if (current != null && current.isXCEnabled()) {
                                    this.updateLayoutStatus(current);
                                }

                            });
                        }
                    } catch (RuntimeException ignored) {
                    } finally {
                        // The flag is cleared on the worker thread when the fetch ends, success or
                        // failure, which may come before the runLater above has applied the runs.
                        this.xcServerNoGuiRefreshRunning = false;
                    }

                }, "xc-layout-status-refresh");
                // A daemon thread does not keep the JVM running if the application exits while the
                // request is pending.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Posted with runLater so it can be called from any thread. It removes the lock prefix from
     * the pro-only captions, enables import and hides the donate box.
     */
    public void unlockPro() {
        Platform.runLater(() -> {
            this.exportLayoutButton.setText(new TextFormatter().format("layouts.exportChannelList"));
            this.exportLayouts.setText(new TextFormatter().format("layouts.export"));
            this.importLayouts.setText(new TextFormatter().format("layouts.import"));
            this.importLayouts.setDisable(false);
            this.epgLayout.setText(new TextFormatter().format("layouts.epgOverride"));
            this.overrideEpgLayout.setText(new TextFormatter().format("layouts.epgOverrideSettings"));
            this.m3uTags.setText("Layout M3U Tags");
            this.donateBox.setDisable(true);
            this.donateBox.setVisible(false);
        });
    }

    /**
     * Prefixes the pro-only captions with a lock symbol, disables import and shows the donate box.
     * The export buttons keep their enabled state, which updateComponents sets.
     */
    public void lockPro() {
        Platform.runLater(() -> {
            this.exportLayoutButton.setText("🔒 " + new TextFormatter().format("layouts.exportChannelList"));
            this.exportLayouts.setText("🔒 " + new TextFormatter().format("layouts.export"));
            this.importLayouts.setText("🔒 " + new TextFormatter().format("layouts.import"));
            this.importLayouts.setDisable(true);
            this.epgLayout.setText("🔒 " + new TextFormatter().format("layouts.epgOverride"));
            this.overrideEpgLayout.setText("🔒 " + new TextFormatter().format("layouts.epgOverrideSettings"));
            this.m3uTags.setText("Layout M3U Tags");
            this.donateBox.setDisable(false);
            this.donateBox.setVisible(true);
        });
    }

    /**
     * Resets every translated caption to the current language, then reapplies the lock state.
     * Because lockPro and unlockPro post their changes with runLater, their prefixed captions
     * replace the plain ones set here.
     */
    public void updateStrings() {
        this.projectLabel.setText(new TextFormatter().format("layouts.layouts"));
        this.exportLayouts.setText(new TextFormatter().format("layouts.export"));
        this.m3uTags.setText("Layout M3U Tags");
        this.importLayouts.setText(new TextFormatter().format("layouts.import"));
        this.pnLabel.setText(new TextFormatter().format("layouts.name"));
        this.enabled.setText(new TextFormatter().format("layouts.enabled"));
        this.cloudSyncEnabled.setText(new TextFormatter().format("layouts.cloudSync"));
        this.uploadRawEPG.setText(new TextFormatter().format("layouts.uploadXML"));
        this.uploadZippedEPG.setText(new TextFormatter().format("layouts.uploadZipped"));
        this.m3uEnabled.setText(new TextFormatter().format("layouts.m3uOutput"));
        this.preferGzippedEpgInM3u.setText(new TextFormatter().format("layouts.preferGzippedEpgInM3u"));
        this.cleanupEmptyGroupsOnSync.setText(new TextFormatter().format("layouts.cleanupEmptyGroupsOnSync"));
        this.xcEnabled.setText(new TextFormatter().format("layouts.XCEnabled"));
        this.startingChannelNumberLabel.setText(new TextFormatter().format("layouts.channelNumber"));
        this.m3uFileNameLabel.setText(new TextFormatter().format("layouts.m3uFilename"));
        this.epgFileNameLabel.setText(new TextFormatter().format("layouts.xmlFilename"));
        this.daysToKeepLabel.setText(new TextFormatter().format("layouts.daysToKeep"));
        this.epgLayout.setText(new TextFormatter().format("layouts.epgOverride"));
        this.overrideEpgLayout.setText(new TextFormatter().format("layouts.epgOverrideSettings"));
        this.outputEPG.setText(new TextFormatter().format("layouts.outputLayout"));
        this.outputFolderLabel.setText(new TextFormatter().format("layouts.customOutputFolder"));
        this.useCustomOutput.setText(new TextFormatter().format("layouts.customOutput"));
        this.cloudProviderFolderLabel.setText(new TextFormatter().format("layouts.cloudProviderFolder"));
        this.links.setText(new TextFormatter().format("layouts.viewCloudLinks"));
        this.xcLogins.setText(new TextFormatter().format("layouts.viewXCLogins"));
        this.save.setText(new TextFormatter().format("layouts.saveLayout"));
        this.open.setText(new TextFormatter().format("layouts.editLayout"));
        this.users.setText(new TextFormatter().format("layouts.manageUsers"));
        this.exportLayoutButton.setText(new TextFormatter().format("layouts.exportChannelList"));
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            this.unlockPro();
        } else {
            this.lockPro();
        }

    }
}
