// Stand-in for the Bukkit API: an active potion effect.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    /** The stand-in's effects last until removed, so the duration is not kept. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.amplifier = amplifier; }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }
}
