// Stand-in for TerraFirmaCraft: net.dries007.tfc.util.climate.Climate (only what Draroza calls).
package net.dries007.tfc.util.climate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * TFC's climate, as a plain model: the yearly average temperature is 20 °C at z = 0, one degree
 * colder for every 500 blocks north or south, and 1 °C colder for every 16 blocks above sea level (63).
 */
public class Climate {

    public static float getAverageTemperature(Level level, BlockPos pos) {
        float latitude = Math.abs(pos.m_123343_()) / 500.0F;
        float altitude = Math.max(0, pos.m_123342_() - 63) / 16.0F;
        return 20.0F - latitude - altitude;
    }
}
