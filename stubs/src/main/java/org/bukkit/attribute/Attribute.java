// Stand-in for the Bukkit API: player attributes.
package org.bukkit.attribute;

public enum Attribute { BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE }
