/*
 * Runs a JDK HTTP server with a single /vote context. Each request is checked in order for method,
 * then secret, then body, and answered with a short JSON status. Only parsing happens on the
 * server's threads; the vote itself is scheduled onto the Bukkit main thread.
 */
package net.zendaro.plugin.webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.Bukkit;

/**
 * HTTP webhook for votes pushed by the ZendaRo dashboard.
 *
 * POST /vote with the header X-Webhook-Secret and a JSON body:
 *   {"voter_username": "...", "vote_id": "...", "service": "..."}
 * Answers 405 to other methods, 401 to a missing or wrong secret and 400 to a body without
 * voter_username. A good vote is answered 200 and handed to handleVote on the main thread.
 */
public class VoteWebhookServer {

    private final ZendaRoPlugin plugin;
    private final int port;
    private final String secret;
    private HttpServer server;

    public VoteWebhookServer(ZendaRoPlugin plugin, int port, String secret) {
        this.plugin = plugin;
        this.port   = port;
        this.secret = secret != null ? secret : "";
    }

    public void start() throws IOException {
        // Binds on every local address at the given port, and a backlog of 0 leaves the queue
        // length to the system default. If the port is taken, an IOException is thrown.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/vote", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleRequest(exchange);
                } finally {
                    // Closing in finally ends the exchange even when handling throws, so the
                    // client is not left waiting on an open connection.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        // stop(0) closes at once without waiting for exchanges in progress. If start was never
        // called, this does nothing.
        if (server != null) server.stop(0);
    }

    // ── Request handling ─────────────────────────────────────────────────────

    private void handleRequest(HttpExchange exchange) throws IOException {
        // The method is checked before the secret, so a GET gets 405 even without a header.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }

        // Constant-time comparison, as the Votifier listener compares signatures.
        String given = exchange.getRequestHeaders().getFirst("X-Webhook-Secret");
        // Byte arrays of different lengths compare as unequal, and a missing header is refused
        // before any comparison.
        if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                secret.getBytes(StandardCharsets.UTF_8))) {
            plugin.getLogger().warning("[Webhook] Request refused: missing or wrong secret.");
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }

        String voter, voteId, service;
        try {
            // Any failure here lands in the catch: an unreadable body, text that is not a JSON
            // object, or a field that is not a plain value. The catch clears voter, so the request
            // gets 400.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject vote = JsonParser.parseString(body).getAsJsonObject();
            voter   = vote.has("voter_username") ? vote.get("voter_username").getAsString() : "";
            // Like website votes, a vote without an id gets a random one of its own.
            voteId  = vote.has("vote_id") ? vote.get("vote_id").getAsString() : "webhook-" + UUID.randomUUID();
            service = vote.has("service") ? vote.get("service").getAsString() : "ZendaRo";
        } catch (Exception e) {
            voter = "";
            voteId = service = null;
        }
        if (voter.trim().isEmpty()) {
            respond(exchange, 400, "{\"error\":\"voter_username is required\"}");
            return;
        }

        // Final copies are needed because the anonymous Runnable can capture only effectively
        // final locals, and these variables are assigned in both branches.
        final String voterFinal = voter, voteIdFinal = voteId, serviceFinal = service;
        plugin.getLogger().info("[Webhook] Vote from " + service + " for: " + voter);
        // The Bukkit API is used on the main thread. The 200 below is sent before handleVote runs,
        // so it means the vote was accepted for handling, not that it was rewarded.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                plugin.handleVote(voterFinal, voteIdFinal, serviceFinal);
            }
        });
        respond(exchange, 200, "{\"success\":true}");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }
}
