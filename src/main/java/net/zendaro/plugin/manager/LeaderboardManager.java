/*
 * Turns the data store's per-player count maps into ranked, numbered chat lines. rank filters and
 * orders the entries; format cuts the list to a limit and numbers it from 1. Every call reads the
 * store afresh, so nothing is cached between calls.
 */
package net.zendaro.plugin.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.zendaro.plugin.storage.VoteDataStore;

/**
 * Ranks voters by their all-time and this month's vote counts, most votes first.
 * Lines carry '&' colour codes, for example "&e#1 &fsteve &7- &a12 votes".
 */
public class LeaderboardManager {

    private final VoteDataStore dataStore;

    public LeaderboardManager(VoteDataStore dataStore) {
        this.dataStore = dataStore;
    }

    public List<String> getTopAllTime(int limit) {
        return format(rank(dataStore.getAllTotalCounts()), limit);
    }

    public List<String> getTopMonthly(int limit) {
        return format(rank(dataStore.getAllMonthlyCounts()), limit);
    }

    /** The all-time first, or "None" when nobody has voted. */
    public String getTopPlayerName() {
        List<Map.Entry<String, Integer>> ranked = rank(dataStore.getAllTotalCounts());
        return ranked.isEmpty() ? "None" : ranked.get(0).getKey();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** Players with at least one vote, most votes first; equal counts by name. */
    private static List<Map.Entry<String, Integer>> rank(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Zero counts are dropped, so a player at 0 never appears in a list and cannot be the
            // top player.
            if (entry.getValue() > 0) ranked.add(entry);
        }
        Collections.sort(ranked, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // The arguments are swapped to sort descending. Ties fall back to String.compareTo
                // on the names, which orders by character code, so upper-case names come before
                // lower-case ones.
                int byVotes = Integer.compare(b.getValue(), a.getValue());
                return byVotes != 0 ? byVotes : a.getKey().compareTo(b.getKey());
            }
        });
        return ranked;
    }

    private static List<String> format(List<Map.Entry<String, Integer>> ranked, int limit) {
        List<String> lines = new ArrayList<>();
        // The loop stops at the smaller of the list size and the limit, and a limit of 0 or below
        // yields an empty list. With bob at 12, alice at 5 and a limit of 10, the lines are #1 bob
        // and then #2 alice.
        for (int i = 0; i < ranked.size() && i < limit; i++) {
            Map.Entry<String, Integer> entry = ranked.get(i);
            lines.add("&e#" + (i + 1) + " &f" + entry.getKey() + " &7- &a" + entry.getValue() + " votes");
        }
        return lines;
    }
}
