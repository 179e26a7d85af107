package com.draroza.core;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * The realm's chronicle. History entries and acknowledgements are posted as events on the Forge
 * event bus.
 */
public final class News {

    /** History entry colors (0xRRGGBB). */
    public static final int C_WAR = 0xC03F31, C_RAID = 0xE67E22, C_ALLY = 0x3498DB,
            C_PEACE = 0x2ECC71, C_RISE = 0xF1C40F, C_FALL = 0x333333,
            C_NEW = 0x9B59B6, C_INFO = 0x57F287, C_DEFAULT = 0x95A5A6;

    private News() {}

    /** An entry was appended. Carries the color so any observer can render it. */
    public static final class History extends Event {
        public final String title;
        public final String text;
        public final int color; // 0xRRGGBB
        /**
         * A public no-arg constructor is kept for the Forge event bus. history() always posts the
         * three-argument form.
         */
        public History() {
            this("", "", 0);
        }
        public History(String title, String text, int color) {
            this.title = title; this.text = text; this.color = color;
        }
    }

    /** A realm has been told its news. */
    public static final class Told extends Event {
        public final String realmId;
        public Told() { this(""); }
        public Told(String realmId) { this.realmId = realmId; }
    }

    /** Posts a history entry in the given color. */
    public static void history(String title, String text, int color) {
        // Posting is synchronous, so every listener has run before this returns.
        MinecraftForge.EVENT_BUS.post(new History(title, text, color));
    }

    /** Posts an acknowledgement for this realm; ignored when the id is null. */
    public static void told(String realmId) {
        // Only null is dropped. An empty id is still posted.
        if (realmId != null) MinecraftForge.EVENT_BUS.post(new Told(realmId));
    }
}
