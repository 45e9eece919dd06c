package dev.melronia;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/** The 512 newest confirmed events, newest first; every member is synchronized. */
final class ConfirmedHistory {
    record Entry(long time, UUID player, String name, String type, String reason) {}
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    /** Adds at the front and drops the oldest past 512. */
    synchronized void add(Entry entry) { entries.addFirst(entry); if (entries.size() > 512) entries.removeLast(); }
    /** Newest first; a null player means every player. */
    synchronized List<Entry> latest(UUID player, int limit) { return entries.stream().filter(e -> player == null || e.player().equals(player)).limit(limit).toList(); }
    synchronized int size() { return entries.size(); }
    synchronized void clear(UUID player) { entries.removeIf(e -> e.player().equals(player)); }
}
