// Stand-in for the Bukkit API: materials.
package org.bukkit;

/**
 * Only a few materials, each with fixed solid and occluding flags.
 */
public enum Material {
    AIR(false, false), STONE(true, true), DIRT(true, true), GRASS_BLOCK(true, true), OAK_PLANKS(true, true),
    DIAMOND_ORE(true, true), GLASS(true, false), CHEST(true, false), LADDER(true, false), VINE(false, false),
    WATER(false, false), LAVA(false, false), PLAYER_HEAD(true, false);

    private final boolean solid;
    private final boolean occluding;

    Material(boolean solid, boolean occluding) { this.solid = solid; this.occluding = occluding; }

    public boolean isSolid() { return solid; }
    public boolean isOccluding() { return occluding; }
}
