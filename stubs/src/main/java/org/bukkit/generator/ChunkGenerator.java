// Stand-in for the Bukkit API: a world generator (type only).
package org.bukkit.generator;

public abstract class ChunkGenerator {}
