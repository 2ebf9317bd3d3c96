/*
 * Holds the vote-party counter as one in-memory int, seeded from vote-party.yml at construction
 * and written back only by saveToDisk. increment returns the new value, so a caller can compare it
 * to a goal in one step. reset sets the count to zero without saving, so the file changes only on
 * the next save.
 */
package net.zendaro.plugin.storage;

import java.io.File;
import java.io.IOException;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists the intermediate vote-party vote count between restarts.
 * File: vote-party.yml in the plugin data folder
 * Format:
 *   current-count: 12
 */
public class VotePartyStore {

    private final ZendaRoPlugin plugin;
    private final File file;
    private int count = 0;

    public VotePartyStore(ZendaRoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "vote-party.yml");
        load();
    }

    public int increment() {
        return ++count;
    }

    public int getCount() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    public void load() {
        // With no file present, the count keeps its current value, which is 0 at construction.
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        count = yml.getInt("current-count", 0);
    }

    public void saveToDisk() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("current-count", count);
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save vote-party.yml: " + e.getMessage());
        }
    }
}
