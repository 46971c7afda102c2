// Stand-in for the host's net.minecraft.core.Registry: values by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> {
    T getValue(@Nullable Identifier id);

    boolean containsKey(Identifier id);

    Identifier getKey(T value);
}
