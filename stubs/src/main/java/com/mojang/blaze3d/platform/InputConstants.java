// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.platform.InputConstants (only what Draroza calls).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    /** UNKNOWN: the unbound key. */
    public static final Key f_84822_ = Type.KEYSYM.getOrCreate(-1);

    /** Keys (GLFW codes) held down right now. */
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(int keyCode) {
        return HELD.contains(keyCode);
    }

    /** Host side: holds or lets go of a key. */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) {
            HELD.add(keyCode);
        } else {
            HELD.remove(keyCode);
        }
    }

    /** getKey(String): the key a name like "key.keyboard.b" or "key.mouse.2" names, as the options file stores it. */
    public static Key m_84851_(String name) {
        if (name.startsWith("key.mouse.")) return Type.MOUSE.getOrCreate(Integer.parseInt(name.substring(10)) - 1);
        String k = name.substring(name.lastIndexOf('.') + 1);
        if (k.equals("unknown")) return f_84822_;
        if (k.equals("space")) return Type.KEYSYM.getOrCreate(32);
        return Type.KEYSYM.getOrCreate(k.length() == 1 ? Character.toUpperCase(k.charAt(0)) : Integer.parseInt(k));
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** A key of one type and code; its name reads like Minecraft's, e.g. "key.keyboard.j". */
    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            if (value == -1) {
                this.name = "key.keyboard.unknown";
            } else if (type == Type.MOUSE) {
                this.name = "key.mouse." + (value + 1);
            } else if (value == 32) {
                this.name = "key.keyboard.space";
            } else if (value > 32 && value < 127) {
                this.name = "key.keyboard." + Character.toLowerCase((char) value);
            } else {
                this.name = "key.keyboard." + value;
            }
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        /** Short label: the key's character for printable keys, else its name. */
        public String label() {
            if (type != Type.MOUSE && value > 32 && value < 127) {
                return String.valueOf(Character.toUpperCase((char) value));
            }
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
