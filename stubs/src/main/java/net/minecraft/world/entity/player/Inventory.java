// Stand-in for the host's net.minecraft.world.entity.player.Inventory: a player's 41 stacks (hotbar 0-8, main 9-35, armour 36-39, offhand 40).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    private static final int MAIN_SIZE = 36;
    public final Player player;
    /** The held hotbar slot, 0-8. */
    public int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public ItemStack getSelectedItem() {
        return selected >= 0 && selected < 9 ? getItem(selected) : ItemStack.EMPTY;
    }

    /** First empty slot of 0-35, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills partial equal stacks in 0-35, then empty slots; shrinks {@code stack} to what is left and
     * returns false if anything is. A creative player's leftover is deleted (count 0, returns true).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        int max = stack.getMaxStackSize();
        // The host first tries the selected hotbar slot and the offhand; here only 0-35 are
        // scanned, in order.
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = getItem(i);
            if (!held.isEmpty() && held.getCount() < max && ItemStack.isSameItemSameComponents(held, stack)) {
                int n = Math.min(max - held.getCount(), stack.getCount());
                held.grow(n);
                stack.shrink(n);
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                int n = Math.min(max, stack.getCount());
                ItemStack placed = stack.copy();
                placed.setCount(n);
                setItem(i, placed);
                stack.shrink(n);
            }
        }
        if (stack.isEmpty()) {
            return true;
        }
        if (player != null && player.isCreative()) {
            stack.setCount(0);
            return true;
        }
        return false;
    }

    /** Adds the stack; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
