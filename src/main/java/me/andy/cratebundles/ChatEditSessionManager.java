/*
 * Tracks pending chat-typed edits per player UUID across five kinds of session, together with the
 * kit property sessions held in Cratebundles. Each start method first checks all six. If the
 * player already has any of them, it sends an "already in session" message and stops. Otherwise it
 * closes the player's open container and records a session holding the config object and screen
 * handler passed in. It then sends the prompt lines built from the messages config. The clear,
 * isActive and get methods for each kind expose its concurrent map so chat handling elsewhere can
 * read the session and end it.
 */
package me.andy.cratebundles;

import static me.andy.cratebundles.Cratebundles.formatConfigurableMessage;
import static me.andy.cratebundles.Cratebundles.formatTextWithColorCodes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.andy.cratebundles.Cratebundles.CommandDescriptionEditSession;
import me.andy.cratebundles.Cratebundles.CommandPreviewTextEditSession;
import me.andy.cratebundles.Cratebundles.CommandStringEditSession;
import me.andy.cratebundles.Cratebundles.KitNameEditSession;
import me.andy.cratebundles.Cratebundles.PermissionNodeEditSession;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.gui.BundleConfigScreenHandler;
import me.andy.cratebundles.gui.ItemPropertyEditorScreenHandler;
import me.andy.cratebundles.gui.KitEditorScreenHandler;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Central manager for chat-prompted edit sessions.
 * Encapsulates session storage and lifecycle methods for each kind of edit session.
 */
public final class ChatEditSessionManager {
    /**
     * Private constructor; all members are static, so no instance is ever made.
     */
    private ChatEditSessionManager() {}

    // Session maps (internal)
    private static final Map<UUID, CommandPreviewTextEditSession> CMD_PREVIEW = new ConcurrentHashMap<>();
    private static final Map<UUID, CommandStringEditSession> CMD_STRING = new ConcurrentHashMap<>();
    private static final Map<UUID, CommandDescriptionEditSession> CMD_DESC = new ConcurrentHashMap<>();
    private static final Map<UUID, PermissionNodeEditSession> PERM_NODE = new ConcurrentHashMap<>();
    /**
     * Every map is keyed by player UUID and is written only by the start methods below, which
     * refuse a player who already has a session. So at most one entry per player exists across
     * these maps.
     */
    private static final Map<UUID, KitNameEditSession> KIT_NAME = new ConcurrentHashMap<>();

    // --- Global Helpers ---
    public static boolean isAnyActive(UUID uuid) {
        // Also checks the kit property edit sessions kept in Cratebundles, so a player in one of
        // those cannot start any of the five kinds here.
        return CMD_PREVIEW.containsKey(uuid)
            || CMD_STRING.containsKey(uuid)
            || CMD_DESC.containsKey(uuid)
            || PERM_NODE.containsKey(uuid)
            || KIT_NAME.containsKey(uuid)
            || Cratebundles.ACTIVE_KIT_PROPERTY_EDIT_SESSIONS.containsKey(uuid);
    }

    // --- Command Preview Name ---
    public static void startCmdPreview(ServerPlayer player, RewardConfig reward, ItemPropertyEditorScreenHandler sourceScreenHandler) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        RegistryAccess reg = player.level().registryAccess();
        // The check runs before closeContainer, so a refused start leaves the player's current
        // screen open and records nothing.
        if (isAnyActive(player.getUUID())) {
            player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
            return;
        }
        // The screen is closed before the session is stored; the session keeps the reward and the
        // source screen handler for whoever later consumes the typed value.
        player.closeContainer();
        CMD_PREVIEW.put(player.getUUID(), new CommandPreviewTextEditSession(player.getUUID(), reward, sourceScreenHandler));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNameTitle, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNamePrompt1, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNamePrompt2, reg));
        // The current value is shown as plain text: color codes are formatted, then getString
        // drops the styling. A null or blank value becomes "", which selects the not-set template
        // on the next line.
        String cur = (reward.commandPreviewText != null && !reward.commandPreviewText.isBlank()) ? formatTextWithColorCodes(reward.commandPreviewText, reg).getString() : "";
        String tmpl = cur.isEmpty() ? msgs.editorCmdPreviewNameCurrentNotSet : msgs.editorCmdPreviewNameCurrent;
        // Map.of rejects null values, but cur here is always either "" or formatted text.
        player.sendSystemMessage(formatConfigurableMessage(tmpl, Map.of("%current_value%", cur), reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNameInstructions, reg));
    }

    /**
     * Removing a player with no session does nothing.
     */
    public static void clearCmdPreview(UUID uuid) { CMD_PREVIEW.remove(uuid); }

    public static boolean isActiveCmdPreview(UUID uuid) { return CMD_PREVIEW.containsKey(uuid); }

    /**
     * Returns null when the player has no preview-text session.
     */
    public static CommandPreviewTextEditSession getCmdPreview(UUID uuid) { return CMD_PREVIEW.get(uuid); }

    // --- Command String ---
    public static void startCmdString(ServerPlayer player, RewardConfig reward, ItemPropertyEditorScreenHandler sourceScreenHandler) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        RegistryAccess reg = player.level().registryAccess();
        if (isAnyActive(player.getUUID())) {
            player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
            return;
        }
        player.closeContainer();
        CMD_STRING.put(player.getUUID(), new CommandStringEditSession(player.getUUID(), reward, sourceScreenHandler));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringTitle, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringPrompt1, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringPrompt2, reg));
        // Unlike the preview text and description, the command is shown raw without color
        // formatting. A missing value fills the usual template with the literal "Not set" instead
        // of using a separate not-set template.
        String cur = reward.command != null && !reward.command.isBlank() ? reward.command : "Not set";
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringCurrent, Map.of("%current_value%", cur), reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringInstructions, reg));
    }

    public static void clearCmdString(UUID uuid) { CMD_STRING.remove(uuid); }

    public static boolean isActiveCmdString(UUID uuid) { return CMD_STRING.containsKey(uuid); }

    /**
     * Returns null when the player has no command-string session.
     */
    public static CommandStringEditSession getCmdString(UUID uuid) { return CMD_STRING.get(uuid); }

    // --- Command Description ---
    public static void startCmdDesc(ServerPlayer player, RewardConfig reward, ItemPropertyEditorScreenHandler sourceScreenHandler) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        RegistryAccess reg = player.level().registryAccess();
        if (isAnyActive(player.getUUID())) {
            player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
            return;
        }
        player.closeContainer();
        CMD_DESC.put(player.getUUID(), new CommandDescriptionEditSession(player.getUUID(), reward, sourceScreenHandler));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescTitle, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescPrompt1, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescPrompt2, reg));
        // The description prompt has three prompt lines, one more than the two command prompts.
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescPrompt3, reg));
        // Same pattern as the preview text: blank or null gives "", which picks
        // editorCmdDescCurrentNotSet.
        String cur = reward.description != null && !reward.description.isBlank() ? formatTextWithColorCodes(reward.description, reg).getString() : "";
        String tmpl = cur.isEmpty() ? msgs.editorCmdDescCurrentNotSet : msgs.editorCmdDescCurrent;
        player.sendSystemMessage(formatConfigurableMessage(tmpl, Map.of("%current_value%", cur), reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescInstructions, reg));
    }

    public static void clearCmdDesc(UUID uuid) { CMD_DESC.remove(uuid); }

    public static boolean isActiveCmdDesc(UUID uuid) { return CMD_DESC.containsKey(uuid); }

    /**
     * Returns null when the player has no description session.
     */
    public static CommandDescriptionEditSession getCmdDesc(UUID uuid) { return CMD_DESC.get(uuid); }

    // --- Permission Node ---
    public static void startPermNode(ServerPlayer player, BundleTypeConfig bundleConfig, BundleConfigScreenHandler sourceScreenHandler) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        RegistryAccess reg = player.level().registryAccess();
        if (isAnyActive(player.getUUID())) {
            player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
            return;
        }
        player.closeContainer();
        PERM_NODE.put(player.getUUID(), new PermissionNodeEditSession(player.getUUID(), bundleConfig, sourceScreenHandler));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorPermissionNodeTitle, reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorPermissionNodePrompt, reg));
        String curDisplay;
        // A set node is shown in the current-node template. An unset or blank node instead names
        // the bundle through the default template, which reads the name from sourceScreenHandler,
        // so the handler must be non-null in that case.
        if (bundleConfig.permissionNodeToOpen != null && !bundleConfig.permissionNodeToOpen.isBlank()) {
            curDisplay = formatConfigurableMessage(msgs.editorPermissionNodeCurrent, Map.of("%current_node%", bundleConfig.permissionNodeToOpen), reg).getString();
        } else {
            curDisplay = formatConfigurableMessage(msgs.editorPermissionNodeCurrentDefault, Map.of("%bundle_key%", sourceScreenHandler.getBundleName()), reg).getString();
        }
        // The message was reduced to a plain string, so wrapping it in a literal component sends
        // it without the styling formatConfigurableMessage produced.
        player.sendSystemMessage(Component.literal(curDisplay));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorPermissionNodeInstructions, reg));
    }

    public static void clearPermNode(UUID uuid) { PERM_NODE.remove(uuid); }

    public static boolean isActivePermNode(UUID uuid) { return PERM_NODE.containsKey(uuid); }

    /**
     * Returns null when the player has no permission-node session.
     */
    public static PermissionNodeEditSession getPermNode(UUID uuid) { return PERM_NODE.get(uuid); }

    // --- Kit Name ---
    public static void startKitName(ServerPlayer player, RewardConfig kitConfig, KitEditorScreenHandler sourceScreenHandler) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        RegistryAccess reg = player.level().registryAccess();
        if (isAnyActive(player.getUUID())) {
            player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
            return;
        }
        player.closeContainer();
        KIT_NAME.put(player.getUUID(), new KitNameEditSession(player.getUUID(), kitConfig, sourceScreenHandler));
        // A null display name is shown as "none". Unlike the other start methods, an empty or
        // blank name is not treated as unset and is formatted as it is.
        String curName = formatTextWithColorCodes(kitConfig.displayName != null ? kitConfig.displayName : "none", reg).getString();
        // The kit name prompt sends no separate title line, only the prompt with the current value
        // and the instructions.
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyDisplayNamePrompt, Map.of("%current_value%", curName), reg));
        player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyInstructions, reg));
    }

    public static void clearKitName(UUID uuid) { KIT_NAME.remove(uuid); }

    public static boolean isActiveKitName(UUID uuid) { return KIT_NAME.containsKey(uuid); }

    /**
     * Returns null when the player has no kit-name session.
     */
    public static KitNameEditSession getKitName(UUID uuid) { return KIT_NAME.get(uuid); }
}
