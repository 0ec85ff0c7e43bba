// Stand-in for the host's net.minecraft.nbt.CompoundTag (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Named values. Numbers read back as any numeric type; a missing key or one of another type
 * reads as "" / 0 / false.
 */
public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public void putString(String key, String value) {
        tags.put(key, Objects.requireNonNull(value, "value"));
    }

    public String getString(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public void putFloat(String key, float value) {
        tags.put(key, value);
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    /** Stored as a byte, 1 or 0. */
    public void putBoolean(String key, boolean value) {
        tags.put(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public void putUUID(String key, UUID value) {
        tags.put(key, Objects.requireNonNull(value, "value"));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        if (tags.get(key) instanceof UUID value) {
            return value;
        }
        throw new IllegalArgumentException("No UUID stored under " + key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof Number value ? value : 0;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
