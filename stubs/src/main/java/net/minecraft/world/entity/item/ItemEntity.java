// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: a dropped stack; records only its pickup delay and target.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity {
    public final ItemStack stack;
    public int pickupDelay;
    public @Nullable UUID target;

    public ItemEntity(ItemStack stack) {
        this.stack = stack;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }
}
