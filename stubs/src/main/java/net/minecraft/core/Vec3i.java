// Stand-in for Minecraft 1.20.1: net.minecraft.core.Vec3i (only what Draroza calls).
package net.minecraft.core;

/**
 * Minecraft's Vec3i is Comparable, by y, then z, then x; this stub is not, so positions here have
 * no natural order.
 */
public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    /** Squared distance between this position and another. */
    public double m_123331_(Vec3i other) {
        double dx = x - other.m_123341_();
        double dy = y - other.m_123342_();
        double dz = z - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Manhattan distance between this position and another. */
    public int m_123333_(Vec3i other) {
        return Math.abs(x - other.m_123341_()) + Math.abs(y - other.m_123342_()) + Math.abs(z - other.m_123343_());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
