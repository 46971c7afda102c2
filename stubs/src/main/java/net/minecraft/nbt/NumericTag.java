// Stand-in for the host's net.minecraft.nbt.NumericTag: common base of the immutable number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final String suffix;

    NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    /** The value as a boxed Byte, Short, Integer, Long, Float or Double. */
    public Number box() {
        return value;
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** SNBT: the number and its type's suffix. */
    @Override
    public String toString() {
        return value + suffix;
    }
}
