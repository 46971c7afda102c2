// Stand-in for the host's net.minecraft.nbt.FloatTag: an immutable float NBT value (SNBT suffix "f").
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(value, "f");
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }
}
