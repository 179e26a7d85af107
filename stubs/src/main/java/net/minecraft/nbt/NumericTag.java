// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NumericTag (base of the number tags).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final byte id;
    private final Number data;
    private final String suffix;

    NumericTag(byte id, Number data, String suffix) {
        this.id = id;
        this.data = data;
        this.suffix = suffix;
    }

    @Override
    public byte getId() {
        return id;
    }

    /**
     * Uses Number.longValue, which truncates toward zero; Minecraft's DoubleTag floors instead, so
     * -1.5 gives -1 here but -2 there.
     */
    public long getAsLong() {
        return data.longValue();
    }

    public int getAsInt() {
        return data.intValue();
    }

    public byte getAsByte() {
        return data.byteValue();
    }

    public double getAsDouble() {
        return data.doubleValue();
    }

    public float getAsFloat() {
        return data.floatValue();
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data + suffix;
    }
}
