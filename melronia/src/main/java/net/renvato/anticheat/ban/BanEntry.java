package net.renvato.anticheat.ban;

import java.util.UUID;

/**
 * One ban in a player's history. Only the pardon flag changes after creation.
 */
public final class BanEntry {

    private final String banId;
    private final UUID   playerUuid;
    private final String playerName;
    private final String checkName;
    private final String reason;
    private final String bannedBy;
    private final long   timestamp;
    private final long   expiresAt;    // -1 = permanent
    private boolean      pardoned;

    public BanEntry(String banId, UUID playerUuid, String playerName, String checkName,
                    String reason, String bannedBy, long timestamp, long expiresAt) {
        this.banId      = banId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.checkName  = checkName;
        this.reason     = reason;
        this.bannedBy   = bannedBy;
        this.timestamp  = timestamp;
        this.expiresAt  = expiresAt;
    }

    // ── Accessors ─────────────────────────────────────────────────────────
    public String banId()      { return banId; }
    public UUID   playerUuid() { return playerUuid; }
    public String playerName() { return playerName; }
    public String checkName()  { return checkName; }
    public String reason()     { return reason; }
    public String bannedBy()   { return bannedBy; }
    public long   timestamp()  { return timestamp; }
    public long   expiresAt()  { return expiresAt; }

    public boolean isPardoned()                { return pardoned; }
    public void    setPardoned(boolean value)  { this.pardoned = value; }

    // ── State ─────────────────────────────────────────────────────────────
    public boolean isPermanent() {
        return expiresAt == -1;
    }

    /** In force: not pardoned, and permanent or not yet expired. */
    public boolean isActive() {
        return !pardoned && (isPermanent() || System.currentTimeMillis() < expiresAt);
    }

    /** Milliseconds until expiry, never below zero. */
    public long remainingMillis() {
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }
}
