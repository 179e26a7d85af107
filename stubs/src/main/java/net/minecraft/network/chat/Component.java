// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Component (only what Draroza calls).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents (literal text or a translation key with args), a style, and siblings after it. */
public interface Component {
    /** The plain text: own contents then each sibling's, with no style. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** getVisualOrderText: the text with each part's style, for drawing. */
    FormattedCharSequence m_7532_();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    /** No language files are loaded: the key is the text, with its args put in for %s / %n$s, or appended after it. */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    /** Turns components into chat JSON. */
    class Serializer {
        /** toJson */
        public static String m_130703_(Component c) {
            return toJsonTree(c).toString();
        }

        private static JsonObject toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            if (c instanceof MutableComponent m && m.translationKey() != null) {
                o.addProperty("translate", m.translationKey());
                if (m.translationArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.translationArgs()) {
                        if (a instanceof Component ac) with.add(toJsonTree(ac));
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c instanceof MutableComponent m ? m.literalText() : c.getString());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            if (s.getHoverEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getHoverEvent().getAction().getName());
                Component shown = s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
                if (shown != null) e.add("contents", toJsonTree(shown));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
