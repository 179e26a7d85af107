// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.machine.Machine (only what Draroza calls).
package ru.magistu.siegemachines.entity.machine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.item.MachineItem;

/**
 * A siege machine of one {@link MachineType}: its body yaw turns toward a destination yaw, its turret
 * pitch and yaw toward destination angles, and working it runs a firing time then a reload delay,
 * counted down each tick. It holds an inventory (ammunition).
 */
public class Machine extends Mob implements Useable {

    /** The item each type packs into. */
    private static final Map<MachineType, Item> ITEMS = new EnumMap<>(MachineType.class);
    /** Turret degrees turned a tick. */
    private static final float TURRET_SPEED = 2.0F;
    /** How far before its middle a ram's blow reaches, blocks. */
    private static final double RAM_REACH = 2.5;

    public final MachineInventory inventory = new MachineInventory(9);
    protected final MachineType type;
    protected float yawdest;
    protected float turretpitch;
    protected float turretyaw;
    protected float turretpitchprev;
    protected float turretyawprev;
    protected float turretpitchdest;
    protected float turretyawdest;
    protected int delayticks;
    protected int useticks;

    public Machine(EntityType<? extends Machine> entityType, Level level, MachineType type) {
        super(entityType, level);
        this.type = type;
    }

    @Override
    public Useable.UsageType getUsage() {
        return type.usage;
    }

    /** Starts a firing (or swing) when neither one is running nor the machine is reloading. */
    @Override
    public void use(LivingEntity user) {
        if (useticks <= 0 && delayticks <= 0 && type.usetime > 0) useticks = type.usetime;
    }

    @Override
    public boolean isStationary() {
        return type.stationary;
    }

    @Override
    public void setYawDest(float yaw) {
        this.yawdest = yaw;
    }

    public float getYawDest() {
        return yawdest;
    }

    /** Sets the body yaw at once, destination included. */
    public void setYaw(float yaw) {
        m_146922_(yaw);
        this.yawdest = yaw;
    }

    /** Turns the body toward the destination yaw by at most its turn speed. */
    public void updateYaw() {
        float diff = wrap(yawdest - m_146908_());
        float step = Math.max(-type.rotationspeed, Math.min(type.rotationspeed, diff));
        m_146922_(m_146908_() + step);
    }

    /** Turns the turret toward its destination angles, keeping the pitch inside the type's limits. */
    public void updateTurretRotations() {
        turretpitchprev = turretpitch;
        turretyawprev = turretyaw;
        float pitchDest = Math.max(-type.turretmaxpitch, Math.min(-type.turretminpitch, turretpitchdest));
        turretpitch += Math.max(-TURRET_SPEED, Math.min(TURRET_SPEED, pitchDest - turretpitch));
        turretyaw += Math.max(-TURRET_SPEED, Math.min(TURRET_SPEED, wrap(turretyawdest - turretyaw)));
    }

    /** Whether its turret (and a body that turns) stands on its destination angles, the pitch as far as its limits let it go. */
    public boolean onDestination() {
        float pitchDest = Math.max(-type.turretmaxpitch, Math.min(-type.turretminpitch, turretpitchdest));
        return (type.rotationspeed == 0.0F || Math.abs(wrap(yawdest - m_146908_())) < 0.01F)
                && Math.abs(wrap(turretyawdest - turretyaw)) < 0.01F && Math.abs(pitchDest - turretpitch) < 0.01F;
    }

    public float getTurretPitch() {
        return turretpitch;
    }

    public float getTurretPitch(float partialTick) {
        return turretpitchprev + (turretpitch - turretpitchprev) * partialTick;
    }

    public float getTurretYaw(float partialTick) {
        return turretyawprev + (turretyaw - turretyawprev) * partialTick;
    }

    public float getTurretPitchDest() {
        return turretpitchdest;
    }

    public int getDelayTicks() {
        return delayticks;
    }

    public int getUseTicks() {
        return useticks;
    }

    /** The item registered as siegemachines:&lt;type&gt;; made and registered on first ask when missing. */
    public Item getMachineItem() {
        return ITEMS.computeIfAbsent(type, t -> {
            ResourceLocation id = new ResourceLocation("siegemachines", t.name().toLowerCase(Locale.ROOT));
            if (BuiltInRegistries.f_257033_.containsKey(id)) return BuiltInRegistries.f_257033_.get(id);
            return Registry.register(BuiltInRegistries.f_257033_, id, new MachineItem(new Item.Properties(), t));
        });
    }

    /** The machine's item, carrying its health. */
    public ItemStack getMachineItemWithData() {
        ItemStack stack = new ItemStack(getMachineItem());
        stack.m_41784_().m_128350_("MachineHealth", m_21223_());
        return stack;
    }

    /** A machine is worked by its first passenger, a player as well as a mob. */
    @Override
    public LivingEntity m_6688_() {
        return m_146895_() instanceof LivingEntity rider ? rider : null;
    }

    /** mobInteract: a player gets on a machine nobody rides. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (m_20160_()) return InteractionResult.PASS;
        player.m_7998_(this, false);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_8107_();
    }

    /**
     * aiStep: runs the machine's turning, firing and reloading a tick on; a ram's swing lands on its last tick. A player
     * working it lays it where he looks.
     */
    public void m_8107_() {
        if (m_6688_() instanceof Player p) {
            yawdest = p.m_146908_();
            turretpitchdest = p.m_146909_();
            turretyawdest = type.rotationspeed == 0.0F ? wrap(p.m_146908_() - m_146908_()) : 0.0F;
        }
        if (useticks == 1 && type.usage == Useable.UsageType.RAM) strike();
        updateYaw();
        updateTurretRotations();
        if (useticks > 0 && --useticks == 0) delayticks = type.delaytime;
        else if (delayticks > 0) delayticks--;
    }

    /**
     * A ram's blow: along its facing, from half a block to {@link #RAM_REACH} blocks before its middle, the first
     * column holding a block from its foot to two above breaks its lowest such block.
     */
    private void strike() {
        double yaw = Math.toRadians(m_146908_());
        int foot = (int) Math.floor(m_20186_() + 0.01);
        for (double d = 0.5; d <= RAM_REACH; d += 0.25) {
            int x = (int) Math.floor(m_20185_() - Math.sin(yaw) * d), z = (int) Math.floor(m_20189_() + Math.cos(yaw) * d);
            for (int y = foot; y <= foot + 2; y++) {
                if (m_9236_().m_46961_(new BlockPos(x, y, z), true)) return;
            }
        }
    }

    private static float wrap(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** The machine's inventory. */
    public static class MachineInventory extends SimpleContainer {

        public MachineInventory(int size) {
            super(size);
        }

        /** Every slot's stack, empty ones included. */
        public List<ItemStack> getItems() {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < m_6643_(); i++) items.add(m_8020_(i));
            return items;
        }
    }
}
