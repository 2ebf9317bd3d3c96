/*
 * Bootstraps the vote plugin and funnels incoming votes through handleVote. That method
 * deduplicates by vote ID, enforces a per-player cooldown, records the vote and updates streak and
 * vote-party state, then either rewards the online player through dispatchRewards or queues the
 * vote in the pending store. onEnable builds the data stores first and prunes them, then creates
 * the managers that read them, and then starts the Votifier and webhook receivers, the command and
 * an async heartbeat. The heartbeat posts server stats to the remote API and feeds any votes
 * returned in its response back into handleVote on the main thread. Each accepted vote also
 * triggers an async API callback with up to three attempts and an async save of the vote and
 * vote-party stores, and onDisable stops the receivers and reminder scheduler and flushes all
 * three stores.
 */
package net.zendaro.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.zendaro.plugin.command.ZendaRoCommand;
import net.zendaro.plugin.effect.FireworkLauncher;
import net.zendaro.plugin.effect.SoundPlayer;
import net.zendaro.plugin.effect.TitleSender;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.zendaro.plugin.listener.PlayerListener;
import net.zendaro.plugin.manager.LeaderboardManager;
import net.zendaro.plugin.manager.ReminderManager;
import net.zendaro.plugin.manager.RewardTierManager;
import net.zendaro.plugin.manager.StreakManager;
import net.zendaro.plugin.manager.VotePartyManager;
import net.zendaro.plugin.placeholder.ZendaRoExpansion;
import net.zendaro.plugin.storage.VoteDataStore;
import net.zendaro.plugin.storage.VotePartyStore;
import net.zendaro.plugin.vote.VotifierListener;
import net.zendaro.plugin.webhook.VoteWebhookServer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ZendaRo Vote Listener — Spigot Plugin
 *
 * Supports two vote delivery methods:
 *   1. Votifier TCP — votes delivered directly by vote sites
 *   2. Webhook HTTP — votes pushed from the ZendaRo dashboard
 *
 * Votes for offline players are queued in the pending vote store.
 */
public class ZendaRoPlugin extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 0; // placeholder: set the bStats plugin id

    /**
     * At 20 ticks per second, 6000 ticks is 300 seconds; the heartbeat timer uses this as its
     * repeat period.
     */
    private static final long HEARTBEAT_INTERVAL_TICKS = 6000L;            // 5 minutes
    // ── Vote deduplication cache (capped) ───────────────────────────────────
    private final Set<String> seenVoteIds = new LinkedHashSet<>();

    // Maximum number of remembered vote IDs; the oldest is evicted when exceeded.
    private static final int DEDUP_CACHE_SIZE = 500;

    /**
     * Stays null when the webhook is disabled in config; onDisable checks for that before stopping
     * it.
     */
    private VoteWebhookServer webhookServer;
    /**
     * Stays null when votifier is disabled, but is assigned even if its start later fails.
     */
    private VotifierListener votifierListener;
    /**
     * Holds votes for players who were not online when handleVote ran, keyed by lowercase name.
     */
    private PendingVoteStore pendingVoteStore;
    private VoteDataStore voteDataStore;
    private VotePartyStore votePartyStore;
    private StreakManager streakManager;
    private VotePartyManager votePartyManager;
    private RewardTierManager rewardTierManager;
    private LeaderboardManager leaderboardManager;
    private ReminderManager reminderManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, so validateConfig and every later
        // getConfig read see the shipped keys.
        saveDefaultConfig();
        // Runs before anything reads api-url, so a blank value is replaced before the heartbeat
        // and callback use it.
        validateConfig();

        // Init data stores
        pendingVoteStore = new PendingVoteStore(this);
        voteDataStore = new VoteDataStore(this);
        votePartyStore = new VotePartyStore(this);

        // Prune old monthly vote buckets to keep file size manageable
        int keepMonths = getConfig().getInt("data.keep-months", 3);
        // Keeps the configured number of monthly buckets (3 by default); pruning happens once,
        // before the managers and leaderboard read the store.
        voteDataStore.pruneOldKeys(keepMonths);

        // Prune stale pending votes that have been queued too long
        int expiryDays = getConfig().getInt("pending-vote-expiry-days", 7);
        // Drops queued offline votes older than the configured number of days (7 by default), so
        // they are no longer held for the player.
        pendingVoteStore.pruneExpired(expiryDays);

        // Init feature managers
        streakManager = new StreakManager(this, voteDataStore);
        // The managers share the stores built above, so those stores must exist first; streaks,
        // leaderboard and reminders all read the same VoteDataStore that handleVote writes.
        votePartyManager = new VotePartyManager(this, votePartyStore);
        rewardTierManager = new RewardTierManager(this);
        leaderboardManager = new LeaderboardManager(voteDataStore);
        reminderManager = new ReminderManager(this, voteDataStore);
        // Started here and stopped in onDisable.
        reminderManager.start();

        // Start Votifier TCP listener
        if (getConfig().getBoolean("votifier.enabled", true)) {
            int votifierPort = getConfig().getInt("votifier.port", 8192);
            votifierListener = new VotifierListener(this);
            try {
                // A failing start, such as the port already being in use, is only logged and
                // enabling continues, so webhook and heartbeat votes still arrive.
                votifierListener.start(votifierPort);
            } catch (Exception e) {
                getLogger().severe("Failed to start Votifier listener on port " + votifierPort
                        + ": " + e.getMessage());
                getLogger().severe("Votifier votes will not be received. Check that port "
                        + votifierPort + " is not in use.");
            }
        } else {
            getLogger().info("Votifier listener disabled (votifier.enabled=false in config).");
        }

        // Start webhook server
        if (getConfig().getBoolean("webhook.enabled", true)) {
            int webhookPort = getConfig().getInt("webhook.port", 7878);
            String webhookSecret = getConfig().getString("webhook.secret", "");
            // The secret comes straight from config; validateConfig only warns and does not block
            // if it is still the shipped default.
            webhookServer = new VoteWebhookServer(this, webhookPort, webhookSecret);
            try {
                webhookServer.start();
                getLogger().info("Vote webhook server started on port " + webhookPort);
            } catch (Exception e) {
                // Only logged; webhookServer stays assigned, so onDisable still calls stop on it.
                getLogger().severe("Failed to start webhook server: " + e.getMessage());
            }
        }

        // Register event listener
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Register /zendaro command + tab completer
        ZendaRoCommand commandExecutor = new ZendaRoCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, and the executor
        // is then never attached.
        PluginCommand cmd = getCommand("zendaro");
        if (cmd != null) {
            cmd.setExecutor(commandExecutor);
            cmd.setTabCompleter(commandExecutor);
        }

        // Periodic server heartbeat (every 5 minutes, first run 2 seconds after startup)
        String pluginToken = getConfig().getString("plugin-token", "");
        // The token is checked once here, so a token that is blank at enable time means no
        // heartbeat is scheduled; sendHeartbeat also rechecks it on every run.
        if (pluginToken != null && !pluginToken.trim().isEmpty()) {
            // The first run comes after 40 ticks (2 seconds) and then repeats every
            // HEARTBEAT_INTERVAL_TICKS on an async thread, since the HTTP call can block for up to
            // its timeouts.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
                @Override
                public void run() { sendHeartbeat(); }
            }, 40L, HEARTBEAT_INTERVAL_TICKS);
        }

        // ── PlaceholderAPI — register if present ──────────────────────────────
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion gets the same store and manager instances that the vote path updates.
            new ZendaRoExpansion(this, voteDataStore, votePartyManager, leaderboardManager).register();
            getLogger().info("PlaceholderAPI expansion registered.");
        }

        // ── bStats metrics ────────────────────────────────────────────────────
        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        // Each callable reads the config when bStats asks, reporting the current value as the
        // string true or false.
        metrics.addCustomChart(new SimplePie("votifier_enabled", new Callable<String>() {
            @Override
            public String call() { return String.valueOf(getConfig().getBoolean("votifier.enabled", true)); }
        }));
        metrics.addCustomChart(new SimplePie("webhook_enabled", new Callable<String>() {
            @Override
            public String call() { return String.valueOf(getConfig().getBoolean("webhook.enabled", true)); }
        }));

        getLogger().info("ZendaRo v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Stop Votifier
        if (votifierListener != null) {
            // The receivers are stopped before the stores are flushed below, so the final saves
            // come after they were asked to stop.
            votifierListener.stop();
        }
        if (webhookServer != null) {
            webhookServer.stop();
        }
        // Stop reminder scheduler
        if (reminderManager != null) {
            reminderManager.stop();
        }
        // Flush any pending data to disk
        if (pendingVoteStore != null) {
            // The null checks cover an onEnable that ended before these stores were created.
            pendingVoteStore.save();
        }
        if (voteDataStore != null) {
            voteDataStore.saveToDisk();
        }
        if (votePartyStore != null) {
            votePartyStore.saveToDisk();
        }
        getLogger().info("ZendaRo disabled.");
    }

    /**
     * Processes an incoming vote: deduplicates by vote ID, applies the cooldown,
     * records the vote and either rewards the online player or queues it.
     */
    public void handleVote(String voterUsername, String voteId, String serviceName) {
        // The lowercased name is the key for the data, streak and pending stores; the original
        // casing is kept for getPlayerExact, the API callback and log lines.
        String usernameLower = voterUsername.toLowerCase();

        // ── Vote ID deduplication ─────────────────────────────────────────────
        if (voteId != null && !voteId.isEmpty()) {
            // Votes with a null or empty ID skip deduplication and rely only on the cooldown
            // below.
            if (seenVoteIds.contains(voteId)) {
                getLogger().info("[Vote] Duplicate vote ID ignored: " + voteId + " (" + voterUsername + ")");
                return;
            }
            // A repeated ID returns above without changing its position, so the set stays in
            // first-seen order.
            seenVoteIds.add(voteId);
            // Evict oldest if cache is full
            if (seenVoteIds.size() > DEDUP_CACHE_SIZE) {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest
                // ID; adding the 501st ID gives size 501, which evicts the ID added first and
                // leaves 500.
                seenVoteIds.remove(seenVoteIds.iterator().next());
            }
        }
        // ── Local cooldown check — prevents double-processing across sources ──
        if (getConfig().getBoolean("vote-cooldown.enabled", true)) {
            int cooldownHours = getConfig().getInt("vote-cooldown.hours", 24);
            // Casting before multiplying keeps the math in long; the default of 24 hours gives
            // 86,400,000 ms.
            long cooldownMs = (long) cooldownHours * 3600 * 1000;
            long lastVote = voteDataStore.getLastVoteTime(usernameLower);
            // A last-vote time of zero or less counts as no earlier vote. For example, a last vote
            // 10 hours ago gives 36,000,000 < 86,400,000, so the vote is dropped without being
            // recorded, rewarded or sent to the API.
            if (lastVote > 0 && (System.currentTimeMillis() - lastVote) < cooldownMs) {
                getLogger().fine("[Vote] Cooldown active for " + voterUsername + " — skipped duplicate.");
                return;
            }
        }

        // ── Record vote in local store (for leaderboard, streaks, cooldown) ──
        voteDataStore.recordVote(usernameLower);

        // ── Update streak — check if milestone was crossed ─────────────────────
        StreakManager.StreakResult streakResult = streakManager.process(usernameLower);
        // The streak result is computed after recordVote and handed to dispatchRewards; the
        // vote-party counter advances for each vote that passed dedup and cooldown.
        votePartyManager.onVote();

        // ── Notify ZendaRo API — async, with retry ─────────────────────────
        // The API callback runs off the main thread because it may block for up to three attempts
        // with sleeps and 10-second timeouts.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            // The API receives the name with its original casing.
            @Override public void run() { notifyApiWithRetry(voterUsername); }
        });

        // Async disk save — never block main thread
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            // Both stores are saved on a scheduler thread after each accepted vote, while the main
            // thread continues with rewards.
            @Override public void run() {
                voteDataStore.saveToDisk();
                votePartyStore.saveToDisk();
            }
        });

        // ── Check online ──────────────────────────────────────────────────────
        Player player = Bukkit.getPlayerExact(voterUsername);
        // Only a player who is online right now is rewarded; otherwise the vote waits in the
        // pending store.
        if (player != null && player.isOnline()) {
            dispatchRewards(voterUsername, player, serviceName, streakResult);
        } else {
            // A null vote ID is stored as an empty string, together with the service name.
            pendingVoteStore.add(usernameLower, voteId != null ? voteId : "", serviceName);
            getLogger().info("Vote queued for offline player: " + voterUsername);
        }
    }

    /**
     * Dispatches reward commands and broadcast message when a vote is received.
     */
    public void dispatchRewards(String username, Player player, String serviceName) {
        // Passing a null streak result skips every streak message and all milestone commands.
        dispatchRewards(username, player, serviceName, null);
    }

    public void dispatchRewards(String username, Player player, String serviceName,
                                 StreakManager.StreakResult streakResult) {
        // Keep only letters, digits and underscores to prevent command injection via crafted usernames
        String safeUsername = username.replaceAll("[^a-zA-Z0-9_]", "");
        // After stripping, the name is cut to 16 characters; for example, "Ab-c_d!" becomes
        // "Abc_d", and a name made only of symbols becomes empty and is skipped below.
        safeUsername = safeUsername.substring(0, Math.min(safeUsername.length(), 16)); // Minecraft max username length

        if (safeUsername.isEmpty()) {
            getLogger().warning("[Rewards] Skipped — username contains no valid characters: " + username);
            return;
        }

        // Commands — resolved by the reward tier manager
        List<String> commands = rewardTierManager.resolveCommands(player, serviceName);

        // The same commands run whether or not the player is online; each {player} becomes the
        // stripped name, and the command runs as the console.
        for (String command : commands) {
            String resolved = command.replace("{player}", safeUsername);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }

        // Everything below needs a Player to message, so for a null player only the commands above
        // run.
        if (player == null) return; // offline — no messages or effects

        // Vote received message
        String voteMsg = getConfig().getString("messages.vote-received", "");
        if (voteMsg != null && !voteMsg.isEmpty()) {
            player.sendMessage(colorize(voteMsg));
        }

        // Streak updated message
        if (streakResult != null && streakResult.newStreak > 0) {
            // A milestone sends its own message and runs the milestone commands instead of the
            // normal streak message; a new streak of zero or less sends neither.
            if (streakResult.isMilestone) {
                String milestoneMsg = getConfig().getString("messages.streak-milestone", "");
                if (milestoneMsg != null && !milestoneMsg.isEmpty()) {
                    player.sendMessage(colorize(milestoneMsg.replace("{streak}", String.valueOf(streakResult.newStreak))));
                }
                // Milestone bonus reward commands
                List<String> milestoneCommands = getConfig().getStringList("streaks.milestone-commands");
                // Milestone commands fill both {player} and {streak}; for example, a streak of 7
                // turns {streak} into 7.
                for (String mc : milestoneCommands) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            mc.replace("{player}", safeUsername).replace("{streak}", String.valueOf(streakResult.newStreak)));
                }
            } else {
                String streakMsg = getConfig().getString("messages.streak-updated", "");
                if (streakMsg != null && !streakMsg.isEmpty()) {
                    player.sendMessage(colorize(streakMsg.replace("{streak}", String.valueOf(streakResult.newStreak))));
                }
            }
        }

        // Vote cooldown message — inform them they voted successfully
        if (getConfig().getBoolean("vote-cooldown.enabled", true)) {
            // Tells the player the wait before the next vote counts, using the same hours value
            // that handleVote uses for its cooldown.
            int cooldownHours = getConfig().getInt("vote-cooldown.hours", 24);
            String cooldownMsg = getConfig().getString("messages.vote-cooldown", "");
            if (cooldownMsg != null && !cooldownMsg.isEmpty()) {
                player.sendMessage(colorize(cooldownMsg.replace("{hours}", String.valueOf(cooldownHours))));
            }
        }

        // Title, sound, firework effects
        TitleSender.send(player, this);
        SoundPlayer.play(player, this);
        FireworkLauncher.launch(player, this);

        // Broadcast
        String broadcast = getConfig().getString("messages.vote-broadcast", "");
        if (broadcast != null && !broadcast.isEmpty()) {
            // The broadcast uses the stripped name, not the raw one.
            Bukkit.broadcastMessage(colorize(broadcast.replace("{player}", safeUsername)));
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** Warns server owners clearly if required config values are missing or still defaults. */
    private void validateConfig() {
        // plugin-token — required for heartbeat + vote sync
        String token = getConfig().getString("plugin-token", "");
        // Only warns; heartbeat scheduling and the callback check the token themselves and do
        // nothing when it is blank.
        if (token == null || token.trim().isEmpty()) {
            getLogger().warning("══════════════════════════════════════════════════");
            getLogger().warning("  plugin-token is not configured!");
            getLogger().warning("  Heartbeat and vote sync will be DISABLED.");
            getLogger().warning("  Get your token from the ZendaRo dashboard:");
            getLogger().warning("  https://vote-service.example/dashboard");
            getLogger().warning("══════════════════════════════════════════════════");
        }

        // webhook.secret — warn if still using the default placeholder
        if (getConfig().getBoolean("webhook.enabled", true)) {
            String secret = getConfig().getString("webhook.secret", "");
            // Compares against the literal default from the bundled config; any other value,
            // including an empty one, passes without a warning.
            if ("change-me-to-a-strong-secret".equals(secret)) {
                getLogger().warning("[Config] webhook.secret is still the default value — change it in config.yml!");
            }
        }

        // api-url — reset to default if blank
        String apiUrl = getConfig().getString("api-url", "");
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            getLogger().severe("[Config] api-url is blank — resetting to default.");
            // The value is set only in memory, since saveConfig is not called, so the blank value
            // stays in config.yml on disk.
            getConfig().set("api-url", "https://api.vote-service.example");
        }
    }

    private void notifyApiWithRetry(String voterUsername) {
        String token = getConfig().getString("plugin-token", "");
        String apiUrl = getConfig().getString("api-url", "https://api.vote-service.example");
        // A blank token ends the callback before any request is built.
        if (token == null || token.trim().isEmpty()) return;

        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("voter_username", voterUsername);
        String bodyStr = body.toString();
        String url = apiUrl + "/v1/plugin/vote-callback";

        Exception lastError = null;
        // Any exception from post, or a status outside 2xx, counts as a failed attempt.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // Any exception from post, or a non-2xx status turned into an IOException, counts
                // as one failed attempt.
                int status = post(url, bodyStr);
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                getLogger().fine("Vote callback sent for: " + voterUsername);
                return;
            } catch (Exception e) {
                lastError = e;
                if (attempt < 3) {
                    // The sleep grows with the attempt: 4 seconds after the first failure, 8 after
                    // the second and none after the third, so the worst case is 12 seconds of
                    // sleep plus three rounds of 10-second timeouts. On interrupt the method
                    // returns at once without logging the final warning.
                    try { Thread.sleep(4000L * attempt); } catch (InterruptedException ie) { return; }
                }
            }
        }
        getLogger().warning("Vote callback failed after 3 attempts for " + voterUsername + ": "
                + (lastError != null ? lastError.getMessage() : "unknown error"));
    }

    /**
     * Sends a periodic server heartbeat to the ZendaRo API.
     * Also receives any pending website votes from the API and dispatches them locally.
     */
    private void sendHeartbeat() {
        String token = getConfig().getString("plugin-token", "");
        String apiUrl = getConfig().getString("api-url", "https://api.vote-service.example");
        if (token == null || token.trim().isEmpty()) return;

        // The online and max player counts are read on this async thread and sent along with the
        // plugin version.
        int players = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        String version = getDescription().getVersion();

        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("players", players);
        body.addProperty("max_players", maxPlayers);
        body.addProperty("version", version);

        try {
            // postAndRead returns null for any non-2xx status, which leads to the
            // unexpected-response branch; network errors throw and land in the catch.
            String responseBody = postAndRead(apiUrl + "/v1/plugin/heartbeat", body.toString());
            if (responseBody != null) {
                getLogger().fine("Heartbeat sent — players: " + players);
                processPendingVotes(responseBody);
            } else {
                getLogger().warning("Heartbeat received unexpected response.");
            }
        } catch (Exception e) {
            getLogger().warning("Heartbeat error: " + e.getMessage());
        }
    }

    /**
     * Parses the heartbeat response and dispatches any queued website votes.
     */
    private void processPendingVotes(String json) {
        try {
            // Malformed JSON, a wrong element type or a non-string field throws and is caught
            // below, which skips every vote not yet scheduled; votes already scheduled still run.
            JsonObject resp = JsonParser.parseString(json).getAsJsonObject();
            if (!resp.has("pending_votes")) return;
            JsonArray arr = resp.getAsJsonArray("pending_votes");
            if (arr.size() == 0) return;

            getLogger().info("Received " + arr.size() + " pending website vote(s) from ZendaRo.");

            for (JsonElement el : arr) {
                JsonObject vote = el.getAsJsonObject();
                final String voterUsername = vote.has("voter_username") ? vote.get("voter_username").getAsString() : "";
                // Votes without a vote_id get a random "web-" ID of their own so they still pass
                // through deduplication.
                final String voteId = vote.has("vote_id") ? vote.get("vote_id").getAsString() : "web-" + UUID.randomUUID();
                // A missing service falls back to a fixed label.
                final String service = vote.has("service") ? vote.get("service").getAsString() : "ZendaRo";
                // Entries without a username are skipped; the ID and service defaults are worked
                // out before this check.
                if (voterUsername.isEmpty()) continue;

                // Run on main thread for safe player/command dispatch
                Bukkit.getScheduler().runTask(this, new Runnable() {
                    // handleVote is scheduled onto the main thread because this method runs from
                    // the async heartbeat; the values are captured in final locals for the
                    // runnable.
                    @Override public void run() {
                        handleVote(voterUsername, voteId, service);
                    }
                });
            }
        } catch (Exception e) {
            getLogger().warning("Failed to parse heartbeat pending_votes: " + e.getMessage());
        }
    }

    /**
     * POSTs JSON body to urlStr and returns the response body if 2xx, null otherwise.
     */
    private static String postAndRead(String urlStr, String jsonBody) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The connect and read timeouts are both 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            OutputStream os = conn.getOutputStream();
            try {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            } finally {
                os.close();
            }

            int status = conn.getResponseCode();
            // The input stream is opened only for 2xx; the body is read fully in 4 KB chunks and
            // decoded as UTF-8.
            if (status >= 200 && status < 300) {
                InputStream is = conn.getInputStream();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
                    return baos.toString("UTF-8");
                } finally {
                    is.close();
                }
            }
            // A non-2xx status returns null without reading the error body.
            return null;
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            conn.disconnect();
        }
    }

    /** Simple POST that returns the HTTP status code only (used by vote callback). */
    private static int post(String urlStr, String jsonBody) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            OutputStream os = conn.getOutputStream();
            try {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            } finally {
                os.close();
            }
            // Only the status is read and the response body is never consumed; notifyApiWithRetry
            // treats any non-2xx status as a failure.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    // ── Public accessors ──────────────────────────────────────────────────────

    public PendingVoteStore getPendingVoteStore()           { return pendingVoteStore; }
    public VoteDataStore getVoteDataStore()                 { return voteDataStore; }
    public VotePartyManager getVotePartyManager()            { return votePartyManager; }
    public LeaderboardManager getLeaderboardManager()       { return leaderboardManager; }
    public ReminderManager getReminderManager()             { return reminderManager; }
    /**
     * Null when votifier is disabled in config.
     */
    public VotifierListener getVotifierListener()           { return votifierListener; }

    // ── Colour utility ────────────────────────────────────────────────────────

    public static String colorize(String text) {
        // Every ampersand becomes the section sign, so a literal & in config text also becomes a
        // formatting prefix; callers check for null before calling.
        return text.replace("&", "§");
    }
}
