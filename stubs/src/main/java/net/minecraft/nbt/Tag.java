// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.Tag (only what Draroza calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** The tag's type id, one of the TAG_ constants. */
    byte getId();

    /** A deep copy. */
    Tag copy();

    /** Writes this tag's payload (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    /** getAsString: a string tag's own text; other tags their text form. */
    default String m_7916_() {
        return toString();
    }
}
