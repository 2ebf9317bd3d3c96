package net.zendaro.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists offline-player votes to plugins/ZendaRo/pending-votes.yml.
 *
 * Structure:
 *   <usernameLower>:
 *     - id: <voteId>
 *       service: <siteName>
 *       added: <epochMillis>
 *
 * The legacy format (plain string list) is also read on load.
 */
public class PendingVoteStore {

    private final ZendaRoPlugin        plugin;
    private final File                   file;
    /**
     * Keys are usernames exactly as callers pass them; no lowercasing happens here. load() and
     * pruneExpired() never leave an empty list in this map. The async save reads it while the
     * main thread changes it, so save and the mutations are synchronized.
     */
    private final Map<String, List<PendingVote>> pending     = new HashMap<>();
    /**
     * True from the moment an async save is queued until that task starts running. Further
     * mutations in that window share the one task.
     */
    private final AtomicBoolean          saveScheduled = new AtomicBoolean(false);

    public static class PendingVote {
        public final String voteId;
        public final String serviceName;
        public final long   addedAt;

        public PendingVote(String voteId, String serviceName, long addedAt) {
            this.voteId      = voteId;
            // Replaces a null service with "unknown" so save() never writes a null service.
            this.serviceName = (serviceName != null) ? serviceName : "unknown";
            this.addedAt     = addedAt;
        }
    }

    public PendingVoteStore(ZendaRoPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "pending-votes.yml");
        load();
    }

    // ── Load ───────────────────────────────────────────────────────────────

    private void load() {
        // A missing file means starting empty. The first save() creates it.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            List<PendingVote> voteList = new ArrayList<>();

            // Try new structured format first
            List<?> rawList = yml.getList(key);
            // An empty list falls through to getStringList, which is empty too, so the key is
            // dropped at the final check.
            if (rawList != null && !rawList.isEmpty()) {
                for (Object item : rawList) {
                    if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> entry = (Map<String, Object>) item;
                        // A missing id becomes "" and the entry is skipped below. A missing or
                        // non-numeric "added" stays 0, which pruneExpired treats as never
                        // expiring.
                        String id      = entry.containsKey("id")      ? String.valueOf(entry.get("id"))      : "";
                        String service = entry.containsKey("service") ? String.valueOf(entry.get("service")) : "unknown";
                        long   added   = 0;
                        if (entry.containsKey("added")) {
                            try { added = Long.parseLong(String.valueOf(entry.get("added"))); } catch (NumberFormatException ignored) {}
                        }
                        if (!id.isEmpty()) voteList.add(new PendingVote(id, service, added));
                    } else if (item instanceof String) {
                        // Legacy plain-string format
                        voteList.add(new PendingVote((String) item, "unknown", 0));
                    }
                }
            } else {
                // Fallback: raw string list (pre-structured format)
                for (String id : yml.getStringList(key)) {
                    if (!id.isEmpty()) voteList.add(new PendingVote(id, "unknown", 0));
                }
            }

            // Usernames with no valid entries are not loaded, so hasPending and totalPending never
            // see empty lists.
            if (!voteList.isEmpty()) pending.put(key, voteList);
        }
    }

    // ── Save ───────────────────────────────────────────────────────────────

    /**
     * Synchronously writes all pending votes to pending-votes.yml.
     */
    public synchronized void save() {
        // Starts from an empty config, so usernames removed by claimAll or pruning vanish from the
        // file instead of lingering.
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, List<PendingVote>> entry : pending.entrySet()) {
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (PendingVote pv : entry.getValue()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id",      pv.voteId);
                map.put("service", pv.serviceName);
                // Written as a number. load() reads it back through String.valueOf and parseLong,
                // so a quoted number also loads.
                map.put("added",   pv.addedAt);
                serialized.add(map);
            }
            yml.set(entry.getKey(), serialized);
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save pending votes: " + e.getMessage());
        }
    }

    // ── Pruning ────────────────────────────────────────────────────────────

    /**
     * Removes any pending votes older than {@code days} days.
     * Entries with {@code added == 0} (from legacy or unknown-timestamp votes) are kept.
     *
     * @param days Expiry in days. Pass 0 to disable pruning.
     */
    public synchronized void pruneExpired(int days) {
        if (days <= 0) return;
        // The long literal matters: in int, days * 86,400,000 overflows from 25 days up
        // (2,147,483,647 / 86,400,000 ≈ 24.9). With 30 days, cutoff = now - 2,592,000,000 ms.
        long cutoff  = System.currentTimeMillis() - days * 86_400_000L;
        int  pruned  = 0;
        for (Map.Entry<String, List<PendingVote>> entry : pending.entrySet()) {
            Iterator<PendingVote> it = entry.getValue().iterator();
            while (it.hasNext()) {
                PendingVote pv = it.next();
                // addedAt 0 marks an unknown timestamp, and such entries are never pruned.
                if (pv.addedAt > 0 && pv.addedAt < cutoff) {
                    it.remove();
                    pruned++;
                }
            }
        }
        // Remove empty player entries
        Iterator<Map.Entry<String, List<PendingVote>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().isEmpty()) it.remove();
        }
        if (pruned > 0) {
            plugin.getLogger().info("[PendingVotes] Pruned " + pruned
                + " expired pending vote(s) (expiry: " + days + " days).");
        }
    }

    // ── Mutation ───────────────────────────────────────────────────────────

    /**
     * Adds a pending vote for the given username. Schedules an async save.
     *
     * @param usernameLower Lowercase username
     * @param voteId        Vote id
     * @param serviceName   Vote site name
     */
    public synchronized void add(String usernameLower, String voteId, String serviceName) {
        // No duplicate check: adding the same voteId twice stores two entries.
        List<PendingVote> list = pending.get(usernameLower);
        if (list == null) {
            list = new ArrayList<>();
            pending.put(usernameLower, list);
        }
        list.add(new PendingVote(voteId, serviceName, System.currentTimeMillis()));
        scheduleSave();
    }

    /**
     * Claims and removes all pending votes for the given username.
     * Returns an empty list if the player has no pending votes.
     *
     * @param usernameLower Lowercase username
     */
    public synchronized List<PendingVote> claimAll(String usernameLower) {
        // The removed list itself is handed to the caller. The empty-case result is the immutable
        // Collections.emptyList().
        List<PendingVote> votes = pending.remove(usernameLower);
        if (votes == null || votes.isEmpty()) return Collections.emptyList();
        // Saves only when something was actually removed.
        scheduleSave();
        return votes;
    }

    /**
     * Returns true if the given username has at least one pending vote.
     *
     * @param usernameLower Lowercase username
     */
    public boolean hasPending(String usernameLower) {
        List<PendingVote> votes = pending.get(usernameLower);
        return votes != null && !votes.isEmpty();
    }

    /**
     * Returns the total number of pending votes across all players.
     */
    public int totalPending() {
        int total = 0;
        for (List<PendingVote> list : pending.values()) total += list.size();
        return total;
    }

    // ── Internal ───────────────────────────────────────────────────────────

    private void scheduleSave() {
        // Coalesce rapid successive saves into a single async task
        if (!saveScheduled.compareAndSet(false, true)) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override public void run() {
                // Cleared before writing, so a mutation made during the write queues another save
                // rather than being left out of the file.
                saveScheduled.set(false);
                save();
            }
        });
    }
}
