/*
 * Builds and shows a blocking dialog that either creates a new EPG source or edits an existing one
 * in place, and then saves the result. The constructor lays out the form and fills it from the
 * given source when there is one. It installs a result converter that reads the controls back
 * either into the same source object or into a new database record. An action filter on OK keeps
 * the dialog open while isValid reports a problem. setupComponent and setupListView share a
 * drag-and-drop contract: palette labels place a List of EpgComponent under the "EpgComponents"
 * data format, and the three layout lists accept that format only while they are empty.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.EpgComponentCell;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Everything happens in the constructor, which calls showAndWait, so creating an instance opens
 * the dialog and returns only after it closes and the result has been handled.
 */
public class EditEpg {

    /**
     * When editing, this is the source that gets modified. When adding, it is an optional source
     * that supplies the starting name, link and sync limits, and it may be null.
     */
    private final EpgSource epgSource;

    /**
     * With edit true, source must be non-null because its getters are called right away. With edit
     * false, a non-null source is cast to EpgSourceCustom, so it has to be of that type.
     */
    public EditEpg(EpgSource source, boolean edit) {
        this.epgSource = source;
        Dialog<EpgSource> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // An event filter rather than a handler, so the shared transition restarts on every input
        // event of any kind inside the pane, even when a child control consumes the event.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addEpgSource"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        final StackPane mainContent = new StackPane();

        // name textfield
        Label alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);
        Label epgNameLabel = new Label(new TextFormatter().format("dialogs.name"));
        TextField epgName = new TextField();
        epgName.setMaxWidth(230);
        HBox nameBox = new HBox(epgNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        final VBox epgNameVBox = new VBox(nameBox, epgName);
        epgNameVBox.setMinWidth(230);


        // days to keep and previous hours to keep
        Label daysToKeepLabel = new Label(new TextFormatter().format("dialogs.daysToKeep"));
        Label previousHoursLabel = new Label("Previous Hours of Data to Keep");
        TextField previousHours = new TextField();
        previousHours.setMaxWidth(50);
        HBox previousHoursBox = new HBox(previousHoursLabel, previousHours);
        previousHoursBox.setAlignment(Pos.CENTER_LEFT);
        previousHoursBox.setSpacing(10);
        CheckBox includePreviousForCatchup = new CheckBox("Include Available Catchup Data");
        VBox lookbackBox = new VBox(previousHoursBox, includePreviousForCatchup);
        lookbackBox.setAlignment(Pos.CENTER_LEFT);
        lookbackBox.setSpacing(5);


        final HBox daysToKeepLabelBox = new HBox(daysToKeepLabel);
        ComboBox<String> daysToKeep = new ComboBox<>();
        final VBox daysToKeepBox = new VBox(daysToKeepLabelBox, daysToKeep);
        ArrayList<String> dayValues = new ArrayList<>();
        // "All" comes first and the result converter turns it into -1. The entries "1" to "14" are
        // parsed back into ints with Integer.parseInt.
        dayValues.add("All");
        for (int i = 1; i <= 14; i++) {
            dayValues.add("" + i);
        }
        daysToKeep.setItems(FXCollections.observableList(dayValues));
        daysToKeep.getSelectionModel().select("All");

        // offset combobox
        Label offsetLabel = new Label(new TextFormatter().format("dialogs.epgOffset"));
        final HBox offsetLabelBox = new HBox(offsetLabel);
        ComboBox<Double> offset = new ComboBox<>();
        final VBox offsetBox = new VBox(offsetLabelBox, offset);
        ArrayList<Double> values = new ArrayList<>();
        // Offsets run in half-hour steps: i = -24 gives -12.0, i = 0 gives 0.0 and i = 24 gives
        // 12.0, which makes 49 items.
        for (int i = -24; i <= 24; i++) {
            double newValue = i * 0.5;
            values.add(newValue);
        }
        offset.setItems(FXCollections.observableList(values));
        // Selection works by Double equality, so 0D matches the 0.0 item that the loop produced
        // for i = 0.
        offset.getSelectionModel().select(0D);


        // max # of syncs
        CheckBox syncLimitsEnabled = new CheckBox("Enable Sync Limits");
        Label maxSyncsLabel = new Label("Max Daily Syncs");
        TextField maxSyncs = new TextField();
        maxSyncs.setPrefWidth(60);
        // Runs on every text change and only toggles the "error" style class. For example, "0" or
        // "abc" is marked, and "2" is cleared. The boolean result is ignored here, and only
        // isValid uses it to block OK.
        maxSyncs.textProperty().addListener((observable, oldValue, newValue) -> validateInteger(maxSyncs, 1, Integer.MAX_VALUE));
        HBox maxSyncsBox = new HBox(maxSyncsLabel, maxSyncs);
        maxSyncsBox.setAlignment(Pos.CENTER_LEFT);
        maxSyncsBox.setSpacing(5);

        // time to start syncs
        Label hourToStartSyncs = new Label("Earliest Sync Hour (0-23, local time)");
        TextField hourToStartSyncsText = new TextField();
        hourToStartSyncsText.setPrefWidth(60);
        // Works the same way as the maximum field but accepts only 0 to 23. For example, "24" is
        // marked as an error.
        hourToStartSyncsText.textProperty().addListener((observable, oldValue, newValue) -> validateInteger(hourToStartSyncsText, 0, 23));
        HBox hourToStartSyncsBox = new HBox(hourToStartSyncs, hourToStartSyncsText);
        hourToStartSyncsBox.setAlignment(Pos.CENTER_LEFT);
        hourToStartSyncsBox.setSpacing(5);

        // Shared by the checkbox handler, the source-type listener and the final refresh after
        // prefill, so the two limit rows are enabled exactly while the checkbox is ticked.
        Runnable updateSyncLimitControls = () -> {
            boolean enabled = syncLimitsEnabled.isSelected();
            maxSyncsBox.setDisable(!enabled);
            hourToStartSyncsBox.setDisable(!enabled);
        };
        syncLimitsEnabled.setOnAction(event -> updateSyncLimitControls.run());


        // url link textfiled
        Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.epgLink"));
        epgLinkLabel.setMinWidth(600);
        TextField epgLink = new TextField();
        epgLink.setMinWidth(600);
        // Only styles the field. A blank link blocks OK through isValid, and only when Custom is
        // selected.
        epgLink.textProperty().addListener((observable, oldValue, newValue) -> validate(epgLink));

        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("XML Files", "*.xml", "*.xmltv", "*.gz"));
        Button browse = new Button(new TextFormatter().format("dialogs.browse"));
        browse.setOnAction(event -> {
            // The first slot of this shared array holds the last folder picked by either browse
            // button. If it is empty, the chooser keeps its default starting folder.
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = chooser.showOpenDialog(referenceWindow);
            if (file != null) {
                epgLink.setText(file.getAbsolutePath());
                // The parent folder is remembered so the next browse, from either button, opens in
                // the same place.
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox SourceLinkpart2 = new HBox(epgLink, browse);
        SourceLinkpart2.minWidth(650);

        final VBox epgLinkBox = new VBox(epgLinkLabel, SourceLinkpart2);


        // provider list combobox
        Label boxLabel = new Label(new TextFormatter().format("dialogs.source"));
        ComboBox<String> sources = new ComboBox<>();
        ArrayList<String> sourcesList = new ArrayList<>();
        // "Custom" is always the first entry. The rest are the keys of the provided-sources map,
        // in the map's iteration order.
        sourcesList.add("Custom");
        sourcesList.addAll(IPTVBoss.getEpgManger().getProvidedSources().keySet());
        sources.setItems(FXCollections.observableList(sourcesList));
        // Changing the type always clears the name and the link. A provided source fixes the name
        // to its key, disables the link and browse, and hides the sync-limit controls. Custom
        // reenables all of these and reapplies the limit enabling. A null value leaves everything
        // as it is.
        sources.valueProperty().addListener((observable, oldSelected, newSelected) -> {
            if (newSelected != null) {
                if (newSelected.equalsIgnoreCase("Custom")) {
                    epgName.clear();
                    epgName.setEditable(true);
                    epgLink.clear();
                    epgLink.setDisable(false);
                    epgLink.setEditable(true);
                    browse.setDisable(false);
                    syncLimitsEnabled.setDisable(false);
                    updateSyncLimitControls.run();
                    syncLimitsEnabled.setVisible(true);
                    maxSyncsBox.setVisible(true);
                    hourToStartSyncsBox.setVisible(true);
                } else {
                    epgName.clear();
                    epgName.setText(newSelected);
                    epgName.setEditable(false);
                    epgLink.clear();
                    epgLink.setEditable(false);
                    epgLink.setDisable(true);
                    browse.setDisable(true);
                    syncLimitsEnabled.setDisable(true);
                    syncLimitsEnabled.setVisible(false);
                    maxSyncsBox.setVisible(false);
                    hourToStartSyncsBox.setVisible(false);
                }
            }
        });
        // This first selection fires the listener once, so the form starts in its editable Custom
        // state.
        sources.getSelectionModel().select("Custom");
        final VBox sourcesBox = new VBox(boxLabel, sources);

        // setup simple epg settings
        final HBox epgNameBox = new HBox(sourcesBox, epgNameVBox, offsetBox, daysToKeepBox);
        epgNameBox.setSpacing(25);

        // setup epg site color
        Label epgColorLabel = new Label(new TextFormatter().format("dialogs.epgColor"));
        // These starting colours are the same ones carried by the Default layout source built
        // further down.
        ColorPicker colorPicker = new ColorPicker(javafx.scene.paint.Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(javafx.scene.paint.Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(epgColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        Label templateLocationLabel = new Label(new TextFormatter().format("dialogs.template"));
        templateLocationLabel.setMinWidth(600);
        TextField templateLocation = new TextField();
        templateLocation.setMinWidth(600);
        FileChooser chooser2 = new FileChooser();
        chooser2.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Template Files", "*.m3u", "*.csv"));
        Button browse2 = new Button(new TextFormatter().format("dialogs.browse"));
        browse2.setOnAction(event -> {
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser2.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }
            File file = chooser2.showOpenDialog(referenceWindow);
            if (file != null) {
                templateLocation.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox templateLocationHBox = new HBox(templateLocation, browse2);
        templateLocationHBox.minWidth(650);

        final VBox templateLocationBox = new VBox(templateLocationLabel, templateLocationHBox);

        CheckBox useLogoTemplate = new CheckBox(new TextFormatter().format("dialogs.useTemplate"));
        useLogoTemplate.setSelected(false);
        // Each click keeps the template row's disabled state in step with the checkbox.
        useLogoTemplate.setOnAction(event -> templateLocationBox.setDisable(!useLogoTemplate.isSelected()));
        HBox optionsBox = new HBox(useLogoTemplate, syncLimitsEnabled, maxSyncsBox, hourToStartSyncsBox);
        optionsBox.setSpacing(25);
        optionsBox.setAlignment(Pos.CENTER_LEFT);

        // Non-pro users get an unticked, disabled checkbox with a prefix symbol and a disabled
        // template row. The edit prefill below also skips the template values for them.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            useLogoTemplate.setDisable(false);
        } else {
            useLogoTemplate.setDisable(true);
            useLogoTemplate.setText("\uD83D\uDD12 " + new TextFormatter().format("dialogs.useTemplate"));
            templateLocationBox.setDisable(true);
            useLogoTemplate.setSelected(false);
        }

        // auto map checkbox
        CheckBox autoMap = new CheckBox(new TextFormatter().format("dialogs.autoMap"));
        autoMap.setSelected(false);

        // epg layout
        Label epgLayoutLabel = new Label(new TextFormatter().format("dialogs.epgLayout"));
        HBox epgLayoutLabelBox = new HBox(epgLayoutLabel);
        epgLayoutLabelBox.setAlignment(Pos.CENTER);
        Label titleLabel = new Label(new TextFormatter().format("dialogs.titleSection"));
        ListView<EpgComponent> title = new ListView<>();
        setupListView(title);
        final VBox titleBox = new VBox(titleLabel, title);

        Label descriptionLabel = new Label(new TextFormatter().format("dialogs.descSection"));
        ListView<EpgComponent> description = new ListView<>();
        setupListView(description);
        final VBox descriptionBox = new VBox(descriptionLabel, description);

        Label toRemoveLabel = new Label(new TextFormatter().format("dialogs.removeSection"));
        ListView<EpgComponent> toRemove = new ListView<>();
        setupListView(toRemove);
        final VBox toRemoveBox = new VBox(toRemoveLabel, toRemove);

        // EpgSourceBoss entries select their provider key, which through the listener fixes the
        // name and disables the link, and the link is then blanked. Any other source is treated as
        // custom and cast to EpgSourceCustom for its sync-limit fields.
        if (edit) {
            if (epgSource instanceof EpgSourceBoss) {
                sources.getSelectionModel().select(epgSource.getDisplayName());
                epgLink.setText("");
            } else {
                sources.getSelectionModel().select("Custom");
                // A URL containing either of two fixed host prefixes is not shown, and the link
                // field is left empty for it.
                if (epgSource.getUrl().contains("https://epg-host-one.example/") || epgSource.getUrl().contains("https://download.epg-host-two.example/")) {
                    epgLink.setText("");
                } else {
                    epgLink.setText(epgSource.getUrl());
                }
                maxSyncs.setText("" + ((EpgSourceCustom) epgSource).getMaximumDailySyncs());
                hourToStartSyncsText.setText("" + ((EpgSourceCustom) epgSource).getEarliestSyncTimeHour());
                syncLimitsEnabled.setSelected(((EpgSourceCustom) epgSource).isSyncLimitsEnabled());
            }
            // The source type cannot be changed once the source exists.
            sources.setDisable(true);

            // The stored offset is matched by Double equality against the half-hour items.
            offset.getSelectionModel().select(epgSource.getOffset());

            // -1 is the stored value for keeping all days, the same value the result converter
            // writes back for "All".
            int days = epgSource.getDaysToKeep();
            if (days == -1) {
                daysToKeep.getSelectionModel().select("All");
            } else {
                daysToKeep.getSelectionModel().select("" + days);
            }

            // The auto-map option is only used when adding, in addEpgSource, so it is hidden while
            // editing.
            autoMap.setVisible(false);
            dialog.setTitle(new TextFormatter().format("dialogs.epgSourceSettings"));
            // Set after the source selection above, because the combo listener clears the name and
            // may overwrite it.
            epgName.setText(epgSource.getDisplayName());

            colorPicker.setValue(Color.valueOf(epgSource.getColor()));
            colorPickerDark.setValue(Color.valueOf(epgSource.getColorDark()));

            previousHours.setText("" + epgSource.getPreviousHoursToKeep());
            includePreviousForCatchup.setSelected(epgSource.isKeepCatchupData());

            // Template settings are loaded only for pro members, so non-pro users keep the empty,
            // unticked defaults, and those defaults are what the converter writes back.
            if (IPTVBoss.getBossAuthorization().isProMember()) {
                useLogoTemplate.setSelected(epgSource.isUseLogoTemplate());
                templateLocation.setText(epgSource.getTemplateLocation());
            }

        } else {
            // A source given while adding supplies the link, the name and the three sync-limit
            // values. The cast requires it to be an EpgSourceCustom.
            if (epgSource != null) {
                sources.getSelectionModel().select("Custom");
                epgLink.setText(epgSource.getUrl());
                dialog.setTitle(new TextFormatter().format("dialogs.epgSourceSettings"));
                epgName.setText(epgSource.getDisplayName());
                maxSyncs.setText("" + ((EpgSourceCustom) epgSource).getMaximumDailySyncs());
                hourToStartSyncsText.setText("" + ((EpgSourceCustom) epgSource).getEarliestSyncTimeHour());
                syncLimitsEnabled.setSelected(((EpgSourceCustom) epgSource).isSyncLimitsEnabled());
            } else {
                // A blank new source starts with 3 syncs per day, an earliest hour of 8 and limits
                // turned off. The first two match the fallbacks parseIntegerOrDefault uses on OK.
                maxSyncs.setText("3");
                hourToStartSyncsText.setText("8");
                syncLimitsEnabled.setSelected(false);
            }
        }

        // Runs after the prefill because setSelected does not fire the checkbox's onAction
        // handler, so without this call the limit rows would not match the loaded checkbox state.
        updateSyncLimitControls.run();

        HBox layoutEditor = new HBox(titleBox, descriptionBox, toRemoveBox);
        layoutEditor.setSpacing(10);
        layoutEditor.setAlignment(Pos.CENTER);

        // other texts
        Text titleComp = new Text(EpgComponent.TITLE.toString());
        setupComponent(titleComp);
        Text subtitle = new Text(EpgComponent.SUBTITLE.toString());
        setupComponent(subtitle);
        Text subtitleSports = new Text(EpgComponent.SUBTITLE_SPORTS.toString());
        setupComponent(subtitleSports);
        Text subtitleMovie = new Text(EpgComponent.MOVIE_YEAR.toString());
        setupComponent(subtitleMovie);
        Text subtitleNonSports = new Text(EpgComponent.SUBTITLE_NONSPORTS.toString());
        setupComponent(subtitleNonSports);
        Text descriptionComp = new Text(EpgComponent.DESCRIPTION.toString());
        setupComponent(descriptionComp);
        Text category = new Text(EpgComponent.CATEGORY.toString());
        setupComponent(category);
        Text newTag = new Text(EpgComponent.NEW_TAG.toString());
        setupComponent(newTag);
        Text rating = new Text(EpgComponent.RATING.toString());
        setupComponent(rating);
        Text credits = new Text(EpgComponent.CREDITS.toString());
        setupComponent(credits);
        Text audio = new Text(EpgComponent.AUDIO.toString());
        setupComponent(audio);
        Text episodeNum = new Text(EpgComponent.EPISODE_NUMBER.toString());
        setupComponent(episodeNum);
        Text previously = new Text(EpgComponent.PREVIOUSLY_SHOWN.toString());
        setupComponent(previously);
        Text date = new Text(EpgComponent.DATE.toString());
        setupComponent(date);
        Text length = new Text(EpgComponent.LENGTH.toString());
        setupComponent(length);
        Text video = new Text(EpgComponent.VIDEO.toString());
        setupComponent(video);
        Text icon = new Text(EpgComponent.ICON.toString());
        setupComponent(icon);
        Text language = new Text(EpgComponent.LANGUAGE.toString());
        setupComponent(language);
        Text subtitles = new Text(EpgComponent.SUBTITLES_TYPE.toString());
        setupComponent(subtitles);
        Text newline = new Text(EpgComponent.NEXT_LINE.toString());
        setupComponent(newline);

        Text pipe = new Text(EpgComponent.PIPE.toString());
        setupComponent(pipe);
        Text hyphen = new Text(EpgComponent.HYPHEN.toString());
        setupComponent(hyphen);
        Text comma = new Text(EpgComponent.COMMA.toString());
        setupComponent(comma);
        Text colon = new Text(EpgComponent.COLON.toString());
        setupComponent(colon);
        Text semicolon = new Text(EpgComponent.SEMICOLON.toString());
        setupComponent(semicolon);
        Text openbracket = new Text(EpgComponent.OPENBRACKET.toString());
        setupComponent(openbracket);
        Text closebracket = new Text(EpgComponent.CLOSEBRACKET.toString());
        setupComponent(closebracket);

        // layout texts
        HBox componentList = new HBox(titleComp, subtitle, newTag, subtitleSports, subtitleMovie, subtitleNonSports, newline);
        componentList.setSpacing(20);
        componentList.setAlignment(Pos.CENTER);
        HBox componentList2 = new HBox(descriptionComp, category, rating, credits, video, audio, episodeNum);
        componentList2.setSpacing(20);
        componentList2.setAlignment(Pos.CENTER);
        HBox componentList3 = new HBox(previously, date, length, icon, language, subtitles);
        componentList3.setSpacing(20);
        componentList3.setAlignment(Pos.CENTER);
        HBox componentList4 = new HBox(pipe, hyphen, comma, colon, semicolon, openbracket, closebracket);
        componentList4.setSpacing(20);
        componentList4.setAlignment(Pos.CENTER);

        final VBox componentsListBox = new VBox(componentList, componentList2, componentList3, componentList4);
        componentsListBox.setSpacing(10);
        componentsListBox.setPadding(new Insets(10, 10, 10, 10));

        // set default epg format
        ArrayList<EpgComponent> titleComponents = new ArrayList<>();
        titleComponents.add(EpgComponent.TITLE);
        titleComponents.add(EpgComponent.NEW_TAG);
        titleComponents.add(EpgComponent.NEXT_LINE);
        titleComponents.add(EpgComponent.SUBTITLE_SPORTS);
        titleComponents.add(EpgComponent.MOVIE_YEAR);

        ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
        descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
        descriptionComponents.add(EpgComponent.NEXT_LINE);
        descriptionComponents.add(EpgComponent.DESCRIPTION);

        ArrayList<EpgComponent> tRemove = new ArrayList<>();
        tRemove.add(EpgComponent.DATE);
        tRemove.add(EpgComponent.SUBTITLE);
        tRemove.add(EpgComponent.AUDIO);
        tRemove.add(EpgComponent.CREDITS);
        tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
        tRemove.add(EpgComponent.RATING);
        tRemove.add(EpgComponent.LANGUAGE);
        tRemove.add(EpgComponent.ICON);
        tRemove.add(EpgComponent.SUBTITLES_TYPE);
        tRemove.add(EpgComponent.LENGTH);
        tRemove.add(EpgComponent.VIDEO);
        tRemove.add(EpgComponent.EPISODE_NUMBER);

        // apply layout from other sites
        ComboBox<EpgSource> epgs = new ComboBox<>();
        // Built only to carry the default component lists as the "Default" entry of the
        // copy-layout combo box.
        EpgSource defaultLayout = new EpgSourceCustom(-999, "Default", "", "noNeed", titleComponents, descriptionComponents, tRemove, 0, "", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<String>(), "", false, "", 3, 8, 0, 24, true);
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        epgSources.add(defaultLayout);
        for (EpgSource sourceToAdd : IPTVBoss.getEpgManger().getEpgSources()) {
            // Sources whose display name is "dummy", in any letter case, are left out of the copy
            // list.
            if (!sourceToAdd.getDisplayName().equalsIgnoreCase("dummy")) {
                epgSources.add(sourceToAdd);
            }
        }
        epgs.setItems(FXCollections.observableList(epgSources));
        // Picking an entry replaces all three layout lists with observable lists built from that
        // source's component lists for each section. A null selection leaves the lists as they
        // are.
        epgs.setOnAction(event -> {
            EpgSource selectedSource = epgs.getSelectionModel().getSelectedItem();
            if (selectedSource != null) {
                title.setItems(FXCollections.observableList(selectedSource.getComponents(EpgSections.TITLE)));
                description.setItems(FXCollections.observableList(selectedSource.getComponents(EpgSections.DESCRIPTION)));
                toRemove.setItems(FXCollections.observableList(selectedSource.getComponents(EpgSections.TO_REMOVE)));
            }
        });

        // Queued on the FX thread, so the selection runs after the constructor has built the
        // dialog. Its onAction handler then fills the three layout lists: when editing they come
        // from the source being edited, and otherwise from the Default layout.
        Platform.runLater(() -> {
            if (edit) {
                epgs.getSelectionModel().select(source);
            } else {
                epgs.getSelectionModel().select(defaultLayout);
            }
        });

        Label copyLayout = new Label(new TextFormatter().format("dialogs.copyLayout"));
        HBox copyLayoutBox = new HBox(copyLayout, epgs);
        copyLayoutBox.setAlignment(Pos.CENTER);
        copyLayoutBox.setSpacing(5);

        HBox autoCheckboxes = new HBox(autoMap);
        autoCheckboxes.setSpacing(25);


        final VBox box = new VBox(epgNameBox, epgLinkBox, colorPickerBox, autoCheckboxes, optionsBox, lookbackBox, templateLocationBox, epgLayoutLabelBox, layoutEditor, componentsListBox, copyLayoutBox);
        box.setSpacing(10);
        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(WindowBoundsUtil.wrapScrollable(mainContent));

        // Queued so the focus request runs once the dialog is actually showing.
        Platform.runLater(epgName::requestFocus);

        // Called when the dialog closes. It builds a source only when OK was pressed, and any
        // other button gives null, which makes showAndWait's result empty.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // The current items are copied into fresh ArrayLists before they are passed on.
                ArrayList<EpgComponent> titleOneArray = new ArrayList<>(title.getItems());
                ArrayList<EpgComponent> descriptionOneArray = new ArrayList<>(description.getItems());
                ArrayList<EpgComponent> toRemoveArray = new ArrayList<>(toRemove.getItems());
                // Decides whether the database record for a new source is marked as custom.
                boolean custom = sources.getSelectionModel().getSelectedItem().equalsIgnoreCase("custom");

                // For example, "All" keeps -1, and "7" becomes 7.
                int days = -1;
                if (!daysToKeep.getSelectionModel().getSelectedItem().equals("All")) {
                    days = Integer.parseInt(daysToKeep.getSelectionModel().getSelectedItem());
                }

                // The accepted range is 0 to 720 inclusive. "-5", "721" or "abc" all fall back to
                // 24, and "48" is kept.
                int previousHoursToKeep;
                try {
                    previousHoursToKeep = Integer.parseInt(previousHours.getText());
                    if (previousHoursToKeep < 0 || previousHoursToKeep > 720) {
                        previousHoursToKeep = 24;
                    }
                } catch (NumberFormatException ignored) {
                    previousHoursToKeep = 24;
                }

                // For example, "" or "0" for the maximum gives 3, and "25" for the hour gives 8.
                // Both values are computed even when limits are off or a provided source is
                // selected.
                int maximumDailySyncs = parseIntegerOrDefault(maxSyncs.getText(), 3, 1, Integer.MAX_VALUE);
                int earliestSyncHour = parseIntegerOrDefault(hourToStartSyncsText.getText(), 8, 0, 23);

                // Editing mutates the passed source in place and returns that same object. Saving
                // to the database and syncing happen after the dialog closes.
                if (edit) {
                    epgSource.setDisplayName(epgName.getText());
                    epgSource.setUrl(epgLink.getText());
                    epgSource.updateEpgLayout(EpgSections.TITLE, titleOneArray);
                    epgSource.updateEpgLayout(EpgSections.DESCRIPTION, descriptionOneArray);
                    epgSource.updateEpgLayout(EpgSections.TO_REMOVE, toRemoveArray);
                    epgSource.setOffset(offset.getSelectionModel().getSelectedItem());
                    epgSource.setColor(colorPicker.getValue().toString());
                    epgSource.setColorDark(colorPickerDark.getValue().toString());
                    epgSource.setDaysToKeep(days);
                    epgSource.setUseLogoTemplate(useLogoTemplate.isSelected());
                    epgSource.setTemplateLocation(templateLocation.getText());
                    epgSource.setPreviousHoursToKeep(previousHoursToKeep);
                    epgSource.setKeepCatchupData(includePreviousForCatchup.isSelected());
                    EpgSource currentSource = epgSource;
                    // Only custom sources carry sync limits, so an EpgSourceBoss skips this whole
                    // block.
                    if (currentSource instanceof EpgSourceCustom customSource) {
                        boolean limitsChanged = customSource.isSyncLimitsEnabled() != syncLimitsEnabled.isSelected();
                        // Toggling limits on or off, or changing the maximum, resets the daily
                        // sync count to 0. For example, going from 3 to 5 allowed syncs resets the
                        // count, while an unchanged setup keeps it.
                        if (limitsChanged || customSource.getMaximumDailySyncs() != maximumDailySyncs) {
                            customSource.setDailySyncCount(0);
                            customSource.setMaximumDailySyncs(maximumDailySyncs);
                        }
                        customSource.setSyncLimitsEnabled(syncLimitsEnabled.isSelected());

                        if (customSource.getEarliestSyncTimeHour() != earliestSyncHour) {
                            customSource.setEarliestSyncTimeHour(earliestSyncHour);
                        }
                    }

                    return source;
                } else {
                    // Adding hands creation to the database, with each layout turned into strings
                    // by the EPG manager. The source it returns becomes the dialog result.
                    return IPTVBoss.getDatabase().addNewEpgSource(epgName.getText(), epgLink.getText(), "", IPTVBoss.getEpgManger().getStringEpgComponents(titleOneArray), IPTVBoss.getEpgManger().getStringEpgComponents(descriptionOneArray), IPTVBoss.getEpgManger().getStringEpgComponents(toRemoveArray), -1, custom, "", offset.getSelectionModel().getSelectedItem(), colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), days, useLogoTemplate.isSelected(), templateLocation.getText(), syncLimitsEnabled.isSelected(), maximumDailySyncs, earliestSyncHour, 0, previousHoursToKeep, includePreviousForCatchup.isSelected());
                }
            }
            return null;
        });

        // An action filter on OK runs before the dialog closes. Consuming the event keeps the
        // dialog open, and isValid returns true when a field is invalid.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (isValid(sources, epgName, epgLink, syncLimitsEnabled, maxSyncs, hourToStartSyncsText)) {
                event.consume();
            }
        });

        // Layout editing is locked for non-pro users, so they keep whatever layout the deferred
        // combo selection loads.
        if (!IPTVBoss.getBossAuthorization().isProMember()) {
            epgLayoutLabel.setText("\uD83D\uDD12 " + new TextFormatter().format("dialogs.epgLayout"));
            layoutEditor.setDisable(true);
            componentsListBox.setDisable(true);
            copyLayoutBox.setDisable(true);
        }

        // Blocks until the user closes the dialog. The result is empty on Cancel or when the
        // window is closed.
        Optional<EpgSource> result = dialog.showAndWait();

        result.ifPresent(newSource -> {
            if (edit) {
                // Saving and syncing run inside ProgressWait, which shows a syncing message and an
                // error text. The list refresh is posted with Platform.runLater so that it runs on
                // the FX thread.
                Runnable runnable = () -> {
                    IPTVBoss.getDatabase().updateEpgSource(newSource);
                    newSource.sync();

                    Platform.runLater(() -> {
                        IPTVBoss.getSourceGUIPane().updateEpgListView(newSource);
                        IPTVBoss.getSourceGUIPane().update();
                    });
                };
                new ProgressWait(null, runnable, new TextFormatter().setVariable("epg", newSource.getDisplayName()).format("epg.syncing2"), new TextFormatter().format("errors.syncingEpgError"));
            } else {
                // A new source is registered with the EPG manager together with the auto-map
                // choice.
                IPTVBoss.getEpgManger().addEpgSource(newSource, autoMap.isSelected());
            }
        });
    }

    /**
     * Returns false and adds the "error" style class when the text is blank after trimming.
     * Otherwise it removes every "error" entry and returns true. The contains check keeps at most
     * one entry.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().isEmpty()) {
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
     * The result is inverted: this returns true when something is invalid, which is what the OK
     * filter needs to consume the click. The name must never be blank. For Custom, the link must
     * also be non-blank, and with limits on, both limit fields must hold integers in range.
     */
    private boolean isValid(ComboBox<String> sourceType, TextField epgName, TextField epgLink, CheckBox syncLimitsEnabled, TextField maxSyncs, TextField hourToStartSyncs) {
        boolean result = validate(epgName);

        // validate is still called even when the name has already failed, so every bad field gets
        // styled in the same pass.
        if (sourceType.getSelectionModel().getSelectedItem().equalsIgnoreCase("Custom") && !validate(epgLink)) {
            result = false;
        }

        if (sourceType.getSelectionModel().getSelectedItem().equalsIgnoreCase("Custom") && syncLimitsEnabled.isSelected()) {
            // Unlike &&, &= calls both methods every time, so both limit fields are restyled even
            // after the first one fails.
            result &= validateInteger(maxSyncs, 1, Integer.MAX_VALUE);
            result &= validateInteger(hourToStartSyncs, 0, 23);
        }

        return !result;
    }

    /**
     * Integer.parseInt rejects surrounding spaces, decimals and values beyond the int range, so
     * all of those are invalid. For example, "24" with the range 0 to 23 fails and gets the error
     * class.
     */
    private boolean validateInteger(TextField textField, int minimum, int maximum) {
        boolean valid;
        try {
            int value = Integer.parseInt(textField.getText());
            valid = value >= minimum && value <= maximum;
        } catch (NumberFormatException exception) {
            valid = false;
        }

        ObservableList<String> styleClass = textField.getStyleClass();
        if (valid) {
            styleClass.removeAll(Collections.singleton("error"));
        } else if (!styleClass.contains("error")) {
            styleClass.add("error");
        }

        return valid;
    }

    /**
     * Uses the same range rule as validateInteger but does no styling. For example, ("0", 3, 1,
     * MAX_VALUE) returns 3 and ("5", 3, 1, MAX_VALUE) returns 5.
     */
    private int parseIntegerOrDefault(String value, int defaultValue, int minimum, int maximum) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= minimum && parsed <= maximum ? parsed : defaultValue;
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    /**
     * Turns one layout list into a drop target for palette components, and makes a right-click
     * delete its selected entry.
     */
    private void setupListView(final ListView<EpgComponent> listView) {
        listView.setCellFactory(param -> new EpgComponentCell());
        listView.setMaxWidth(200);
        listView.setMaxHeight(275);

        // Uses the same "EpgComponents" format id that setupComponent writes to, so drops read
        // exactly what drags put on the dragboard.
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");

        // Set drag and drop
        listView.setOnDragOver(event -> {
            // Data is dragged over the target
            if (event.getGestureSource() != listView && listView.getItems().isEmpty()) {
                // Accept it only if it is not dragged from the same node,
                // the list is empty and it carries epg components
                if (event.getDragboard().getContent(epgComponents) != null) {
                    // Allow for move
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }
            // The event is consumed whether or not the transfer was accepted.
            event.consume();
        });
        listView.setOnDragEntered(event -> {
            // The drag-and-drop gesture entered the target
            if (event.getGestureSource() != listView && listView.getItems().isEmpty()) {
                // Show to the user that it is an actual gesture target
                // only if it is not dragged from the same node
                // and if it carries epg components
                if (event.getDragboard().getContent(epgComponents) != null) {
                    // Dims the list while a valid drag is over it, and the drag-exited handler
                    // brings the opacity back to 1.
                    listView.setOpacity(0.3);
                }
            }
        });
        // There is no empty-list check here, so the opacity is also restored on a list that has
        // just taken a drop.
        listView.setOnDragExited(event -> {
            if (event.getGestureSource() != listView) {
                if (event.getDragboard().getContent(epgComponents) != null) {
                    listView.setOpacity(1);
                }
            }
        });

        // Only an empty list takes content: the payload replaces its items. A drop onto a list
        // that already has items changes nothing but still reports success.
        listView.setOnDragDropped(event -> {
            // Data was dropped
            // if there are epg components on the dragboard, read and use them
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.getContent(epgComponents) != null) {
                ObservableList<EpgComponent> items = listView.getItems();

                if (items.isEmpty()) {
                    Object content = db.getContent(epgComponents);
                    List<EpgComponent> compsToAdd;
                    if (content instanceof List<?>) {
                        // Keeps only EpgComponent elements, so a payload element of any other type
                        // never reaches the list. A payload that is not a List gives an empty
                        // list.
                        compsToAdd = ((List<?>) content).stream().filter(EpgComponent.class::isInstance).map(EpgComponent.class::cast).collect(Collectors.toList());
                    } else {
                        compsToAdd = new ArrayList<>();
                    }

                    if (items.isEmpty()) {
                        listView.setItems(FXCollections.observableList(compsToAdd));
                    } else {
                        for (EpgComponent comp : compsToAdd) {
                            // Components already in the list are skipped, except NEXT_LINE, which
                            // may appear more than once.
                            if (listView.getItems().contains(comp)) {
                                if (!comp.equals(EpgComponent.NEXT_LINE)) {
                                    continue;
                                }
                            }
                            listView.getItems().add(comp);
                        }
                    }
                }

                // Clearing the selection means a later right-click cannot remove an entry that was
                // selected before the drop.
                listView.refresh();
                listView.getSelectionModel().clearSelection();
                success = true;

            }
            // Let the source know whether the components were successfully
            // transferred and used
            event.setDropCompleted(success);
        });

        listView.setOnDragDone(DragEvent::consume);

        // A right-click removes the currently selected item, not the one under the pointer. With
        // no selection the index is -1, so nothing is removed.
        listView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                int index = listView.getSelectionModel().getSelectedIndex();
                if (index < 0 || index >= listView.getItems().size()) {
                    return;
                } else {
                    listView.getItems().remove(index);
                }
                listView.refresh();
                listView.getSelectionModel().clearSelection();


            }
        });
    }

    /**
     * Makes a palette label a drag source that carries a one-element list holding the component it
     * names, plus the label's toString under the "ListView" format. EpgComponent.valueOf throws
     * IllegalArgumentException if the text is not a constant's name.
     */
    private void setupComponent(Text title) {
        title.setId("defaulttext");
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listView = DataFormat.lookupMimeType("ListView");
        title.setOnDragDetected(event -> {
            ArrayList<EpgComponent> compsToMove = new ArrayList<>();
            compsToMove.add(EpgComponent.valueOf(title.getText()));

            // MOVE is requested, but the label stays in the palette because nothing removes it
            // when the drag finishes.
            Dragboard dragboard = title.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(epgComponents, compsToMove);
            content.put(listView, title.toString());
            dragboard.setContent(content);
        });

    }

}
