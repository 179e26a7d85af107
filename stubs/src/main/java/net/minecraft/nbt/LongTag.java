// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.LongTag (a long value tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public LongTag(long data) {
        super(TAG_LONG, data, "L");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(getAsLong());
    }
}
