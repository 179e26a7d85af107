// Stand-in for the Immersive Paintings mod: immersive_paintings.entity.ImmersivePaintingEntity (only what Draroza calls).
package immersive_paintings.entity;

import immersive_paintings.client.gui.ImmersivePaintingScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A painting hung in the world, showing one motive (none at first); using it opens the painting screen on the user's client. */
public class ImmersivePaintingEntity extends Entity {

    private ResourceLocation motive;

    public ImmersivePaintingEntity(EntityType<? extends ImmersivePaintingEntity> type, Level level) {
        super(type, level);
    }

    /** Registers the entity type immersive_paintings:painting once (the host may start more than once in one JVM). */
    public static synchronized void register() {
        ResourceLocation id = new ResourceLocation("immersive_paintings", "painting");
        if (!BuiltInRegistries.f_256780_.containsKey(id)) {
            Registry.register(BuiltInRegistries.f_256780_, id, new EntityType<>(ImmersivePaintingEntity::new));
        }
    }

    public ResourceLocation getMotive() {
        return motive;
    }

    public void setMotive(ResourceLocation motive) {
        this.motive = motive;
    }

    /** interact: the painting screen opens on the client of the player. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            mc.m_91152_(new ImmersivePaintingScreen(this));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (motive != null) tag.m_128359_("Motive", motive.toString());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        motive = tag.m_128441_("Motive") ? ResourceLocation.m_135820_(tag.m_128461_("Motive")) : null;
    }
}
