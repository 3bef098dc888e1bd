/*
 * Launches BoxServer.java as a single-file source program in a separate java process on box.host's
 * port, keeping files under DIR and logging to target/stub-server.log. ensure is synchronized and
 * keeps the process, so one JVM launches it at most once, and not at all if the port already
 * accepts connections.
 */
package com.huiwantu.www;

import java.io.File;
import java.net.Socket;
import java.net.URI;

/** Starts stubs/server/BoxServer.java on the port of -Dbox.host (once per test JVM) unless one already listens. */
public class StubServer {
    public static final File DIR = new File("target/stub-files");
    private static Process process;

    public static synchronized String ensure() throws Exception {
        URI host = URI.create(System.getProperty("box.host"));
        if (process == null && !listening(host.getPort())) {
            DIR.mkdirs();
            process = new ProcessBuilder("java", "stubs/server/BoxServer.java", String.valueOf(host.getPort()), DIR.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls for up to 200 × 100 ms = 20 s; if the server never listens, ensure still
            // returns box.host without error.
            for (int i = 0; i < 200 && !listening(host.getPort()); i++) Thread.sleep(100);
        }
        return System.getProperty("box.host");
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
