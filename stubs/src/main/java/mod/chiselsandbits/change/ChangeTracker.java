// Stand-in for Chisels & Bits: the players' histories of changes, which the undo key steps back through.
package mod.chiselsandbits.change;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import mod.chiselsandbits.change.changes.BitChange;

/** Each player's changes, the latest first. */
public final class ChangeTracker {
    private static final Map<UUID, Deque<BitChange>> HISTORY = new ConcurrentHashMap<>();

    private ChangeTracker() {}

    public static void record(Player player, BitChange change) {
        HISTORY.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>()).push(change);
    }

    /** Undoes the player's latest change if it can be undone (then it leaves the history); false otherwise. */
    public static boolean undo(Player player) {
        Deque<BitChange> changes = HISTORY.get(player.m_20148_());
        if (changes == null || changes.isEmpty() || !changes.peek().canUndo(player)) return false;
        changes.pop().undo(player);
        return true;
    }
}
