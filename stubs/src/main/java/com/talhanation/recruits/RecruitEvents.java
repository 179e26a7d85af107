// Stand-in for the Recruits mod: com.talhanation.recruits.RecruitEvents (only what Draroza calls).
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroupsManager;
import com.talhanation.recruits.world.RecruitsPlayerUnitManager;

import net.minecraft.world.entity.player.Player;

public class RecruitEvents {

    public static RecruitsGroupsManager recruitsGroupsManager = new RecruitsGroupsManager();
    public static RecruitsPlayerUnitManager recruitsPlayerUnitManager = new RecruitsPlayerUnitManager();

    /** Opens the promotion screen for a recruit; Recruits' own screens are not modelled, so none opens. */
    public static void openPromoteScreen(Player player, AbstractRecruitEntity recruit) {
    }
}
