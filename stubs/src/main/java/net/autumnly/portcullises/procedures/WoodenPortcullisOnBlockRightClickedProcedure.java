// Stand-in for Portcullises: net.autumnly.portcullises.procedures.WoodenPortcullisOnBlockRightClickedProcedure (a closed gate clicked).
package net.autumnly.portcullises.procedures;

import net.autumnly.portcullises.init.PortcullisesModBlocks;
import net.minecraft.world.level.LevelAccessor;

/** A right-click on a closed wooden portcullis opens it: its connected closed blocks become open ones. */
public class WoodenPortcullisOnBlockRightClickedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z) {
        PortcullisesModBlocks.swing(world, x, y, z, PortcullisesModBlocks.WOODEN_PORTCULLIS, PortcullisesModBlocks.WOODEN_PORTCULLIS_OPEN);
    }
}
