// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

import java.util.concurrent.Executor;

import net.minecraft.network.PacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import rbasamoyai.betsyross.crafting.EmbroideryTableBlock;

/** A player embroiders the design {@code loc} onto the item in inventory slot {@code slot}. */
public record ServerboundSyncEmbroideryTableDataPacket(int slot, ResourceLocation loc) {

    /**
     * On the server, as the sender's: the item in the slot, if the table takes it, carries the design from now on
     * ("FlagId" in its tag; a flag block's item under BlockEntityTag, for the block it places).
     */
    public void handle(Executor exec, PacketListener listener, ServerPlayer sender) {
        exec.execute(() -> {
            if (sender == null || slot < 0 || slot >= sender.m_150109_().m_6643_()) return;
            ItemStack stack = sender.m_150109_().m_8020_(slot);
            if (!EmbroideryTableBlock.isValidEmbroideryTableItem(stack)) return;
            (stack.m_41720_() instanceof BlockItem ? stack.m_41698_("BlockEntityTag") : stack.m_41784_())
                    .m_128359_("FlagId", loc.toString());
            sender.m_150109_().m_6596_();
        });
    }
}
