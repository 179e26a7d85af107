// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.crafting.EmbroideryTableBlock (only what Draroza calls).
package rbasamoyai.betsyross.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The table flags are embroidered at. */
public class EmbroideryTableBlock extends Block {

    public EmbroideryTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the stack can be embroidered here: one of Betsy Ross's own (flag) items. */
    public static boolean isValidEmbroideryTableItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && "betsyross".equals(id.m_135827_());
    }
}
