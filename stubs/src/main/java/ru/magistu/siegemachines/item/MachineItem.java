// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.item.MachineItem (only what Draroza calls).
package ru.magistu.siegemachines.item;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.MachineType;

/** The item a machine of one type is placed from and packs back into. */
public class MachineItem extends Item {

    private final MachineType type;

    public MachineItem(Item.Properties properties, MachineType type) {
        super(properties);
        this.type = type;
    }

    /**
     * useOn: deploys its machine (the entity type siegemachines:&lt;type&gt;) on top of the clicked block, turned the
     * way the player faces, with the health the item carries (MachineHealth, as a packed machine leaves it); the
     * item is used up unless the player is in creative mode.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        EntityType<?> entityType = BuiltInRegistries.f_256780_.m_7745_(
                new ResourceLocation("siegemachines", type.name().toLowerCase(Locale.ROOT)));
        Entity e = entityType == null ? null : entityType.m_20615_(level);
        if (!(e instanceof Machine machine)) return InteractionResult.FAIL;
        BlockPos at = context.m_8083_().m_7494_();
        Player player = context.m_43723_();
        float yaw = player == null ? 0.0F : player.m_146908_();
        machine.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        machine.setYaw(yaw);
        ItemStack stack = context.m_43722_();
        if (stack.m_41782_() && stack.m_41784_().m_128441_("MachineHealth")) machine.m_21153_(stack.m_41784_().m_128457_("MachineHealth"));
        if (!level.m_7967_(machine)) return InteractionResult.FAIL;
        if (player == null || !player.m_7500_()) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
