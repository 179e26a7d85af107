package com.draroza.claims;

import com.draroza.Draroza;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps Chisels &amp; Bits within the claim rules. When the mod is present, a
 * permission checker is registered with its API through reflection, so this
 * class never links against it; its wrench is guarded by an interaction
 * event. Enemy ground may not be chiselled.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ChiselGuard {
    private ChiselGuard() {}

    /**
     * Set on success and when the mod is absent, so another attempt happens only after a failure.
     */
    private static boolean registered = false;

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        if (registered) return;
        try {
            // Looked up by name; a ClassNotFoundException here means the mod is not installed.
            Class<?> api = Class.forName("mod.chiselsandbits.api.IChiselsAndBitsAPI");
            Object handler = api.getMethod("getPermissionHandler")
                .invoke(api.getMethod("getInstance").invoke(null));
            Class<?> checker = Class.forName("mod.chiselsandbits.api.permissions.IPermissionChecker");
            // Answers the permission check; the Object methods work by identity.
            Object proxy = Proxy.newProxyInstance(checker.getClassLoader(), new Class[]{ checker },
                (self, method, args) -> {
                    // The proxy passes args[0] as the player and args[1] as the area asked about.
                    if (method.getName().equals("isAllowed")) return allowed((Player) args[0], args[1]);
                    if (method.getName().equals("hashCode")) return System.identityHashCode(self);
                    if (method.getName().equals("equals")) return self == args[0];
                    if (method.getName().equals("toString")) return "draroza claim checker";
                    return null;
                });
            // registerChecker is found on the handler's runtime class.
            handler.getClass().getMethod("registerChecker", checker).invoke(handler, proxy);
            registered = true;
            Draroza.LOGGER.info("[Draroza] Chisels & Bits: claim rule registered with its permission handler");
        } catch (ClassNotFoundException absentLibrary) {
            // Chisels & Bits is not among the mods here: the rule has nothing to bind to.
            registered = true;
        } catch (Throwable present) {
            // Present, but its permission handler cannot be reached; tried again at the next start.
            Draroza.LOGGER.error(
                "[Draroza] Chisels & Bits present but its permission handler could not be reached: {}",
                present.toString());
        }
    }

    /** Whether {@code p} may change the area Chisels &amp; Bits asks about; refusals are told to the player. */
    private static boolean allowed(Player p, Object area) {
        // With no player to blame, the change is allowed.
        if (p == null) return true;
        try {
            Object world = call(area, "getWorld");
            if (world instanceof Level level && !level.m_5776_()) {
                BlockPos a = (BlockPos) call(area, "getInWorldStartBlockPoint");
                BlockPos b = (BlockPos) call(area, "getInWorldEndBlockPoint");
                // The two corners may come in either order; min and max put them in order.
                int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_());
                int y0 = Math.min(a.m_123342_(), b.m_123342_()), y1 = Math.max(a.m_123342_(), b.m_123342_());
                int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
                // A bit placed is building; anything else is editing.
                boolean placing = holds(p, "mod.chiselsandbits.item.BitItem");
                // Every probe uses one height, the midpoint of the area.
                int y = (y0 + y1) / 2;
                // One probe per chunk touched, at the chunk's centre clamped into the area.
                for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
                    for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                        // Area x 20..40 touches chunks 1 and 2, probed at x = 24 and at x = 40:
                        // chunk 2's centre of 40 is clamped to the area's edge.
                        BlockPos spot = new BlockPos(
                                Math.max(x0, Math.min(x1, (cx << 4) + 8)), y,
                                Math.max(z0, Math.min(z1, (cz << 4) + 8)));
                        String refusal = placing
                                ? FiefProtection.placeRefusal(p, level, spot)
                                : FiefProtection.editRefusal(p, level, spot);
                        if (refusal != null) return refuse(p, refusal);
                        // Enemy ground is refused only for edits; bit placement there goes through
                        // placeRefusal alone.
                        if (!placing && FiefProtection.enemyGround(p, level, spot)) {
                            return refuse(p, "§c⚔ In war, enemy walls fall to engines and picks, not chisels.");
                        }
                    }
                }
                return true;
            }
            // Client-side or unknown worlds are not checked here.
            return true;
        } catch (Throwable t) {
            // Fail closed when the area cannot be read.
            Draroza.LOGGER.debug("[Draroza] chisel claim check failed: {}", t.toString());
            // Any failure to read the area denies the change.
            return false;
        }
    }

    /** Edit check for a single position, telling the player why when refused. */
    public static boolean mayChange(Player p, BlockPos pos) {
        if (p == null || pos == null || p.m_9236_().m_5776_()) return true;
        String refusal = FiefProtection.editRefusal(p, p.m_9236_(), pos);
        if (refusal == null && FiefProtection.enemyGround(p, p.m_9236_(), pos)) {
            refusal = "§c⚔ In war, enemy walls fall to engines and picks, not chisels.";
        }
        // refuse always returns false, so a refusal both tells the player and denies.
        return refusal == null || refuse(p, refusal);
    }

    private static boolean refuse(Player p, String msg) {
        // Messages without a leading colour code are shown in red.
        FiefProtection.tell(p, msg.startsWith("§") ? msg : "§c" + msg);
        return false;
    }

    private static boolean holds(Player p, String className) {
        // Exact class name match, so subclasses of the item do not count.
        return p.m_21205_().m_41720_().getClass().getName().equals(className)
                || p.m_21206_().m_41720_().getClass().getName().equals(className);
    }

    /** Calls a public no-argument method by name. */
    private static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getMethod(name);
        // Needed when the public method sits on a class that is not itself public.
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Stops the Chisels &amp; Bits wrench on blocks the player may not edit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onWrench(PlayerInteractEvent.RightClickBlock event) {
        Player p = event.getEntity();
        // Client side is skipped; only the server cancels.
        if (p.m_9236_().m_5776_()) return;
        // Matched by class name, so this class never links against the mod.
        if (!event.getItemStack().m_41720_().getClass().getName()
                .equals("mod.chiselsandbits.item.WrenchItem")) return;
        String refusal = FiefProtection.editRefusal(p, p.m_9236_(), event.getPos());
        if (refusal != null) {
            refuse(p, refusal);
            event.setCanceled(true);
        }
    }

}
