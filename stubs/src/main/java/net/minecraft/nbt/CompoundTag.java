// Stand-in for the host's net.minecraft.nbt.CompoundTag: an NBT map of string keys to tags, in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keys keep insertion order, so keySet and toString follow it; the real class keeps them in a
     * HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Stores {@code value}, returning the tag previously under {@code key} (or null). */
    @Nullable
    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    /** Any numeric tag; non-zero is true. */
    public Optional<Boolean> getBoolean(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box().doubleValue() != 0) : Optional.empty();
    }

    /** Any numeric tag, narrowed with {@link Number#intValue()}. */
    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box().intValue()) : Optional.empty();
    }

    /** Only a {@link StringTag}. */
    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Live view of the keys, in insertion order. */
    public Set<String> keySet() {
        return tags.keySet();
    }

    /** Copies {@code other}'s entries over this one, merging nested compounds present on both sides; returns this. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag from && tags.get(e.getKey()) instanceof CompoundTag into) {
                into.merge(from);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String key = e.getKey();
            b.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
