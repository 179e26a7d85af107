// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.ShootingMachine (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.projectile.Missile;
import ru.magistu.siegemachines.entity.projectile.ProjectileBuilder;
import ru.magistu.siegemachines.util.CartesianGeometry;

/** A machine that shoots: arrows for the ballista, cobblestone for the others; a firing looses its shot as it ends. */
public class ShootingMachine extends Machine implements Shootable {

    /** Who works the firing in progress; its shot is his. */
    protected LivingEntity gunner;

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

    /** A firing spends one shot, from what a player working it carries, else from its inventory; with none it does not fire. */
    @Override
    public void use(LivingEntity user) {
        if (useticks > 0 || delayticks > 0) return;
        Container from = user instanceof Player p ? p.m_150109_() : inventory;
        for (int i = 0; i < from.m_6643_(); i++) {
            ItemStack stack = from.m_8020_(i);
            if (isValidAmmo(stack)) {
                stack.m_41774_(1);
                gunner = user;
                super.use(user);
                return;
            }
        }
    }

    /** aiStep: on the tick its firing ends, it shoots. */
    @Override
    public void m_8107_() {
        boolean loosing = useticks == 1;
        super.m_8107_();
        if (loosing && !m_9236_().m_5776_()) shoot();
    }

    /** Looses its type's projectile from the turret pivot along the turret's yaw and pitch at the type's speed, the gunner's. */
    public void shoot() {
        Missile shot = type.projectile.build(m_9236_(), gunner);
        if (shot == null) return;
        float yaw = m_146908_() + turretyaw;
        Vec3 from = m_20182_().m_82549_(CartesianGeometry.applyRotations(type.turretpivot, 0.0, yaw));
        Vec3 along = CartesianGeometry.applyRotations(new Vec3(0.0, 0.0, 1.0), turretpitch, yaw);
        shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        shot.m_6686_(along.f_82479_, along.f_82480_, along.f_82481_, getProjectileInitSpeed(), 0.0F);
        m_9236_().m_7967_(shot);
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
