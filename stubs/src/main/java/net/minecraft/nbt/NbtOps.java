// Stand-in for the host's net.minecraft.nbt.NbtOps: the NBT (Tag) data format.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }
}
