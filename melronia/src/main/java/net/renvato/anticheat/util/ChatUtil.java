package net.renvato.anticheat.util;

import org.bukkit.ChatColor;

/**
 * Turns '&' colour codes into Minecraft colours.
 */
public final class ChatUtil {

    private ChatUtil() {
    }

    public static String component(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Colours a multi-line screen (kick or ban screen). */
    public static String multiline(String text) {
        return component(text);
    }
}
