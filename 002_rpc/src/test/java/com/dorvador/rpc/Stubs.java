/*
 * Shared test helpers: they launch the Python master script on a free port, build its local RPC
 * URL and supply a minimal Slaver subclass for pools. Script paths resolve from the module
 * directory to the sibling stubs folder.
 */
package com.dorvador.rpc;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * The process-manager and converter stand-ins in stubs/, and a worker class for their pools.
 */
final class Stubs {
    static final File MASTER = new File("../stubs/procmgr.py").getAbsoluteFile();
    static final File CONVERTER = new File("../stubs/converter.py").getAbsoluteFile();

    private Stubs() {
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port, which is released again when the socket
        // closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static URL url(int port) throws IOException {
        return new URL("http://127.0.0.1:" + port + "/RPC2");
    }

    /** Starts a master the way Launcher does and waits until it listens. */
    static Process startMaster(int port) throws Exception {
        Process p = new ProcessBuilder(MASTER.getPath(), "--name", "test", "--port", String.valueOf(port))
                .inheritIO().start();
        // The shutdown hook destroys the child even when a test class never reaches its AfterAll.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all, and returns as soon
        // as a connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("master stand-in did not start");
    }

    /**
     * Gives the pool factory a concrete class with a public (Master, String) constructor.
     */
    public static class Worker extends Slaver {
        public Worker(Master mgr, String name) {
            super(mgr, name);
        }
    }
}
