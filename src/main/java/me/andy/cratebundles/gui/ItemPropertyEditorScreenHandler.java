/*
 * Server-side nine-slot chest menu that edits one crate reward through clickable button items. It
 * works on a detached copy of the reward and writes that copy back into the live config when the
 * menu closes. The constructor copies the reward, lays out the button row above the player's
 * inventory, and calls populateEditorSlots, which rebuilds every button from the copy. clicked
 * turns button clicks into edits of the copy, into chat-driven edit sessions, into a kit
 * conversion, or into a close; the update methods take the text from those sessions. removed
 * clears pending sessions, saves the copy if the player has permission, and may schedule reopening
 * the previous editor.
 */
package me.andy.cratebundles.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.RarityHelper;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.util.ModPermissions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The edited reward is located by the parent bundle key plus indexes. A top-level reward sits at
 * rewardIndexInParent in the bundle's reward list. A sub-reward sits at rewardIndexInParent inside
 * the kit found at multiRewardParentIndex in that same list.
 */
public class ItemPropertyEditorScreenHandler extends AbstractContainerMenu {

    /**
     * Holds only the nine button stacks; no editor slot accepts placement, so nothing a player
     * moves ends up stored here.
     */
    private final Container editorInventory;
    /**
     * Viewing player, used for registry access when the buttons and their formatted lore are
     * built.
     */
    private final Player player;
    private final String parentBundleKey;
    private final int rewardIndexInParent;
    private final boolean isSubReward;
    private final int multiRewardParentIndex;
    /**
     * Working copy that every click and chat edit changes; the live config entry stays untouched
     * until removed writes this back.
     */
    private final RewardConfig rewardToEditStateCopy;

    /**
     * These constants double as menu slot indexes, because the nine editor slots are the first
     * ones added, so menu slot i maps to container slot i.
     */
    public static final int ITEM_DISPLAY_SLOT = 0;
    public static final int CMD_PREVIEW_NAME_SLOT = 1; // Item Preview Name
    public static final int COUNT_CYCLE_SLOT = 2;
    public static final int EDIT_COMMAND_STRING_SLOT = 3; // Actual command string
    public static final int RARITY_CYCLE_SLOT = 4;
    public static final int EDIT_PREVIEW_LORE_SLOT = 5; // Lore for the item preview
    public static final int CONVERT_TO_KIT_SLOT = 6;
    public static final int CMD_SOURCE_TOGGLE_SLOT = 7;
    public static final int BACK_BUTTON_SLOT = 8;

    /**
     * Matches the nine columns of the GENERIC_9x1 menu type; checkContainerSize compares the
     * container against it.
     */
    private static final int INVENTORY_SIZE = 9;

    /**
     * Left-click count steps for items whose max stack is above 1; counts past one stack are shown
     * as several stacks in the count lore.
     */
    private static final List<Integer> STACKABLE_COUNT_CYCLE_INCREMENTS = Arrays.asList(1, 8, 16, 32, 64, 96, 128, 160, 192, 224, 256);
    /**
     * Steps used when the item's max stack is 1 or the item id resolves to air.
     */
    private static final List<Integer> UNSTACKABLE_COUNT_CYCLE_INCREMENTS = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

    /**
     * Set by the back button and by kit conversion just before closing, so that removed knows to
     * open the previous screen; reopenPreviousScreen resets it.
     */
    private boolean shouldReopenPreviousGui = false;

    public ItemPropertyEditorScreenHandler(int syncId, Inventory playerInventory,
                                           String parentBundleKey,
                                           int rewardIndexInParent,
                                           boolean isSubReward,
                                           int multiRewardParentIndex,
                                           RewardConfig rewardToEditInstanceFromConfig) {
        super(MenuType.GENERIC_9x1, syncId);
        this.player = playerInventory.player;
        this.parentBundleKey = parentBundleKey;
        this.rewardIndexInParent = rewardIndexInParent;
        this.isSubReward = isSubReward;
        this.multiRewardParentIndex = multiRewardParentIndex;

        // Shallow copy: scalar and string fields are copied by value, while subRewards gets a new
        // list holding the same RewardConfig objects. A null source only logs, so the copy keeps
        // RewardConfig's defaults and the menu still opens.
        this.rewardToEditStateCopy = new RewardConfig();
        if (rewardToEditInstanceFromConfig != null) {
            this.rewardToEditStateCopy.type = rewardToEditInstanceFromConfig.type;
            this.rewardToEditStateCopy.item = rewardToEditInstanceFromConfig.item;
            this.rewardToEditStateCopy.count = rewardToEditInstanceFromConfig.count;
            this.rewardToEditStateCopy.nbt = rewardToEditInstanceFromConfig.nbt;
            this.rewardToEditStateCopy.command = rewardToEditInstanceFromConfig.command;
            this.rewardToEditStateCopy.description = rewardToEditInstanceFromConfig.description;
            this.rewardToEditStateCopy.commandPreviewText = rewardToEditInstanceFromConfig.commandPreviewText;
            this.rewardToEditStateCopy.displayIconItemId = rewardToEditInstanceFromConfig.displayIconItemId;
            this.rewardToEditStateCopy.displayIconNbt = rewardToEditInstanceFromConfig.displayIconNbt;
            this.rewardToEditStateCopy.runByServer = rewardToEditInstanceFromConfig.runByServer;
            if (rewardToEditInstanceFromConfig.subRewards != null) {
                this.rewardToEditStateCopy.subRewards = new ArrayList<>(rewardToEditInstanceFromConfig.subRewards);
            } else {
                this.rewardToEditStateCopy.subRewards = null;
            }
            this.rewardToEditStateCopy.displayName = rewardToEditInstanceFromConfig.displayName;
            this.rewardToEditStateCopy.weight = rewardToEditInstanceFromConfig.weight;
        } else {
             Cratebundles.LOGGER.error("ItemPropertyEditorScreenHandler received a null rewardToEditInstanceFromConfig!");
        }

        // The container must exist before any slot is added, since every editor slot is backed by
        // it.
        this.editorInventory = new SimpleContainer(INVENTORY_SIZE);
        checkContainerSize(editorInventory, INVENTORY_SIZE);
        editorInventory.startOpen(playerInventory.player);

        // Editor slots refuse both placing and taking, so they act only as buttons; clicks on them
        // are handled in clicked and never reach the default slot logic.
        this.addSlot(new Slot(editorInventory, ITEM_DISPLAY_SLOT, 8, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, CMD_PREVIEW_NAME_SLOT, 26, 18) { // Item Preview Name
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, COUNT_CYCLE_SLOT, 44, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, EDIT_COMMAND_STRING_SLOT, 62, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, RARITY_CYCLE_SLOT, 80, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, EDIT_PREVIEW_LORE_SLOT, 98, 18) { // Lore for item preview
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, CONVERT_TO_KIT_SLOT, 116, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
        this.addSlot(new Slot(editorInventory, CMD_SOURCE_TOGGLE_SLOT, 134, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return false; }
        });
         // The back button is the one editor slot reporting mayPickup true, but clicked still
         // intercepts it and closes the menu instead.
         this.addSlot(new Slot(editorInventory, BACK_BUTTON_SLOT, 152, 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } @Override public boolean mayPickup(Player playerEntity) { return true; }
        });

        // Player rows use container indexes 9 to 35 (row i, column j maps to j + i*9 + 9) at
        // 18-pixel spacing. The hotbar uses indexes 0 to 8, placed 58 pixels below the first row.
        // These slots follow the editor row, so menu indexes 9 to 44 belong to the player.
        int playerInvYOffset = 50;
        for (int i = 0; i < 3; ++i) { for (int j = 0; j < 9; ++j) { this.addSlot(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, playerInvYOffset + i * 18)); } }
        int hotbarYOffset = playerInvYOffset + 58;
        for (int i = 0; i < 9; ++i) { this.addSlot(new Slot(playerInventory, i, 8 + i * 18, hotbarYOffset)); }

        // Buttons are filled last, after every slot exists, because populateEditorSlots walks the
        // first nine menu slots.
        populateEditorSlots();
    }

    /**
     * Rebuilds all nine buttons from the working copy and is called after each change, so the lore
     * always shows current values. Which buttons are live depends on the reward type (compared
     * case-insensitively) and on isSubReward.
     */
    private void populateEditorSlots() {
        if (this.rewardToEditStateCopy == null) { Cratebundles.LOGGER.error("Cannot populate editor slots: rewardToEditStateCopy is null."); return; }
        // One registry lookup serves both the display stack helper and the color-code text
        // formatting below.
        HolderLookup.Provider registryLookup = this.player.level().registryAccess();

        // Slot 0 shows the reward as a whole, built by the shared Cratebundles helper with the
        // property-editor context.
        editorInventory.setItem(ITEM_DISPLAY_SLOT, Cratebundles.createItemDisplayStackForPreviewOrConfig(
            this.rewardToEditStateCopy, registryLookup, this.parentBundleKey, this.rewardIndexInParent, this.player,
            Cratebundles.CONTEXT_ITEM_PROPERTY_EDITOR, this.isSubReward
        ));

        // Command rewards get the preview-name, command, preview-lore and source buttons in slots
        // 1, 3, 5 and 7. Other types leave those slots empty, and clicked ignores them unless the
        // type is COMMAND.
        if ("COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) {
            // Slot 1: Edit Item Preview Name
            ItemStack cmdPreviewNameButton = new ItemStack(Items.NAME_TAG);
            cmdPreviewNameButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Item Preview Name").withStyle(ChatFormatting.AQUA));
            List<Component> cmdPreviewNameLore = new ArrayList<>();
            cmdPreviewNameLore.add(Component.literal("Current:").withStyle(ChatFormatting.GRAY));
            // Null and blank text both show the dark grey italic placeholder; non-blank text goes
            // through color-code formatting.
            cmdPreviewNameLore.add((this.rewardToEditStateCopy.commandPreviewText != null && !this.rewardToEditStateCopy.commandPreviewText.isBlank()) ?
                                       Cratebundles.formatTextWithColorCodes(this.rewardToEditStateCopy.commandPreviewText, registryLookup) :
                                       Component.literal("Not set").copy().withStyle(ChatFormatting.ITALIC).withStyle(ChatFormatting.DARK_GRAY));
            cmdPreviewNameLore.add(Component.literal("Click to set via chat.").withStyle(ChatFormatting.YELLOW));
            cmdPreviewNameButton.set(DataComponents.LORE, new ItemLore(cmdPreviewNameLore));
            editorInventory.setItem(CMD_PREVIEW_NAME_SLOT, cmdPreviewNameButton);

            // Slot 3: Edit Command String (the actual command)
            ItemStack editCmdButton = new ItemStack(Items.WRITABLE_BOOK);
            editCmdButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Command String").withStyle(ChatFormatting.AQUA));
            List<Component> editCmdLore = new ArrayList<>();
            editCmdLore.add(Component.literal("Current:").withStyle(ChatFormatting.GRAY));
            // The command string is shown raw in white, not color-formatted, so formatting codes
            // appear as typed.
            editCmdLore.add(Component.literal(
                (this.rewardToEditStateCopy.command != null && !this.rewardToEditStateCopy.command.isBlank()) ?
                this.rewardToEditStateCopy.command : "Not set"
            ).withStyle(ChatFormatting.WHITE));
            editCmdLore.add(Component.literal("Click to set via chat.").withStyle(ChatFormatting.YELLOW));
            editCmdLore.add(Component.literal("Do not include the leading '/'.").withStyle(ChatFormatting.YELLOW));
            editCmdButton.set(DataComponents.LORE, new ItemLore(editCmdLore));
            editorInventory.setItem(EDIT_COMMAND_STRING_SLOT, editCmdButton);

            // Slot 5: Edit Preview Lore
            ItemStack cmdPreviewLoreButton = new ItemStack(Items.BOOK);
            cmdPreviewLoreButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Preview Lore").withStyle(ChatFormatting.AQUA));
            List<Component> cmdPreviewLoreList = new ArrayList<>();
            cmdPreviewLoreList.add(Component.literal("Current:").withStyle(ChatFormatting.GRAY));
            cmdPreviewLoreList.add((this.rewardToEditStateCopy.description != null && !this.rewardToEditStateCopy.description.isBlank()) ?
                                       Cratebundles.formatTextWithColorCodes(this.rewardToEditStateCopy.description, registryLookup) :
                                       Component.literal("Not set").copy().withStyle(ChatFormatting.ITALIC).withStyle(ChatFormatting.DARK_GRAY));
            cmdPreviewLoreList.add(Component.literal("(This appears as lore on item previews)").withStyle(ChatFormatting.DARK_GRAY));
            cmdPreviewLoreList.add(Component.literal("Click to set via chat.").withStyle(ChatFormatting.YELLOW));
            cmdPreviewLoreButton.set(DataComponents.LORE, new ItemLore(cmdPreviewLoreList));
            editorInventory.setItem(EDIT_PREVIEW_LORE_SLOT, cmdPreviewLoreButton);

            // Slot 7: Command Source Toggle
            ItemStack cmdSourceButton = new ItemStack(this.rewardToEditStateCopy.runByServer ? Items.COMMAND_BLOCK : Items.PLAYER_HEAD);
            cmdSourceButton.set(DataComponents.CUSTOM_NAME, Component.literal("Command Source: ")
                .append(Component.literal(this.rewardToEditStateCopy.runByServer ? "SERVER" : "PLAYER")
                    .withStyle(this.rewardToEditStateCopy.runByServer ? ChatFormatting.RED : ChatFormatting.GREEN)));
            List<Component> cmdSourceLore = new ArrayList<>();
            cmdSourceLore.add(Component.literal("Click to toggle execution source.").withStyle(ChatFormatting.YELLOW));
            cmdSourceLore.add(Component.literal("SERVER: Executed by console (e.g., /eco give).").withStyle(ChatFormatting.DARK_GRAY));
            cmdSourceLore.add(Component.literal("PLAYER: Executed by player (e.g., /spawn).").withStyle(ChatFormatting.DARK_GRAY));
            cmdSourceButton.set(DataComponents.LORE, new ItemLore(cmdSourceLore));
            editorInventory.setItem(CMD_SOURCE_TOGGLE_SLOT, cmdSourceButton);
        } else { // Not a command reward, clear command-specific slots
            // A SimpleContainer slot keeps whatever was last set, so these are emptied explicitly
            // for non-command types.
            editorInventory.setItem(CMD_PREVIEW_NAME_SLOT, ItemStack.EMPTY);
            editorInventory.setItem(EDIT_COMMAND_STRING_SLOT, ItemStack.EMPTY);
            editorInventory.setItem(EDIT_PREVIEW_LORE_SLOT, ItemStack.EMPTY);
            editorInventory.setItem(CMD_SOURCE_TOGGLE_SLOT, ItemStack.EMPTY);
        }

        // The count button applies only to ITEM rewards, and its lore is derived from the item's
        // max stack.
        if ("ITEM".equalsIgnoreCase(this.rewardToEditStateCopy.type)) {
            ItemStack countButton = new ItemStack(Items.CLOCK);
            countButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Count").withStyle(ChatFormatting.YELLOW));
            List<Component> countLore = new ArrayList<>();
            String countString = String.valueOf(this.rewardToEditStateCopy.count);
            // A null item id is looked up as minecraft:air. Whenever the lookup gives air,
            // maxStack is taken as 1 and the item counts as unstackable.
            Item actualItem = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(this.rewardToEditStateCopy.item != null ? this.rewardToEditStateCopy.item : "minecraft:air"));
            int maxStack = (actualItem != Items.AIR) ? new ItemStack(actualItem).getMaxStackSize() : 1;
            // Counts above one stack are split for display. For example, count 100 with maxStack
            // 64 gives 1 stack and a remainder of 36, shown as "1 stack + 36 items (Total: 100)".
            // Count 128 gives "2 stacks (Total: 128)". Count 64 is not above 64 and shows just
            // "64".
            if (actualItem != Items.AIR && this.rewardToEditStateCopy.count > maxStack) {
                int stacks = this.rewardToEditStateCopy.count / maxStack;
                int remainder = this.rewardToEditStateCopy.count % maxStack;
                countString = stacks + " stack" + (stacks > 1 ? "s" : "") + (remainder > 0 ? " + " + remainder + " items" : "") + " (Total: " + this.rewardToEditStateCopy.count + ")";
            }
            countLore.add(Component.literal("Current Count: " + countString).withStyle(ChatFormatting.GRAY));
            boolean itemIsStackable = (actualItem != Items.AIR && maxStack > 1);
            countLore.add(Component.literal("Left-Click: Cycle Amount").withStyle(ChatFormatting.AQUA));
            // The value named here is the same one the right-click branch in clicked sets.
            countLore.add(Component.literal("Right-Click: Set to " + (itemIsStackable ? maxStack : 1) + " (Max Stack)").withStyle(ChatFormatting.AQUA));
            countButton.set(DataComponents.LORE, new ItemLore(countLore));
            editorInventory.setItem(COUNT_CYCLE_SLOT, countButton);
        } else {
            // Non-ITEM types get a structure void placeholder; clicking it only sends a
            // not-applicable message.
            ItemStack disabledCountButton = new ItemStack(Items.STRUCTURE_VOID);
            disabledCountButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Count (N/A)").withStyle(ChatFormatting.DARK_GRAY));
            disabledCountButton.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Count is not applicable for this reward type.").withStyle(ChatFormatting.GRAY))));
            editorInventory.setItem(COUNT_CYCLE_SLOT, disabledCountButton);
        }

        // Sub-rewards get a disabled rarity button, and clicked only replies with a message for
        // them.
        if (this.isSubReward) {
            ItemStack disabledRarityButton = new ItemStack(Items.STRUCTURE_VOID);
            disabledRarityButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Rarity/Weight (N/A for sub-reward)").withStyle(ChatFormatting.DARK_GRAY));
            disabledRarityButton.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Sub-reward weight is fixed.").withStyle(ChatFormatting.GRAY))));
            editorInventory.setItem(RARITY_CYCLE_SLOT, disabledRarityButton);
        } else {
            ItemStack rarityButton = new ItemStack(Items.EXPERIENCE_BOTTLE);
            rarityButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Rarity/Weight").withStyle(ChatFormatting.YELLOW));
            List<Component> rarityLore = new ArrayList<>();
            // The tier shown comes from the stored weight through Cratebundles.getTierByWeight,
            // and the raw weight is listed beneath it.
            RarityHelper.RarityTier currentTier = Cratebundles.getTierByWeight(this.rewardToEditStateCopy.weight);
            rarityLore.add(Component.literal("Current Tier: ").append(Component.literal(currentTier.name()).withStyle(currentTier.color())));
            rarityLore.add(Component.literal("Weight: " + this.rewardToEditStateCopy.weight).withStyle(ChatFormatting.GRAY));
            rarityLore.add(Component.literal("Left-Click: Cycle Rarity Tier").withStyle(ChatFormatting.AQUA));
            rarityButton.set(DataComponents.LORE, new ItemLore(rarityLore));
            editorInventory.setItem(RARITY_CYCLE_SLOT, rarityButton);
        }

        // Conversion is offered only for top-level ITEM or COMMAND rewards. The click handler
        // checks the same condition, so the disabled icon and the handler agree.
        if (("ITEM".equalsIgnoreCase(this.rewardToEditStateCopy.type) || "COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) && !this.isSubReward) {
            ItemStack convertButton = new ItemStack(Items.CHEST);
            convertButton.set(DataComponents.CUSTOM_NAME, Component.literal("Convert to Kit").withStyle(ChatFormatting.GOLD));
            List<Component> convertLore = new ArrayList<>();
            convertLore.add(Component.literal("Turns this reward into a new kit.").withStyle(ChatFormatting.GRAY));
            convertLore.add(Component.literal("The original reward will be the first in the kit.").withStyle(ChatFormatting.GRAY));
            convertButton.set(DataComponents.LORE, new ItemLore(convertLore));
            editorInventory.setItem(CONVERT_TO_KIT_SLOT, convertButton);
        } else {
            ItemStack disabledSlotItem = new ItemStack(Items.STRUCTURE_VOID);
            disabledSlotItem.set(DataComponents.CUSTOM_NAME, Component.literal("Convert to Kit (Disabled)").withStyle(ChatFormatting.DARK_GRAY));
            editorInventory.setItem(CONVERT_TO_KIT_SLOT, disabledSlotItem);
        }

        ItemStack backButton = new ItemStack(Items.BARRIER);
        // The label follows isSubReward, matching the kit-editor or bundle-config choice that
        // reopenPreviousScreen makes when no conversion happened.
        String returnDestination = this.isSubReward ? "Kit Editor" : "Bundle Config";
        backButton.set(DataComponents.CUSTOM_NAME, Component.literal("Save & Return to " + returnDestination).withStyle(ChatFormatting.RED));
        editorInventory.setItem(BACK_BUTTON_SLOT, backButton);

        // Marks each editor slot changed and broadcasts, so the client receives the rebuilt stacks
        // at once. The first INVENTORY_SIZE menu slots are exactly the editor slots.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            Slot currentEditorSlot = this.slots.get(i);
            if (currentEditorSlot != null && currentEditorSlot.container == this.editorInventory) {
                 currentEditorSlot.setChanged();
            }
        }
        broadcastChanges();
    }

    /**
     * Shift-click moves nothing in either direction, for both editor and player slots.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) { return ItemStack.EMPTY; }

    /**
     * Acts only on the server: a non-ServerPlayer returns at once without calling super. The
     * permission check comes before everything else, including the back button and the player's
     * own inventory slots.
     */
    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        HolderLookup.Provider registryLookup = serverPlayer.level().registryAccess();

        // On denial, the message goes to the action bar. The clicked slot is marked changed and
        // broadcast, so the client's view of the slot is resynced rather than left with a locally
        // predicted change.
        if (!Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
            serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorErrorNoPermission, registryLookup), true);
            if (slotIndex >= 0 && slotIndex < this.slots.size()) {
                Slot s = this.slots.get(slotIndex);
                if(s.hasItem()) s.setChanged();
            }
            broadcastChanges(); return;
        }

        // A negative index, such as a click outside the window, has no slot; it goes to the
        // default handling in the final else, as do clicks on the player's inventory.
        Slot clickedInvSlot = (slotIndex >= 0) ? this.getSlot(slotIndex) : null;
        if (clickedInvSlot != null && clickedInvSlot.container == this.editorInventory) {
            if (this.rewardToEditStateCopy == null) {
                serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorErrorNoReward, registryLookup), false);
                return;
            }
            boolean needsRepopulate = false;
            // Slot.index is the menu index; it equals the editor container index because the
            // editor slots were added first.
            int editorSlotIndex = clickedInvSlot.index;

            // The flag is set before closing because closeContainer leads to removed, which reads
            // it to decide on reopening.
            if (editorSlotIndex == BACK_BUTTON_SLOT) { 
                this.shouldReopenPreviousGui = true;
                serverPlayer.closeContainer(); 
                return; 
            }
            // The three chat-edit buttons hand the working copy and this menu to a session in
            // Cratebundles and return without repopulating. New text comes back through the update
            // methods below.
            if (editorSlotIndex == CMD_PREVIEW_NAME_SLOT && "COMMAND".equalsIgnoreCase(rewardToEditStateCopy.type)) {
                Cratebundles.startCommandPreviewTextEditSession(serverPlayer, rewardToEditStateCopy, this);
                return;
            }
            if (editorSlotIndex == EDIT_COMMAND_STRING_SLOT && "COMMAND".equalsIgnoreCase(rewardToEditStateCopy.type)) {
                Cratebundles.startCommandStringEditSession(serverPlayer, rewardToEditStateCopy, this);
                return;
            }
            if (editorSlotIndex == EDIT_PREVIEW_LORE_SLOT && "COMMAND".equalsIgnoreCase(rewardToEditStateCopy.type)) {
                Cratebundles.startCommandDescriptionEditSession(serverPlayer, rewardToEditStateCopy, this);
                return;
            }
            // The toggle flips runByServer on the copy, reports the new source on the action bar,
            // and falls through to the single repopulate at the end.
            if (editorSlotIndex == CMD_SOURCE_TOGGLE_SLOT && "COMMAND".equalsIgnoreCase(rewardToEditStateCopy.type)) {
                rewardToEditStateCopy.runByServer = !rewardToEditStateCopy.runByServer;
                serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorCmdSourceSet, Map.of("%source%", rewardToEditStateCopy.runByServer ? "SERVER" : "PLAYER"), registryLookup), true);
                needsRepopulate = true;
            }
            // For non-ITEM types the click only sends a chat message; the count is left unchanged.
            if (editorSlotIndex == COUNT_CYCLE_SLOT) {
                if ("ITEM".equalsIgnoreCase(rewardToEditStateCopy.type)) {
                    Item actualItem = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(rewardToEditStateCopy.item != null ? rewardToEditStateCopy.item : "minecraft:air"));
                    int maxStack = (actualItem != Items.AIR) ? new ItemStack(actualItem).getMaxStackSize() : 1;
                    boolean itemIsStackable = (actualItem != Items.AIR && maxStack > 1);
                    List<Integer> currentCycle = itemIsStackable ? STACKABLE_COUNT_CYCLE_INCREMENTS : UNSTACKABLE_COUNT_CYCLE_INCREMENTS;
                    int currentCount = rewardToEditStateCopy.count;
                    int nextCount = currentCount;
                    // Finds the last step that equals or lies below the current count, then moves
                    // to the step after it, wrapping to the first. Stackable example: count 20
                    // gives index 2 (value 16), so next is 32. Count 256 matches the last step and
                    // wraps to 1. Count 0 matches nothing, so the index stays -1 and next is 1.
                    // Count 300 lands on the last step and also wraps to 1.
                    if (button == 0) { // Left-click: cycle
                        int currentIndexInCycle = -1;
                        for (int i = 0; i < currentCycle.size(); i++) {
                            // Both lists are ascending, so once a step exceeds the count no later
                            // step can be below it; the loop continues but no longer changes the
                            // index.
                            if (currentCycle.get(i) == currentCount) { currentIndexInCycle = i; break; }
                            if (currentCycle.get(i) < currentCount) { currentIndexInCycle = i; }
                        }
                        if (currentIndexInCycle != -1 && currentIndexInCycle < currentCycle.size() - 1) {
                            nextCount = currentCycle.get(currentIndexInCycle + 1);
                        } else {
                            nextCount = currentCycle.get(0);
                        }
                    } else if (button == 1) { // Right-click: set to max stack or 1
                        nextCount = itemIsStackable ? maxStack : 1;
                    }
                    rewardToEditStateCopy.count = nextCount;
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorCountSet, Map.of("%count%", String.valueOf(rewardToEditStateCopy.count)), registryLookup), true);
                    needsRepopulate = true;
                } else {
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorCountNotApplicable, registryLookup), false);
                }
            }
            if (editorSlotIndex == RARITY_CYCLE_SLOT) {
                // A sub-reward's weight is never changed here; the click only sends a message.
                if (this.isSubReward) {
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorRarityNotApplicableSubReward, registryLookup));
                } else {
                    // The weight is replaced by the weight of the tier after the current one, so
                    // after one click a custom weight becomes a tier's weight.
                    RarityHelper.RarityTier nextTier = Cratebundles.cycleToNextTier(rewardToEditStateCopy.weight);
                    rewardToEditStateCopy.weight = nextTier.weight();
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorRaritySet, Map.of("%rarity_name%", nextTier.name()), registryLookup), true);
                    needsRepopulate = true;
                }
            }
            if (editorSlotIndex == CONVERT_TO_KIT_SLOT) {
                if (("ITEM".equalsIgnoreCase(this.rewardToEditStateCopy.type) || "COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) && !this.isSubReward) {
                    // The original reward is copied out before the working copy is reset, so the
                    // new sub-reward keeps the item, count, command and text fields. Display icon
                    // fields and sub-rewards are not carried over, and the sub-reward weight is
                    // set to 10.
                    RewardConfig originalRewardAsSub = new RewardConfig();
                    originalRewardAsSub.type = this.rewardToEditStateCopy.type;
                    originalRewardAsSub.item = this.rewardToEditStateCopy.item;
                    originalRewardAsSub.count = this.rewardToEditStateCopy.count;
                    originalRewardAsSub.nbt = this.rewardToEditStateCopy.nbt;
                    originalRewardAsSub.command = this.rewardToEditStateCopy.command;
                    originalRewardAsSub.description = this.rewardToEditStateCopy.description;
                    originalRewardAsSub.displayName = this.rewardToEditStateCopy.displayName;
                    originalRewardAsSub.commandPreviewText = this.rewardToEditStateCopy.commandPreviewText;
                    originalRewardAsSub.runByServer = this.rewardToEditStateCopy.runByServer;
                    originalRewardAsSub.weight = 10;

                    // ITEM rewards use the registered item's name, and an id that resolves to air
                    // gives "Unnamed Item". COMMAND rewards use a non-blank displayName. Anything
                    // else becomes "Unnamed Kit". The result then gets a "Kit: " prefix.
                    String defaultKitName;
                    if ("ITEM".equalsIgnoreCase(originalRewardAsSub.type) && originalRewardAsSub.item != null && !originalRewardAsSub.item.isBlank()) {
                        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(originalRewardAsSub.item));
                        defaultKitName = (item != Items.AIR) ? item.getName(new ItemStack(item)).getString() : "Unnamed Item";
                    } else if ("COMMAND".equalsIgnoreCase(originalRewardAsSub.type) && originalRewardAsSub.displayName != null && !originalRewardAsSub.displayName.isBlank()) {
                        defaultKitName = originalRewardAsSub.displayName;
                    } else {
                        defaultKitName = "Unnamed Kit";
                    }
                    defaultKitName = "Kit: " + defaultKitName;

                    this.rewardToEditStateCopy.type = "MULTI";
                    this.rewardToEditStateCopy.displayName = defaultKitName;
                    this.rewardToEditStateCopy.displayIconItemId = null;
                    this.rewardToEditStateCopy.displayIconNbt = null;
                    // For example, a null displayName with item "minecraft:diamond" gives
                    // "Contains: diamond", the text after the last colon. An id with no colon
                    // keeps the whole id, since lastIndexOf returns -1 and substring starts at 0.
                    // With neither displayName nor item, the result is "Contains: Command Reward".
                    this.rewardToEditStateCopy.description = "Contains: " + (originalRewardAsSub.displayName != null ? originalRewardAsSub.displayName : (originalRewardAsSub.item != null ? originalRewardAsSub.item.substring(originalRewardAsSub.item.lastIndexOf(':') + 1) : "Command Reward"));
                    
                    // The working copy's subRewards is its own list from the constructor, so
                    // clearing it leaves the live config's list untouched.
                    if (this.rewardToEditStateCopy.subRewards == null) {
                        this.rewardToEditStateCopy.subRewards = new ArrayList<>();
                    } else {
                        this.rewardToEditStateCopy.subRewards.clear();
                    }
                    this.rewardToEditStateCopy.subRewards.add(originalRewardAsSub);

                    // Clears the fields only single rewards use, leaving a MULTI reward whose one
                    // sub-reward is the original. The kit's own weight and runByServer keep their
                    // earlier values.
                    this.rewardToEditStateCopy.item = null;
                    this.rewardToEditStateCopy.count = 0;
                    this.rewardToEditStateCopy.nbt = null;
                    this.rewardToEditStateCopy.command = null;
                    this.rewardToEditStateCopy.commandPreviewText = null;

                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorConvertedToKit, Map.of("%kit_name%", this.rewardToEditStateCopy.displayName), registryLookup));
                    // Closing triggers removed. It sees a MULTI type with a non-empty list, puts
                    // the kit into the bundle, and schedules the kit editor for it.
                    this.shouldReopenPreviousGui = true;
                    serverPlayer.closeContainer();
                    return;
                } else {
                    serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorConvertNotAvailable, registryLookup));
                }
            }
            // One repopulate covers the toggle, count and rarity changes; the back, chat-edit and
            // conversion branches returned earlier.
            if (needsRepopulate) { populateEditorSlots(); }
        } else { super.clicked(slotIndex, button, actionType, player); }
    }

    /**
     * Changes only COMMAND rewards. Null or blank input stores null, and displayName is set to the
     * same value so the two stay equal. populateEditorSlots already broadcasts, so the extra
     * broadcastChanges only sends anything still pending.
     */
    public void updateCommandPreviewName(String newPreviewName) { // For Item Preview Name
        if (this.rewardToEditStateCopy != null && "COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) {
            this.rewardToEditStateCopy.commandPreviewText = (newPreviewName != null && !newPreviewName.isBlank()) ? newPreviewName : null;
            this.rewardToEditStateCopy.displayName = this.rewardToEditStateCopy.commandPreviewText;
            populateEditorSlots(); broadcastChanges();
        }
    }
    /**
     * Same rule as the preview name: only COMMAND rewards change, and null or blank input clears
     * the command to null before the buttons are rebuilt.
     */
    public void updateCommandString(String newCommand) {
        if (this.rewardToEditStateCopy != null && "COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) {
            this.rewardToEditStateCopy.command = (newCommand != null && !newCommand.isBlank()) ? newCommand : null;
            populateEditorSlots(); broadcastChanges();
        }
    }
    /**
     * Same rule again for the lore text shown on item previews, stored in description.
     */
    public void updateCommandDescription(String newDescription) { // For item preview lore
         if (this.rewardToEditStateCopy != null && "COMMAND".equalsIgnoreCase(this.rewardToEditStateCopy.type)) {
            this.rewardToEditStateCopy.description = (newDescription != null && !newDescription.isBlank()) ? newDescription : null;
            populateEditorSlots(); broadcastChanges();
        }
    }

    /**
     * Runs whenever the menu closes, including through the back button and conversion. The order
     * is: end chat-edit sessions, write the copy into the live config, save, then possibly
     * schedule the reopen.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        HolderLookup.Provider registryLookup = player.level().registryAccess();

        // Clears each of the three chat-edit session kinds keyed to this player's UUID, so none of
        // them outlives this menu.
        if (Cratebundles.isActiveCmdPreviewEditSession(player.getUUID())) {
            Cratebundles.clearCommandPreviewTextEditSession(player.getUUID());
        }
        if (Cratebundles.isActiveCmdStringEditSession(player.getUUID())) {
            Cratebundles.clearCommandStringEditSession(player.getUUID());
        }
        if (Cratebundles.isActiveCmdDescriptionEditSession(player.getUUID())) {
            Cratebundles.clearCommandDescriptionEditSession(player.getUUID());
        }

        if (this.rewardToEditStateCopy == null) {
            if (this.shouldReopenPreviousGui && player instanceof ServerPlayer serverPlayer) {
                 reopenPreviousScreen(serverPlayer, false);
            }
            return;
        }

        // True whenever the copy is MULTI with at least one sub-reward. That includes a reward
        // that was already a kit when the editor opened, not only one converted during this
        // session.
        boolean wasConvertedToKit = "MULTI".equalsIgnoreCase(this.rewardToEditStateCopy.type) && this.rewardToEditStateCopy.subRewards != null && !this.rewardToEditStateCopy.subRewards.isEmpty();

        if (player instanceof ServerPlayer serverPlayer) {
            // Without the permission nothing is written or saved and no saved message is sent, but
            // the reopen check below still runs.
            if (Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
                ModConfig liveConfig = ConfigManager.getConfig();
                if (liveConfig != null) {
                    // A missing bundle or reward list skips the write, but the save and the
                    // message after it still happen.
                    BundleTypeConfig parentBundleConf = liveConfig.bundleTypes.get(this.parentBundleKey);
                    if (parentBundleConf != null && parentBundleConf.rewards != null) {
                        // For a top-level conversion the copy object itself is placed in the
                        // bundle's list, so the config now holds it directly. An index outside the
                        // list falls to the field-copy path, which finds no entry and logs an
                        // error.
                        if (!this.isSubReward && wasConvertedToKit && this.rewardIndexInParent >= 0 && this.rewardIndexInParent < parentBundleConf.rewards.size()) {
                            // When a reward is converted, replace it entirely.
                            parentBundleConf.rewards.set(this.rewardIndexInParent, rewardToEditStateCopy);
                            Cratebundles.LOGGER.debug("Successfully replaced original reward with converted kit (MULTI type) in bundle: {} at index {}", this.parentBundleKey, this.rewardIndexInParent);
                        } else {
                            // This logic handles normal, non-conversion saves for both top-level and sub-rewards.
                            RewardConfig liveRewardToUpdate = null;

                            // A sub-reward is found through the kit at multiRewardParentIndex.
                            // That kit must still be MULTI with the sub-index in range; any
                            // mismatch leaves liveRewardToUpdate null.
                            if (this.isSubReward) {
                                if (this.multiRewardParentIndex >= 0 && this.multiRewardParentIndex < parentBundleConf.rewards.size()) {
                                    RewardConfig parentKit = parentBundleConf.rewards.get(this.multiRewardParentIndex);
                                    if (parentKit != null && "MULTI".equalsIgnoreCase(parentKit.type) && parentKit.subRewards != null && this.rewardIndexInParent >= 0 && this.rewardIndexInParent < parentKit.subRewards.size()) {
                                        liveRewardToUpdate = parentKit.subRewards.get(this.rewardIndexInParent);
                                    }
                                }
                            } else {
                                if (this.rewardIndexInParent >= 0 && this.rewardIndexInParent < parentBundleConf.rewards.size()) {
                                    liveRewardToUpdate = parentBundleConf.rewards.get(this.rewardIndexInParent);
                                }
                            }

                            // Fields are copied onto the existing live object rather than
                            // replacing it, so anything else holding that object sees the edits.
                            // subRewards gets a fresh list of the same elements.
                            if (liveRewardToUpdate != null) {
                                liveRewardToUpdate.type = this.rewardToEditStateCopy.type;
                                liveRewardToUpdate.item = this.rewardToEditStateCopy.item;
                                liveRewardToUpdate.count = this.rewardToEditStateCopy.count;
                                liveRewardToUpdate.nbt = this.rewardToEditStateCopy.nbt;
                                liveRewardToUpdate.command = this.rewardToEditStateCopy.command;
                                liveRewardToUpdate.description = this.rewardToEditStateCopy.description;
                                liveRewardToUpdate.commandPreviewText = this.rewardToEditStateCopy.commandPreviewText;
                                liveRewardToUpdate.displayName = this.rewardToEditStateCopy.displayName;
                                liveRewardToUpdate.weight = this.rewardToEditStateCopy.weight;
                                liveRewardToUpdate.displayIconItemId = this.rewardToEditStateCopy.displayIconItemId;
                                liveRewardToUpdate.displayIconNbt = this.rewardToEditStateCopy.displayIconNbt;
                                liveRewardToUpdate.runByServer = this.rewardToEditStateCopy.runByServer;
                                if (this.rewardToEditStateCopy.subRewards != null) {
                                    liveRewardToUpdate.subRewards = new ArrayList<>(this.rewardToEditStateCopy.subRewards);
                                } else {
                                    liveRewardToUpdate.subRewards = null;
                                }
                                Cratebundles.LOGGER.debug("Copied properties to live RewardConfig object (non-conversion/sub-reward). Bundle: {}, Index: {}", parentBundleKey, rewardIndexInParent);
                            } else {
                                 Cratebundles.LOGGER.error("Failed to get a live reference to the RewardConfig object for saving. Path: bundleKey={}, isSub={}, kitIndex={}, rewardIndex={}", parentBundleKey, isSubReward, multiRewardParentIndex, rewardIndexInParent);
                            }
                        }
                    }
                }
                // Saving runs whenever the permission check passes, even when the bundle or reward
                // lookup failed and nothing was changed.
                ConfigManager.saveConfig();
                 serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorSaved, Map.of("%bundle_key%", this.parentBundleKey), registryLookup));
            }

            // A top-level kit reopens its editor even without the back button or convert click,
            // because wasConvertedToKit alone triggers the reopen.
            if (this.shouldReopenPreviousGui || (wasConvertedToKit && !this.isSubReward)) {
                reopenPreviousScreen(serverPlayer, wasConvertedToKit);
            }
        }
    }

    /**
     * Clears the flag first, then defers the work through Cratebundles.scheduleDelayedTask with 3,
     * so the next screen is opened later rather than inside the close. The task reads the config
     * again when it runs. It opens the kit editor at rewardIndexInParent after a conversion, the
     * parent kit's editor at multiRewardParentIndex for a sub-reward, and the bundle config screen
     * otherwise.
     */
    private void reopenPreviousScreen(ServerPlayer serverPlayer, boolean wasConvertedToKit) {
        this.shouldReopenPreviousGui = false;
        Cratebundles.scheduleDelayedTask(() -> {
            ModConfig reloadedModConfig = ConfigManager.getConfig();
            // With no config available, the player only gets a red chat error and no screen is
            // opened.
            if (reloadedModConfig == null) {
                Cratebundles.LOGGER.error("Failed to get config for reopening previous GUI from ItemPropertyEditor.");
                serverPlayer.sendSystemMessage(Component.literal("Error: Could not reload configuration to return to previous screen.").withStyle(ChatFormatting.RED));
                return;
            }

            if (wasConvertedToKit && !this.isSubReward) {
                BundleTypeConfig parentBundle = reloadedModConfig.bundleTypes.get(this.parentBundleKey);
                // Each kit-editor path checks that the target index is still in range, and falls
                // back to the bundle config screen when it is not.
                if (parentBundle != null && parentBundle.rewards != null && this.rewardIndexInParent >= 0 && this.rewardIndexInParent < parentBundle.rewards.size()) {
                    RewardConfig newKit = parentBundle.rewards.get(this.rewardIndexInParent);
                    if ("MULTI".equalsIgnoreCase(newKit.type)) {
                        Cratebundles.openKitEditorGui(serverPlayer, this.parentBundleKey, this.rewardIndexInParent, newKit);
                        Cratebundles.LOGGER.debug("Reopened KitEditor for newly converted kit: {}", newKit.displayName);
                    } else {
                         Cratebundles.LOGGER.error("Tried to open KitEditor for a converted kit, but it's not MULTI type after reload. Falling back to BundleConfig. Bundle: {}, Index: {}", this.parentBundleKey, this.rewardIndexInParent);
                         openMainBundleConfig(serverPlayer, reloadedModConfig);
                    }
                } else {
                    Cratebundles.LOGGER.error("Could not find the newly converted kit to open its editor after reload. Falling back to BundleConfig. Bundle: {}, Index: {}", this.parentBundleKey, this.rewardIndexInParent);
                    openMainBundleConfig(serverPlayer, reloadedModConfig);
                }
            } else if (this.isSubReward) {
                BundleTypeConfig parentTopLevelBundle = reloadedModConfig.bundleTypes.get(this.parentBundleKey);
                // The parent kit must still exist and be MULTI; otherwise the player is warned in
                // chat and sent to the bundle config screen.
                if (parentTopLevelBundle != null && parentTopLevelBundle.rewards != null && this.multiRewardParentIndex >= 0 && this.multiRewardParentIndex < parentTopLevelBundle.rewards.size()) {
                    RewardConfig reloadedKitConfig = parentTopLevelBundle.rewards.get(this.multiRewardParentIndex);
                    if (reloadedKitConfig != null && "MULTI".equalsIgnoreCase(reloadedKitConfig.type)) {
                        Cratebundles.openKitEditorGui(serverPlayer, this.parentBundleKey, this.multiRewardParentIndex, reloadedKitConfig);
                        Cratebundles.LOGGER.debug("Reopened KitEditor for sub-reward's parent kit: {}", reloadedKitConfig.displayName);
                    } else {
                        Cratebundles.LOGGER.error("Failed to reopen KitEditor: Parent kit not found or not type MULTI at bundle '{}', index {}. Actual type: {}. Falling back to BundleConfig.", this.parentBundleKey, this.multiRewardParentIndex, (reloadedKitConfig != null ? reloadedKitConfig.type : "null"));
                        serverPlayer.sendSystemMessage(Component.literal("Error: Could not find the parent kit to return to. Opening main bundle config instead.").withStyle(ChatFormatting.YELLOW));
                        openMainBundleConfig(serverPlayer, reloadedModConfig);
                    }
                } else {
                    Cratebundles.LOGGER.error("Failed to reopen KitEditor: Parent bundle '{}' or kit at index {} not found. Falling back to BundleConfig.", this.parentBundleKey, this.multiRewardParentIndex);
                    serverPlayer.sendSystemMessage(Component.literal("Error: Could not find the parent bundle or kit to return to. Opening main bundle config instead.").withStyle(ChatFormatting.YELLOW));
                    openMainBundleConfig(serverPlayer, reloadedModConfig);
                }
            } else {
                openMainBundleConfig(serverPlayer, reloadedModConfig);
            }
        }, 3);
    }

    /**
     * Opens the bundle config screen for parentBundleKey from the config it is given; a missing
     * bundle only logs an error and sends the player a red message.
     */
    private void openMainBundleConfig(ServerPlayer serverPlayer, ModConfig modConfigToUse) {
        BundleTypeConfig bundleToReopen = modConfigToUse.bundleTypes.get(this.parentBundleKey);
        if (bundleToReopen != null) {
            Cratebundles.openBundleConfigDisplayGui(serverPlayer, this.parentBundleKey, bundleToReopen);
        } else {
            Cratebundles.LOGGER.error("Could not find bundle config for '{}' to reopen the editor screen.", this.parentBundleKey);
            serverPlayer.sendSystemMessage(Component.literal("Error: Could not reopen the bundle configuration screen.").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Validity is delegated to the SimpleContainer. The getter returns the working copy itself,
     * not a further copy, so changes made through it reach what removed later saves.
     */
    @Override public boolean stillValid(Player player) { return this.editorInventory.stillValid(player); }
    public RewardConfig getRewardBeingEditedStateCopy() { return rewardToEditStateCopy; }
    public String getParentBundleKey() { return parentBundleKey; }
    public int getRewardIndexInParent() { return rewardIndexInParent; }
    public boolean isSubReward() { return isSubReward; }
    public int getMultiRewardParentIndex() { return multiRewardParentIndex; }
}
