// Stand-in for the Bukkit API's org.bukkit.Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    int getMaxPlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    PluginCommand getPluginCommand(String name);

    String getName();

    String getVersion();

    boolean getOnlineMode();
}
