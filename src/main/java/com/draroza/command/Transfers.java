package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Transfers: men given to another member of the same realm. They walk to the receiver and change owner only when
 * they reach him; any other order from the giver calls the march off.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Transfers {

    /**
     * A man is handed over when this close to the reception.
     */
    private static final double ARRIVE = 6.0;

    /**
     * The farthest the receiver may stand from the man when the transfer starts.
     */
    private static final double REACH = 256.0;
    /**
     * How long a march may last before it is given up.
     */
    private static final long GIVE_UP_MS = 20 * 60_000L;
    /**
     * How long an offline reception may stay gone before the march is called off.
     */
    private static final long OFFLINE_MS = 5 * 60_000L;

    private Transfers() {
    }

    /**
     * A man walking to another player. A convoy is one march per man.
     */
    static final class March {
        /**
         * The shipper.
         */
        java.util.UUID from;
        java.util.UUID to;
        String fromName, toName;
        /**
         * Wall-clock milliseconds; both give-up timers count from here or from lostSince.
         */
        long started;
        /**
         * When the reception was first lost from sight (0 while he is seen).
         */
        long lostSince;
        /**
         * The point the man was last holding, for the motion test.
         */
        net.minecraft.world.phys.Vec3 aim;
        /**
         * Set once and never cleared, so the receiver gets at most one waiting notice per march:
         * other world or army cap, whichever comes first.
         */
        boolean toldWaiting;

        /**
         * The age is stored instead of the start time, so time the server is down does not count.
         * Example: saved at age 300,000 ms, the march has 900,000 ms left of GIVE_UP_MS after the
         * load. The max(0, …) keeps a clock set back from storing a negative age.
         */
        CompoundTag save(java.util.UUID man, long now) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("man", man);
            t.m_128362_("from", from);
            t.m_128362_("to", to);
            t.m_128359_("fromName", fromName);
            t.m_128359_("toName", toName);
            t.m_128356_("age", Math.max(0, now - started));
            if (aim != null) {
                t.m_128347_("ax", aim.f_82479_);
                t.m_128347_("ay", aim.f_82480_);
                t.m_128347_("az", aim.f_82481_);
            }
            return t;
        }

        /**
         * Returns null if the man, giver or receiver is missing; callers must skip it. lostSince
         * and toldWaiting are not stored, so they start again at 0 and false.
         */
        static March load(CompoundTag t, long now) {
            if (!t.m_128403_("man") || !t.m_128403_("from") || !t.m_128403_("to")) return null;
            March m = new March();
            m.from = t.m_128342_("from");
            m.to = t.m_128342_("to");
            m.fromName = t.m_128461_("fromName");
            m.toName = t.m_128461_("toName");
            m.started = now - t.m_128454_("age");
            if (t.m_128441_("ax")) m.aim = new net.minecraft.world.phys.Vec3(
                    t.m_128459_("ax"), t.m_128459_("ay"), t.m_128459_("az"));
            return m;
        }
    }

    /**
     * Sends one man, or his whole company, walking to another member of the realm. Returns the message for the giver.
     */
    public static String start(ServerPlayer p, CompoundTag args) {
        net.minecraft.server.MinecraftServer server = p.f_8924_;
        if (!args.m_128403_("to"))
            return "\u00a7cChoose who receives them.";
        java.util.UUID to = args.m_128342_("to");
        ServerPlayer target = server.m_6846_().m_11259_(to);
        if (target == null)
            return "\u00a7cThey are not online.";
        if (to.equals(p.m_20148_()))
            return "\u00a7cThey are already yours.";
        com.draroza.core.RealmState st = com.draroza.core.RealmState.get(server);
        String mine = st.playerRealm.get(p.m_20148_());
        // A giver with no realm is always refused, even when the receiver also has none.
        if (mine == null || !mine.equals(st.playerRealm.get(to)))
            return "\u00a7cYou may give men only to a member of your own realm.";
        // The man is looked up by entity id in the giver's own level only.
        Entity e = p.m_284548_().m_6815_(args.m_128451_("id"));
        if (!(e instanceof AbstractRecruitEntity man)
                || !p.m_20148_().equals(man.getOwnerUUID()))
            return "\u00a7cHe is not yours to give.";
        // Both players' levels are compared by reference first, so a receiver in another dimension
        // is refused before any distance is measured.
        if (target.m_9236_() != p.m_9236_()
                || target.m_20270_(man) > REACH)
            return "\u00a7c" + target.m_36316_().getName() + " must be within "
                    + (int) REACH + " blocks of him: men cannot march across the world alone.";
        // A reception already at his army cap takes no more.
        String refused = com.draroza.recruits.ArmyCap.transferRefusal(target);
        if (refused != null) return "\u00a7c" + refused;
        // A company transfer needs the clicked man to have a group; otherwise only he goes.
        boolean company = args.m_128471_("company") && man.getGroup() != null;
        java.util.List<AbstractRecruitEntity> men = new java.util.ArrayList<>();
        if (company) men.addAll(Orders.own(p, man.getGroup(), 96));
        // Makes sure the clicked man is in the list even if the company lookup missed him.
        if (!men.contains(man)) men.add(man);
        int kept = men.size();
        // Men lent by a camp or riding something stay behind. kept holds the size before removal;
        // subtracting the size after gives how many stayed.
        men.removeIf(r -> r.getPersistentData().m_128441_(com.draroza.camps.Camps.TAG_CAMP) || r.m_20159_());
        // When nobody is left, the message reflects only the clicked man's reason, even for a
        // company.
        if (men.isEmpty())
            return man.m_20159_()
                    ? "\u00a7cHe is working an engine: take him off it first."
                    : "\u00a7cHe is lent by a camp; he is not yours to give.";
        kept -= men.size();
        java.util.Set<java.util.UUID> ids = new java.util.HashSet<>();
        for (AbstractRecruitEntity r : men) ids.add(r.m_20148_());
        CommandState cs = CommandState.get(server);
        // The men are released from command before the formation is stopped or the group is
        // cleared.
        CommandService.release(server, cs, ids);
        if (company) Orders.stopFormationFollow(p, java.util.List.of(man.getGroup()));
        else man.setGroupUUID(null);
        long now = System.currentTimeMillis();
        for (AbstractRecruitEntity r : men) {
            March m = new March();
            m.from = p.m_20148_();
            m.fromName = p.m_36316_().getName();
            m.to = to;
            m.toName = target.m_36316_().getName();
            m.started = now;
            // One march per man, all keyed by his UUID and sharing the same start time.
            cs.marches.put(r.m_20148_(), m);
            Orders.untag(r);
            aim(r, m, target.m_20182_());
        }
        // Marks the command state to be saved so the new marches persist.
        cs.m_77762_();
        int n = men.size();
        target.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a76" + p.m_36316_().getName() + " sends you " + n
                        + (n == 1 ? " man" : " men") + ". \u00a77They are on their way to you on foot; "
                        + "they are yours when they reach you."));
        return "\u00a7a" + n + (n == 1 ? " man marches" : " men march") + " to "
                + target.m_36316_().getName() + ". \u00a77They are yours until they reach him; "
                + "any order of yours calls it off."
                + (kept > 0 ? " \u00a78(" + kept + " stay: lent by a camp, or working an engine.)" : "");
    }

    /**
     * Name of the player the man is marching to, or empty if he is not marching.
     */
    public static String marchingTo(net.minecraft.server.MinecraftServer server,
                                    java.util.UUID man) {
        March m = CommandState.get(server).marches.get(man);
        return m == null ? "" : m.toName;
    }

    /**
     * Keeps the marches walking. Runs once a second: re-aims a man at the reception, hands him over when he arrives,
     * and calls the march off when it can no longer end.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ++tick is only reached on END phases, so the counter counts end ticks; every 20th one is
        // once a second at 20 ticks per second.
        if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0)
            return;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return;
        CommandState cs = CommandState.get(server);
        java.util.Map<java.util.UUID, March> marches = cs.marches;
        if (marches.isEmpty())
            return;
        long now = System.currentTimeMillis();
        com.draroza.core.RealmState st = com.draroza.core.RealmState.get(server);
        // Iterates over a copy because the loop, callOff and arrive all remove entries from the
        // map.
        for (java.util.Map.Entry<java.util.UUID, March> e : new java.util.ArrayList<>(
                marches.entrySet())) {
            java.util.UUID id = e.getKey();
            March m = e.getValue();
            AbstractRecruitEntity r = null;
            // The man may stand in any loaded level.
            for (net.minecraft.server.level.ServerLevel level : server.m_129785_()) {
                r = Orders.find(level, id);
                if (r != null) break;
            }
            // An unloaded man is kept until GIVE_UP_MS (20 minutes) passes, then dropped with word
            // to both players.
            if (r == null) {
                if (now - m.started > GIVE_UP_MS) {
                    marches.remove(id);
                    tell(server, m, "\u00a76A man sent to " + m.toName
                            + " never arrived. \u00a77He waits where the march left him.");
                }
                continue;
            }
            // A dead man, or one no longer the shipper's, is dropped silently.
            if (!r.m_6084_() || !m.from.equals(r.getOwnerUUID())) {
                marches.remove(id);
                continue;
            }
            // Follow state 3 at the march's own hold point means he is still marching; anything else is a new order.
            if (r.getFollowState() != 3
                    || (m.aim != null && r.getHoldPos() != null
                    && r.getHoldPos().m_82557_(m.aim) > 1.0)) {
                // A hold point more than 1 block from the aim (squared distance over 1.0) counts
                // as another order; with no aim stored, follow state 3 alone is enough.
                marches.remove(id);
                tell(server, m, "\u00a76The march to " + m.toName + " is off: "
                        + r.m_7755_().getString() + " was given another order.");
                continue;
            }
            // The march ends when the two are no longer of one realm, or when it has lasted too long.
            ServerPlayer target = server.m_6846_().m_11259_(m.to);
            String realm = st.playerRealm.get(m.from);
            if (realm == null
                    || !realm.equals(st.playerRealm.get(m.to))
                    || now - m.started > GIVE_UP_MS) {
                // A realm check failing takes priority in the message; the timeout text is used
                // only when both are still of one realm.
                callOff(server, r, m,
                        realm != null && realm.equals(
                                st.playerRealm.get(m.to))
                                ? "they never reached " + m.toName
                                : m.toName + " is no longer of your realm");
                continue;
            }
            // Only an offline receiver runs the OFFLINE_MS clock; one in another world keeps the
            // man waiting until GIVE_UP_MS.
            if (target == null || target.m_9236_() != r.m_9236_()) {
                // The reception is offline or in another world: the man holds where he is.
                if (m.lostSince == 0) m.lostSince = now;
                // He is re-held at his own spot only if he has no aim or has drifted more than 2
                // blocks from it (squared distance over 4).
                if (m.aim == null
                        || r.m_20182_().m_82557_(m.aim) > 4)
                    aim(r, m, r.m_20182_());
                if (!m.toldWaiting && target != null) {
                    m.toldWaiting = true;
                    target.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                            "§7Men sent to you by " + m.fromName
                                    + " wait in another world."));
                }
                // lostSince is not reset while the receiver stays unseen, so time spent in another
                // world counts toward the 5 offline minutes.
                if (target == null && now - m.lostSince > OFFLINE_MS)
                    callOff(server, r, m,
                            m.toName + " is gone");
                continue;
            }
            // Seen again: the offline clock restarts from zero next time he is lost.
            m.lostSince = 0;
            // Re-aimed at the receiver's current position each second, so the man follows him as
            // he moves.
            if (r.m_20270_(target) > ARRIVE) {
                aim(r, m, target.m_20182_());
                continue;
            }
            arrive(server, r, m, target);
        }
        // Marked dirty every second while any march exists, since aims and lostSince change.
        cs.m_77762_();
    }

    /**
     * Hands the man over to the reception and tells the shipper he arrived.
     */
    private static void arrive(net.minecraft.server.MinecraftServer server,
                               AbstractRecruitEntity r, March m, ServerPlayer target) {
        // The cap is checked again on arrival; a refused man waits by the reception.
        String refused = com.draroza.recruits.ArmyCap.transferRefusal(target);
        if (refused != null) {
            aim(r, m, r.m_20182_());
            if (!m.toldWaiting) {
                m.toldWaiting = true;
                target.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                        "§c" + refused + " §7" + r.m_7755_().getString()
                                + " waits by you."));
            }
            return;
        }
        // Removed before the owner changes, so a refused transfer below is not retried.
        CommandState.get(server).marches.remove(r.m_20148_());
        r.assignToPlayer(target.m_20148_(), null);
        // When the new assignment does not take, the man goes back to the giver and holds where he
        // stands.
        if (!r.getIsOwned()) {
            r.assignToPlayer(m.from, null);
            Orders.hold(r, r.m_20182_());
            tell(server, m, "§cThe heralds refused the transfer of "
                    + r.m_7755_().getString() + "; he stays with " + m.fromName + ".");
            return;
        }
        r.clearUpkeepPos();
        r.clearUpkeepEntity();
        // The man follows his new owner.
        r.setFollowState(1);
        target.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                "§a" + r.m_7755_().getString() + " has joined you, sent by "
                        + m.fromName + "."));
        ServerPlayer from = server.m_6846_().m_11259_(m.from);
        if (from != null)
            from.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "§7" + r.m_7755_().getString() + " has reached "
                            + m.toName + "."));
    }

    private static void tell(net.minecraft.server.MinecraftServer server, March m,
                             String line) {
        // Tells both giver and receiver, whichever is online.
        for (java.util.UUID u : new java.util.UUID[]{m.from, m.to}) {
            ServerPlayer sp = server.m_6846_().m_11259_(u);
            if (sp != null) sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(line));
        }
    }

    /**
     * Counts server END ticks only; used to run the march loop once a second.
     */
    private static int tick;

    /**
     * Orders the man to hold at a point and remembers the aim, for the motion test.
     */
    private static void aim(AbstractRecruitEntity r, March m,
                            net.minecraft.world.phys.Vec3 at) {
        // The stored aim is the hold point the tick compares against to spot a new order.
        Orders.hold(r, at);
        m.aim = at;
    }

    /**
     * Ends the march: the man holds where he stands and the shipper, if online, is told why.
     */
    private static void callOff(net.minecraft.server.MinecraftServer server,
                                AbstractRecruitEntity r, March m, String why) {
        // Only the giver is told, not the receiver.
        CommandState.get(server).marches.remove(r.m_20148_());
        Orders.hold(r, r.m_20182_());
        ServerPlayer from = server.m_6846_().m_11259_(m.from);
        if (from != null)
            from.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "§6The march is off: " + why + ". §7" + r.m_7755_().getString()
                            + " holds where he stands."));
    }
}
