/*
 * Checks which backups BackupRetentionPolicy.selectForDeletion picks. It takes the backups, a
 * function giving each one's timestamp, a retention count in days, today's date and a test for
 * protected backups. The backups here are plain timestamps, so the date function mostly returns
 * its argument.
 */
package io.github.mivivia.iptvboss.utils.backup;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupRetentionPolicyTest {

    /**
     * A fixed date keeps the day arithmetic independent of the clock.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 12, 10);

    @Test
    void keepsNewestOfTodayAndOnePerDayInsideWindowAndSparesProtected() {
        List<LocalDateTime> backups = new ArrayList<>();
        for (int hour = 0; hour < 10; hour++) {
            backups.add(TODAY.atTime(hour, 0));
        }
        LocalDateTime yesterdayOld = TODAY.minusDays(1).atTime(1, 0);
        LocalDateTime yesterdayNew = TODAY.minusDays(1).atTime(2, 0);
        LocalDateTime expired = TODAY.minusDays(5).atTime(3, 0);
        LocalDateTime protectedExpired = TODAY.minusDays(6).atTime(3, 0);
        backups.addAll(List.of(yesterdayOld, yesterdayNew, expired, protectedExpired));

        // With three days of retention, only the two oldest of today's ten backups go. Of
        // yesterday's two, the older one goes. The backup from five days back is outside the
        // window and goes. The one from six days back stays only because the protection test
        // matches it.
        List<LocalDateTime> deleted = BackupRetentionPolicy.selectForDeletion(
            backups, b -> b, 3, TODAY, protectedExpired::equals);

        assertEquals(Set.of(TODAY.atTime(0, 0), TODAY.atTime(1, 0), yesterdayOld, expired), Set.copyOf(deleted));
    }

    @Test
    void undatedBackupsAreDeletedAndZeroRetentionKeepsOnlyToday() {
        LocalDateTime yesterday = TODAY.minusDays(1).atTime(12, 0);
        // The date function returns null for LocalDateTime.MIN, so that entry has no date and is
        // deleted. With zero retention, yesterday's backup goes and today's stays, which makes two
        // deletions.
        List<LocalDateTime> deleted = BackupRetentionPolicy.selectForDeletion(
            List.of(TODAY.atTime(1, 0), yesterday, LocalDateTime.MIN), b -> b == LocalDateTime.MIN ? null : b,
            0, TODAY, b -> false);
        assertTrue(deleted.contains(yesterday));
        assertTrue(deleted.contains(LocalDateTime.MIN));
        assertEquals(2, deleted.size());
    }
}
