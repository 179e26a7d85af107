package com.draroza.client;

import com.draroza.network.RealmTag;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prefixes each player's name tag with their realm tag: the symbol in gold,
 * then the realm in its colour, then the name.
 */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeadTagRenderer {

    private HeadTagRenderer() {}

    private static final int GOLD = 0xFFD700;

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Only players get a prefix; a player with no realm tag keeps the name tag unchanged.
        if (!(event.getEntity() instanceof Player player)) return;
        RealmTag tag = ClientRealmData.get(player.m_20148_());
        if (tag == null) return;
        // Take the renderer's own content and wrap it in the tag, rather than
        // suppressing its render and drawing anew.
        MutableComponent line = Component.m_237113_("");
        if (tag.sym() != null && !tag.sym().isEmpty())
            line.m_7220_(Component.m_237113_(tag.sym() + " ")
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(GOLD))));
        line.m_7220_(Component.m_237113_("[" + tag.realm() + "] ")
            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(tag.color()))));
        // The renderer's content goes last, with its styling intact.
        line.m_7220_(event.getContent());
        event.setContent(line);
    }
}
