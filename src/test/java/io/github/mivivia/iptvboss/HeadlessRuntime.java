package io.github.mivivia.iptvboss;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the program's headless runtime once per test JVM (surefire forks one JVM per test class) on a fresh main folder. */
public final class HeadlessRuntime {

    private static Path home;

    private HeadlessRuntime() {
    }

    public static synchronized Path start() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("iptvboss-test");
            System.setProperty("iptvboss.home", home.toString());
            HeadlessBootstrap.initializeSyncProcess(new String[0]);
        }
        return home;
    }
}
