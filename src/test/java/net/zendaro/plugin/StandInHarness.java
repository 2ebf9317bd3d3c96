/*
 * Writes a config with free ports and per-test edits into a temporary server folder. It then boots
 * StandInServer with the plug-in from the test class path and gathers everything the server prints
 * into one buffer. Tests wait for or count printed lines, post to the webhook, and restart on the
 * same folder to check saved data.
 */
package net.zendaro.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;

import net.zendaro.standin.StandInServer;

/**
 * Starts the stand-in server on a folder of its own with the plug-in, loaded as the server loads
 * it (plugin.yml and config.yml from the built classes), and reads what the server printed.
 */
final class StandInHarness {

    final File folder;
    final int votifierPort;
    final int webhookPort;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * This field is set on each boot, so after a restart it points at the new plug-in instance.
     */
    ZendaRoPlugin plugin;

    private StandInHarness(File folder, int votifierPort, int webhookPort) {
        this.folder = folder;
        this.votifierPort = votifierPort;
        this.webhookPort = webhookPort;
    }

    /** Writes config.yml on free ports, with each pair of edits (text, replacement) made, and starts. */
    static StandInHarness start(File folder, String... edits) throws Exception {
        int votifierPort = freePort(), webhookPort = freePort();
        // Replaces the default port lines with the two ports just reserved, so the listeners bind
        // those ports.
        String config = read(StandInHarness.class.getClassLoader().getResourceAsStream("config.yml"))
                .replace("port: 8192", "port: " + votifierPort).replace("port: 7878", "port: " + webhookPort);
        // Edits come in pairs of text and replacement, and an odd count throws on the missing
        // replacement. Each text is asserted to be present, so a changed default config fails the
        // test instead of silently leaving a value unedited.
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(config.contains(edits[i]), "config.yml holds " + edits[i]);
            config = config.replace(edits[i], edits[i + 1]);
        }
        write(folder, "plugins/ZendaRo/config.yml", config);
        write(folder, "plugins/bStats/config.yml", "enabled: false\n");
        StandInHarness harness = new StandInHarness(folder, votifierPort, webhookPort);
        harness.boot();
        return harness;
    }

    private void boot() throws Exception {
        // Every boot prints into the same buffer, so output survives a restart, and waitFor can
        // match lines printed before it was called.
        server = new StandInServer(folder, new PrintStream(printed, true, "UTF-8"));
        plugin = (ZendaRoPlugin) server.load(getClass().getClassLoader());
        server.enable();
    }

    void restart() throws Exception {
        // The same folder is reused, so the data files written on stop are read again by the new
        // instance.
        stop();
        boot();
    }

    void stop() {
        server.stop();
    }

    void console(String line) {
        server.console(line);
    }

    String output() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Waits up to 15 s for the text to be printed. */
    void waitFor(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        // Searches the whole output, so a match proves only that the text was printed at some
        // point, not that it came after a given step or in a given order.
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > until) fail("Not printed: " + text + "\n--- printed ---\n" + output());
            Thread.sleep(50);
        }
    }

    int count(String text) {
        // Pattern.quote makes brackets and dots literal. Example: splitting "a x b x" on x with
        // limit -1 gives three pieces, so the count is 2.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Posts to the webhook and returns the status; a null secret sends no header. */
    int webhook(String method, String secret, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + webhookPort + "/vote").openConnection();
        conn.setRequestMethod(method);
        if (secret != null) conn.setRequestProperty("X-Webhook-Secret", secret);
        if (json != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        try {
            // getResponseCode returns 4xx and 5xx statuses without throwing, so refusal codes can
            // be asserted directly.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    static String today(int dayOffset) {
        // Returns an ISO date in UTC, for example yesterday when dayOffset is -1. Tests write it
        // into stored streak and day keys and compare it against them.
        return LocalDate.now(ZoneOffset.UTC).plusDays(dayOffset).toString();
    }

    static void write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
