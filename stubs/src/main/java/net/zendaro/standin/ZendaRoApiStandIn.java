/*
 * Stand-in for the ZendaRo API, the service the plug-in reports to. It answers
 * POST /v1/plugin/heartbeat with the website votes queued so far (each handed out once, each with
 * a vote_id of its own) and takes POST /v1/plugin/vote-callback; it prints both. A request whose
 * token is not the one it was started with gets 401.
 *
 *   java -cp zendaro-standins-1.0-server.jar net.zendaro.standin.ZendaRoApiStandIn PORT TOKEN
 *
 * Website votes are queued by lines on standard input: "vote NAME [SERVICE]"; "stop" ends it.
 */
package net.zendaro.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ZendaRoApiStandIn {

    private final String token;
    private final PrintStream out;
    private final HttpServer server;
    private JsonArray queued = new JsonArray();

    public ZendaRoApiStandIn(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 400, "{\"error\":\"bad request\"}");
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext("/v1/plugin/heartbeat", handler);
        server.createContext("/v1/plugin/vote-callback", handler);
        server.start();
        out.println("[API] Listening on http://127.0.0.1:" + port);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        ZendaRoApiStandIn api = new ZendaRoApiStandIn(Integer.parseInt(args[0]), args[1], out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" +");
            if (words.length >= 2 && "vote".equals(words[0])) api.queueVote(words[1], words.length > 2 ? words[2] : "ZendaRo");
            else if (!line.trim().isEmpty()) out.println("[API] Unknown line; use: vote NAME [SERVICE], or stop");
        }
        api.stop();
    }

    /** Queues a website vote for the next heartbeat. */
    public synchronized void queueVote(String voterUsername, String service) {
        JsonObject vote = new JsonObject();
        vote.addProperty("voter_username", voterUsername);
        vote.addProperty("vote_id", UUID.randomUUID().toString());
        vote.addProperty("service", service);
        queued.add(vote);
        out.println("[API] Queued website vote " + vote);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!request.has("token") || !token.equals(request.get("token").getAsString())) {
            out.println("[API] Refused " + exchange.getRequestURI().getPath() + " (wrong token)");
            reply(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        if (exchange.getRequestURI().getPath().endsWith("/heartbeat")) {
            out.println("[API] Heartbeat: players=" + request.get("players") + " max_players="
                    + request.get("max_players") + " version=" + request.get("version"));
            synchronized (this) {
                response.add("pending_votes", queued);
                queued = new JsonArray();
            }
        } else {
            out.println("[API] Vote callback: voter_username=" + request.get("voter_username").getAsString());
        }
        reply(exchange, 200, response.toString());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
