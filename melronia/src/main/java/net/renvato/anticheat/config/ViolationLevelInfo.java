package net.renvato.anticheat.config;

/**
 * A violation-level band: from {@code level} upward, shown as {@code label} in {@code color}
 * (an '&' colour code).
 */
public record ViolationLevelInfo(int level, String label, String color) {
}
