// Stand-in for the Bukkit API: potion effect types.
package org.bukkit.potion;

public enum PotionEffectType { SPEED }
