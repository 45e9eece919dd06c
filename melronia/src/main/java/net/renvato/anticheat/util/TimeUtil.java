package net.renvato.anticheat.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads durations such as "30m" or "7d" and writes short human durations.
 */
public final class TimeUtil {

    // Up to 9 digits, so the largest value (999999999w) still fits in a long.
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})([smhdw])");

    private TimeUtil() {
    }

    // ── Parsing ───────────────────────────────────────────────────────────

    /**
     * "30s", "30m", "12h", "7d", "2w" in milliseconds; -1 for "permanent" and for anything else
     * it cannot read.
     */
    public static long parseDurationMillis(String raw) {
        Matcher m = DURATION.matcher(raw.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return -1;
        long amount = Long.parseLong(m.group(1));
        return amount * switch (m.group(2)) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            default  -> 604_800_000L;
        };
    }

    // ── Formatting ────────────────────────────────────────────────────────

    /** The two largest non-zero units, for example "1d 2h" or "5m 3s"; "0s" below a second. */
    public static String formatRemaining(long millis) {
        long s = Math.max(0L, millis / 1000L);
        long[]   amounts = {s / 86_400, s / 3_600 % 24, s / 60 % 60, s % 60};
        String[] units   = {"d", "h", "m", "s"};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < amounts.length && parts.size() < 2; i++) {
            if (amounts[i] > 0) parts.add(amounts[i] + units[i]);
        }
        return parts.isEmpty() ? "0s" : String.join(" ", parts);
    }

    /** Time since the timestamp, for example "5m ago". */
    public static String formatAgo(long timestamp) {
        return formatRemaining(System.currentTimeMillis() - timestamp) + " ago";
    }
}
