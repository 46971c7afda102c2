// Stand-in for the host's net.minecraft.world.Container: a fixed row of item stacks that menus' slots read and write.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    /** The stored stack itself (never null; EMPTY when the slot is empty). */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default void setChanged() {
    }

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }

    /**
     * Defaults to true here; the host leaves it abstract.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    default int getMaxStackSize() {
        return 99;
    }
}
