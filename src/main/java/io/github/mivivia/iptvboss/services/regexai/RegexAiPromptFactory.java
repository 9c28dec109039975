/*
 * Builds the instruction text asking an AI model for event-parsing settings for a set of channel
 * names. The fixed template asks for exactly six key=value lines, one per RegexAiField entry, and
 * buildPrompt fills its single placeholder with the names. Its format rules match
 * RegexAiFormatNormalizer: semicolon lists without spaces, and a space before the AM/PM marker.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.util.List;

public final class RegexAiPromptFactory {

    /**
     * Inside a Java text block the double backslash is an escape, so the model sees a single
     * backslash in the lookahead example, in line with the single-backslash rule. The key names
     * form the reply format, so renaming one means changing the code that reads the reply as well.
     * The date rule has the model write formats for "4.16" as "M d" and its padded variants, which
     * match only if the captured date has its separators turned into spaces the same way.
     */
    private static final String PROMPT_BASE = """
        You are an expert in Java regular expressions and Java date/time format patterns.

        Input:
        - Channel Name List: {{channel_name_list}}

        Task:
        Analyze the channel names and return:
        1. a Java regex for event name
        2. a Java regex for event date
        3. a Java regex for event time
        4. possible Java date format patterns for the extracted date
        5. possible Java time format patterns for the extracted time
        6. the likely timezone of the extracted time

        Return exactly these 6 lines and nothing else:

        eventNameRegex=<regex>
        eventDateRegex=<regex>
        eventTimeRegex=<regex>
        eventDateFormats=<format1;format2;format3>
        eventTimeFormats=<format1;format2;format3>
        eventTimezone=<timezone>

        Rules:
        - Output exactly 6 lines.
        - No JSON.
        - No markdown.
        - No code fences.
        - No explanations.
        - Use unescaped Java regex with single backslashes only.
        - Each regex must be complete and not truncated.
        - Each regex must capture the desired value in capture group 1.
        - eventNameRegex must capture only the event name.
        - eventDateRegex must capture only the event date, excluding time.
        - eventTimeRegex must capture only the event time, excluding both date and timezone.
        - Regex patterns must be general enough to work across similarly structured channel names.
        - Avoid overly specific patterns tied to one example.

        Regex safety requirements:
        - All parentheses must be balanced.
        - Do not leave unmatched brackets.
        - Do not end a regex with a dangling literal parenthesis.
        - Prefer lookaheads (e.g., (?=\\s*\\()) instead of consuming trailing delimiters when extracting values.

        Format rules:
        - eventDateFormats and eventTimeFormats must be semicolon-separated lists.
        - Use Java date/time pattern syntax.
        - Do not include spaces before or after semicolons.
        - Include padded and non-padded variations where appropriate.
        - Normalize 12-hour time patterns with a space before the AM/PM marker, for example h:mm a instead of h:mma.

        Date formatting rule:
        - If the source date uses separators like periods (e.g., 4.16), assume the extracted value will replace separators with spaces.
        - Therefore, date format patterns must use spaces instead of the original separator.
        - Example: "4.16" -> formats: M d;M dd;MM d;MM dd

        Timezone rules:
        - eventTimezone must be the likely timezone of the time captured by eventTimeRegex.
        - Return only the timezone abbreviation or identifier, not extra explanation.
        - If multiple times or timezones appear in the channel name, eventTimezone must correspond to the specific time matched by eventTimeRegex.
        - Prefer ET when available if multiple times exist and the regex is intended to capture the ET time.
        - If no timezone is clearly present, return the most likely implied timezone from the captured time context.
        - If no reasonable timezone can be inferred, return UNKNOWN.

        Validation before finishing:
        - Ensure all 6 lines are present.
        - Ensure no regex is cut off.
        - Ensure each regex contains the correct capture group.
        - Ensure all parentheses are balanced.
        - Ensure format lines use semicolon-separated values only.
        - Ensure eventTimezone is a single value only.""";

    private RegexAiPromptFactory() {
    }

    public static String buildPrompt(List<String> channelNames) {
        // A null list leaves the name list empty; ["ESPN+ 01: UFC", "ESPN+ 02: NHL"] becomes
        // "ESPN+ 01: UFC, ESPN+ 02: NHL".
        String joinedChannelNames = channelNames == null ? "" : String.join(", ", channelNames);
        // String.replace swaps text literally, so a dollar sign or backslash in a channel name is
        // kept as written, unlike with replaceAll.
        return PROMPT_BASE.replace("{{channel_name_list}}", joinedChannelNames);
    }
}
