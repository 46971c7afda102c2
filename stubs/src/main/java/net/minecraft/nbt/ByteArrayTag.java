// Stand-in for the host's net.minecraft.nbt.ByteArrayTag: a byte[] NBT value, SNBT [B;...].
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(byte[] value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** The backing array (not a copy). */
    public byte[] value() {
        return value;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) b.append(',');
            b.append(value[i]).append("b");
        }
        return b.append(']').toString();
    }
}
