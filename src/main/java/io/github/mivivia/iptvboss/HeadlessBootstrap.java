/*
 * Brings a windowless process to a ready state in a fixed order: diagnostics under the main
 * folder's logs directory, headless IPTVBoss state, the runtime load, then language, sports data
 * for pro members and the cloud provider. The server entry first records the admin-reset flag and
 * an optional bind address, and then both entries share initialize. If the runtime fails to load,
 * the process ends with exit code 1, so no later step runs without a database.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.nio.file.Path;

/**
 * Prepares a process without a window (the sync run or the XC server): main folder, diagnostics, logger, database,
 * config, language, managers and the licence, before SyncHeadlessMain or XCServerHeadlessMain go on.
 */
public final class HeadlessBootstrap {

    private HeadlessBootstrap() {
    }

    public static void initializeSyncProcess(String[] args) {
        initialize("sync", false, args);
    }

    public static void initializeServerProcess(String[] args) {
        // A null args array is treated as empty, so the reset flag is then false.
        IPTVBoss.setXcAdminResetRequested(Utils.isArgsContains(args == null ? new String[0] : args, "-resetAdmin"));
        // The bind address is the argument that follows -xc-bind-address. It becomes a system
        // property only when that next argument exists; a trailing flag with no value is ignored.
        int bind = args == null ? -1 : Utils.getArgsIndex(args, "-xc-bind-address");
        if (bind >= 0 && bind + 1 < args.length) System.setProperty("iptvboss.xc.bindAddress", args[bind + 1]);
        initialize("xcserver", true, args);
    }

    private static void initialize(String kind, boolean server, String[] args) {
        Path logs = Path.of(IPTVBoss.getMainFolder(), "logs");
        // Diagnostics are set up before anything else, so the emergency call below has a logs
        // folder to report into if the runtime cannot be loaded.
        NoGuiDiagnostics.initialize(logs, IPTVBoss.getVersion());
        IPTVBoss.initializeHeadless(server);
        IPTVBoss.getMainLogger().write("Starting IPTVBoss " + kind + " process " + IPTVBoss.getVersion()
                + " | PID=" + ProcessHandle.current().pid() + " | folder=" + IPTVBoss.getMainFolder()
                + " | args=" + String.join(" ", args == null ? new String[0] : args), LogLevel.INFO);
        try {
            IPTVBoss.loadRuntime(kind + " startup");
        } catch (Exception e) {
            NoGuiDiagnostics.emergency("Cannot open the IPTVBoss database for the " + kind + " process", e);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            // Exit status 1 marks a failed start for whatever launched the process. The steps
            // after this point read the config and managers that loadRuntime prepares.
            System.exit(1);
        }
        IPTVBoss.loadLanguage(IPTVBoss.getConfig().getLanguage(), false);
        if (IPTVBoss.isIPTVBossProMember()) IPTVBoss.getEpgManger().loadBossSportsData(false);
        IPTVBoss.reloadCloudProvider();
        IPTVBoss.getMainLogger().write("IPTVBoss " + kind + " process ready | sources="
                + IPTVBoss.getSourceManager().getSources().size() + " | epgSources="
                + IPTVBoss.getEpgManger().getEpgSources().size() + " | layouts="
                + IPTVBoss.getLayoutManager().getLayouts().size() + " | pro="
                + IPTVBoss.getBossAuthorization().isProMember(), LogLevel.INFO);
    }
}
