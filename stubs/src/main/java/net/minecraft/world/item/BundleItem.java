// Stand-in for the host's net.minecraft.world.item.BundleItem: a bag item that takes stacks in and gives the last one back on clicks.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.Mixins;

public class BundleItem extends Item {
    // Total room, in units where one item of a 64-stack weighs 1, of a 16-stack 4, of an unstackable 64.
    private static final int CAPACITY = 64;

    public BundleItem() {
        super(1, 0);
    }

    /** {@code stack} is the bundle on the cursor, clicked onto {@code slot}. True if the click was handled. */
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        // A cancelled head callback registered through standin.Mixins decides the result before
        // the stub logic runs.
        CallbackInfoReturnable<Boolean> cir = Mixins.head(BundleItem.class, "overrideStackedOnOther", stack, slot, action, player);
        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        ItemStack item = slot.getItem();
        if (action == ClickAction.PRIMARY && !item.isEmpty()) {
            int n = slot.mayPickup(player) ? insert(stack, item) : 0;
            if (n > 0) {
                item.shrink(n);
                if (item.isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                } else {
                    slot.setChanged();
                }
            }
            return true;
        }
        if (action == ClickAction.SECONDARY && item.isEmpty()) {
            List<ItemStack> contents = contents(stack);
            if (!contents.isEmpty() && slot.mayPlace(contents.get(contents.size() - 1))) {
                ItemStack last = contents.remove(contents.size() - 1);
                int n = Math.min(last.getCount(), slot.getMaxStackSize(last));
                ItemStack out = last.copy();
                out.setCount(n);
                last.shrink(n);
                if (!last.isEmpty()) {
                    contents.add(last);
                }
                store(stack, contents);
                slot.set(out);
            }
            return true;
        }
        return false;
    }

    /** {@code stack} is the bundle in {@code slot}, {@code other} the cursor stack reached through {@code access}. */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        CallbackInfoReturnable<Boolean> cir = Mixins.head(BundleItem.class, "overrideOtherStackedOnMe", stack, other, slot, action, player, access);
        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        boolean mayChange = slot.mayPickup(player) && slot.mayPlace(stack);
        if (action == ClickAction.PRIMARY && !other.isEmpty()) {
            int n = mayChange ? insert(stack, other) : 0;
            if (n > 0) {
                other.shrink(n);
                access.set(other.isEmpty() ? ItemStack.EMPTY : other);
                slot.setChanged();
            }
            return true;
        }
        if (action == ClickAction.SECONDARY && other.isEmpty()) {
            List<ItemStack> contents = contents(stack);
            if (mayChange && !contents.isEmpty()) {
                ItemStack last = contents.remove(contents.size() - 1);
                store(stack, contents);
                access.set(last);
                slot.setChanged();
            }
            return true;
        }
        return false;
    }

    // Puts as much of item into the bundle as fits (merging with an equal stored stack, moved to the end); returns the count taken; item is not changed.
    private static int insert(ItemStack bundle, ItemStack item) {
        // Rejects every bundle, unlike the game, which lets a bundle hold another bundle weighted
        // with its contents.
        if (item.isEmpty() || item.getItem() instanceof BundleItem) {
            return 0;
        }
        List<ItemStack> contents = contents(bundle);
        int used = 0;
        for (ItemStack held : contents) {
            used += weight(held) * held.getCount();
        }
        int n = Math.min(item.getCount(), (CAPACITY - used) / weight(item));
        if (n <= 0) {
            return 0;
        }
        ItemStack merged = item.copy();
        merged.setCount(n);
        for (int i = 0; i < contents.size(); i++) {
            if (ItemStack.isSameItemSameComponents(contents.get(i), item)) {
                merged.grow(contents.remove(i).getCount());
                break;
            }
        }
        contents.add(merged);
        store(bundle, contents);
        return n;
    }

    private static int weight(ItemStack stack) {
        return Math.max(1, CAPACITY / Math.max(1, stack.getMaxStackSize()));
    }

    // A mutable list of copies of the stored stacks.
    private static List<ItemStack> contents(ItemStack bundle) {
        List<ItemStack> contents = new ArrayList<>();
        bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, List.<ItemStack>of()).forEach(s -> contents.add(s.copy()));
        return contents;
    }

    private static void store(ItemStack bundle, List<ItemStack> contents) {
        if (contents.isEmpty()) {
            bundle.remove(DataComponents.BUNDLE_CONTENTS);
        } else {
            bundle.set(DataComponents.BUNDLE_CONTENTS, List.copyOf(contents));
        }
    }
}
