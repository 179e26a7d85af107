/*
 * Watches every screen the client is about to open. When it is one of the Recruits mod's recruit
 * inventory or hire screens, it swaps in this mod's SoldierScreen or HireScreen. The replacement
 * is built from the original's menu, the local player's inventory and the original title.
 */
package com.draroza.client;

import com.talhanation.recruits.client.gui.RecruitHireScreen;
import com.talhanation.recruits.client.gui.RecruitInventoryScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Replaces the Recruits mod's inventory and hire screens with this mod's own screens when they open. */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecruitScreensHook {

    private RecruitScreensHook() {}

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is no inventory to pass to a replacement, so the original
        // screen opens unchanged.
        if (mc.f_91074_ == null) return;
        if (event.getNewScreen() instanceof RecruitInventoryScreen old) {
            event.setNewScreen(new SoldierScreen(
                    old.m_6262_(), mc.f_91074_.m_150109_(), old.m_96636_()));
        } else if (event.getNewScreen() instanceof RecruitHireScreen old) {
            event.setNewScreen(new HireScreen(
                    old.m_6262_(), mc.f_91074_.m_150109_(), old.m_96636_()));
        }
    }
}
