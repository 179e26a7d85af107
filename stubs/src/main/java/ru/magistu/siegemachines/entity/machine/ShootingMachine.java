// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.ShootingMachine (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.projectile.ProjectileBuilder;

/** A machine that shoots: arrows for the ballista, cobblestone for the others. */
public class ShootingMachine extends Machine implements Shootable {

    public ShootingMachine(EntityType<? extends ShootingMachine> entityType, Level level, MachineType type) {
        super(entityType, level, type);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public MachineType getMachineType() {
        return type;
    }

    @Override
    public float getProjectileInitSpeed() {
        return type.projectilespeed;
    }

    @Override
    public ProjectileBuilder getProjectileBuilder() {
        return type.projectile;
    }

    public List<Item> getValidAmmo() {
        return type == MachineType.BALLISTA ? List.of(Items.f_42412_) : List.of(Items.f_42594_);
    }

    public boolean isValidAmmo(Item item) {
        return getValidAmmo().contains(item);
    }

    public boolean isValidAmmo(ItemStack stack) {
        return !stack.m_41619_() && isValidAmmo(stack.m_41720_());
    }

    /** A firing spends one shot from its inventory; with none loaded it does not fire. */
    @Override
    public void use(LivingEntity user) {
        if (useticks > 0 || delayticks > 0) return;
        for (ItemStack stack : inventory.getItems()) {
            if (isValidAmmo(stack)) {
                stack.m_41774_(1);
                super.use(user);
                return;
            }
        }
    }

    @Override
    public boolean hasAmmo() {
        for (ItemStack stack : inventory.getItems()) {
            if (isValidAmmo(stack)) return true;
        }
        return false;
    }

    @Override
    public void setTurretRotationsDest(float pitch, float yaw) {
        this.turretpitchdest = pitch;
        this.turretyawdest = yaw;
    }
}
