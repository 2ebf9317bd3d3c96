// Stand-in for the Bukkit API's org.bukkit.entity.Entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    World getWorld();

    Location getLocation();

    boolean isDead();
}
