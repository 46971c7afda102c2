/*
 * Serves a server-side chest menu in which a player with the reward-configuration permission edits
 * one bundle type: its rewards appear as items in a five-row grid, and a row of button items
 * changes its permission and animation settings. The constructor adds the reward, control,
 * player-inventory and hotbar slots in that order, then fills the control row. Click handling
 * turns button clicks into setting changes that are saved at once, and turns right-clicks on
 * rewards into openings of other editor screens. When the menu closes, the grid is read back slot
 * by slot through itemStackToRewardConfigStatic and replaces the bundle's reward list before the
 * config is saved. The BundleTypeConfig passed in is changed in place, so any other holder of that
 * object sees changes before they are saved.
 */
package me.andy.cratebundles.gui;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.andy.cratebundles.AnimationType;
import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.command.BundleCommand;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.util.ModPermissions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Menu slot indices follow the order in which slots are added: 0-44 rewards, 45-53 control row,
 * 54-80 player main inventory, 81-89 hotbar. The index ranges in quickMoveStack and clicked rely
 * on this order.
 */
public class BundleConfigScreenHandler extends AbstractContainerMenu {

    /**
     * Display container supplied by the caller; it must hold at least 45 slots, which the
     * constructor checks. Its non-empty slots, read in index order, are what removed() saves as
     * rewards.
     */
    private final Container rewardsInventory;
    /**
     * Nine-slot container created for each menu to hold the button items; its contents are never
     * saved and are always rebuilt from bundleTypeConfig.
     */
    private final Container controlInventory;
    /**
     * Fixed at five rows, so the reward grid has 45 menu slots.
     */
    private final int rewardsInventoryRows = 5;
    private final String bundleName;
    private final Player player;
    private final BundleTypeConfig bundleTypeConfig;

    /**
     * Positions within controlInventory (0-8), not menu slot indices; positions 2-5 are not
     * buttons and get filler panes.
     */
    private static final int PERMISSION_TOGGLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV = 0;
    private static final int PERMISSION_NODE_EDIT_BUTTON_SLOT_INDEX_IN_CONTROL_INV = 1;
    private static final int OPENING_GUI_LAYOUT_BUTTON_SLOT_INDEX_IN_CONTROL_INV = 6;
    private static final int ITEM_CYCLE_VARIANT_BUTTON_SLOT_INDEX_IN_CONTROL_INV = 7;
    private static final int ANIMATION_CYCLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV = 8;

    /**
     * Menu slot indices of the buttons, computed as 45 plus the control-inventory position, e.g.
     * 45 + 8 = 53 for the animation button.
     */
    private final int permissionToggleButtonHandlerSlot;
    private final int permissionNodeEditButtonHandlerSlot;
    private final int openingGuiLayoutButtonHandlerSlot;
    private final int itemCycleVariantButtonHandlerSlot;
    private final int animationCycleButtonHandlerSlot;

    /**
     * Builds the menu for the given sync id; the rewards container must already hold the reward
     * items, and the config object is kept and changed in place.
     */
    public BundleConfigScreenHandler(MenuType<?> menuType, int syncId, Inventory playerInventory, Container rewardsDisplayInventory, int totalGuiRows, String bundleName, BundleTypeConfig bundleTypeConfig) {
        super(menuType, syncId);
        this.player = playerInventory.player;
        this.rewardsInventory = rewardsDisplayInventory;
        this.bundleName = bundleName;
        this.bundleTypeConfig = bundleTypeConfig;
        // Throws if the rewards container has fewer than 45 slots, before any slot refers to it.
        checkContainerSize(this.rewardsInventory, this.rewardsInventoryRows * 9);
        this.rewardsInventory.startOpen(this.player);
        this.controlInventory = new SimpleContainer(9);
        this.controlInventory.startOpen(this.player);
        for (int i = 0; i < this.rewardsInventoryRows; ++i) {
            for (int j = 0; j < 9; ++j) {
                // Grid slots use 18-pixel spacing starting at x 8, y 18; container index j + i*9
                // reads left to right, top to bottom.
                this.addSlot(new Slot(this.rewardsInventory, j + i * 9, 8 + j * 18, 18 + i * 18));
            }
        }
        // The control row sits directly under the grid at 18 + 5*18 = 108 pixels down, and its
        // first menu index is 45.
        int controlRowY = 18 + this.rewardsInventoryRows * 18;
        int controlInvSlotBaseIndex = this.rewardsInventoryRows * 9;
        int controlInvIndex;
        for (controlInvIndex = 0; controlInvIndex < 9; controlInvIndex++) {
            // This anonymous Slot refuses any placed item, so players cannot drop items into the
            // button row; clicks on the row are also intercepted in clicked().
            this.addSlot(new Slot(this.controlInventory, controlInvIndex, 8 + controlInvIndex * 18, controlRowY) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }

        // Each button is resolved to its menu index so that setChanged can later target the right
        // slot.
        this.permissionToggleButtonHandlerSlot = controlInvSlotBaseIndex + PERMISSION_TOGGLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV;
        this.permissionNodeEditButtonHandlerSlot = controlInvSlotBaseIndex + PERMISSION_NODE_EDIT_BUTTON_SLOT_INDEX_IN_CONTROL_INV;
        this.openingGuiLayoutButtonHandlerSlot = controlInvSlotBaseIndex + OPENING_GUI_LAYOUT_BUTTON_SLOT_INDEX_IN_CONTROL_INV;
        this.itemCycleVariantButtonHandlerSlot = controlInvSlotBaseIndex + ITEM_CYCLE_VARIANT_BUTTON_SLOT_INDEX_IN_CONTROL_INV;
        this.animationCycleButtonHandlerSlot = controlInvSlotBaseIndex + ANIMATION_CYCLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV;
        // The player inventory starts one row plus a 14-pixel gap below the control row: 108 + 18
        // + 14 = 140.
        int playerInvYOffset = controlRowY + 18 + 14;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                // The main inventory uses player inventory indices 9-35; indices 0-8 are the
                // hotbar, added next.
                this.addSlot(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, playerInvYOffset + i * 18));
            }
        }
        // The hotbar sits four pixels below the three main rows: 140 + 54 + 4 = 198.
        int hotbarYOffset = playerInvYOffset + 3 * 18 + 4;
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(playerInventory, i, 8 + i * 18, hotbarYOffset));
        }
        // Buttons are filled last, after all slots exist, because populateControlSlots looks up
        // control slots by menu index.
        populateControlSlots();
    }

    /**
     * Writes every button from the current config, fills the remaining control positions with
     * blank-named gray panes, then marks the row as changed and pushes it to the client.
     */
    private void populateControlSlots() {
        populatePermissionToggleButton();
        populatePermissionNodeEditButton();
        populateOpeningGuiLayoutButton();
        populateItemCycleVariantButton();
        populateAnimationStyleButton();
        // A single-space name shows the pane with no visible title; each slot gets its own copy,
        // so no stack is shared between slots.
        ItemStack placeholderPane = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
        placeholderPane.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        for (int i = 0; i < 9; i++) {
            if (i != PERMISSION_TOGGLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV &&
                    i != PERMISSION_NODE_EDIT_BUTTON_SLOT_INDEX_IN_CONTROL_INV &&
                    i != OPENING_GUI_LAYOUT_BUTTON_SLOT_INDEX_IN_CONTROL_INV &&
                    i != ITEM_CYCLE_VARIANT_BUTTON_SLOT_INDEX_IN_CONTROL_INV &&
                    i != ANIMATION_CYCLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                // Only empty non-button positions get a pane, so a repeat call leaves existing
                // panes in place.
                if (this.controlInventory.getItem(i).isEmpty()) {
                    this.controlInventory.setItem(i, placeholderPane.copy());
                }
            }
            // Menu index 45 + i is the control slot for position i, the same mapping the handler
            // slot fields use.
            Slot controlSlot = this.getSlot(this.rewardsInventoryRows * 9 + i);
            if (controlSlot != null) {
                controlSlot.setChanged();
            }
        }
        // Sends the changed slots to the viewing client.
        this.broadcastChanges();
    }

    /**
     * The icon and lore show the current state: a redstone torch with ENABLED in green when a
     * permission is required, otherwise a lever with DISABLED in red.
     */
    private void populatePermissionToggleButton() {
        boolean requiresPerm = this.bundleTypeConfig.requiresPermissionToOpen;
        ItemStack button = new ItemStack(requiresPerm ? Items.REDSTONE_TORCH : Items.LEVER);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("Bundle Requires Permission").withStyle(ChatFormatting.GOLD));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Current: ").append(Component.literal(requiresPerm ? "ENABLED" : "DISABLED").withStyle(requiresPerm ? ChatFormatting.GREEN : ChatFormatting.RED)));
        lore.add(Component.literal("Click to toggle.").withStyle(ChatFormatting.YELLOW));
        button.set(DataComponents.LORE, new ItemLore(lore));
        this.controlInventory.setItem(PERMISSION_TOGGLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV, button);
    }

    /**
     * The lore depends on two config values. With the requirement on, it shows the custom node, or
     * the default node built from the bundle name when the custom one is null or blank. With the
     * requirement off, it says so and shows any stored node as inactive.
     */
    private void populatePermissionNodeEditButton() {
        ItemStack button = new ItemStack(Items.NAME_TAG);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Permission Node").withStyle(ChatFormatting.GOLD));
        List<Component> lore = new ArrayList<>();
        // For a bundle named "gold" this reads cratebundles.open.gold.
        String defaultNodePattern = "cratebundles.open." + this.bundleName;
        String currentNode = this.bundleTypeConfig.permissionNodeToOpen;
        if (this.bundleTypeConfig.requiresPermissionToOpen) {
            if (currentNode != null && !currentNode.isBlank()) {
                lore.add(Component.literal("Current Node: ").append(Component.literal(currentNode).withStyle(ChatFormatting.AQUA)));
            } else {
                lore.add(Component.literal("Current Node: ").append(Component.literal("Default (" + defaultNodePattern + ")").withStyle(ChatFormatting.GRAY)));
            }
            lore.add(Component.literal("Click to set custom node via chat.").withStyle(ChatFormatting.YELLOW));
        } else {
            lore.add(Component.literal("Permission requirement is currently DISABLED.").withStyle(ChatFormatting.GRAY));
            lore.add(Component.literal("Enable it to set and use a custom node.").withStyle(ChatFormatting.DARK_GRAY));
            if (currentNode != null && !currentNode.isBlank()) {
                lore.add(Component.literal("Stored (inactive) Node: ").append(Component.literal(currentNode).withStyle(ChatFormatting.DARK_AQUA)));
            }
        }
        button.set(DataComponents.LORE, new ItemLore(lore));
        this.controlInventory.setItem(PERMISSION_NODE_EDIT_BUTTON_SLOT_INDEX_IN_CONTROL_INV, button);
    }

    /**
     * Maps layout codes 0-8 to a label; any other code gives "Unknown Layout (n)" instead of
     * failing.
     */
    private String getOpeningGuiLayoutDescription(int layoutCode) {
        switch (layoutCode) {
            case 0:
                return "1 Row (Center)";
            case 1:
                return "2 Rows (Upper Center)";
            case 2:
                return "2 Rows (Lower Center)";
            case 3:
                return "3 Rows (Middle Center)";
            case 4:
                return "4 Rows (Upper-Mid Center)";
            case 5:
                return "4 Rows (Lower-Mid Center)";
            case 6:
                return "5 Rows (Middle Center)";
            case 7:
                return "6 Rows (Upper-Mid Center)";
            case 8:
                return "6 Rows (Lower-Mid Center)";
            default:
                return "Unknown Layout (" + layoutCode + ")";
        }
    }

    /**
     * Shows the label of the current opening layout; the click handler cycles the code through
     * 0-8.
     */
    private void populateOpeningGuiLayoutButton() {
        ItemStack button = new ItemStack(Items.CHEST_MINECART);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("Opening GUI Layout").withStyle(ChatFormatting.AQUA));
        List<Component> lore = new ArrayList<>();
        String layoutDescription = getOpeningGuiLayoutDescription(this.bundleTypeConfig.openingGuiDisplayVariant);
        lore.add(Component.literal("Current: ").append(Component.literal(layoutDescription).withStyle(ChatFormatting.YELLOW)));
        lore.add(Component.literal("Click to cycle layout (9 options).").withStyle(ChatFormatting.GREEN));
        button.set(DataComponents.LORE, new ItemLore(lore));
        this.controlInventory.setItem(OPENING_GUI_LAYOUT_BUTTON_SLOT_INDEX_IN_CONTROL_INV, button);
    }

    private void populateItemCycleVariantButton() {
        ItemStack button = new ItemStack(Items.COMPARATOR);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("Item Animation Variant").withStyle(ChatFormatting.AQUA));
        List<Component> lore = new ArrayList<>();
        // The stored variant is zero-based but shown one-based, so a stored 0 reads "Variant 1/8"
        // and a stored 7 reads "Variant 8/8".
        lore.add(Component.literal("Current: ").append(Component.literal("Variant " + (this.bundleTypeConfig.itemCycleVariant + 1) + "/8").withStyle(ChatFormatting.YELLOW)));
        lore.add(Component.literal("Click to cycle item animation style.").withStyle(ChatFormatting.GREEN));
        button.set(DataComponents.LORE, new ItemLore(lore));
        this.controlInventory.setItem(ITEM_CYCLE_VARIANT_BUTTON_SLOT_INDEX_IN_CONTROL_INV, button);
    }

    private void populateAnimationStyleButton() {
        ItemStack animationButton = new ItemStack(Items.CLOCK);
        // The text stored in the config is turned into an AnimationType for its display name; the
        // click handler stores the enum name back.
        AnimationType currentAnimation = AnimationType.fromString(this.bundleTypeConfig.animationStyle);
        animationButton.set(DataComponents.CUSTOM_NAME, Component.literal("Pane Animation Style").withStyle(ChatFormatting.AQUA));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Current: ").append(Component.literal(currentAnimation.displayName).withStyle(ChatFormatting.YELLOW)));
        lore.add(Component.literal("Click to cycle pane animation style.").withStyle(ChatFormatting.GREEN));
        animationButton.set(DataComponents.LORE, new ItemLore(lore));
        this.controlInventory.setItem(ANIMATION_CYCLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV, animationButton);
    }

    /**
     * Handles shift-clicks by moving a stack between the reward grid and the player inventory, and
     * only for players with the configure permission; the control row never takes part. Returns a
     * copy of the stack as it was before the move, or empty when nothing moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack originalStack = slot.getItem();
            newStack = originalStack.copy();
            // The cast requires the player to be a ServerPlayer.
            boolean hasPermission = Cratebundles.checkPermission((ServerPlayer) player, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2);
            int rewardsInvSize = this.rewardsInventory.getContainerSize();
            int controlInvSize = this.controlInventory.getContainerSize();
            int playerInvStartSlot = rewardsInvSize + controlInvSize;
            // The index ranges follow slot order: with 45 reward and 9 control slots, 0-44 are
            // rewards, 45-53 are controls, and 54 onward belong to the player.
            if (slotIndex < rewardsInvSize) {
                if (!hasPermission) return ItemStack.EMPTY;
                // Reward stacks go into the player's slots, filled from the last slot backwards
                // because the reverse flag is true.
                if (!this.moveItemStackTo(originalStack, playerInvStartSlot, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex < playerInvStartSlot) {
                return ItemStack.EMPTY;
            } else {
                if (!hasPermission) return ItemStack.EMPTY;
                // Player stacks go into the first free or matching reward slots, starting from
                // index 0.
                if (!this.moveItemStackTo(originalStack, 0, rewardsInvSize, false)) {
                    return ItemStack.EMPTY;
                }
            }
            // moveItemStackTo shrinks originalStack by the amount it moved; a fully moved stack
            // leaves the slot cleared, while a partial move only marks the slot as changed.
            if (originalStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return newStack;
    }

    /**
     * Intercepts clicks before vanilla handling. The control row acts as buttons, reward slots
     * need the configure permission, and right-clicks on rewards open editors. All other clicks,
     * including every click on player slots, go to the normal menu logic.
     */
    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = player.level().registryAccess();
        ServerPlayer serverPlayer = (player instanceof ServerPlayer) ? (ServerPlayer) player : null;
        // The control row is menu slots 45-53 when the grid has 45 slots.
        if (slotIndex >= this.rewardsInventory.getContainerSize() && slotIndex < this.rewardsInventory.getContainerSize() + this.controlInventory.getContainerSize()) {
            // The permission is checked on every click, so a player who loses it while the menu is
            // open can no longer change settings.
            if (serverPlayer != null && Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
                int controlInvSlotIndex = slotIndex - this.rewardsInventory.getContainerSize();
                // Each button branch changes the config, tells the player, redraws its button and
                // saves at once. It then returns without calling super, so the button item never
                // leaves its slot.
                if (controlInvSlotIndex == PERMISSION_TOGGLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                    this.bundleTypeConfig.requiresPermissionToOpen = !this.bundleTypeConfig.requiresPermissionToOpen;
                    // The placeholder value is read after the flip, so the message reports the new
                    // state.
                    Map<String, String> placeholders = Map.of("%status%", this.bundleTypeConfig.requiresPermissionToOpen ? "ENABLED" : "DISABLED");
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigPermissionToggleSet, placeholders, registryLookup), true);
                    // Redraws both permission buttons, because the node button's lore also depends
                    // on whether the requirement is on.
                    refreshPermissionButtons();
                    ConfigManager.saveConfig();
                    return;
                } else if (controlInvSlotIndex == PERMISSION_NODE_EDIT_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                    // With the requirement off, the player is warned, but the edit session still
                    // starts, so a node can be stored while it is inactive.
                    if (!this.bundleTypeConfig.requiresPermissionToOpen) {
                        serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigPermissionNodeEditRequiresPermissionEnabled, registryLookup), false);
                    }
                    Cratebundles.startPermissionNodeEditSession(serverPlayer, this.bundleTypeConfig, this);
                    return;
                } else if (controlInvSlotIndex == ANIMATION_CYCLE_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                    // The next style is chosen from the enum name of the current one, so an
                    // unrecognised stored string first goes through fromString.
                    AnimationType currentAnimation = AnimationType.fromString(this.bundleTypeConfig.animationStyle);
                    AnimationType nextAnimation = AnimationType.getNext(currentAnimation.name());
                    this.bundleTypeConfig.animationStyle = nextAnimation.name();
                    Map<String, String> placeholders = Map.of("%animation_name%", nextAnimation.displayName);
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigAnimationSet, placeholders, registryLookup), true);
                    populateAnimationStyleButton();
                    ConfigManager.saveConfig();
                    // Marks the button slot so that the redrawn item is sent to the client.
                    this.getSlot(animationCycleButtonHandlerSlot).setChanged();
                    return;
                } else if (controlInvSlotIndex == ITEM_CYCLE_VARIANT_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                    // Wraps 7 back to 0, keeping the value within the eight variants shown as 1/8
                    // to 8/8.
                    this.bundleTypeConfig.itemCycleVariant = (this.bundleTypeConfig.itemCycleVariant + 1) % 8;
                    Map<String, String> placeholders = Map.of("%variant_num%", String.valueOf(this.bundleTypeConfig.itemCycleVariant + 1));
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigItemCycleVariantSet, placeholders, registryLookup), true);
                    populateItemCycleVariantButton();
                    ConfigManager.saveConfig();
                    this.getSlot(itemCycleVariantButtonHandlerSlot).setChanged();
                    return;
                } else if (controlInvSlotIndex == OPENING_GUI_LAYOUT_BUTTON_SLOT_INDEX_IN_CONTROL_INV) {
                    // Wraps 8 back to 0, matching the nine labels of
                    // getOpeningGuiLayoutDescription.
                    this.bundleTypeConfig.openingGuiDisplayVariant = (this.bundleTypeConfig.openingGuiDisplayVariant + 1) % 9;
                    String layoutDescription = getOpeningGuiLayoutDescription(this.bundleTypeConfig.openingGuiDisplayVariant);
                    Map<String, String> placeholders = Map.of("%layout_desc%", layoutDescription);
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigOpeningGuiRowsSet, placeholders, registryLookup), true);
                    populateOpeningGuiLayoutButton();
                    ConfigManager.saveConfig();
                    this.getSlot(openingGuiLayoutButtonHandlerSlot).setChanged();
                    return;
                }
                // Clicks on filler-pane positions do nothing and are not passed on, so the panes
                // cannot be taken.
                return;
            } else {
                // Without permission the click is dropped; broadcastChanges resends the real slot
                // contents so that the client's own prediction of the click is undone.
                if (serverPlayer != null) {
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigErrorNoPermissionRewards, registryLookup), true);
                    broadcastChanges();
                }
                return;
            }
        }
        // Handles reward-grid clicks; negative indices, such as clicks outside the window, skip
        // this block and go straight to super.
        if (slotIndex >= 0 && slotIndex < this.rewardsInventory.getContainerSize()) {
            if (serverPlayer == null || !Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
                if (serverPlayer != null) {
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigErrorNoPermissionRewards, registryLookup), true);
                    broadcastChanges();
                }
                return;
            }
            // Only non-empty slots can open an editor; clicks on empty slots go to normal
            // handling, so items can still be placed there.
            ItemStack clickedStack = this.getSlot(slotIndex).getItem();
            if (!clickedStack.isEmpty()) {
                if (serverPlayer != null) {
                    // Kit preview icons are recognised by a boolean flag in their custom data and
                    // carry the index of their MULTI reward in this bundle's list.
                    CustomData customDataComponent = clickedStack.get(DataComponents.CUSTOM_DATA);
                    boolean isKitIcon = false;
                    int multiRewardIndexFromIcon = -1;
                    if (customDataComponent != null && !customDataComponent.isEmpty()) {
                        CompoundTag nbt = customDataComponent.copyTag();
                        if (nbt.getBoolean(BundleCommand.KIT_PREVIEW_ITEM_TAG).orElse(false)) {
                            isKitIcon = true;
                            multiRewardIndexFromIcon = nbt.getInt(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG).orElse(-1);
                        }
                    }
                    // An icon flagged as a kit but missing its index is handled like a plain
                    // reward below.
                    if (isKitIcon && multiRewardIndexFromIcon != -1) {
                        // Invalid indices are only logged, and the click then falls through to a
                        // normal pickup.
                        if (this.bundleTypeConfig == null || this.bundleTypeConfig.rewards == null || multiRewardIndexFromIcon < 0 || multiRewardIndexFromIcon >= this.bundleTypeConfig.rewards.size()) {
                            Cratebundles.LOGGER.warn("[BundleConfigSH] Kit icon NBT found, but invalid parentBundleConfig or reward index {} for bundle '{}'.", multiRewardIndexFromIcon, this.bundleName);
                        } else {
                            RewardConfig multiRewardToInteractWith = this.bundleTypeConfig.rewards.get(multiRewardIndexFromIcon);
                            if ("MULTI".equalsIgnoreCase(multiRewardToInteractWith.type)) {
                                // Only a right-click pickup (button 1) opens the kit editor;
                                // left-clicks and other actions move the icon like any other item.
                                if (actionType == ContainerInput.PICKUP && button == 1) {
                                    Cratebundles.LOGGER.info("Player {} right-clicked on MULTI reward icon for bundle '{}', reward index {}. Opening kit editor.", player.getName().getString(), this.bundleName, multiRewardIndexFromIcon);
                                    // Closing runs removed(), which saves the grid, before the kit
                                    // editor opens with the reward object fetched above.
                                    serverPlayer.closeContainer();
                                    Cratebundles.openKitEditorGui(serverPlayer, this.bundleName, multiRewardIndexFromIcon, multiRewardToInteractWith);
                                    return;
                                }
                            } else {
                                Cratebundles.LOGGER.warn("[BundleConfigSH] Kit icon NBT found, but reward at index {} is not MULTI. Type: {}", multiRewardIndexFromIcon, multiRewardToInteractWith.type);
                            }
                        }
                    } else {
                        // A right-click on a plain reward opens the property editor, but only for
                        // ITEM and COMMAND rewards.
                        if (actionType == ContainerInput.PICKUP && button == 1) {
                            RewardConfig rewardToEdit = null;
                            int actualRewardIndex = -1;
                            // Closing first rebuilds the rewards list from the slots, so the
                            // mapping below reads the rewards as they stand now.
                            serverPlayer.closeContainer();
                            if (this.bundleTypeConfig != null && this.bundleTypeConfig.rewards != null) {
                                // Map the clicked slot to its reward by counting the non-empty slots before it
                                int currentRewardListPos = 0;
                                // For example, with items in slots 0, 3 and 7, clicking slot 7
                                // maps to reward index 2.
                                for (int i = 0; i < this.rewardsInventory.getContainerSize(); i++) {
                                    // Only non-empty slots are counted, matching how removed()
                                    // builds the list, so a slot's position in this count is its
                                    // reward index.
                                    if (!this.rewardsInventory.getItem(i).isEmpty()) {
                                        if (i == slotIndex) {
                                            if (currentRewardListPos < this.bundleTypeConfig.rewards.size()) {
                                                rewardToEdit = this.bundleTypeConfig.rewards.get(currentRewardListPos);
                                                actualRewardIndex = currentRewardListPos;
                                                break;
                                            } else {
                                                // When the count runs past the end of the list,
                                                // nothing opens and only a warning is logged.
                                                Cratebundles.LOGGER.warn("Mismatch between GUI items and rewards list size. Slot: {}, MappedIndex: {}, RewardsSize: {}", slotIndex, currentRewardListPos, this.bundleTypeConfig.rewards.size());
                                                break;
                                            }
                                        }
                                        currentRewardListPos++;
                                    }
                                }
                            }
                            // Other reward types, or no match at all, open no editor and fall
                            // through to super.
                            if (rewardToEdit != null && ("ITEM".equalsIgnoreCase(rewardToEdit.type) || "COMMAND".equalsIgnoreCase(rewardToEdit.type))) {
                                Cratebundles.LOGGER.info("Player {} right-clicked on reward (type: {}) in config GUI for bundle '{}', slot index {}, actual reward index {}. Opening item property editor.", player.getName().getString(), rewardToEdit.type, this.bundleName, slotIndex, actualRewardIndex);
                                Cratebundles.openItemPropertyEditorGui(serverPlayer, this.bundleName, actualRewardIndex, false, -1, rewardToEdit);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Runs the normal menu click logic for every case that did not return above.
        super.clicked(slotIndex, button, actionType, player);
    }

    /**
     * Runs when the menu closes. For a permitted server player it replaces the bundle's reward
     * list with the items left in the grid and saves. It then drops any permission-node edit
     * session that this menu started.
     */
    @Override
    public void removed(Player player) {
        // The parent's close handling runs first, before the grid is read.
        super.removed(player);
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = player.level().registryAccess();
        // Saving requires the same permission as editing, and it is checked again at close time.
        if (player instanceof ServerPlayer serverPlayer && Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
            Cratebundles.LOGGER.info("BundleConfigScreenHandler closed for bundle: {}. Attempting to save changes by {}.", this.bundleName, player.getName().getString());
            if (this.bundleTypeConfig == null) {
                Cratebundles.LOGGER.error("Bundle '{}' not found in config (this.bundleTypeConfig was null) during save attempt from GUI.", this.bundleName);
                serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigErrorBundleNotFoundSave, Map.of("%bundle_name%", this.bundleName), registryLookup), false);
                return;
            }
            // Rewards are rebuilt in slot order with empty slots skipped, so an emptied grid saves
            // an empty list.
            List<RewardConfig> newRewards = new ArrayList<>();
            for (int i = 0; i < this.rewardsInventory.getContainerSize(); ++i) {
                ItemStack stackInSlot = this.rewardsInventory.getItem(i);
                if (!stackInSlot.isEmpty()) {
                    RewardConfig reward = itemStackToRewardConfigStatic(stackInSlot, registryLookup);
                    // Stacks that convert to null are left out of the list.
                    if (reward != null) newRewards.add(reward);
                }
            }
            // The list is replaced rather than merged, so rewards taken out of the grid are gone
            // after saving.
            this.bundleTypeConfig.rewards = newRewards;
            ConfigManager.saveConfig();
            serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigSaved, Map.of("%bundle_name%", this.bundleName), registryLookup), true);
        } else {
            Cratebundles.LOGGER.info("BundleConfigScreenHandler closed for bundle: {}. Player {} did not have permission to save or was not ServerPlayer.", this.bundleName, player.getName().getString());
        }
        // Only a session whose source is this very menu is cleared; a session begun from another
        // menu is kept.
        if (player instanceof ServerPlayer && Cratebundles.isActivePermissionNodeEditSession(player.getUUID())) {
            Cratebundles.PermissionNodeEditSession session = Cratebundles.getPermissionNodeEditSession(player.getUUID());
            if (session != null && session.sourceScreenHandler == this) {
                Cratebundles.LOGGER.debug("BundleConfigSH.onClosed: Clearing active permission node edit session for {}", player.getName().getString());
                Cratebundles.clearPermissionNodeEditSession(player.getUUID());
            }
        }
    }

    /**
     * Converts one grid stack back into a reward, returning null for null or empty stacks. Command
     * papers become COMMAND rewards built from their stored tags, and kit icons return the
     * existing reward object from their parent bundle's list. Everything else, including kit icons
     * whose parent lookup fails, becomes an ITEM reward holding the stack's encoded NBT.
     */
    public static RewardConfig itemStackToRewardConfigStatic(ItemStack stack, HolderLookup.Provider registryLookup) {
        if (stack == null || stack.isEmpty()) return null;
        RewardConfig reward = new RewardConfig();
        CustomData customDataComponent = stack.get(DataComponents.CUSTOM_DATA);
        // Missing or empty custom data is treated as an empty tag, so every lookup below falls
        // back to its default.
        CompoundTag itemCustomNbt = (customDataComponent != null && !customDataComponent.isEmpty()) ? customDataComponent.copyTag() : new CompoundTag();
        // For a command paper, each text field is null when its tag is missing, and runByServer
        // defaults to false.
        if (itemCustomNbt.getBoolean(BundleCommand.COMMAND_PAPER_IDENTIFIER_KEY).orElse(false)) {
            reward.type = "COMMAND";
            reward.command = itemCustomNbt.getString(BundleCommand.COMMAND_PAPER_CMD_TAG).orElse(null);
            reward.description = itemCustomNbt.getString(BundleCommand.COMMAND_PAPER_DESC_TAG).orElse(null);
            reward.commandPreviewText = itemCustomNbt.getString("CommandPreviewText").orElse(null);
            reward.runByServer = itemCustomNbt.getBoolean(BundleCommand.COMMAND_PAPER_RUN_BY_SERVER_TAG).orElse(false);
            Component customNameFromStack = stack.get(DataComponents.CUSTOM_NAME);
            if (customNameFromStack != null) {
                // The custom name is stored as JSON text; if encoding fails, the display name
                // stays null.
                reward.displayName = ComponentSerialization.CODEC.encodeStart(registryLookup.createSerializationContext(JsonOps.INSTANCE), customNameFromStack).result().map(JsonElement::toString).orElse(null);
            }
            // The weight defaults to 10 when its tag is absent.
            reward.weight = itemCustomNbt.getInt(Cratebundles.NBT_REWARD_WEIGHT_KEY).orElse(10);
            return reward;
        }
        // Kit preview icons resolve back to the original MULTI reward of their parent bundle
        if (itemCustomNbt.getBoolean(BundleCommand.KIT_PREVIEW_ITEM_TAG).orElse(false)) {
            String parentBundleKey = itemCustomNbt.getString(BundleCommand.KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG).orElse(null);
            int multiRewardIndex = itemCustomNbt.getInt(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG).orElse(-1);
            // The parent key, the index and the parent bundle must all resolve, or else the icon
            // is saved as a plain item.
            if (parentBundleKey != null && !parentBundleKey.isEmpty() && multiRewardIndex != -1) {
                ModConfig currentConfig = ConfigManager.getConfig();
                if (currentConfig != null && currentConfig.bundleTypes.containsKey(parentBundleKey)) {
                    BundleTypeConfig actualParentBundle = currentConfig.bundleTypes.get(parentBundleKey);
                    if (actualParentBundle.rewards != null && multiRewardIndex >= 0 && multiRewardIndex < actualParentBundle.rewards.size()) {
                        // The same object from the parent's list is returned, so the MULTI reward
                        // keeps all its settings unchanged.
                        return actualParentBundle.rewards.get(multiRewardIndex);
                    }
                }
            }
        }
        reward.type = "ITEM";
        // The item id comes from the registry key of the stack's item, e.g. minecraft:diamond.
        reward.item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // A count stored in custom data takes priority over the stack size; e.g. a stack of 1
        // tagged with count 64 saves a count of 64.
        reward.count = itemCustomNbt.getInt(Cratebundles.NBT_ACTUAL_REWARD_COUNT_KEY).orElse(stack.getCount());
        // A zero or negative count falls back to the stack size, with a minimum of 1.
        if (reward.count <= 0) reward.count = Math.max(1, stack.getCount());
        reward.weight = itemCustomNbt.getInt(Cratebundles.NBT_REWARD_WEIGHT_KEY).orElse(10);
        // The weight defaults to 10, and a zero or negative value is also reset to 10.
        if (reward.weight <= 0) reward.weight = 10;
        try {
            // Works on a copy, so the stack in the grid keeps its tags.
            ItemStack stackToSave = stack.copy();
            CustomData cd = stackToSave.get(DataComponents.CUSTOM_DATA);
            if (cd != null && !cd.isEmpty()) {
                // Strips the bookkeeping keys so they are not saved into the reward's item data;
                // any other custom data stays.
                CompoundTag clean = cd.copyTag();
                clean.remove(Cratebundles.NBT_ACTUAL_REWARD_COUNT_KEY);
                clean.remove(Cratebundles.NBT_REWARD_WEIGHT_KEY);
                clean.remove(BundleCommand.KIT_PREVIEW_ITEM_TAG);
                clean.remove(BundleCommand.KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG);
                clean.remove(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG);
                // If only bookkeeping keys were present, the component is removed entirely rather
                // than saved empty.
                if (clean.isEmpty()) stackToSave.remove(DataComponents.CUSTOM_DATA);
                else stackToSave.set(DataComponents.CUSTOM_DATA, CustomData.of(clean));
            }
            // Encodes the whole stack, including count and components, with registry-aware ops;
            // getOrThrow throws on failure, and the catch below handles that.
            Tag nbtElement = ItemStack.CODEC.encodeStart(registryLookup.createSerializationContext(NbtOps.INSTANCE), stackToSave).getOrThrow();
            reward.nbt = nbtElement.toString();
        } catch (Exception e) {
            Cratebundles.LOGGER.error("[CrateBundles] Failed to encode ItemStack for reward save: {}", e.getMessage());
            // After a failed encode the reward is still returned, with no NBT.
            reward.nbt = null;
        }
        return reward;
    }

    /**
     * The menu stays open only while both containers accept the player.
     */
    @Override
    public boolean stillValid(Player player) {
        return this.rewardsInventory.stillValid(player) && this.controlInventory.stillValid(player);
    }

    public String getBundleName() {
        return bundleName;
    }

    public BundleTypeConfig getBundleTypeConfig() {
        return bundleTypeConfig;
    }

    /**
     * Redraws the two permission buttons from the current config; it is public so that other code
     * can refresh the buttons after changing the config.
     */
    public void refreshPermissionButtons() {
        // Only the server copy of the menu rebuilds the buttons.
        if (this.player.level().isClientSide()) return;
        Cratebundles.LOGGER.debug("Refreshing permission buttons for bundle {}", bundleName);
        populatePermissionToggleButton();
        populatePermissionNodeEditButton();
        // Marks both button slots and broadcasts, so the client receives the new items.
        Slot permToggleSlot = this.getSlot(this.permissionToggleButtonHandlerSlot);
        if (permToggleSlot != null) permToggleSlot.setChanged();
        Slot permNodeSlot = this.getSlot(this.permissionNodeEditButtonHandlerSlot);
        if (permNodeSlot != null) permNodeSlot.setChanged();
        this.broadcastChanges();
    }
}
