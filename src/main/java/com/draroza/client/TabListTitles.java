/*
 * Rewrites a player's tab-list name on the server whenever Forge asks for it. Only players who
 * belong to a realm are changed: their line is built from an optional gold rank, then the realm's
 * display name in brackets coloured from its hex string, then the name that was already set.
 * Players with no realm keep the name they had.
 */
package com.draroza.client;

import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Titles;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Titles in the player list: "Rank [Realm] Name", the rank in gold and the realm tag in the realm's colour.
 * Runs on the server, where the realm state lives.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class TabListTitles {
    private TabListTitles() {}

    @SubscribeEvent
    public static void onTabList(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RealmState st = RealmState.get(p.f_8924_);
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return;
        String rank = Titles.of(st, r, p.m_20148_());
        MutableComponent line = Component.m_237113_("");
        // An empty rank is skipped entirely, so the line then starts with the realm tag and has no
        // stray leading space.
        if (!rank.isEmpty()) {
            line.m_7220_(Component.m_237113_(rank + " ")
                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)));
        }
        line.m_7220_(Component.m_237113_("[" + r.displayName + "] ")
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(color(r.color)))));
        // Keeps a name already set by another listener, falling back to the player's plain name
        // when none was set.
        line.m_7220_(event.getDisplayName() != null ? event.getDisplayName() : p.m_7755_());
        event.setDisplayName(line);
    }

    /**
     * Accepts "#B33A3A" or "B33A3A". A null or unparsable string throws inside the try and falls
     * back to the default red.
     */
    private static int color(String hex) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // The mask keeps only the RGB part: "7F00FF00" parses to 0x7F00FF00 and comes out as
            // 0x00FF00.
            return Integer.parseInt(h, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return 0xB33A3A;
        }
    }
}
