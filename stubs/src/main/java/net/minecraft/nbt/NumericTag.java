// Stand-in for the host's net.minecraft.nbt.NumericTag: common base of the immutable number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    NumericTag() {
    }

    /** The value as a boxed Byte, Short, Integer, Long, Float or Double. */
    public abstract Number box();

    @Override
    public NumericTag copy() {
        return this;
    }
}
