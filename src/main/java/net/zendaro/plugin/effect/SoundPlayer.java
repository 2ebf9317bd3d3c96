/*
 * Plays one configured sound to a player at their location. The switch, sound name, volume and
 * pitch are read from the config on every call, so a config change applies at the next vote.
 */
package net.zendaro.plugin.effect;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Plays a configurable sound to a player at the player's location.
 *
 * Reads from ZendaRo config.yml:
 *   sounds.enabled   (bool, default true)
 *   sounds.sound     (Sound name, default "ENTITY_PLAYER_LEVELUP")
 *   sounds.volume    (number, default 1.0)
 *   sounds.pitch     (number, default 1.0)
 */
public class SoundPlayer {

    public static void play(Player player, ZendaRoPlugin plugin) {
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) return;

        String soundName = plugin.getConfig().getString("sounds.sound", "ENTITY_PLAYER_LEVELUP");
        Sound sound;
        try {
            // Upper-casing lets a value such as entity_player_levelup match the enum constant. A
            // name with no constant throws, and the warning is logged again on every call.
            sound = Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Sounds] Unknown sounds.sound '" + soundName + "' — no sound played.");
            return;
        }

        float volume = (float) plugin.getConfig().getDouble("sounds.volume", 1.0);
        float pitch  = (float) plugin.getConfig().getDouble("sounds.pitch",  1.0);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
