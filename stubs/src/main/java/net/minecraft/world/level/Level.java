// Stand-in for the host's net.minecraft.world.level.Level: a world, with its side and registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public abstract class Level {
    /**
     * Always false here; Minecraft's Level reports its own side.
     */
    public boolean isClientSide() {
        return false;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }
}
