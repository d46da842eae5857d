/*
 * Drives the X2Y facade end to end through its configuration files. Setup writes
 * rpc-x2y.properties and program.ini into a temp dir, points the X2Y directory system property at
 * that dir and calls instance(). The tests run in a fixed order because they share that one
 * instance and the last test shuts its master down. Each conversion must reproduce the source byte
 * for byte in the target.
 */
package com.dorvador.rpc.x2y;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvador.rpc.CallException;
import com.dorvador.rpc.Launcher;
import com.dorvador.rpc.Master;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** X2Y over the stand-in master and converter, configured as its users configure it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class X2YTest {
    @TempDir
    static File dir;
    private static URL url;
    private static X2Y x2y;
    private static File source;

    @BeforeAll
    static void start() throws Exception {
        // The free port is only read, then released for the master to bind; the URL built from it
        // goes into the properties file.
        try (ServerSocket s = new ServerSocket(0)) {
            url = new URL("http://127.0.0.1:" + s.getLocalPort() + "/RPC2");
        }
        // Relative paths starting with "." resolve against the x2y dir.
        String stubs = dir.toPath().relativize(new File("../stubs").getCanonicalFile().toPath()).toString();
        Files.write(new File(dir, "rpc-x2y.properties").toPath(), Arrays.asList("url=" + url,
                "connect_timeout=3000", "reply_timeout=10000", "manager_init=0",
                "manager_path=" + stubs + "/procmgr.py", "program_cfg=./program.ini"), StandardCharsets.UTF_8);
        // Both programs run the same converter script: copy has two instances and handles pdf and
        // ofd, while copy2 has one instance and handles only pdf, so pdf maps to both.
        Files.write(new File(dir, "program.ini").toPath(), Arrays.asList(
                "[copy]", "path=" + stubs + "/converter.py", "count=2", "types=pdf,ofd",
                "[copy2]", "path=" + stubs + "/converter.py", "count=1", "types=pdf"), StandardCharsets.UTF_8);
        // Must be set before X2Y.instance() so that the instance finds the files written above.
        System.setProperty(X2Y.SYS_PROP_NAME_X2Y_DIR, dir.getPath());
        source = new File(dir, "in.pdf");
        Files.write(source.toPath(), "%PDF bytes".getBytes(StandardCharsets.UTF_8));
        x2y = X2Y.instance();
    }

    @Test
    @Order(1)
    void shiftByName() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("copy", "copy2")), x2y.names());
        // maxCount echoes the ini count, and an unknown name gives 0 instead of throwing.
        assertEquals(2, x2y.maxCount("copy"));
        assertEquals(0, x2y.maxCount("none"));
        File target = new File(dir, "out.ofd");
        // Arguments after the two paths are passed through with the conversion.
        x2y.shift("copy2", source.getPath(), target.getPath(), "--dpi", "96");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    @Order(2)
    void shiftWithTypeTakesTheFirstProgram() throws Exception {
        assertTrue(x2y.typePoolExist("pdf"));
        // Counts borrows on copy's pool to show that pdf goes to copy, the first section that
        // lists it, and not to copy2.
        long before = Launcher.instance().findPool("copy").getBorrowedCount();
        File target = new File(dir, "typed.ofd");
        x2y.shiftWithType("pdf", source.getPath(), target.getPath());
        assertEquals(before + 1, Launcher.instance().findPool("copy").getBorrowedCount());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));

        assertFalse(x2y.typePoolExist("doc"));
        X2YException none = assertThrows(X2YException.class, () -> x2y.shiftWithType("doc", "a", "b"));
        // An unmatched type fails with X2YException instead of returning quietly, and its message
        // is a code, a colon and the text.
        assertEquals("ffffff9c:Not found program to convert type doc", none.getMessage());
        assertThrows(X2YException.class, () -> x2y.shift("none", "a", "b"));
    }

    @Test
    @Order(3)
    void converterErrorComesBackWithItsCode() {
        String missing = new File(dir, "missing.pdf").getPath();
        X2YException e = assertThrows(X2YException.class, () -> x2y.shift("copy", missing, missing + ".ofd"));
        // A converter failure surfaces as an X2YException whose message starts with the
        // converter's code, 1.
        assertEquals("1:source " + missing + " does not exist", e.getMessage());
    }

    @Test
    @Order(4)
    void shutdownStopsTheMaster() throws Exception {
        // After shutdown, a fresh Master with 1000 ms timeouts cannot reach the URL, so the call
        // fails with CallException.
        x2y.shutdown();
        assertThrows(CallException.class, () -> new Master(url, 1000, 1000).listAllProgramName());
    }
}
