// Stand-in for Chisels & Bits: its chisel (chiselsandbits:chisel), which cuts a bit from the block it is used on.
package mod.chiselsandbits.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

import mod.chiselsandbits.api.IChiselsAndBitsAPI;
import mod.chiselsandbits.api.permissions.IPermissionChecker;
import mod.chiselsandbits.block.ChiseledBlock;
import mod.chiselsandbits.block.ChiseledBlockEntity;
import mod.chiselsandbits.change.ChangeTracker;
import mod.chiselsandbits.change.changes.BitChange;

/**
 * Used on a block, once the permission handler allows the player that block, it cuts one bit away (a whole block
 * becomes a chiseled block of it, the last bit leaves air) and the change goes into the player's history.
 * A block with contents of its own (a block entity) is not chiseled.
 */
public class ChiselItem extends Item {

    public ChiselItem(Item.Properties properties) {
        super(properties);
    }

    /** Registers the chisel and the chiseled block once (the mod loads once; the host may start more than once in one JVM). */
    public static synchronized void register() {
        ResourceLocation block = new ResourceLocation("chiselsandbits", "chiseled_block");
        if (BuiltInRegistries.BLOCK.containsKey(block)) return;
        Registry.register(BuiltInRegistries.BLOCK, block, new ChiseledBlock(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F)));
        Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("chiselsandbits", "chisel"), new ChiselItem(new Item.Properties().m_41503_(256)));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        if (level.m_5776_() || level.m_8055_(pos).m_60795_()) return InteractionResult.PASS;
        BlockEntity be = level.m_7702_(pos);
        ResourceLocation material = be instanceof ChiseledBlockEntity c ? c.material()
                : be == null ? BuiltInRegistries.BLOCK.m_7981_(level.m_8055_(pos).m_60734_()) : null;
        if (material == null) return InteractionResult.PASS;
        if (!IChiselsAndBitsAPI.getInstance().getPermissionHandler()
                .isAllowed(player, new IPermissionChecker.Area(level, pos, pos))) return InteractionResult.FAIL;
        int before = ChiseledBlockEntity.bitsAt(level, pos, material);
        ChiseledBlockEntity.set(level, pos, material, before - 1);
        if (player != null) ChangeTracker.record(player, BitChange.of(pos, material, before, before - 1));
        return InteractionResult.SUCCESS;
    }
}
