// Stand-in for Chisels & Bits: its permission handler, which keeps the checkers other mods register.
package mod.chiselsandbits.api.permissions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;

/** A change goes through only when every registered checker allows it. */
public final class PermissionHandler {
    private final List<IPermissionChecker> checkers = new CopyOnWriteArrayList<>();

    public void registerChecker(IPermissionChecker checker) {
        checkers.add(checker);
    }

    public boolean isAllowed(Player player, IPermissionChecker.Area area) {
        return checkers.stream().allMatch(c -> c.isAllowed(player, area));
    }
}
