// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.DoubleTag (a double value tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public DoubleTag(double data) {
        super(TAG_DOUBLE, data, "d");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(getAsDouble());
    }
}
