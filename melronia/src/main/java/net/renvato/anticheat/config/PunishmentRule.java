package net.renvato.anticheat.config;

/**
 * One punishment level of a check: at {@code threshold} violations, apply {@code action}
 * (WARN, KICK or BAN); {@code duration} and {@code reason} are used by BAN.
 */
public record PunishmentRule(int threshold, String action, String duration, String reason) {
}
