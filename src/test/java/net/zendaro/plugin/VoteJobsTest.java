/*
 * End-to-end tests of the vote paths on a booted server: Votifier v1 and v2 packets, the webhook,
 * offline queueing across a restart, duplicate ids, streaks, reward tiers, the vote party,
 * leaderboards, placeholders, reminders and reload. Most tests edit config.yml before boot, join
 * players from the console, send a vote and wait for the printed effects. Some tests call managers
 * directly on the live plug-in's store and config.
 */
package net.zendaro.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.zendaro.plugin.manager.RewardTierManager;
import net.zendaro.plugin.manager.StreakManager;
import net.zendaro.plugin.storage.VoteDataStore;

import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoteJobsTest {

    private static final String SECRET = "change-me-to-a-strong-secret";

    @TempDir
    File folder;

    private StandInHarness server;

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * These are the full effects one vote gives an online player under the default config, with a
     * streak of 1. Each wait searches the whole output, so the order of the effects is not
     * checked.
     */
    private void assertRewarded(String player) throws InterruptedException {
        server.waitFor("[COMMAND] give " + player + " diamond 1");
        server.waitFor("[CHAT -> " + player + "] §aThanks for voting!");
        server.waitFor("[CHAT -> " + player + "] §7Vote streak: §e1 §7days.");
        server.waitFor("[SOUND -> " + player + "] ENTITY_PLAYER_LEVELUP volume 1.0 pitch 1.0");
        server.waitFor("[FIREWORK -> " + player + "] BALL colours [#FFD700, #FF4500] fade [] flicker");
        server.waitFor("[BROADCAST] §e" + player + " §7voted for the server!");
    }

    private String vote(String player, String voteId) {
        // Every vote names the service TestSite, which tierRules gives an extra command of its
        // own.
        return "{\"voter_username\":\"" + player + "\",\"vote_id\":\"" + voteId + "\",\"service\":\"TestSite\"}";
    }

    // ── Votifier ────────────────────────────────────────────────────────────

    /** Opens a Votifier connection and returns the greeting's challenge. */
    private String greet(Socket socket) throws Exception {
        String greeting = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The greeting is separated by spaces, and its third field is the challenge that a v2 vote
        // must carry.
        return greeting.split(" ")[2];
    }

    @Test
    void votifierV1VoteRewardsOnlinePlayer() throws Exception {
        server = StandInHarness.start(folder);
        server.console("join steve");
        String pem = StandInHarness.read(new FileInputStream(new File(folder, "plugins/ZendaRo/rsa/public.key")));
        // Strips the PEM armour lines; the MIME decoder skips the line breaks left in the Base64
        // body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        // A v1 vote is a block of lines: VOTE, then service, username, address and timestamp, all
        // encrypted together with the server's public key.
        byte[] block = cipher.doFinal("VOTE\nTestSite\nsteve\n127.0.0.1\n1700000000\n".getBytes(StandardCharsets.UTF_8));

        Socket socket = new Socket("127.0.0.1", server.votifierPort);
        greet(socket);
        // The encrypted block is written raw after the greeting, with no framing.
        socket.getOutputStream().write(block);
        socket.getOutputStream().flush();
        assertRewarded("steve");
        // The default config sets no action bar, so the title is shown.
        server.waitFor("[TITLE -> steve] §aThank you! | §7for voting");
        socket.close();
    }

    /**
     * Sends a v2 vote signed with token: in the plug-in's own form (Base64 payload, ended by a
     * newline) or, standard, framed by the magic and length with the payload as plain JSON.
     */
    private void sendV2(String token, String player, boolean standard) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.votifierPort);
        String challenge = greet(socket);
        // The challenge read from this connection's greeting is placed inside the vote.
        String vote = "{\"serviceName\":\"TestSite\",\"username\":\"" + player + "\",\"address\":\"127.0.0.1\","
                + "\"timestamp\":1700000000,\"challenge\":\"" + challenge + "\"}";
        byte[] payload = vote.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        JsonObject packet = new JsonObject();
        packet.addProperty("payload", standard ? vote : Base64.getEncoder().encodeToString(payload));
        // The HMAC-SHA256 signature always covers the raw JSON bytes, whichever form carries the
        // payload.
        packet.addProperty("signature", Base64.getEncoder().encodeToString(mac.doFinal(payload)));
        byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (standard) {
            // Standard framing: DataOutputStream writes the magic and then the packet length as
            // big-endian two-byte values before the packet.
            out.writeShort(0x733A);
            out.writeShort(bytes.length);
            out.write(bytes);
        } else {
            out.write(bytes);
            // The plug-in's own form ends the packet with a newline instead of using a length
            // prefix.
            out.write('\n');
        }
        out.flush();
        // The pause lets the server read the packet before the socket closes.
        Thread.sleep(300);
        socket.close();
    }

    @Test
    void votifierV2SignedVoteRewardsAndUnsignedOrWrongSignatureIsRefused() throws Exception {
        server = StandInHarness.start(folder);
        server.console("join steve");
        server.console("join alex");
        // While no token is set, v2 votes are refused.
        sendV2("any-token", "steve", false);
        server.waitFor("[Votifier] v2 vote rejected: no token configured and require-v2-token=true.");

        // The token is set on the live config without a reload, so this step needs the token to be
        // read per vote.
        server.plugin.getConfig().set("votifier.token", "v2-token");
        sendV2("not-the-token", "steve", false);
        server.waitFor("[Votifier] v2 vote rejected: invalid HMAC signature.");
        // A rejected signature must produce no reward command at all.
        assertEquals(0, server.count("[COMMAND] give steve"));

        sendV2("v2-token", "steve", false);
        assertRewarded("steve");
        // alex's vote uses the standard framing, so both packet forms are checked against the same
        // token.
        sendV2("v2-token", "alex", true);
        assertRewarded("alex");
    }

    // ── Webhook ─────────────────────────────────────────────────────────────

    @Test
    void webhookVoteRewardsOnlinePlayerAndRefusesBadRequests() throws Exception {
        // Sets an action bar text so the test can check that it replaces the title.
        server = StandInHarness.start(folder, "vote-actionbar: \"\"", "vote-actionbar: \"&aVoted!\"");
        server.console("join steve");
        // GET gets 405 even with the right secret, because the method is checked first. A missing
        // or wrong secret gives 401, and a body that lacks voter_username or is not JSON gives
        // 400.
        assertEquals(405, server.webhook("GET", SECRET, null));
        assertEquals(401, server.webhook("POST", null, vote("steve", "w1")));
        assertEquals(401, server.webhook("POST", "wrong", vote("steve", "w1")));
        assertEquals(400, server.webhook("POST", SECRET, "{\"vote_id\":\"w1\"}"));
        assertEquals(400, server.webhook("POST", SECRET, "not json"));

        assertEquals(200, server.webhook("POST", SECRET, vote("steve", "w1")));
        assertRewarded("steve");
        // The action bar, when set, is shown instead of the title.
        server.waitFor("[ACTION_BAR -> steve] §aVoted!");
        assertFalse(server.output().contains("[TITLE -> steve]"));
        // Only the 200 vote is counted; the refused requests left nothing in the store.
        assertEquals(1, server.plugin.getVoteDataStore().getVoteCount("steve"));
    }

    @Test
    void offlineVoteIsQueuedAndRewardedOnJoinAfterRestart() throws Exception {
        server = StandInHarness.start(folder);
        // No one is online, so the vote goes to the pending queue and no reward command runs.
        assertEquals(200, server.webhook("POST", SECRET, vote("Alex", "w1")));
        server.waitFor("Vote queued for offline player: Alex");
        assertEquals(0, server.count("[COMMAND] give"));

        server.restart();
        // After the restart the queue is read back from pending-votes.yml, keyed by the lowercased
        // name.
        assertTrue(StandInHarness.read(new FileInputStream(new File(folder, "plugins/ZendaRo/pending-votes.yml")))
                .contains("alex:"));
        server.console("join Alex");
        server.waitFor("[COMMAND] give Alex diamond 1");
        server.waitFor("[CHAT -> Alex] §aThanks for voting!");
        // Joining with the original case claims the lowercase entry and leaves nothing pending.
        assertEquals(0, server.plugin.getPendingVoteStore().totalPending());
    }

    @Test
    void repeatedVoteIdAndVoteInsideCooldownAreIgnored() throws Exception {
        server = StandInHarness.start(folder);
        server.console("join steve");
        assertEquals(200, server.webhook("POST", SECRET, vote("steve", "w1")));
        // The same id is sent twice: the webhook answers 200 both times, but the second vote is
        // ignored when it is handled.
        assertEquals(200, server.webhook("POST", SECRET, vote("steve", "w1")));
        server.waitFor("Duplicate vote ID ignored: w1 (steve)");
        // A new id sent straight after still leaves the total at 1 and only one reward command, as
        // the assertions below check.
        assertEquals(200, server.webhook("POST", SECRET, vote("steve", "w2")));
        server.console("papi steve %zendaro_votes_total%");
        server.waitFor("[PAPI] 1");
        assertEquals(1, server.count("[COMMAND] give steve diamond 1"));
    }

    // ── Streaks ─────────────────────────────────────────────────────────────

    @Test
    void voteOnTheNextDayRaisesStreakToMilestone() throws Exception {
        // Seeds a streak of 6 ending yesterday, so today's vote makes it 7 and reaches a
        // milestone.
        StandInHarness.write(folder, "plugins/ZendaRo/vote-data.yml", "players:\n  steve:\n    votes-total: 6\n"
                + "    streak-current: 6\n    streak-best: 6\n    streak-last-date: '" + StandInHarness.today(-1) + "'\n");
        server = StandInHarness.start(folder);
        server.console("join steve");
        assertEquals(200, server.webhook("POST", SECRET, vote("steve", "w1")));
        server.waitFor("[CHAT -> steve] §6Streak milestone: 7 days in a row!");
        server.waitFor("[COMMAND] give steve emerald 7");
        assertEquals(7, server.plugin.getVoteDataStore().getStreakBest("steve"));
    }

    @Test
    void streakRules() throws Exception {
        server = StandInHarness.start(folder);
        VoteDataStore store = server.plugin.getVoteDataStore();
        // Calls process directly on the live store. Each case below is set up with setStreak and
        // checked without sending a vote.
        StreakManager streaks = new StreakManager(server.plugin, store);

        // Another vote on the same day keeps the streak and is no milestone.
        store.setStreak("a", 7, 7, StandInHarness.today(0));
        StreakManager.StreakResult sameDay = streaks.process("a");
        assertEquals(7, sameDay.newStreak);
        assertFalse(sameDay.isMilestone);

        // A gap of more than a day starts again at 1 and keeps the best.
        store.setStreak("b", 5, 9, StandInHarness.today(-2));
        assertEquals(1, streaks.process("b").newStreak);
        assertEquals(9, store.getStreakBest("b"));
        assertEquals(StandInHarness.today(0), store.getStreakLastDate("b"));

        // A first vote starts at 1.
        assertEquals(1, streaks.process("c").newStreak);

        // The config is read on each process call, so turning streaks off takes effect at once and
        // gives 0.
        server.plugin.getConfig().set("streaks.enabled", false);
        assertEquals(0, streaks.process("d").newStreak);
    }

    // ── Rewards ─────────────────────────────────────────────────────────────

    @Test
    void tierRules() throws Exception {
        // Adds a TestSite service command and an mvp tier placed ahead of the tiers already in the
        // config, so mvp comes first in config order.
        server = StandInHarness.start(folder, "  services: {}", "  services:\n    TestSite: [\"give {player} apple 1\"]",
                "  tiers:\n", "  tiers:\n    mvp:\n      permission: \"zendaro.tier.mvp\"\n      commands: [\"give {player} gold 1\"]\n");
        // The words after each name are permissions given to that player.
        server.console("join both zendaro.tier.vip zendaro.tier.mvp");
        server.console("join vip zendaro.tier.vip");
        server.console("join plain");
        RewardTierManager tiers = new RewardTierManager(server.plugin);

        // The first tier in config order whose permission the player holds.
        assertEquals(Arrays.asList("give {player} gold 1"), tiers.resolveCommands(Bukkit.getPlayerExact("both"), "Other"));
        // vip holds only its own tier, so it gets that tier's commands and then the apple for
        // TestSite. plain holds no tier and gets the default list. A null player skips tiers and
        // gets the default list plus the apple.
        assertEquals(Arrays.asList("give {player} diamond 2", "give {player} apple 1"),
                tiers.resolveCommands(Bukkit.getPlayerExact("vip"), "TestSite"));
        assertEquals(Arrays.asList("give {player} diamond 1"), tiers.resolveCommands(Bukkit.getPlayerExact("plain"), "Other"));
        assertEquals(Arrays.asList("give {player} diamond 1", "give {player} apple 1"), tiers.resolveCommands(null, "TestSite"));
    }

    // ── Vote party ──────────────────────────────────────────────────────────

    @Test
    void votePartyFiresAtGoalAndStartsAgain() throws Exception {
        // The goal is lowered to 2 so that the second vote fires the party.
        server = StandInHarness.start(folder, "goal: 50", "goal: 2");
        server.console("join ann");
        server.console("join ben");
        assertEquals(200, server.webhook("POST", SECRET, vote("ann", "w1")));
        server.waitFor("[COMMAND] give ann diamond 1");
        // After one vote the count is 1 of 2, so no party has fired yet.
        assertEquals(0, server.count("Vote party!"));
        assertEquals(200, server.webhook("POST", SECRET, vote("ben", "w2")));
        server.waitFor("[BROADCAST] §dVote party! Everyone online gets a reward.");
        server.waitFor("[COMMAND] give ann cake 1");
        server.waitFor("[COMMAND] give ben cake 1");
        server.console("zendaro status");
        server.waitFor("Vote party progress: §f0§7/§f2");
        // Commands run once per online player for each party, not once per vote.
        assertEquals(1, server.count("[COMMAND] give ann cake 1"));
    }

    // ── Leaderboards and placeholders ───────────────────────────────────────

    private void seedVoters() throws Exception {
        // The first seven characters of the ISO date are the year and month.
        String month = "votes-month-" + StandInHarness.today(0).substring(0, 7);
        // Seeded data: alice has 5 in total, 3 this month and 1 today, with streak 2 and best 4.
        // bob has 12 in total and 1 this month. carl has 0 and must never be listed.
        StandInHarness.write(folder, "plugins/ZendaRo/vote-data.yml", "players:\n"
                + "  alice:\n    votes-total: 5\n    " + month + ": 3\n    votes-day-" + StandInHarness.today(0) + ": 1\n"
                + "    streak-current: 2\n    streak-best: 4\n"
                + "  bob:\n    votes-total: 12\n    " + month + ": 1\n"
                + "  carl:\n    votes-total: 0\n");
    }

    @Test
    void topListsVoters() throws Exception {
        seedVoters();
        server = StandInHarness.start(folder);
        server.console("join pat zendaro.top");
        server.console("as pat zendaro top alltime");
        // All-time order is by count, so bob with 12 comes before alice with 5. carl is absent
        // because zero counts are dropped.
        server.waitFor("[CHAT -> pat] §e#1 §fbob §7- §a12 votes\n[CHAT -> pat] §e#2 §falice §7- §a5 votes\n");
        assertFalse(server.output().contains("carl"));
        assertFalse(server.output().contains("This Month"));

        server.console("as pat zendaro top monthly");
        // The monthly order flips: alice with 3 comes before bob with 1.
        server.waitFor("(This Month) ---\n[CHAT -> pat] §e#1 §falice §7- §a3 votes\n[CHAT -> pat] §e#2 §fbob §7- §a1 votes\n");
        // From the console with no argument, both boards are printed.
        server.console("zendaro top");
        server.waitFor("[CONSOLE] §6§l--- Top Voters (All Time) ---\n[CONSOLE] §e#1 §fbob");
        server.waitFor("[CONSOLE] §6§l--- Top Voters (This Month) ---\n[CONSOLE] §e#1 §falice");
    }

    @Test
    void placeholdersFill() throws Exception {
        seedVoters();
        server = StandInHarness.start(folder);
        server.console("join alice");
        server.console("papi alice %zendaro_votes_today% %zendaro_votes_total% %zendaro_streak_current% "
                + "%zendaro_streak_best% %zendaro_top_player% %zendaro_party_progress% %zendaro_party_goal%");
        // The expected values are 1 today, 5 in total, streak 2, best 4, bob as top player with
        // 12, and party 0 of the default 50.
        server.waitFor("[PAPI] 1 5 2 4 bob 0 50\n");
    }

    // ── Reminders and reload ────────────────────────────────────────────────

    @Test
    void reminderReachesOnlyPlayersWhoHaveNotVotedToday() throws Exception {
        seedVoters();
        // 0.01 minutes rounds to 12 ticks, so a reminder comes well within the wait.
        server = StandInHarness.start(folder, "interval-minutes: 30", "interval-minutes: 0.01");
        server.console("join alice");
        server.console("join bob");
        server.waitFor("[CHAT -> bob] §eYou have not voted today. Vote for rewards!");
        // alice has a vote today in the seeded data, so she is skipped.
        assertFalse(server.output().contains("[CHAT -> alice] §eYou have not voted today"));
    }

    @Test
    void reloadTakesNewConfigValues() throws Exception {
        server = StandInHarness.start(folder);
        File config = new File(folder, "plugins/ZendaRo/config.yml");
        String text = StandInHarness.read(new FileInputStream(config));
        // Changes only the file on disk, not the live config, so only the reload command can bring
        // in the new goal and interval.
        StandInHarness.write(folder, "plugins/ZendaRo/config.yml",
                text.replace("goal: 50", "goal: 3").replace("interval-minutes: 30", "interval-minutes: 0.01"));
        server.console("join bob");
        server.console("zendaro reload");
        server.waitFor("[CONSOLE] §6[ZendaRo] §fConfiguration reloaded.");
        server.console("zendaro status");
        server.waitFor("Vote party progress: §f0§7/§f3");
        // The reminder arrives only because reload restarted the timer with the 12-tick period;
        // before the reload it ran every 30 minutes.
        server.waitFor("[CHAT -> bob] §eYou have not voted today.");
    }
}
