package com.draroza.combat;

import com.draroza.Draroza;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Light-touch PvP balance. Player-vs-player damage from certain melee weapons and from critical
 * arrows is reduced, and no single hit may exceed a fraction of the victim's max health.
 *
 * Applied to event damage; only ever LOWERS it.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CombatBalance {
    private CombatBalance() {
    }

    // ---- Knobs ---------------------------------------------------------------------------------

    /**
     * Every player-vs-player hit is capped to this fraction of the VICTIM's max health, so no
     * single hit can delete a full-health player.
     */
    private static final float PVP_MAX_HIT_FRACTION = 0.6f;

    /** Multiplier for player-vs-player damage from a critical (fully charged) arrow. */
    private static final float CRIT_ARROW_MULT = 0.55f;

    private record Nerf(String match, float mult) {
    }

    private static final Nerf[] MELEE_NERFS = {
            new Nerf("halberd", 0.45f),
            new Nerf("poleaxe", 0.50f),
            new Nerf("ahlspiess", 0.55f),
    };

    // ---- Handler -------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim))
            return; // only PLAYER victims

        ServerPlayer attacker = attackerOf(event);
        if (attacker == null || attacker == victim)
            return; // PvP only

        float amount = event.getAmount();
        float original = amount;

        // Arrows are recognised by the direct entity, not the attacker, so a bow hit never takes a
        // melee multiplier from whatever the shooter holds.
        Entity direct = event.getSource().m_7640_();
        if (direct instanceof AbstractArrow arrow) {
            if (arrow.m_36795_())
                amount *= CRIT_ARROW_MULT; // a fully charged shot
        } else {
            // An empty hand gives "", which matches no entry.
            String held = idOf(attacker.m_21205_());
            // Matching is by substring of the registry id and the first match wins, so an id
            // containing two names takes the earlier multiplier.
            for (Nerf n : MELEE_NERFS) { // only the listed weapons are nerfed; everything else untouched
                if (held.contains(n.match())) {
                    amount *= n.mult();
                    break;
                }
            }
        }

        // The hard cap: no single PvP hit exceeds this fraction of the victim's max health,
        // whatever the attack type.
        float cap = victim.m_21233_() * PVP_MAX_HIT_FRACTION;
        if (amount > cap)
            amount = cap;

        // Writing back only when lowered keeps the event amount from ever rising and limits the
        // debug log to changed hits.
        if (amount < original) {
            event.setAmount(amount);
            Draroza.LOGGER.debug("[Draroza] pvp balance: {} -> {} on {}", original, amount,
                    victim.m_36316_().getName());
        }
    }

    /** The player responsible for the damage, covering direct melee + projectiles, or null. */
    private static ServerPlayer attackerOf(LivingDamageEvent event) {
        Entity e = event.getSource().m_7639_();
        return (e instanceof ServerPlayer sp) ? sp : null;
    }

    private static boolean isCrossbow(ItemStack stack) {
        return idOf(stack).contains("crossbow");
    }

    private static String idOf(ItemStack stack) {
        return (stack == null || stack.m_41619_()) ? ""
                : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }
}
