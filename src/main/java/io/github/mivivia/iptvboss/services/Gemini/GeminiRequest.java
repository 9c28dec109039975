/*
 * Builds a prompt asking a hosted model to derive regexes, date and time format lists and a
 * timezone from a list of channel names, posts it as JSON, and returns the model's first text
 * reply. A non-empty API key passed to the constructor makes the instance usable; without one,
 * getRegex returns empty at once. getRegex takes one token from the shared rate limiter.
 * callGemini then serialises the prompt, posts it and retries only on HTTP 429, doubling the wait
 * each time. Failures in the call and in reading the reply end as an empty Optional rather than an
 * exception.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.services.regexai.http.HttpStatusException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class GeminiRequest {
	/**
	 * getPrompt replaces only {{channel_name_list}}; the six key=value lines requested here reach
	 * the caller as raw trimmed text.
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
- Example: "4.16" → formats: M d;M dd;MM d;MM dd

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
	/**
	 * Includes the first call, so at most four back-off sleeps happen before a fifth 429 is
	 * rethrown.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final long INITIAL_BACKOFF_MILLIS = 500L;
	/**
	 * Ceiling for one sleep; with five attempts the longest computed wait is 4000 ms.
	 */
	private static final long MAX_BACKOFF_MILLIS = 8000L;
    /**
     * Null until a non-empty key is supplied; then it holds the full endpoint with the key in the
     * query string.
     */
    private String url;
    private final TokenBucketRateLimiter limiter;
    private final ApacheHttpClientFacade http;
    private final ObjectMapper mapper;
    /**
     * Set only by setApiKey; getRegex returns empty while it is false, without touching the
     * limiter or the network.
     */
    private boolean initialized = false;
    
	public GeminiRequest(ApacheHttpClientFacade httpClientFacade, TokenBucketRateLimiter limiter, ObjectMapper mapper, String apiKey) {
		this.limiter = limiter;
		this.http = httpClientFacade;
		this.mapper = mapper;
		if (apiKey != null && !apiKey.isEmpty()) {
			setApiKey(apiKey);
		}
	}
	
	private void setApiKey(String apikey) {
        // The system property iptvboss.gemini.baseUrl overrides the base address; the key is then
        // substituted for {api_key}.
        this.url = (System.getProperty("iptvboss.gemini.baseUrl", "https://generativelanguage.googleapis.com") + "/v1beta/models/gemini-2.5-flash:generateContent?key={api_key}").replace("{api_key}", apikey);
        this.initialized = true;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public Optional<String> getRegex(String channelNames) {
		if (!this.initialized) {
			return Optional.empty();
		}
		// Blocks the calling thread until a token is free; only one token is taken per getRegex
		// call, so retries inside callGemini do not draw further tokens.
		limiter.acquire().join();  // block if rate limit exceeded
		GeminiPrompt request = new GeminiPrompt(getPrompt(channelNames));
        try {
            GeminiResponse response = callGemini(request);
            // Records leave absent JSON fields null, so each level of the reply is checked for
            // null or empty before it is read.
            if (response == null || response.candidates()== null || response.candidates().isEmpty()) {
                return Optional.empty();
            }
            // Only the first candidate and its first part are used; any others are ignored.
            GeminiResponse.Candidate candidate = response.candidates().getFirst();
            if (candidate.content() == null || candidate.content().parts() == null || candidate.content().parts().isEmpty()) {
                return Optional.empty();
            }
            GeminiResponse.Candidate.Content.Part first = candidate.content().parts().getFirst();
            if (first == null || first.text() == null || first.text().isBlank()) {
                return Optional.empty();
            }
            String summary = first.text();
            return Optional.of(summary.trim());
        } catch (IOException | RuntimeException e) {
            // Transport errors, JSON mapping errors, a non-retried status and an interrupted
            // back-off all arrive here and become empty.
            return Optional.empty();
        }
	}

	/**
	 * Literal replacement, so regex metacharacters in the names are inserted unchanged.
	 */
	private String getPrompt(String channelName) {
		return PROMPT_BASE.replace("{{channel_name_list}}", channelName);
	}

    private GeminiResponse callGemini(GeminiPrompt request) throws IOException {
        String body = mapper.writeValueAsString(request);
        Map<String, String> headers = Map.of(
                "Content-Type", "application/json",
                "Accept", "application/json"
        );

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                String responseBody = http.postJson(url, body, headers);
                return mapper.readValue(responseBody, GeminiResponse.class);
            } catch (HttpStatusException e) {
                // Only 429 (too many requests) is retried; any other status, or a 429 on the fifth
                // attempt, propagates to getRegex.
                if (e.getStatusCode() != 429 || attempt >= MAX_ATTEMPTS) {
                    throw e;
                }

                // Doubles from 500 ms: attempts 1 to 4 wait 500, 1000, 2000 and 4000 ms.
                long backoffMillis = Math.min(INITIAL_BACKOFF_MILLIS * (1L << (attempt - 1)), MAX_BACKOFF_MILLIS);
                sleep(backoffMillis);
            }
        }

        throw new IOException("Failed to call Gemini after retries");
    }

    /**
     * Protected, so a subclass can replace the real wait.
     */
    protected void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during Gemini retry backoff", e);
        }
    }
}
