/*
 * When a player joins, this claims every vote queued under the player's lowercased name and runs
 * the normal reward dispatch once for each of those votes. It passes the live Player and each
 * vote's service, so tier and service rewards apply as they would for a vote made while online.
 */
package net.zendaro.plugin.listener;

import java.util.List;

import net.zendaro.plugin.PendingVoteStore;
import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Delivers the votes that were queued while a player was offline, when that player joins.
 */
public class PlayerListener implements Listener {

    private final ZendaRoPlugin plugin;

    public PlayerListener(ZendaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The store is keyed by lowercase username, as handleVote queues it.
        List<PendingVoteStore.PendingVote> votes =
                plugin.getPendingVoteStore().claimAll(player.getName().toLowerCase());
        if (votes.isEmpty()) return;

        plugin.getLogger().info("Delivering " + votes.size() + " pending vote(s) to " + player.getName());
        for (PendingVoteStore.PendingVote vote : votes) {
            // The name passed keeps the joining player's own case, so reward commands use it
            // rather than the lowercase store key.
            plugin.dispatchRewards(player.getName(), player, vote.serviceName);
        }
    }
}
