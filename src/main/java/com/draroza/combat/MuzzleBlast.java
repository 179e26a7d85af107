package com.draroza.combat;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.magistu.siegemachines.entity.projectile.Cannonball;

/**
 * Plays this mod's blast effect where a {@code siegemachines} cannonball enters the world.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class MuzzleBlast {

    private MuzzleBlast() {}

    /** Strength of the blast effect. */
    private static final float POWER = 2.0f;

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        // Only the server plays the blast; joins on the client side are ignored.
        if (level.m_5776_()) return;
        if (!(event.getEntity() instanceof Cannonball ball)) return;
        Vec3 at = ball.m_20182_();
        // Plays once per cannonball, at its position on entering the world.
        EoEffects.blast(level, at, POWER);
    }
}
