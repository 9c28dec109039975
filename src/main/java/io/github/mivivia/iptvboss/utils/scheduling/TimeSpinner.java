package io.github.mivivia.iptvboss.utils.scheduling;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

/**
 * An editable time-of-day spinner showing HH:mm. The arrows step the hours or the minutes, whichever the caret is in.
 * Typed text is read as 24-hour (18:30) or 12-hour (6:30 PM) time; an empty field gives no time (null).
 */
public class TimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("HH:mm");

    public TimeSpinner(LocalTime time) {
        SpinnerValueFactory<LocalTime> factory = new SpinnerValueFactory<>() {
            @Override
            public void decrement(int steps) {
                step(-steps);
            }

            @Override
            public void increment(int steps) {
                step(steps);
            }
        };
        factory.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalTime value) {
                return value == null ? "" : DISPLAY.format(value);
            }

            @Override
            public LocalTime fromString(String text) {
                return parse(text);
            }
        });
        factory.setValue(time);
        setValueFactory(factory);
        setEditable(true);
        getEditor().setText(factory.getConverter().toString(time));
    }

    /** Reads the typed text into the value: an empty field clears it, unreadable text is replaced by the current value. */
    public void commitEditorValue() {
        SpinnerValueFactory<LocalTime> factory = getValueFactory();
        factory.setValue(parse(getEditor().getText()));
        getEditor().setText(factory.getConverter().toString(factory.getValue()));
    }

    private LocalTime parse(String text) {
        return TimeText.parse(text, getValue());
    }

    /** The typed-text rules, apart from the control (which needs a running JavaFX toolkit). */
    static final class TimeText {
        private static final List<DateTimeFormatter> INPUT = List.of(
                DateTimeFormatter.ofPattern("H:mm"),
                new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("h:mm[ ]a").toFormatter(Locale.ENGLISH));

        /** Null for an empty text, the time for 18:30 or 6:30 PM, else the fallback. */
        static LocalTime parse(String text, LocalTime fallback) {
            if (text == null || text.isBlank()) {
                return null;
            }
            for (DateTimeFormatter formatter : INPUT) {
                try {
                    return LocalTime.parse(text.trim(), formatter);
                } catch (DateTimeParseException ignored) {
                }
            }
            return fallback;
        }
    }

    private void step(int steps) {
        int caret = getEditor().getCaretPosition();
        boolean hours = caret <= getEditor().getText().indexOf(':');
        commitEditorValue();
        LocalTime current = getValue() == null ? LocalTime.MIDNIGHT : getValue();
        getValueFactory().setValue(hours ? current.plusHours(steps) : current.plusMinutes(steps));
        getEditor().positionCaret(Math.min(caret, getEditor().getText().length()));
    }
}
