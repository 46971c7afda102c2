// Stand-in for the host's net.minecraft.nbt.LongArrayTag: a long[] NBT value, SNBT [L;...].
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(long[] value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** The backing array (not a copy). */
    public long[] value() {
        return value;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) b.append(',');
            b.append(value[i]).append("L");
        }
        return b.append(']').toString();
    }
}
