/*
 * Fills a searchable model picker and reads the choice back. setModelOptions skips options without
 * an id, keeps the first option for each id in input order, names unnamed options by their id, and
 * makes a saved model id present and selected even when it is not in the given list.
 * getSelectedModelId returns the trimmed id, or an empty string when nothing usable is selected.
 */
package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.components.SearchableComboBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;

public final class RegexAiModelUiSupport {

    private RegexAiModelUiSupport() {
    }

    public static void setModelOptions(SearchableComboBox<RegexAiModelOption> comboBox, List<RegexAiModelOption> modelOptions, String selectedModelId) {
        if (comboBox == null) {
            return;
        }

        List<RegexAiModelOption> normalizedOptions = new ArrayList<>();
        Map<String, RegexAiModelOption> optionsById = new LinkedHashMap<>();

        if (modelOptions != null) {
            for (RegexAiModelOption option : modelOptions) {
                if (option == null || option.id() == null || option.id().isBlank()) {
                    continue;
                }
                RegexAiModelOption normalizedOption = option.displayName() == null || option.displayName().isBlank()
                    ? new RegexAiModelOption(option.id(), option.id(), option.free())
                    : option;
                // putIfAbsent returns null only for a new id, so a repeated id keeps its first
                // entry and is not listed twice.
                if (optionsById.putIfAbsent(normalizedOption.id(), normalizedOption) == null) {
                    normalizedOptions.add(normalizedOption);
                }
            }
        }

        RegexAiModelOption selectedOption = null;
        if (selectedModelId != null && !selectedModelId.isBlank()) {
            selectedOption = optionsById.get(selectedModelId.trim());
            if (selectedOption == null) {
                // An unknown saved id is added at the front, named by its id, so the saved choice
                // still shows and stays selected.
                selectedOption = new RegexAiModelOption(selectedModelId.trim());
                normalizedOptions.add(0, selectedOption);
            }
        }

        comboBox.setItems(FXCollections.observableArrayList(normalizedOptions));

        if (selectedOption != null) {
            comboBox.setSelectedItem(selectedOption);
        } else if (!normalizedOptions.isEmpty() && comboBox.getSelectedItem() == null) {
            comboBox.setSelectedItem(normalizedOptions.getFirst());
        } else if (normalizedOptions.isEmpty()) {
            comboBox.clearSelection();
        }
    }

    public static String getSelectedModelId(SearchableComboBox<RegexAiModelOption> comboBox) {
        return comboBox == null || comboBox.getSelectedItem() == null || comboBox.getSelectedItem().id() == null
            ? ""
            : comboBox.getSelectedItem().id().trim();
    }

    public static String getModelDisplayName(RegexAiModelOption option) {
        // Objects.toString falls back to the id only when the name is null; a blank name is
        // returned as is.
        return option == null ? "" : Objects.toString(option.displayName(), option.id());
    }
}
