// Stand-in for the host's net.minecraft.core.RegistryAccess: the server's registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one set of registries of the stand-in server. */
    RegistryAccess SERVER = new RegistryAccess() {
    };
}
