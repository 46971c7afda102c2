/*
 * Holds chat message texts as public, non-final String fields whose initializers are the default
 * wording. Most values use '&' plus a character for color and format codes. Some also show
 * '&#RRGGBB' as a hex example. %name% tokens mark the spots for runtime values such as
 * %bundle_key% or %count%. Fields are grouped by feature: reward feedback, full inventories, kit
 * redeem chests, errors, opening, the chat-driven editors, GUIs, commands and item creation. The
 * class has no methods, so reading a field yields whatever value it holds at that moment, whether
 * the default or a reassigned one.
 */
package me.andy.cratebundles.config;

/**
 * No constructor is declared, so the implicit no-argument one exists and each field starts at its
 * default text. Because the fields are not final, any code holding an instance can replace them.
 */
public class MessagesConfig {
    // Reward Feedback
    public String rewardReceivedItem = "&eYou received: &r%item_reward% &e(x%count%)";
    /**
     * Same wording as the item message above, but without the (x%count%) suffix, for cases where
     * no quantity is shown.
     */
    public String rewardReceivedItemNoCount = "&eYou received: &r%item_reward%";
    /**
     * Here %item_reward% names a command reward rather than an item, and the text uses a green
     * prefix instead of yellow.
     */
    public String rewardReceivedCommand = "&aYou received the command reward: &r%item_reward%";
    public String rewardReceivedKit = "&6You received a kit: &e%kit_name%";
    /**
     * Both kit texts fill %kit_name%; this one reports a kit that has no contents.
     */
    public String rewardReceivedEmptyKit = "&eReceived an empty kit: &e%kit_name%";

    // Inventory Full Messages
    public String inventoryFullSomeItemsDropped = "&cYour inventory was full, so some items were dropped nearby!";
    /**
     * The two kit redeem chest texts differ by where the chest ends up: given into the inventory,
     * or dropped nearby when the inventory is completely full.
     */
    public String inventoryFullKitRedeemChestGiven = "&eYour inventory was full. You received a &6Kit Redeem Chest&e to claim your kit items later.";
    public String inventoryFullKitRedeemChestDropped = "&eYour inventory is completely full! A Kit Redeem Chest was dropped nearby.";
    /**
     * Text for a reward removed in creative mode; it tells the player the same reward is granted
     * in survival.
     */
    public String creativeInventoryFullItemDeleted = "&eItem is deleted because of creative mode; in survival mode you do get the reward!";

    // Kit Redemption via Chest
    public String redeemingKitContents = "&aRedeeming kit contents...";
    /**
     * Shown when a redeem attempt still finds too little space. The three errors after it cover a
     * kit that is invalid or empty, a missing source kit configuration, and corrupted chest data.
     */
    public String inventoryStillTooFullForKitRedemption = "&cYour inventory is still too full to redeem this kit. Please make more space.";
    public String errorKitChestInvalidOrEmpty = "&cError: The kit this chest refers to is no longer valid or is empty.";
    public String errorKitChestOriginalConfigNotFound = "&cError: Could not find the original kit configuration for this chest.";
    public String errorKitChestCorrupted = "&cError: This Kit Redeem Chest is corrupted.";

    // Errors & General Use
    public String errorBundleTypeNotConfigured = "&cError: This bundle type ('%bundle_key%') is not configured.";
    /**
     * Takes no placeholders, unlike the bundle-type error above it, which quotes %bundle_key%.
     */
    public String errorNoPermissionPreview = "&cYou do not have permission to preview bundles.";
    public String errorAlreadyOpeningCrate = "&cYou are already opening a crate!";

    // Opening Logic
    public String bundleHasNoRewards = "&eThis bundle ('%bundle_name%') has no rewards configured.";
    /**
     * The opening texts below separate an invalid reward, a command reward with an empty command,
     * and a crate for which no reward could be chosen.
     */
    public String errorInvalidRewardDuringOpening = "&cAn error occurred while trying to grant a reward. It was invalid.";
    public String errorCommandRewardIncorrectlyConfigured = "&eA command reward was configured incorrectly (empty command).";
    public String errorCouldNotDetermineRewardForCrate = "&cError: Could not determine a reward for this crate.";
    /**
     * %permission_node% lets the denial quote the exact node the player lacks.
     */
    public String errorNoPermissionToOpenBundle = "&cYou do not have permission (%permission_node%) to open this bundle.";

    // Editors
    
    public String editorAlreadyInSession = "&cYou are already in an editing session. Please finish or cancel it first.";
    public String editorCancelledGeneral = "&eEditing cancelled. No changes saved for this session.";

    // Command Item
    public String editorCmdPreviewNameTitle = "--- &6Edit Item Preview Name &r---";
    public String editorCmdPreviewNamePrompt1 = "&bEnter the text to be displayed as the item's name in previews.";
    /**
     * The color examples inside this text are themselves '&' sequences, and '&#RRGGBB' shows the
     * hex form.
     */
    public String editorCmdPreviewNamePrompt2 = "&bUse '&' for color codes (e.g., &cRed &aGreen&b) or &b&#RRGGBB &bfor hex.";
    /**
     * %current_value% shows the existing setting; the NotSet field below is the separate text used
     * when there is none.
     */
    public String editorCmdPreviewNameCurrent = "&eCurrent: %current_value%";
    public String editorCmdPreviewNameCurrentNotSet = "&eCurrent: &7&oNot set";
    /**
     * Names the keywords 'cancel' and 'clear'. The Cancelled, Cleared and Set texts that follow
     * answer each choice, and ClearedEmpty answers a blank message.
     */
    public String editorCmdPreviewNameInstructions = "&7Type your new preview name, or 'cancel' to abort, or 'clear' to remove.";
    public String editorCmdPreviewNameCancelled = "&eItem preview name editing cancelled.";
    public String editorCmdPreviewNameCleared = "&aItem preview name cleared.";
    public String editorCmdPreviewNameSet = "&aItem preview name set to: %new_value%";
    public String editorCmdPreviewNameClearedEmpty = "&aItem preview name cleared (empty message).";

    /**
     * The command string editor follows the same Title, Prompt, Current, Instructions, Cancelled,
     * Cleared and Set layout as the preview-name block.
     */
    public String editorCmdStringTitle = "--- &6Edit Command String &r---";
    public String editorCmdStringPrompt1 = "&bEnter the new command string for the reward.";
    /**
     * Tells the user to leave out the leading '/' when typing the command string.
     */
    public String editorCmdStringPrompt2 = "&bDo NOT include the leading '/' character.";
    public String editorCmdStringCurrent = "&eCurrent: %current_value%";
    /**
     * Unlike the preview-name and lore instructions, this one says an empty message clears the
     * value; it does not offer a 'clear' keyword.
     */
    public String editorCmdStringInstructions = "&7Type your new command string, or 'cancel' to abort, or type an empty message (just press Enter) to clear.";
    public String editorCmdStringCancelled = "&eCommand string editing cancelled.";
    public String editorCmdStringCleared = "&aCommand string cleared.";
    /**
     * %new_value% follows '&f', so the command text shows in white after the green prefix.
     */
    public String editorCmdStringSet = "&aCommand string set to: &f%new_value%";

    /**
     * The preview lore editor uses three prompt lines where the preview-name editor uses two.
     * Otherwise its Current, NotSet, Cancelled, Cleared, Set and ClearedEmpty texts mirror that
     * block.
     */
    public String editorCmdDescTitle = "--- &6Edit Preview Lore &r---";
    public String editorCmdDescPrompt1 = "&bEnter the lore text for this command item preview.";
    public String editorCmdDescPrompt2 = "&bThis will appear below the item's name in previews.";
    public String editorCmdDescPrompt3 = "&bUse '&' for color codes or &b&#RRGGBB &bfor hex.";
    public String editorCmdDescCurrent = "&eCurrent: %current_value%";
    public String editorCmdDescCurrentNotSet = "&eCurrent: &7&oNot set";
    public String editorCmdDescInstructions = "&7Type your new lore, or 'cancel' to abort, or 'clear' to remove.";
    public String editorCmdDescCancelled = "&ePreview lore editing cancelled.";
    public String editorCmdDescCleared = "&aPreview lore cleared.";
    public String editorCmdDescSet = "&aPreview lore set to: %new_value%";
    public String editorCmdDescClearedEmpty = "&aPreview lore cleared (empty message received).";

    // Kit
    public String editorKitPropertyTitle = "--- &6Kit Property Editor &r---";
    public String editorKitPropertyEditingKit = "&fEditing kit: '%kit_name%'";
    /**
     * Lists three keywords: 'skip' keeps the current value, 'clear' empties the optional text
     * fields (only the icon NBT and description prompts mention it), and 'cancel' stops the
     * session.
     */
    public String editorKitPropertyInstructions = "&7Type your new values in chat. Type 'skip' to keep current, 'clear' for optional text fields, or 'cancel' to stop editing.";
    public String editorKitPropertyCancelled = "&eKit property editing cancelled. No changes saved for this session.";
    /**
     * %property_name% names the field that was skipped.
     */
    public String editorKitPropertySkipped = "&8Skipped editing %property_name%.";
    public String editorKitPropertyDisplayNamePrompt = "&bEnter new Display Name for kit (current: '%current_value%'):";
    /**
     * The display name is required, so the error offers 'skip' or a retry rather than 'clear'.
     */
    public String editorKitPropertyDisplayNameErrorEmpty = "&cDisplay name cannot be empty. Please try again or type 'skip'.";
    public String editorKitPropertyDisplayNameSet = "&aKit display name set to: '%new_value%'";
    /**
     * The example 'minecraft:chest' shows the namespaced ID form; %kit_name% and %current_value%
     * fill in the rest.
     */
    public String editorKitPropertyIconIdPrompt = "&bEnter new Icon Item ID (e.g., minecraft:chest) for '%kit_name%' (current: %current_value%):";
    /**
     * %item_id% echoes the rejected input, and the text rules out air as an icon.
     */
    public String editorKitPropertyIconIdErrorInvalid = "&cInvalid item ID: '%item_id%'. Please enter a valid, non-air item ID (e.g., minecraft:chest).";
    public String editorKitPropertyIconIdSet = "&aKit icon item ID set to: '&f%new_value%&a'";
    public String editorKitPropertyIconNbtPrompt = "&bEnter NBT string for icon (e.g., {CustomModelData:1}) for '%kit_name%' (current: %current_value%, or type 'clear'):";
    /**
     * %error_message% carries the detail of the NBT parse failure.
     */
    public String editorKitPropertyIconNbtErrorInvalid = "&cInvalid NBT string format: %error_message%";
    public String editorKitPropertyIconNbtSet = "&aKit icon NBT set.";
    public String editorKitPropertyIconNbtCleared = "&aKit icon NBT cleared.";
    /**
     * States the rule that weight must be an integer above zero. Of the two errors that follow, an
     * input of '0' fits the positive error and 'abc' fits the format error.
     */
    public String editorKitPropertyWeightPrompt = "&bEnter new Weight (integer > 0) for '%kit_name%' (current: %current_value%):";
    public String editorKitPropertyWeightErrorPositive = "&cWeight must be a positive integer (>0).";
    public String editorKitPropertyWeightErrorFormat = "&cInvalid number for weight. Please enter an integer.";
    public String editorKitPropertyWeightSet = "&aKit weight set to: %new_value%";
    public String editorKitPropertyDescriptionPrompt = "&bEnter new Description for '%kit_name%' (current: '%current_value%', or type 'clear'):";
    public String editorKitPropertyDescriptionSet = "&aKit description set to: '%new_value%'";
    public String editorKitPropertyDescriptionCleared = "&aKit description cleared.";
    /**
     * Final text of a kit property session, confirming the configuration was saved for %kit_name%.
     */
    public String editorKitPropertyFinished = "&aKit properties updated for '%kit_name%'. Configuration saved.";
    public String editorKitPropertyErrorGeneric = "&cError in editing session. Session terminated.";
    /**
     * These three errors cover a missing parent bundle, no kit at the stored index, and a reward
     * at that index that is no longer a kit.
     */
    public String editorKitPropertyErrorParentBundleNotFound = "&cError: Parent bundle configuration not found.";
    public String editorKitPropertyErrorKitNotFoundInBundle = "&cError: Kit not found at the specified index in the bundle.";
    public String editorKitPropertyErrorNotAKit = "&cError: The selected reward is no longer a kit.";

    public String editorNewKitNamePrompt = "&bEnter the name for your new kit:";
    /**
     * Empty-name error for a new kit, offering 'cancel' instead of the 'skip' used when editing an
     * existing kit.
     */
    public String editorNewKitNameErrorEmpty = "&cKit name cannot be empty. Please try again or type 'cancel'.";

    // Bundle Permission Nodes
    public String editorPermissionNodeTitle = "--- &6Edit Bundle Permission Node &r---";
    public String editorPermissionNodePrompt = "&bEnter the permission node required to open this bundle.";
    /**
     * %current_node% shows a node that has been set. The Default text instead shows the pattern
     * cratebundles.open.%bundle_key%, so a bundle keyed 'vote' reads cratebundles.open.vote.
     */
    public String editorPermissionNodeCurrent = "&eCurrent: &f%current_node%";
    public String editorPermissionNodeCurrentDefault = "&eCurrent: &7Default (cratebundles.open.%bundle_key%)";
    /**
     * Here 'clear' resets the node to that default pattern instead of leaving it empty.
     */
    public String editorPermissionNodeInstructions = "&7Type your new permission node, 'cancel' to abort, or 'clear' to reset to default.";
    public String editorPermissionNodeCancelled = "&ePermission node editing cancelled.";

    // GUIs
    public String guiPreviewNoRewards = "&eThis bundle has no rewards to preview.";
    public String guiKitContentsPreviewNoRewards = "&eThis kit has no contents to preview.";
    public String guiItemPropertyEditorErrorNoReward = "&cError: No reward is being edited.";
    public String guiItemPropertyEditorErrorNoPermission = "&cYou don't have permission to modify rewards.";
    public String guiItemPropertyEditorCountNotApplicable = "&eCount is not applicable for this reward type.";
    /**
     * Informs the player that rarity and weight cannot be changed for a sub-reward.
     */
    public String guiItemPropertyEditorRarityNotApplicableSubReward = "&eRarity/Weight for sub-rewards is fixed.";
    public String guiItemPropertyEditorConvertNotAvailable = "&eThis action is not available for this reward.";
    public String guiItemPropertyEditorCountSet = "&bCount set to: %count%";
    public String guiItemPropertyEditorRaritySet = "&bRarity set to: %rarity_name%";
    public String guiItemPropertyEditorConvertedToKit = "&6Reward converted to Kit: %kit_name%";
    public String guiItemPropertyEditorSaved = "&aReward properties saved for '&6%bundle_key%&a'.";
    public String guiBundleConfigAnimationSet = "&bPane Animation Style set to: &e%animation_name%";
    /**
     * The '/8' is fixed text, so a %variant_num% of 3 reads 'Variant 3/8'.
     */
    public String guiBundleConfigItemCycleVariantSet = "&bItem Animation Variant set to: &eVariant %variant_num%/8";
    public String guiBundleConfigOpeningGuiRowsSet = "&bOpening GUI Layout set to: &e%layout_desc%";
    public String guiBundleConfigErrorNoPermissionAnimation = "&cYou don't have permission to modify animation styles.";
    public String guiBundleConfigErrorNoPermissionItemCycle = "&cYou don't have permission to modify item animation variants.";
    public String guiBundleConfigErrorNoPermissionOpeningRows = "&cYou don't have permission to modify opening GUI rows.";
    public String guiBundleConfigErrorNoPermissionRewards = "&cYou don't have permission to modify bundle rewards.";
    public String guiBundleConfigSaved = "&aConfiguration for bundle '&6%bundle_name%&a' saved.";
    /**
     * Save-time error that quotes %bundle_name% when the bundle cannot be found.
     */
    public String guiBundleConfigErrorBundleNotFoundSave = "&cError: Bundle '&6%bundle_name%&c' could not be found to save changes.";

    public String guiBundleConfigPermissionToggleSet = "&bBundle opening permission set to: &e%status%";
    public String guiBundleConfigPermissionNodeSet = "&bBundle permission node set to: &f%node%";
    /**
     * The cleared text states that the default node applies from then on.
     */
    public String guiBundleConfigPermissionNodeCleared = "&aBundle permission node cleared (will use default).";
    public String guiBundleConfigErrorNoPermissionConfigurePerms = "&cYou don't have permission to configure bundle permissions.";
    /**
     * A suggestion, not a refusal: the node can be set now and the permission requirement enabled
     * later.
     */
    public String guiBundleConfigPermissionNodeEditRequiresPermissionEnabled = "&eSuggestion: Enable 'Requires Permission' first, or set node now and enable later.";

    public String guiItemPropertyEditorCmdSourceSet = "&bCommand source set to: &e%source%";
    /**
     * %reward_name% and %bundle_key% report a kit reduced to a single reward.
     */
    public String guiKitEditorUnwrappedToSingle = "&aKit simplified to: &6%reward_name% &ain bundle '&6%bundle_key%&a'.";
    public String guiKitEditorSaved = "&aKit contents and properties for '&6%kit_name%&a' in bundle '&6%bundle_key%&a' saved.";

    // Commands
    public String commandGenericErrorPlayerOnly = "&cThis command can only be run by a player.";
    /**
     * %status% fills in the new state of this player's admin lore preview.
     */
    public String commandAdminLoreToggle = "&fAdmin lore preview for you is now %status%.";
    public String commandCommandItemGiven = "&aCommand item '%item_name%&a' created and given.";
    /**
     * %bundle_name% appears twice: once as the name and once inside the suggested /bundle modify
     * command.
     */
    public String commandCreateErrorExists = "&cBundle type '%bundle_name%' already exists. Use /bundle modify %bundle_name% to edit it.";
    public String commandCreateSuccess = "&aBundle type '%bundle_name%' created successfully.";
    /**
     * %mod_id%.json names the config file to edit by hand as an alternative to in-game editing.
     */
    public String commandCreateFollowUp = "&fBundle '%bundle_name%' created. Modify via /bundle modify %bundle_name% as a player, or edit %mod_id%.json directly.";
    public String commandModifyErrorNotFound = "&cBundle type '%bundle_name%' does not exist. Use /bundle create %bundle_name% to create it first.";
    public String commandModifyFollowUp = "&fModify bundle '%bundle_name%' in-game as a player, or edit %mod_id%.json directly.";
    /**
     * Uses %amount%, %bundle_display_name% and %player_name%, with the display name followed by
     * '&a' to restore the green color.
     */
    public String commandGiveSuccess = "&aGave %amount%x of '%bundle_display_name%&a' to %player_name%.";
    public String commandGiveErrorBundleNotFound = "&cError: Bundle type '%bundle_type%' not found in config. Use /bundle list to see available types.";
    public String commandReloadSuccess = "&aCrateBundles configurations reloaded successfully.";
    /**
     * The failure text notes that default settings may be in use for the parts that failed to
     * load.
     */
    public String commandReloadFailure = "&cFailed to reload one or more CrateBundles configurations. Check server logs. Default settings may be in use for the failed parts.";

    public String commandListNoneFound = "&eNo CrateBundle types are currently configured.";
    /**
     * Ends with a newline, so the list entries start on the line below the header.
     */
    public String commandListHeader = "&6Available CrateBundle Types:\n";

    /**
     * The rename texts cover an identical old and new key, a missing old key, a taken new key,
     * success, and a generic failure.
     */
    public String commandRenameErrorSameKey = "&cOld and new bundle keys cannot be the same.";
    public String commandRenameErrorOldNotFound = "&cBundle key '%old_key%' not found.";
    public String commandRenameErrorNewExists = "&cBundle key '%new_key%' already exists. Choose a different name.";
    public String commandRenameSuccess = "&aBundle key '%old_key%' renamed to '%new_key%' successfully.";
    public String commandRenameErrorGeneric = "&cError renaming bundle key '%old_key%'.";

    public String commandNameSetSuccess = "&aDisplay name for bundle '%bundle_key%' set to: %display_name%";
    public String commandNameErrorBundleNotFound = "&cBundle key '%bundle_key%' not found.";

    /**
     * %line_num% is the user's line number; the next field's text states the lowest accepted value
     * is 1.
     */
    public String commandLoreSetSuccess = "&aLore line %line_num% for bundle '%bundle_key%' set to: %lore_text%";
    public String commandLoreErrorLineNum = "&cLine number must be 1 or greater.";
    public String commandLoreAddSuccess = "&aAdded lore to bundle '%bundle_key%': %lore_text%";
    public String commandLoreRemoveSuccess = "&aRemoved lore line %line_num% ('%removed_lore%&a') from bundle '%bundle_key%'.";
    public String commandLoreRemoveErrorNoLore = "&cBundle '%bundle_key%' has no lore to remove.";
    /**
     * %line_count% reports how many lore lines exist, which gives the valid range for removal.
     */
    public String commandLoreRemoveErrorInvalidLine = "&cInvalid line number. Bundle '%bundle_key%' has %line_count% line(s) of lore.";
    public String commandLoreClearSuccess = "&aAll lore cleared for bundle '%bundle_key%'.";
    public String commandLoreClearAlreadyNone = "&eBundle '%bundle_key%' already has no lore.";

    public String commandLoreViewHeader = "&bLore for bundle '&6%bundle_key%&b':\n";
    /**
     * Header and entry both end with a newline, so each entry, such as ' 1. text', lands on its
     * own line.
     */
    public String commandLoreViewEntry = "&7 %line_num%. %lore_text%\n";
    public String commandLoreViewNoLore = "&eBundle '%bundle_key%' has no custom lore.";

    /**
     * Has no '&' codes, unlike the other texts.
     */
    public String commandBundleViewMessage = "Cratebundles: %bundle_display_name%";

    /**
     * Declares two fields: a success text quoting %material_id%, and an invalid-input text echoing
     * %color_input% together with example names and codes.
     */
    public String commandColorSetSuccess = "&aBundle '%bundle_key%' item color set to use material: &f%material_id%";    public String commandColorErrorInvalid = "&cInvalid color or code: '%color_input%'. Use names like 'blue', 'light_blue', 'none', or codes like '&1', '&'.";

    /**
     * The glint texts differ only in the state and its color: &2 when enabled, &6 when disabled.
     */
    public String commandGlintEnabledSuccess = "&aCosmetic glint for bundle '%bundle_key%' is now &2ENABLED&a.";
    public String commandGlintDisabledSuccess = "&eCosmetic glint for bundle '%bundle_key%' is now &6DISABLED&e.";

    // Item Creation / NBT Processing
    public String itemNbtParseError = "&cError applying custom data to item reward (NBT syntax).";
    public String itemInvalidIdError = "&cError processing item reward: Invalid item ID string.";
    public String itemNotFoundError = "&cError processing item reward: Item not found or is invalid.";
    public String itemResolvedToAirError = "&cError processing item reward: Item not found (resolved to AIR).";
}
