package net.renvato.anticheat.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the {@link PlayerData} of every player until they quit.
 */
public final class PlayerDataManager {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    // ── Access ────────────────────────────────────────────────────────────

    /** The player's data, created on first use. */
    public PlayerData get(UUID uuid) {
        return players.computeIfAbsent(uuid, PlayerData::new);
    }

    /** The live map; the decay task walks its values. */
    public Map<UUID, PlayerData> all() {
        return players;
    }

    public void remove(UUID uuid) {
        players.remove(uuid);
    }
}
