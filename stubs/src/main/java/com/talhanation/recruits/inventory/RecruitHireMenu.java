// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitHireMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.inventory.ContainerBase;

import net.minecraft.world.entity.player.Inventory;

/** The hiring screen for one recruit, server side. */
public class RecruitHireMenu extends ContainerBase {

    private final AbstractRecruitEntity recruit;

    public RecruitHireMenu(int id, AbstractRecruitEntity recruit, Inventory playerInventory) {
        super(id, playerInventory, recruit.getInventory());
        this.recruit = recruit;
    }

    public AbstractRecruitEntity getRecruitEntity() {
        return recruit;
    }
}
