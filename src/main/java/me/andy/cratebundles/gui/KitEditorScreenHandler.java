package me.andy.cratebundles.gui;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.RarityHelper;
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
import net.minecraft.nbt.TagParser;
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

// Screen handler for the GUI that's shown when editing the contents of "MULTI" (Kit) 
// type rewards within a bundle. Holds the actual items of the kit (as its "inventory")
// and manages the UI elements for interacting with the kit, like its own icon, rarity, 
// name, and a back button.
public class KitEditorScreenHandler extends AbstractContainerMenu {

    private final Container kitInventory; // The inventory for the items *inside* the CRATE_KIT.
    private final Container controlInventory; // The inventory for control buttons.
    private final int subRewardRows;      // Number of rows for the kit's item slots.
    private final String parentBundleTypeKey;  // Key of the parent BundleTypeConfig.
    private final int multiRewardIndex;        // Index of this MULTI-type reward within its parent bundle's rewards list.
    private final Player player;
    private final RewardConfig multiRewardConfigBeingEdited; // The RewardConfig object for this kit.

    // Slot Indices for the kitInventory (items within the kit)
    private static final int SUB_REWARD_START_INDEX = 0;
    private final int subRewardEndIndex;

    // Slot Indices for the controlInventory (buttons & kit representation)
    // These map the Slot instances in the handler to their indices in controlInventory
    private final int kitIconSlotHandlerIndex;          // Handler-relative index for the kit's icon slot.
    private final int kitRarityButtonHandlerIndex;      // Handler-relative index for "Edit Kit Rarity".
    private final int kitNameButtonHandlerIndex;        // Handler-relative index for "Edit Kit Name".
    private final int backButtonSlotHandlerIndex;       // Handler-relative index for "Save & Return".

    // Control Inventory Indices (0-8 for the bottom row of the GUI)
    private static final int ICON_CONTROL_INV_INDEX = 0; // Kit Icon slot index in controlInventory.
    private static final int RARITY_BUTTON_CONTROL_INV_INDEX = 1; // Rarity button index in controlInventory.
    private static final int NAME_BUTTON_CONTROL_INV_INDEX = 2;   // Name button index in controlInventory.
    private static final int BACK_BUTTON_CONTROL_INV_INDEX = 8;  // "Back" button (right-most in the row) index in controlInventory.

    private boolean shouldReopenPreviousGuiOnClick = false; 


    // Constructor for the KitEditorScreenHandler, called when the GUI is opened.
    public KitEditorScreenHandler(MenuType<?> type, int syncId, Inventory playerInventory,
                                  Container kitInventory, int subRewardRows,
                                  String parentBundleTypeKey, int multiRewardIndex,
                                  RewardConfig multiRewardConfigBeingEdited) {
        super(type, syncId);
        this.player = playerInventory.player;
        this.kitInventory = kitInventory;
        this.subRewardRows = subRewardRows;
        this.parentBundleTypeKey = parentBundleTypeKey;
        this.multiRewardIndex = multiRewardIndex;
        this.multiRewardConfigBeingEdited = multiRewardConfigBeingEdited;
        // The control inventory always has 9 slots (one row).
        this.controlInventory = new SimpleContainer(9);
        this.controlInventory.startOpen(player);

        // Throws unless kitInventory holds at least subRewardRows * 9 slots, so every kit slot
        // added below has a backing index; with 3 rows it needs 27.
        checkContainerSize(kitInventory, subRewardRows * 9);
        kitInventory.startOpen(player);
        int subRewardYOffset = 18; 

        // Add slots for the kit's own items
        for (int i = 0; i < this.subRewardRows; ++i) {
            for (int j = 0; j < 9; ++j) {
                // Kit slots are added first, so handler indices 0..subRewardEndIndex equal
                // kitInventory indices; quickMoveStack and the slot-order lookup in clicked rely
                // on this.
                this.addSlot(new Slot(this.kitInventory, j + i * 9, 8 + j * 18, subRewardYOffset + i * 18));
            }
        }
        // Last handler index of the kit area; with 3 rows it is 26, and with 0 rows it is -1, so
        // the control row then starts at handler index 0.
        subRewardEndIndex = subRewardRows * 9 - 1;

        int sixthRowY = 108; // Y coordinate for the row of control slots/buttons

        // Handler-relative index for the kit's icon slot in the handler's slots list
        kitIconSlotHandlerIndex = subRewardEndIndex + 1;

        // Kit Icon Slot
        this.addSlot(new Slot(this.controlInventory, ICON_CONTROL_INV_INDEX, 8, sixthRowY) {
             // This slot is for the kit's icon, allowing only one item.
            @Override public int getMaxStackSize() { return 1; }
            @Override public boolean mayPlace(ItemStack stack) { return true; }
        });
        
        kitRarityButtonHandlerIndex = kitIconSlotHandlerIndex + 1;
        
        // Rarity Button Slot
        this.addSlot(new Slot(this.controlInventory, RARITY_BUTTON_CONTROL_INV_INDEX, 26, sixthRowY) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        kitNameButtonHandlerIndex = kitRarityButtonHandlerIndex + 1;
        // Name Button Slot
        this.addSlot(new Slot(this.controlInventory, NAME_BUTTON_CONTROL_INV_INDEX, 44, sixthRowY) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player playerEntity) { return false; }
        });

        // Empty/Decorative slots in the row
        for (int i = 3; i < 8; i++) {
            this.addSlot(new Slot(this.controlInventory, i, 8 + i * 18, sixthRowY) {
                @Override
                public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player playerEntity) { return false; }
            });
        }
        // The rarity button is 1 past the icon and the back button is 7 past the rarity button,
        // which puts it 8 past the icon: the ninth slot in the row, at control index 8.
        backButtonSlotHandlerIndex = kitRarityButtonHandlerIndex + 7;
        // Back Button Slot (Barrier)
        this.addSlot(new Slot(this.controlInventory, BACK_BUTTON_CONTROL_INV_INDEX, 152, sixthRowY) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player playerEntity) { return true; } // Allow clicking the barrier part
        });

        // Player's main inventory
        int playerInvYOffset = sixthRowY + 18 + 14; 
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                // The player's main inventory uses player inventory indices 9-35; indices 0-8 are
                // the hotbar, added separately below.
                this.addSlot(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, playerInvYOffset + i * 18));
            }
        }
        // Player's hotbar
        int hotbarYOffset = playerInvYOffset + 54 + 4;
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(playerInventory, i, 8 + i * 18, hotbarYOffset));
        }
        // Runs after all slots exist, so populateControlSlots can mark every control slot in
        // this.slots as changed.
        populateControlSlots();
    }

    // Populates the control buttons (Kit itself, rarity button, name button, back button) in the GUI.
    private void populateControlSlots() {
        populateIconSlot();
        populateKitRarityButton();
        populateKitNameButton();
        populateBackButtonSlot();

        // Ensure empty slots in the control row are truly empty.
        for (int i = 3; i < 8; ++i) {
            if (this.controlInventory.getItem(i).isEmpty()) this.controlInventory.setItem(i, ItemStack.EMPTY);
        }
        // Mark control inventory slots as changed to ensure updates are sent.
        for (int i = subRewardEndIndex + 1; i < this.slots.size(); i++) {
            Slot slot = this.getSlot(i);
            if (slot.container == this.controlInventory) {
                slot.setChanged();
            }
        }
    }

    // Populates the slot that displays the Kit's icon
    private void populateIconSlot() {
        if (this.multiRewardConfigBeingEdited == null) return;

        ItemStack iconStackToDisplay = ItemStack.EMPTY;
        HolderLookup.Provider registryLookup = this.player.level().registryAccess();

        // Icon NBT wins over the item id; if it fails to parse or decode, the icon stays empty and
        // the item id below is tried instead.
        if (this.multiRewardConfigBeingEdited.displayIconNbt != null && !this.multiRewardConfigBeingEdited.displayIconNbt.isBlank()) {
            try {
                CompoundTag iconNbt = TagParser.parseCompoundFully(this.multiRewardConfigBeingEdited.displayIconNbt);
                iconStackToDisplay = ItemStack.CODEC.parse(registryLookup.createSerializationContext(NbtOps.INSTANCE), iconNbt)
                    .resultOrPartial(Cratebundles.LOGGER::error)
                    .orElse(ItemStack.EMPTY);
            } catch (CommandSyntaxException e) { iconStackToDisplay = ItemStack.EMPTY; }
        }

        if (iconStackToDisplay.isEmpty() && this.multiRewardConfigBeingEdited.displayIconItemId != null && !this.multiRewardConfigBeingEdited.displayIconItemId.isBlank()) {
            Identifier iconItemId = Identifier.tryParse(this.multiRewardConfigBeingEdited.displayIconItemId);
            Item item = BuiltInRegistries.ITEM.getValue(iconItemId);
            // Both a lookup that resolves to air and an id that is literally air leave the icon
            // empty, so the fallback logic below can take over.
            if (item != Items.AIR && iconItemId != null && !iconItemId.toString().equals("minecraft:air")) {
                iconStackToDisplay = new ItemStack(item, 1);
            }
        }
        
        // If the resolved icon is empty or has no player profile, and the config names no icon
        // other than a player head and has no icon NBT, use the kit's preview chest as the icon.
        boolean useDefaultHeadLogic = (this.multiRewardConfigBeingEdited.displayIconItemId == null || this.multiRewardConfigBeingEdited.displayIconItemId.isBlank() ||
                                      Items.PLAYER_HEAD.equals(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(this.multiRewardConfigBeingEdited.displayIconItemId)))) &&
                                     (this.multiRewardConfigBeingEdited.displayIconNbt == null || this.multiRewardConfigBeingEdited.displayIconNbt.isBlank());
        // The kit preview chest is used only when the config names no icon, or names a player
        // head, and has no icon NBT, and the resolved stack has no player profile. A head with a
        // profile from NBT is therefore kept.
        if ((iconStackToDisplay.isEmpty() || iconStackToDisplay.get(DataComponents.PROFILE) == null) && useDefaultHeadLogic) {
             iconStackToDisplay = Cratebundles.createKitRedeemChestForCommand((ServerPlayer)this.player, this.parentBundleTypeKey, this.multiRewardIndex, this.multiRewardConfigBeingEdited);
             // prevent cratebundle nbt data from overwriting display icon config
             iconStackToDisplay.remove(DataComponents.CUSTOM_NAME);
             iconStackToDisplay.remove(DataComponents.LORE);
             iconStackToDisplay.remove(DataComponents.CUSTOM_DATA);
        }
        
        // The icon slot holds a single item, so any count from the NBT is reduced to 1.
        iconStackToDisplay.setCount(1); 
        this.controlInventory.setItem(ICON_CONTROL_INV_INDEX, iconStackToDisplay);
    }

    // Populates the "Kit Rarity/Weight" button
    private void populateKitRarityButton() {
        if (this.multiRewardConfigBeingEdited == null) return;
        ItemStack rarityButton = new ItemStack(Items.EXPERIENCE_BOTTLE);
        rarityButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Kit Rarity/Weight").withStyle(ChatFormatting.YELLOW));
        
        List<Component> rarityLore = new ArrayList<>();
        // The tier is derived from the current weight, so a weight that has been edited by hand
        // shows whatever tier getTierByWeight assigns it.
        RarityHelper.RarityTier currentTier = Cratebundles.getTierByWeight(this.multiRewardConfigBeingEdited.weight);
        rarityLore.add(Component.literal("Current Kit Rarity: ").append(
            Component.literal(currentTier.name()).withStyle(currentTier.color())
        ));
        rarityLore.add(Component.literal("Kit Weight: " + this.multiRewardConfigBeingEdited.weight).withStyle(ChatFormatting.BLUE));
        rarityLore.add(Component.literal("Left-Click to Cycle Rarity").withStyle(ChatFormatting.AQUA));
        
        rarityButton.set(DataComponents.LORE, new ItemLore(rarityLore));
        this.controlInventory.setItem(RARITY_BUTTON_CONTROL_INV_INDEX, rarityButton);
    }
    
    // Populates the "Edit Kit Name" button
    private void populateKitNameButton() {
        if (this.multiRewardConfigBeingEdited == null) return;
        ItemStack nameButton = new ItemStack(Items.NAME_TAG);
        nameButton.set(DataComponents.CUSTOM_NAME, Component.literal("Edit Kit Name").withStyle(ChatFormatting.GOLD));
        List<Component> nameLore = new ArrayList<>();
        nameLore.add(Component.literal("Current: ").withStyle(ChatFormatting.GRAY));
        nameLore.add((this.multiRewardConfigBeingEdited.displayName != null && !this.multiRewardConfigBeingEdited.displayName.isBlank()) ?
                Cratebundles.formatTextWithColorCodes(this.multiRewardConfigBeingEdited.displayName, this.player.level().registryAccess()) :
                Component.literal("Not set").copy().withStyle(ChatFormatting.ITALIC).withStyle(ChatFormatting.DARK_GRAY));
        nameLore.add(Component.literal("Click to set via chat.").withStyle(ChatFormatting.YELLOW));
        nameButton.set(DataComponents.LORE, new ItemLore(nameLore));
        this.controlInventory.setItem(NAME_BUTTON_CONTROL_INV_INDEX, nameButton);
    }

    // Populates the "Save & Return to Bundle Config" (Barrier) button
    private void populateBackButtonSlot() {
        ItemStack backButtonStack = new ItemStack(Items.BARRIER);
        backButtonStack.set(DataComponents.CUSTOM_NAME, Component.literal("Save & Return to Bundle Config").withStyle(ChatFormatting.RED));
        this.controlInventory.setItem(BACK_BUTTON_CONTROL_INV_INDEX, backButtonStack);
    }
    
    // Called when a kit's name is set via the chat input session.
    public void updateKitName(String newName) {
        if (this.multiRewardConfigBeingEdited != null) {
            this.multiRewardConfigBeingEdited.displayName = newName;
            populateKitNameButton();
            this.broadcastChanges();
        }
    }

    // Handles shift-clicking items. This overrides super.quickMoveStack.
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);

        if (slot != null && slot.hasItem()) {
            ItemStack originalStack = slot.getItem();
            newStack = originalStack.copy();
            // Players without the configure_rewards permission can never move items by shift-click
            // anywhere in this screen, including their own inventory slots.
            boolean hasPermission = Cratebundles.checkPermission((ServerPlayer)player , ModPermissions.COMMAND_CONFIGURE_REWARDS, 2);
            if (!hasPermission) return ItemStack.EMPTY;

            // Define slot ranges for shift-clicking
            int kitInventoryStart = 0;
            int kitInventoryEnd = subRewardEndIndex;
            int controlInventoryStart = kitInventoryEnd + 1; // Start of control section in the handler's slot list
            // The control row always takes nine handler slots, right after the kit slots.
            int controlInventoryEnd = controlInventoryStart + 8;
            int playerMainInvStart = controlInventoryEnd + 1;
            int playerHotbarEnd = this.slots.size() - 1;


            if (slotIndex >= kitInventoryStart && slotIndex <= kitInventoryEnd) {
                // From Kit Inventory to Player Inventory --> for items removed from kit
                if (!this.moveItemStackTo(originalStack, playerMainInvStart, playerHotbarEnd + 1, true)) return ItemStack.EMPTY;
                // After moveItemStackTo, originalStack holds whatever could not be moved. The kit
                // slot is still cleared, and the final set below writes that leftover back when
                // there is any.
                kitInventory.setItem(slotIndex, ItemStack.EMPTY);
                slot.setChanged();
            } else if (slotIndex >= controlInventoryStart && slotIndex <= controlInventoryEnd) {
                // From Control Inventory (e.g., shift-clicking the "Kit Icon" slot item) to Player Inventory
                // Only allow moving the kit icon item to player inventory via shift-click
                if (slotIndex == kitIconSlotHandlerIndex) {
                     if (!this.moveItemStackTo(originalStack, playerMainInvStart, playerHotbarEnd + 1, true)) return ItemStack.EMPTY;
                } else {
                    // Buttons return EMPTY so the shift-click loop stops and no button item is
                    // ever moved.
                    return ItemStack.EMPTY; // Other control buttons not moved by shift-click
                }
            } else if (slotIndex >= playerMainInvStart && slotIndex <= playerHotbarEnd) {
                // From Player Inventory (shift-clicking an item to place into kit or its icon slot)
                Slot iconSlot = this.slots.get(kitIconSlotHandlerIndex);
                // A single item goes to the empty icon slot first; a stack of more than one always
                // goes to the kit.
                if (originalStack.getCount() == 1 && iconSlot.getItem().isEmpty() && iconSlot.mayPlace(originalStack)) {
                    // If it's a single item and the icon slot is empty, try moving to icon slot first
                    if (!this.moveItemStackTo(originalStack, kitIconSlotHandlerIndex, kitIconSlotHandlerIndex + 1, false)) {
                        // If it couldn't be moved to the icon slot, try moving to kit inventory
                        if (!this.moveItemStackTo(originalStack, kitInventoryStart, kitInventoryEnd + 1, false)) return ItemStack.EMPTY;
                    }
                } else {
                    // Otherwise, try moving to the main kit inventory
                    if (!this.moveItemStackTo(originalStack, kitInventoryStart, kitInventoryEnd + 1, false)) return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
            // An empty remainder clears the source slot; otherwise the leftover is set back into
            // it.
            if (originalStack.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.set(originalStack);
        }
        return newStack;
    }

    // Handles clicks on slots.
    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
        Slot clickedSlotObject = (slotIndex >= 0) ? this.getSlot(slotIndex) : null;
        // Negative indices, such as clicks outside the window, skip every check below and go
        // straight to the default handling.
        if (slotIndex < 0) { super.clicked(slotIndex, button, actionType, player); return; }
    
        HolderLookup.Provider registryLookup = player.level().registryAccess();
        
        if (clickedSlotObject != null) {
            if (!Cratebundles.checkPermission((ServerPlayer)player , ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
                // Without permission, only kit and control slots are blocked. Clicks on the
                // player's own inventory still fall through to the default handling.
                if (clickedSlotObject.container == this.kitInventory || clickedSlotObject.container == this.controlInventory) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiBundleConfigErrorNoPermissionRewards, registryLookup), true);
                    }
                    // The slot is re-sent so the client view is restored after the blocked click.
                    clickedSlotObject.setChanged();
                    this.broadcastChanges();
                    return;
                }
            }
    
            if (clickedSlotObject.container == this.controlInventory) { // Click on the actual Control Inventory (9 bottom slots)
                int controlInvSlotIndex = clickedSlotObject.getContainerSlot(); // 0-8
    
                if (controlInvSlotIndex == BACK_BUTTON_CONTROL_INV_INDEX) { 
                    if (player instanceof ServerPlayer serverPlayer) {
                        // The flag must be set before closeContainer, because closing calls
                        // removed(), which reads it to decide whether to reopen the bundle screen.
                        this.shouldReopenPreviousGuiOnClick = true; 
                        serverPlayer.closeContainer();
                    }
                    return;
                } else if (controlInvSlotIndex == RARITY_BUTTON_CONTROL_INV_INDEX && button == 0) { 
                    if (this.multiRewardConfigBeingEdited != null) {
                        RarityHelper.RarityTier nextTier = Cratebundles.cycleToNextTier(this.multiRewardConfigBeingEdited.weight);
                        this.multiRewardConfigBeingEdited.weight = nextTier.weight();
                        if (player instanceof ServerPlayer serverPlayer) {
                            serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().guiItemPropertyEditorRaritySet, Map.of("%rarity_name%", nextTier.name()), registryLookup), true);
                        }
                        populateKitRarityButton(); 
                        this.slots.get(kitRarityButtonHandlerIndex).setChanged();
                        this.broadcastChanges();
                    }
                    return; 
                } else if (controlInvSlotIndex == NAME_BUTTON_CONTROL_INV_INDEX) {
                     if (player instanceof ServerPlayer serverPlayer && this.multiRewardConfigBeingEdited != null) {
                        Cratebundles.startKitNameEditSession(serverPlayer, this.multiRewardConfigBeingEdited, this);
                    }
                    return; 
                } else if (controlInvSlotIndex == ICON_CONTROL_INV_INDEX) { // Kit Icon slot allows standard slot actions
                    // Allow standard item placement in icon slot
                } else {
                     return; // Other control slots are non-interactive
                }
            }
            
            // Right-clicking a filled kit slot opens an editor for that sub-reward instead of
            // picking the item up.
            if (clickedSlotObject.container == this.kitInventory && button == 1 && actionType == ContainerInput.PICKUP) {
                if (player instanceof ServerPlayer serverPlayer) {
                    ItemStack clickedStackInKit = clickedSlotObject.getItem();
                    if (!clickedStackInKit.isEmpty()) {
                        // Find the corresponding RewardConfig within this.multiRewardConfigBeingEdited.subRewards
                        int guiKitSlotIndex = clickedSlotObject.getContainerSlot();
                        int actualSubRewardListIndex = -1;
                        RewardConfig subRewardToEdit = null;
                        // Closing first saves the kit slots as subRewards, so the lookup below
                        // reads them as they stand now. The flag is cleared so the close does not
                        // also schedule a reopen of the bundle screen over the next editor.
                        this.shouldReopenPreviousGuiOnClick = false;
                        serverPlayer.closeContainer();

                        if (this.multiRewardConfigBeingEdited.subRewards != null) {
                            int currentRewardListIndex = 0;
                            // The index into subRewards is the count of non-empty kit slots before
                            // the clicked one. Example: if slots 0, 2 and 5 are filled, clicking
                            // slot 5 selects subRewards[2].
                            for (int i = 0; i < kitInventory.getContainerSize(); ++i) {
                                if (!kitInventory.getItem(i).isEmpty()) { // Count non-empty slots as rewards
                                    if (i == guiKitSlotIndex) {
                                        if (currentRewardListIndex < this.multiRewardConfigBeingEdited.subRewards.size()) {
                                                subRewardToEdit = this.multiRewardConfigBeingEdited.subRewards.get(currentRewardListIndex);
                                        }
                                        actualSubRewardListIndex = currentRewardListIndex;
                                        break;
                                    }
                                    currentRewardListIndex++;
                                }
                            }
                        }

                        if (subRewardToEdit != null) {
                            // If the sub-reward is an ITEM or COMMAND, open the ItemPropertyEditorScreenHandler
                            if ("ITEM".equalsIgnoreCase(subRewardToEdit.type) || "COMMAND".equalsIgnoreCase(subRewardToEdit.type)) {
                                Cratebundles.openItemPropertyEditorGui(serverPlayer, this.parentBundleTypeKey, actualSubRewardListIndex, true, this.multiRewardIndex, subRewardToEdit);
                                return;
                            } else if ("MULTI".equalsIgnoreCase(subRewardToEdit.type)) {
                                Cratebundles.openKitEditorGui(serverPlayer, this.parentBundleTypeKey, actualSubRewardListIndex, subRewardToEdit);
                                return;
                            }
                        }
                    }
                }
            }
        }
        super.clicked(slotIndex, button, actionType, player);
    }

    // Updates the 'displayIconItemId' and 'displayIconNbt' fields of this.multiRewardConfigBeingEdited
    // based on the ItemStack currently in the Kit's Icon slot within the GUI.
    private void updateKitIconConfig(ItemStack stack, HolderLookup.Provider registryLookup) {
        if (this.multiRewardConfigBeingEdited == null) return;
        if (stack.isEmpty()) {
            this.multiRewardConfigBeingEdited.displayIconItemId = null;
            this.multiRewardConfigBeingEdited.displayIconNbt = null;
        } else {
            // The item id is always stored. The NBT is kept only when it carries more than the id.
            this.multiRewardConfigBeingEdited.displayIconItemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            
            Optional<Tag> encodedStackOptional = ItemStack.CODEC.encodeStart(registryLookup.createSerializationContext(NbtOps.INSTANCE), stack).resultOrPartial(Cratebundles.LOGGER::error);
            if (encodedStackOptional.isPresent() && encodedStackOptional.get() instanceof CompoundTag fullStackNbt && !fullStackNbt.isEmpty()) {
                // Clean up custom data that might have been added by Cratebundles for its internal use
                CompoundTag componentsNbt = fullStackNbt.getCompound("components").orElse(new CompoundTag());

                if (!componentsNbt.isEmpty()) {
                    // The custom_data key is taken from the component registry instead of being
                    // hard-coded, so it matches the key the codec writes.
                    CompoundTag customDataNbt = componentsNbt.getCompound(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(DataComponents.CUSTOM_DATA).toString()).orElse(new CompoundTag());

                    if (!customDataNbt.isEmpty()) {
                        // Remove keys specific to cratebundle mod internal items
                        customDataNbt.remove(Cratebundles.NBT_ACTUAL_REWARD_COUNT_KEY);
                        customDataNbt.remove(Cratebundles.NBT_REWARD_WEIGHT_KEY);
                        customDataNbt.remove(BundleCommand.COMMAND_PAPER_IDENTIFIER_KEY);
                        customDataNbt.remove(BundleCommand.KIT_PREVIEW_ITEM_TAG);
                        customDataNbt.remove(BundleCommand.KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG);
                        customDataNbt.remove(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG);

                        if (customDataNbt.isEmpty()) { // If custom_data is now empty, remove the key entirely
                            componentsNbt.remove(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(DataComponents.CUSTOM_DATA).toString());
                        } else {
                            componentsNbt.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(DataComponents.CUSTOM_DATA).toString(), customDataNbt);
                        }
                    }
                    if (componentsNbt.isEmpty()) {
                        fullStackNbt.remove("components");
                    } else {
                        fullStackNbt.put("components", componentsNbt);
                    }
                }
                
                // If after cleanup, the NBT is just {id: "..."} or empty, set displayIconNbt to null
                if (fullStackNbt.isEmpty() || (fullStackNbt.keySet().size() == 1 && fullStackNbt.contains("id") && fullStackNbt.getString("id").orElse("").equals(this.multiRewardConfigBeingEdited.displayIconItemId)) || (fullStackNbt.keySet().size() == 2 && fullStackNbt.contains("id") && fullStackNbt.getString("id").orElse("").equals(this.multiRewardConfigBeingEdited.displayIconItemId) && fullStackNbt.getCompound("components").isEmpty())) {
                    this.multiRewardConfigBeingEdited.displayIconNbt = null;
                } else {
                    this.multiRewardConfigBeingEdited.displayIconNbt = fullStackNbt.toString();
                }
            } else {
                this.multiRewardConfigBeingEdited.displayIconNbt = null;
            }
        }
    }

    // Called when the screen is closed: saves the kit's contents to its RewardConfig,
    // and optionally reopens the parent bundle's config screen.
    @Override
    public void removed(Player player) {
        // The base class handles the carried item and closes the containers first. The config is
        // saved from controlInventory and kitInventory after that.
        super.removed(player); 
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = player.level().registryAccess();
        
        // Without permission nothing is saved, but a requested reopen still happens in the else
        // branch.
        if (player instanceof ServerPlayer serverPlayer && Cratebundles.checkPermission(serverPlayer, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
            if (this.multiRewardConfigBeingEdited == null) {
                if (this.shouldReopenPreviousGuiOnClick) reopenBundleConfigScreen(serverPlayer);
                return;
            }

            // Save the kit's icon from this.controlInventory
            ItemStack iconStackInSlot = this.controlInventory.getItem(ICON_CONTROL_INV_INDEX);
            // If the stack currently in the slot carries a player profile, use that for the config
            if (!iconStackInSlot.isEmpty() && iconStackInSlot.get(DataComponents.PROFILE) != null) {
                 updateKitIconConfig(iconStackInSlot, registryLookup);
            } else { 
                boolean useDefaultHeadLogic = (this.multiRewardConfigBeingEdited.displayIconItemId == null || this.multiRewardConfigBeingEdited.displayIconItemId.isBlank() ||
                                      Items.PLAYER_HEAD.equals(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(this.multiRewardConfigBeingEdited.displayIconItemId)))) &&
                                     (this.multiRewardConfigBeingEdited.displayIconNbt == null || this.multiRewardConfigBeingEdited.displayIconNbt.isBlank());
                // An empty slot clears the icon config only under the default-head conditions.
                // Otherwise updateKitIconConfig with an empty stack also clears both fields.
                if (iconStackInSlot.isEmpty() && useDefaultHeadLogic) {
                    this.multiRewardConfigBeingEdited.displayIconItemId = null;
                    this.multiRewardConfigBeingEdited.displayIconNbt = null;
                }
                else if (iconStackInSlot.is(Items.PLAYER_HEAD) && useDefaultHeadLogic) {
                    updateKitIconConfig(iconStackInSlot, registryLookup);
                }
                else {
                    updateKitIconConfig(iconStackInSlot, registryLookup);
                }
            }

            // Save the contents of this.kitInventory as subRewards to this.multiRewardConfigBeingEdited
            List<RewardConfig> newSubRewards = new ArrayList<>();
            // Sub-rewards are rebuilt from the kit slots in slot order, with empty slots skipped.
            // This produces the same order that the right-click lookup in clicked assumes.
            for (int i = 0; i < this.kitInventory.getContainerSize(); i++) {
                ItemStack stackInSlot = this.kitInventory.getItem(i);
                if (!stackInSlot.isEmpty()) {
                    // Stacks that convert to null are dropped from the kit on save.
                    RewardConfig subReward = BundleConfigScreenHandler.itemStackToRewardConfigStatic(stackInSlot, registryLookup);
                    if (subReward != null) {
                        newSubRewards.add(subReward);
                    }
                }
            }
            // The list is replaced, not merged: sub-rewards whose slots were emptied are removed.
            this.multiRewardConfigBeingEdited.subRewards = newSubRewards;
            // The whole config is saved on every close with permission, even when nothing was
            // edited.
            ConfigManager.saveConfig(); 
            serverPlayer.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiKitEditorSaved, 
                Map.of("%kit_name%", (this.multiRewardConfigBeingEdited.displayName != null ? this.multiRewardConfigBeingEdited.displayName : "Kit"), 
                       "%bundle_key%", this.parentBundleTypeKey), 
                registryLookup));
            
            if (this.shouldReopenPreviousGuiOnClick) {
                reopenBundleConfigScreen(serverPlayer);
            }
        } else { 
            if (this.shouldReopenPreviousGuiOnClick && player instanceof ServerPlayer sPlayer) reopenBundleConfigScreen(sPlayer);
        }
    }

    // Helper method to reopen the BundleConfigScreenHandler for the parent bundle after a delay.
    private void reopenBundleConfigScreen(ServerPlayer serverPlayer) {
        // The flag is cleared before scheduling, so a second removed() call cannot queue another
        // reopen.
        this.shouldReopenPreviousGuiOnClick = false;
        Cratebundles.scheduleDelayedTask(() -> {
            ModConfig modConfig = ConfigManager.getConfig();
            // The bundle is looked up again when the task runs, so a bundle removed in the
            // meantime leads to the error branch instead of a stale screen.
            BundleTypeConfig bundleToReopen = modConfig.bundleTypes.get(this.parentBundleTypeKey);
            if (bundleToReopen != null) {
                    Cratebundles.openBundleConfigDisplayGui(serverPlayer, this.parentBundleTypeKey, bundleToReopen);
            } else {
                Cratebundles.LOGGER.error("Could not find bundle config for '{}' to reopen the editor screen from kit editor.", this.parentBundleTypeKey);
                serverPlayer.sendSystemMessage(Component.literal("Error: Could not reopen the bundle configuration screen.").withStyle(ChatFormatting.RED));
            }
            }, 3);
    }

    // Checks if the player can still interact with this screen.
    @Override
    public boolean stillValid(Player player) {
        // controlInventory is a plain SimpleContainer created here, so in practice validity rests
        // mostly on the kit inventory.
        return this.kitInventory.stillValid(player) && this.controlInventory.stillValid(player);
    }

    public RewardConfig getMultiRewardConfigBeingEdited() { return multiRewardConfigBeingEdited; }
    public String getParentBundleTypeKey() { return parentBundleTypeKey; }
    public int getMultiRewardIndex() { return multiRewardIndex; }
}
