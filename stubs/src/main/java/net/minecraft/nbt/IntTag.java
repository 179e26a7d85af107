// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.IntTag (a int value tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public IntTag(int data) {
        super(TAG_INT, data, "");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(getAsInt());
    }
}
