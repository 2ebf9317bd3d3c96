/*
 * Stand-in for a Minecraft world: it spawns fireworks, which print their effects (type and
 * colours) when they detonate, naming the player they were spawned at.
 */
package net.zendaro.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

public class StandInWorld implements World {

    private final StandInServer server;

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() { return "world"; }

    /**
     * Whatever type is asked for, this always spawns a Firework, while Bukkit spawns an entity of
     * the requested type.
     */
    @Override
    public Entity spawnEntity(final Location location, EntityType type) {
        return new Firework() {
            private FireworkMeta meta = new StandInFireworkMeta();
            private boolean dead;

            @Override public World getWorld()                   { return StandInWorld.this; }
            @Override public Location getLocation()             { return location; }
            @Override public boolean isDead()                   { return dead; }
            @Override public FireworkMeta getFireworkMeta()     { return meta; }
            @Override public void setFireworkMeta(FireworkMeta m) { meta = m; }

            // This marks the firework dead and prints its effects at once; Bukkit's detonate only
            // makes it explode at the earliest opportunity.
            @Override
            public void detonate() {
                dead = true;
                for (FireworkEffect e : ((StandInFireworkMeta) meta).effects) {
                    server.print("[FIREWORK -> " + server.playerAt(location) + "] " + e.getType()
                            + " colours " + e.getColors() + " fade " + e.getFadeColors()
                            + (e.hasFlicker() ? " flicker" : "") + (e.hasTrail() ? " trail" : ""));
                }
            }
        };
    }

    static class StandInFireworkMeta implements FireworkMeta {
        final List<FireworkEffect> effects = new ArrayList<>();

        @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }
        @Override public void setPower(int power) {}
    }
}
