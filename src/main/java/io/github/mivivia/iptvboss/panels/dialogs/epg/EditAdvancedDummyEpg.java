package io.github.mivivia.iptvboss.panels.dialogs.epg;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class EditAdvancedDummyEpg {

    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;

    //Editing existing config
    private boolean edit;
    private boolean suppressSportsSelectionUpdates;

    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;

    // Advanced section
    private ComboBox<String> outputTimezoneOffset;
    private TextField epgIdField;
    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;

    // Tester outputs
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;
    private Label extractedChannelName;

    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;

    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label fallbackTesterSourceLabel;
    private ImageView outputSampleLogoView;
    private TextField titleFormat;
    private TextField descriptionFormat;
    private ComboBox<String> entryDuration;
    private TextField outputtimeFormat;

    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;

    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;

    private TextField noEvent;
    private TextField epgLogo;
    private TextField epgCategory;

    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;
    private ComboBox<String> epgDuration;
    private Spinner<Integer> bossEventWindowMinutes;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;

    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;

    private CheckBox regexFallback;
    private CheckBox normalize;
    private CheckBox showFallbackTesterResult;
    private SearchableComboBox<EpgChannel> fallbackEpgid;

    private HBox matchBox;
    private boolean updateLinkedChannelsOnSave;
    private TextField testerLookupSourceNameField;

    private final List<InheritedTextFieldBinding> inheritedTextFields = new ArrayList<>();
    private final List<InheritedNumericFieldBinding> inheritedNumericFields = new ArrayList<>();
    private InheritedSpinnerBinding inheritedEventWindowField;
    private AedDefaultsService.Defaults editorDefaults;

    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;

    private record InheritedTextFieldBinding(TextField field, Supplier<String> defaultSupplier) {}

    private record InheritedNumericFieldBinding(TextField field, IntSupplier defaultSupplier) {}

    private record InheritedSpinnerBinding(Spinner<Integer> spinner, IntSupplier defaultSupplier) {}

    record TesterChannelOption(LayoutChannel channel, String label) {}
    record AppliedInheritedTextValue(String text, boolean inherited) {}

    // Runs the producer on the executor; the returned future also completes exceptionally if submission fails.
    static <T> CompletableFuture<T> submitRefreshProducer(Executor executor, Supplier<T> producer,
            Consumer<Thread> workerStarted) {
        CompletableFuture<T> completion = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    if (workerStarted != null) {
                        workerStarted.accept(Thread.currentThread());
                    }
                    completion.complete(producer.get());
                } catch (Throwable failure) {
                    completion.completeExceptionally(failure);
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            });
        } catch (Throwable submissionFailure) {
            completion.completeExceptionally(submissionFailure);
        }
        return completion;
    }

    static void normalizeNewChannelDefaults(EpgAdvancedDummyChannel channel) {
        AedDefaultsService.normalizeNewChannel(channel);
    }

    static void normalizeNewChannelDefaults(EpgAdvancedDummyChannel channel, AedDefaultsService.Defaults defaults) {
        AedDefaultsService.normalizeNewChannel(channel, defaults);
    }

    static String getStoredOrEmpty(String value) {
        return value == null ? "" : value;
    }

    static boolean isInheritedTextValue(String normalizedStoredValue) {
        return normalizedStoredValue == null || normalizedStoredValue.isBlank();
    }

    static boolean isInheritedNumericValue(int normalizedStoredValue) {
        return normalizedStoredValue <= 0;
    }

    static AppliedInheritedTextValue resolveRegexAiAppliedTextValue(String currentText, String aiValue) {
        if (aiValue != null && !aiValue.isBlank()) {
            return new AppliedInheritedTextValue(aiValue, false);
        }
        return new AppliedInheritedTextValue(getStoredOrEmpty(currentText), true);
    }

    public boolean shouldUpdateLinkedChannelsOnSave() {
        return updateLinkedChannelsOnSave;
    }

    private void registerInheritedTextField(TextField field, Supplier<String> defaultSupplier) {
        inheritedTextFields.add(new InheritedTextFieldBinding(field, defaultSupplier));
        field.focusedProperty().addListener((obs, oldValue, focused) ->
                _lambda$registerInheritedTextField$1(field, defaultSupplier, obs, oldValue, focused));
    }

    private void registerInheritedNumericField(TextField field, IntSupplier defaultSupplier) {
        inheritedNumericFields.add(new InheritedNumericFieldBinding(field, defaultSupplier));
        field.focusedProperty().addListener((obs, oldValue, focused) ->
                _lambda$registerInheritedNumericField$2(field, defaultSupplier, obs, oldValue, focused));
    }

    private void registerInheritedSpinnerField(Spinner<Integer> spinner, IntSupplier defaultSupplier) {
        inheritedEventWindowField = new InheritedSpinnerBinding(spinner, defaultSupplier);
        spinner.getEditor().focusedProperty().addListener((obs, oldValue, focused) ->
                _lambda$registerInheritedSpinnerField$3(spinner, defaultSupplier, obs, oldValue, focused));
    }

    private void setInheritedTextFieldState(TextField field, String storedValue, String defaultValue, boolean inherited) {
        field.setText(inherited ? "" : getStoredOrEmpty(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, defaultValue);
    }

    private boolean applyRegexAiTextFieldValue(TextField field, String aiValue) {
        AppliedInheritedTextValue appliedValue = resolveRegexAiAppliedTextValue(field.getText(), aiValue);
        if (appliedValue.inherited()) {
            return false;
        }
        field.setText(appliedValue.text());
        field.positionCaret(field.getText().length());
        setFieldInherited(field, false);
        refreshInheritedFieldPrompts();
        return true;
    }

    private void setInheritedNumericFieldState(TextField field, int storedValue, int defaultValue, boolean inherited) {
        field.setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, Integer.toString(defaultValue));
    }

    private void setInheritedSpinnerFieldState(Spinner<Integer> spinner, int storedValue, int defaultValue, boolean inherited) {
        spinner.getValueFactory().setValue(inherited ? defaultValue : storedValue);
        spinner.getEditor().setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(spinner.getEditor(), inherited);
        updatePromptText(spinner.getEditor(), Integer.toString(defaultValue));
    }

    private void refreshInheritedFieldPrompts() {
        for (InheritedTextFieldBinding binding : inheritedTextFields) {
            updatePromptText(binding.field(), binding.defaultSupplier().get());
        }
        for (InheritedNumericFieldBinding binding : inheritedNumericFields) {
            updatePromptText(binding.field(), Integer.toString(binding.defaultSupplier().getAsInt()));
        }
        if (inheritedEventWindowField != null) {
            updatePromptText(
                    inheritedEventWindowField.spinner().getEditor(),
                    Integer.toString(inheritedEventWindowField.defaultSupplier().getAsInt()));
        }
    }

    private void updatePromptText(TextField field, String promptText) {
        field.setPromptText(getStoredOrEmpty(promptText));
    }

    private boolean isFieldInherited(TextField field) {
        return Boolean.TRUE.equals(field.getProperties().get("aedInherited"));
    }

    private void setFieldInherited(TextField field, boolean inherited) {
        field.getProperties().put("aedInherited", inherited);
    }

    private AedDefaultsService.Defaults getCurrentAedDefaults() {
        return editorDefaults == null ? AedDefaultsService.loadDefaults() : editorDefaults;
    }

    private int getHoursBeforeDefault() {
        return getCurrentAedDefaults().getIncludeEndedHours();
    }

    private int getHoursAfterDefault() {
        return getCurrentAedDefaults().getIncludeWithinHours();
    }

    private int getSigningOffDefault() {
        return getCurrentAedDefaults().getSigningOffLengthHours();
    }

    private int getSigningOffCutoffHourDefault() {
        return getCurrentAedDefaults().getSigningOffCutoffHour();
    }

    private int getEventWindowDefault() {
        return getCurrentAedDefaults().getEventMatchWindowMinutes();
    }

    static String resolveTitleFormatDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedTitleOutputFormat()
                : defaults.getRegexBasedTitleOutputFormat();
    }

    static String resolveDescriptionFormatDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedDescriptionOutputFormat()
                : defaults.getRegexBasedDescriptionOutputFormat();
    }

    static String resolveNextEventTitleDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventTitleFormat()
                : defaults.getRegexBasedNextEventTitleFormat();
    }

    static String resolveNextEventDescriptionDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventDescriptionFormat()
                : defaults.getRegexBasedNextEventDescriptionFormat();
    }

    private String getCurrentTitleFormatDefault() {
        return resolveTitleFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentDescriptionFormatDefault() {
        return resolveDescriptionFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventTitleDefault() {
        return resolveNextEventTitleDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventDescriptionDefault() {
        return resolveNextEventDescriptionDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

}
