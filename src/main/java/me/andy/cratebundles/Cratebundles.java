/*
 * Registers the mod's command, item-use, end-of-tick and chat listeners, and keeps per-player
 * state in shared static maps keyed by UUID: crate opening sessions, kit property edit sessions
 * and lore preview toggles. Using a crate bundle checks the config and permissions, takes one item
 * and starts a CrateOpeningSession, which the tick handler advances until it finishes. Chat lines
 * from a player with an open edit session are read as input. The input changes the live config
 * objects, the config is saved, and a GUI is reopened on the server thread. Also formats legacy,
 * hex and JSON text, and builds kit redeem chest items whose custom data points back to a bundle
 * key and reward index.
 */
package me.andy.cratebundles;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.cratebundles.command.BundleCommand;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.gui.BundleConfigScreenHandler;
import me.andy.cratebundles.gui.CrateOpeningSession;
import me.andy.cratebundles.gui.ItemPropertyEditorScreenHandler;
import me.andy.cratebundles.gui.KitEditorScreenHandler;
import me.andy.cratebundles.gui.KitProperty;
import me.andy.cratebundles.gui.KitPropertyEditSession;
import me.andy.cratebundles.util.BundleUtils;
import me.andy.cratebundles.util.ModPermissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cratebundles implements ModInitializer {

	/**
	 * Also used as the SLF4J logger name, so every log line from this class is tagged with it.
	 */
	public static final String MOD_ID = "cratebundles";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public static final String BUNDLE_TYPE_NBT_KEY = "CrateBundleType";
	private static final Random RANDOM = new Random();

	public static final String CONTEXT_PREVIEW_GUI = "CONTEXT_PREVIEW_GUI";
	public static final String CONTEXT_BUNDLE_CONFIG_GUI = "CONTEXT_BUNDLE_CONFIG_GUI";
	public static final String CONTEXT_KIT_EDITOR_SUB_REWARD = "CONTEXT_KIT_EDITOR_SUB_REWARD";
	public static final String CONTEXT_ITEM_PROPERTY_EDITOR = "CONTEXT_ITEM_PROPERTY_EDITOR";
	public static final String CONTEXT_SUB_REWARD_KIT_PREVIEW = "SUB_REWARD_KIT_PREVIEW";

	public static final String NBT_ACTUAL_REWARD_COUNT_KEY = "ActualRewardCount";
	public static final String NBT_REWARD_WEIGHT_KEY = "RewardWeight";
	public static final String NBT_CUSTOM_LORE_KEY = "CustomLore";
	public static final String NBT_ANIMATION_STYLE_KEY = "AnimationStyle";
	public static final String NBT_COSMETIC_GLINT_KEY = "CosmeticGlint";

	/**
	 * Custom-data keys written by createKitRedeemChestForCommand and read back in
	 * handleKitRedeemChest. The boolean tag alone marks a stack as a redeem chest, and the key
	 * plus index locate the kit in the loaded config.
	 */
	public static final String KIT_REDEEM_CHEST_CUSTOM_DATA_TAG = "CrateBundleKitRedeemData";
	public static final String KIT_REDEEM_CHEST_PARENT_BUNDLE_KEY_TAG = "ParentBundleKey";
	public static final String KIT_REDEEM_CHEST_MULTI_REWARD_INDEX_TAG = "MultiRewardIndex";
	public static final String KIT_REDEEM_CHEST_ORIGINAL_KIT_NAME_TAG = "OriginalKitName";

	/**
	 * Raw strings passed through formatTextWithColorCodes: "&#" plus six hex digits sets an RGB
	 * color and "&" plus one code character applies a legacy format.
	 */
	public static final String KIT_REDEEM_CHEST_DISPLAY_NAME_RAW = "&#FFA500Kit Redeem Chest";
	public static final String KIT_REDEEM_CHEST_LORE2_RAW = "&aRight click to redeem";

	/**
	 * One entry per player; onUseItem refuses a second crate while an entry exists. Entries leave
	 * only through removeCrateSession, called both from the tick loop and from each session's end
	 * callback.
	 */
	private static final Map<UUID, CrateOpeningSession> ACTIVE_CRATE_SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Filled by startKitPropertyEditSession and emptied on "cancel" or when the prompt sequence
	 * reaches FINISHED; onChatMessage checks it second, after the kit name session.
	 */
	static final Map<UUID, KitPropertyEditSession> ACTIVE_KIT_PROPERTY_EDIT_SESSIONS = new ConcurrentHashMap<>();

	/**
	 * A missing entry reads as false, so every player starts with the preview off.
	 */
	private static final Map<UUID, Boolean> ADMIN_LORE_PREVIEW_ENABLED = new ConcurrentHashMap<>();
	/**
	 * A copy-on-write list, so scheduleDelayedTask can add tasks while onServerTick's removeIf
	 * walks a snapshot.
	 */
	private static final List<DelayedTask> DELAYED_TASKS = new CopyOnWriteArrayList<>();

	/**
	 * A countdown that onServerTick decrements once per server tick; the action runs when the
	 * count reaches zero or below.
	 */
	private static class DelayedTask {
		private final Runnable action;
		private int ticksRemaining;

		DelayedTask(Runnable action, int delayTicks) {
			this.action = action;
			this.ticksRemaining = delayTicks;
		}

		/**
		 * Decrements first, so a task created with 3 reports due on its third call; the first call
		 * happens in the END_SERVER_TICK after scheduling.
		 */
		boolean tick() {
			ticksRemaining--;
			return ticksRemaining <= 0;
		}

		void run() {
			action.run();
		}
	}

	/**
	 * A delay of zero or less skips the queue. On a server it posts the action to the server
	 * executor, and on any other game instance it runs the action inline. A positive delay queues
	 * it, so a delay of 1 runs at the end of the next server tick.
	 */
	public static void scheduleDelayedTask(Runnable action, int delayTicks) {
		if (delayTicks <= 0) {
			Object gi = FabricLoader.getInstance().getGameInstance();
			if (gi instanceof MinecraftServer s) {
				s.execute(action);
			} else {
				action.run();
			}
		} else {
			DELAYED_TASKS.add(new DelayedTask(action, delayTicks));
		}
	}

	/**
	 * ConfigManager.initialize runs before any listener is registered because the command,
	 * item-use and chat handlers all read ConfigManager's config and messages.
	 */
	public void onInitialize() {
		LOGGER.info("CrateBundles initializing!");

		ConfigManager.initialize();

		CommandRegistrationCallback.EVENT.register(
				(d, ra, env) -> BundleCommand.register(d, ra));

		UseItemCallback.EVENT.register(this::onUseItem);

		ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);

		ServerMessageEvents.CHAT_MESSAGE.register(this::onChatMessage);
	}

	/**
	 * Iterates over a copy of the sessions, because removeCrateSession, and possibly a session's
	 * own end callback, removes map entries during the loop.
	 */
	private void onServerTick(MinecraftServer server) {
		new ArrayList<>(ACTIVE_CRATE_SESSIONS.values()).forEach(s -> {
			if (s == null) {
				return;
			}
			s.tick();
			if (s.isFinished()) {
				// Removal goes through removeCrateSession rather than the map, so a finished
				// session whose reward is not marked as given still gets stopOpen.
				removeCrateSession(s.getPlayerId());
			}
		});

		// Due tasks are first collected and removed, then run together in one server.execute call.
		// Tasks therefore run outside removeIf, and any task they schedule goes into the next
		// tick's countdown rather than this pass.
		if (!DELAYED_TASKS.isEmpty()) {
			List<DelayedTask> toRun = new ArrayList<>();
			DELAYED_TASKS.removeIf(t -> {
				if (t.tick()) {
					toRun.add(t);
					return true;
				}
				return false;
			});
			if (!toRun.isEmpty()) {
				server.execute(() -> toRun.forEach(DelayedTask::run));
			}
		}
	}

	/**
	 * Called both from the tick loop and from the session's end callback; a second call finds no
	 * entry and does nothing. stopOpen is called only when the session has not marked its reward
	 * as given.
	 */
	public static void removeCrateSession(UUID id) {
		CrateOpeningSession s = ACTIVE_CRATE_SESSIONS.remove(id);
		if (s != null && !s.isRewardGivenMarked()) {
			s.stopOpen();
		}
	}

	public static void removeKitPropertyEditSession(UUID id) {
		ACTIVE_KIT_PROPERTY_EDIT_SESSIONS.remove(id);
	}

	/**
	 * A null player or a player with no entry reads as disabled.
	 */
	public static boolean isPlayerAdminLorePreviewEnabled(Player p) {
		return p != null && ADMIN_LORE_PREVIEW_ENABLED.getOrDefault(p.getUUID(), false);
	}

	/**
	 * Flips the stored flag, treating a missing entry as false, so the first call enables the
	 * preview. A null player is ignored.
	 */
	public static void toggleAdminLorePreview(Player p) {
		if (p == null) {
			return;
		}
		ADMIN_LORE_PREVIEW_ENABLED.put(p.getUUID(), !ADMIN_LORE_PREVIEW_ENABLED.getOrDefault(p.getUUID(), false));
	}

	/**
	 * This group of start, clear and isActive wrappers forwards unchanged to
	 * ChatEditSessionManager, which holds the per-player chat edit sessions that onChatMessage
	 * reads.
	 */
	public static void startCommandPreviewTextEditSession(ServerPlayer p, RewardConfig r,
			ItemPropertyEditorScreenHandler s) {
		ChatEditSessionManager.startCmdPreview(p, r, s);
	}

	public static void clearCommandPreviewTextEditSession(UUID id) {
		ChatEditSessionManager.clearCmdPreview(id);
	}

	public static boolean isActiveCmdPreviewEditSession(UUID id) {
		return ChatEditSessionManager.isActiveCmdPreview(id);
	}

	public static void startCommandStringEditSession(ServerPlayer p, RewardConfig r, ItemPropertyEditorScreenHandler s) {
		ChatEditSessionManager.startCmdString(p, r, s);
	}

	public static void clearCommandStringEditSession(UUID id) {
		ChatEditSessionManager.clearCmdString(id);
	}

	public static boolean isActiveCmdStringEditSession(UUID id) {
		return ChatEditSessionManager.isActiveCmdString(id);
	}

	public static void startCommandDescriptionEditSession(ServerPlayer p, RewardConfig r,
			ItemPropertyEditorScreenHandler s) {
		ChatEditSessionManager.startCmdDesc(p, r, s);
	}

	public static void clearCommandDescriptionEditSession(UUID id) {
		ChatEditSessionManager.clearCmdDesc(id);
	}

	public static boolean isActiveCmdDescriptionEditSession(UUID id) {
		return ChatEditSessionManager.isActiveCmdDesc(id);
	}

	public static void startPermissionNodeEditSession(ServerPlayer p, BundleTypeConfig b, BundleConfigScreenHandler s) {
		ChatEditSessionManager.startPermNode(p, b, s);
	}

	public static void clearPermissionNodeEditSession(UUID id) {
		ChatEditSessionManager.clearPermNode(id);
	}

	public static boolean isActivePermissionNodeEditSession(UUID id) {
		return ChatEditSessionManager.isActivePermNode(id);
	}

	/**
	 * Returns whatever ChatEditSessionManager holds for this player, which onChatMessage treats as
	 * "no session" when null.
	 */
	public static PermissionNodeEditSession getPermissionNodeEditSession(UUID id) {
		return ChatEditSessionManager.getPermNode(id);
	}

	public static void startKitNameEditSession(ServerPlayer p, RewardConfig r, KitEditorScreenHandler s) {
		ChatEditSessionManager.startKitName(p, r, s);
	}

	public static void clearKitNameEditSession(UUID id) {
		ChatEditSessionManager.clearKitName(id);
	}

	public static boolean isActiveKitNameEditSession(UUID id) {
		return ChatEditSessionManager.isActiveKitName(id);
	}

	/**
	 * These open methods forward to GuiOpener with the same arguments.
	 */
	public static void openPreviewGui(ServerPlayer p, BundleTypeConfig b, String key) {
		GuiOpener.openPreviewGui(p, b, key);
	}

	public static void openBundleConfigDisplayGui(ServerPlayer p, String name, BundleTypeConfig b) {
		GuiOpener.openBundleConfigDisplayGui(p, name, b);
	}

	public static void openKitContentsPreviewGui(ServerPlayer p, List<RewardConfig> sub, String kitName) {
		GuiOpener.openKitContentsPreviewGui(p, sub, kitName);
	}

	public static void openKitEditorGui(ServerPlayer p, String key, int idx, RewardConfig r) {
		GuiOpener.openKitEditorGui(p, key, idx, r);
	}

	public static void openItemPropertyEditorGui(ServerPlayer p, String key, int idx, boolean isSub, int multiIdx,
			RewardConfig r) {
		GuiOpener.openItemPropertyEditorGui(p, key, idx, isSub, multiIdx, r);
	}

	/**
	 * Rarity lookups are answered by RarityHelper; these two only forward the weight.
	 */
	public static RarityHelper.RarityTier getTierByWeight(int w) {
		return RarityHelper.getTierByWeight(w);
	}

	public static RarityHelper.RarityTier cycleToNextTier(int w) {
		return RarityHelper.cycleToNextTier(w);
	}

	/**
	 * A value holder with the same three fields as RarityHelper.RarityTier; from copies them one
	 * by one.
	 */
	public static class RarityTier {
		public final String name;
		public final int weight;
		public final ChatFormatting color;

		public RarityTier(String n, int w, ChatFormatting c) {
			this.name = n;
			this.weight = w;
			this.color = c;
		}

		public static RarityTier from(RarityHelper.RarityTier t) {
			return new RarityTier(t.name(), t.weight(), t.color());
		}
	}

	/**
	 * A defaultOp of zero or less allows everyone. Otherwise the player must be an operator whose
	 * profile permission set, mapped by getPermissionLevel, is at least defaultOp: GAMEMASTER (2)
	 * passes a requirement of 2 but fails 3. Non-operators and a missing server yield false.
	 */
	public static boolean checkPermission(ServerPlayer player, String node, int defaultOp) {
		if (defaultOp <= 0) {
			return true;
		}
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return false;
		}
		PlayerList playerList = server.getPlayerList();
		if (playerList.isOp(player.nameAndId())) {
			return getPermissionLevel(server.getProfilePermissions(player.nameAndId())) >= defaultOp;
		}
		return false;
	}

	/**
	 * The checks run in a fixed order. Redeem chests are handled first, then an open chat edit
	 * session blocks any held item, then the bundle type and open permission are checked. A
	 * sneak-use opens the preview, and only after that are the one-session and empty-reward checks
	 * made. Client-side calls and non-server players pass through untouched.
	 */
	private InteractionResult onUseItem(Player player, Level world, InteractionHand hand) {
		if (world.isClientSide() || !(player instanceof ServerPlayer sp)) {
			return InteractionResult.PASS;
		}
		ItemStack stack = player.getItemInHand(hand);
		MessagesConfig msgs = ConfigManager.getMessagesConfig();
		RegistryAccess reg = world.registryAccess();

		// copyTag returns a separate tag, so reading from it cannot change the stack's stored
		// data.
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData != null && !customData.isEmpty()) {
			CompoundTag nbt = customData.copyTag();
			// A missing or non-boolean tag reads as false, so ordinary items with custom data fall
			// through.
			if (nbt.getBoolean(KIT_REDEEM_CHEST_CUSTOM_DATA_TAG).orElse(false)) {
				return handleKitRedeemChest(sp, stack, nbt, msgs, reg);
			}
		}

		// This runs before the crate-bundle test, so while any chat edit session is active every
		// item use is refused with FAIL and a message, not only crate bundles.
		if (ChatEditSessionManager.isAnyActive(sp.getUUID())) {
			sp.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
			return InteractionResult.FAIL;
		}
		if (!BundleUtils.isCrateBundle(stack)) {
			return InteractionResult.PASS;
		}
		Optional<String> bundleTypeOpt = BundleUtils.getBundleType(stack);
		if (bundleTypeOpt.isEmpty()) {
			return InteractionResult.PASS;
		}
		String bundleKey = bundleTypeOpt.get();
		ModConfig modConfig = ConfigManager.getConfig();
		// A null config and an unknown bundle key give the same "not configured" message, with the
		// key filled in.
		if (modConfig == null || !modConfig.bundleTypes.containsKey(bundleKey)) {
			player.sendSystemMessage(
					formatConfigurableMessage(msgs.errorBundleTypeNotConfigured, Map.of("%bundle_key%", bundleKey), reg));
			return InteractionResult.FAIL;
		}
		BundleTypeConfig bundleConfig = modConfig.bundleTypes.get(bundleKey);

		if (bundleConfig.requiresPermissionToOpen) {
			// A blank or missing node falls back to one built from the key: for key "rare" the
			// node is "cratebundles.open.rare". It is used for the check and shown in the denial
			// message.
			String node = (bundleConfig.permissionNodeToOpen == null || bundleConfig.permissionNodeToOpen.isBlank())
					? "cratebundles.open." + bundleKey
					: bundleConfig.permissionNodeToOpen;
			// Opening a restricted bundle needs operator level 2 or higher through
			// checkPermission.
			if (!checkPermission(sp, node, 2)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.errorNoPermissionToOpenBundle,
						Map.of("%permission_node%", node), reg));
				return InteractionResult.FAIL;
			}
		}
		// A sneaking use shows the preview GUI and returns before any consumption or session
		// start, so the item is kept.
		if (player.isShiftKeyDown()) {
			if (!checkPermission(sp, ModPermissions.PREVIEW_BUNDLE, 0)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.errorNoPermissionPreview, reg));
				return InteractionResult.FAIL;
			}
			GuiOpener.openPreviewGui(sp, bundleConfig, bundleKey);
			return InteractionResult.SUCCESS;
		}
		// One crate at a time per player; the second use fails without consuming the item.
		if (ACTIVE_CRATE_SESSIONS.containsKey(sp.getUUID())) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.errorAlreadyOpeningCrate, reg));
			return InteractionResult.FAIL;
		}
		// A bundle with no rewards still consumes one item outside creative mode and reports
		// SUCCESS after the message; a null display name falls back to the key.
		if (bundleConfig.rewards == null || bundleConfig.rewards.isEmpty()) {
			String name = (bundleConfig.displayName != null) ? bundleConfig.displayName : bundleKey;
			player.sendSystemMessage(
					formatConfigurableMessage(msgs.bundleHasNoRewards, Map.of("%bundle_name%", name), reg));
			if (!player.isCreative()) {
				stack.shrink(1);
			}
			return InteractionResult.SUCCESS;
		}
		// The use stat is awarded and the item shrunk before the session exists, so the bundle is
		// spent as soon as the opening starts.
		player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
		if (!player.isCreative()) {
			stack.shrink(1);
		}
		// The end callback routes through removeCrateSession, so either the tick loop or the
		// session itself may end it. The map entry is stored before start so the session is
		// already tracked when it begins.
		CrateOpeningSession session = new CrateOpeningSession(sp, bundleConfig, bundleKey,
				ended -> removeCrateSession(ended.getPlayerId()));
		ACTIVE_CRATE_SESSIONS.put(sp.getUUID(), session);
		session.start();
		return InteractionResult.SUCCESS;
	}

	/**
	 * Checks the chest's data against the live config, gives every sub-reward of the referenced
	 * MULTI kit, then consumes one chest outside creative mode. Corrupt or stale data sets the
	 * whole stack to zero, even in creative mode. A full inventory leaves the chest untouched so
	 * it can be used again later.
	 */
	private InteractionResult handleKitRedeemChest(ServerPlayer player, ItemStack stack, CompoundTag nbt,
			MessagesConfig msgs, HolderLookup.Provider reg) {
		String parentKey = nbt.getString(KIT_REDEEM_CHEST_PARENT_BUNDLE_KEY_TAG).orElse(null);
		// -1 is the "absent" value for the index; a chest built by createKitRedeemChest with no
		// match in the config also carries -1 and lands in this branch.
		int multiIdx = nbt.getInt(KIT_REDEEM_CHEST_MULTI_REWARD_INDEX_TAG).orElse(-1);
		if (parentKey == null || multiIdx == -1) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.errorKitChestCorrupted, reg));
			stack.setCount(0);
			return InteractionResult.SUCCESS;
		}
		BundleTypeConfig btc = ConfigManager.getConfig().bundleTypes.get(parentKey);
		// The index is re-checked against the current reward list, since the config may have been
		// edited after the chest was created.
		if (btc == null || btc.rewards == null || multiIdx < 0 || multiIdx >= btc.rewards.size()) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.errorKitChestOriginalConfigNotFound, reg));
			stack.setCount(0);
			return InteractionResult.SUCCESS;
		}
		RewardConfig kit = btc.rewards.get(multiIdx);
		// The type comparison ignores case, so "multi" and "MULTI" both count as a kit.
		if (!"MULTI".equalsIgnoreCase(kit.type) || kit.subRewards == null || kit.subRewards.isEmpty()) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.errorKitChestInvalidOrEmpty, reg));
			stack.setCount(0);
			return InteractionResult.SUCCESS;
		}
		// The capacity check runs before anything is given, so a kit is never handed out partly.
		if (!RewardGiver.canPlayerHoldAllKitRewards(player, kit.subRewards)) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.inventoryStillTooFullForKitRedemption, reg));
			return InteractionResult.SUCCESS;
		}
		player.sendSystemMessage(formatConfigurableMessage(msgs.redeemingKitContents, reg));
		for (RewardConfig sub : kit.subRewards) {
			// Each sub-reward goes through RewardGiver one at a time, in list order.
			RewardGiver.giveRewardToPlayerInternal(player, sub, false, false, reg);
		}
		player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
		player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
		if (!player.isCreative()) {
			stack.shrink(1);
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Checks at most one edit session per message, in a fixed priority order: kit name, kit
	 * property, command preview text, command string, command description, then permission node.
	 * The first one found handles the line and the method returns. A message from a player with no
	 * session is left alone.
	 */
	private void onChatMessage(PlayerChatMessage msg, ServerPlayer player, ChatType.Bound params) {
		UUID id = player.getUUID();
		RegistryAccess reg = player.level().registryAccess();
		MessagesConfig msgs = ConfigManager.getMessagesConfig();
		// raw keeps surrounding spaces and is what gets stored; trimmed is used only for the
		// keywords and the emptiness checks.
		String raw = msg.decoratedContent().getString();
		String trimmed = raw.trim();

		KitNameEditSession kitName = ChatEditSessionManager.getKitName(id);
		if (kitName != null) {
			if ("cancel".equalsIgnoreCase(trimmed)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyCancelled, reg));
			} else {
				// An empty name returns before the session is cleared, so the session stays open
				// and the next chat line is read as another try.
				if (trimmed.isEmpty()) {
					player.sendSystemMessage(
							formatConfigurableMessage(msgs.editorKitPropertyDisplayNameErrorEmpty, reg));
					return;
				}
				// The raw text is stored with its color codes; the confirmation shows it through
				// formatTextWithColorCodes(...).getString(), which is the plain text without
				// styling.
				kitName.getKitConfig().displayName = raw;
				player.sendSystemMessage(
						formatConfigurableMessage(msgs.editorKitPropertyDisplayNameSet,
								Map.of("%new_value%", formatTextWithColorCodes(raw, reg).getString()), reg));
				ConfigManager.saveConfig();
			}
			// The session is cleared before the GUI reopens so the reopened editor does not see a
			// pending chat edit.
			ChatEditSessionManager.clearKitName(id);
			if (kitName.sourceScreenHandler != null && player.level().getServer() != null) {
				String pk = kitName.sourceScreenHandler.getParentBundleTypeKey();
				int mi = kitName.sourceScreenHandler.getMultiRewardIndex();
				RewardConfig kc = kitName.getKitConfig();
				// The handler's key and index are read now and the editor is reopened later on the
				// server thread with the same RewardConfig object.
				player.level().getServer().execute(() -> GuiOpener.openKitEditorGui(player, pk, mi, kc));
			}
			return;
		}

		KitPropertyEditSession kitProp = ACTIVE_KIT_PROPERTY_EDIT_SESSIONS.get(id);
		if (kitProp != null) {
			handleKitPropertyChat(player, id, kitProp, raw, trimmed, msgs, reg);
			return;
		}

		CommandPreviewTextEditSession cmdPrev = ChatEditSessionManager.getCmdPreview(id);
		if (cmdPrev != null) {
			ItemPropertyEditorScreenHandler src = cmdPrev.sourceScreenHandler;
			if ("cancel".equalsIgnoreCase(trimmed)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNameCancelled, reg));
			} else if ("clear".equalsIgnoreCase(trimmed)) {
				// "clear" also wipes the display name for COMMAND rewards, keeping the two fields
				// in step for that type.
				cmdPrev.rewardToEdit.commandPreviewText = null;
				if ("COMMAND".equalsIgnoreCase(cmdPrev.rewardToEdit.type)) {
					cmdPrev.rewardToEdit.displayName = null;
				}
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdPreviewNameCleared, reg));
				ConfigManager.saveConfig();
			} else {
				// Only a truly empty string becomes null. Whitespace-only input is stored as given
				// because the test is on raw, not trimmed.
				cmdPrev.rewardToEdit.commandPreviewText = raw.isEmpty() ? null : raw;
				if ("COMMAND".equalsIgnoreCase(cmdPrev.rewardToEdit.type)) {
					cmdPrev.rewardToEdit.displayName = raw.isEmpty() ? null : raw;
				}
				String tmpl = raw.isEmpty() ? msgs.editorCmdPreviewNameClearedEmpty : msgs.editorCmdPreviewNameSet;
				player.sendSystemMessage(formatConfigurableMessage(tmpl,
						Map.of("%new_value%", formatTextWithColorCodes(raw, reg).getString()), reg));
				ConfigManager.saveConfig();
			}
			ChatEditSessionManager.clearCmdPreview(id);
			reopenItemPropertyEditor(player, src, cmdPrev.rewardToEdit);
			return;
		}

		CommandStringEditSession cmdStr = ChatEditSessionManager.getCmdString(id);
		if (cmdStr != null) {
			ItemPropertyEditorScreenHandler src = cmdStr.sourceScreenHandler;
			if ("cancel".equalsIgnoreCase(trimmed)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdStringCancelled, reg));
			} else {
				// The command text is stored exactly as typed, and the confirmation echoes it
				// without color formatting.
				cmdStr.rewardToEdit.command = raw.isEmpty() ? null : raw;
				String tmpl = raw.isEmpty() ? msgs.editorCmdStringCleared : msgs.editorCmdStringSet;
				player.sendSystemMessage(formatConfigurableMessage(tmpl, Map.of("%new_value%", raw), reg));
				ConfigManager.saveConfig();
			}
			ChatEditSessionManager.clearCmdString(id);
			reopenItemPropertyEditor(player, src, cmdStr.rewardToEdit);
			return;
		}

		CommandDescriptionEditSession cmdDesc = ChatEditSessionManager.getCmdDesc(id);
		if (cmdDesc != null) {
			ItemPropertyEditorScreenHandler src = cmdDesc.sourceScreenHandler;
			if ("cancel".equalsIgnoreCase(trimmed)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescCancelled, reg));
			} else if ("clear".equalsIgnoreCase(trimmed)) {
				cmdDesc.rewardToEdit.description = null;
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorCmdDescCleared, reg));
				ConfigManager.saveConfig();
			} else {
				cmdDesc.rewardToEdit.description = raw.isEmpty() ? null : raw;
				String tmpl = raw.isEmpty() ? msgs.editorCmdDescClearedEmpty : msgs.editorCmdDescSet;
				player.sendSystemMessage(formatConfigurableMessage(tmpl,
						Map.of("%new_value%", formatTextWithColorCodes(raw, reg).getString()), reg));
				ConfigManager.saveConfig();
			}
			ChatEditSessionManager.clearCmdDesc(id);
			reopenItemPropertyEditor(player, src, cmdDesc.rewardToEdit);
			return;
		}

		PermissionNodeEditSession permNode = ChatEditSessionManager.getPermNode(id);
		if (permNode != null) {
			BundleConfigScreenHandler src = permNode.sourceScreenHandler;
			if ("cancel".equalsIgnoreCase(trimmed)) {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorPermissionNodeCancelled, reg));
			} else if ("clear".equalsIgnoreCase(trimmed)) {
				permNode.bundleConfigToEdit.permissionNodeToOpen = null;
				player.sendSystemMessage(formatConfigurableMessage(msgs.guiBundleConfigPermissionNodeCleared, reg));
				ConfigManager.saveConfig();
			} else {
				// A node must be non-empty and contain no spaces. On bad input the session is
				// cleared and then started again on the server thread with the same bundle and
				// handler. The method returns early, so the player is asked again and the GUI is
				// not refreshed.
				if (trimmed.isEmpty() || trimmed.contains(" ")) {
					player.sendSystemMessage(Component
							.literal("Invalid permission node: cannot be empty or contain spaces.")
							.withStyle(ChatFormatting.RED));
					BundleTypeConfig btc = permNode.bundleConfigToEdit;
					ChatEditSessionManager.clearPermNode(id);
					if (player.level().getServer() != null) {
						player.level().getServer().execute(() -> ChatEditSessionManager.startPermNode(player, btc, src));
					}
					return;
				} else {
					// The trimmed text is stored, so "  crates.vip " becomes "crates.vip".
					permNode.bundleConfigToEdit.permissionNodeToOpen = trimmed;
					player.sendSystemMessage(formatConfigurableMessage(msgs.guiBundleConfigPermissionNodeSet,
							Map.of("%node%", trimmed), reg));
					ConfigManager.saveConfig();
				}
			}
			// After any outcome other than a rejected node, the buttons are refreshed and "bundle
			// modify <bundle name>" is dispatched as the player to reopen the bundle screen. This
			// needs a source handler and a running server.
			ChatEditSessionManager.clearPermNode(id);
			if (src != null && player.level().getServer() != null) {
				src.refreshPermissionButtons();
				String bk = src.getBundleName();
				player.level().getServer().execute(() -> safeExecuteCommand(player.level().getServer(), player,
						"bundle modify " + bk));
			}
		}
	}

	/**
	 * Steps through the kit's properties one per chat line. "cancel" ends the session and reopens
	 * the bundle screen by command. "skip" or valid input moves to the next property and prompts
	 * it. Invalid input prompts the same property again. An unhandled property gets no reply at
	 * all.
	 */
	private void handleKitPropertyChat(ServerPlayer player, UUID id, KitPropertyEditSession session, String raw,
			String trimmed, MessagesConfig msgs, HolderLookup.Provider reg) {
		if ("cancel".equalsIgnoreCase(trimmed)) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyCancelled, reg));
			removeKitPropertyEditSession(id);
			MinecraftServer s = player.level().getServer();
			if (s != null) {
				String pk = session.getParentBundleKey();
				s.execute(() -> {
					try {
						// The command runs as the player, so the player's own command permissions
						// apply; a syntax error is swallowed and the player simply stays in chat.
						s.getCommands().getDispatcher().execute("bundle modify " + pk, player.createCommandSourceStack());
					} catch (CommandSyntaxException e1) {
						/* ignore */
					}
				});
			}
			return;
		}
		KitProperty current = session.getCurrentPropertyBeingEdited();
		boolean ok = false;
		boolean reprompt = false;
		Map<String, String> ph = new HashMap<>();

		if ("skip".equalsIgnoreCase(trimmed)) {
			// The enum name is turned into readable text for the message, e.g. ICON_ITEM_ID
			// becomes "icon item id".
			ph.put("%property_name%", current.name().toLowerCase().replace('_', ' '));
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertySkipped, ph, reg));
			ok = true;
		} else {
			switch (current) {
			case DISPLAY_NAME -> {
				if (trimmed.isEmpty()) {
					player.sendSystemMessage(
							formatConfigurableMessage(msgs.editorKitPropertyDisplayNameErrorEmpty, reg));
					reprompt = true;
				} else {
					session.getKitConfig().displayName = raw;
					ph.put("%new_value%", formatTextWithColorCodes(raw, reg).getString());
					player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyDisplayNameSet, ph, reg));
					ok = true;
				}
			}
			case ICON_ITEM_ID -> {
				// Accepts only ids that parse and name a registered item other than air:
				// "minecraft:diamond" passes, "minecraft:air" and "not an id!" prompt again.
				Identifier iconId = Identifier.tryParse(trimmed);
				if (iconId != null && BuiltInRegistries.ITEM.containsKey(iconId)
						&& BuiltInRegistries.ITEM.getValue(iconId) != Items.AIR) {
					session.getKitConfig().displayIconItemId = trimmed;
					ph.put("%new_value%", trimmed);
					player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyIconIdSet, ph, reg));
					ok = true;
				} else {
					ph.put("%item_id%", trimmed);
					player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyIconIdErrorInvalid, ph, reg));
					reprompt = true;
				}
			}
			case ICON_NBT -> {
				if ("clear".equalsIgnoreCase(trimmed)) {
					session.getKitConfig().displayIconNbt = null;
					player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyIconNbtCleared, reg));
					ok = true;
				} else {
					try {
						// The parse only validates the input. The text itself is stored, and a
						// syntax error message is shown to the player through %error_message%.
						TagParser.parseCompoundFully(trimmed);
						session.getKitConfig().displayIconNbt = trimmed;
						player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyIconNbtSet, reg));
						ok = true;
					} catch (CommandSyntaxException e) {
						ph.put("%error_message%", e.getMessage());
						player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyIconNbtErrorInvalid, ph, reg));
						reprompt = true;
					}
				}
			}
			case WEIGHT -> {
				try {
					// "0" and "-3" get the must-be-positive error, "abc" and "2.5" get the format
					// error; both prompt again.
					int w = Integer.parseInt(trimmed);
					if (w > 0) {
						session.getKitConfig().weight = w;
						ph.put("%new_value%", String.valueOf(w));
						player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyWeightSet, ph, reg));
						ok = true;
					} else {
						player.sendSystemMessage(
								formatConfigurableMessage(msgs.editorKitPropertyWeightErrorPositive, reg));
						reprompt = true;
					}
				} catch (NumberFormatException e) {
					player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyWeightErrorFormat, reg));
					reprompt = true;
				}
			}
			case DESCRIPTION -> {
				// Every description input is accepted, including an empty one, which is stored as
				// the empty string rather than null.
				if ("clear".equalsIgnoreCase(trimmed)) {
					session.getKitConfig().description = null;
					player.sendSystemMessage(
							formatConfigurableMessage(msgs.editorKitPropertyDescriptionCleared, reg));
				} else {
					session.getKitConfig().description = raw;
					ph.put("%new_value%", formatTextWithColorCodes(raw, reg).getString());
					player.sendSystemMessage(
							formatConfigurableMessage(msgs.editorKitPropertyDescriptionSet, ph, reg));
				}
				ok = true;
			}
			default -> {
			}
			}
		}
		// Advancing runs promptKitProperty for the new property; when that property is FINISHED
		// the same call saves and ends the session.
		if (ok) {
			session.setCurrentPropertyBeingEdited(nextKitProperty(current));
			promptKitProperty(player, session, msgs, reg);
		} else if (reprompt) {
			promptKitProperty(player, session, msgs, reg);
		}
	}

	/**
	 * A fixed order: display name, icon id, icon NBT, weight, description. DESCRIPTION and any
	 * other value lead to FINISHED.
	 */
	private static KitProperty nextKitProperty(KitProperty c) {
		return switch (c) {
			case DISPLAY_NAME -> KitProperty.ICON_ITEM_ID;
			case ICON_ITEM_ID -> KitProperty.ICON_NBT;
			case ICON_NBT -> KitProperty.WEIGHT;
			case WEIGHT -> KitProperty.DESCRIPTION;
			default -> KitProperty.FINISHED;
		};
	}

	/**
	 * Fills %kit_name% and %current_value% and sends the template for the current property. For
	 * FINISHED it instead sends the finish message, saves the config and removes the session. It
	 * then dispatches "bundle modify <key>" on the server thread and sends no prompt.
	 */
	private static void promptKitProperty(ServerPlayer player, KitPropertyEditSession session, MessagesConfig msgs,
			HolderLookup.Provider reg) {
		KitProperty cur = session.getCurrentPropertyBeingEdited();
		RewardConfig kit = session.getKitConfig();
		Map<String, String> ph = new HashMap<>();
		// Falls back to "this kit" when the kit has no display name; the name is flattened to
		// plain text for the placeholder.
		ph.put("%kit_name%", formatTextWithColorCodes(kit.displayName != null ? kit.displayName : "this kit", reg).getString());
		String tmpl = switch (cur) {
			case DISPLAY_NAME -> {
				ph.put("%current_value%",
						formatTextWithColorCodes(kit.displayName != null ? kit.displayName : "none", reg).getString());
				yield msgs.editorKitPropertyDisplayNamePrompt;
			}
			case ICON_ITEM_ID -> {
				// When no icon id is set the prompt shows "minecraft:chest" as the current value.
				ph.put("%current_value%", kit.displayIconItemId != null ? kit.displayIconItemId : "minecraft:chest");
				yield msgs.editorKitPropertyIconIdPrompt;
			}
			case ICON_NBT -> {
				ph.put("%current_value%", kit.displayIconNbt != null ? kit.displayIconNbt : "none");
				yield msgs.editorKitPropertyIconNbtPrompt;
			}
			case WEIGHT -> {
				// The weight is shown as stored, with no fallback, since it is a plain number.
				ph.put("%current_value%", String.valueOf(kit.weight));
				yield msgs.editorKitPropertyWeightPrompt;
			}
			case DESCRIPTION -> {
				ph.put("%current_value%",
						formatTextWithColorCodes(kit.description != null ? kit.description : "none", reg).getString());
				yield msgs.editorKitPropertyDescriptionPrompt;
			}
			case FINISHED -> {
				player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyFinished, ph, reg));
				ConfigManager.saveConfig();
				ACTIVE_KIT_PROPERTY_EDIT_SESSIONS.remove(player.getUUID());
				String pk = session.getParentBundleKey();
				MinecraftServer s = player.level().getServer();
				if (s != null) {
					s.execute(() -> {
						try {
							s.getCommands().getDispatcher().execute("bundle modify " + pk,
									player.createCommandSourceStack());
						} catch (CommandSyntaxException e) {
							/* ignore */
						}
					});
				}
				yield null;
			}
		};
		if (tmpl != null) {
			player.sendSystemMessage(formatConfigurableMessage(tmpl, ph, reg));
		}
	}

	/**
	 * Validates the parent bundle and that the index names a MULTI reward. It then stores a
	 * session for the reward object held in the live config, not the caller's copy, so edits land
	 * in the saved config. It closes the open container so the player can type, sends the header
	 * messages and the first prompt.
	 */
	public static void startKitPropertyEditSession(ServerPlayer player, String parentBundleKey, int multiRewardIndex,
			RewardConfig kitFromCaller) {
		RegistryAccess reg = player.level().registryAccess();
		MessagesConfig msgs = ConfigManager.getMessagesConfig();
		// Refused while ChatEditSessionManager reports a session for this player, so chat input is
		// never claimed by two editors.
		if (ChatEditSessionManager.isAnyActive(player.getUUID())) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorAlreadyInSession, reg));
			return;
		}
		ModConfig modConfig = ConfigManager.getConfig();
		if (modConfig == null || !modConfig.bundleTypes.containsKey(parentBundleKey)) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyErrorParentBundleNotFound, reg));
			return;
		}
		BundleTypeConfig btc = modConfig.bundleTypes.get(parentBundleKey);
		// The index must fall inside the bundle's current reward list; a null list counts as not
		// found.
		if (btc.rewards == null || multiRewardIndex < 0 || multiRewardIndex >= btc.rewards.size()) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyErrorKitNotFoundInBundle, reg));
			return;
		}
		RewardConfig actual = btc.rewards.get(multiRewardIndex);
		if (!"MULTI".equalsIgnoreCase(actual.type)) {
			player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyErrorNotAKit, reg));
			return;
		}
		KitPropertyEditSession session = new KitPropertyEditSession(player.getUUID(), parentBundleKey, multiRewardIndex,
				actual);
		ACTIVE_KIT_PROPERTY_EDIT_SESSIONS.put(player.getUUID(), session);
		player.closeContainer();
		Map<String, String> ph = Map.of("%kit_name%",
				formatTextWithColorCodes(actual.displayName != null ? actual.displayName : "Unnamed Kit", reg).getString());
		player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyTitle, reg));
		player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyEditingKit, ph, reg));
		player.sendSystemMessage(formatConfigurableMessage(msgs.editorKitPropertyInstructions, reg));
		promptKitProperty(player, session, msgs, reg);
	}

	/**
	 * A null template gives a red error component instead of throwing. Each non-null placeholder
	 * is replaced literally in the map's iteration order before color parsing. With "&cNo %x%" and
	 * %x% → "key", the result is the red text "No key".
	 */
	public static Component formatConfigurableMessage(String tmpl, @Nullable Map<String, String> placeholders,
			@Nullable HolderLookup.Provider reg) {
		if (tmpl == null) {
			return Component.literal("Error: Undefined message!").withStyle(ChatFormatting.RED);
		}
		String result = tmpl;

		if (placeholders != null) {
			for (Map.Entry<String, String> e : placeholders.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					result = result.replace(e.getKey(), e.getValue());
				}
			}
		}
		return formatTextWithColorCodes(result, reg);
	}

	public static Component formatConfigurableMessage(String tmpl, @Nullable HolderLookup.Provider reg) {
		return formatConfigurableMessage(tmpl, null, reg);
	}

	/**
	 * Group 1 captures one legacy code character (0-9, a-f, k-o, r) and group 2 six hex digits;
	 * (?i) makes both case-insensitive, so "&A" and "&#ffa500" match.
	 */
	private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("(?i)&([0-9A-FK-OR])|&#([0-9A-F]{6})");

	/**
	 * Bracketed text is first tried as JSON chat when a registry provider is given; parse failure
	 * or an empty result falls back to code parsing. Null or empty input gives an empty component.
	 * Otherwise the text is split at each code, and each piece is appended with the style active
	 * at that point.
	 */
	public static Component formatTextWithColorCodes(@Nullable String text, @Nullable HolderLookup.Provider reg) {
		if (text == null || text.isEmpty()) {
			return Component.empty();
		}

		String trimmed = text.trim();
		// Only text shaped like a JSON object or array, such as {"text":"Hi"}, is tried; without a
		// provider it always takes the code path.
		if (reg != null && ((trimmed.startsWith("{") && trimmed.endsWith("}"))
				|| (trimmed.startsWith("[") && trimmed.endsWith("]")))) {
			try {
				JsonElement je = JsonParser.parseString(trimmed);
				Component parsed = ComponentSerialization.CODEC
						.parse(reg.createSerializationContext(JsonOps.INSTANCE), je)
						.resultOrPartial(Cratebundles.LOGGER::error).orElse(null);
				if (parsed != null) {
					return parsed;
				}
			} catch (JsonParseException ignored) {
				/* fall through to color code parsing */
			}
		}

		MutableComponent out = Component.empty();
		Matcher m = COLOR_CODE_PATTERN.matcher(text);
		int last = 0;
		Style style = Style.EMPTY;
		boolean bold = false, italic = false, underlined = false, strikethrough = false, obfuscated = false;

		// The text between the previous code and this one is appended with the style in effect
		// before this code is applied.
		while (m.find()) {
			if (m.start() > last) {
				out.append(Component.literal(text.substring(last, m.start())).setStyle(style));
			}
			String legacy = m.group(1);
			String hex = m.group(2);

			if (legacy != null) {
				char c = legacy.toLowerCase().charAt(0);
				ChatFormatting fmt = ChatFormatting.getByCode(c);
				if (fmt != null) {
					// A color code starts a fresh style and clears every decoration, so
					// "&lBold&cRed" renders "Red" without bold.
					if (fmt.isColor()) {
						style = Style.EMPTY.withColor(fmt);
						bold = italic = underlined = strikethrough = obfuscated = false;
					} else if (fmt.getColor() == null && fmt != ChatFormatting.RESET) {
						switch (c) {
							case 'k' -> obfuscated = true;
							case 'l' -> bold = true;
							case 'm' -> strikethrough = true;
							case 'n' -> underlined = true;
							case 'o' -> italic = true;
						}
						Style base = style.getColor() != null ? Style.EMPTY.withColor(style.getColor()) : Style.EMPTY;
						style = base.withBold(bold).withItalic(italic).withUnderlined(underlined)
								.withStrikethrough(strikethrough).withObfuscated(obfuscated);
					} else if (c == 'r') {
						style = Style.EMPTY;
						bold = italic = underlined = strikethrough = obfuscated = false;
					}
				}
			} else if (hex != null) {
				// The six hex digits always fit an int: "&#FFA500" parses to 16753920 (0xFFA500).
				// Like a legacy color, a hex color clears the decorations.
				try {
					style = Style.EMPTY.withColor(TextColor.fromRgb(Integer.parseInt(hex, 16)));
					bold = italic = underlined = strikethrough = obfuscated = false;
				} catch (NumberFormatException e) {
					out.append(Component.literal(m.group(0)).setStyle(style));
				}
			}
			// The code itself is consumed and never shown, and the next plain piece starts after
			// it.
			last = m.end();
		}
		if (last < text.length()) {
			out.append(Component.literal(text.substring(last)).setStyle(style));
		}
		return out;
	}

	/**
	 * Removes the same two code forms the formatter reads, legacy first and then hex:
	 * "&aHi&#FFFFFF!" becomes "Hi!". Null or empty input returns "".
	 */
	public static String stripColorCodes(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return text.replaceAll("(?i)&[0-9A-FK-OR]", "").replaceAll("(?i)&#([0-9A-F]{6})", "");
	}

	public static void giveRewardToPlayer(ServerPlayer player, RewardConfig reward) {
		RewardGiver.giveRewardToPlayer(player, reward);
	}

	/**
	 * Builds a single player head named from the raw chest title, with lore of the kit name in
	 * yellow and a usage line. Its custom data carries the marker, parent key, index and kit name
	 * that handleKitRedeemChest reads. A fixed skin texture is attached through the head's
	 * profile.
	 */
	public static ItemStack createKitRedeemChestForCommand(ServerPlayer player, String parentBundleKey,
			int multiRewardIndex, RewardConfig multiReward) {
		ItemStack chest = new ItemStack(Items.PLAYER_HEAD, 1);
		RegistryAccess reg = player.level().registryAccess();
		chest.set(DataComponents.CUSTOM_NAME, formatTextWithColorCodes(KIT_REDEEM_CHEST_DISPLAY_NAME_RAW, reg));

		List<Component> lore = new ArrayList<>();
		Component kitName;
		// The kit name is chosen in order: the display name with codes applied, then the icon
		// item's hover name unless the lookup yields air, then italic "Kit", and finally italic
		// "Configured Kit" when no icon id is set.
		if (multiReward.displayName != null && !multiReward.displayName.isBlank()) {
			kitName = formatTextWithColorCodes(multiReward.displayName, reg);
		} else if (multiReward.displayIconItemId != null) {
			Item icon = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(multiReward.displayIconItemId));
			kitName = (icon != Items.AIR) ? new ItemStack(icon).getHoverName()
					: Component.literal("Kit").withStyle(ChatFormatting.ITALIC);
		} else {
			kitName = Component.literal("Configured Kit").withStyle(ChatFormatting.ITALIC);
		}
		// copy() is taken so that adding yellow does not change the component returned by the
		// formatter or the item name.
		lore.add(kitName.copy().withStyle(ChatFormatting.YELLOW));
		lore.add(formatTextWithColorCodes(KIT_REDEEM_CHEST_LORE2_RAW, reg));
		chest.set(DataComponents.LORE, new ItemLore(lore));

		CompoundTag redeemNbt = new CompoundTag();
		redeemNbt.putBoolean(KIT_REDEEM_CHEST_CUSTOM_DATA_TAG, true);
		redeemNbt.putString(KIT_REDEEM_CHEST_PARENT_BUNDLE_KEY_TAG, parentBundleKey);
		redeemNbt.putInt(KIT_REDEEM_CHEST_MULTI_REWARD_INDEX_TAG, multiRewardIndex);
		// The kit name stored in the tag falls back to "Unnamed Kit" when the display name is
		// null.
		redeemNbt.putString(KIT_REDEEM_CHEST_ORIGINAL_KIT_NAME_TAG,
				multiReward.displayName != null ? multiReward.displayName : "Unnamed Kit");
		chest.set(DataComponents.CUSTOM_DATA, CustomData.of(redeemNbt));

		// The texture property is placed on a new profile with a random UUID and marked as already
		// resolved, so the head carries its skin without a profile lookup.
		Multimap<String, Property> props = LinkedHashMultimap.create();
		props.put("textures", new Property("textures",
				"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDVjNmRjMmJiZjUxYzM2Y2ZjNzcxNDU4NWE2YTU2ODNlZjJiMTRkNDdkOGZmNzE0NjU0YTg5M2Y1ZGE2MjIifX19"));
		GameProfile profile = new GameProfile(UUID.randomUUID(), "MHF_Chest", new PropertyMap(props));
		chest.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile));
		return chest;
	}

	/**
	 * Finds where this exact reward object sits in the config. It compares by identity (==), not
	 * equals, scanning bundle types in map order and stopping at the first match. With no match,
	 * the chest carries "unknown_bundle" and -1, which handleKitRedeemChest treats as corrupted
	 * data.
	 */
	public static ItemStack createKitRedeemChest(ServerPlayer player, RewardConfig multiReward) {
		String foundKey = "unknown_bundle";
		int foundIdx = -1;
		ModConfig cfg = ConfigManager.getConfig();
		if (cfg != null) {
			outer: for (Map.Entry<String, BundleTypeConfig> e : cfg.bundleTypes.entrySet()) {
				if (e.getValue().rewards == null) {
					continue;
				}
				for (int i = 0; i < e.getValue().rewards.size(); i++) {
					if (e.getValue().rewards.get(i) == multiReward) {
						foundKey = e.getKey();
						foundIdx = i;
						break outer;
					}
				}
			}
		}
		return createKitRedeemChestForCommand(player, foundKey, foundIdx, multiReward);
	}

	/**
	 * These display and reward methods forward unchanged to RewardDisplayHelper and RewardGiver.
	 */
	public static ItemStack createItemDisplayStackForPreviewOrConfig(RewardConfig reward, HolderLookup.Provider reg,
			String bundleKeyOrCtx, int rewardIndex, Player player, String displayCtx, boolean treatAsSubReward) {
		return RewardDisplayHelper.createItemDisplayStack(reward, reg, bundleKeyOrCtx, rewardIndex, player,
				displayCtx, treatAsSubReward);
	}

	public static ItemStack createDisplayStackForRule(RewardConfig reward, @Nullable HolderLookup.Provider reg) {
		return RewardDisplayHelper.createDisplayStackForRule(reward, reg);
	}

	public static void applyNbtToItemStack(ItemStack stack, CompoundTag nbt, HolderLookup.Provider reg) {
		RewardDisplayHelper.applyNbtToItemStack(stack, nbt, reg);
	}

	public static boolean canPlayerHoldAllKitRewards(ServerPlayer player, List<RewardConfig> subs) {
		return RewardGiver.canPlayerHoldAllKitRewards(player, subs);
	}

	/**
	 * Reads the editor's bundle key and indices now and reopens it later on the server thread with
	 * the same RewardConfig. Nothing reopens when the handler is null or there is no server.
	 */
	private static void reopenItemPropertyEditor(ServerPlayer player, ItemPropertyEditorScreenHandler src,
			RewardConfig reward) {
		if (src == null || player.level().getServer() == null) {
			return;
		}
		String pk = src.getParentBundleKey();
		int ri = src.getRewardIndexInParent();
		boolean is = src.isSubReward();
		int mi = src.getMultiRewardParentIndex();
		player.level().getServer().execute(() -> GuiOpener.openItemPropertyEditorGui(player, pk, ri, is, mi, reward));
	}

	/**
	 * Links a player to the reward whose command preview text is being typed in chat and the
	 * screen to return to. The package-private constructor limits creation to this package.
	 */
	public static class CommandPreviewTextEditSession {
		public final UUID playerId;
		public final RewardConfig rewardToEdit;
		public final ItemPropertyEditorScreenHandler sourceScreenHandler;
		CommandPreviewTextEditSession(UUID id, RewardConfig r, ItemPropertyEditorScreenHandler s) {
			this.playerId = id;
			this.rewardToEdit = r;
			this.sourceScreenHandler = s;
		}
	}

	/**
	 * The same shape as the preview session, used while the reward's command string is typed in
	 * chat.
	 */
	public static class CommandStringEditSession {
		public final UUID playerId;
		public final RewardConfig rewardToEdit;
		public final ItemPropertyEditorScreenHandler sourceScreenHandler;
		CommandStringEditSession(UUID id, RewardConfig r, ItemPropertyEditorScreenHandler s) {
			this.playerId = id;
			this.rewardToEdit = r;
			this.sourceScreenHandler = s;
		}
	}

	/**
	 * The same shape again, used while the reward's description is typed in chat.
	 */
	public static class CommandDescriptionEditSession {
		public final UUID playerId;
		public final RewardConfig rewardToEdit;
		public final ItemPropertyEditorScreenHandler sourceScreenHandler;
		CommandDescriptionEditSession(UUID id, RewardConfig r, ItemPropertyEditorScreenHandler s) {
			this.playerId = id;
			this.rewardToEdit = r;
			this.sourceScreenHandler = s;
		}
	}

	/**
	 * Holds the bundle config whose open-permission node is being typed and the bundle screen
	 * whose buttons are refreshed afterwards.
	 */
	public static class PermissionNodeEditSession {
		public final UUID playerId;
		public final BundleTypeConfig bundleConfigToEdit;
		public final BundleConfigScreenHandler sourceScreenHandler;
		PermissionNodeEditSession(UUID id, BundleTypeConfig b, BundleConfigScreenHandler s) {
			this.playerId = id;
			this.bundleConfigToEdit = b;
			this.sourceScreenHandler = s;
		}
	}

	/**
	 * Holds the kit being renamed in chat and the kit editor to reopen; onChatMessage reads the
	 * config through the getter and the handler through the field.
	 */
	public static class KitNameEditSession {
		public final UUID playerId;
		public final RewardConfig kitConfig;
		public final KitEditorScreenHandler sourceScreenHandler;
		KitNameEditSession(UUID id, RewardConfig r, KitEditorScreenHandler s) {
			this.playerId = id;
			this.kitConfig = r;
			this.sourceScreenHandler = s;
		}

		public RewardConfig getKitConfig() {
			return kitConfig;
		}

		public KitEditorScreenHandler getSourceScreenHandler() {
			return sourceScreenHandler;
		}
	}

	/**
	 * Runs a command as the player through the server dispatcher, so the player's own permissions
	 * apply; a CommandSyntaxException is swallowed and nothing is reported.
	 */
	private static void safeExecuteCommand(MinecraftServer server, ServerPlayer player, String cmd) {
		try {
			server.getCommands().getDispatcher().execute(cmd, player.createCommandSourceStack());
		} catch (CommandSyntaxException e) {
			/* ignore */
		}
	}

	/**
	 * Maps the vanilla permission sets to numbers: OWNER 4, ADMIN 3, GAMEMASTER 2, ALL 1, and any
	 * other value 0. checkPermission compares these numbers with its required level.
	 */
	private static int getPermissionLevel(LevelBasedPermissionSet perms) {
		if (perms == LevelBasedPermissionSet.OWNER) {
			return 4;
		}
		if (perms == LevelBasedPermissionSet.ADMIN) {
			return 3;
		}
		if (perms == LevelBasedPermissionSet.GAMEMASTER) {
			return 2;
		}
		if (perms == LevelBasedPermissionSet.ALL) {
			return 1;
		}
		return 0;
	}
}
