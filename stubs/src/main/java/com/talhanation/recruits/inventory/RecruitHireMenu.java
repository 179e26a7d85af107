// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.RecruitHireMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.inventory.ContainerBase;

/** The hiring screen for one recruit, server side. */
public class RecruitHireMenu extends ContainerBase {

    private final AbstractRecruitEntity recruit;

    public RecruitHireMenu(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public AbstractRecruitEntity getRecruitEntity() {
        return recruit;
    }
}
