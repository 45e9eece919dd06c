package net.renvato.anticheat.data;

/**
 * Mutable, per-check state: violation level, time of the last violation and the
 * highest threshold that has already been punished.
 */
public final class CheckState {

    private int violationLevel = 0;
    private long lastViolationMillis = 0L;
    private int highestPunishedThreshold = 0;

    public int violationLevel() {
        return violationLevel;
    }

    public void increment(int amount) {
        violationLevel += amount;
        lastViolationMillis = System.currentTimeMillis();
    }

    public void decay(int amount) {
        // Clamped at zero, so decay never drives the level negative; level 3 decayed by 5 gives 0.
        violationLevel = Math.max(0, violationLevel - amount);
    }

    public long lastViolationMillis() {
        return lastViolationMillis;
    }

    public int highestPunishedThreshold() {
        return highestPunishedThreshold;
    }

    public void markPunished(int threshold) {
        // Only ever raises the mark, so passing a lower threshold later never resets it.
        highestPunishedThreshold = Math.max(highestPunishedThreshold, threshold);
    }
}
