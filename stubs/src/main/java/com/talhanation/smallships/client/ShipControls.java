// Stand-in for the Small Ships mod: its client's reading of the rider's keys.
package com.talhanation.smallships.client;

import com.talhanation.smallships.world.entity.ship.Ship;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.host.Host;

/** The rider's forward key sets his ship's sail. */
public final class ShipControls {
    private ShipControls() {}

    /** Each client tick's end: every press of the forward key, by a player riding a ship with no screen open, sets its sail a step higher. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        while (mc.f_91066_.f_92085_.m_90859_()) {
            ServerPlayer rider = Host.current() == null ? null : Host.current().clientPlayer();
            if (mc.f_91074_ != null && mc.f_91080_ == null && rider != null && rider.m_20202_() instanceof Ship ship) ship.sailUp(rider);
        }
    }
}
