// Stand-in for the Betsy Ross mod: its flag block (betsyross:flag_block), the block a player sets a flag on.
package rbasamoyai.betsyross.flags;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.betsyross.client.FlagBlockScreen;

/** A flag on a pole: its block entity keeps the flag shown; using it opens the flag screen on the user's client. */
public class FlagBlock extends Block {

    public FlagBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Registers the block and its item once (Betsy Ross loads once; the host may start more than once in one JVM). */
    public static synchronized void register() {
        ResourceLocation id = new ResourceLocation("betsyross", "flag_block");
        if (BuiltInRegistries.BLOCK.containsKey(id)) return;
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new FlagBlock(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F)));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FlagBlockEntity(pos, state);
    }

    /** use: the flag screen opens on the client of the player, showing the flag the block has. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        Minecraft mc = Minecraft.m_91087_();
        if (level.m_7702_(pos) instanceof FlagBlockEntity flag && mc.f_91074_ != null
                && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            mc.m_91152_(new FlagBlockScreen(pos, flag.getFlag()));
        }
        return InteractionResult.SUCCESS;
    }
}
