/*
 * Delivers crate rewards to a player: single items, server commands, and MULTI kits whose
 * sub-rewards are given one by one, recursively. giveRewardToPlayer is the entry point: it
 * validates the reward and, for a top-level kit, first simulates the player's 36 main slots with
 * canPlayerHoldAllKitRewards, handing over a kit redeem chest instead when the pieces would not
 * fit. Each reward then passes to giveRewardToPlayerInternal, which dispatches by type to giveItem
 * or executeCommand. Every step reports to the player through MessagesConfig texts from
 * ConfigManager. The toast sound plays at most once per top-level reward, since sub-rewards are
 * passed playSound false.
 */
package me.andy.cratebundles;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.RewardConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Keeps no state between calls; everything comes from the parameters and the messages config
 * fetched on each call.
 */
public final class RewardGiver {

    private RewardGiver() {
        // utility class
    }

    /**
     * Give a top-level reward to the player. A MULTI kit that doesn't fit into the
     * inventory is handed out as a kit redeem chest instead of its individual rewards.
     */
    public static void giveRewardToPlayer(ServerPlayer player, RewardConfig reward) {
        // The registry access is fetched before validation because even the error message needs it
        // to format its text.
        RegistryAccess regAccess = player.level().registryAccess();
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        if (reward == null || !reward.isValid()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorInvalidRewardDuringOpening, regAccess));
            return;
        }

        // Type matching ignores case, so "multi" or "Multi" also selects the kit path.
        if ("MULTI".equalsIgnoreCase(reward.type)) {
            String kitName = reward.displayName != null ? reward.displayName : "Multi-Reward";
            Map<String, String> ph = Map.of("%kit_name%",
                Cratebundles.formatTextWithColorCodes(kitName, regAccess).getString());
            if (reward.subRewards == null || reward.subRewards.isEmpty()) {
                player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.rewardReceivedEmptyKit, ph, regAccess));
            } else {
                // The space check runs before anything is given, so a top-level kit that would
                // overflow is never partly delivered; rewards of nested kits are counted as well.
                if (!canPlayerHoldAllKitRewards(player, reward.subRewards)) {
                    // Give chest-redeem instead of individual rewards when inventory can't hold all pieces
                    ItemStack redeemChest = Cratebundles.createKitRedeemChest(player, reward);
                    // In creative mode with no empty slot, the redeem chest is not given at all
                    // and only the deletion message is sent.
                    if (player.isCreative() && player.getInventory().getFreeSlot() == -1) {
                        player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.creativeInventoryFullItemDeleted, regAccess));
                    } else {
                        player.getInventory().placeItemBackInInventory(redeemChest);
                        player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.inventoryFullKitRedeemChestGiven, regAccess));
                    }
                    // The sound plays in both branches, whether or not the chest was given.
                    player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
                    return;
                }
                player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.rewardReceivedKit, ph, regAccess));
                // Each piece gets playSound false, so the single toast below plays once after the
                // whole kit instead of once per piece.
                for (RewardConfig sub : reward.subRewards) {
                    giveRewardToPlayerInternal(player, sub, false, false, regAccess);
                }
                player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
            }
        } else {
            // A non-kit reward goes to the worker with playSound true, so the worker plays the
            // toast itself, and only on the paths that succeed.
            giveRewardToPlayerInternal(player, reward, false, true, regAccess);
        }
    }

    /**
     * Recursive reward delivery worker.
     *
     * @param player        target player
     * @param reward        the reward to deliver
     * @param isTopLevelMulti true skips a MULTI reward entirely
     * @param playSound     whether to play the toast sound after delivery
     */
    static void giveRewardToPlayerInternal(ServerPlayer player, RewardConfig reward,
            boolean isTopLevelMulti, boolean playSound,
            HolderLookup.Provider regAccess) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        if (reward == null || !reward.isValid()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorInvalidRewardDuringOpening, regAccess));
            return;
        }

        // With isTopLevelMulti true the kit is skipped silently: no message, no sub-rewards and no
        // sound.
        if ("MULTI".equalsIgnoreCase(reward.type)) {
            if (!isTopLevelMulti) {
                String kitName = reward.displayName != null ? reward.displayName : "Multi-Reward";
                Map<String, String> ph = Map.of("%kit_name%",
                    Cratebundles.formatTextWithColorCodes(kitName, regAccess).getString());
                player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.rewardReceivedKit, ph, regAccess));
                if (reward.subRewards != null && !reward.subRewards.isEmpty()) {
                    // Unlike the top-level path, a nested kit that does not fit still gets its
                    // pieces one by one. The warning goes to the action bar because the overlay
                    // flag is true, and giveItem drops what has no room.
                    if (!canPlayerHoldAllKitRewards(player, reward.subRewards)) {
                        player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.inventoryFullSomeItemsDropped, regAccess), true);
                    }
                    for (RewardConfig sub : reward.subRewards) {
                        // A nested MULTI is delivered the same way, so kits at any depth give
                        // their rewards.
                        giveRewardToPlayerInternal(player, sub, false, false, regAccess);
                    }
                } else {
                    player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.rewardReceivedEmptyKit, ph, regAccess));
                }
                if (playSound) {
                    player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
                }
            }
            return;
        }

        // A valid reward whose type is none of MULTI, ITEM or COMMAND falls through here and does
        // nothing.
        if ("ITEM".equalsIgnoreCase(reward.type)) {
            giveItem(player, reward, playSound, regAccess, msgs);
        } else if ("COMMAND".equalsIgnoreCase(reward.type)) {
            executeCommand(player, reward, playSound, regAccess, msgs);
        }
    }

    // ── Item reward ───────────────────────────────────────────────────────────

    /**
     * Deliver an ITEM reward to the player's inventory, dropping at the player
     * whatever doesn't fit.
     */
    private static void giveItem(ServerPlayer player, RewardConfig reward, boolean playSound,
            HolderLookup.Provider regAccess, MessagesConfig msgs) {
        // tryParse gives null for a malformed id string, which leads to the invalid-id message.
        Identifier id = Identifier.tryParse(reward.item);
        if (id == null) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.itemInvalidIdError, regAccess));
            return;
        }
        // The item registry returns air for an id it does not know. So air for any id other than
        // minecraft:air means the id is unknown.
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == Items.AIR && !id.toString().equals("minecraft:air")) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.itemResolvedToAirError, regAccess));
            return;
        }

        if (player.isCreative() && player.getInventory().getFreeSlot() == -1) {
            // In creative, always delete items if no free slot AND no existing stack can absorb them
            boolean canMerge = false;
            // A one-item probe with the same name and NBT is enough to find a matching stack with
            // room. It tests only that some room exists, not that the whole count fits; the rest
            // follows the add-or-drop loop below.
            ItemStack probe = buildItemStack(item, 1, reward, regAccess);
            // Slots 0 to 35 are the main inventory and hotbar; armour and offhand slots are not
            // looked at.
            for (int slot = 0; slot < 36; slot++) {
                ItemStack s = player.getInventory().getItem(slot);
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, probe) && s.getCount() < s.getMaxStackSize()) { canMerge = true; break; }
            }
            if (!canMerge) {
                player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.creativeInventoryFullItemDeleted, regAccess));
                return;
            }
        }

        // A configured count of zero or less is treated as one.
        int totalAmount = reward.count > 0 ? reward.count : 1;
        int maxStackSize = new ItemStack(item).getMaxStackSize();
        boolean droppedItems = false;

        // The total is split into stacks no larger than the item's max size. For example, 100 of
        // an item that stacks to 64 gives one stack of 64, then one of 36.
        for (int remaining = totalAmount; remaining > 0; ) {
            int amount = Math.min(remaining, maxStackSize);
            ItemStack stack = buildItemStack(item, amount, reward, regAccess);
            // When add reports failure, the stack is dropped at the player with whatever it still
            // holds. The resulting entity gets the default pick-up delay and this player as its
            // target.
            if (!player.getInventory().add(stack)) {
                ItemEntity ent = player.drop(stack, false);
                if (ent != null) { ent.setDefaultPickUpDelay(); ent.setTarget(player.getUUID()); }
                droppedItems = true;
            }
            remaining -= amount;
        }

        // A non-blank displayName is shown in the message; otherwise the item's own hover name is
        // used.
        Component itemName = (reward.displayName != null && !reward.displayName.isBlank())
                ? Cratebundles.formatTextWithColorCodes(reward.displayName, regAccess)
                : new ItemStack(item).getHoverName();
        Map<String, String> itemPh = new HashMap<>();
        itemPh.put("%item_reward%", itemName.getString());
        itemPh.put("%count%", String.valueOf(totalAmount));
        // The no-count template is used only for exactly one item, and only when it is configured;
        // every other case uses the general template with %count% filled in.
        String msgTemplate = (totalAmount == 1 && msgs.rewardReceivedItemNoCount != null && !msgs.rewardReceivedItemNoCount.isBlank())
            ? msgs.rewardReceivedItemNoCount : msgs.rewardReceivedItem;
        player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgTemplate, itemPh, regAccess));

        // The dropped-items warning is not sent in creative mode.
        if (droppedItems && !player.isCreative()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.inventoryFullSomeItemsDropped, regAccess));
        }
        if (playSound) player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
    }

    /**
     * Builds a stack exactly as it will be given, with its custom name and NBT components.
     * Delivery, the creative merge probe and the kit space check all share it, so all three
     * compare the same components.
     */
    private static ItemStack buildItemStack(Item item, int count, RewardConfig reward,
            HolderLookup.Provider regAccess) {
        ItemStack stack = new ItemStack(item, count);
        if (reward.displayName != null && !reward.displayName.isBlank()) {
            stack.set(DataComponents.CUSTOM_NAME,
                    Cratebundles.formatTextWithColorCodes(reward.displayName, regAccess));
        }
        if (reward.nbt != null && !reward.nbt.isBlank()) {
            try {
                // A string that fails to parse is ignored: the stack keeps only its name, and the
                // player gets no message.
                CompoundTag tag = TagParser.parseCompoundFully(reward.nbt);
                Cratebundles.applyNbtToItemStack(stack, tag, regAccess);
            } catch (CommandSyntaxException e) { }
        }
        return stack;
    }

    private static void executeCommand(ServerPlayer player, RewardConfig reward, boolean playSound,
            HolderLookup.Provider regAccess, MessagesConfig msgs) {
        if (reward.command == null || reward.command.isBlank()) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorCommandRewardIncorrectlyConfigured, regAccess));
            return;
        }
        MinecraftServer server = player.level().getServer();
        // Without a server the method returns without sending any message.
        if (server == null) return;

        // Only the plain player name is substituted; for example "give %player% diamond" run for
        // Alex becomes "give Alex diamond".
        String cmd = reward.command.replace("%player%", player.getName().getString());
        // With runByServer the source has no entity, so @s selects nothing; otherwise the player
        // is the executing entity. Both sources run at the player's position with output
        // suppressed, so command feedback stays out of chat.
        CommandSourceStack src = reward.runByServer
            ? server.createCommandSourceStack().withPosition(player.position()).withSuppressedOutput()
            : server.createCommandSourceStack().withEntity(player).withPosition(player.position()).withSuppressedOutput();

        // On failure the generic invalid-reward message is sent, and neither the received message
        // nor the sound follows.
        if (!safeExecuteCommand(server, src, cmd)) {
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(msgs.errorInvalidRewardDuringOpening, regAccess));
            return;
        }

        // The shown text is the first non-blank of preview text, displayName and description, with
        // a literal fallback when all are blank.
        Component commandDisplayName;
        if (reward.commandPreviewText != null && !reward.commandPreviewText.isBlank()) {
            commandDisplayName = Cratebundles.formatTextWithColorCodes(reward.commandPreviewText, regAccess);
        } else if (reward.displayName != null && !reward.displayName.isBlank()) {
            commandDisplayName = Cratebundles.formatTextWithColorCodes(reward.displayName, regAccess);
        } else if (reward.description != null && !reward.description.isBlank()) {
            commandDisplayName = Cratebundles.formatTextWithColorCodes(reward.description, regAccess);
        } else {
            commandDisplayName = Component.literal("A command");
        }
        player.sendSystemMessage(Cratebundles.formatConfigurableMessage(
                msgs.rewardReceivedCommand, Map.of("%item_reward%", commandDisplayName.getString()), regAccess));
        if (playSound) player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
    }

    // ── Kit space check ───────────────────────────────────────────────────────

    /** @return true if the player's main inventory could take every ITEM sub-reward, those of nested MULTIs included. */
    public static boolean canPlayerHoldAllKitRewards(ServerPlayer player, List<RewardConfig> subs) {
        // A null or empty list counts as fitting.
        if (subs == null || subs.isEmpty()) return true;
        // Copies of the 36 main slots go into a scratch container, so the simulation never touches
        // the real inventory. Items placed for earlier rewards stay in it, so later rewards see
        // the reduced space.
        SimpleContainer sim = new SimpleContainer(36);
        for (int i = 0; i < 36; i++) sim.setItem(i, player.getInventory().getItem(i).copy());

        List<RewardConfig> pending = new ArrayList<>(subs);
        // An index loop rather than an iterator lets nested kits append their rewards while the
        // loop runs; the rewards are walked breadth first.
        for (int p = 0; p < pending.size(); p++) {
            RewardConfig r = pending.get(p);
            // COMMAND rewards need no slot and are skipped. Malformed or unknown item ids resolve
            // to air and are skipped too.
            if ("ITEM".equalsIgnoreCase(r.type)) {
                Identifier id = Identifier.tryParse(r.item);
                Item item = (id != null) ? BuiltInRegistries.ITEM.getValue(id) : Items.AIR;
                if (item == Items.AIR) continue;
                int count = r.count > 0 ? r.count : 1;
                // The probe is built as one stack of the full count, even if that count is above
                // the item's max stack size. simInsert splits it across existing stacks, then
                // fills empty slots one max-size stack at a time. For example, 100 dirt with no
                // partial stacks needs two slots. It is the stack that is given, name and NBT included.
                ItemStack probe = buildItemStack(item, count, r, player.level().registryAccess());
                // Returns false as soon as one reward cannot be fully placed; later rewards are
                // not checked.
                if (!simInsert(sim, probe) || !probe.isEmpty()) return false;
            } else if ("MULTI".equalsIgnoreCase(r.type)) {
                // A nested kit is given piece by piece, so its own rewards are checked in turn
                if (r.subRewards != null) pending.addAll(r.subRewards);
            }
        }
        return true;
    }

    /**
     * Shrinks the given stack as it places it into inv, and leaves any partial placement in inv.
     * Returns true once the stack is empty, and false if some remains after every slot was tried.
     */
    private static boolean simInsert(SimpleContainer inv, ItemStack stack) {
        if (stack.isEmpty()) return true;
        // The first pass tops up existing stacks that have the same item and components, each up
        // to its max size.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.isStackable()) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (move > 0) { slot.grow(move); stack.shrink(move); inv.setChanged(); }
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // The stack is shrunk by the count the slot actually holds, not by the copy's count,
            // so what the slot did not keep stays in stack for the next empty slot.
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, stack.copy()); stack.shrink(inv.getItem(i).getCount()); if (stack.isEmpty()) return true; }
        }
        return false;
    }

    private static boolean safeExecuteCommand(MinecraftServer server, CommandSourceStack src, String cmd) {
        try {
            // The dispatcher's integer result is ignored, so success only means that no
            // CommandSyntaxException was thrown. Other exception types are not caught here.
            server.getCommands().getDispatcher().execute(cmd, src);
            return true;
        } catch (CommandSyntaxException e) {
            // a command that fails to parse or run is reported to the caller
            return false;
        }
    }
}
