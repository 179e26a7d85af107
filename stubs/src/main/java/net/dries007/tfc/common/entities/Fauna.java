// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.entities.Fauna (only what Draroza calls).
package net.dries007.tfc.common.entities;

public enum Fauna {
}
