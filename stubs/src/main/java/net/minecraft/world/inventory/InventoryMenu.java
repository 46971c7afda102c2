// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu: the player's own always-open inventory screen.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lays out the player's slots in the host's order, but slots 0-4 are a plain five-slot container
 * that crafts nothing, and shift-clicks don't send gear to the armour or offhand slots as the
 * host's menu does.
 */
public class InventoryMenu extends AbstractContainerMenu {
    /** Menu slots: 0-4 crafting placeholder, 5-8 armour (inventory 39..36), 9-35 main, 36-44 hotbar, 45 offhand (40). */
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(crafting, i, 0, 0));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Main goes to the hotbar, the hotbar to main, anything else to main then hotbar; EMPTY if nothing moved. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index >= 9 && index < 36) {
            moved = moveItemStackTo(stack, 36, 45, false);
        } else if (index >= 36 && index < 45) {
            moved = moveItemStackTo(stack, 9, 36, false);
        } else {
            moved = moveItemStackTo(stack, 9, 45, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
