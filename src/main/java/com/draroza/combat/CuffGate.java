package com.draroza.combat;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.Wars;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * War's capture layer: PvP handcuffing plus the ransom economy.
 *
 * <h3>Cuffing (PvP)</h3>
 * A player may only be cuffed when BOTH defeat conditions hold (or the victim has used
 * {@code /surrender}): the would-be captor is at or above {@value #CUFFER_HP_PCT} health,
 * the target is at or below {@value #TARGET_HP_PCT}, and more than
 * {@value #COMBAT_COOLDOWN_MS} ms have passed since the pair last traded damage.
 * Cuffing a member of a realm at war with the captor's opens a ransom: captor and
 * captive both get a CAPTIVE cue, and both realms are told the price.
 *
 * <h3>Ransom ledger</h3>
 * A member of the captive's realm pays with {@code /ransom pay <captor>} in
 * {@link Coins gold}. Paying takes the coin, hands it to the captor, frees the
 * captive's irons when possible, and announces it to the captive's realm.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CuffGate {
    private CuffGate() {}

    // ---------------- Tunables ----------------
    private static final float CUFFER_HP_PCT = 0.60f;
    private static final float TARGET_HP_PCT = 0.30f;
    private static final long COMBAT_COOLDOWN_MS = 10_000L;
    private static final long SURRENDER_WINDOW_MS = 7_000L;
    private static final double SURRENDER_ALERT_RADIUS = 24.0;

    /** Gold price of a new war ransom: base + captive-realm tier bonus + rank bonus. */
    private static int ransomPrice(RealmState state, Realm captiveRealm, UUID captive) {
        int price = DrarozaConfig.RANSOM_BASE_GOLD;
        if (captiveRealm == null) return price;
        String tier = captiveRealm.capital == null ? "none" : captiveRealm.capital.tier;
        price += DrarozaConfig.ransomTierBonus(tier);
        if (captive.equals(captiveRealm.monarchUuid) || captive.equals(captiveRealm.coMonarchUuid)) {
            price += DrarozaConfig.RANSOM_MONARCH_BONUS;
        } else {
            Member m = captiveRealm.members.get(captive);
            if (m != null && !m.roles.isEmpty()) price += DrarozaConfig.RANSOM_OFFICER_BONUS;
        }
        return price;
    }

    /** Recognized cuff item ids (registry names). */
    private static final Set<String> CUFF_ITEMS = Set.of(
            "cuffed:handcuffs", "cuffed:fuzzy_handcuffs",
            "cuffed:shackles", "cuffed:legcuffs", "cuffed:leg_shackles");

    // ---------------- State ----------------
    /** PvP recency: pair key → last combat damage time. */
    private static final Map<String, Long> PVP = new HashMap<>();
    /** Active surrenders: victim uuid → expiry ms. */
    private static final Map<UUID, Long> SURRENDERED = new HashMap<>();
    /** Open war ransoms: captive uuid → ransom record. Cached from {@link RealmState}. */
    private static final Map<UUID, Ransom> RANSOMS = new HashMap<>();
    private static boolean loaded = false;
    /** The {@link RealmState} the cache was last loaded from. */
    private static RealmState loadedFor = null;

    /** One open war ransom. */
    public record Ransom(UUID captive, String captiveName, String captiveRealm,
                         UUID captor, String captorName, String captorRealm, int priceGold) {}

    private static String encode(Ransom r) {
        return String.join("\u0001", r.captiveName(), r.captiveRealm(),
                r.captor().toString(), r.captorName(), r.captorRealm(),
                Integer.toString(r.priceGold()));
    }

    private static Ransom decode(String captive, String v) {
        String[] p = v.split("\u0001", -1);
        if (p.length < 6) return null;
        try {
            return new Ransom(UUID.fromString(captive), p[0], p[1],
                    UUID.fromString(p[2]), p[3], p[4], Integer.parseInt(p[5]));
        } catch (Exception ex) { return null; }
    }

    /** Lazily pull ransoms + surrenders out of {@link RealmState} on first use. */
    private static void ensureLoaded(RealmState state) {
        if (loaded && loadedFor == state) return;
        if (loaded) RANSOMS.clear();
        loaded = true;
        loadedFor = state;
        for (var e : state.ransoms.entrySet()) {
            Ransom r = decode(e.getKey(), e.getValue());
            if (r != null) RANSOMS.put(r.captive(), r);
        }
        // Drop expired surrenders, then restore the rest.
        long now = System.currentTimeMillis();
        state.irons.values().removeIf(until -> until <= now);
        for (var e : state.irons.entrySet()) {
            try { SURRENDERED.merge(UUID.fromString(e.getKey()), e.getValue(), Math::max); }
            catch (IllegalArgumentException ignored) { }
        }
    }

    private static void persist(RealmState state) {
        state.ransoms.clear();
        for (Ransom r : RANSOMS.values()) state.ransoms.put(r.captive().toString(), encode(r));
        state.m_77762_();
    }

    /**
     * Read-only view of the open war-ransom ledger. Loads it from {@link RealmState}
     * first so it's accurate even before any cuffing this session.
     */
    public static Collection<Ransom> ransoms() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) ensureLoaded(RealmState.get(server));
        return Collections.unmodifiableCollection(RANSOMS.values());
    }

    // ---------------- Combat tracking ----------------
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (attacker == victim) return;
        PVP.put(pairKey(attacker.m_20148_(), victim.m_20148_()), System.currentTimeMillis());
    }

    // ---------------- Cuffing ----------------
    @SubscribeEvent
    public static void onCuff(PlayerInteractEvent.EntityInteract event) {
        Player cuffer = event.getEntity();
        if (!(cuffer instanceof ServerPlayer cufferPlayer) || cuffer.m_7500_()) return;
        if (!(event.getTarget() instanceof ServerPlayer target)) return;

        ItemStack held = event.getItemStack();
        if (held.m_41619_()) return;
        String id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();
        if (!CUFF_ITEMS.contains(id)) return;

        long now = System.currentTimeMillis();
        ensureLoaded(RealmState.get(cufferPlayer.f_8924_));

        boolean surrendered = SURRENDERED.getOrDefault(target.m_20148_(), 0L) > now;
        boolean hpOk = surrendered || (hpPct(cufferPlayer) >= CUFFER_HP_PCT && hpPct(target) <= TARGET_HP_PCT);
        long lastBlow = PVP.getOrDefault(
                pairKey(cufferPlayer.m_20148_(), target.m_20148_()), 0L);
        boolean calm = surrendered || (now - lastBlow) > COMBAT_COOLDOWN_MS;
        if (!hpOk || !calm) {
            event.setCanceled(true);
            cufferPlayer.m_5661_(Component.m_237113_(!hpOk
                    ? "\u00A7cYou may only cuff a BEATEN foe \u2014 they must be under 30% health and you above 60% \u2014 or one who has \u00A7f/surrender\u00A7c'd."
                    : "\u00A7cToo soon \u2014 the fight must have been over for 10s before you can clap them in irons."), true);
            return;
        }

        RealmState state = RealmState.get(cufferPlayer.f_8924_);
        Realm mine = state.realmOf(cufferPlayer.m_20148_());
        Realm theirs = state.realmOf(target.m_20148_());
        if (mine == null || theirs == null || mine.id.equals(theirs.id)) return; // friendly cuffing is allowed
        if (Wars.activeBetween(state, mine.id, theirs.id) == null) return;       // no war, no ransom

        Ransom ransom = new Ransom(target.m_20148_(), target.m_36316_().getName(), theirs.id,
                cufferPlayer.m_20148_(), cufferPlayer.m_36316_().getName(), mine.id,
                ransomPrice(state, theirs, target.m_20148_()));
        ensureLoaded(state);
        RANSOMS.put(target.m_20148_(), ransom);
        persist(state);
        // Realm-wide combat proclamation to the captive's realm.
        broadcastRealm(cufferPlayer.f_8924_, state, theirs.id,
                "\u00A74\u00A7l\u26D3 CAPTURED! \u00A7r\u00A7e" + ransom.captorName() + "\u00A7c has taken \u00A7e"
                + ransom.captiveName() + "\u00A7c prisoner. Ransom them for \u00A76"
                + ransom.priceGold() + " gold\u00A7c: \u00A7f/ransom pay " + ransom.captorName());
        Cues.toUuids(Cues.Cue.CAPTIVE, cufferPlayer.m_20148_(), target.m_20148_());
        broadcastRealm(cufferPlayer.f_8924_, state, mine.id,
                "\u00A76\u26D3 \u00A7e" + ransom.captorName() + "\u00A76 captured \u00A7e" + ransom.captiveName()
                + "\u00A76 \u2014 hold them for ransom (\u00A7f" + ransom.priceGold() + " gold\u00A76).");
        Draroza.LOGGER.info("[Draroza] war capture: {} took {} prisoner.",
                ransom.captorName(), ransom.captiveName());
    }

    /**
     * Involuntary surrender: opens the same cuff window as {@code /surrender} for
     * {@code durationMs}, persisted so it survives a restart.
     */
    public static void forceSurrender(MinecraftServer server, UUID uuid,
                                      long durationMs, String reason) {
        RealmState state = RealmState.get(server);
        ensureLoaded(state);
        long until = System.currentTimeMillis() + durationMs;
        SURRENDERED.merge(uuid, until, Math::max);
        state.irons.merge(uuid.toString(), until, Math::max);
        state.m_77762_();
        ServerPlayer p =
                server.m_6846_().m_11259_(uuid);
        if (p != null) {
            p.m_213846_(Component.m_237113_("\u00A7c\u26D3 " + reason
                    + " \u2014 anyone may clap you in irons for the next "
                    + Math.max(1, Math.round(durationMs / 3_600_000f)) + " hour(s)."));
        }
    }

    // ---------------- Surrender + ransom commands ----------------
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("surrender").executes(CuffGate::surrender));
        event.getDispatcher().register(Commands.m_82127_("ransom")
                .then(Commands.m_82127_("list").executes(CuffGate::ransomList))
                .then(Commands.m_82127_("pay")
                        .then(Commands.m_82129_("captor", StringArgumentType.word())
                                .executes(CuffGate::ransomPay))));
    }

    private static int surrender(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) return 0;
        SURRENDERED.put(p.m_20148_(), System.currentTimeMillis() + SURRENDER_WINDOW_MS);
        p.m_213846_(Component.m_237113_("\u00A7e\u2691 You have SURRENDERED. Anyone may cuff you for the next 7s."));
        String name = p.m_36316_().getName();
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            if (o == p || !o.m_9236_().equals(p.m_9236_())) continue;
            if (o.m_20280_(p) <= SURRENDER_ALERT_RADIUS * SURRENDER_ALERT_RADIUS) {
                o.m_213846_(Component.m_237113_("\u00A7e\u2691 \u00A7f" + name + "\u00A7e has surrendered \u2014 they can be cuffed!"));
            }
        }
        return 1;
    }

    private static int ransomList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        RealmState state = RealmState.get(src.m_81377_());
        Realm mine = state.realmOf(p.m_20148_());
        if (mine == null) {
            src.m_81352_(Component.m_237113_("\u00A7cYou are not in a realm."));
            return 0;
        }
        ensureLoaded(state);
        boolean any = false;
        for (Ransom r : RANSOMS.values()) {
            if (!mine.id.equals(r.captiveRealm())) continue;
            any = true;
            src.m_288197_(() -> Component.m_237113_("\u00A76\u26D3 \u00A7e" + r.captiveName()
                    + "\u00A77 held by \u00A7e" + r.captorName()
                    + "\u00A77 \u2014 \u00A76" + r.priceGold() + " gold\u00A77 \u00B7 \u00A7f/ransom pay " + r.captorName()), false);
        }
        if (!any) src.m_288197_(() -> Component.m_237113_("\u00A77None of your people are held for ransom."), false);
        return 1;
    }

    private static int ransomPay(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer payer = src.m_230896_();
        if (payer == null) return 0;
        RealmState state = RealmState.get(src.m_81377_());
        Realm mine = state.realmOf(payer.m_20148_());
        if (mine == null) {
            src.m_81352_(Component.m_237113_("\u00A7cYou are not in a realm."));
            return 0;
        }
        String captorName = StringArgumentType.getString(ctx, "captor");
        ensureLoaded(state);
        Ransom rec = null;
        for (Ransom r : RANSOMS.values()) {
            if (r.captorName().equalsIgnoreCase(captorName) && mine.id.equals(r.captiveRealm())) { rec = r; break; }
        }
        if (rec == null) {
            src.m_81352_(Component.m_237113_("\u00A7cNo ransom is held by \u00A7e" + captorName + "\u00A7c against your realm."));
            return 0;
        }
        final Ransom found = rec;
        ServerPlayer captor = src.m_81377_().m_6846_().m_11259_(found.captor());
        if (captor == null) {
            src.m_81352_(Component.m_237113_("\u00A7c" + found.captorName() + " is offline \u2014 try again when they return."));
            return 0;
        }
        // Verify the captive is still actually restrained.
        ServerPlayer held = src.m_81377_().m_6846_().m_11259_(found.captive());
        if (held != null && Restraints.loaded() && !Restraints.isRestrained(held)) {
            RANSOMS.remove(found.captive());
            persist(state);
            src.m_81352_(Component.m_237113_("\u00A7e" + found.captiveName()
                    + "\u00A7c already walks free \u2014 that ransom is void."));
            return 0;
        }
        int price = Coins.valueOf(found.priceGold(), "gold");
        if (Coins.purse(payer) < price) {
            src.m_81352_(Component.m_237113_("\u00A7cYou need \u00A76" + found.priceGold()
                    + " gold\u00A7c to pay this ransom."));
            return 0;
        }
        if (!Coins.take(payer, price)) {
            src.m_81352_(Component.m_237113_("\u00A7cPayment failed \u2014 your coin is unchanged."));
            return 0;
        }
        // Settle: open their irons, pay the captor, proclaim.
        RANSOMS.remove(found.captive());
        persist(state);
        Coins.give(captor, price);
        Cues.play(payer, Cues.Cue.COIN);
        Cues.play(captor, Cues.Cue.COIN);
        // COMPAT: Cuffed core key open (see Restraints).
        ServerPlayer freed = src.m_81377_().m_6846_().m_11259_(found.captive());
        boolean released = freed != null && Restraints.free(freed);
        captor.m_213846_(Component.m_237113_("\u00A76\u26D3 You have been paid \u00A76" + found.priceGold()
                + " gold\u00A76 ransom for \u00A7e" + found.captiveName()
                + (released ? "\u00A76 \u2014 their irons have been struck off." : "\u00A76 \u2014 free them now (handcuffs key).")));
        src.m_288197_(() -> Component.m_237113_("\u00A7a\u26D3 Ransom of \u00A76" + found.priceGold()
                + " gold\u00A7a paid to \u00A7e" + found.captorName()
                + "\u00A7a for \u00A7e" + found.captiveName()
                + (released ? "\u00A7a. They walk free." : "\u00A7a. They must now free them.")), false);
        if (freed != null && released) {
            freed.m_213846_(Component.m_237113_("\u00A7a\u26D3 Your ransom has been paid. You are free."));
        }
        broadcastRealm(src.m_81377_(), state, found.captiveRealm(), "\u00A7a\u26D3 \u00A7e" + found.captiveName()
                + "\u00A7a's ransom has been paid.");
        return 1;
    }

    // ---------------- Helpers ----------------
    private static float hpPct(ServerPlayer p) {
        float max = p.m_21233_();
        return max <= 0 ? 1f : p.m_21223_() / max;
    }

    private static String pairKey(UUID a, UUID b) {
        String sa = a.toString(), sb = b.toString();
        return sa.compareTo(sb) < 0 ? sa + "|" + sb : sb + "|" + sa;
    }

    private static void broadcastRealm(MinecraftServer server, RealmState state,
                                       String realmId, String msg) {
        Realm r = state.realm(realmId);
        if (r == null) return;
        for (UUID u : r.members.keySet()) {
            ServerPlayer s = server.m_6846_().m_11259_(u);
            if (s != null) s.m_213846_(Component.m_237113_(msg));
        }
    }
}
