// Stand-in for the Bukkit API: whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode { NEVER, ALWAYS }
