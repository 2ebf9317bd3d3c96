/*
 * Handles the admin command and its tab completion. The first argument picks a subcommand, and
 * with no arguments it shows status. Permission is checked per branch: top accepts zendaro.top or
 * zendaro.admin, and every other word, unknown ones included, needs zendaro.admin. Each branch
 * reads plugin state through the plugin's getters (config, pending-vote store, vote-party manager,
 * leaderboard manager, vote listener) and only sends chat lines, except reload, which rereads the
 * config and then reloads the reminder manager. Every path of onCommand returns true, so Bukkit
 * never prints the usage text from plugin.yml.
 */
package net.zendaro.plugin.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zendaro.plugin.ZendaRoPlugin;
import net.zendaro.plugin.vote.VotifierListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /zendaro <status|reload|pubkey|top [alltime|monthly]>
 *
 * Subcommands:
 *   status  — Show plugin status and stats
 *   reload  — Reload config.yml without restarting
 *   pubkey  — Print the Votifier RSA public key in PEM format
 *   top     — Show top voters (all-time + monthly), or filter by period
 */
public class ZendaRoCommand implements CommandExecutor, TabCompleter {

    private final ZendaRoPlugin plugin;

    public ZendaRoCommand(ZendaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The subcommand is lowercased, so "STATUS" matches "status". A bare command falls through
        // to status, which still requires zendaro.admin.
        String sub = (args.length > 0) ? args[0].toLowerCase() : "status";

        // /zendaro top is available to anyone with zendaro.top
        if ("top".equals(sub)) {
            // Checked before the admin gate, so zendaro.top alone is enough here, and
            // zendaro.admin also grants it.
            if (!sender.hasPermission("zendaro.admin") && !sender.hasPermission("zendaro.top")) {
                sender.sendMessage(ZendaRoPlugin.colorize("&cYou do not have permission to use this command."));
                return true;
            }
            return handleTop(sender, args);
        }

        // Every other subcommand, unknown ones included, requires zendaro.admin, so users
        // without it never see the usage line.
        if (!sender.hasPermission("zendaro.admin")) {
            sender.sendMessage(ZendaRoPlugin.colorize("&cYou do not have permission to use this command."));
            return true;
        }

        if ("status".equals(sub)) {
            return handleStatus(sender);
        } else if ("reload".equals(sub)) {
            // reloadConfig() runs first so that, if the reminder manager reads getConfig() during
            // its reload, it sees the new file.
            plugin.reloadConfig();
            plugin.getReminderManager().reload();
            sender.sendMessage(ZendaRoPlugin.colorize("&6[ZendaRo] &fConfiguration reloaded."));
            return true;
        } else if ("pubkey".equals(sub)) {
            VotifierListener vl = plugin.getVotifierListener();
            // A null listener gets a short reply instead of being dereferenced.
            if (vl == null) {
                sender.sendMessage(ZendaRoPlugin.colorize("&c[ZendaRo] Votifier listener is not running."));
                return true;
            }
            sender.sendMessage(ZendaRoPlugin.colorize("&6[ZendaRo] &fVotifier RSA Public Key (also in plugins/ZendaRo/rsa/public.key):"));
            // The PEM text is split on "\n" and each line is sent as its own message, so the key
            // keeps its line breaks in chat.
            for (String line : vl.getPublicKeyPem().split("\n")) {
                sender.sendMessage(line);
            }
            return true;
        } else {
            sender.sendMessage(ZendaRoPlugin.colorize("&cUsage: /zendaro <status|reload|pubkey|top>"));
            return true;
        }
    }

    // ── status ──────────────────────────────────────────────────────────────

    private boolean handleStatus(CommandSender sender) {
        // The second argument of each getter is what status reports when that key is missing from
        // the config.
        boolean votifierEnabled = plugin.getConfig().getBoolean("votifier.enabled", true);
        boolean webhookEnabled  = plugin.getConfig().getBoolean("webhook.enabled",  true);
        int votifierPort        = plugin.getConfig().getInt("votifier.port", 8192);
        int webhookPort         = plugin.getConfig().getInt("webhook.port",  7878);
        int pending             = plugin.getPendingVoteStore().totalPending();
        String token            = plugin.getConfig().getString("plugin-token", "");
        // A token made only of whitespace counts as not set. For example, "  " trims to "" and
        // shows Not set.
        boolean hasToken        = token != null && !token.trim().isEmpty();
        int partyProgress       = plugin.getVotePartyManager().getCurrent();
        // Progress is shown as current/goal, for example 12/50 with the default goal. Nothing here
        // caps progress at the goal.
        int partyGoal           = plugin.getConfig().getInt("vote-party.goal", 50);

        sender.sendMessage(ZendaRoPlugin.colorize("&6&l[ZendaRo] &fv" + plugin.getDescription().getVersion()));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Plugin token: " + (hasToken ? "&aConfigured" : "&cNot set")));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Votifier listener: " +
                (votifierEnabled ? "&aEnabled &7(port " + votifierPort + ")" : "&cDisabled")));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Webhook server: " +
                (webhookEnabled  ? "&aEnabled &7(port " + webhookPort + ")" : "&cDisabled")));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Pending votes (offline players): &f" + pending));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Vote party progress: &f" + partyProgress + "&7/&f" + partyGoal));
        sender.sendMessage(ZendaRoPlugin.colorize("&6Dashboard: &fhttps://dashboard-host.example/dashboard"));
        return true;
    }

    // ── top ─────────────────────────────────────────────────────────────────

    private boolean handleTop(CommandSender sender, String[] args) {
        // args[0] = "top", args[1] = optional "monthly" / "alltime" / blank = both
        String scope = (args.length > 1) ? args[1].toLowerCase() : "both";
        // Worked cases: "monthly" sets showAllTime false and showMonthly true, and "alltime" does
        // the reverse. Any other word, such as a missing argument ("both") or a typo like "week",
        // leaves both true, so both boards print.
        boolean showAllTime = !"monthly".equals(scope);
        boolean showMonthly = !"alltime".equals(scope);

        if (showAllTime) {
            // Each board is requested with 10, and its lines are colorized and sent as returned.
            // An empty list prints a single placeholder line under the header.
            List<String> allTime = plugin.getLeaderboardManager().getTopAllTime(10);
            sender.sendMessage(ZendaRoPlugin.colorize("&6&l--- Top Voters (All Time) ---"));
            if (allTime.isEmpty()) {
                sender.sendMessage(ZendaRoPlugin.colorize("&7No data yet."));
            } else {
                for (String line : allTime) sender.sendMessage(ZendaRoPlugin.colorize(line));
            }
        }

        if (showMonthly) {
            List<String> monthly = plugin.getLeaderboardManager().getTopMonthly(10);
            sender.sendMessage(ZendaRoPlugin.colorize("&6&l--- Top Voters (This Month) ---"));
            if (monthly.isEmpty()) {
                sender.sendMessage(ZendaRoPlugin.colorize("&7No data yet."));
            } else {
                for (String line : monthly) sender.sendMessage(ZendaRoPlugin.colorize(line));
            }
        }

        return true;
    }

    // ── Tab completion ──────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // One argument means the first word is still being typed. Only subcommands the sender may
        // run are offered, using the same permission split as onCommand.
        if (args.length == 1) {
            // Top-level subcommands
            List<String> options = new ArrayList<>();
            // top is available to any player with zendaro.top
            if (sender.hasPermission("zendaro.admin") || sender.hasPermission("zendaro.top")) {
                options.add("top");
            }
            if (sender.hasPermission("zendaro.admin")) {
                options.addAll(Arrays.asList("status", "reload", "pubkey"));
            }
            List<String> result = new ArrayList<>();
            // Prefix match on the lowercased input. For example, "re" yields only "reload", and
            // only for an admin.
            for (String s : options) if (s.startsWith(args[0].toLowerCase())) result.add(s);
            return result;
        }
        // The scope is completed only after "top", matched case-insensitively, just as onCommand
        // lowercases the subcommand.
        if (args.length == 2 && "top".equalsIgnoreCase(args[0])) {
            List<String> scopes = Arrays.asList("alltime", "monthly");
            List<String> result = new ArrayList<>();
            for (String s : scopes) if (s.startsWith(args[1].toLowerCase())) result.add(s);
            return result;
        }
        // An empty list rather than null keeps Bukkit from falling back to its default player-name
        // completion.
        return new ArrayList<>();
    }
}
