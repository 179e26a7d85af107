package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Diet loop for owned recruits.
 *
 * <ul>
 *   <li>Each recruit holds a diet score (0..100, stored as {@code wsDiet}). While supplied and
 *       not hungry it drifts toward a target set by the number of distinct food items it
 *       carries; carrying bad food pulls it down. Unfed, it decays.
 *   <li>A max-health bonus is derived from the score: 50 gives nothing, 100 gives
 *       {@link #HP_MAX}, 0 gives {@link #HP_MIN}.
 *   <li>A low score adds Weakness; bad food adds Hunger, and Poison when the score is very low.
 * </ul>
 *
 * Runs server-side every {@link #PASS_TICKS}.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecruitDiet {
    private RecruitDiet() {}

    /**
     * A fixed id lets each pass find and remove its own modifier before adding the new one.
     */
    private static final UUID MOD_UUID = UUID.fromString("7b9d3c11-51b2-4c6e-9d2a-5e1f0a7c4d88");
    private static final String TAG_DIET = "wsDiet";                 // 0..100 diet_score

    /** Score→HP bonus range. */
    private static final float HP_MAX = 10f;          // well-fed
    private static final float HP_MIN = -3f;          // empty
    /** Score-units per pass when full or empty. */
    private static final float DRIFT = 2.5f;
    /** Ticks between diet passes. */
    private static final int PASS_TICKS = 200;       // 10 s

    /** Target diet score, indexed by the number of distinct food items carried (capped at the last entry). */
    private static final float[] VARIETY_TARGET = {
        30f,
        48f,
        62f,
        76f,
        88f,
        100f,
    };
    /** Just-enough hunger threshold to consider the soldier "fed this pass". */
    private static final int HUNGER_FLOOR = 22;
    /** Score lost per fed pass while bad food is carried. */
    private static final float BAD_ITEM_HIT = 6f;
    /** Score under which the soldier gets Weakness. */
    private static final float WEAK_BELOW = 34f;

    /** Items that count as actively bad food. */
    private static final Set<String> BAD_FOOD = Set.of(
        "minecraft:poisonous_potato", "minecraft:spider_eye",
        "minecraft:pufferfish", "minecraft:rotten_flesh");

    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % PASS_TICKS != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                // Unowned recruits are never scored and keep whatever modifier they last had.
                if (e instanceof AbstractRecruitEntity r && r.getOwnerUUID() != null) feed(r);
            }
        }
    }

    private static void feed(AbstractRecruitEntity r) {
        CompoundTag pd = r.getPersistentData();
        // With no stored score the recruit starts at the neutral 50, which gives no HP bonus.
        float score = pd.m_128441_(TAG_DIET) ? pd.m_128457_(TAG_DIET) : 50f;

        Larder larder = readLarder(r);
        boolean supplied = RecruitSupply.supplied(r);
        // The report is sent on every pass, whether or not the recruit ends up fed.
        RecruitSupply.report(r, supplied);
        // Fed needs both supply and hunger strictly above 22; a hunger of exactly 22 counts as
        // unfed.
        boolean fed = supplied && hunger(r) > HUNGER_FLOOR;

        // Drive the score toward the variety target while fed; a bad larder also pulls it down.
        // Unfed, the score decays.
        float target = VARIETY_TARGET[Math.min(larder.variety, VARIETY_TARGET.length - 1)];
        // The variety index is capped. 0 foods gives a target of 30, and 7 distinct foods uses the
        // last entry, 100.
        if (fed) {
            // The score moves at most DRIFT per pass and never overshoots: 47 toward 48 becomes
            // 48.
            if (score < target) score = Math.min(target, score + DRIFT);
            else if (score > target) score = Math.max(target, score - DRIFT);
            // The penalty comes after the drift, so it can push below the target. At a target of
            // 62 with bad food, each pass nets +2.5 then -6.
            if (larder.bad) score -= BAD_ITEM_HIT;
        } else {
            // From 50, an unfed recruit reaches 0 after 20 passes, about 200 s.
            score -= DRIFT;          // unfed: keep eroding even toward 0 (the weak-trooper floor)
        }
        score = Math.max(0f, Math.min(100f, score));
        pd.m_128350_(TAG_DIET, score);

        // Derive health bonus linearly from the score: 50 → 0, full → +HP_MAX, empty → HP_MIN.
        float hpDelta = score >= 50f
                ? (score - 50f) * (HP_MAX / 50f)
                : (score - 50f) * (-HP_MIN / 50f);
        // Worked examples: a score of 75 gives (25)·0.2 = +5, and a score of 20 gives (-30)·0.06 =
        // -1.8.
        hpDelta = Math.max(HP_MIN, Math.min(HP_MAX, hpDelta));
        applyHealthBonus(r, hpDelta);

        // Light effect hints so the soldier SHOWS the state; not load-bearing for the number.
        if (score < WEAK_BELOW) r.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 260, 0));
        if (larder.bad) {
            r.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 0));
            // Poison needs both bad food and a score below 20.
            if (score < 20f) r.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
        }
    }

    /** A snapshot of what's in the soldier's food supply right now: how many distinct food items
     *  it carries (drives the feed target via {@link #VARIETY_TARGET}) and whether any of it
     *  is bad food (the {@link #BAD_ITEM_HIT} score tug). */
    private record Larder(int variety, boolean bad) {}

    /** Scan a bounded slice of the soldier's Recruits inventory: count distinct {@code :food/}-namespaced items
     *  (= the soldier's actual food variety) and flag any bad entry. Read-only. */
    private static Larder readLarder(AbstractRecruitEntity r) {
        Set<String> seen = new HashSet<>();
        boolean bad = false;
        try {
            SimpleContainer inv = r.getInventory();
            if (inv == null) return new Larder(0, false);
            // At most 256 slots are scanned, and a negative size is treated as 0.
            for (int i = 0, n = Math.min(256, Math.max(0, inv.m_6643_())); i < n; i++) {
                ItemStack s = inv.m_8020_(i);
                if (s == null || s.m_41619_()) continue;
                String id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString();
                if (BAD_FOOD.contains(id)) bad = true;
                else if (id.contains(":food/")) seen.add(id);
            }
        } catch (Throwable ignored) {}
        // Copies of one item count once. If the scan throws, the counts gathered so far are
        // returned.
        return new Larder(seen.size(), bad);
    }

    /** Recruit hunger level; 60 if it can't be read. */
    private static int hunger(AbstractRecruitEntity r) {
        try {
            return (int) r.getHunger();
        } catch (Throwable t) {
            // The fallback 60 is above HUNGER_FLOOR, so a supplied recruit whose hunger can't be
            // read counts as fed.
            return 60;
        }
    }

    private static void applyHealthBonus(AbstractRecruitEntity r, float bonus) {
        AttributeInstance inst = r.m_21051_(Attributes.f_22276_);
        if (inst == null) return;
        // The previous pass's modifier is dropped first, so the bonus is replaced rather than
        // stacked.
        if (inst.m_22111_(MOD_UUID) != null) inst.m_22120_(MOD_UUID);
        // Near-zero bonuses, such as a score of exactly 50, leave no modifier at all.
        if (Math.abs(bonus) > 0.05f) {
            inst.m_22118_(new AttributeModifier(MOD_UUID, "wsdiet", bonus, AttributeModifier.Operation.ADDITION));
        }
        // When a smaller bonus lowers the cap, current health is pulled down to it.
        if (r.m_21223_() > r.m_21233_()) r.m_21153_(r.m_21233_());
    }
}
