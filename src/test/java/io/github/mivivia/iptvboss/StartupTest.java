package io.github.mivivia.iptvboss;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest {

    @Test
    void headlessStartCreatesTheSchemaOnAFreshMainFolder() throws Exception {
        HeadlessRuntime.start();
        assertTrue(IPTVBoss.isDatabaseLoaded());
        assertTrue(IPTVBoss.getLayoutManager().getLayouts().isEmpty());
    }
}
