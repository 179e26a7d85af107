package com.draroza.wargear.mixin;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.magistu.siegemachines.entity.machine.ShootingMachine;

/** Siege machines whose valid ammo includes the vanilla stone ammo item also
 *  accept any item tagged {@code forge:cobblestone/normal}. The check runs at
 *  HEAD and returns true early for such items. */
@Mixin(ShootingMachine.class)
public abstract class SiegeAmmoMixin {

    @Shadow(remap = false)
    public abstract List<Item> getValidAmmo();

    private static final TagKey<Item> DRAROZA_TFC_COBBLE =
        TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("forge", "cobblestone/normal"));

    /**
     * Both hooks only add acceptance and never reject, so every other item falls through to the
     * original check.
     */
    @Inject(method = "isValidAmmo(Lnet/minecraft/world/item/Item;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$acceptCobbleItem(Item item, CallbackInfoReturnable<Boolean> cir) {
        if (item == null) return;
        // Machines without the stone item in their ammo list keep their original rules.
        if (!draroza$throwsStone()) return;
        if (item.m_204114_().m_203656_(DRAROZA_TFC_COBBLE)) cir.setReturnValue(true);
    }

    @Inject(method = "isValidAmmo(Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$acceptCobbleStack(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Null or empty stacks go to the original check.
        if (stack == null || stack.m_41619_()) return;
        if (!draroza$throwsStone()) return;
        if (stack.m_204117_(DRAROZA_TFC_COBBLE)) cir.setReturnValue(true);
    }

    /** True when this machine's valid-ammo list contains the vanilla stone ammo item. */
    private boolean draroza$throwsStone() {
        // If getValidAmmo throws, the machine counts as not throwing stone, and the original check
        // decides.
        try { return getValidAmmo().contains(Items.f_42594_); }
        catch (Throwable t) { return false; }
    }
}
