/*
 * Manages one python3 process running stubs/server.py for the whole JVM. Each start stops the
 * previous process, launches a new one with a data file, reads the port from its first line of
 * output and publishes the base URL in the genius.server system property. Every entry point is
 * synchronized on the class because they share the process and port fields, and a shutdown hook
 * stops the process when the JVM exits.
 */
package com.alrilio.android.genius;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs stubs/server.py, the stand-in for the trip-planning server, on one port for the whole test
 * JVM, and points the app at it through the genius.server property before GeniusApi loads.
 */
public final class StubServer {

    private static Process sProcess;
    /**
     * Zero until the first start, so the first launch passes --port 0 and takes whatever port the
     * script prints. Later restarts pass that port back, keeping valid the URL the app has already
     * read.
     */
    private static int sPort;

    private StubServer() { }

    /** Starts the stand-in with stubs/data.json, or restarts it afresh on the same port. */
    public static synchronized void reset() {
        restart(new File("stubs/data.json"));
    }

    /** Restarts the stand-in with a copy of stubs/data.json in which one text is replaced. */
    public static synchronized void restartWith(String text, String replacement) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        // Fails at once when the text is absent, so a test whose text no longer matches the data
        // errors out instead of running against unchanged data.
        if (!data.contains(text)) {
            throw new IllegalArgumentException("not in stubs/data.json: " + text);
        }
        File changed = File.createTempFile("data", ".json");
        // The copy is removed when the JVM exits, not when the server stops.
        changed.deleteOnExit();
        // String.replace changes every occurrence, not only the first.
        Files.write(changed.toPath(), data.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        restart(changed);
    }

    /** Starts the stand-in on the same port with the given data file. */
    public static synchronized void restart(File data) {
        stop();
        try {
            ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server.py",
                    "--port", Integer.toString(sPort), "--data", data.getAbsolutePath());
            // stderr is inherited so the script's errors appear in the test output, while stdout
            // is kept for reading the port.
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            sProcess = builder.start();
            // readLine blocks until the script prints its first line, so restart returns only once
            // the port is known. A process that exits before printing gives null.
            String line = new BufferedReader(new InputStreamReader(sProcess.getInputStream())).readLine();
            if (line == null) {
                throw new IllegalStateException("stubs/server.py did not start");
            }
            sPort = Integer.parseInt(line.trim());
        } catch (IOException e) {
            throw new IllegalStateException("stubs/server.py did not start", e);
        }
        // Set after every start, even when the port is unchanged.
        System.setProperty("genius.server", "http://127.0.0.1:" + sPort);
    }

    /** Stops the stand-in; the app then meets a server that is down. */
    public static synchronized void stop() {
        if (sProcess != null) {
            sProcess.destroy();
            try {
                // Waiting for the exit lets the old process release the port before the next start
                // asks for the same one.
                sProcess.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sProcess = null;
        }
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }
}
