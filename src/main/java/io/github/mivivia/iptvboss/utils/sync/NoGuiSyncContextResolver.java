/*
 * Turns the command-line arguments of a headless run into a NoGuiSyncContext. The arguments set
 * the four step flags, and -manualSync forces a manual run. Otherwise a schedule claimed through
 * SyncScheduleMatcher supplies the flags and ids, and the arguments can only switch steps off.
 */
package io.github.mivivia.iptvboss.utils.sync;

import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleMatcher;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;

import java.time.LocalDateTime;
import java.util.Optional;

public class NoGuiSyncContextResolver {

    private final SyncScheduleMatcher matcher;
    private final String runId;

    public NoGuiSyncContextResolver(SyncScheduleRepository scheduleRepository, String runId) {
        // Without a repository no schedule lookup happens, and resolve relies on the argument
        // flags alone.
        this.matcher = scheduleRepository == null ? null : new SyncScheduleMatcher(scheduleRepository);
        this.runId = runId;
    }

    public NoGuiSyncContext resolve(String[] args) {
        String[] effectiveArgs = args == null ? new String[0] : args;
        // -noGuiEPG turns off source sync and M3U output, leaving the EPG steps; -noGuiM3U turns
        // off EPG sync and XML output.
        boolean syncSources = !Utils.isArgsContains(effectiveArgs, "-noGuiEPG");
        boolean syncEpgs = !Utils.isArgsContains(effectiveArgs, "-noGuiM3U");
        boolean outputM3U = !Utils.isArgsContains(effectiveArgs, "-noGuiEPG");
        boolean outputXML = !Utils.isArgsContains(effectiveArgs, "-noGuiM3U");

        if (Utils.isArgsContains(effectiveArgs, "-manualSync")) {
            return NoGuiSyncContext.manual(syncSources, syncEpgs, outputM3U, outputXML);
        }

        boolean scheduledMarker = Utils.isArgsContains(effectiveArgs, "-scheduledSync");
        if (matcher == null) {
            // -scheduledSync only chooses between a scheduled and a manual context when no
            // schedule is matched; the step flags come from the arguments.
            return (scheduledMarker ? NoGuiSyncContext.scheduledFromSchedule(null) : NoGuiSyncContext.manualFullSync())
                    .withFlags(syncSources, syncEpgs, outputM3U, outputXML);
        }

        Optional<SyncScheduleMatcher.SyncScheduleMatch> match = matcher
                .claimBestMatch(LocalDateTime.now(SyncScheduleTime.resolveZone()), runId);
        if (match.isPresent()) {
            NoGuiSyncContext scheduleContext = NoGuiSyncContext.scheduledFromSchedule(match.get().schedule());
            // Flags are ANDed, so an argument can narrow the schedule's steps but never add one.
            // For example, a schedule with all flags off runs everything, and -noGuiEPG then
            // leaves only EPG sync and XML output.
            return scheduleContext.withFlags(
                    syncSources && scheduleContext.syncSources(),
                    syncEpgs && scheduleContext.syncEpgs(),
                    outputM3U && scheduleContext.outputM3U(),
                    outputXML && scheduleContext.outputXML()
            );
        }

        return (scheduledMarker ? NoGuiSyncContext.scheduledFromSchedule(null) : NoGuiSyncContext.manualFullSync())
                .withFlags(syncSources, syncEpgs, outputM3U, outputXML);
    }
}
