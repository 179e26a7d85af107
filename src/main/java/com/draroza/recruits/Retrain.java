/*
 * Changes a recruit's trade by saving his data, loading it into a new entity of the type for the
 * wanted trade, then discarding the old body and spawning the new one. The why method runs every
 * precondition in order and returns the first refusal, and retrain calls it before doing anything.
 * Item tests (isBow, isCrossbow, isShield, isMelee) decide both whether a recruit has the needed
 * weapon and how arm shifts gear between hand, offhand and pack. Two static maps are shared across
 * calls: SWAPPING holds ids only during the swap, and LAST holds each recruit's last successful
 * retrain time for the cooldown.
 */
package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.Tags;

/** Retrains a recruit into another trade (footman, shieldman, bowman, crossbowman), keeping the man and changing the body.
 *
 *  <p>The old recruit's saved data is loaded into a new entity of the matching type, the old body is discarded and the new one spawned,
 *  all inside one call. While that happens the recruit's id is held in {@code SWAPPING}, readable through {@link #swapping(UUID)}.</p>
 */
public final class Retrain {
    private Retrain() {}

    /**
     * word is the trade noun used in player messages; defaultName is matched against a recruit's
     * current name so an unrenamed recruit gets his new trade's name.
     */
    public enum Kind {
        FOOT("footman", "Recruit"),
        SHIELD("shieldman", "Shieldman"),
        BOW("bowman", "Bowman"),
        CROSSBOW("crossbowman", "Crossbowman");

        public final String word;
        public final String defaultName;

        Kind(String word, String defaultName) {
            this.word = word;
            this.defaultName = defaultName;
        }

        /**
         * Matches the constant name case-insensitively, not the word: "bow" gives BOW, while
         * "bowman" finds nothing and returns null.
         */
        public static Kind of(String s) {
            for (Kind k : values()) {
                if (k.name().equalsIgnoreCase(s)) return k;
            }
            return null;
        }
    }

    /** Recruits whose body is being replaced right now. */
    private static final Set<UUID> SWAPPING = new HashSet<>();
    /**
     * Milliseconds of each recruit's last successful retrain, keyed by his id; only retrain writes
     * it.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Five seconds: a recruit retrained at time t is refused by why until t + 5000 ms.
     */
    private static final long COOLDOWN_MS = 5000L;

    public static boolean swapping(UUID id) {
        return SWAPPING.contains(id);
    }

    /**
     * Horsemen read as shieldmen and nomads as bowmen; any other recruit type has no trade and
     * returns null, which why turns into a refusal.
     */
    public static Kind kindOf(AbstractRecruitEntity r) {
        EntityType<?> t = r.m_6095_();
        if (t == ModEntityTypes.RECRUIT.get()) return Kind.FOOT;
        if (t == ModEntityTypes.RECRUIT_SHIELDMAN.get() || t == ModEntityTypes.HORSEMAN.get()) return Kind.SHIELD;
        if (t == ModEntityTypes.BOWMAN.get() || t == ModEntityTypes.NOMAD.get()) return Kind.BOW;
        if (t == ModEntityTypes.CROSSBOWMAN.get()) return Kind.CROSSBOW;
        return null;
    }

    private static boolean mounted(AbstractRecruitEntity r) {
        EntityType<?> t = r.m_6095_();
        return t == ModEntityTypes.HORSEMAN.get() || t == ModEntityTypes.NOMAD.get();
    }

    /**
     * Crossbowmen have no mounted type, so CROSSBOW with a horse yields null and retrain reports
     * he cannot be trained as that.
     */
    private static EntityType<? extends AbstractRecruitEntity> typeFor(Kind kind, boolean horse) {
        return switch (kind) {
            case FOOT -> horse ? ModEntityTypes.HORSEMAN.get() : ModEntityTypes.RECRUIT.get();
            case SHIELD -> horse ? ModEntityTypes.HORSEMAN.get() : ModEntityTypes.RECRUIT_SHIELDMAN.get();
            case BOW -> horse ? ModEntityTypes.NOMAD.get() : ModEntityTypes.BOWMAN.get();
            case CROSSBOW -> horse ? null : ModEntityTypes.CROSSBOWMAN.get();
        };
    }

    /** Bows from tfc_arch, matched by tag. */
    private static final TagKey<Item> TFC_ARCH_BOWS =
            ItemTags.create(new ResourceLocation("tfc_arch", "bows"));

    /**
     * Checks run from exclusions to inclusions, so an item whose path holds "crossbow" or a gun
     * word is rejected even if it is a BowItem or carries a bow tag. An item with a path like
     * "longbow" and the bow use animation counts even with no tag.
     */
    public static boolean isBow(ItemStack st) {
        if (st.m_41619_() || st.m_41720_() instanceof CrossbowItem) return false;
        // Crossbows and guns are never bows, whatever their class.
        String id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).m_135815_();
        if (id.contains("crossbow") || gun(id)) return false;
        return st.m_41720_() instanceof BowItem
                || st.m_204117_(TFC_ARCH_BOWS)
                || st.m_204117_(Tags.Items.TOOLS_BOWS)
                || (id.contains("bow") && st.m_41780_() == UseAnim.BOW);
    }

    /**
     * No empty check is needed: an empty stack's item is air, whose path holds no gun word, so the
     * result is false.
     */
    public static boolean isCrossbow(ItemStack st) {
        if (st.m_41720_() instanceof CrossbowItem) return true;
        // Guns count as crossbows, matched by item path.
        return gun(BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).m_135815_());
    }

    /**
     * Plain substring tests on the registry path, so "blunderbus" also matches "blunderbuss" and
     * any path merely containing "pistol" counts.
     */
    private static boolean gun(String id) {
        return id.contains("musket") || id.contains("pistol") || id.contains("blunderbus") || id.contains("arquebus");
    }

    public static boolean isShield(ItemStack st) {
        return st.m_41720_() instanceof ShieldItem;
    }

    /** Swords, axes, and any other tiered item that is neither a bow nor a crossbow. */
    public static boolean isMelee(ItemStack st) {
        // The TieredItem branch also admits tools such as pickaxes or shovels, as long as they
        // pass neither bow nor crossbow test.
        return st.m_41720_() instanceof SwordItem
                || st.m_41720_() instanceof AxeItem
                || (st.m_41720_() instanceof TieredItem && !isBow(st) && !isCrossbow(st));
    }

    /**
     * FOOT accepts anything, but why never asks for a weapon when retraining to FOOT.
     */
    private static Predicate<ItemStack> weaponFor(Kind kind) {
        return switch (kind) {
            case FOOT -> s -> true;
            case SHIELD -> Retrain::isShield;
            case BOW -> Retrain::isBow;
            case CROSSBOW -> Retrain::isCrossbow;
        };
    }

    /**
     * Scans every slot of the recruit's inventory container, hands and pack alike, and skips empty
     * stacks before applying the test.
     */
    private static boolean has(AbstractRecruitEntity r, Predicate<ItemStack> p) {
        SimpleContainer inv = r.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_() && p.test(inv.m_8020_(i))) return true;
        }
        return false;
    }

    private static boolean hasArrows(AbstractRecruitEntity r) {
        return has(r, s -> s.m_204117_(ItemTags.f_13161_));
    }

    /** Returns why this retraining cannot go ahead, or null if it can. */
    public static String why(ServerPlayer player, AbstractRecruitEntity recruit, Kind kind) {
        // Checks run in this order and the first hit wins, so an unknown type is reported before
        // ownership, and the cooldown is checked last.
        Kind now = kindOf(recruit);
        if (now == null) return "A " + recruit.m_6095_().m_20676_().getString().toLowerCase() + " keeps his trade.";
        if (!recruit.m_6084_() || !player.m_20148_().equals(recruit.getOwnerUUID())) return "He is not your man.";
        if (now == kind) return "He is a " + kind.word + " already.";
        if (kind == Kind.CROSSBOW && mounted(recruit)) return "A horseman cannot work a crossbow from the saddle.";
        // Riding a horse is allowed because the mount is carried over; riding anything else is
        // refused.
        if (recruit.m_20159_() && !(recruit.m_20202_() instanceof AbstractHorse)) {
            return "Get him off the engine first.";
        }
        // The weapon may be anywhere in his inventory.
        if (kind != Kind.FOOT && !has(recruit, weaponFor(kind))) {
            return switch (kind) {
                case BOW -> "Give him a bow first (in his hand or his pack).";
                case CROSSBOW -> "Give him a crossbow first (in his hand or his pack).";
                default -> "Give him a shield first.";
            };
        }
        Long last = LAST.get(recruit.m_20148_());
        if (last != null && System.currentTimeMillis() - last < COOLDOWN_MS) return "He is still learning his new trade.";
        return null;
    }

    /** Retrains one recruit and returns the message for the player. */
    public static String retrain(ServerPlayer player, AbstractRecruitEntity recruit, Kind kind) {
        // The refusal is prefixed with a grey colour code, which retrainCompany uses to tell it
        // from success, since only successes start with the green code.
        String why = why(player, recruit, kind);
        if (why != null) return "§7" + name(recruit) + ": " + why;

        ServerLevel level = (ServerLevel) recruit.m_9236_();
        EntityType<? extends AbstractRecruitEntity> type = typeFor(kind, mounted(recruit));
        if (type == null) return "§7" + name(recruit) + ": he cannot be trained as that.";
        AbstractRecruitEntity fresh = type.m_20615_(level);
        if (fresh == null) return "§cCould not retrain " + name(recruit) + ".";

        Kind was = kindOf(recruit);
        // The saved tag is reused twice: to load the new body and, if spawning fails, to rebuild
        // the old one.
        CompoundTag keep = recruit.m_20240_(new CompoundTag());
        // Taken before the old body is discarded.
        PlayerTeam team = recruit.m_5647_() instanceof PlayerTeam pt ? pt : null;
        Entity mount = recruit.m_20202_();

        // Everything saved, name and inventory included, goes onto the new body before arm
        // rearranges its gear.
        fresh.m_20258_(keep);
        // A recruit still carrying his old trade's default name gets the new trade's one.
        if (was != null && recruit.m_8077_() && recruit.m_7770_().getString().equals(was.defaultName)) {
            fresh.m_6593_(Component.m_237113_(kind.defaultName));
        }

        arm(fresh, kind);

        // Marked as swapping while the old body is replaced by the new one.
        UUID id = recruit.m_20148_();
        // The finally block removes the id even if spawning throws, so swapping never stays true
        // after this call.
        SWAPPING.add(id);
        try {
            // The old body is dismounted and discarded before the new one is added, so both never
            // exist in the level together.
            recruit.m_8127_();
            recruit.m_146870_();
            if (!level.m_7967_(fresh)) {
                Draroza.LOGGER.warn("[Draroza] retraining {} as a {} failed: the new body was refused", id, kind.word);
                // Put the old recruit back from his saved data, on his mount if he had one.
                Entity back = recruit.m_6095_().m_20615_(level);
                if (back != null) {
                    back.m_20258_(keep);
                    if (level.m_7967_(back) && mount != null && mount.m_6084_()) back.m_7998_(mount, true);
                }
                return "§cCould not retrain " + name(recruit) + ".";
            }
            // The team is re-added only when loading the tag left the new body teamless.
            if (team != null && fresh.m_5647_() == null) level.m_6188_().m_6546_(fresh.m_20149_(), team);
            if (mount != null && mount.m_6084_()) fresh.m_7998_(mount, true);
        } finally {
            SWAPPING.remove(id);
        }

        // Set only after a successful swap; refusals and refused spawns return earlier and start
        // no cooldown.
        LAST.put(id, System.currentTimeMillis());
        Draroza.LOGGER.info("[Draroza] {} retrained {} ({}) as a {}",
                player.m_36316_().getName(), name(fresh), id, kind.word);

        String answer = "§a" + name(fresh) + "§7 is a §f" + kind.word + "§7 now.";
        // Bowmen alone get the arrow warning, checked across the whole inventory after arm.
        if (kind == Kind.BOW && !hasArrows(fresh)) {
            answer += " §6He has no arrows: he will not loose until he has some.";
        }
        return answer;
    }

    /** Retrains every living recruit of the player's in the same group within 48 blocks, or only this one if he has no group. */
    public static String retrainCompany(ServerPlayer player, AbstractRecruitEntity any, Kind kind) {
        // With no group the given recruit alone is handled; otherwise the search box is 48 blocks
        // around the player, not the recruit.
        UUID group = any.getGroup();
        List<AbstractRecruitEntity> men = new ArrayList<>();
        if (group == null) {
            men.add(any);
        } else {
            men.addAll(player.m_284548_().m_6443_(AbstractRecruitEntity.class,
                    player.m_20191_().m_82400_(48.0), r -> r.m_6084_()
                            && group.equals(r.getGroup())
                            && player.m_20148_().equals(r.getOwnerUUID())));
        }

        int done = 0;
        int empty = 0;
        int already = 0;
        for (AbstractRecruitEntity r : men) {
            // Already being that trade is counted before why, which would also refuse it; every
            // other refusal, cooldown and ownership included, lands in empty.
            if (kindOf(r) == kind) { already++; continue; }
            if (why(player, r, kind) != null) { empty++; continue; }
            // A man who passes why but whose retrain still fails, such as a refused spawn, adds to
            // no count.
            String line = retrain(player, r, kind);
            if (line.startsWith("§a")) done++;
        }

        // With done 1 the text reads "1 man" and the bare trade word; any other count, zero
        // included, gets "men" and an "s" appended to the word.
        StringBuilder sb = new StringBuilder("§a").append(done).append(done == 1 ? " man" : " men")
                .append("§7 retrained as ").append(kind.word).append(done == 1 ? "" : "s").append('.');
        if (already > 0) sb.append(" §8").append(already).append(" already were.");
        if (empty > 0) {
            sb.append(" §6").append(empty).append(" could not be").append(kind == Kind.FOOT ? "."
                    : " (no " + (kind == Kind.BOW ? "bow" : kind == Kind.CROSSBOW ? "crossbow" : "shield") + " in his kit, or on an engine).");
        }
        return sb.toString();
    }

    private static void arm(AbstractRecruitEntity fresh, Kind kind) {
        SimpleContainer inv = fresh.getInventory();
        // Footmen and shieldmen want a melee weapon in hand; archers want their ranged weapon.
        Predicate<ItemStack> want = switch (kind) {
            case BOW -> Retrain::isBow;
            case CROSSBOW -> Retrain::isCrossbow;
            default -> Retrain::isMelee;
        };
        // Swap a fitting weapon from the pack (slot 6 onwards) into the main hand.
        ItemStack hand = fresh.m_21205_();
        // If the hand is empty or unfit, the first fitting pack item and the hand item trade
        // places, both as copies; an empty hand leaves an empty pack slot.
        if (hand.m_41619_() || !want.test(hand)) {
            for (int i = 6; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && want.test(s)) {
                    inv.m_6836_(i, hand.m_41777_());
                    fresh.m_21008_(InteractionHand.MAIN_HAND, s.m_41777_());
                    hand = s;
                    break;
                }
            }
        }
        // Footmen and shieldmen put a bow or crossbow still in hand into the first free pack slot.
        if (kind == Kind.FOOT || (kind == Kind.SHIELD)) {
            if (isBow(fresh.m_21205_()) || isCrossbow(fresh.m_21205_())) {
                ItemStack w = fresh.m_21205_().m_41777_();
                for (int i = 6; i < inv.m_6643_(); i++) {
                    if (inv.m_8020_(i).m_41619_()) {
                        inv.m_6836_(i, w);
                        fresh.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                        break;
                    }
                }
            }
        }
        // Same swap for the offhand: the first shield in the pack goes there and whatever the
        // offhand held takes its slot.
        if (kind == Kind.SHIELD && !isShield(fresh.m_21206_())) {
            for (int i = 6; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && isShield(s)) {
                    inv.m_6836_(i, fresh.m_21206_().m_41777_());
                    fresh.m_21008_(InteractionHand.OFF_HAND, s.m_41777_());
                    break;
                }
            }
        }

    }

    /**
     * Uses the display name, so it reads the custom name if one is set.
     */
    private static String name(AbstractRecruitEntity r) {
        return r.m_5446_().getString();
    }
}
