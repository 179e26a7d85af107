// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.capabilities.food.IFood (only what Draroza calls).
package net.dries007.tfc.common.capabilities.food;

public interface IFood {
}
