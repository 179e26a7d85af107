/*
 * Saves hotbar keepsakes across a player's death. At death, each keepable item in the first
 * configured hotbar slots is written, with its slot number, into one list in the player's
 * persistent data, and its slot is emptied so it does not drop. On the death clone that list is
 * read from the old player and removed, and each item is returned to the new player. Nothing is
 * saved when the keep-inventory rule is on.
 */
package com.draroza.combat;

import com.draroza.core.DrarozaConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keepsakes in the first configured hotbar slots survive death. They leave the inventory at
 * death and return at the next clone.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Keepsakes {

    private Keepsakes() {}

    private static final String KEY = "wsKeepsakes";

    /**
     * Lowest priority, so every other listener of this event runs first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Never more slots than the hotbar has.
        int slots = Math.max(0, Math.min(Inventory.m_36059_(), DrarozaConfig.KEEPSAKE_SLOTS));
        if (slots == 0) return;
        if (p.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return; // nothing drops
        // Never stack a death with a live keepsake (double-fire guard).
        if (p.getPersistentData().m_128441_(KEY)) return;
        Inventory inv = p.m_150109_();
        ListTag kept = new ListTag();
        for (int i = 0; i < slots; i++) {
            ItemStack stack = inv.m_8020_(i);
            if (keepable(stack)) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("slot", (byte) i);
                entry.m_128365_("item", stack.m_41739_(new CompoundTag()));
                kept.add(entry);
                // Emptying the slot keeps the item out of the death drops; the saved copy is now
                // its only record.
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // The key is written only when something was kept, so the guard above and the clone
        // handler act only on real keepsakes.
        if (!kept.isEmpty()) p.getPersistentData().m_128365_(KEY, kept);
    }

    /**
     * Only unstackable items that carry no inventory of their own are kept.
     */
    static boolean keepable(ItemStack s) {
        // A sword, with a maximum stack size of one, is kept; a single arrow, whose maximum is
        // higher, is not; nor is any item exposing an item-handler capability.
        return !s.m_41619_() && s.m_41741_() <= 1
                && !s.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent();
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only clones caused by death restore anything.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer survivor)) return;
        CompoundTag old = event.getOriginal().getPersistentData();
        if (!old.m_128441_(KEY)) return;
        ListTag kept = old.m_128437_(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND);
        old.m_128473_(KEY); // handed back only once
        List<String> names = new ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            CompoundTag t = kept.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(t.m_128469_("item"));
            // Entries that load as an empty stack are skipped and left out of the message.
            if (stack.m_41619_()) continue;
            int slot = t.m_128445_("slot");
            names.add(stack.m_41786_().getString());
            // Each item goes back to its old slot if that slot is empty, otherwise anywhere in the
            // inventory, and if that fails it is dropped at the player.
            if (survivor.m_150109_().m_8020_(slot).m_41619_())
                survivor.m_150109_().m_6836_(slot, stack);
            else if (!survivor.m_150109_().m_36054_(stack))
                survivor.m_36176_(stack, false);
        }
        if (!names.isEmpty())
            survivor.m_213846_(Component.m_237113_(
                    "§7Your keepsakes stayed with you: §f" + String.join("§7, §f", names)));
    }
}
