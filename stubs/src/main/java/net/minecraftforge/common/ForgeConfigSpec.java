// Stand-in for Forge 1.20.1: net.minecraftforge.common.ForgeConfigSpec (only what Draroza calls).
package net.minecraftforge.common;

import java.util.function.Supplier;

public class ForgeConfigSpec {

    /** A config value: holds its value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final T value;

        public ConfigValue(String path, T defaultValue) {
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        public BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }
}
