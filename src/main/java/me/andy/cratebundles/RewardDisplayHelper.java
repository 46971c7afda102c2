/*
 * Builds the item stacks that stand for configured rewards in menus, from a RewardConfig whose
 * type string is ITEM, COMMAND or MULTI (matched ignoring case), and shows any other type as a
 * barrier named "Unknown type". createDisplayStackForRule makes a compact icon with little lore
 * and accepts a null registry provider. createItemDisplayStack builds a fuller stack whose lore
 * lines and custom-data markers depend on the display context string, the sub-reward flag, the
 * player's admin-lore setting and a permission check. Both either decode reward NBT as a whole
 * item stack or pass it to applyNbtToItemStack, which maps legacy keys onto data components and
 * keeps the rest as custom data. Kit rewards in both get their icon from buildKitIconStack, and
 * the class holds no state, fetching the config from ConfigManager on each call.
 */
package me.andy.cratebundles;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import me.andy.cratebundles.command.BundleCommand;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.util.ModPermissions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

// handles all the different faces a reward wears depending on context.
public final class RewardDisplayHelper {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private RewardDisplayHelper() {}

    // compact icon stack for a reward.
    public static ItemStack createDisplayStackForRule(RewardConfig reward, @Nullable HolderLookup.Provider reg) {
        // The config is only used for the rarity lore prefix in the COMMAND branch.
        ModConfig cfg = ConfigManager.getConfig();
        ItemStack display = null;
        if ("ITEM".equalsIgnoreCase(reward.type)) {
            // A malformed id gives null from tryParse and falls back to a barrier.
            Identifier id = Identifier.tryParse(reward.item);
            Item item = id != null ? BuiltInRegistries.ITEM.getValue(id) : Items.BARRIER;
            // Air would show as an empty slot, so it becomes a barrier; unlike
            // createItemDisplayStack, an id written explicitly as minecraft:air is swapped too.
            if (item == Items.AIR) item = Items.BARRIER;
            if (reward.nbt != null && !reward.nbt.isBlank()) {
                try {
                    // A tag that does not parse is ignored without a log line and the plain
                    // fallback stack below is used.
                    CompoundTag parsed = TagParser.parseCompoundFully(reward.nbt);
                    // Full-stack decoding needs registries. With a null provider the stack is
                    // always rebuilt from the config fields below, without the tag.
                    if (parsed.contains("id") && reg != null) {
                        // Decode errors are logged and give null; resultOrPartial can still hand
                        // back a partly decoded stack.
                        display = ItemStack.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), parsed)
                            .resultOrPartial(e1 -> Cratebundles.LOGGER.error("[CrateBundles] decode: {}", e1)).orElse(null);
                    }
                } catch (CommandSyntaxException ignored) {}
            }
            // Reached when there is no NBT, the tag has no id, there is no provider, decoding
            // failed or the decoded stack is empty. The count is clamped, so a count of 0 or -3
            // still shows one item.
            if (display == null || display.isEmpty()) {
                display = new ItemStack(item, Math.max(reward.count, 1));
                // The config name is set before the NBT is applied, so a legacy display.Name in
                // the tag is skipped by applyNbtToItemStack, which only fills a missing name.
                if (reward.displayName != null && !reward.displayName.isBlank())
                    display.set(DataComponents.CUSTOM_NAME, Cratebundles.formatTextWithColorCodes(reward.displayName, reg));
                // applyNbtToItemStack builds serialization contexts from the provider, so without
                // one the NBT is left out entirely.
                if (reg != null && reward.nbt != null && !reward.nbt.isBlank()) {
                    try { applyNbtToItemStack(display, TagParser.parseCompoundFully(reward.nbt), reg); }
                    catch (CommandSyntaxException ignored) {}
                }
            }
        } else if ("COMMAND".equalsIgnoreCase(reward.type)) {
            display = new ItemStack(Items.LIGHT);
            // Name precedence is preview text, then display name, then a gold "Command Reward";
            // only null is checked at this step.
            Component name = reward.commandPreviewText != null ? Cratebundles.formatTextWithColorCodes(reward.commandPreviewText, reg)
                : (reward.displayName != null ? Cratebundles.formatTextWithColorCodes(reward.displayName, reg) : Component.literal("Command Reward").withStyle(ChatFormatting.GOLD));
            display.set(DataComponents.CUSTOM_NAME, name);
            List<Component> lore = new ArrayList<>();
            if (reward.description != null && !reward.description.isBlank()) {
                // Descriptions over 30 characters are cut to their first 27 plus "...", giving
                // exactly 30; a 45-character text keeps 27. Color codes count toward the length
                // because the cut happens before formatting.
                String snip = reward.description.length() > 30 ? reward.description.substring(0, 27) + "..." : reward.description;
                lore.add(Cratebundles.formatTextWithColorCodes(snip, reg).copy().withStyle(ChatFormatting.GRAY));
            }
            // The tier comes from the weight and is appended, in its own color, after the
            // configurable prefix.
            RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(reward.weight);
            lore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
            display.set(DataComponents.LORE, new ItemLore(lore));
        } else if ("MULTI".equalsIgnoreCase(reward.type)) {
            // Kits get only the icon here, with no lore added.
            display = buildKitIconStack(reward, reg);
        } else {
            display = new ItemStack(Items.BARRIER);
            display.set(DataComponents.CUSTOM_NAME, Cratebundles.formatTextWithColorCodes("&cUnknown type: " + reward.type, reg));
        }
        // Each branch assigns a stack, so the result is never null.
        return display;
    }

    // full icon stack with lore, nbt markers etc. context decides detail level.
    public static ItemStack createItemDisplayStack(RewardConfig reward, HolderLookup.Provider reg, String bundleKeyOrCtx, int rewardIndex, Player player, String displayCtx, boolean treatAsSubReward) {
        // Used only for the rarity lore prefix.
        ModConfig cfg = ConfigManager.getConfig();
        // The player is cast to ServerPlayer, so callers must pass a server-side player. adminPerm
        // only gates the NBT parse error line.
        boolean adminPerm = Cratebundles.checkPermission((ServerPlayer) player, ModPermissions.PREVIEW_ADMIN, 2);
        boolean isEditorCtx   = Cratebundles.CONTEXT_ITEM_PROPERTY_EDITOR.equals(displayCtx);
        boolean isPreviewCtx  = Cratebundles.CONTEXT_PREVIEW_GUI.equals(displayCtx);
        // With admin-lore preview enabled, most branches below switch to the detailed lore
        // otherwise kept for the property editor.
        boolean adminLore     = Cratebundles.isPlayerAdminLorePreviewEnabled(player);

        // Lore lines and custom-data markers are collected first and put on the stack at the end,
        // after any lore or custom data the NBT already supplied.
        List<Component> extraLore = new ArrayList<>();
        CompoundTag modNbt = new CompoundTag();
        ItemStack display = ItemStack.EMPTY;

        if ("ITEM".equalsIgnoreCase(reward.type)) {
            Identifier itemId = Identifier.tryParse(reward.item);
            Item item = itemId != null ? BuiltInRegistries.ITEM.getValue(itemId) : Items.BARRIER;
            // Only an unknown or malformed id becomes a barrier; "air" and "minecraft:air" both
            // parse to minecraft:air and keep air.
            if (item == Items.AIR && (itemId == null || !itemId.toString().equals("minecraft:air")))
                item = Items.BARRIER;
            if (reward.nbt != null && !reward.nbt.isBlank()) {
                try {
                    CompoundTag parsed = TagParser.parseCompoundFully(reward.nbt);
                    // The provider is used without a null check here and below, so this method
                    // needs one.
                    if (parsed.contains("id"))
                        display = ItemStack.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), parsed)
                            .resultOrPartial(e1 -> Cratebundles.LOGGER.error("[CrateBundles] decode: {}", e1)).orElse(null);
                } catch (CommandSyntaxException ignored) {}
            }
            // Same fallback as the compact builder: config item, count clamped to at least 1,
            // config name, then the NBT applied.
            if (display == null || display.isEmpty()) {
                display = new ItemStack(item, Math.max(reward.count, 1));
                if (reward.displayName != null && !reward.displayName.isBlank())
                    display.set(DataComponents.CUSTOM_NAME, Cratebundles.formatTextWithColorCodes(reward.displayName, reg));
                if (reward.nbt != null && !reward.nbt.isBlank()) {
                    try { applyNbtToItemStack(display, TagParser.parseCompoundFully(reward.nbt), reg); }
                    catch (CommandSyntaxException ignored) {
                        // When the tag failed to parse above, it is parsed again here and fails
                        // again; only then is the red error line added, and only for admins in the
                        // editor or preview context.
                        if (adminPerm && (isEditorCtx || isPreviewCtx))
                            extraLore.add(Component.literal("NBT Parse Error!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                    }
                }
            }
            // In the bundle config and kit sub-reward contexts an ordinary viewer gets no added
            // lore lines at all; the count and weight markers below are still written.
            boolean pureDisplay = !isEditorCtx && !adminLore && (Cratebundles.CONTEXT_BUNDLE_CONFIG_GUI.equals(displayCtx) || Cratebundles.CONTEXT_KIT_EDITOR_SUB_REWARD.equals(displayCtx));
            if (!pureDisplay) {
                // Editor or admin-lore view: type and real count, plus rarity and weight unless
                // the reward is shown as a sub-reward.
                if (isEditorCtx || adminLore) {
                    extraLore.add(Cratebundles.formatTextWithColorCodes("&7Type: Item", reg));
                    extraLore.add(Cratebundles.formatTextWithColorCodes("&2Actual Count: " + reward.count, reg));
                    if (!treatAsSubReward) {
                        RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(reward.weight);
                        extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                        extraLore.add(Cratebundles.formatTextWithColorCodes("&9Weight: " + reward.weight, reg));
                    }
                } else if (isPreviewCtx && !treatAsSubReward) {
                    // Plain preview of a top-level reward: only the rarity, plus an amount line
                    // when the stack cannot show the count.
                    RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(reward.weight);
                    extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                    if (item != Items.BARRIER && item != Items.AIR) {
                        // The amount line is needed only when the stack cannot show the count
                        // itself: a count of 100 on a 64-stacking item, or 2 on an unstackable
                        // sword. A count of 10 of a stackable item is not shown.
                        int ms = new ItemStack(item).getMaxStackSize();
                        if (reward.count > ms || (ms == 1 && reward.count > 1))
                            extraLore.add(Cratebundles.formatTextWithColorCodes("&2Amount: " + reward.count, reg));
                    }
                }
            }
            // The configured count is stored even when the visible stack was clamped to 1.
            modNbt.putInt(Cratebundles.NBT_ACTUAL_REWARD_COUNT_KEY, reward.count);
            // Weight is written for top-level rewards and always in the editor context, and left
            // off for sub-rewards elsewhere; the COMMAND and MULTI branches use the same rule.
            if (!treatAsSubReward || isEditorCtx) modNbt.putInt(Cratebundles.NBT_REWARD_WEIGHT_KEY, reward.weight);

        } else if ("COMMAND".equalsIgnoreCase(reward.type)) {
            display = new ItemStack(Items.LIGHT);
            // Command rewards carry their command data in custom data, marked by this flag.
            modNbt.putBoolean(BundleCommand.COMMAND_PAPER_IDENTIFIER_KEY, true);
            // A null command is stored as "undefined".
            modNbt.putString(BundleCommand.COMMAND_PAPER_CMD_TAG, reward.command != null ? reward.command : "undefined");
            if (reward.description != null && !reward.description.isBlank()) modNbt.putString(BundleCommand.COMMAND_PAPER_DESC_TAG, reward.description);
            // Preview text is stored only when not blank; runByServer below is always stored.
            if (reward.commandPreviewText != null && !reward.commandPreviewText.isBlank()) modNbt.putString("CommandPreviewText", reward.commandPreviewText);
            modNbt.putBoolean(BundleCommand.COMMAND_PAPER_RUN_BY_SERVER_TAG, reward.runByServer);

            // Name precedence: non-blank preview text, then non-blank display name, then, in
            // preview for players without admin lore, a description under 30 characters, else
            // "&6Command Reward". With no name set, "Heal 5 hearts" (13 characters) in preview
            // becomes the name.
            Component cmdName = reward.commandPreviewText != null && !reward.commandPreviewText.isBlank() ? Cratebundles.formatTextWithColorCodes(reward.commandPreviewText, reg)
                : (reward.displayName != null && !reward.displayName.isBlank() ? Cratebundles.formatTextWithColorCodes(reward.displayName, reg)
                : (isPreviewCtx && !adminLore && reward.description != null && reward.description.length() < 30 ? Cratebundles.formatTextWithColorCodes(reward.description, reg)
                    : Cratebundles.formatTextWithColorCodes("&6Command Reward", reg)));
            display.set(DataComponents.CUSTOM_NAME, cmdName);

            boolean isConfigCtx = Cratebundles.CONTEXT_BUNDLE_CONFIG_GUI.equals(displayCtx) || Cratebundles.CONTEXT_KIT_EDITOR_SUB_REWARD.equals(displayCtx);
            RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(reward.weight);

            // Config contexts outside the editor show a command cut to 30 characters, the rarity
            // and edit hints.
            if (isConfigCtx && !isEditorCtx) {
                extraLore.add(Cratebundles.formatTextWithColorCodes("&8Cmd: &f" + snippet(reward.command, 30), reg));
                if (reward.commandPreviewText != null && !reward.commandPreviewText.isBlank()) {
                    Component pnt = Cratebundles.formatTextWithColorCodes(reward.commandPreviewText, reg);
                    if (!cmdName.getString().equals(pnt.getString()))
                        extraLore.add(Component.literal("Preview Name: ").append(pnt.copy().withStyle(ChatFormatting.AQUA)));
                }
                // Admins see who runs the command; everyone else sees the customize hint.
                if (adminLore) extraLore.add(Component.literal("Source: ").append(srcText(reward.runByServer)));
                else extraLore.add(Component.literal("Place in bundle config GUI to customize.").withStyle(ChatFormatting.GRAY));
                extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                extraLore.add(Cratebundles.formatConfigurableMessage("&3Right-Click to Edit Properties", reg));
            } else if (!isEditorCtx && !adminLore) {
                // Outside config, editor and admin-lore views, command lore is added only in the
                // preview context; other contexts get the name alone.
                if (isPreviewCtx) {
                    // The description is skipped when it matches the name (ignoring case, after
                    // formatting), so a short description promoted to the name at the step above
                    // is not shown twice.
                    if (reward.description != null && !reward.description.isBlank() && !cmdName.getString().equalsIgnoreCase(Cratebundles.formatTextWithColorCodes(reward.description, reg).getString()))
                        extraLore.add(Cratebundles.formatTextWithColorCodes(reward.description, reg));
                    if (adminLore) extraLore.add(Component.literal("Source: ").append(srcText(reward.runByServer)));
                    extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                }
            } else {
                // Editor context, or admin lore outside config contexts: every command field is
                // listed in full.
                extraLore.add(Cratebundles.formatTextWithColorCodes("&7Type: Command", reg));
                extraLore.add(Cratebundles.formatTextWithColorCodes("&8Cmd: &f" + (reward.command != null ? reward.command : "Not Set"), reg));
                if (reward.commandPreviewText != null && !reward.commandPreviewText.isBlank())
                    extraLore.add(Component.literal("Item Preview Name: ").append(Cratebundles.formatTextWithColorCodes(reward.commandPreviewText, reg).copy().withStyle(ChatFormatting.AQUA)));
                // The display label is shown only when it differs from the preview text, which has
                // its own line above.
                if (reward.displayName != null && !reward.displayName.isBlank() && (reward.commandPreviewText == null || !reward.displayName.equals(reward.commandPreviewText)))
                    extraLore.add(Component.literal("Display Label: ").append(Cratebundles.formatTextWithColorCodes(reward.displayName, reg).copy().withStyle(ChatFormatting.DARK_AQUA)));
                if (reward.description != null && !reward.description.isBlank())
                    extraLore.add(Cratebundles.formatTextWithColorCodes("&2Preview Lore: &r" + reward.description, reg));
                extraLore.add(Component.literal("Source: ").append(srcText(reward.runByServer)));
                // Same sub-reward rule as for weight: top-level rewards or the editor context
                // only.
                if (!treatAsSubReward || isEditorCtx) {
                    extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                    extraLore.add(Cratebundles.formatTextWithColorCodes("&9Weight: " + reward.weight, reg));
                }
            }
            if (!treatAsSubReward || isEditorCtx) modNbt.putInt(Cratebundles.NBT_REWARD_WEIGHT_KEY, reward.weight);

        } else if ("MULTI".equalsIgnoreCase(reward.type)) {
            // The markers record the bundle key (or context marker) and reward index this kit icon
            // came from, stored as given.
            display = buildKitIconStack(reward, reg);
            modNbt.putBoolean(BundleCommand.KIT_PREVIEW_ITEM_TAG, true);
            modNbt.putString(BundleCommand.KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG, bundleKeyOrCtx);
            modNbt.putInt(BundleCommand.KIT_PREVIEW_MULTI_REWARD_INDEX_TAG, rewardIndex);
            RarityHelper.RarityTier tier = RarityHelper.getTierByWeight(reward.weight);
            // Config GUI without admin lore: sub-reward count, rarity and click hints.
            if (Cratebundles.CONTEXT_BUNDLE_CONFIG_GUI.equals(displayCtx) && !adminLore) {
                extraLore.add(Cratebundles.formatTextWithColorCodes("&7" + subCount(reward) + " sub-reward(s)", reg));
                extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                extraLore.add(Cratebundles.formatConfigurableMessage("&3Left-Click: Default Action", reg));
                extraLore.add(Cratebundles.formatConfigurableMessage("&3Right-Click: Edit Contents", reg));
            } else if (isEditorCtx || adminLore) {
                // Editor or admin-lore view: type, sub-reward count, description, rarity and
                // weight.
                extraLore.add(Cratebundles.formatTextWithColorCodes("&6Type: Kit / Multi-Reward", reg));
                extraLore.add(Cratebundles.formatTextWithColorCodes("&7" + subCount(reward) + " sub-reward(s)", reg));
                if (reward.description != null && !reward.description.isBlank())
                    extraLore.add(Cratebundles.formatTextWithColorCodes("&3Desc: " + reward.description, reg));
                extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                extraLore.add(Cratebundles.formatTextWithColorCodes("&9Weight: " + reward.weight, reg));
                // CONTEXT_SUB_REWARD_KIT_PREVIEW in the key slot marks a kit already shown as a
                // sub-reward. The click hint is left off there.
                if (isPreviewCtx && !Cratebundles.CONTEXT_SUB_REWARD_KIT_PREVIEW.equals(bundleKeyOrCtx))
                    extraLore.add(Cratebundles.formatConfigurableMessage("&eClick to view contents", reg));
            } else if (isPreviewCtx) {
                // Plain preview: rarity, plus the contents hint unless the kit is already shown as
                // a sub-reward.
                extraLore.add(Cratebundles.formatConfigurableMessage(cfg.loreRarityPrefix, reg).copy().append(Component.literal(tier.name()).setStyle(Style.EMPTY.withColor(tier.color()))));
                if (!Cratebundles.CONTEXT_SUB_REWARD_KIT_PREVIEW.equals(bundleKeyOrCtx))
                    extraLore.add(Cratebundles.formatConfigurableMessage("&eClick to view contents", reg));
            }
            if (!treatAsSubReward || isEditorCtx) modNbt.putInt(Cratebundles.NBT_REWARD_WEIGHT_KEY, reward.weight);

        } else {
            // Unknown types add no markers, so the custom-data step below is skipped.
            display = new ItemStack(Items.BARRIER);
            display.set(DataComponents.CUSTOM_NAME, Cratebundles.formatTextWithColorCodes("&cUnknown type: " + reward.type, reg));
        }

        // Markers are merged onto any custom data the NBT already gave the stack; a marker
        // replaces an existing key of the same name.
        if (!modNbt.isEmpty()) {
            CustomData existing = display.get(DataComponents.CUSTOM_DATA);
            // The existing tag is copied so the stack's current component is not changed in place.
            CompoundTag merged = existing != null ? existing.copyTag() : new CompoundTag();
            merged.merge(modNbt);
            display.set(DataComponents.CUSTOM_DATA, CustomData.of(merged));
        }

        if (!extraLore.isEmpty()) {
            List<Component> finalLore = new ArrayList<>();
            ItemLore orig = display.get(DataComponents.LORE);
            if (orig != null) finalLore.addAll(orig.lines());
            // In preview, a blank spacer line separates the item's own lore from the added lines,
            // but only if it had lore.
            if (isPreviewCtx && !finalLore.isEmpty()) finalLore.add(Component.literal(" "));
            finalLore.addAll(extraLore);
            display.set(DataComponents.LORE, new ItemLore(finalLore));
        } else if (display.get(DataComponents.LORE) != null && display.get(DataComponents.LORE).lines().isEmpty()) {
            display.remove(DataComponents.LORE);
        }
        return display;
    }

    // applies parsed nbt to an itemstack. handles new and legacy formats.
    public static void applyNbtToItemStack(ItemStack stack, CompoundTag nbt, HolderLookup.Provider reg) {
        // Modern stack format, an "id" string with or without a "components" compound. The whole
        // tag is decoded as a stack and only its components are copied over, so the item type and
        // count of the given stack stay as they are. The early return skips every legacy key below.
        if (nbt.contains("id") && nbt.get("id") instanceof StringTag) {
            // A partly decoded stack still has its components overlaid; errors are only logged.
            ItemStack.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), nbt)
                .resultOrPartial(Cratebundles.LOGGER::error).ifPresent(s -> stack.applyComponents(s.getComponents()));
            return;
        }
        // Each legacy key below is turned into a component and then removed from the tag, which
        // the caller loses too, so only unrecognised keys are left for custom data.
        if (nbt.contains("PotionContents") && nbt.get("PotionContents") instanceof CompoundTag) {
            // Potion contents decode with plain NbtOps, while enchantments below need the registry
            // context.
            PotionContents.CODEC.parse(NbtOps.INSTANCE, nbt.get("PotionContents"))
                .resultOrPartial(Cratebundles.LOGGER::error).ifPresent(pc -> stack.set(DataComponents.POTION_CONTENTS, pc));
            nbt.remove("PotionContents");
        }
        // Enchantments are read only when stored as a compound; any other form is not removed and
        // ends up in custom data.
        if (nbt.contains("Enchantments") && nbt.get("Enchantments") instanceof CompoundTag) {
            ItemEnchantments.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), nbt.get("Enchantments"))
                .resultOrPartial(Cratebundles.LOGGER::error).ifPresent(e -> stack.set(DataComponents.ENCHANTMENTS, e));
            nbt.remove("Enchantments");
        }
        if (nbt.contains("StoredEnchantments") && nbt.get("StoredEnchantments") instanceof CompoundTag) {
            ItemEnchantments.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), nbt.get("StoredEnchantments"))
                .resultOrPartial(Cratebundles.LOGGER::error).ifPresent(e -> stack.set(DataComponents.STORED_ENCHANTMENTS, e));
            nbt.remove("StoredEnchantments");
        }
        // The key is removed whenever it holds a list, but lines are read only if the first
        // element is a string, so other lists are dropped.
        if (nbt.contains(Cratebundles.NBT_CUSTOM_LORE_KEY) && nbt.get(Cratebundles.NBT_CUSTOM_LORE_KEY) instanceof ListTag) {
            nbt.getList(Cratebundles.NBT_CUSTOM_LORE_KEY).ifPresent(list -> {
                if (!list.isEmpty() && list.get(0) instanceof StringTag) {
                    List<Component> lines = new ArrayList<>();
                    // Elements without a string value are skipped; each string is tried as JSON
                    // text before being shown as color-coded plain text.
                    for (Tag el : list) el.asString().ifPresent(s -> {
                        // Each line is tried as JSON text first. A line that is not valid JSON, or
                        // not a valid text component, is shown as color-coded plain text instead.
                        try { lines.add(ComponentSerialization.CODEC.parse(reg.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(s)).resultOrPartial(Cratebundles.LOGGER::error).orElseGet(() -> Cratebundles.formatTextWithColorCodes(s, reg))); }
                        catch (JsonParseException e) { lines.add(Cratebundles.formatTextWithColorCodes(s, reg)); }
                    });
                    // Lines are appended after any lore the stack already has.
                    if (!lines.isEmpty()) {
                        ItemLore ex = stack.get(DataComponents.LORE);
                        List<Component> merged = ex != null ? new ArrayList<>(ex.lines()) : new ArrayList<>();
                        merged.addAll(lines);
                        stack.set(DataComponents.LORE, new ItemLore(merged));
                    }
                }
            });
            nbt.remove(Cratebundles.NBT_CUSTOM_LORE_KEY);
        }
        // A true flag forces the glint; false only drops the key.
        if (nbt.contains(Cratebundles.NBT_COSMETIC_GLINT_KEY) && nbt.get(Cratebundles.NBT_COSMETIC_GLINT_KEY) instanceof ByteTag) {
            if (nbt.getBoolean(Cratebundles.NBT_COSMETIC_GLINT_KEY).orElse(false)) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            nbt.remove(Cratebundles.NBT_COSMETIC_GLINT_KEY);
        }
        // The legacy name fills only a missing custom name; a config display name set beforehand
        // wins and the display compound then stays for custom data. When read, the whole compound
        // is removed, including other keys such as legacy lore.
        if (stack.get(DataComponents.CUSTOM_NAME) == null && nbt.contains("display") && nbt.get("display") instanceof CompoundTag) {
            nbt.getCompound("display").ifPresent(d -> {
                if (d.contains("Name") && d.get("Name") instanceof StringTag) d.getString("Name").ifPresent(s -> {
                    // An empty name string is ignored.
                    if (!s.isEmpty()) try { stack.set(DataComponents.CUSTOM_NAME, ComponentSerialization.CODEC.parse(reg.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(s)).resultOrPartial(Cratebundles.LOGGER::error).orElseGet(() -> Cratebundles.formatTextWithColorCodes(s, reg))); }
                    catch (JsonParseException e) { stack.set(DataComponents.CUSTOM_NAME, Cratebundles.formatTextWithColorCodes(s, reg)); }
                });
            });
            nbt.remove("display");
        }
        // Damage is set only on damageable items; the key is removed either way.
        if (nbt.contains("CustomDamage") && nbt.get("CustomDamage") instanceof IntTag) {
            if (stack.isDamageableItem()) nbt.getInt("CustomDamage").ifPresent(stack::setDamageValue);
            nbt.remove("CustomDamage");
        }
        // Whatever is left, for example {Foo:1b}, is merged into the stack's custom data.
        if (!nbt.isEmpty()) {
            CustomData ex = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
            CompoundTag merged = ex.copyTag();
            merged.merge(nbt);
            if (!merged.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(merged));
        }
    }

    private static ItemStack buildKitIconStack(RewardConfig reward, HolderLookup.Provider reg) {
        ItemStack base = ItemStack.EMPTY;
        // A full icon stack is decoded from displayIconNbt only when a provider is available;
        // parse and decode failures fall back below.
        if (reg != null && reward.displayIconNbt != null && !reward.displayIconNbt.isBlank()) {
            try {
                CompoundTag iconNbt = TagParser.parseCompoundFully(reward.displayIconNbt);
                base = ItemStack.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), iconNbt)
                    .resultOrPartial(Cratebundles.LOGGER::error).orElse(ItemStack.EMPTY);
            } catch (CommandSyntaxException ignored) {}
        }
        if (base.isEmpty()) {
            // The fallback uses displayIconItemId, or a chest when that is null, malformed,
            // unknown or air.
            String idStr = reward.displayIconItemId != null ? reward.displayIconItemId : "minecraft:chest";
            Identifier iconId = Identifier.tryParse(idStr);
            Item icon = iconId != null ? BuiltInRegistries.ITEM.getValue(iconId) : Items.CHEST;
            if (icon == Items.AIR) icon = Items.CHEST;
            base = new ItemStack(icon, 1);
        }
        // The icon always shows a single item, whatever count the decoded NBT held.
        base.setCount(1);
        return base;
    }

    private static int subCount(RewardConfig r) {
        // A null sub-reward list counts as zero.
        return r.subRewards != null ? r.subRewards.size() : 0;
    }

    private static String snippet(String s, int max) {
        // Null or blank gives "Not Set". A longer text is cut to max - 3 characters plus "...", so
        // with max 30 a 40-character command shows 27 plus the dots; max must be at least 3.
        if (s == null || s.isBlank()) return "Not Set";
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }

    private static Component srcText(boolean runByServer) {
        // Server-run commands show red SERVER, player-run ones green PLAYER.
        return Component.literal(runByServer ? "SERVER" : "PLAYER").withStyle(runByServer ? ChatFormatting.RED : ChatFormatting.GREEN);
    }
}
