// Stand-in for the host's net.minecraft.nbt.DoubleTag: an immutable double NBT value (SNBT suffix "d").
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(value, "d");
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }
}
