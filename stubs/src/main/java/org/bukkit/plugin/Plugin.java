// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    boolean isEnabled();

    Server getServer();
}
