/*
 * Advances a player's streak at most once per day. process compares the stored last streak date
 * with the store's today and yesterday stamps, then writes the new streak, the best and today's
 * date back. It reports whether the new length is one of the configured milestones.
 */
package net.zendaro.plugin.manager;

import net.zendaro.plugin.ZendaRoPlugin;
import net.zendaro.plugin.storage.VoteDataStore;

/**
 * Keeps each player's daily vote streak in the vote data store.
 *
 * Days are counted in the configured streak timezone. A vote on the day after the last streak
 * day adds one, another vote on the same day keeps the streak, and any other gap starts again
 * at 1. Reads streaks.enabled and streaks.milestones.
 */
public class StreakManager {

    private final ZendaRoPlugin plugin;
    private final VoteDataStore dataStore;

    public static class StreakResult {
        public final int     newStreak;
        public final boolean isMilestone;

        public StreakResult(int newStreak, boolean isMilestone) {
            this.newStreak   = newStreak;
            this.isMilestone = isMilestone;
        }
    }

    public StreakManager(ZendaRoPlugin plugin, VoteDataStore dataStore) {
        this.plugin    = plugin;
        this.dataStore = dataStore;
    }

    public StreakResult process(String usernameLower) {
        // A streak of 0 makes dispatchRewards send no streak message.
        if (!plugin.getConfig().getBoolean("streaks.enabled", true)) return new StreakResult(0, false);

        String today    = dataStore.dayStamp();
        String lastDate = dataStore.getStreakLastDate(usernameLower);
        int    current  = dataStore.getStreakCurrent(usernameLower);

        // A second vote on the same day keeps the streak and is no milestone.
        if (today.equals(lastDate)) return new StreakResult(current, false);

        // Example: a last date of yesterday with current 6 gives 7. A last date two days ago, or a
        // date that matches neither stamp, gives 1.
        int newStreak = dataStore.yesterdayStamp().equals(lastDate) ? current + 1 : 1;
        // The best never drops: a reset from 5 to 1 with a best of 9 keeps 9.
        int best      = Math.max(newStreak, dataStore.getStreakBest(usernameLower));
        dataStore.setStreak(usernameLower, newStreak, best, today);

        // Milestones are checked only on a day's first vote, because the same-day path returns
        // earlier. So a milestone cannot be reported twice in one day.
        boolean milestone = plugin.getConfig().getIntegerList("streaks.milestones").contains(newStreak);
        return new StreakResult(newStreak, milestone);
    }
}
