/*
 * Resolves PlaceholderAPI requests by switching on the text after the "zendaro_" prefix.
 * Per-player values are read from the vote data store under the player's lower-cased name, and a
 * null player gets "0" for them. The leader, the party progress and the party goal are shared
 * values that need no player. Every value is looked up when it is requested, and any other
 * identifier returns null.
 */
package net.zendaro.plugin.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.zendaro.plugin.ZendaRoPlugin;
import net.zendaro.plugin.manager.LeaderboardManager;
import net.zendaro.plugin.manager.VotePartyManager;
import net.zendaro.plugin.storage.VoteDataStore;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI hook — registers all %zendaro_*% placeholders.
 *
 * Supported placeholders:
 *   %zendaro_votes_today%    → today's vote count (in the configured streak timezone)
 *   %zendaro_votes_total%    → all-time vote count for this player
 *   %zendaro_streak_current% → current vote streak of the player
 *   %zendaro_streak_best%    → best vote streak of the player
 *   %zendaro_top_player%     → current #1 on the vote leaderboard
 *   %zendaro_party_progress% → current progress toward the vote party goal
 *   %zendaro_party_goal%     → vote party goal (how many votes needed to trigger)
 */
public class ZendaRoExpansion extends PlaceholderExpansion {

    /**
     * Set once in the constructor. Each request reads live values through these references, so
     * nothing here is cached.
     */
    private final ZendaRoPlugin   plugin;
    private final VoteDataStore     dataStore;
    private final VotePartyManager  partyManager;
    private final LeaderboardManager leaderboard;

    public ZendaRoExpansion(ZendaRoPlugin plugin,
                               VoteDataStore dataStore,
                               VotePartyManager partyManager,
                               LeaderboardManager leaderboard) {
        this.plugin      = plugin;
        this.dataStore   = dataStore;
        this.partyManager = partyManager;
        this.leaderboard  = leaderboard;
    }

    /**
     * PlaceholderAPI builds placeholders as %identifier_rest%, so "zendaro" makes the switch below
     * receive only the part after "zendaro_".
     */
    @Override public String getIdentifier() { return "zendaro"; }
    @Override public String getAuthor()     { return "ZendaRo"; }
    @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist()      { return true; }
    @Override public boolean canRegister()  { return true; }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        switch (identifier) {

            case "votes_today":
                // A request with no player context cannot be tied to a name, so "0" is returned
                // instead of dereferencing null.
                if (player == null) return "0";
                // The store is keyed by lower-case usernames, so a player named "Steve" reads the
                // entry "steve". The day is resolved in the store's configured timezone.
                return String.valueOf(dataStore.getDailyVoteCount(player.getName().toLowerCase()));

            case "votes_total":
                if (player == null) return "0";
                return String.valueOf(dataStore.getVoteCount(player.getName().toLowerCase()));

            case "streak_current":
                if (player == null) return "0";
                return String.valueOf(dataStore.getStreakCurrent(player.getName().toLowerCase()));

            case "streak_best":
                if (player == null) return "0";
                return String.valueOf(dataStore.getStreakBest(player.getName().toLowerCase()));

            // Needs no player. The leaderboard's value is passed through unchanged.
            case "top_player":
                return leaderboard.getTopPlayerName();

            case "party_progress":
                return String.valueOf(partyManager.getCurrent());

            case "party_goal":
                // Read from the config on every call, so a config reload changes the shown goal at
                // once. It falls back to 50 when the key is absent.
                return String.valueOf(plugin.getConfig().getInt("vote-party.goal", 50));

            default:
                return null;
        }
    }
}
