/*
 * Builds the command list for one vote. It starts with a base part, which is either a tier's list
 * or the default list, and then adds the extras for the vote's service. The config is read on
 * every call.
 */
package net.zendaro.plugin.manager;

import java.util.ArrayList;
import java.util.List;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Chooses the reward commands for a vote.
 *
 * The first tier under rewards.tiers, in config order, whose permission the player holds gives
 * its commands; otherwise rewards.commands apply. The commands listed under
 * rewards.services.SERVICENAME for the vote's site are added after them.
 */
public class RewardTierManager {

    private final ZendaRoPlugin plugin;

    public RewardTierManager(ZendaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Returns a new list; the caller replaces {player}. The player may be null (offline). */
    public List<String> resolveCommands(Player player, String serviceName) {
        List<String> commands = new ArrayList<>();
        ConfigurationSection tiers = plugin.getConfig().getConfigurationSection("rewards.tiers");
        boolean tierMatched = false;
        // With no Player, as for an offline vote, tiers are skipped because no permission can be
        // checked, and the default commands apply.
        if (tiers != null && player != null) {
            for (String tier : tiers.getKeys(false)) {
                String permission = tiers.getString(tier + ".permission", "");
                // Tiers with a missing or empty permission are passed over. A player who holds the
                // permissions of two tiers gets only the earlier tier's commands, never both.
                if (permission != null && !permission.isEmpty() && player.hasPermission(permission)) {
                    commands.addAll(tiers.getStringList(tier + ".commands"));
                    tierMatched = true;
                    break;
                }
            }
        }
        if (!tierMatched) commands.addAll(plugin.getConfig().getStringList("rewards.commands"));

        // A null or empty service adds nothing. A service with no list under rewards.services adds
        // an empty list.
        if (serviceName != null && !serviceName.isEmpty()) {
            commands.addAll(plugin.getConfig().getStringList("rewards.services." + serviceName));
        }
        return commands;
    }
}
