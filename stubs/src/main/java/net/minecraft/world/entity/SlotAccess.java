// Stand-in for the host's net.minecraft.world.entity.SlotAccess: read and replace one stack held somewhere (e.g. the cursor).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    /** Replaces the stack; true if it was accepted. */
    boolean set(ItemStack stack);
}
