// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.util.CartesianGeometry (only what Draroza calls).
package ru.magistu.siegemachines.util;

import net.minecraft.world.phys.Vec3;

public class CartesianGeometry {

    /** Turns {@code v} by {@code pitch} about the x axis, then by {@code yaw} about the y axis (degrees, Minecraft yaw). */
    public static Vec3 applyRotations(Vec3 v, double pitch, double yaw) {
        double p = Math.toRadians(pitch);
        double y = -Math.toRadians(yaw);
        double x1 = v.f_82479_;
        double y1 = v.f_82480_ * Math.cos(p) - v.f_82481_ * Math.sin(p);
        double z1 = v.f_82480_ * Math.sin(p) + v.f_82481_ * Math.cos(p);
        return new Vec3(x1 * Math.cos(y) + z1 * Math.sin(y), y1, -x1 * Math.sin(y) + z1 * Math.cos(y));
    }
}
