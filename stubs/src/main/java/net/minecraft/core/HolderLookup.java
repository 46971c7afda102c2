// Stand-in for the host's net.minecraft.core.HolderLookup: access to the registries.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    interface Provider {
        default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
            return new RegistryOps<>(ops);
        }
    }
}
