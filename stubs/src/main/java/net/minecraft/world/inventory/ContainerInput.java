// Stand-in for the host's net.minecraft.world.inventory.ContainerInput: the kind of click a player made in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** A plain left (button 0) or right (button 1) click. */
    PICKUP,
    /** A shift-click. */
    QUICK_MOVE
}
