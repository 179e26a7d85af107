// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ByteTag (a byte value tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public ByteTag(byte data) {
        super(TAG_BYTE, data, "b");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getAsByte());
    }
}
