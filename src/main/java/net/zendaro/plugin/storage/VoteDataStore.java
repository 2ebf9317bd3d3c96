/*
 * Keeps every player's vote counters and streak fields in memory as a map from lower-cased
 * username to a field map. The map is loaded from the YAML file at construction and written back
 * in full only when saveToDisk is called. A vote bumps a total, a per-month key and a per-day key
 * whose stamps come from the configured streak timezone, so "today" and "this month" roll over at
 * that zone's midnight. Lookups of unknown names create an empty entry, and missing or non-numeric
 * fields read as zero. pruneOldKeys drops old dated keys so the per-player maps stop growing.
 */
package net.zendaro.plugin.storage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists all per-player vote data in a single flat file (vote-data.yml):
 *
 *   players:
 *     steve:
 *       votes-total: 42
 *       votes-month-YYYY-MM: 5
 *       votes-day-YYYY-MM-DD: 1
 *       last-vote: 1713200096000
 *       streak-current: 3
 *       streak-best: 7
 *       streak-last-date: "2026-04-03"
 */
public class VoteDataStore {

    private final ZendaRoPlugin plugin;
    private final File file;
    // Saved from async tasks while the main thread changes it, so writers and saveToDisk are synchronized.
    private final Map<String, Map<String, Object>> data = new HashMap<>();

    public VoteDataStore(ZendaRoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "vote-data.yml");
        load();
    }

    // ── Vote recording ──────────────────────────────────────────────────────────

    public synchronized void recordVote(String usernameLower) {
        // A first-time voter gets an empty map here. Every counter starts at 0 through getInt, so
        // the first vote stores 1 in the total, month and day keys.
        Map<String, Object> p = getOrCreate(usernameLower);
        p.put("votes-total", getInt(p, "votes-total") + 1);

        String monthKey = "votes-month-" + monthStamp();
        p.put(monthKey, getInt(p, monthKey) + 1);

        String dayKey = "votes-day-" + dayStamp();
        p.put(dayKey, getInt(p, dayKey) + 1);

        // Epoch milliseconds from the system clock, independent of the streak timezone.
        p.put("last-vote", System.currentTimeMillis());
    }

    // ── Streak ─────────────────────────────────────────────────────────────────

    public int getStreakCurrent(String usernameLower) {
        // Reading creates an empty entry for an unknown name. That entry adds nothing to the file,
        // because saveToDisk only writes fields, but it does appear with 0 in getAllTotalCounts.
        return getInt(getOrCreate(usernameLower), "streak-current");
    }

    public int getStreakBest(String usernameLower) {
        return getInt(getOrCreate(usernameLower), "streak-best");
    }

    /** Returns the stored streak-last-date value, or "" if none. */
    public String getStreakLastDate(String usernameLower) {
        Object val = getOrCreate(usernameLower).get("streak-last-date");
        return val != null ? val.toString() : "";
    }

    /**
     * All three fields are overwritten with the values as given. Nothing here checks that best is
     * at least current.
     */
    public synchronized void setStreak(String usernameLower, int current, int best, String lastDate) {
        Map<String, Object> p = getOrCreate(usernameLower);
        p.put("streak-current", current);
        p.put("streak-best", best);
        p.put("streak-last-date", lastDate);
    }

    // ── Vote counts ─────────────────────────────────────────────────────────────

    public int getVoteCount(String usernameLower) {
        return getInt(getOrCreate(usernameLower), "votes-total");
    }

    public int getMonthlyVoteCount(String usernameLower) {
        // Only the current month's key is read, so right after the month rolls over this returns 0
        // until the player votes again.
        return getInt(getOrCreate(usernameLower), "votes-month-" + monthStamp());
    }

    public int getDailyVoteCount(String usernameLower) {
        return getInt(getOrCreate(usernameLower), "votes-day-" + dayStamp());
    }

    public long getLastVoteTime(String usernameLower) {
        Object val = getOrCreate(usernameLower).get("last-vote");
        // YAML may load a number as Integer or Long depending on its size, so the value is read
        // through Number. Anything else gives 0.
        if (val instanceof Number) return ((Number) val).longValue();
        return 0L;
    }

    // ── Bulk lookups ─────────────────────────────────────────────────────────────

    public Map<String, Integer> getAllTotalCounts() {
        // Every known player is included, even those with a total of 0.
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : data.entrySet()) {
            result.put(entry.getKey(), getInt(entry.getValue(), "votes-total"));
        }
        return result;
    }

    public Map<String, Integer> getAllMonthlyCounts() {
        String monthKey = "votes-month-" + monthStamp();
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : data.entrySet()) {
            int count = getInt(entry.getValue(), monthKey);
            // Players with no votes this month are left out, so the result holds only this month's
            // voters.
            if (count > 0) result.put(entry.getKey(), count);
        }
        return result;
    }

    // ── Data pruning ─────────────────────────────────────────────────────────────

    /**
     * Removes any votes-month-* keys older than {@code keepMonths} months and
     * any votes-day-* keys older than {@code keepMonths} months from every player's
     * data.  Keeps the flat file from growing unbounded over time.
     *
     * @param keepMonths  how many previous calendar months to retain
     */
    public synchronized void pruneOldKeys(int keepMonths) {
        // The cutoff is keepMonths calendar months before now, on the JVM's default calendar. With
        // keepMonths 3, the month three back is kept and anything earlier is removed. Day keys are
        // cut at the same date three months back.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -keepMonths);

        String cutoffMonth = new SimpleDateFormat("yyyy-MM").format(cal.getTime());
        String cutoffDay   = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());

        int pruned = 0;
        for (Map<String, Object> playerData : data.values()) {
            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its keySet would throw ConcurrentModificationException.
            List<String> toRemove = new ArrayList<>();
            for (String key : playerData.keySet()) {
                if (key.startsWith("votes-month-")) {
                    String stamp = key.substring("votes-month-".length());
                    // Stamps are zero-padded yyyy-MM or yyyy-MM-dd, so plain string comparison
                    // matches chronological order.
                    if (stamp.compareTo(cutoffMonth) < 0) toRemove.add(key);
                } else if (key.startsWith("votes-day-")) {
                    String stamp = key.substring("votes-day-".length());
                    if (stamp.compareTo(cutoffDay) < 0) toRemove.add(key);
                }
            }
            for (String key : toRemove) {
                playerData.remove(key);
                pruned++;
            }
        }
        if (pruned > 0) {
            plugin.getLogger().info("[VoteData] Pruned " + pruned + " stale vote-day/month key(s) (keeping " + keepMonths + " months).");
        }
    }

    // ── Disk I/O ─────────────────────────────────────────────────────────────────

    public synchronized void load() {
        // Clearing first makes a reload replace the in-memory data. A missing file therefore
        // leaves the store empty.
        data.clear();
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yml.getConfigurationSection("players");
        if (players == null) return;
        // Only top-level keys are read. Usernames are taken exactly as stored in the file, with no
        // lower-casing here.
        for (String username : players.getKeys(false)) {
            ConfigurationSection ps = players.getConfigurationSection(username);
            if (ps == null) continue;
            Map<String, Object> map = new HashMap<>();
            for (String key : ps.getKeys(false)) {
                // Values are kept as YAML loaded them. Numeric fields are later read through
                // getInt, which accepts any Number.
                map.put(key, ps.get(key));
            }
            data.put(username, map);
        }
    }

    public synchronized void saveToDisk() {
        // A fresh configuration is built from memory and replaces the whole file, so pruned keys
        // also disappear from disk.
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Map<String, Object>> playerEntry : data.entrySet()) {
            String base = "players." + playerEntry.getKey();
            for (Map.Entry<String, Object> field : playerEntry.getValue().entrySet()) {
                yml.set(base + "." + field.getKey(), field.getValue());
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            // A failed write is only logged. The in-memory data stays intact, and the next save
            // writes it again.
            plugin.getLogger().severe("Failed to save vote-data.yml: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    /** Returns today's date as a stamp (yyyy-MM-dd) in the configured streak timezone. */
    public String dayStamp() {
        return formatDate("yyyy-MM-dd", 0);
    }

    /** Returns yesterday's date stamp in the configured streak timezone. */
    public String yesterdayStamp() {
        return formatDate("yyyy-MM-dd", -1);
    }

    /** Returns the current month as a stamp (yyyy-MM) in the configured streak timezone. */
    public String monthStamp() {
        return formatDate("yyyy-MM", 0);
    }

    /**
     * The timezone is read from the config on each call. TimeZone.getTimeZone falls back to GMT
     * for an unrecognised id.
     */
    private String formatDate(String pattern, int dayOffset) {
        String tzName = plugin.getConfig().getString("streak-timezone", "UTC");
        TimeZone tz = TimeZone.getTimeZone(tzName);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(tz);
        // Offset -1 subtracts 86,400,000 ms, so "yesterday" is the date 24 hours ago in that zone.
        // The long literal keeps the multiplication out of int overflow.
        return sdf.format(new Date(System.currentTimeMillis() + dayOffset * 86_400_000L));
    }

    /**
     * Synchronized so that two threads creating entries at once do not corrupt the shared HashMap.
     */
    private synchronized Map<String, Object> getOrCreate(String usernameLower) {
        Map<String, Object> p = data.get(usernameLower);
        if (p == null) {
            p = new HashMap<>();
            data.put(usernameLower, p);
        }
        return p;
    }

    /**
     * An absent, null or non-numeric value gives 0. A Long is narrowed with intValue.
     */
    private static int getInt(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return 0;
    }
}
