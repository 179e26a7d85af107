// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitInventoryMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.inventory.ContainerBase;

/** A recruit's inventory screen, server side. */
public class RecruitInventoryMenu extends ContainerBase {

    private final AbstractRecruitEntity recruit;

    public RecruitInventoryMenu(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public AbstractRecruitEntity getRecruit() {
        return recruit;
    }
}
