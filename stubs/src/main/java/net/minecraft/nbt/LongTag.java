// Stand-in for the host's net.minecraft.nbt.LongTag: an immutable long NBT value (SNBT suffix "L").
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long value) {
        super(value, "L");
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }
}
