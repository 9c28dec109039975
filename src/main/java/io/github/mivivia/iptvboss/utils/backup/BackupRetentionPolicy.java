package io.github.mivivia.iptvboss.utils.backup;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Chooses backups for deletion: keeps the newest few of today, the newest of each day inside the
 * retention window, and none older; protected backups are never selected.
 */
public final class BackupRetentionPolicy {

    static final int TODAY_BACKUP_LIMIT = 8;

    private BackupRetentionPolicy() {
    }

    public static <T> List<T> selectForDeletion(
        Collection<T> backups,
        Function<T, LocalDateTime> createdAt,
        int retentionDays,
        LocalDate today,
        Predicate<T> protectedBackup
    ) {
        Map<LocalDate, List<T>> byDate = new HashMap<>();
        List<T> delete = new ArrayList<>();

        // A backup with no timestamp cannot be placed on a day, so it is deleted unless protected.
        for (T backup : backups) {
            LocalDateTime timestamp = createdAt.apply(backup);
            if (timestamp == null) {
                if (!protectedBackup.test(backup)) {
                    delete.add(backup);
                }
                continue;
            }
            byDate.computeIfAbsent(timestamp.toLocalDate(), ignored -> new ArrayList<>()).add(backup);
        }

        // A non-positive setting is treated as one day.
        int effectiveRetentionDays = Math.max(1, retentionDays);
        Comparator<T> newestFirst = Comparator.comparing(createdAt).reversed();

        for (Map.Entry<LocalDate, List<T>> entry : byDate.entrySet()) {
            List<T> dailyBackups = entry.getValue();
            dailyBackups.sort(newestFirst);

            // With retention 7, a backup 3 days old keeps its newest entry and one 7 days old
            // keeps none. A setting of 0 acts as 1, so only today's backups survive.
            long ageDays = ChronoUnit.DAYS.between(entry.getKey(), today);
            // A future-dated snapshot falls through to today's limit.
            int keepCount = ageDays <= 0 ? TODAY_BACKUP_LIMIT : ageDays < effectiveRetentionDays ? 1 : 0;

            // Protected backups inside the kept slots still use up a slot. Those past the slots
            // are simply skipped.
            for (int index = keepCount; index < dailyBackups.size(); index++) {
                T backup = dailyBackups.get(index);
                if (!protectedBackup.test(backup)) {
                    delete.add(backup);
                }
            }
        }

        // The order follows HashMap iteration, not dates.
        return delete;
    }
}
