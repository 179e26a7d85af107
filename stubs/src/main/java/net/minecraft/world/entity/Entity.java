// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Entity (only what Draroza calls).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/**
 * A plain entity: it keeps its UUID, network id, type, level, position, rotation, motion, custom name,
 * scoreboard tags, Forge persistent data, riding links and removal. A tick only counts the tick; a passenger's
 * ride tick then sets him on his vehicle. move() goes where the level leaves room.
 */
public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    public Level f_19853_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean shiftKeyDown;
    private float maxUpStep = 0.6F;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    /** hurtMarked: the motion changed and must be sent to the client. */
    public boolean f_19864_;
    /** horizontalCollision. */
    public boolean f_19862_;
    /** hasImpulse. */
    public boolean f_19812_;
    /** tickCount. */
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
    }

    /** One game tick: only the tick count advances. */
    public void m_8119_() {
        f_19797_++;
    }

    // ---- identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public UUID m_20148_() {
        return getUUID();
    }

    public String m_20149_() {
        return getUUID().toString();
    }

    /** The name the scoreboard knows this entity by. */
    public String m_6302_() {
        return m_20149_();
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** Forge's per-entity data, saved with the entity under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public RandomSource m_217043_() {
        return random;
    }

    // ---- level and server ----

    public Level m_9236_() {
        return f_19853_;
    }

    public MinecraftServer m_20194_() {
        return f_19853_ instanceof ServerLevel sl ? sl.getServer() : null;
    }

    /** Entities in general hold no permission level; players answer from the server's op list. */
    public boolean m_20310_(int level) {
        return false;
    }

    public Team m_5647_() {
        return f_19853_ == null ? null : f_19853_.m_6188_().m_83500_(m_6302_());
    }

    public boolean m_7307_(Entity other) {
        Team mine = m_5647_();
        return mine != null && mine == other.m_5647_();
    }

    // ---- position and rotation ----

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + m_20192_();
    }

    public float m_20192_() {
        return bbHeight * 0.85F;
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(m_146903_(), m_146904_(), m_146907_());
    }

    public BlockPos m_20183_() {
        return blockPosition();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public AABB m_20191_() {
        double half = bbWidth / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public float m_20205_() {
        return bbWidth;
    }

    public float m_20206_() {
        return bbHeight;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public float m_146908_() {
        return getYRot();
    }

    public float getXRot() {
        return xRot;
    }

    public float m_146909_() {
        return getXRot();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** Only living entities keep a head rotation. */
    public void m_5616_(float yHeadRot) {
    }

    /** The unit vector this entity looks along, from its rotation. */
    public Vec3 m_20252_(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double flat = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    /** The block hit along the look vector within {@code distance}, as the level's clip answers. */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = m_146892_();
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return f_19853_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
            fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 v) {
        return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** Moves by {@code by}, the horizontal and the vertical part each only when the level leaves room. */
    public void m_6478_(MoverType type, Vec3 by) {
        AABB box = m_20191_();
        f_19862_ = !f_19853_.m_45756_(this, box.m_82386_(by.f_82479_, 0.0, by.f_82481_));
        if (!f_19862_) m_6034_(x + by.f_82479_, y, z + by.f_82481_);
        boolean free = f_19853_.m_45756_(this, m_20191_().m_82386_(0.0, by.f_82480_, 0.0));
        if (free) m_6034_(x, y + by.f_82480_, z);
        onGround = !free && by.f_82480_ < 0.0;
    }

    /** Whether other entities collide with this one as with a solid (a boat does); plain entities do not. */
    public boolean m_5829_() {
        return false;
    }

    /** onGround: landed by the last move, or standing on a solid block (as after a teleport). */
    public boolean m_20096_() {
        return onGround || f_19853_ != null && !f_19853_.m_45756_(this, m_20191_().m_82386_(0.0, -1.0E-3, 0.0));
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** The stand-in world has no fluids, so nothing stands in water. */
    public boolean m_20069_() {
        return false;
    }

    public float m_274421_() {
        return maxUpStep;
    }

    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    /** Plays {@code sound} at this entity through its level. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        f_19853_.m_6263_(null, x, y, z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Drops {@code stack} as an item entity where this entity stands; null for an empty stack. */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(f_19853_, x, y, z, stack);
        f_19853_.m_7967_(item);
        return item;
    }

    // ---- riding ----

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** Passengers, and their passengers, depth first. */
    public Iterable<Entity> m_146897_() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            for (Entity q : p.m_146897_()) all.add(q);
        }
        return all;
    }

    /** Who steers this entity; plain entities are steered by nobody. */
    public LivingEntity m_6688_() {
        return null;
    }

    /** getPassengers. */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** startRiding: he gets on and is set on the vehicle. */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }

    /** rideTick: a passenger's tick, run after his vehicle's; then the vehicle sets him on it. */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    /** positionRider: the passenger is set where this entity stands. */
    public void m_7332_(Entity passenger) {
        passenger.m_6034_(x, y, z);
    }

    /** Every passenger gets off. */
    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** interact: a player uses a hand on this entity; a plain entity does nothing with it. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player,
                                                         net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    // ---- removal ----

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_8127_();
        m_20153_();
    }

    /** Forge's onAddedToWorld: called by the level once this entity has joined it. */
    public void onAddedToWorld() {
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // ---- saving ----

    /** Writes this entity's state (not its type) into {@code tag} and returns it. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128379_("OnGround", onGround);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        ListTag list = new ListTag();
        for (String t : tags) list.add(StringTag.m_129297_(t));
        if (!tags.isEmpty()) tag.m_128365_("Tags", list);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.copy());
        m_7380_(tag);
        return tag;
    }

    /** Reads what {@link #m_20240_} wrote. */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        m_6034_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        deltaMovement = new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        onGround = tag.m_128471_("OnGround");
        customName = tag.m_128441_("CustomName") ? Component.literal(tag.m_128461_("CustomName")) : null;
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData").copy() : null;
        m_7378_(tag);
    }

    /** Subclasses add their own state here. */
    protected void m_7380_(CompoundTag tag) {
    }

    /** Subclasses read their own state here. */
    protected void m_7378_(CompoundTag tag) {
    }

    // ---- CommandSource: a plain entity takes no messages ----

    public void sendSystemMessage(Component message) {
    }

    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_7755_().getString() + ", " + x + ", " + y + ", " + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
