// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitInventoryMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.inventory.ContainerBase;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A recruit's inventory screen, server side: his 15 slots, the equipment (0-5) in a column from 8, 18 on the panel and
 * his pack (6-14) three by three from 116, 18, 18 pixels apart; then the player's inventory from 8, 141 (hotbar at 199).
 * A shift-click moves a stack of his into the player's inventory, and one of the player's into his pack.
 */
public class RecruitInventoryMenu extends ContainerBase {

    /** His slots, the first of the menu's. */
    private static final int HIS = 15;

    private final AbstractRecruitEntity recruit;

    public RecruitInventoryMenu(int containerId, AbstractRecruitEntity recruit, Inventory playerInventory) {
        super(containerId);
        this.recruit = recruit;
        for (int i = 0; i < 6; i++) m_38897_(new Slot(recruit.getInventory(), i, 8, 18 + i * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(recruit.getInventory(), 6 + i, 116 + i % 3 * 18, 18 + i / 3 * 18));
        addPlayerInventory(playerInventory, 8, 141);
    }

    public AbstractRecruitEntity getRecruit() {
        return recruit;
    }

    /** quickMoveStack: his stacks into the player's inventory, the player's into his pack. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = m_38853_(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack was = stack.m_41777_();
        boolean moved = index < HIS ? m_38903_(stack, HIS, f_38839_.size(), true) : m_38903_(stack, 6, HIS, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return was;
    }
}
