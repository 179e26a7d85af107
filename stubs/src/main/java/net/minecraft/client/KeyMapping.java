// Stand-in for Minecraft 1.20.1: net.minecraft.client.KeyMapping (only what Draroza calls).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * A named key binding in a category: its bound key, whether it is held, and a count of presses
 * not yet consumed. The host presses and holds keys through {@link #set(int, boolean)}.
 */
public class KeyMapping {
    /** Every mapping made, by name. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** The mappings bound to each key, rebuilt by resetMapping. */
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new LinkedHashMap<>();

    private final String name;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** Host side: holds or lets go of the key with this GLFW code; a new hold counts as a press. */
    public static void set(int keyCode, boolean down) {
        InputConstants.setKeyDown(keyCode, down);
        List<KeyMapping> bound = BY_KEY.get(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        if (bound != null) {
            for (KeyMapping m : bound) {
                if (down && !m.isDown) {
                    m.clickCount++;
                }
                m.isDown = down;
            }
        }
    }

    /** resetMapping: rebinds the key table after keys were changed. */
    public static void m_90854_() {
        BY_KEY.clear();
        for (KeyMapping m : ALL.values()) {
            BY_KEY.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    /** Every mapping made, in order (what the options file lists). */
    static Collection<KeyMapping> all() {
        return ALL.values();
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** setKey */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** consumeClick: true (using up one press) while presses are pending. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** matches(keysym, scancode) */
    public boolean m_90832_(int keysym, int scancode) {
        if (keysym == InputConstants.f_84822_.m_84873_()) {
            return false;
        }
        return key != InputConstants.f_84822_ && key.m_84873_() == keysym;
    }

    /** isUnbound */
    public boolean m_90862_() {
        return key == InputConstants.f_84822_;
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        return Component.m_237113_(key.label());
    }
}
