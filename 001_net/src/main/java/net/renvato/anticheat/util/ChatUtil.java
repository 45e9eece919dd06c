package net.renvato.anticheat.util;

import java.util.Arrays;
import java.util.stream.Collectors;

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

    /** Colours each line of a multi-line screen (kick or ban screen) on its own. */
    public static String multiline(String text) {
        return Arrays.stream(text.split("\n", -1)).map(ChatUtil::component).collect(Collectors.joining("\n"));
    }
}
