// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: an open screen's slots, cursor stack and click handling.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> type, int containerId) {
        this.menuType = type;
        this.containerId = containerId;
    }

    /** The screen kind; null for the player's own inventory menu. */
    public @Nullable MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Nothing to send in the stand-in. */
    public void broadcastChanges() {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The stack on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Moves {@code stack} (changed in place) into slots [startIndex, endIndex): first merging into equal
     * stacks, then into one empty slot that accepts it. True if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int step = reverseDirection ? -1 : 1;
        int first = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            for (int i = first; !stack.isEmpty() && i >= startIndex && i < endIndex; i += step) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int n = Math.min(slot.getMaxStackSize(stack) - target.getCount(), stack.getCount());
                    if (n > 0) {
                        target.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = first; !stack.isEmpty() && i >= startIndex && i < endIndex; i += step) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.set(split(stack, n));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /**
     * Standard click handling. PICKUP: slot -999 drops the cursor (button 0 all, 1 one); other negative
     * ids do nothing; else bundle overrides, then place / take / merge / swap. QUICK_MOVE: repeats
     * quickMoveStack while it returns a stack of the item still in the slot.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_MOVE) {
            if (slotId < 0) {
                return;
            }
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && moved.getItem() == slot.getItem().getItem()) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        // Any input besides PICKUP and QUICK_MOVE is ignored here, while the real method also
        // handles hotbar swaps, cloning, throwing, collecting all and drag splitting.
        if (input != ContainerInput.PICKUP || button != 0 && button != 1) {
            return;
        }
        if (slotId == -999) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : split(carried, 1), true);
                if (button == 0 || carried.isEmpty()) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack slotStack = slot.getItem();
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        // Only bundles get to override the click here; in the real method the cursor's item and
        // the slot's item each get that chance, whatever item it is.
        if (carried.getItem() instanceof BundleItem bundle && bundle.overrideStackedOnOther(carried, slot, action, player)) {
            return;
        }
        SlotAccess cursor = new SlotAccess() {
            @Override
            public ItemStack get() {
                return getCarried();
            }

            @Override
            public boolean set(ItemStack stack) {
                setCarried(stack);
                return true;
            }
        };
        if (slotStack.getItem() instanceof BundleItem bundle
                && bundle.overrideOtherStackedOnMe(slotStack, carried, slot, action, player, cursor)) {
            return;
        }
        if (slotStack.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                if (n > 0) {
                    slot.set(split(carried, n));
                }
            }
        } else if (carried.isEmpty()) {
            if (slot.mayPickup(player)) {
                // Taking from a slot does not call the slot's onTake hook, which the real method
                // calls after moving the stack to the cursor.
                carried = split(slotStack, button == 0 ? slotStack.getCount() : (slotStack.getCount() + 1) / 2);
                slot.set(slotStack.isEmpty() ? ItemStack.EMPTY : slotStack);
            }
        } else if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
            if (slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - slotStack.getCount());
                if (n > 0) {
                    slotStack.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                }
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            carried = slotStack;
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Menu closed: the cursor stack goes back to the inventory (or is dropped). */
    public void removed(Player player) {
        // The player is not checked for being alive or still connected; in that case the real
        // method drops the cursor stack instead of returning it to the inventory.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    // Takes n items off the stack into a new stack of the same item and components.
    private static ItemStack split(ItemStack stack, int n) {
        ItemStack part = stack.copy();
        part.setCount(n);
        stack.shrink(n);
        return part;
    }
}
