/*
 * Boots the plug-in with the default config and checks first-run setup from start to finish. It
 * covers the enable line, the created config and RSA public key, the listener greeting, the
 * webhook's 405 to GET, the status lines, and the three data files written on stop.
 */
package net.zendaro.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    File folder;

    @Test
    void startsListensAnswersStatusAndSavesOnStop() throws Exception {
        StandInHarness server = StandInHarness.start(folder);
        server.waitFor("[INFO] [ZendaRo] ZendaRo v1.0.0 enabled.");
        File data = new File(folder, "plugins/ZendaRo");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "rsa/public.key").isFile());

        Socket socket = new Socket("127.0.0.1", server.votifierPort);
        String greeting = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        socket.close();
        // The first greeting line starts with the protocol name and version; a challenge follows
        // them.
        assertTrue(greeting.startsWith("VOTIFIER 2.9 "), greeting);
        assertEquals(405, server.webhook("GET", null, null));

        server.console("zendaro status");
        server.waitFor("[CONSOLE] §6Votifier listener: §aEnabled §7(port " + server.votifierPort + ")");
        // 0/50 means no votes yet against the default goal.
        server.waitFor("[CONSOLE] §6Vote party progress: §f0§7/§f50");

        server.stop();
        for (String saved : new String[] { "vote-data.yml", "vote-party.yml", "pending-votes.yml" }) {
            assertTrue(new File(data, saved).isFile(), saved);
        }
    }
}
