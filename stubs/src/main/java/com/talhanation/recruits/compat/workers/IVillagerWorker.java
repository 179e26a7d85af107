// Stand-in for the Recruits mod: com.talhanation.recruits.compat.workers.IVillagerWorker (only what Draroza calls).
package com.talhanation.recruits.compat.workers;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/** A worker (from the Workers add-on) that a recruit screen hands over to. */
public interface IVillagerWorker {

    /** Whether the worker has its own screen in place of the recruit's. */
    boolean hasOnlyScreen();

    Screen getSpecialScreen(AbstractRecruitEntity recruit, Player player);
}
