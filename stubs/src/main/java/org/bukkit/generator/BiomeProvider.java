// Stand-in for the Bukkit API: a biome source (type only).
package org.bukkit.generator;

public abstract class BiomeProvider {}
