// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.SiegeLadder (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import ru.magistu.siegemachines.init.ModEntityTypes;

/** A siege ladder: carried by its driver, climbed by the men on its seats. */
public class SiegeLadder extends Machine {

    /** Seats a ladder has. */
    private static final int SEATS = 4;
    /** How far up and forward (the way it faces) its top seat is from its foot, blocks. */
    private static final double RISE = 6.0, RUN = 4.0;

    public final List<LadderSeat> seats = new ArrayList<>();

    public SiegeLadder(EntityType<? extends SiegeLadder> entityType, Level level) {
        super(entityType, level, MachineType.SIEGE_LADDER);
        for (int i = 0; i < SEATS; i++) {
            LadderSeat seat = new LadderSeat(ModEntityTypes.LADDER_SEAT, level);
            seat.parent = this;
            seats.add(seat);
        }
    }

    /** Its seats join its level with it. */
    @Override
    public void onAddedToWorld() {
        for (LadderSeat seat : seats) m_9236_().m_7967_(seat);
    }

    /** Its seats leave with it. */
    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        for (LadderSeat seat : seats) seat.m_142687_(reason);
    }

    /** Each tick its seats are set where their highness puts them up the leaning ladder, their riders on them. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        double yaw = Math.toRadians(m_146908_());
        for (LadderSeat seat : seats) {
            double h = seat.getHighness();
            seat.m_6034_(m_20185_() - Math.sin(yaw) * RUN * h, m_20186_() + RISE * h, m_20189_() + Math.cos(yaw) * RUN * h);
            for (Entity p : seat.m_20197_()) seat.m_7332_(p);
        }
    }
}
