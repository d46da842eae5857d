/*
 * Starts one local Python document server for the whole JVM on the first call and caches its URL;
 * the method is synchronized so concurrent first callers share one process.
 */
package com.dorvador;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Starts the document server stand-in (stubs/docserver.py) once for the test run.
 */
public final class DocServer {
    private static URL url;

    private DocServer() {
    }

    public static synchronized URL url() throws Exception {
        if (url != null) {
            return url;
        }
        int port;
        // Port 0 makes the OS pick a free port, which is read and released before the Python
        // process binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder("python3", "../stubs/docserver.py", "--port", String.valueOf(port))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls for about ten seconds, 100 tries 100 ms apart, and sets url only once a TCP
        // connect succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                url = new URL("http://127.0.0.1:" + port);
                return url;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("document server stand-in did not start");
    }
}
