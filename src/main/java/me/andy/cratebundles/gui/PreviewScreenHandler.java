/*
 * Builds a read-only chest-style menu that shows a preview container above the player's own
 * inventory and turns clicks on kit icons into a second preview of that kit's contents. The
 * constructor adds rows*9 preview slots first, then 27 main-inventory slots and 9 hotbar slots, so
 * menu slot ids 0 to rows*9-1 match container indices. clicked intercepts those ids: it reads
 * custom data from the clicked stack, looks the kit up in the current ModConfig by bundle key and
 * reward index, and closes this menu before Cratebundles opens the kit view. Clicks on any other
 * id go to the default handling.
 */
package me.andy.cratebundles.gui;

import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.command.BundleCommand;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class PreviewScreenHandler extends AbstractContainerMenu {
    /**
     * Opened with startOpen in the constructor and closed with stopOpen in removed, so those two
     * calls stay paired.
     */
    private final Container previewInventory;
    private final int inventoryRows;

    // Custom slot implementation for preview items
    private static class PreviewSlot extends Slot {
        /**
         * Refuses both pickup and placement, so the standard slot logic can never move a stack
         * into or out of the preview container.
         */
        public PreviewSlot(Container inventory, int index, int x, int y) {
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

    /**
     * The container must hold at least rows*9 items; checkContainerSize rejects a smaller one
     * before any slot is added.
     */
    public PreviewScreenHandler(MenuType<?> type, int syncId, Inventory playerInventory, Container inventory, int rows) {
        super(type, syncId);
        this.previewInventory = inventory;
        this.inventoryRows = rows;
        // Ensure the container size matches the number of slots we'll create
        checkContainerSize(inventory, rows * 9); 
        inventory.startOpen(playerInventory.player);

        // Crate inventory slots (using our custom PreviewSlot)
        for (int i = 0; i < this.inventoryRows; ++i) {
            for (int j = 0; j < 9; ++j) {
                // Indices run row by row: row 1, column 2 is index 11, drawn at x = 8 + 2*18 = 44
                // and y = 18 + 18 = 36.
                this.addSlot(new PreviewSlot(this.previewInventory, j + i * 9, 8 + j * 18, 18 + i * 18));
            }
        }

        // Player inventory slots, placed below the preview rows
        int playerInvYOffset = this.inventoryRows * 18 + 18; // Adjusted based on actual rows

        // Player main inventory
        for (int i = 0; i < 3; ++i) { // 3 rows of player inventory
            for (int j = 0; j < 9; ++j) {
                // Adding 9 skips the player's first nine indices, which belong to the hotbar, so
                // these three rows cover indices 9 to 35; with rows = 3 the top row sits at y =
                // 72.
                this.addSlot(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, playerInvYOffset + i * 18));
            }
        }
        // Player hotbar
        int hotbarYOffset = playerInvYOffset + 54 + 4; // 54 is for 3 rows of inventory + 4px gap
        for (int i = 0; i < 9; ++i) {
            // The hotbar uses player indices 0 to 8; with rows = 3 it sits at y = 72 + 58 = 130.
            this.addSlot(new Slot(playerInventory, i, 8 + i * 18, hotbarYOffset));
        }
    }

    /**
     * This holds for every slot, so a shift-click moves nothing, not even between the player's own
     * inventory rows.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int invSlot) {
        // No items can be moved by shift-clicking in the preview screen.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int clickData, ContainerInput clickType, Player player) {
        // slotId is an index from 0 to (rows*9 - 1) for crate items if it's our preview slots
        if (slotId >= 0 && slotId < this.previewInventory.getContainerSize()) {
            // Reads the container directly, which works because each preview slot id equals its
            // container index.
            ItemStack clickedStack = this.previewInventory.getItem(slotId);
            // Only the server acts on kit icons. On the client, or for an empty stack, control
            // falls through to the return below without calling super, so the click does nothing.
            if (!clickedStack.isEmpty() && player instanceof ServerPlayer serverPlayer) {
                CustomData customDataComponent = clickedStack.get(DataComponents.CUSTOM_DATA);
                if (customDataComponent != null && !customDataComponent.isEmpty()) {
                    // The copy is only read, so the stack's own data is left as it is.
                    CompoundTag nbt = customDataComponent.copyTag(); // Get a copy of the CompoundTag
                    // A missing or non-boolean flag reads as false through orElse.
                    boolean isKitPreviewItem = nbt.getBoolean(BundleCommand.KIT_PREVIEW_ITEM_TAG).orElse(false);

                    if (nbt.contains(BundleCommand.KIT_PREVIEW_ITEM_TAG) && isKitPreviewItem) {
                        String parentBundleKey = nbt.getString(BundleCommand.KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG).orElse(null);
                        // -1 marks a missing index, and the check below rejects it.
                        int multiRewardIndex = nbt.getInt(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG).orElse(-1);
                        
                        Cratebundles.LOGGER.info("[PreviewClick] Clicked Kit Icon. ParentKey: {}, Index: {}", parentBundleKey, multiRewardIndex);

                        // If the key or index is missing, only a warning is logged and the player
                        // gets no message, but the click is still consumed.
                        if (parentBundleKey != null && multiRewardIndex != -1) {
                            ModConfig config = ConfigManager.getConfig();
                            // A null config and an unknown key both lead to the same red error
                            // message.
                            if (config != null && config.bundleTypes.containsKey(parentBundleKey)) {
                                BundleTypeConfig parentBundle = config.bundleTypes.get(parentBundleKey);
                                // Bounds the index against the list: with 3 rewards, index 2
                                // passes and index 3 fails.
                                if (parentBundle.rewards != null && multiRewardIndex >= 0 && multiRewardIndex < parentBundle.rewards.size()) {
                                    RewardConfig multiReward = parentBundle.rewards.get(multiRewardIndex);
                                    Cratebundles.LOGGER.info("[PreviewClick] Found multiReward. Type: {}", multiReward.type);
                                    if (multiReward.subRewards == null) {
                                        Cratebundles.LOGGER.info("[PreviewClick] multiReward.subRewards is NULL");
                                    } else {
                                        Cratebundles.LOGGER.info("[PreviewClick] multiReward.subRewards size: {}", multiReward.subRewards.size());
                                    }

                                    // The type match ignores case, so "multi" passes. A kit with
                                    // null or empty subRewards gets a yellow notice instead of an
                                    // empty preview.
                                    if ("MULTI".equalsIgnoreCase(multiReward.type) && multiReward.subRewards != null && !multiReward.subRewards.isEmpty()) {
                                        // Closing first lets the kit view take the place of this
                                        // menu, not open on top of it.
                                        serverPlayer.closeContainer(); // Close current crate preview
                                        // The title falls back to "Kit Contents" when the kit has
                                        // no display name.
                                        Cratebundles.openKitContentsPreviewGui(serverPlayer, multiReward.subRewards, multiReward.displayName != null ? multiReward.displayName : "Kit Contents");
                                    } else {
                                        player.sendSystemMessage(Component.literal("This item is not a valid kit or has no contents to preview.").withStyle(ChatFormatting.YELLOW));
                                        Cratebundles.LOGGER.warn("[PreviewClick] Failed check: Type='{}', subRewardsNull={}, subRewardsEmpty={}", 
                                            multiReward.type, 
                                            multiReward.subRewards == null, 
                                            (multiReward.subRewards != null && multiReward.subRewards.isEmpty()));
                                    }
                                } else {
                                    player.sendSystemMessage(Component.literal("Error: Could not find the details for this kit (index out of bounds or rewards list null).").withStyle(ChatFormatting.RED));
                                    Cratebundles.LOGGER.warn("[PreviewClick] Error: multiRewardIndex {} out of bounds for parentBundleKey {} rewards (size {}).", multiRewardIndex, parentBundleKey, parentBundle.rewards != null ? parentBundle.rewards.size() : "null");
                                }
                            } else {
                                player.sendSystemMessage(Component.literal("Error: Parent bundle configuration not found.").withStyle(ChatFormatting.RED));
                                Cratebundles.LOGGER.warn("[PreviewClick] Error: Parent bundle config not found for key: {}", parentBundleKey);
                            }
                        } else {
                             Cratebundles.LOGGER.warn("[PreviewClick] Error: parentBundleKey or multiRewardIndex was invalid from NBT. Key: {}, Index: {}", parentBundleKey, multiRewardIndex);
                        }
                        return; // Consumed the click.
                    }
                }
            }
            // If it wasn't one of our special kit items or something was missing, do NOT call super.clicked.
            // This will prevent default slot interaction for items in the preview in all other cases.
            return; 
        }
        // If slotId is outside the preview inventory's range (e.g., clicking player inventory slots)
        // allow default handling for those.
        super.clicked(slotId, clickData, clickType, player);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only as long as the preview container accepts the player.
        return this.previewInventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        // super.removed runs the menu's own cleanup first, then stopOpen balances the startOpen
        // made in the constructor for whichever player closes the menu.
        super.removed(player);
        this.previewInventory.stopOpen(player);
    }
}
