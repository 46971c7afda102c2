// Stand-in for the host's net.minecraft.world.entity.player.Player: a player with an inventory and an open menu.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends Entity {
    private final String name;
    private final UUID uuid;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public boolean shiftKeyDown;
    public boolean creative;

    protected Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public abstract Level level();

    /** Shows a line to this player. */
    protected abstract void print(String line);

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void sendSystemMessage(Component message) {
        print("[chat] " + message.getString());
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(40);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isCreative() {
        return creative;
    }

    public void awardStat(Stat<?> stat) {
        print("[stat] " + stat);
    }

    /**
     * throwRandomly is ignored and the returned entity is never added to a world; the real method
     * gives the dropped item a position and motion.
     */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        print("[dropped] " + stack.getCount() + " " + stack.getItem() + " \"" + stack.getHoverName().getString() + "\"");
        return new ItemEntity(stack);
    }
}
