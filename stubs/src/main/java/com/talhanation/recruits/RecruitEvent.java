// Stand-in for the Recruits mod: com.talhanation.recruits.RecruitEvent (only what Draroza calls).
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RecruitEvent extends Event {

    /** A player hires a recruit; cancelling it stops the hire. */
    @Cancelable
    public static class Hired extends RecruitEvent {
        private final Player player;
        private final AbstractRecruitEntity recruit;

        public Hired(Player player, AbstractRecruitEntity recruit) {
            this.player = player;
            this.recruit = recruit;
        }

        public Player getPlayer() {
            return player;
        }

        public AbstractRecruitEntity getRecruit() {
            return recruit;
        }
    }
}
