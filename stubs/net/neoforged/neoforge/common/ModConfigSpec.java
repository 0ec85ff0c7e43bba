// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Config values defined through a Builder; each reads its default until set() changes it. No file is read. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop an empty path");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Invalid range [" + min + ", " + max + "] with default " + defaultValue + " for " + path);
            }
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(Arrays.asList(path.split("\\.")));
            IntValue value = new IntValue(fullPath, defaultValue, comment, translation, min, max);
            comment = "";
            translation = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("A push() on the config builder has no matching pop(): " + currentPath);
            }
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final String translation;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, String translation) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.translation = translation;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslation() {
            return translation;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, String translation, int min, int max) {
            super(path, defaultValue, comment, translation);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
