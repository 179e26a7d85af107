// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.FloatTag (a float value tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public FloatTag(float data) {
        super(TAG_FLOAT, data, "f");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(getAsFloat());
    }
}
