package net.zendaro.plugin.effect;

import net.zendaro.plugin.ZendaRoPlugin;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Sends a configurable title/subtitle or action-bar message to a player.
 *
 * Reads from ZendaRo config.yml:
 *   messages.vote-title, messages.vote-subtitle, messages.vote-actionbar
 */
public class TitleSender {

    public static void send(Player player, ZendaRoPlugin plugin) {
        // If action-bar message is configured, show it on the action bar instead
        String actionbar = plugin.getConfig().getString("messages.vote-actionbar", "");
        // The action bar takes priority: when it is set, the title and subtitle are never sent.
        if (actionbar != null && !actionbar.isEmpty()) {
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    new TextComponent(
                        ZendaRoPlugin.colorize(actionbar)));
            } catch (Exception ignored) {}
            // Returns even if the action bar send failed, so nothing else is shown.
            return;
        }

        String title    = plugin.getConfig().getString("messages.vote-title",    "");
        String subtitle = plugin.getConfig().getString("messages.vote-subtitle", "");

        boolean hasTitle    = title    != null && !title.isEmpty();
        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();

        // With nothing configured, nothing is sent.
        if (!hasTitle && !hasSubtitle) return;

        String t = hasTitle    ? ZendaRoPlugin.colorize(title)    : "";
        String s = hasSubtitle ? ZendaRoPlugin.colorize(subtitle) : "";

        try {
            // Timings are in ticks: fade-in 10, stay 60, fade-out 20, which is 0.5 s, 3 s and 1 s
            // at 20 ticks per second.
            player.sendTitle(t, s, 10, 60, 20);
        } catch (Exception e) {
            try {
                // Falls back to the two-argument form via reflection. If that also fails, the title
                // is silently skipped.
                java.lang.reflect.Method m = player.getClass()
                    .getMethod("sendTitle", String.class, String.class);
                m.invoke(player, t, s);
            } catch (Exception ignored) {}
        }
    }
}
