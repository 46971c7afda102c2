package me.andy.cratebundles.gui;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only chest-style menu for a crate opening; the top rows are display slots and the player
 * inventory and hotbar follow, so crate slots come first in the menu's slot list.
 */
public class CrateScreenHandler extends AbstractContainerMenu {
    /**
     * Null when no opening session is attached; removed() then only runs the base cleanup.
     */
    @Nullable
    private final CrateOpeningSession session;
    private final Container crateInventory;
    private final int inventoryRows;
    private final int inventoryColumns = 9;
    
    // Custom slot implementation for crate display items
    private static class CrateDisplaySlot extends Slot {
        public CrateDisplaySlot(Container inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }
        
        @Override
        public boolean mayPickup(Player playerEntity) {
            return false; // Players can't take items from this slot
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false; // Players can't place items in this slot
        }
    }

    public CrateScreenHandler(int syncId, Inventory playerInventory, Container inventory, @Nullable CrateOpeningSession session,
                          MenuType<?> type, int actualRows) {
        super(type, syncId);
        this.session = session;
        this.crateInventory = inventory;
        this.inventoryRows = actualRows;

        // The container must hold at least rows * 9 stacks; with 3 rows it needs 27 slots, or
        // construction fails before any slot is added.
        checkContainerSize(inventory, this.inventoryRows * this.inventoryColumns);
        inventory.startOpen(playerInventory.player);

        // Crate inventory slots
        for (int i = 0; i < this.inventoryRows; ++i) {
            for (int j = 0; j < this.inventoryColumns; ++j) {
                // Menu slots 0 to rows*9-1 map one to one onto container indices, row by row; x
                // starts at 8 and each cell is 18 pixels wide.
                this.addSlot(new CrateDisplaySlot(inventory, j + i * this.inventoryColumns, 8 + j * 18, 18 + i * 18));
            }
        }

        // Player inventory slots
        int playerInvYOffset = this.inventoryRows * 18 + 18; // Y position for player inventory top row
        // Player main inventory
        for (int i = 0; i < 3; ++i) { // 3 rows
            for (int j = 0; j < 9; ++j) { // 9 columns
                // Container indices 9 to 35 are the player's main inventory, so the +9 skips the
                // hotbar, which is added last.
                this.addSlot(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, playerInvYOffset + i * 18));
            }
        }
        // Player hotbar
        int hotbarYOffset = playerInvYOffset + 54 + 4; // 54 is height of 3 rows of player inv, +4 for spacing
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(playerInventory, i, 8 + i * 18, hotbarYOffset));
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the player who owns the session stops it, so another viewer closing this menu
        // leaves the opening running.
        if (this.session != null && player.getUUID().equals(this.session.getPlayerId())) {
            this.session.stopOpen();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-click moves nothing from any slot, so no item can enter or leave through this
        // path.
        Slot slot = this.slots.get(slotIndex);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        
        // Don't allow shift-clicking from the crate inventory slots
        if (slot instanceof CrateDisplaySlot) {
            return ItemStack.EMPTY;
        }
        
        // Shift-clicking is disabled for player inventory slots as well
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.crateInventory.stillValid(player);
    }
}
