// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.region.Units (only what Draroza calls).
package net.dries007.tfc.world.region;

/** TFC's world map units: one grid cell is 128 blocks wide. */
public class Units {

    private static final int GRID_WIDTH_IN_BLOCKS = 128;

    public static int blockToGrid(int block) {
        return Math.floorDiv(block, GRID_WIDTH_IN_BLOCKS);
    }
}
