/*
 * Redacts a string by applying four regex replacements in a fixed order. Each pattern keeps its
 * captured prefix and swaps only the secret part for ***; a null or empty input is returned as it
 * is.
 */
package io.github.mivivia.iptvboss.server;

import java.util.regex.Pattern;

/** Masks passwords, tokens, API keys and URL credentials before text is written to an audit log. */
final class SensitiveDataRedactor {
    /**
     * The lookahead skips values that begin with "bearer ", leaving them to BEARER; for example,
     * token=abc&x=1 becomes token=***&x=1 because the value stops at &.
     */
    private static final Pattern KEY_VALUE = Pattern.compile(
            "(?i)((?:password|passwd|pwd|token|secret|api[_-]?key|apikey|authorization|xcPassword)\"?\\s*[=:]\\s*\"?)(?!bearer\\s)((?:basic\\s+)?[^\\s&\",}]+)");
    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+");
    private static final Pattern URL_USER_INFO = Pattern.compile("(?i)(https?://)[^/@\\s]+@");
    private static final Pattern STREAM_PATH = Pattern.compile("(/(?:live|movie|series|timeshift)/[^/\\s]+/)([^/\\s]+)");

    private SensitiveDataRedactor() {
    }

    static String redact(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String result = KEY_VALUE.matcher(value).replaceAll("$1***");
        result = BEARER.matcher(result).replaceAll("$1***");
        result = URL_USER_INFO.matcher(result).replaceAll("$1***@");
        return STREAM_PATH.matcher(result).replaceAll("$1***");
    }
}
