// Stand-in for the host's registry-aware ops: a data format with access to the registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    public RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /** The plain format under any registry wrapper. */
    public static DynamicOps<?> unwrap(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> registryOps ? registryOps.delegate : ops;
    }
}
