// Stand-in for the host's net.minecraft.nbt.IntTag: an immutable int NBT value.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) {
        super(value, "");
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }
}
