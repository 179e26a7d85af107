// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.crafting.EmbroideryTableBlock (betsyross:embroidery_table).
package rbasamoyai.betsyross.crafting;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.betsyross.client.EmbroideryTableScreen;

/** The table flags are embroidered at: using it opens its screen on the user's client, for the item in hand. */
public class EmbroideryTableBlock extends Block {

    public EmbroideryTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Registers the block and its item once (Betsy Ross loads once; the host may start more than once in one JVM). */
    public static synchronized void register() {
        ResourceLocation id = new ResourceLocation("betsyross", "embroidery_table");
        if (BuiltInRegistries.BLOCK.containsKey(id)) return;
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new EmbroideryTableBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
    }

    /** Whether the stack can be embroidered here: one of Betsy Ross's own (flag) items. */
    public static boolean isValidEmbroideryTableItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && "betsyross".equals(id.m_135827_());
    }

    /** use: the table's screen opens on the client of the player, for the inventory slot in hand. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            mc.m_91152_(new EmbroideryTableScreen(player.m_150109_().f_35977_));
        }
        return InteractionResult.SUCCESS;
    }
}
