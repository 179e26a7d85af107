// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.blocks.rock.Rock (only what Draroza calls).
package net.dries007.tfc.common.blocks.rock;

public enum Rock {
}
