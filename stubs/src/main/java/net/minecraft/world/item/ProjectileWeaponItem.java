// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ProjectileWeaponItem (only what Draroza calls).
package net.minecraft.world.item;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A bow or crossbow: used, it looses an arrow from the user's inventory at full draw. */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * One arrow, the first stack of #minecraft:arrows in the player's inventory, flies along his look at
     * {@code velocity} (marked as a crossbow's when {@code crossbow}), owned by him, and is spent; FAIL without one.
     */
    protected InteractionResultHolder<ItemStack> loose(Level level, Player player, InteractionHand hand, float velocity, boolean crossbow) {
        ItemStack weapon = player.m_21120_(hand);
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack ammo = inventory.m_8020_(i);
            if (ammo.m_41619_() || !ammo.m_204117_(ItemTags.f_13161_)) continue;
            Arrow arrow = new Arrow(level, player);
            Vec3 look = player.m_20252_(1.0F);
            arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, velocity, 1.0F);
            arrow.m_36793_(crossbow);
            ammo.m_41774_(1);
            level.m_7967_(arrow);
            return new InteractionResultHolder<>(InteractionResult.SUCCESS, weapon);
        }
        return new InteractionResultHolder<>(InteractionResult.FAIL, weapon);
    }
}
