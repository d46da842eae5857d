/*
 * Starts a master process, registers and starts program conv through its own Master client, then
 * launches a Launcher configured with manager_init=1 and a manager_path that does not exist, so it
 * can only use the running master.
 */
package com.dorvador.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher joining a running master; runs in a JVM of its own. */
class LauncherJoinTest {
    @TempDir
    File dir;

    @Test
    void joinHonoursManagerInitAndLeavesTheMasterRunning() throws Exception {
        int port = Stubs.freePort();
        Process process = Stubs.startMaster(port);
        try {
            URL url = Stubs.url(port);
            Master own = new Master(url);
            own.registerProgram("conv", Stubs.CONVERTER.getPath(), 7);
            String id = own.startProcess("conv").getId();

            // program.ini names conv without a count, so the earlier count of 7 must survive
            // launch.
            LauncherTest.write(new File(dir, "rpc-cfg.properties"), "url=" + url, "connect_timeout=3000",
                    "reply_timeout=10000", "manager_init=1", "manager_path=/no/such/master", "program_cfg=./program.ini");
            LauncherTest.write(new File(dir, "program.ini"), "[conv]", "path=" + Stubs.CONVERTER);
            Launcher launcher = Launcher.instance();
            launcher.base(dir);
            launcher.defaultSlaver(Stubs.Worker.class);
            launcher.launch();

            // After launch, the instance started beforehand is reported DEAD.
            assertEquals(State.DEAD, own.queryProcessState(id));
            assertEquals(7, own.queryProgramInfo("conv").getCount());
            assertNotNull(launcher.findPool("conv"));
            // Shutting the launcher down must leave the master it joined running, with conv still
            // registered.
            launcher.shutdown();
            assertArrayEquals(new String[]{"conv"}, own.listAllProgramName());
        } finally {
            process.destroy();
        }
    }
}
