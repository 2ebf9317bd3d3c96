package net.zendaro.plugin.effect;

import java.util.ArrayList;
import java.util.List;

import net.zendaro.plugin.ZendaRoPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Spawns configurable fireworks at a player's location.
 *
 * Reads from ZendaRo config.yml:
 *   fireworks.enabled       (bool, default true)
 *   fireworks.type          (string, default "BALL")
 *   fireworks.flicker       (bool, default true)
 *   fireworks.trail         (bool, default false)
 *   fireworks.colors        (list of hex strings)
 *   fireworks.fade-colors   (list of hex strings, empty = no fade)
 */
public class FireworkLauncher {

    public static void launch(Player player, ZendaRoPlugin plugin) {
        if (!plugin.getConfig().getBoolean("fireworks.enabled", true)) return;

        // Any failure is logged and swallowed, so a bad firework setting never interrupts the
        // caller.
        try {
            String typeName = plugin.getConfig().getString("fireworks.type", "BALL");
            FireworkEffect.Type type;
            try {
                // Matching is case-insensitive, so "burst" becomes BURST.
                type = FireworkEffect.Type.valueOf(typeName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[Fireworks] Unknown fireworks.type '" + typeName + "', defaulting to BALL.");
                type = FireworkEffect.Type.BALL;
            }

            boolean flicker  = plugin.getConfig().getBoolean("fireworks.flicker", true);
            boolean trail    = plugin.getConfig().getBoolean("fireworks.trail",   false);

            List<Color> colors      = parseColors(plugin.getConfig().getStringList("fireworks.colors"),      plugin);
            List<Color> fadeColors  = parseColors(plugin.getConfig().getStringList("fireworks.fade-colors"), plugin);

            // Fallback: if no primary colors configured, use yellow
            if (colors.isEmpty()) colors.add(Color.YELLOW);

            // Colors is never empty here because of the yellow fallback above. The builder needs
            // at least one color.
            FireworkEffect.Builder builder = FireworkEffect.builder()
                .with(type)
                .flicker(flicker)
                .trail(trail)
                .withColor(colors);

            if (!fadeColors.isEmpty()) {
                builder.withFade(fadeColors);
            }

            FireworkEffect effect = builder.build();

            Firework fw = (Firework) player.getWorld()
                .spawnEntity(player.getLocation(), EntityType.FIREWORK);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(effect);
            // Power 0 gives the shortest flight.
            meta.setPower(0);
            fw.setFireworkMeta(meta);

            // Detonate on the next tick
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override public void run() {
                    // The firework detonates one tick after spawning. The isDead check skips an
                    // entity that is already gone.
                    if (!fw.isDead()) fw.detonate();
                }
            }, 1L);

        } catch (Exception e) {
            plugin.getLogger().warning("[Fireworks] Could not launch firework: " + e.getMessage());
        }
    }

    /** Parses a list of hex color strings (with or without #) into bukkit Color objects. */
    private static List<Color> parseColors(List<String> hexList, ZendaRoPlugin plugin) {
        // The list is mutable so launch() can add the yellow fallback to it.
        List<Color> colors = new ArrayList<Color>();
        for (String hex : hexList) {
            try {
                // "#FF8800" gives 0xFF8800, which splits into r=255, g=136, b=0. Digits above the
                // low six hex digits are masked off, and unparsable strings are skipped.
                int rgb = Integer.parseInt(hex.replace("#", ""), 16);
                colors.add(Color.fromRGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("[Fireworks] Invalid color hex '" + hex + "' in config — skipped.");
            }
        }
        return colors;
    }
}
