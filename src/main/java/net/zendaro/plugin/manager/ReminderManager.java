/*
 * Runs a repeating timer on the main thread that messages each online player with no vote recorded
 * today. start schedules the timer only when reminders are enabled, and stop cancels it. reload
 * calls stop before start, so the old timer is cancelled before a new one is made with the current
 * interval.
 */
package net.zendaro.plugin.manager;

import net.zendaro.plugin.ZendaRoPlugin;
import net.zendaro.plugin.storage.VoteDataStore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every reminders.interval-minutes, sends messages.vote-reminder to each online player who has
 * not voted today. reload() takes new config values.
 */
public class ReminderManager {

    private final ZendaRoPlugin plugin;
    private final VoteDataStore dataStore;
    private BukkitTask task;

    public ReminderManager(ZendaRoPlugin plugin, VoteDataStore dataStore) {
        this.plugin    = plugin;
        this.dataStore = dataStore;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("reminders.enabled", true)) return;
        // 1200 ticks is one minute at 20 ticks per second.
        double minutes = plugin.getConfig().getDouble("reminders.interval-minutes", 30);
        // The interval is rounded, then clamped to at least one tick: 30 minutes gives 36000
        // ticks, 0.01 gives 12, and zero or a negative value gives 1. The first run comes after
        // one full period, not at once.
        long periodTicks = Math.max(1L, Math.round(minutes * 1200));
        task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() { remind(); }
        }, periodTicks, periodTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void reload() {
        stop();
        start();
    }

    private void remind() {
        String message = plugin.getConfig().getString("messages.vote-reminder", "");
        if (message == null || message.isEmpty()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The store is keyed by lowercased name, and a count of 0 means no vote has been
            // recorded today.
            if (dataStore.getDailyVoteCount(player.getName().toLowerCase()) == 0) {
                player.sendMessage(ZendaRoPlugin.colorize(message));
            }
        }
    }
}
