package com.draroza.wargear.mixin;

import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over {@link BowmanEntity}'s ranged attacks on the server when the bowman
 * holds a bow-like item and either carries a TFC Arch arrow or holds a bow that
 * is not a vanilla {@link BowItem}.
 *
 * <p>TFC Arch arrows are fired through their projectile entity's static
 * {@code shoot} method; otherwise a vanilla {@link Arrow} is spawned.</p>
 */
@Mixin(BowmanEntity.class)
public abstract class BowmanFireMixin {

    /**
     * Runs at the head of m_6504_. The original attack still runs unless this shot is taken over
     * and cancelled.
     */
    @Inject(method = "m_6504_", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$atTarget(LivingEntity target, float dummy, CallbackInfo ci) {
        BowmanEntity self = (BowmanEntity) (Object) this;
        if (self.m_9236_().m_5776_()) return;
        // This is -1 when no inventory stack has the f_13161_ tag. draroza$ours and
        // draroza$loose both accept -1.
        int slot = draroza$arrowSlot(self);
        if (!draroza$ours(self, slot)) return;

        double distSqr = self.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        double dy = target.m_20186_() - self.m_20186_();

        double dx = target.m_20185_() - self.m_20185_();
        double aimDy = target.m_20186_() - (self.m_20188_() - 0.1) + target.m_20192_();
        double dz = target.m_20189_() - self.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);      // horizontal distance (blocks)
        double angleDist = IRangedRecruit.getAngleDistanceModifier(distSqr, 47, 4);
        double angleHeightConf = IRangedRecruit.getAngleHeightModifier(distSqr, dy, 1.0);

        // Aim point is raised by the horizontal distance scaled by this angle factor.
        double angle = angleDist + angleHeightConf / 100.0;

        float force = 1.9F + IRangedRecruit.getForceDistanceModifier(distSqr, 1.9F);
        // Spread shrinks with morale: morale 20 gives 4.0, and 60 or more clamps to 0.
        float inaccuracy = Math.max(6.0F - 0.1F * self.getMorale(), 0);
        // The lift is horiz times angle: at 20 blocks with angle 0.05 the aim point rises 1 block.
        draroza$loose(self, slot, dx, aimDy + horiz * angle, dz, force, inaccuracy);
        // Cancelling keeps the original method from firing a second arrow.
        ci.cancel();
    }

    @Inject(method = "performRangedAttackXYZ(DDDFFF)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$atPos(double x, double y, double z, float dist, float angle, float force, CallbackInfo ci) {
        BowmanEntity self = (BowmanEntity) (Object) this;
        if (self.m_9236_().m_5776_()) return;
        int slot = draroza$arrowSlot(self);
        if (!draroza$ours(self, slot)) return;

        double dx = x - self.m_20185_();
        double dy = y - self.m_20186_();
        double dz = z - self.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);      // horizontal distance (blocks)

        // Position shots get a wider spread and an aim point lifted by the
        // horizontal distance times the given angle.
        float inaccuracy = 3.0F + Math.max(6.0F - 0.1F * self.getMorale(), 0);
        // Here the lift is horiz times angle: 10 blocks away on level ground with angle
        // 0.1 aims 1 block up. At morale 0 the spread is 9.0.
        draroza$loose(self, slot, dx, dy + horiz * angle, dz, force + 1.95F, inaccuracy);
        ci.cancel();
    }

    /** We own this fire for bow-like items when the arrow slot holds a TFC Arch
     *  arrow, or when the held item is not a vanilla BowItem. */
    private static boolean draroza$ours(BowmanEntity self, int slot) {
        ItemStack held = self.m_21205_();
        if (!draroza$isBowLike(held)) return false;
        // An arch arrow in the arrow slot claims the shot even when a vanilla BowItem is held.
        if (slot >= 0 && draroza$archArrow(self.getInventory().m_8020_(slot)) != null) return true;
        // Otherwise only non-BowItem bows are taken. A vanilla bow with ordinary arrows stays with
        // the original method.
        return !(held.m_41720_() instanceof BowItem);
    }

    private static int draroza$arrowSlot(AbstractRecruitEntity recruit) {
        SimpleContainer inv = recruit.getInventory();
        // The first tagged stack wins, so an arch arrow further down is ignored while an earlier
        // arrow stack remains.
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_204117_(ItemTags.f_13161_)) return i;
        return -1;
    }

    /** Projectile weapons, items with the BOW use animation, or items whose id contains "bow" but not "crossbow". */
    private static boolean draroza$isBowLike(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof ProjectileWeaponItem) return true;
        // Any exception here is swallowed, and the id check below decides.
        try { if (stack.m_41780_() == UseAnim.BOW) return true; } catch (Throwable ignored) { }
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (rl == null) return false;
        String s = rl.toString();
        return s.contains("bow") && !s.contains("crossbow");
    }

    // ── TFC arch arrow entity bridge ───────

    /** Item path → static shoot method of the matching tfc_arch projectile entity,
     *  looked up reflectively so a missing entity class can't crash. */
    private static final Map<String, Method> SHOOT = new HashMap<>();

    /** Returns the tfc_arch arrow entity's static shoot method, or null. */
    private static Method draroza$archArrow(ItemStack s) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (rl == null || !"tfc_arch".equals(rl.m_135827_())) return null;
        if (!rl.m_135815_().endsWith("_arrow")) return null;
        // The path becomes a class name, e.g. "flint_arrow" becomes
        // net.mcreator.tfcarch.entity.FlintArrowProjectileEntity. computeIfAbsent does not store a
        // null result, so a missing class is looked up again on every call.
        return SHOOT.computeIfAbsent(rl.m_135815_(), path -> {
            StringBuilder cls = new StringBuilder("net.mcreator.tfcarch.entity.");
            for (String p : (path + "_projectile").split("_")) {
                // Empty pieces from doubled underscores are skipped.
                if (!p.isEmpty()) cls.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            }
            cls.append("Entity");
            try {
                // The method must be public and take exactly (Level, LivingEntity, RandomSource).
                // It is later invoked with a null receiver, so it must be static.
                return Class.forName(cls.toString())
                        .getMethod("shoot", Level.class, LivingEntity.class, RandomSource.class);
            } catch (Throwable e) {
                return null;   // no such entity — caller falls back
            }
        });
    }

    /** Fires the matching TFC arch arrow entity when one exists, else a vanilla arrow. */
    private static void draroza$loose(BowmanEntity self, int slot, double dx, double dy, double dz,
                                       float speed, float inaccuracy) {
        // Slot -1 yields the empty stack, which means a vanilla arrow and no ammo cost.
        ItemStack stack = slot >= 0 ? self.getInventory().m_8020_(slot) : ItemStack.f_41583_;
        Method factory = stack.m_41619_() ? null : draroza$archArrow(stack);
        AbstractArrow arrow = null;
        if (factory != null) {
            // Any exception, including a result that is not an AbstractArrow, falls back to a
            // vanilla arrow.
            try { arrow = (AbstractArrow) factory.invoke(null, self.m_9236_(), self, self.m_217043_()); }
            catch (Throwable t) { arrow = null; }   // failed → vanilla arrow
        }
        boolean tfc = arrow != null;
        if (arrow == null) {
            arrow = new Arrow(self.m_9236_(), self);
            arrow.m_36781_(arrow.m_36789_() + 1.0D);
        }
        // Speed never drops below 0.5.
        arrow.m_6686_(dx, dy, dz, Math.max(0.5F, speed), inaccuracy);
        arrow.f_19812_ = true;

        // Ammo cost — follows the RangedRecruitsNeedArrowsToShoot config. Paid shots
        // consume one arrow and can be picked up; free shots cannot.
        boolean costAmmo;
        // A missing or failing config read counts as needing arrows.
        try { costAmmo = RecruitsServerConfig.RangedRecruitsNeedArrowsToShoot.get(); }
        catch (Throwable t) { costAmmo = true; }
        if (costAmmo && !stack.m_41619_()) {
            stack.m_41774_(1);
            // An emptied stack is written back as the shared empty stack.
            self.getInventory().m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
            arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
        } else {
            arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
        }

        // A failure to damage the held item does not stop the shot.
        try { self.damageMainHandItem(); } catch (Throwable ignored) { }

        // Arch arrows also skip the shot sound below.
        if (tfc) return;   // the arch shoot method has already spawned its projectile

        // Vanilla fallback: spawn the arrow and play the shot sound.
        self.m_9236_().m_7967_(arrow);
        self.m_5496_(SoundEvents.f_11687_, 1.0F, 1.0F / (self.m_217043_().m_188501_() * 0.4F + 0.8F));
    }
}
