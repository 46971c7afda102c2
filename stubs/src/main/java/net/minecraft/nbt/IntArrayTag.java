// Stand-in for the host's net.minecraft.nbt.IntArrayTag: an int[] NBT value, SNBT [I;...].
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** The backing array (not a copy). */
    public int[] value() {
        return value;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) b.append(',');
            b.append(value[i]);
        }
        return b.append(']').toString();
    }
}
