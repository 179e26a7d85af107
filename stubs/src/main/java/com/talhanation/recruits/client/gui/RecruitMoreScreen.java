// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.RecruitMoreScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits "more" screen for one recruit; closing it returns to the screen it came from. */
public class RecruitMoreScreen extends Screen {
    private final Screen parent;

    public RecruitMoreScreen(Screen parent, AbstractRecruitEntity recruit, Player player) {
        super(Component.literal(""));
        this.parent = parent;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
