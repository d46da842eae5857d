/*
 * Launches with manager_init=3 against a free port where no master answers, then checks through a
 * fresh Master client that the master was started from manager_path and conv registered.
 */
package com.dorvador.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher with a manager_init outside 0-2 and no master running; runs in a JVM of its own. */
class LauncherProbeTest {
    @TempDir
    File dir;

    @Test
    void otherManagerInitStartsTheMasterWhenNoneAnswers() throws Exception {
        // A free port with nothing listening, so the first probe of url gets no answer.
        URL url = Stubs.url(Stubs.freePort());
        LauncherTest.write(new File(dir, "rpc-cfg.properties"), "url=" + url, "connect_timeout=3000",
                "reply_timeout=10000", "manager_init=3", "manager_path=" + Stubs.MASTER, "program_cfg=./program.ini");
        LauncherTest.write(new File(dir, "program.ini"), "[conv]", "path=" + Stubs.CONVERTER);
        Launcher launcher = Launcher.instance();
        launcher.base(dir);
        launcher.defaultSlaver(Stubs.Worker.class);
        launcher.launch();
        try {
            assertArrayEquals(new String[]{"conv"}, new Master(url).listAllProgramName());
        } finally {
            // The launcher started this master, so its shutdown is what stops it.
            launcher.shutdown();
        }
    }
}
