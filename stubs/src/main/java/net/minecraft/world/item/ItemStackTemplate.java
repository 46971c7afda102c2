// Stand-in for the host's net.minecraft.world.item.ItemStackTemplate: an unchangeable snapshot of a non-empty stack.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;

public record ItemStackTemplate(Item item, int count, DataComponentMap components) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalStateException("Stack must not be empty");
        }
        return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.getComponents());
    }
}
