// Stand-in for the Recruits mod: com.talhanation.recruits.inventory.CommandMenu (only what Draroza calls).
package com.talhanation.recruits.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The command screen's menu, server side: it holds no slots, only the commanding player. */
public class CommandMenu extends AbstractContainerMenu {

    private final Player player;

    public CommandMenu(Player player) {
        this.player = player;
    }
}
