package com.draroza.claims;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;
import ru.magistu.siegemachines.item.MachineItem;

/**
 * Keeps SiegeMachines engines off foreign land in peacetime. Siege engines are entities, not blocks, so they are
 * guarded here directly.
 *
 * <p>It does two things, both server-side:
 * <ul>
 *   <li><b>Nothing is raised on foreign land.</b> A deploy click that would set a machine or raise a ladder on
 *       soil the deployer may not build on is refused.</li>
 *   <li><b>Engines on land not theirs are packed away.</b> The machine is removed and its item and inventory are
 *       dropped. A driver who may not work the engine where it stands is dismounted instead, unless the
 *       deployer may not stand there either.</li>
 * </ul>
 *
 * <p>Every probe is guarded; if something throws, protection goes quiet rather than crashing a tick.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeGuard {

    private SiegeGuard() {}

    /** How far around a siege ladder the land is checked, in blocks. */
    public static final int LADDER_REACH = 8;
    /** How far the look ray is traced when deploying without a clicked block. */
    private static final double USE_REACH = 6.0;
    /** How often, in ticks, the engines are swept. */
    private static final int SWEEP_TICKS = 10;
    private static final String DEPLOYER = "wsDeployer";
    private static final String SCENERY = "wsScenery";

    /**
     * One allowed deploy: who made it, whether it was creative, the server tick, and the judged
     * position.
     */
    private record Pending(UUID who, boolean scenery, int tick, BlockPos at) {}

    /** The last deploy allowed by us, handed to the entity it places. */
    private static Pending PENDING;

    /**
     * Cancelling with FAIL stops the item's own use, so the engine is never placed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeploy(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack held = event.getItemStack();
        if (held.m_41619_() || !(held.m_41720_() instanceof MachineItem)) return;
        if (refused(p, held, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Covers clicks that hit no block, such as aiming at water, which the block-click handler
     * never sees.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeployOnWater(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack held = event.getItemStack();
        if (held.m_41619_() || !(held.m_41720_() instanceof MachineItem)) return;
        // Trace the look ray, water sources included; if it hits nothing there is nothing to judge.
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20252_(1.0F).m_82490_(USE_REACH));
        HitResult aim = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, p));
        if (aim.m_6662_() == HitResult.Type.MISS) return;
        // The hit point is rounded down to the block that contains it.
        if (refused(p, held, BlockPos.m_274446_(aim.m_82450_()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Judges one deploy. Never blocks a creative player; remembers an allowed one for the onJoin handoff. */
    private static boolean refused(ServerPlayer p, ItemStack held, BlockPos at) {
        // Creative deploys are never refused, but they are remembered so that the placed engine is
        // marked as never to be packed away.
        if (p.m_7500_()) {
            PENDING = new Pending(p.m_20148_(), true, p.f_8924_.m_129921_(), at);
            return false;
        }
        try {
            RealmState st = RealmState.get(p.f_8924_);
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Ladders are judged against every chunk within LADDER_REACH blocks. Other engines are
            // judged only against the chunk they are set in.
            int reach = isLadder(held) ? LADDER_REACH : 0;
            Realm blocked = protectedNear(st, p.m_20148_(), dim, at, reach);
            if (blocked == null) {
                PENDING = new Pending(p.m_20148_(), false, p.f_8924_.m_129921_(), at);
                return false;
            }
            p.m_5661_(Component.m_237113_(reach > 0
                    ? "§cYou cannot raise a siege ladder against §e" + blocked.displayName + "§c's land in peacetime."
                    : "§cYou cannot set a siege engine on §e" + blocked.displayName + "§c's land in peacetime."), true);
            return true;
        } catch (Throwable t) {
            Draroza.LOGGER.warn("[Draroza] siege guard failed: {}", t.toString());
            return false;
        }
    }

    /** The first realm within {@code reach} blocks of {@code at} whose land {@code actor} may not deploy on, or null. */
    private static Realm protectedNear(RealmState st, UUID actor, String dim, BlockPos at, int reach) {
        // Arithmetic shift floors negative coordinates, so for x = -3 and reach 8 the range is
        // (-11)>>4 = -1 to 5>>4 = 0, chunks -1 through 0. With reach 0 only the chunk holding the
        // position is checked.
        int minCx = (at.m_123341_() - reach) >> 4;
        int maxCx = (at.m_123341_() + reach) >> 4;
        int minCz = (at.m_123343_() - reach) >> 4;
        int maxCz = (at.m_123343_() + reach) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                Realm owner = RealmClaims.owner(st, dim, cx, cz);
                // Realms are tried chunk by chunk, x outer and z inner, and the first forbidding
                // owner is returned.
                if (owner == null || mayDeployOn(st, actor, owner)) continue;
                return owner;
            }
        return null;
    }

    /** Members, trusted realms and realms at war with the owner may deploy on its land. */
    private static boolean mayDeployOn(RealmState st, UUID actor, Realm owner) {
        // No known actor: allowed only while the owner is in an active war.
        if (actor == null) return Wars.isRealmInActiveWar(st, owner.id);
        if (owner.isMember(actor)) return true;
        String mine = st.playerRealm.get(actor);
        // A player with no realm can be neither trusted nor at war.
        if (mine == null) return false;
        if (owner.trusted.contains(mine)) return true;
        return Wars.activeBetween(st, mine, owner.id) != null;
    }

    private static boolean isLadder(ItemStack held) {
        // Matched by registry path alone, in any namespace.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
        return id != null && "siege_ladder".equals(id.m_135815_());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Machine m)) return;
        // Added before the loadedFromDisk check so that engines loaded from disk are swept too.
        // Only fresh ones are stamped.
        ENGINES.add(m);
        if (event.loadedFromDisk()) return;
        // A freshly placed engine: if it appeared on the same tick and near the last allowed deploy, it carries
        // that deployer; otherwise any stamped deployer is cleared.
        MinecraftServer server = event.getLevel().m_7654_();
        Pending pd = PENDING;
        CompoundTag tag = m.getPersistentData();
        // The distance is squared, so 144 means the engine must appear within 12 blocks of the
        // judged position, on the same server tick.
        boolean ours = pd != null && server != null && pd.tick() == server.m_129921_()
                && m.m_20183_().m_123331_(pd.at()) <= 144.0; /* this engine, placed here on this tick */
        if (ours) {
            // Cleared so that one allowed deploy stamps at most one engine.
            PENDING = null;
            tag.m_128362_(DEPLOYER, pd.who());
            if (pd.scenery()) tag.m_128379_(SCENERY, true); // placed in creative: never packed away
            else tag.m_128473_(SCENERY);
        } else {
            // An engine that arrives by any other means carries no deployer. The sweep then treats
            // it as allowed only on unclaimed land, or on land whose owner is at an active war.
            tag.m_128473_(DEPLOYER);
            tag.m_128473_(SCENERY);
        }
    }

    /** The engines currently in a level. Weak, so an unloaded engine is forgotten on its own. */
    private static final Set<Machine> ENGINES =
            Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Machine m) ENGINES.remove(m);
    }

    /** The player who deployed this engine, as stamped at join, or null if unknown. */
    public static UUID deployer(Entity engine) {
        CompoundTag tag = engine.getPersistentData();
        // Returns null when no UUID is stamped under DEPLOYER.
        return tag.m_128403_(DEPLOYER) ? tag.m_128342_(DEPLOYER) : null;
    }

    private static int tick;

    /** Every {@link #SWEEP_TICKS} ticks, judges every known engine. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % SWEEP_TICKS != 0) return;
        if (ENGINES.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        // With no realms there are no claims, so there is nothing to judge.
        if (st.realms.isEmpty()) return;
        // Iterates a copy because judge can remove entries from ENGINES through pack.
        for (Machine m : new ArrayList<>(ENGINES)) {
            // Engines already removed are dropped from the set without being judged.
            if (m.m_213877_()) { ENGINES.remove(m); continue; }
            try { judge(server, st, m); }
            catch (Throwable t) {
                if (!sweepFailed) { // logged once, not every sweep
                    sweepFailed = true;
                    Draroza.LOGGER.warn("[Draroza] siege engine sweep failed: {}", t.toString());
                }
            }
        }
    }

    private static boolean sweepFailed;

    private static void judge(MinecraftServer server, RealmState st, Machine m) {
        String dim = m.m_9236_().m_46472_().m_135782_().toString(); // the engine's own level
        BlockPos at = m.m_20183_();
        int reach = m instanceof SiegeLadder ? LADDER_REACH : 0;
        CompoundTag tag = m.getPersistentData();
        UUID deployer = tag.m_128403_(DEPLOYER) ? tag.m_128342_(DEPLOYER) : null;
        boolean scenery = tag.m_128471_(SCENERY); // placed in creative
        LivingEntity driver = m.m_6688_();
        if (driver != null) {
            UUID who = Actors.principal(driver);
            Realm wrong = protectedNear(st, who, dim, at, reach);
            if (wrong == null) return; // the driver may work it here
            // Neither driver nor deployer may have it here: pack it away.
            if (!scenery && protectedNear(st, deployer, dim, at, reach) != null) {
                // The driver is told if known, otherwise the deployer.
                pack(server, m, wrong, who != null ? who : deployer);
                return;
            }
            // Otherwise only the driver is put off.
            m.m_20153_();
            tell(server, who, Component.m_237113_("§cYou may not work a siege engine on §e"
                    + wrong.displayName + "§c's land."));
            return;
        }
        if (scenery) return;
        // A null deployer is allowed only where the owner is at war, so an unstamped engine is
        // packed away on any claimed land in peacetime.
        Realm wrong = protectedNear(st, deployer, dim, at, reach);
        if (wrong != null) pack(server, m, wrong, deployer);
    }

    /** Packs an engine away: passengers are ejected, its item and inventory are dropped, and it is removed. */
    private static void pack(MinecraftServer server, Machine m, Realm wrong, UUID tellWho) {
        boolean ladder = m instanceof SiegeLadder;
        Component what = m.getMachineItem().m_41466_();
        // Passengers are ejected before the engine is removed.
        m.m_20153_();
        m.m_19983_(m.getMachineItemWithData());
        // Copies are dropped because the container is cleared next.
        for (ItemStack s : m.inventory.getItems()) if (!s.m_41619_()) m.m_19983_(s.m_41777_());
        ((Container) m.inventory).m_6211_();
        m.m_146870_();
        // Removed now rather than waiting for the leave event, so a later sweep cannot judge it
        // twice.
        ENGINES.remove(m);
        tell(server, tellWho, ladder
                ? Component.m_237113_("§cYour siege ladder against §e" + wrong.displayName
                + "§c's walls has been taken down. §7Not without a war.")
                : Component.m_237113_("§cYour ").m_7220_(what)
                .m_7220_(Component.m_237113_("§c on §e" + wrong.displayName
                + "§c's land has been packed up where it stood. §7Not without a war.")));
        Draroza.LOGGER.info("[Draroza] packed up a {} on {}'s land at {}",
                ladder ? "siege ladder" : "siege engine", wrong.displayName, m.m_20183_());
    }

    private static void tell(MinecraftServer server, UUID who, Component msg) {
        if (who == null) return; // nobody to tell
        ServerPlayer p = server.m_6846_().m_11259_(who);
        if (p != null) p.m_5661_(msg, false);
    }

}
