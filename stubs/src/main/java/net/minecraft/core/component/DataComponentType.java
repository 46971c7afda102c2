// Stand-in for the host's net.minecraft.core.component.DataComponentType: a kind of item data, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface DataComponentType<T> {
    Tag encode(T value);

    /** Reads a value from its NBT form; throws IllegalArgumentException for malformed data. */
    T decode(Tag tag);

    static <T> DataComponentType<T> of(Function<T, Tag> encoder, Function<Tag, T> decoder) {
        return new DataComponentType<>() {
            @Override
            public Tag encode(T value) {
                return encoder.apply(value);
            }

            @Override
            public T decode(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }
}
