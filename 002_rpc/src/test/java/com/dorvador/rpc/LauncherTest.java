/*
 * Writes a config tree into a temporary folder, launches one shared Launcher that starts its own
 * master with manager_init=0, and runs three ordered tests over it: registration from program.ini
 * and the programs folder, pool preparation, and shutdown, which must run last since it stops the
 * shared master.
 */
package com.dorvador.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorvador.rpc.utils.TimeoutSupervisor;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Launcher starting its own master from config; runs in a JVM of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    @TempDir
    static File dir;
    private static URL url;
    private static Launcher launcher;

    /**
     * Creates parent folders first and writes one UTF-8 line per argument; LauncherJoinTest and
     * LauncherProbeTest reuse it.
     */
    static void write(File file, String... lines) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void launch() throws Exception {
        url = Stubs.url(Stubs.freePort());
        String converter = "path=" + Stubs.CONVERTER;
        write(new File(dir, "rpc-cfg.properties"), "url=" + url, "connect_timeout=3000", "reply_timeout=10000",
                "manager_init=0", "manager_path=" + Stubs.MASTER, "program_cfg=./program.ini", "pgm_cfg_dir=./programs");
        // conv sets count 2 and types pdf and ofd separated by ';'; second, in the programs
        // folder, lists pdf and doc separated by a comma.
        write(new File(dir, "program.ini"), "[conv]", converter, "count=2", "types=pdf;ofd", "timeout=10K=1;5");
        write(new File(dir, "programs/second.properties"), converter, "types=pdf, doc");
        // nopath lacks path and badclass names a class that cannot be loaded; neither becomes a
        // pool, so txt stays unmapped.
        write(new File(dir, "programs/nopath.properties"), "types=txt");
        write(new File(dir, "programs/badclass.properties"), converter, "class=no.such.Slaver", "types=txt");
        System.setProperty("dorvador.cfg.baseDir", dir.getPath());
        launcher = Launcher.instance();
        launcher.base(dir);
        launcher.defaultSlaver(Stubs.Worker.class);
        launcher.launch();
    }

    @Test
    @Order(1)
    void registersProgramsFromConfig() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("conv", "second")), launcher.poolNames());
        assertEquals(new HashSet<>(Arrays.asList("conv", "second")),
                new HashSet<>(Arrays.asList(launcher.master().listAllProgramName())));
        assertEquals(2, launcher.master().queryProgramInfo("conv").getCount());
        // pdf is listed by both conv and second, and the lookup resolves it to conv.
        assertSame(launcher.findPool("conv"), launcher.findPoolByType("pdf"));
        assertSame(launcher.findPool("second"), launcher.findPoolByType("doc"));
        assertNull(launcher.findPoolByType("txt"));
        // The timeout entry of conv surfaces as a maximum wait of 5 minutes in TimeoutSupervisor.
        assertEquals(5, TimeUnit.MILLISECONDS.toMinutes(TimeoutSupervisor.maxWaitTime("conv")));
    }

    @Test
    @Order(2)
    void preparePoolStartsWorkers() throws Exception {
        GenericObjectPool<Slaver> pool = launcher.findPool("conv");
        // Preparing two workers leaves them idle with minIdle still 0, and each is a program
        // instance the master can list.
        launcher.preparePool(pool, 2);
        assertEquals(2, pool.getNumIdle());
        assertEquals(0, pool.getMinIdle());
        assertEquals(2, launcher.master().listProgramInstanceID("conv").length);
    }

    @Test
    @Order(3)
    void shutdownStopsTheMasterItStarted() throws Exception {
        launcher.shutdown();
        // Once shutdown stops the master it started, a fresh client's call to url fails with
        // CallException.
        assertThrows(CallException.class, () -> new Master(url, 1000, 1000).listAllProgramName());
    }
}
