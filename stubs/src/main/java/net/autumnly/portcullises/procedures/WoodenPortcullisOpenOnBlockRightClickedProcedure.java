// Stand-in for Portcullises: net.autumnly.portcullises.procedures.WoodenPortcullisOpenOnBlockRightClickedProcedure (an open gate clicked).
package net.autumnly.portcullises.procedures;

import net.autumnly.portcullises.init.PortcullisesModBlocks;
import net.minecraft.world.level.LevelAccessor;

/** A right-click on an open wooden portcullis closes it: its connected open blocks become closed ones. */
public class WoodenPortcullisOpenOnBlockRightClickedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        PortcullisesModBlocks.swing(world, x, y, z, PortcullisesModBlocks.WOODEN_PORTCULLIS_OPEN, PortcullisesModBlocks.WOODEN_PORTCULLIS);
    }
}
