// Stand-in for the Bukkit API's org.bukkit.entity.EntityType: the kinds the plug-in spawns.
package org.bukkit.entity;

public enum EntityType {
    FIREWORK
}
