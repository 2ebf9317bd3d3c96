/*
 * Stand-in for an online player of a Minecraft server: what reaches the player (chat, titles,
 * the action bar, sounds) is printed as one line naming the player. It holds exactly the
 * permissions it joined with ("*" holds all).
 */
package net.zendaro.standin;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final Set<String> permissions;
    private final Location location;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Set<String> permissions, Location location) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
        this.location = location;
    }

    @Override public String getName()       { return name; }
    @Override public boolean isOnline()     { return online; }
    @Override public World getWorld()       { return location.getWorld(); }
    @Override public Location getLocation() { return location; }
    @Override public boolean isDead()       { return false; }

    /**
     * Holding "*" grants every permission here; Bukkit gives "*" no such meaning and also weighs
     * operator status and permission defaults, which this stub ignores.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains("*") || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[CHAT -> " + name + "] " + message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override public void sendMessage(ChatMessageType position, BaseComponent component) {
                server.print("[" + position + " -> " + name + "] " + component.toPlainText());
            }
        };
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[TITLE -> " + name + "] " + title + " | " + subtitle);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[SOUND -> " + name + "] " + sound + " volume " + volume + " pitch " + pitch);
    }
}
