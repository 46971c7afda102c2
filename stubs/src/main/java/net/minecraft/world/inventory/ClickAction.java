// Stand-in for the host's net.minecraft.world.inventory.ClickAction: which mouse button a pickup click used.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
