/*
 * Boots the plug-in against a local ZendaRoApiStandIn and checks both sides through what each
 * prints. It covers heartbeats that pull queued website votes, callbacks for accepted votes,
 * duplicate ids across the heartbeat and webhook paths, and a wrong token. Each test starts the
 * API first, then rewrites the plug-in config to point at the API and boots the server.
 */
package net.zendaro.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zendaro.standin.ZendaRoApiStandIn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiStandInTest {

    private static final String SECRET = "change-me-to-a-strong-secret";

    @TempDir
    File folder;

    private final ByteArrayOutputStream apiPrinted = new ByteArrayOutputStream();
    private ZendaRoApiStandIn api;
    private String apiUrl;
    private StandInHarness server;

    @BeforeEach
    void startApi() throws Exception {
        // Port 0 asks the system for a free port. The port number is read and the socket released
        // so the API can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // The API prints into apiPrinted with autoflush on, so apiOutput sees each line as soon as
        // it is printed.
        api = new ZendaRoApiStandIn(port, "api-token", new PrintStream(apiPrinted, true, "UTF-8"));
        apiUrl = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stopAll() {
        if (server != null) server.stop();
        api.stop();
    }

    private void startServer(String token) throws Exception {
        // Both replaced texts must appear in the default config.yml, because the harness asserts
        // that each one exists.
        server = StandInHarness.start(folder, "plugin-token: \"\"", "plugin-token: \"" + token + "\"",
                "api-url: \"https://api.vote-service.example\"", "api-url: \"" + apiUrl + "\"");
    }

    private String apiOutput() {
        return new String(apiPrinted.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void heartbeatDeliversQueuedWebsiteVoteOnceAndItsIdIsThenADuplicate() throws Exception {
        // Two website votes are queued before boot: one for a player who will be online and one
        // for a name that never joins, which must be queued as offline.
        api.queueVote("steve", "WebSite");
        api.queueVote("Offline", "WebSite");
        startServer("api-token");
        server.console("join steve");
        server.waitFor("Received 2 pending website vote(s) from ZendaRo.");
        server.waitFor("[COMMAND] give steve diamond 1");
        server.waitFor("[CHAT -> steve] §aThanks for voting!");
        server.waitFor("Vote queued for offline player: Offline");
        assertTrue(apiOutput().contains("[API] Heartbeat: players=1 max_players=20 version=\"1.0.0\""), apiOutput());

        // Reads the id the API gave steve's vote, so the same id can be sent through the webhook
        // and be ignored as already seen.
        Matcher id = Pattern.compile("\"voter_username\":\"steve\",\"vote_id\":\"([^\"]+)\"").matcher(apiOutput());
        id.find();
        assertEquals(200, server.webhook("POST", SECRET, "{\"voter_username\":\"steve\",\"vote_id\":\"" + id.group(1) + "\"}"));
        server.waitFor("Duplicate vote ID ignored: " + id.group(1));
        assertFalse(apiOutput().contains("Refused"));
    }

    @Test
    void heartbeatVotesWithoutIdsAreEachTaken() throws Exception {
        // An API that sends five votes without a vote_id; they are handed on within a millisecond or two.
        final String[] voters = { "ann", "ben", "cid", "dee", "eve" };
        HttpServer noIds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noIds.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // Answers every path with a pending_votes array holding one object per voter and
                // no vote_id fields.
                byte[] body = ("{\"pending_votes\":[{\"voter_username\":\"" + String.join("\"},{\"voter_username\":\"", voters)
                        + "\"}]}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        noIds.start();
        apiUrl = "http://127.0.0.1:" + noIds.getAddress().getPort();
        try {
            startServer("api-token");
            // Each of the five votes must be queued; none may be dropped as a duplicate of
            // another.
            for (String voter : voters) server.waitFor("Vote queued for offline player: " + voter);
        } finally {
            noIds.stop(0);
        }
    }

    @Test
    void callbackOfEachAcceptedVoteReachesTheApi() throws Exception {
        startServer("api-token");
        assertEquals(200, server.webhook("POST", SECRET, "{\"voter_username\":\"steve\",\"vote_id\":\"w1\"}"));
        server.waitFor("Vote queued for offline player: steve");
        long until = System.currentTimeMillis() + 15000;
        while (!apiOutput().contains("[API] Vote callback: voter_username=steve") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        // split with limit -1 keeps a trailing empty piece, so the piece count minus one equals
        // the number of matches even when the text ends the output.
        assertEquals(1, apiOutput().split("Vote callback: voter_username=steve", -1).length - 1, apiOutput());
    }

    @Test
    void wrongTokenHeartbeatBringsNoVotes() throws Exception {
        api.queueVote("steve", "WebSite");
        startServer("wrong-token");
        // With a wrong token the heartbeat fails, so no pending votes arrive and the API prints no
        // heartbeat line.
        server.waitFor("[WARNING] [ZendaRo] Heartbeat received unexpected response.");
        assertFalse(server.output().contains("pending website vote"));
        assertFalse(apiOutput().contains("Heartbeat:"));
    }
}
