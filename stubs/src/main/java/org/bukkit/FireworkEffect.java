// Stand-in for the Bukkit API's org.bukkit.FireworkEffect and its Builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final boolean flicker, trail;
    private final List<Color> colors, fadeColors;

    private FireworkEffect(Builder b) {
        this.type = b.type;
        this.flicker = b.flicker;
        this.trail = b.trail;
        // The builder's own mutable lists are handed over as they are; Bukkit's effect holds
        // immutable lists.
        this.colors = b.colors;
        this.fadeColors = b.fadeColors;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType()              { return type; }
    public boolean hasFlicker()        { return flicker; }
    public boolean hasTrail()          { return trail; }
    public List<Color> getColors()     { return colors; }
    public List<Color> getFadeColors() { return fadeColors; }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker, trail;
        private final List<Color> colors = new ArrayList<>(), fadeColors = new ArrayList<>();

        Builder() {}

        public Builder with(Type type)             { this.type = type; return this; }
        public Builder flicker(boolean flicker)    { this.flicker = flicker; return this; }
        public Builder trail(boolean trail)        { this.trail = trail; return this; }
        public Builder withColor(Iterable<?> list) { for (Object c : list) colors.add((Color) c); return this; }
        public Builder withFade(Iterable<?> list)  { for (Object c : list) fadeColors.add((Color) c); return this; }
        /**
         * This builds an effect with no colours; Bukkit's builder throws IllegalStateException in
         * that case.
         */
        public FireworkEffect build()              { return new FireworkEffect(this); }
    }
}
