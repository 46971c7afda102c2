// Stand-in for the host's net.minecraft.nbt.ByteTag: an immutable byte NBT value (SNBT suffix "b").
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super(value, "b");
    }

    public static ByteTag valueOf(byte value) {
        // This makes a new tag on each call; the real class hands out cached instances.
        return new ByteTag(value);
    }

    /** 1b for true, 0b for false. */
    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }
}
