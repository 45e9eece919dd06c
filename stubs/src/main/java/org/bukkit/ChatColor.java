// Stand-in for the Bukkit API: colour codes.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern CODE = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private ChatColor() {}

    /** Turns alt+code (0-9, a-f, k-o, r) into the section-sign colour code. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == alt && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) { return text == null ? null : CODE.matcher(text).replaceAll(""); }
}
