// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.capabilities.food.FoodCapability (only what Draroza calls).
package net.dries007.tfc.common.capabilities.food;

public class FoodCapability {
}
