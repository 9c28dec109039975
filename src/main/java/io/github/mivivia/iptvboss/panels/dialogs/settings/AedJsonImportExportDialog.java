/*
 * Static JavaFX helpers that move AED channels and AED defaults between the application and JSON
 * files. Exporting defaults writes one file. Bulk export first shows an options dialog, then
 * writes either one bundle file or one file per AED into a chosen directory. Import has two
 * phases. First, on the calling thread, each chosen file is read, the user is asked about any
 * defaults, and every AED is planned against the DUMMY source, with output IDs reserved and
 * conflicts prompted. Then a ProgressWait runnable saves the defaults, applies the plan, remaps
 * fallback IDs and refreshes assigned channels, and Platform.runLater shows the summary. One
 * ImportReport collects the tallies across both phases.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedJsonService;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class AedJsonImportExportDialog {

    /**
     * The private constructor leaves the class as a holder of static methods only.
     */
    private AedJsonImportExportDialog() {
    }

    /**
     * Exports whatever defaults are currently stored, as loaded by AedDefaultsService.
     */
    public static void exportDefaults(Window owner) {
        exportDefaults(owner, AedDefaultsService.loadDefaults());
    }

    /**
     * Cancelling the save dialog returns without writing anything. An IOException is shown in an
     * error alert rather than thrown, so callers never see a failure.
     */
    public static void exportDefaults(Window owner, AedDefaultsService.Defaults defaults) {
        FileChooser fileChooser = jsonFileChooser("Export AED Defaults");
        fileChooser.setInitialFileName("aed-defaults.json");
        File file = fileChooser.showSaveDialog(resolveOwner(owner));
        if (file == null) {
            return;
        }
        // A chosen name without the extension gets one added, so "backup" is written as
        // "backup.json" in the same folder.
        file = ensureJsonExtension(file);
        try {
            AedJsonService.writeDefaults(file, defaults);
            showInfo("AED Defaults Exported", "Exported AED defaults to:\n" + file.getAbsolutePath(), owner);
        } catch (IOException e) {
            showFileError("Defaults Export Failed", "export AED defaults", file, e, owner);
        }
    }

    /**
     * Returns true only when the file was read and saved, and false on cancel or read failure.
     * saveDefaults runs only after readDefaults returns, so a failed read leaves the current
     * defaults unchanged.
     */
    public static boolean importDefaults(Window owner) {
        FileChooser fileChooser = jsonFileChooser("Import AED Defaults");
        File file = fileChooser.showOpenDialog(resolveOwner(owner));
        if (file == null) {
            return false;
        }
        try {
            AedDefaultsService.saveDefaults(AedJsonService.readDefaults(file));
            showInfo("AED Defaults Imported", "Imported AED defaults from:\n" + file.getAbsolutePath(), owner);
            return true;
        } catch (IOException e) {
            showFileError("Defaults Import Failed", "import AED defaults", file, e, owner);
            return false;
        }
    }

    /**
     * Offers every AED known to the EPG manager, and the user picks a subset in the dialog.
     */
    public static void exportBulkAeds(Window owner) {
        List<EpgAdvancedDummyChannel> sortedAeds = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
        sortedAeds.sort(Comparator.comparing(AedJsonImportExportDialog::getAedLabel, String.CASE_INSENSITIVE_ORDER));
        // When there are no AEDs, an info message is shown and no dialog opens.
        if (sortedAeds.isEmpty()) {
            showInfo("No AEDs", "There are no AEDs to export.", owner);
            return;
        }

        showBulkExportDialog(owner, sortedAeds, true);
    }

    /**
     * Exports a fixed set chosen by the caller. A null collection becomes an empty list and leads
     * to the "No AEDs" message. Null entries are filtered out, and duplicates are removed by
     * equals.
     */
    public static void exportBulkAeds(Window owner, Collection<EpgAdvancedDummyChannel> selectedAeds) {
        List<EpgAdvancedDummyChannel> sortedAeds = selectedAeds == null
                ? new ArrayList<>()
                : selectedAeds.stream()
                        .filter(Objects::nonNull)
                        .distinct()
                        .toList();
        // Stream.toList returns an unmodifiable list, so it is copied into an ArrayList before
        // sorting in place.
        sortedAeds = new ArrayList<>(sortedAeds);
        sortedAeds.sort(Comparator.comparing(AedJsonImportExportDialog::getAedLabel, String.CASE_INSENSITIVE_ORDER));
        if (sortedAeds.isEmpty()) {
            showInfo("No AEDs", "There are no AEDs to export.", owner);
            return;
        }

        showBulkExportDialog(owner, sortedAeds, false);
    }

    /**
     * With allowSelection true, the dialog shows a searchable multi-select combo box with Select
     * All and Clear buttons. With it false, a read-only label lists the fixed AEDs. Export yields
     * a BulkExportOptions, and any other close yields nothing.
     */
    private static void showBulkExportDialog(Window owner, List<EpgAdvancedDummyChannel> availableAeds, boolean allowSelection) {
        Dialog<BulkExportOptions> dialog = new Dialog<>();
        themeDialog(dialog, owner);
        dialog.setTitle("Bulk Export AEDs");

        MultiSelectComboBox<EpgAdvancedDummyChannel> aedSelector = null;
        Node selectionContent;
        if (allowSelection) {
            aedSelector = new MultiSelectComboBox<>(440);
            aedSelector.setItems(FXCollections.observableArrayList(availableAeds));
            aedSelector.setItemLabelProvider(AedJsonImportExportDialog::getAedLabel);
            aedSelector.setSearchPromptText("Filter AEDs...");
            aedSelector.setCollapsedMaxWidth(Double.MAX_VALUE);

            Button selectAll = new Button("Select All");
            // aedSelector is assigned twice, so it is not effectively final; the lambdas need this
            // final copy.
            MultiSelectComboBox<EpgAdvancedDummyChannel> finalAedSelector = aedSelector;
            selectAll.setOnAction(event -> finalAedSelector.setItemsAsSelected(finalAedSelector.getItems()));

            Button clear = new Button("Clear");
            clear.setOnAction(event -> finalAedSelector.clearSelection());

            HBox selectionControls = new HBox(aedSelector, spacer(), selectAll, clear);
            selectionControls.setSpacing(10);
            selectionControls.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(aedSelector, Priority.ALWAYS);
            selectionContent = selectionControls;
        } else {
            Label selectionLabel = new Label("Selected AEDs: " + availableAeds.size()
                    + "\n"
                    + availableAeds.stream().map(AedJsonImportExportDialog::getAedLabel).collect(Collectors.joining(", ")));
            selectionLabel.setWrapText(true);
            selectionContent = selectionLabel;
        }
        // This is the final reference used by the event filter and the result converter. It is
        // null when allowSelection is false, and both only read it when allowSelection is true.
        MultiSelectComboBox<EpgAdvancedDummyChannel> selectedSelector = aedSelector;

        ToggleGroup exportMode = new ToggleGroup();
        RadioButton combinedFile = new RadioButton("Combined JSON file");
        combinedFile.setToggleGroup(exportMode);
        // Combined is the default mode. Both radio buttons share one ToggleGroup, so
        // combinedFile.isSelected() alone decides the mode.
        combinedFile.setSelected(true);

        RadioButton individualFiles = new RadioButton("Individual JSON files");
        individualFiles.setToggleGroup(exportMode);

        CheckBox includeDefaults = new CheckBox("Include AED defaults");
        includeDefaults.setSelected(false);

        VBox exportOptions = new VBox(combinedFile, individualFiles, includeDefaults);
        exportOptions.setSpacing(8);

        VBox content = new VBox(
                createSection(allowSelection ? "AED Selection" : "Selected AEDs", selectionContent),
                createSection("Export Options", exportOptions)
        );
        content.setSpacing(12);

        dialog.getDialogPane().setContent(WindowBoundsUtil.wrapScrollable(content));
        dialog.getDialogPane().setPrefWidth(720);
        dialog.getDialogPane().setPrefHeight(420);

        ButtonType exportButtonType = new ButtonType("Export");
        dialog.getDialogPane().getButtonTypes().addAll(exportButtonType, ButtonType.CANCEL);

        Button exportButton = (Button) dialog.getDialogPane().lookupButton(exportButtonType);
        if (allowSelection) {
            // Consuming the ACTION event keeps the dialog open when nothing is selected, so the
            // result converter never runs with an empty selection.
            exportButton.addEventFilter(ActionEvent.ACTION, event -> {
                if (selectedSelector.getSelectedItems().isEmpty()) {
                    event.consume();
                    showInfo("No AEDs Selected", "Select at least one AED to export.", owner);
                }
            });
        }

        // Any button other than Export, including Cancel or closing the window, returns null.
        // showAndWait is then empty and nothing is exported. The selection is copied into a new
        // list so that the options do not depend on the selector afterwards.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != exportButtonType) {
                return null;
            }
            return new BulkExportOptions(
                    allowSelection ? new ArrayList<>(selectedSelector.getSelectedItems()) : new ArrayList<>(availableAeds),
                    combinedFile.isSelected(),
                    includeDefaults.isSelected()
            );
        });

        // doBulkExport runs only when the converter produced options.
        dialog.showAndWait().ifPresent(options -> doBulkExport(options, owner));
    }

    public static void importBulkAeds(Window owner) {
        importBulkAeds(owner, null);
    }

    /**
     * onComplete runs only after the apply phase, once the summary alert has been closed. It is
     * not called when the DUMMY source is missing, the file picker is cancelled, the defaults
     * prompt is cancelled, or there is nothing to apply.
     */
    public static void importBulkAeds(Window owner, Runnable onComplete) {
        EpgSource dummySource = getDummySource(owner);
        if (dummySource == null) {
            return;
        }

        FileChooser fileChooser = jsonFileChooser("Import AED(s)");
        List<File> files = fileChooser.showOpenMultipleDialog(resolveOwner(owner));
        if (files == null || files.isEmpty()) {
            return;
        }

        // These objects are shared across all chosen files. reservedOutputIds stops two imported
        // AEDs, even from different files, from claiming the same output ID. conflictPolicy
        // carries a "do this for all conflicts" answer from one file to the next.
        ImportReport report = new ImportReport();
        List<AedDefaultsService.Defaults> defaultsToApply = new ArrayList<>();
        List<PlannedImport> plannedImports = new ArrayList<>();
        Set<String> reservedOutputIds = new LinkedHashSet<>();
        ConflictPolicy conflictPolicy = new ConflictPolicy();

        for (File file : files) {
            AedJsonService.AedJsonDocument document;
            try {
                document = AedJsonService.readDocument(file);
            } catch (IOException e) {
                // An unreadable file is recorded and skipped, and the remaining files are still
                // processed.
                report.fileFailures.add(file.getName() + ": " + e.getMessage());
                continue;
            }

            if (document.defaultsPresent()) {
                ButtonType apply = new ButtonType("Apply Defaults");
                ButtonType skip = new ButtonType("Skip Defaults");
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                themeAlert(alert, owner);
                alert.setTitle("AED Defaults Found");
                alert.setHeaderText(null);
                alert.setContentText("The file \"" + file.getName() + "\" contains AED defaults. Replace your current AED defaults?");
                alert.getButtonTypes().setAll(apply, skip, ButtonType.CANCEL);
                // Closing the alert without choosing counts as Cancel.
                ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
                // Cancel aborts the whole import, including plans built from earlier files.
                // Nothing has been saved or added to the source yet, because all changes to the
                // source and defaults happen in the runnable below.
                if (choice == ButtonType.CANCEL) {
                    return;
                }
                if (choice == apply) {
                    // Defaults are collected in file order and later saved in that order. Each
                    // save adds one to defaultsImported.
                    defaultsToApply.add(document.defaults());
                }
            }

            if (!document.aeds().isEmpty()) {
                plannedImports.addAll(planImports(dummySource, document.aeds(), report, owner, reservedOutputIds, conflictPolicy));
            }
        }

        // With nothing to apply, the summary is still shown so that unreadable files and skipped
        // AEDs are reported.
        if (plannedImports.isEmpty() && defaultsToApply.isEmpty()) {
            showImportSummary(report, owner);
            return;
        }

        // Every change to the source and defaults happens inside this runnable, which is handed to
        // ProgressWait.
        Runnable runnable = () -> {
            for (AedDefaultsService.Defaults defaults : defaultsToApply) {
                AedDefaultsService.saveDefaults(defaults);
                report.defaultsImported++;
            }
            applyPlannedImports(dummySource, plannedImports, report, owner, onComplete);
        };
        new ProgressWait(null, runnable, "Importing AEDs", "Error Importing AEDs");
    }

    /**
     * Combined mode writes one bundle to the chosen file. Individual mode writes each AED to its
     * own file in the chosen directory, plus aed-defaults.json when requested. Cancelling either
     * chooser returns silently.
     */
    private static void doBulkExport(BulkExportOptions options, Window owner) {
        try {
            if (options.combinedFile) {
                FileChooser fileChooser = jsonFileChooser("Export AED Bundle");
                fileChooser.setInitialFileName("aed-bundle.json");
                File file = fileChooser.showSaveDialog(resolveOwner(owner));
                if (file == null) {
                    return;
                }
                file = ensureJsonExtension(file);
                // Passes null for defaults when they are not included, so the bundle is written
                // without them.
                AedJsonService.writeBundle(file, options.selectedAeds, options.includeDefaults ? AedDefaultsService.loadDefaults() : null);
                showInfo("AEDs Exported", "Exported " + options.selectedAeds.size() + " AED(s) to:\n" + file.getAbsolutePath(), owner);
                return;
            }

            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Export AED Files");
            directoryChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
            File directory = directoryChooser.showDialog(resolveOwner(owner));
            if (directory == null) {
                return;
            }

            for (EpgAdvancedDummyChannel channel : options.selectedAeds) {
                // The file name comes from sanitizeFileName, so the output ID "ESPN: 1" is written
                // as "ESPN__1.json".
                File file = new File(directory, sanitizeFileName(channel.getOutputId()) + ".json");
                AedJsonService.writeAed(file, channel);
            }
            if (options.includeDefaults) {
                // The first IOException ends the loop. Files written before it stay on disk.
                AedJsonService.writeDefaults(new File(directory, "aed-defaults.json"), AedDefaultsService.loadDefaults());
            }
            showInfo("AEDs Exported", "Exported " + options.selectedAeds.size() + " AED file(s) to:\n" + directory.getAbsolutePath(), owner);
        } catch (IOException e) {
            // The failing file is not known here, so the alert shows "(unknown file)".
            showFileError("AED Export Failed", "export AED JSON", null, e, owner);
        }
    }

    /**
     * Each imported AED has its sports and leagues sanitized, then gets a plan. A free output ID
     * is added as is. A clash with an existing AED is resolved by the remembered choice, or else
     * by a prompt offering replace, copy or skip. A clash with a channel that is not an AED, or
     * with an ID already reserved by an earlier import, is copied under a new ID without
     * prompting.
     */
    private static List<PlannedImport> planImports(EpgSource dummySource, List<EpgAdvancedDummyChannel> importedAeds,
                                                   ImportReport report, Window owner, Set<String> reservedOutputIds,
                                                   ConflictPolicy conflictPolicy) {
        List<PlannedImport> plannedImports = new ArrayList<>();
        for (EpgAdvancedDummyChannel imported : importedAeds) {
            sanitizeImportedSports(imported, report);
            String requestedOutputId = imported.getOutputId();
            EpgChannel existing = dummySource.getEgpChannelFromOutputId(requestedOutputId);
            // For example, if two files both hold "nfl" and the source has no "nfl", the first
            // import keeps "nfl" and the second reaches the copy path below as "nfl-copy".
            if (existing == null && !reservedOutputIds.contains(requestedOutputId)) {
                reservedOutputIds.add(requestedOutputId);
                plannedImports.add(new PlannedImport(imported, null, requestedOutputId, false));
                continue;
            }

            if (existing instanceof EpgAdvancedDummyChannel existingAed) {
                ConflictAction action = conflictPolicy.applyToAllConflicts;
                if (action == null) {
                    ConflictChoice choice = promptConflict(requestedOutputId, owner);
                    action = choice.action;
                    // Only Replace or Copy can be remembered. A Cancel choice always carries
                    // applyToAll false.
                    if (choice.applyToAll && action != ConflictAction.CANCEL) {
                        conflictPolicy.applyToAllConflicts = action;
                    }
                }
                // Cancel skips only this AED, and planning continues with the next one.
                if (action == ConflictAction.CANCEL) {
                    report.skipped++;
                    continue;
                }
                if (action == ConflictAction.REPLACE) {
                    // Replace keeps the existing channel object and its output ID, and copies the
                    // imported settings onto it later.
                    plannedImports.add(new PlannedImport(imported, existingAed, requestedOutputId, true));
                    continue;
                }

                // The copy gets a fresh ID, which is reserved at once so later imports cannot take
                // it.
                String copiedOutputId = createUniqueOutputId(dummySource, requestedOutputId, reservedOutputIds);
                reservedOutputIds.add(copiedOutputId);
                plannedImports.add(new PlannedImport(imported, null, copiedOutputId, false));
                report.copied++;
                continue;
            }

            String copiedOutputId = createUniqueOutputId(dummySource, requestedOutputId, reservedOutputIds);
            reservedOutputIds.add(copiedOutputId);
            report.copied++;
            plannedImports.add(new PlannedImport(imported, null, copiedOutputId, false));
        }
        return plannedImports;
    }

    /**
     * Applies the plan in order, then remaps fallback IDs, then refreshes assigned channels. It
     * finishes on the JavaFX thread with the summary and the completion callback.
     */
    private static void applyPlannedImports(EpgSource dummySource, List<PlannedImport> plannedImports, ImportReport report,
                                            Window owner, Runnable onComplete) {
        Map<String, String> copiedOutputIds = new LinkedHashMap<>();
        List<EpgAdvancedDummyChannel> affectedChannels = new ArrayList<>();
        for (PlannedImport plannedImport : plannedImports) {
            if (plannedImport.replaceExisting) {
                EpgAdvancedDummyChannel existing = plannedImport.existing;
                // A replaced AED keeps its identity. Only its behavior fields are overwritten, and
                // its settingsUpdated time is set to now.
                AedJsonService.copyBehaviorFields(plannedImport.imported, existing);
                existing.setSettingsUpdated(System.currentTimeMillis());
                dummySource.updateEpgChannel(existing);
                affectedChannels.add(existing);
                report.replaced++;
            } else {
                // New AEDs are built from the imported data with the planned output ID and the
                // DUMMY source's ID.
                EpgAdvancedDummyChannel imported = AedJsonService.copyForImport(
                        plannedImport.imported,
                        plannedImport.outputId,
                        dummySource.getSourceid()
                );
                dummySource.addEpgChannel(imported);
                affectedChannels.add(imported);
                // A differing output ID means the AED was renamed, so the old-to-new pair is
                // recorded. Copies were already counted during planning, so only unchanged IDs
                // count as added.
                if (!plannedImport.imported.getOutputId().equals(plannedImport.outputId)) {
                    copiedOutputIds.put(plannedImport.imported.getOutputId(), plannedImport.outputId);
                } else {
                    report.added++;
                }
            }
        }

        // This runs after every add so the rename map is complete. Any affected channel, replaced
        // ones included, whose fallback points at a renamed import's original ID is pointed at the
        // copy. For example, if "nfl" became "nfl-copy", an AED imported with fallback "nfl" gets
        // fallback "nfl-copy".
        if (!copiedOutputIds.isEmpty()) {
            for (EpgAdvancedDummyChannel channel : affectedChannels) {
                String remappedFallbackId = copiedOutputIds.get(channel.getFallBackId());
                if (remappedFallbackId != null) {
                    channel.setFallBackId(remappedFallbackId);
                    dummySource.updateEpgChannel(channel);
                }
            }
        }

        // Each affected channel is refreshed. A failure is recorded and the loop continues.
        for (EpgAdvancedDummyChannel channel : affectedChannels) {
            AedAssignedChannelRefreshService.RefreshResult refreshResult = AedAssignedChannelRefreshService.refreshAssignedChannels(channel);
            if (!refreshResult.isSuccess()) {
                report.refreshFailures.add(channel.getOutputId() + " (" + refreshResult.failures().size() + " refresh failure(s))");
            }
        }

        // UI work runs on the JavaFX thread. Because showInfo waits for its alert to close,
        // onComplete runs only after the user dismisses the summary.
        Platform.runLater(() -> {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            }
            showImportSummary(report, owner);
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    /**
     * Keeps only sports IDs that resolve to a known sport, and leagues that resolve and whose
     * sport survived. For example, sports "espn_plus,bogus" become "s:espn_plus" when that sport
     * exists, and "bogus" is reported as dropped. An empty result is stored as null. With no valid
     * league, all name and location matching flags and fuzzy matching are switched off.
     */
    private static void sanitizeImportedSports(EpgAdvancedDummyChannel channel, ImportReport report) {
        LinkedHashSet<String> validSports = new LinkedHashSet<>();
        for (String sportId : splitIds(channel.getSportsIds())) {
            String normalizedSportId = normalizeSportId(sportId);
            if (isValidSport(normalizedSportId)) {
                validSports.add(normalizedSportId);
            } else {
                report.droppedSports.add(channel.getOutputId() + ": " + sportId);
            }
        }
        // The LinkedHashSet keeps the first-seen order and drops duplicates.
        channel.setSportsIds(validSports.isEmpty() ? null : String.join(",", validSports));

        LinkedHashSet<String> validLeagues = new LinkedHashSet<>();
        for (String leagueId : BossSportUtils.getLeaguesAsList(channel.getLeagueIds())) {
            BossLeague league = getLeague(leagueId);
            if (league != null && validSports.contains(league.sportUid())) {
                // Stores the uid returned by the lookup, not the raw text from the file.
                validLeagues.add(league.uid());
            } else {
                report.droppedLeagues.add(channel.getOutputId() + ": " + leagueId);
            }
        }
        channel.setLeagueIds(validLeagues.isEmpty() ? null : String.join(",", validLeagues));
        if (validLeagues.isEmpty()) {
            channel.setMatchByDisplayName(false);
            channel.setMatchByName(false);
            channel.setMatchByLocation(false);
            channel.setMatchByAbbreviation(false);
            channel.setUseFuzzyMatching(false);
        }
    }

    /**
     * Null or blank input gives an empty list. Pieces are trimmed and blank ones dropped, so " a,
     * ,b" gives ["a", "b"].
     */
    private static List<String> splitIds(String ids) {
        if (ids == null || ids.isBlank()) {
            return List.of();
        }
        ArrayList<String> values = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id != null && !id.isBlank()) {
                values.add(id.trim());
            }
        }
        return values;
    }

    /**
     * A bare "espn_plus", in any case, is mapped to "s:espn_plus" only when that sport exists.
     * Otherwise the ID is returned unchanged and validated as it is.
     */
    private static String normalizeSportId(String sportId) {
        if ("espn_plus".equalsIgnoreCase(sportId) && isValidSport("s:espn_plus")) {
            return "s:espn_plus";
        }
        return sportId;
    }

    /**
     * Returns false for null or blank IDs, when no EPG manager is available, and when the lookup
     * returns null.
     */
    private static boolean isValidSport(String sportId) {
        if (sportId == null || sportId.isBlank() || IPTVBoss.getEpgManger() == null) {
            return false;
        }
        BossSport sport = IPTVBoss.getEpgManger().getBossSportFromUid(sportId);
        return sport != null;
    }

    private static BossLeague getLeague(String leagueId) {
        if (leagueId == null || leagueId.isBlank() || IPTVBoss.getEpgManger() == null) {
            return null;
        }
        return IPTVBoss.getEpgManger().getBossLeagueFromUid(leagueId);
    }

    /**
     * Replace and Copy carry the checkbox state. Cancel or closing the dialog gives CANCEL, with
     * applyToAll false.
     */
    private static ConflictChoice promptConflict(String outputId, Window owner) {
        Dialog<ConflictChoice> dialog = new Dialog<>();
        themeDialog(dialog, owner);
        dialog.setTitle("AED Already Exists");

        CheckBox applyToAll = new CheckBox("Do this for all conflicts");
        VBox content = new VBox(new Label("An AED with output ID \"" + outputId + "\" already exists."), applyToAll);
        content.setSpacing(12);
        content.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(content);

        ButtonType replace = new ButtonType("Replace");
        ButtonType copy = new ButtonType("Copy");
        dialog.getDialogPane().getButtonTypes().addAll(replace, copy, ButtonType.CANCEL);
        dialog.setResultConverter(buttonType -> {
            if (buttonType == replace) {
                return new ConflictChoice(ConflictAction.REPLACE, applyToAll.isSelected());
            }
            if (buttonType == copy) {
                return new ConflictChoice(ConflictAction.COPY, applyToAll.isSelected());
            }
            return new ConflictChoice(ConflictAction.CANCEL, false);
        });
        return dialog.showAndWait().orElse(new ConflictChoice(ConflictAction.CANCEL, false));
    }

    /**
     * Tries "<base>-copy", then "<base>-copy-2", "<base>-copy-3" and so on. Each candidate is
     * checked against the DUMMY source, the reserved set, and database EPG ID keys when a database
     * exists. For example, if "nfl-copy" is reserved, "nfl" gives "nfl-copy-2". A null or blank
     * request uses the base "aed". Callers must reserve the result themselves.
     */
    private static String createUniqueOutputId(EpgSource dummySource, String requestedOutputId, Set<String> reservedOutputIds) {
        String base = requestedOutputId == null || requestedOutputId.isBlank() ? "aed" : requestedOutputId;
        String candidate = base + "-copy";
        int suffix = 2;
        while (dummySource.getEgpChannelFromOutputId(candidate) != null
                || reservedOutputIds.contains(candidate)
                || (IPTVBoss.getDatabase() != null && IPTVBoss.getDatabase().hasEpgidKey(candidate))) {
            candidate = base + "-copy-" + suffix;
            suffix++;
        }
        return candidate;
    }

    /**
     * Looks the source up by the name "DUMMY". When it is missing, the user is told and null is
     * returned, which callers treat as a reason to stop.
     */
    private static EpgSource getDummySource(Window owner) {
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource == null) {
            showInfo("Missing Dummy EPG Source", "Unable to import/export AEDs because the DUMMY source could not be found.", owner);
            return null;
        }
        return dummySource;
    }

    /**
     * Starts in the application's main folder and filters for *.json.
     */
    private static FileChooser jsonFileChooser(String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files (*.json)", "*.json"));
        return fileChooser;
    }

    /**
     * The check ignores case, so "A.JSON" is kept as it is.
     */
    private static File ensureJsonExtension(File file) {
        if (file.getName().toLowerCase().endsWith(".json")) {
            return file;
        }
        return new File(file.getParentFile(), file.getName() + ".json");
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with "_". Null
     * or empty input gives "aed".
     */
    private static String sanitizeFileName(String value) {
        String sanitized = value == null ? "aed" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitized.isBlank() ? "aed" : sanitized;
    }

    /**
     * Produces "outputId  [originalId]", which is used for sorting and display. A null channel
     * gives "" so the comparator does not fail.
     */
    private static String getAedLabel(EpgAdvancedDummyChannel channel) {
        if (channel == null) {
            return "";
        }
        return channel.getOutputId() + "  [" + channel.getOriginalId() + "]";
    }

    /**
     * Wraps the given nodes under a styled title label inside a rounded, bordered box.
     */
    private static VBox createSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox section = new VBox(titleLabel);
        section.getChildren().addAll(children);
        section.setSpacing(10);
        section.setPadding(new Insets(12));
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return section;
    }

    /**
     * The spacer grows to take the free width, pushing the buttons to the right of the selector.
     */
    private static Region spacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * The four counts are always shown. Each list of problems appears only when it is not empty,
     * capped by limitLines.
     */
    private static void showImportSummary(ImportReport report, Window owner) {
        StringBuilder summary = new StringBuilder();
        if (report.defaultsImported > 0) {
            summary.append("Imported AED defaults from ").append(report.defaultsImported).append(" file(s).\n");
        }
        summary.append("Added: ").append(report.added)
                .append("\nReplaced: ").append(report.replaced)
                .append("\nCopied: ").append(report.copied)
                .append("\nSkipped: ").append(report.skipped);

        if (!report.fileFailures.isEmpty()) {
            summary.append("\n\nSkipped unreadable files:\n").append(limitLines(report.fileFailures));
        }
        if (!report.droppedSports.isEmpty()) {
            summary.append("\n\nDropped invalid sports IDs:\n").append(limitLines(report.droppedSports));
        }
        if (!report.droppedLeagues.isEmpty()) {
            summary.append("\n\nDropped invalid league IDs:\n").append(limitLines(report.droppedLeagues));
        }
        if (!report.refreshFailures.isEmpty()) {
            summary.append("\n\nRefresh issues:\n").append(limitLines(report.refreshFailures));
        }
        showInfo("AED Import Complete", summary.toString(), owner);
    }

    /**
     * Shows at most 12 entries. For example, 15 entries give 12 lines plus "...and 3 more".
     */
    private static String limitLines(List<String> lines) {
        int limit = Math.min(lines.size(), 12);
        String text = lines.stream().limit(limit).collect(Collectors.joining("\n"));
        if (lines.size() > limit) {
            text += "\n...and " + (lines.size() - limit) + " more";
        }
        return text;
    }

    private static void showFileError(String title, String action, File file, IOException exception, Window owner) {
        String filePath = file == null ? "(unknown file)" : file.getAbsolutePath();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        themeAlert(alert, owner);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText("Failed to " + action + ".\n\nFile: " + filePath + "\n\n" + exception.getMessage());
        alert.showAndWait();
    }

    private static void showInfo(String title, String message, Window owner) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        themeAlert(alert, owner);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Makes the dialog resizable, sets its owner and stylesheet, and restarts the application's
     * transition from the start on any input event in the pane.
     */
    private static void themeDialog(Dialog<?> dialog, Window owner) {
        dialog.setResizable(true);
        IPTVBoss.initDialogOwner(dialog, resolveOwner(owner));
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
    }

    private static void themeAlert(Alert alert, Window owner) {
        IPTVBoss.initDialogOwner(alert, resolveOwner(owner));
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
    }

    /**
     * A null owner falls back to the application's default dialog owner.
     */
    private static Window resolveOwner(Window owner) {
        return owner == null ? IPTVBoss.getDialogOwner() : owner;
    }

    /**
     * COPY imports under a new output ID, REPLACE overwrites the existing AED, and CANCEL skips
     * the import.
     */
    private enum ConflictAction {
        REPLACE,
        COPY,
        CANCEL
    }

    /**
     * selectedAeds is always a private copy. includeDefaults adds the stored defaults to the
     * export.
     */
    private record BulkExportOptions(List<EpgAdvancedDummyChannel> selectedAeds, boolean combinedFile, boolean includeDefaults) {
    }

    private record ConflictChoice(ConflictAction action, boolean applyToAll) {
    }

    /**
     * existing is set only when replaceExisting is true. outputId is the final ID, which differs
     * from imported's ID for copies.
     */
    private record PlannedImport(EpgAdvancedDummyChannel imported, EpgAdvancedDummyChannel existing, String outputId,
                                 boolean replaceExisting) {
    }

    /**
     * A mutable holder so that every planImports call shares the remembered choice. Null means ask
     * the user.
     */
    private static final class ConflictPolicy {
        private ConflictAction applyToAllConflicts;
    }

    /**
     * Counts and messages collected across planning and applying, and read once by
     * showImportSummary.
     */
    private static final class ImportReport {
        private int defaultsImported;
        private int added;
        private int replaced;
        private int copied;
        private int skipped;
        private final List<String> fileFailures = new ArrayList<>();
        private final List<String> droppedSports = new ArrayList<>();
        private final List<String> droppedLeagues = new ArrayList<>();
        private final List<String> refreshFailures = new ArrayList<>();
    }
}
