// Stand-in for the host's net.minecraft.nbt.Tag: common interface of all NBT tags; toString() is SNBT.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    /** Present only for a {@link StringTag}. */
    default Optional<String> asString() {
        return Optional.empty();
    }

    /** Deep copy (immutable tags may return themselves). */
    Tag copy();
}
