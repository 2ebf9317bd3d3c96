// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a command a plug-in's
// plugin.yml declares, run by its executor and completed by its tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /**
     * With no executor set this gives false; in Bukkit the owning plug-in's onCommand runs
     * instead.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer != null ? completer.onTabComplete(sender, this, alias, args) : null;
        return result != null ? result : new ArrayList<String>();
    }
}
