// Stand-in for the host's net.minecraft.nbt.ShortTag: an immutable short NBT value (SNBT suffix "s").
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short value) {
        super(value, "s");
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }
}
