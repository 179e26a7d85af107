// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.Cannon (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A cannon (the culverin): it shoots cannonballs, and each shot kicks it back a little. */
public class Cannon extends ShootingMachine {

    /** How far a shot kicks the gun back, blocks. */
    private static final double KICK = 0.5;

    public Cannon(EntityType<? extends Cannon> entityType, Level level) {
        super(entityType, level, MachineType.CULVERIN);
    }

    /** Its shot: the cannonball item. */
    @Override
    public List<Item> getValidAmmo() {
        return List.of(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("siegemachines", "cannonball")));
    }

    /** Looses a cannonball, and the gun is kicked back, away from where its barrel points. */
    @Override
    public void shoot() {
        super.shoot();
        double yaw = Math.toRadians(m_146908_() + turretyaw);
        m_6478_(MoverType.SELF, new Vec3(Math.sin(yaw) * KICK, 0.0, -Math.cos(yaw) * KICK));
    }
}
