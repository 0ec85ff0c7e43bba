// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Config values defined through a Builder; each reads its default until set() changes it. No file is read. */
public class ModConfigSpec {
    private ModConfigSpec() {
    }

    public static class Builder {
        public Builder comment(String... lines) {
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Invalid range [" + min + ", " + max + "] with default " + defaultValue + " for " + path);
            }
            return new IntValue(Arrays.asList(path.split("\\.")), defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Returns the default even before loading; NeoForge throws until the config is loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }
    }
}
