/*
 * Builds and opens the chest-style menus for previewing bundle and kit rewards and for editing
 * bundle, kit and single-reward config. Each public method follows the same path: it reads the
 * player's registry access and the messages config, and checks a permission. If that check fails
 * it sends the configured message and stops. Otherwise it fills a SimpleContainer with display
 * stacks from Cratebundles, builds a colour-formatted title and calls openMenu with a
 * SimpleMenuProvider whose lambda builds the screen handler around that container. Preview menus
 * size their rows to the reward count, while the bundle and kit editors always open a 9x6 menu.
 */
package me.andy.cratebundles;

import java.util.ArrayList;
import java.util.List;

import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.gui.BundleConfigScreenHandler;
import me.andy.cratebundles.gui.ItemPropertyEditorScreenHandler;
import me.andy.cratebundles.gui.KitEditorScreenHandler;
import me.andy.cratebundles.gui.PreviewScreenHandler;
import me.andy.cratebundles.util.ModPermissions;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;

/**
 * Factory for the GUI screens used in the preview and config editing flow.
 */
public final class GuiOpener {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private GuiOpener() {}

    // -------------------------------------------------------------------------
    // Preview GUIs
    // -------------------------------------------------------------------------

    /**
     * Opens the read-only reward preview for a bundle.
     * Shows one slot per reward.
     */
    public static void openPreviewGui(ServerPlayer player, BundleTypeConfig bundleConfig, String bundleTypeKey) {
        RegistryAccess reg = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();

        // The permission check runs before the sound, sizing and title work, so a denied player
        // only receives the message.
        if (!Cratebundles.checkPermission(player, ModPermissions.PREVIEW_BUNDLE, 0)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorNoPermissionPreview, reg));
            return;
        }

        // A null or empty reward list ends the call here with a message, so no preview menu is
        // ever opened empty.
        if (bundleConfig.rewards == null || bundleConfig.rewards.isEmpty()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiPreviewNoRewards, reg));
            return;
        }

        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.7F, 1.2F);

        // Rows are the reward count divided by 9, rounded up, then clamped. For example, 10
        // rewards give ceil(1.11) = 2 rows, a GENERIC_9x2 menu and 18 slots. 60 rewards give
        // ceil(6.67) = 7, which is clamped to 6 rows.
        int rows = clampRows((int) Math.ceil(bundleConfig.rewards.size() / 9.0));
        MenuType<?> type = rowsToType(rows);
        SimpleContainer inv = new SimpleContainer(rows * 9);

        // The second bound stops at rows * 9, so when there are more than 54 rewards the extra
        // ones are not shown and setItem stays inside the container.
        for (int i = 0; i < bundleConfig.rewards.size() && i < rows * 9; i++) {
            inv.setItem(i, Cratebundles.createItemDisplayStackForPreviewOrConfig(
                bundleConfig.rewards.get(i), reg, bundleTypeKey, i, player,
                Cratebundles.CONTEXT_PREVIEW_GUI, false));
        }

        // When the bundle has no display name, the raw bundle type key becomes the title.
        Component title = Cratebundles.formatTextWithColorCodes(
            bundleConfig.displayName != null ? bundleConfig.displayName : bundleTypeKey, reg);

        // The lambda captures type, inv and rows. openMenu supplies the container id and player
        // inventory when it builds the handler.
        player.openMenu(new SimpleMenuProvider((id, pi, p) ->
            new PreviewScreenHandler(type, id, pi, inv, rows), title));
    }

    /**
     * Opens the read-only preview of a kit's sub-rewards.
     */
    public static void openKitContentsPreviewGui(ServerPlayer player, List<RewardConfig> subRewards, String kitNameRaw) {
        RegistryAccess reg = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();

        if (!Cratebundles.checkPermission(player, ModPermissions.PREVIEW_BUNDLE, 0)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorNoPermissionPreview, reg));
            return;
        }

        // A null or empty sub-reward list sends its own kit-specific message and opens nothing.
        if (subRewards == null || subRewards.isEmpty()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiKitContentsPreviewNoRewards, reg));
            return;
        }

        // Rows are sized the same way as the bundle preview, so a kit with 12 sub-rewards opens a
        // 2-row menu.
        int rows = clampRows((int) Math.ceil(subRewards.size() / 9.0));
        MenuType<?> type = rowsToType(rows);
        SimpleContainer inv = new SimpleContainer(rows * 9);

        // Find the rarity tier of the parent kit for the title
        String raritySuffix = "";
        // The loop searches every bundle type for a reward whose type is MULTI (any letter case)
        // and whose display name exactly equals kitNameRaw. The first match, in the map's
        // iteration order, sets the suffix, and the labelled break leaves both loops. If nothing
        // matches, the title has no rarity suffix.
        ModConfig modConfig = ConfigManager.getConfig();
        if (modConfig != null) {
            outer:
            for (BundleTypeConfig btc : modConfig.bundleTypes.values()) {
                if (btc.rewards == null) continue;
                for (RewardConfig r : btc.rewards) {
                    if ("MULTI".equalsIgnoreCase(r.type) && kitNameRaw.equals(r.displayName)) {
                        RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(r.weight);
                        raritySuffix = " " + tier.color() + tier.name();
                        break outer;
                    }
                }
            }
        }

        // Each sub-reward is built with the kit-preview context in the key position and the final
        // flag set to true, unlike the bundle preview.
        for (int i = 0; i < subRewards.size() && i < rows * 9; i++) {
            inv.setItem(i, Cratebundles.createItemDisplayStackForPreviewOrConfig(
                subRewards.get(i), reg, Cratebundles.CONTEXT_SUB_REWARD_KIT_PREVIEW, i, player,
                Cratebundles.CONTEXT_PREVIEW_GUI, true));
        }

        Component title = Cratebundles.formatTextWithColorCodes(
            "Kit Contents: " + kitNameRaw + raritySuffix, reg);

        player.openMenu(new SimpleMenuProvider((id, pi, p) ->
            new PreviewScreenHandler(type, id, pi, inv, rows), title));
    }

    // -------------------------------------------------------------------------
    // Config editor GUIs
    // -------------------------------------------------------------------------

    /**
     * Opens the bundle-config editor; the first five rows hold the rewards.
     */
    public static void openBundleConfigDisplayGui(ServerPlayer player, String bundleName, BundleTypeConfig bundleConfig) {
        RegistryAccess reg = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();

        if (!Cratebundles.checkPermission(player, ModPermissions.COMMAND_MODIFY, 2)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigErrorNoPermissionRewards, reg));
            return;
        }

        // The menu is a fixed 6 rows, but the container holds only the top 5 rows, (6 - 1) * 9 =
        // 45 reward slots. Rewards past index 44 are not placed.
        final int rows = 6;
        int rewardSlots = (rows - 1) * 9;
        SimpleContainer inv = new SimpleContainer(rewardSlots);

        // A null reward list still opens the editor with empty slots, unlike the preview, which
        // stops.
        if (bundleConfig.rewards != null) {
            for (int i = 0; i < bundleConfig.rewards.size() && i < rewardSlots; i++) {
                inv.setItem(i, Cratebundles.createItemDisplayStackForPreviewOrConfig(
                    bundleConfig.rewards.get(i), reg, bundleName, i, player,
                    Cratebundles.CONTEXT_BUNDLE_CONFIG_GUI, false));
            }
        }

        Component title = Cratebundles.formatTextWithColorCodes(
            "Configure: " + (bundleConfig.displayName != null ? bundleConfig.displayName : bundleName), reg);

        // The handler receives the same bundleConfig object along with the bundle name.
        player.openMenu(new SimpleMenuProvider((id, pi, p) ->
            new BundleConfigScreenHandler(MenuType.GENERIC_9x6, id, pi, inv, rows, bundleName, bundleConfig), title));
    }

    /**
     * Opens the kit-content editor for a MULTI reward.
     * The top 45 slots hold sub-rewards.
     */
    public static void openKitEditorGui(ServerPlayer player, String parentBundleKey, int multiRewardIndex, RewardConfig multiReward) {
        RegistryAccess reg = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();

        // This checks the configure-rewards permission but reuses the bundle-config no-permission
        // message.
        if (!Cratebundles.checkPermission(player, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiBundleConfigErrorNoPermissionRewards, reg));
            return;
        }

        // A null sub-reward list is replaced on the caller's reward object itself. Both the fill
        // loop and the handler then work on a non-null list held by that same object.
        if (multiReward.subRewards == null) multiReward.subRewards = new ArrayList<>();

        // Five rows give 45 sub-reward slots inside a GENERIC_9x6 menu. subRows tells the handler
        // how many of its rows the container fills.
        final int subRows = 5;
        SimpleContainer inv = new SimpleContainer(subRows * 9);

        for (int i = 0; i < multiReward.subRewards.size() && i < subRows * 9; i++) {
            inv.setItem(i, Cratebundles.createItemDisplayStackForPreviewOrConfig(
                multiReward.subRewards.get(i), reg, Cratebundles.CONTEXT_KIT_EDITOR_SUB_REWARD, i, player,
                Cratebundles.CONTEXT_KIT_EDITOR_SUB_REWARD, true));
        }

        // A null or blank kit name falls back to "Unnamed Kit".
        String kitTitle = (multiReward.displayName != null && !multiReward.displayName.isBlank())
            ? multiReward.displayName : "Unnamed Kit";
        Component title = Cratebundles.formatTextWithColorCodes("Editing Kit: " + kitTitle, reg);

        // The parent bundle key and the index of the MULTI reward go to the handler together with
        // the reward object.
        player.openMenu(new SimpleMenuProvider((id, pi, p) ->
            new KitEditorScreenHandler(MenuType.GENERIC_9x6, id, pi, inv, subRows,
                parentBundleKey, multiRewardIndex, multiReward), title));
    }

    /**
     * Opens the property editor for a single reward.
     */
    public static void openItemPropertyEditorGui(ServerPlayer player, String parentBundleKey,
                                                  int rewardIndex, boolean isSubReward,
                                                  int multiRewardParentIndex, RewardConfig reward) {
        RegistryAccess reg = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();

        if (!Cratebundles.checkPermission(player, ModPermissions.COMMAND_CONFIGURE_REWARDS, 2)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.guiItemPropertyEditorErrorNoPermission, reg));
            return;
        }

        // The title text is the display name, else the item string, else "Command" if a command is
        // set, else "Unknown Reward". A reward with only a command gets the title "Edit: Command".
        String raw = reward.displayName != null ? reward.displayName
            : (reward.item != null ? reward.item
            : (reward.command != null ? "Command" : "Unknown Reward"));

        // Only the reward text goes through colour-code formatting; the "Edit: " prefix is a plain
        // literal.
        Component title = Component.literal("Edit: ")
            .append(Cratebundles.formatTextWithColorCodes(raw, reg));

        // No container or MenuType is built here; the handler is created from the indices, the
        // sub-reward flag and the reward alone.
        player.openMenu(new SimpleMenuProvider((id, pi, p) ->
            new ItemPropertyEditorScreenHandler(id, pi, parentBundleKey, rewardIndex,
                isSubReward, multiRewardParentIndex, reward), title));
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Clamps a row count to the valid chest range [1, 6]. */
    private static int clampRows(int rows) {
        // A value of 0 becomes 1, 7 becomes 6, and 3 stays 3, so rowsToType and rows * 9 always
        // see 1 to 6 rows.
        return Math.max(1, Math.min(rows, 6));
    }

    /** Maps a row count (1–6) to the corresponding {@link MenuType}. */
    private static MenuType<?> rowsToType(int rows) {
        // The default branch covers 6 and any other value. Both callers pass clamped rows, so only
        // 1 to 6 arrive here.
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }
}
