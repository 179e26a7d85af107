// Stand-in for TerraFirmaCraft: net.dries007.tfc.util.climate.Climate (only what Draroza calls).
package net.dries007.tfc.util.climate;

public class Climate {
}
