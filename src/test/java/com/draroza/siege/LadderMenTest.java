/*
 * Drives LadderMen.tick by hand on a SiegeLadder whose first seat carries a recruit, next to a
 * stone wall. It checks how far the seat has climbed part-way up. At the top it checks that the
 * man is taken off the seat, set on the wall and reported through the callback.
 */
package com.draroza.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/** Men on a siege ladder outside any job, as the field works tick them. */
class LadderMenTest {

    @Test
    void aRecruitOnASeatClimbsAndAtTheTopStepsOntoTheWall() {
        try (Started s = Started.server()) {
            ServerLevel l = s.host().server().m_129783_();
            // A wall top at y 69 (men stand at 70) beside the ladder's top seat at x 2.
            for (int x = 3; x <= 5; x++) for (int y = 64; y <= 69; y++)
                l.m_7731_(new BlockPos(x, y, 0), Blocks.f_50069_.m_49966_(), 3);
            SiegeLadder ladder = new SiegeLadder(null, l);
            l.m_7967_(ladder);
            LadderSeat seat = ladder.seats.get(0);
            // Moves the seat to x 2.5 so the ladder's top lies right beside the wall column at x
            // 3.
            seat.m_6021_(2.5, 70.0, 0.5);
            RecruitEntity man = new RecruitEntity(null, l);
            l.m_7967_(man);
            man.m_7998_(seat, true);

            // Collects each man the tick hands over, with the block he was set down on; it stays
            // empty while he is still climbing.
            Map<AbstractRecruitEntity, BlockPos> handed = new HashMap<>();
            // An empty set is passed as the third argument here and below.
            for (int t = 0; t < 25; t++) LadderMen.tick(l, ladder, Set.of(), handed::put);
            // After 25 of the roughly fifty ticks a full climb takes, the seat is about half way
            // up: 25 / 50 = 0.5.
            assertEquals(0.5f, seat.getHighness(), 0.01f);
            assertSame(man, seat.m_146895_());
            assertEquals(0, handed.size());

            // About fifty ticks climb the whole ladder.
            for (int t = 0; t < 30; t++) LadderMen.tick(l, ladder, Set.of(), handed::put);
            // After 55 ticks in all the climb is over, and he stands on (3, 70, 0), one above the
            // wall top at y 69.
            assertEquals(new BlockPos(3, 70, 0), handed.get(man));
            assertNull(seat.m_146895_());
            assertFalse(man.m_20159_());
            assertEquals(new BlockPos(3, 70, 0), man.m_20183_());
        }
    }
}
