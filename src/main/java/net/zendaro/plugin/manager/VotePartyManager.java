/*
 * Counts each vote in a persistent store and fires the party once the count reaches the goal.
 * Firing runs console commands for each online player and then resets the count. The goal and
 * commands are read on each vote, so a lowered goal fires on the next vote.
 */
package net.zendaro.plugin.manager;

import java.util.List;

import net.zendaro.plugin.ZendaRoPlugin;
import net.zendaro.plugin.storage.VotePartyStore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Counts votes toward the server-wide vote party. When the count reaches vote-party.goal it
 * broadcasts messages.vote-party, runs vote-party.commands once for each online player and
 * starts counting again from 0.
 */
public class VotePartyManager {

    private final ZendaRoPlugin plugin;
    private final VotePartyStore store;

    public VotePartyManager(ZendaRoPlugin plugin, VotePartyStore store) {
        this.plugin = plugin;
        this.store  = store;
    }

    public void onVote() {
        if (!plugin.getConfig().getBoolean("vote-party.enabled", true)) return;

        int goal = plugin.getConfig().getInt("vote-party.goal", 50);
        // The party fires when the value returned by increment is at or above the goal. With a
        // goal of 2, the first vote gives 1 and returns, and the second gives 2 and fires. A goal
        // of 0 or below fires on every vote.
        if (store.increment() < goal) return;

        String message = plugin.getConfig().getString("messages.vote-party", "");
        if (message != null && !message.isEmpty()) {
            Bukkit.broadcastMessage(ZendaRoPlugin.colorize(message));
        }
        List<String> commands = plugin.getConfig().getStringList("vote-party.commands");
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (String command : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
            }
        }
        // The reset comes after the commands, so the progress shown by status returns to 0 only
        // once the party has run.
        store.reset();
    }

    public int getCurrent() {
        return store.getCount();
    }
}
