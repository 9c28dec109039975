/*
 * Checks two helpers. XCStreamSupport.getCorrectTime shifts a timeshift start in the
 * yyyy-MM-dd:HH-mm shape from UTC into a source's zone, and SensitiveDataRedactor.redact masks
 * credentials in audit text.
 */
package io.github.mivivia.iptvboss.server;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XCStreamSupportTest {

    @Test
    void timeshiftStartsMoveFromUtcToTheSourceZoneAndBadInputPassesThrough() {
        // 20:00 UTC in January is 15:00 in New York, five hours behind. In July Berlin is two
        // hours ahead, so 20:30 becomes 22:30.
        assertEquals("2026-01-15:15-00", XCStreamSupport.getCorrectTime("2026-01-15:20-00", "America/New_York"));
        assertEquals("2026-07-15:22-30", XCStreamSupport.getCorrectTime("2026-07-15:20-30", "Europe/Berlin"));
        // Text that is not a timestamp comes back unchanged, and so does any time given with a
        // zone id that cannot be resolved.
        assertEquals("yesterday", XCStreamSupport.getCorrectTime("yesterday", "Europe/Berlin"));
        assertEquals("2026-01-15:20-00", XCStreamSupport.getCorrectTime("2026-01-15:20-00", "Not/AZone"));
    }

    @Test
    void auditTextLosesPasswordsTokensKeysAndStreamCredentials() {
        assertEquals("GET /player_api.php?username=bob&password=***&action=x",
                SensitiveDataRedactor.redact("GET /player_api.php?username=bob&password=s3cret&action=x"));
        assertEquals("{\"xcPassword\":\"***\",\"name\":\"bob\"}",
                SensitiveDataRedactor.redact("{\"xcPassword\":\"abc123\",\"name\":\"bob\"}"));
        assertEquals("Authorization: Bearer ***", SensitiveDataRedactor.redact("Authorization: Bearer ixc_abc.def"));
        assertEquals("fetch http://***@host/list.m3u", SensitiveDataRedactor.redact("fetch http://user:pw@host/list.m3u"));
        assertEquals("/live/bob/***/10001.ts and /timeshift/bob/***/60/2026-01-01:10-00/5.ts",
                SensitiveDataRedactor.redact("/live/bob/pw1/10001.ts and /timeshift/bob/pw2/60/2026-01-01:10-00/5.ts"));
    }
}
