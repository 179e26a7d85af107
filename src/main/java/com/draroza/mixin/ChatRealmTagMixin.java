package com.draroza.mixin;

import com.leclowndu93150.proximitychat.chat.ChatManager;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Titles;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Proximity Chat: appends the player's realm to the name returned by
 * {@code ChatManager.getDisplayName}, as {@code <name> <colour>@<realm>},
 * followed by the ruler's title when the player is the realm's monarch.
 */
@Mixin(value = ChatManager.class, remap = false)
public abstract class ChatRealmTagMixin {

    /** Longer realm names are cut short in chat. */
    private static final int DRAROZA$MAX_REALM = 24;

    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true, remap = false)
    private static void draroza$appendRealm(ServerPlayer player,
                                             CallbackInfoReturnable<String> cir) {
        // Any throwable leaves the original display name in place.
        try {
            // Without the player's server field there is no realm state to read.
            if (player == null || player.f_8924_ == null) return;
            String base = cir.getReturnValue();
            if (base == null || base.isEmpty()) return;
            RealmState st = RealmState.get(player.f_8924_);
            Realm r = st.realmOf(player.m_20148_());
            if (r == null) return;
            String name = r.displayName == null ? "" : r.displayName;
            if (name.isEmpty()) return;
            if (name.length() > DRAROZA$MAX_REALM) {
                // A 30-character name becomes 23 characters plus "…", 24 in all.
                name = name.substring(0, DRAROZA$MAX_REALM - 1) + "…";
            }
            // Only the realm's monarch gets a title; everyone else gets an empty rank and no
            // suffix.
            String rank = Realms.isMonarch(r, player.m_20148_())
                    ? Titles.ruler(st, r, player.m_20148_()) : "";
            String colour = draroza$colour(r.color);
            StringBuilder sb = new StringBuilder(base);
            sb.append(' ').append(colour).append('@').append(name);
            if (!rank.isEmpty()) sb.append(" §8· §6").append(rank);
            cir.setReturnValue(sb.toString());
        } catch (Throwable ignored) {
            // cosmetic -> never break chat
        }
    }

    /** Nearest Minecraft colour to the realm's hex: the prefix is {@code §}
     *  codes, so a raw hex string cannot render. Ties resolve to the first
     *  matching formatting; an unreadable hex gives aqua. */
    private static String draroza$colour(String hex) {
        int rgb;
        try {
            String h = hex != null && hex.startsWith("#") ? hex.substring(1) : hex;
            // Both "#FF8800" and "FF8800" parse. A null hex throws, as does an 8-digit value too
            // large for an int, so both give aqua.
            rgb = Integer.parseInt(h, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return "§b";
        }
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        ChatFormatting best = ChatFormatting.AQUA;
        // Colours are compared by squared RGB distance. Because the test is strict <, the first
        // colour in enum order wins a tie.
        long bestDist = Long.MAX_VALUE;
        for (ChatFormatting f : ChatFormatting.values()) {
            if (!f.m_126664_() || f.m_126665_() == null) continue; // skip bold/reset/etc.
            int c = f.m_126665_();
            long dr = r - ((c >> 16) & 0xFF), dg = g - ((c >> 8) & 0xFF), db = b - (c & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDist) { bestDist = d; best = f; }
        }
        return best.toString(); // the § section-code
    }
}
