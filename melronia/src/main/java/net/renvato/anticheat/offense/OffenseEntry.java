package net.renvato.anticheat.offense;

import java.util.UUID;

/**
 * One offense logged by staff with /offend.
 */
public record OffenseEntry(UUID playerUuid, String playerName, String reason, String issuedBy, long timestamp) {
}
