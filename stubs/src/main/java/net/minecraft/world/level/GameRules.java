// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.GameRules (only what Draroza calls).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** A level's rule values by key; a rule never set has its key's default. */
public class GameRules {
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);

    private final Map<Key<?>, Object> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        Object v = values.get(key);
        return v == null ? key.defaultValue : (Boolean) v;
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class BooleanValue {
    }
}
