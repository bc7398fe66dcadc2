// Stand-in for Minecraft's CompoundTag: named values (strings, numbers, booleans, UUIDs, nested compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Getters answer "", 0, false or an empty compound for a missing key or a value of another kind. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putUUID(String key, UUID value) { values.put(key, value); }

    /** Returns the tag previously under the key, if it was one. */
    public Tag put(String key, Tag value) { return values.put(key, value) instanceof Tag t ? t : null; }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public double getDouble(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0D; }
    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }
    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }

    /** Throws for a missing key, as a UUID has no neutral default. */
    public UUID getUUID(String key) {
        if (values.get(key) instanceof UUID u) return u;
        throw new IllegalArgumentException("No UUID under '" + key + "'");
    }

    public Tag get(String key) { return values.get(key) instanceof Tag t ? t : null; }

    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public int size() { return values.size(); }

    /** Deep for nested tags; other values are immutable. */
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof Tag t ? t.copy() : v));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
