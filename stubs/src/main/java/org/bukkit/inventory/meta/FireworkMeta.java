// Stand-in for the Bukkit API's org.bukkit.inventory.meta.FireworkMeta.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta {

    void addEffect(FireworkEffect effect);

    void setPower(int power);
}
