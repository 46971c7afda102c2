/*
 * Runs one player's crate opening as a timed animation inside a generic 9-column menu, then grants
 * a weighted random reward. The constructor turns the bundle's layout variant into a row count, a
 * reward slot and precomputed slot lists. start() opens the menu over the shared SimpleContainer
 * and draws the reward, after which tick() must be called once per server tick. Each tick first
 * repaints glass panes and then writes rolling reward icons on top, so icons win any slot they
 * occupy. The pick is revealed at tick 80 and granted from tick 121, and stopOpen() grants it
 * early if the session closes first, before firing the end callback.
 */
package me.andy.cratebundles.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.andy.cratebundles.AnimationType;
import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.RewardConfig;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CrateOpeningSession {

    /**
     * 12 / 1.8 is 6.67, which rounds to 7, so the displayed reward advances every 7 ticks; max(1,
     * ...) keeps the step from reaching zero, which the modulo and division in tick() and
     * applyItemCycleVariant depend on.
     */
    private static final double ITEM_ANIM_SPEED_MULTIPLIER = 1.8;
    private static final int BASE_TICKS_PER_ITEM_CHANGE = 12;
    private static final int TICKS_PER_ITEM_CHANGE = Math.max(1, (int) Math.round(BASE_TICKS_PER_ITEM_CHANGE / ITEM_ANIM_SPEED_MULTIPLIER));

    /**
     * Scales generalAnimCounter into the pane counter, so the pane pass sees 4 per tick; many
     * per-style speeds divided by 4.0 floor to 0 and are lifted back to 1 by max(1, ...).
     */
    private static final double PANE_ANIM_SPEED_MULTIPLIER = 4.0;

    /**
     * Ticks 1-79 roll, tick 80 reveals the pick, ticks 81-120 hold it, and from tick 121 the
     * reward is granted; the extra 10 and 20 tick margins in tick() and isFinished() build on
     * these two values.
     */
    private static final int ROLLING_DURATION_TICKS = 80;
    private static final int POST_ROLL_DISPLAY_TICKS = 40;
    /**
     * Every menu type chosen in start() is nine wide, so slot index = row * 9 + column throughout.
     */
    private static final int COLUMNS = 9;

    private final ServerPlayer player;
    private final BundleTypeConfig bundleConfig;
    private final String bundleTypeKey;
    /**
     * Backing store of the open menu; every setItem in this class is what the player sees.
     */
    private final SimpleContainer inventory;
    /**
     * Shuffled copy of the bundle's rewards used only for the rolling display; the final pick is
     * drawn separately in selectWeightedRewardInternal.
     */
    private final List<RewardConfig> possibleRewards;
    private final Consumer<CrateOpeningSession> onSessionEndCallback;
    private final AnimationType paneAnimationStyle;
    private final HolderLookup.Provider registryLookup;

    /**
     * Layout variant 0-8 selects the row count and the reward row; item variant 0-7 selects which
     * slots show rolling icons, and any other value shows only the reward slot.
     */
    private final int openingGuiDisplayVariant;
    private final int itemCycleVariant;

    private final int actualRows;
    private final int inventorySize;
    /**
     * Always in column 4 (cols / 2), the middle of its row; it shows the rolling icon and later
     * the revealed reward.
     */
    private final int finalRewardSlot;

    /**
     * Outer ring in clockwise order from slot 0; BORDER_CHASE steps through it by index.
     */
    private final List<Integer> borderSlots;
    /**
     * Interior slots other than the reward slot, ascending; INVERTED_BORDER_CHASE steps through
     * it.
     */
    private final List<Integer> innerRingSlots;
    /**
     * Border followed by interior; both spiral styles use a slot's position in this list.
     */
    private final List<Integer> spiralAnimationOrder;
    private final List<Integer> middleHorizontalLineSlots;
    /**
     * Five slots centred on the reward slot, written by item variant 6.
     */
    private final List<Integer> middleStrip5Slots;

    /**
     * Slots filled by item variant 3 in the current step, so they can be emptied before the next
     * random set is chosen.
     */
    private List<Integer> currentlyFlashedSlots = new ArrayList<>();

    /**
     * Incremented at the start of each tick() call that gets past the end check; every phase
     * boundary compares against it.
     */
    private int ticksElapsed = 0;
    /**
     * Drawn once in start(); while null, neither the reveal nor the grant happens.
     */
    private RewardConfig finalRewardConfig;
    /**
     * Entry the simpler item variants show in the reward slot; replaced on each change tick.
     */
    private RewardConfig currentDisplayCycleRewardConfig;
    /**
     * Set right after the grant; blocks a second grant and enables the end condition checked at
     * the top of tick().
     */
    private boolean rewardGiven = false;
    /**
     * Set by stopOpen before the callback runs; once true, tick() and closeAndEndSession return
     * without doing anything.
     */
    private boolean sessionEnded = false;
    /**
     * Shared by the reward draw, the sound pitch and the random pane styles.
     */
    private final Random random = new Random();

    /**
     * Incremented together with ticksElapsed and never reset, so the two stay equal; pane styles
     * read it as effectivePaneAnimCounter = 4 * generalAnimCounter.
     */
    private int generalAnimCounter = 0;
    /**
     * Index into AnimationType.getColoredPanes(), recomputed each tick as (counter * 4 / 24) mod
     * size, so it moves on one colour about every 6 ticks.
     */
    private int colorCycleIndex = 0;


    /**
     * Ticks since the displayed reward last changed; 0 marks a change tick, on which slots are
     * cleared and variant 3 picks new flash slots. start() sets it to 0 but tick 1 raises it to 1,
     * so the first clear happens at tick 7.
     */
    private int itemCycleSubTick = 0;
    /**
     * Scratch state for ALTERNATING_ROWS_COLUMNS, rewritten for every slot in each pass; phase 0
     * lights a row and phase 1 lights a column.
     */
    private int altRowColPhase = 0;
    private int altRowColCurrentIndex = 0;

    /**
     * Works out the layout and every slot list immediately but opens nothing, so start() must run
     * before tick(). The display list is shuffled as a separate copy, so each session cycles the
     * rewards in its own order while bundleConfig.rewards keeps its order.
     */
    public CrateOpeningSession(ServerPlayer player, BundleTypeConfig bundleConfig, String bundleTypeKey, Consumer<CrateOpeningSession> onSessionEnd) {
        this.player = player;
        this.bundleConfig = bundleConfig;
        this.bundleTypeKey = bundleTypeKey;
        // Captured once from the player's level and passed to every display-stack and
        // text-formatting call.
        this.registryLookup = player.level().registryAccess();

        this.openingGuiDisplayVariant = bundleConfig.openingGuiDisplayVariant;
        this.itemCycleVariant = bundleConfig.itemCycleVariant;

        this.actualRows = getActualRowsFromVariant(this.openingGuiDisplayVariant);
        this.inventorySize = this.actualRows * COLUMNS;
        // Example: variant 3 gives 3 rows and target row 1, so the reward slot is 1 * 9 + 4 = 13.
        this.finalRewardSlot = calculateFinalRewardSlot(this.openingGuiDisplayVariant, this.actualRows, COLUMNS);

        this.inventory = new SimpleContainer(this.inventorySize);
        this.possibleRewards = new ArrayList<>(bundleConfig.rewards);
        if (!this.possibleRewards.isEmpty()) {
            Collections.shuffle(this.possibleRewards);
        }

        this.onSessionEndCallback = onSessionEnd;
        this.paneAnimationStyle = AnimationType.fromString(bundleConfig.animationStyle);

        // Order matters: the interior list excludes the border and the reward slot, and the spiral
        // order is built from both finished lists.
        this.borderSlots = generateBorderSlots(this.actualRows, COLUMNS);
        this.innerRingSlots = generateInnerRingSlots(this.actualRows, COLUMNS, this.borderSlots, this.finalRewardSlot);
        this.spiralAnimationOrder = generateSpiralOrder(this.borderSlots, this.innerRingSlots);
        this.middleHorizontalLineSlots = generateMiddleHorizontalLineSlots(this.actualRows, COLUMNS, this.finalRewardSlot);
        this.middleStrip5Slots = generateMiddleStrip5Slots(this.actualRows, COLUMNS, this.finalRewardSlot);

        Cratebundles.LOGGER.debug("Initialized CrateOpeningSession: LayoutVariant={}, ItemVariant={}, ActualRows={}, InvSize={}, FinalSlot={}, PaneAnim={}, DefaultTicksPerItemChange={}",
                this.openingGuiDisplayVariant, this.itemCycleVariant, this.actualRows, this.inventorySize, this.finalRewardSlot, this.paneAnimationStyle.name(), TICKS_PER_ITEM_CHANGE);
    }

    /**
     * Pairs of variants share a height and differ only in the reward row chosen by
     * calculateFinalRewardSlot; unknown variants fall back to 3 rows with a warning.
     */
    private int getActualRowsFromVariant(int variant) {
        switch (variant) {
            case 0: return 1;
            case 1: case 2: return 2;
            case 3: return 3;
            case 4: case 5: return 4;
            case 6: return 5;
            case 7: case 8: return 6;
            default:
                Cratebundles.LOGGER.warn("Unknown openingGuiDisplayVariant: {}. Defaulting to 3 rows.", variant);
                return 3;
        }
    }

    /**
     * Chooses the reward row and places the slot in the middle column. Example: variant 8 has 6
     * rows and target row 3, giving 3 * 9 + 4 = 31. For unknown variants the row count is already
     * the 3-row default, so (3 - 1) / 2 = 1 and the slot is 13.
     */
    private int calculateFinalRewardSlot(int variant, int rows, int cols) {
        int targetRow;
        switch (variant) {
            case 0: targetRow = 0; break;
            case 1: targetRow = 0; break;
            case 2: targetRow = 1; break;
            case 3: targetRow = 1; break;
            case 4: targetRow = 1; break;
            case 5: targetRow = 2; break;
            case 6: targetRow = 2; break;
            case 7: targetRow = 2; break;
            case 8: targetRow = 3; break;
            default:
                Cratebundles.LOGGER.warn("Unknown openingGuiDisplayVariant: {}. Calculating default final slot.", variant);
                targetRow = (rows - 1) / 2;
                break;
        }
        return targetRow * cols + (cols / 2);
    }

    /**
     * Lists the outer ring clockwise: top row left to right, right column down, bottom row right
     * to left, left column up, with no corner repeated. For 3 rows this is 0-8, 17, 26-18, 9,
     * which is 20 slots. A single row yields only the top row, because the bottom loop is skipped
     * and the side loops have no rows to visit.
     */
    private List<Integer> generateBorderSlots(int rows, int cols) {
        List<Integer> slots = new ArrayList<>();
        if (rows <= 0 || cols <= 0) return Collections.unmodifiableList(slots);
        for (int c = 0; c < cols; c++) slots.add(c); // top
        for (int r = 1; r < rows - 1; r++) slots.add(r * cols + (cols - 1)); // right
        if (rows > 1) for (int c = cols - 1; c >= 0; c--) slots.add((rows - 1) * cols + c); // bottom
        if (cols > 1) for (int r = rows - 2; r >= 1; r--) slots.add(r * cols); // left
        return Collections.unmodifiableList(slots);
    }

    /**
     * Collects every non-edge slot except the reward slot. With 2 or fewer rows there is no
     * interior, so the list is empty; for 3 rows it is 10, 11, 12, 14, 15, 16, skipping reward
     * slot 13.
     */
    private List<Integer> generateInnerRingSlots(int rows, int cols, List<Integer> border, int finalSlot) {
        List<Integer> slots = new ArrayList<>();
        if (rows <= 2 || cols <= 2) return Collections.unmodifiableList(slots);
        for (int r = 1; r < rows - 1; r++) {
            for (int c = 1; c < cols - 1; c++) {
                int slot = r * cols + c;
                if (slot != finalSlot && !border.contains(slot)) slots.add(slot);
            }
        }
        Collections.sort(slots);
        return Collections.unmodifiableList(slots);
    }

    /**
     * Border in clockwise order followed by the interior; for 3 rows it has 26 entries. The reward
     * slot is absent, so indexOf returns -1 for it in the spiral styles.
     */
    private List<Integer> generateSpiralOrder(List<Integer> border, List<Integer> inner) {
        List<Integer> combined = new ArrayList<>(border);
        combined.addAll(inner);
        return Collections.unmodifiableList(combined);
    }

    /**
     * Returns the whole row that holds the reward slot.
     */
    private List<Integer> generateMiddleHorizontalLineSlots(int rows, int cols, int finalSlotIn1D) {
        List<Integer> slots = new ArrayList<>();
        if (rows <= 0 || cols <= 0) return Collections.unmodifiableList(slots);
        int middleRow = finalSlotIn1D / cols;
        for (int c = 0; c < cols; c++) slots.add(middleRow * cols + c);
        return Collections.unmodifiableList(slots);
    }

    /**
     * Five slots centred on the reward slot within its row. With the reward in column 4 of 9,
     * columns 2 to 6 fit directly, e.g. slots 11-15 for reward slot 13. The shifting branch slides
     * the window to keep it five wide when the centre sits near an edge, and a grid narrower than
     * 5 columns gets an empty list, which variant 6 treats as showing only the reward slot.
     */
    private List<Integer> generateMiddleStrip5Slots(int rows, int cols, int finalSlotIn1D) {
        List<Integer> slots = new ArrayList<>();
        if (rows <= 0 || cols < 5) return Collections.unmodifiableList(slots);
        int middleRow = finalSlotIn1D / cols;
        int centerCol = finalSlotIn1D % cols;
        int startCol = Math.max(0, centerCol - 2);
        int endCol = Math.min(cols - 1, centerCol + 2);
        if (endCol - startCol + 1 < 5) {
            if (startCol == 0) endCol = Math.min(cols - 1, startCol + 4);
            else if (endCol == cols - 1) startCol = Math.max(0, endCol - 4);
        }
        if (endCol - startCol + 1 < Math.min(5, cols)) return generateMiddleHorizontalLineSlots(rows, cols, finalSlotIn1D);
        for (int c = startCol; c <= endCol; c++) slots.add(middleRow * cols + c);
        return Collections.unmodifiableList(slots);
    }

    public UUID getPlayerId() { return player.getUUID(); }

    /**
     * The menu is opened before the reward is drawn; if no reward can be drawn, closeAndEndSession
     * either closes the crate screen or ends the session directly. actualRows is always 1-6, so
     * the GENERIC_9x3 default is only a fallback.
     */
    public void start() {
        // A missing displayName gives the title "Crate".
        Component displayName = Cratebundles.formatTextWithColorCodes(bundleConfig.displayName != null ? bundleConfig.displayName : "Crate", this.registryLookup);
        MenuType<?> screenHandlerType;
        switch (this.actualRows) {
            case 1: screenHandlerType = MenuType.GENERIC_9x1; break;
            case 2: screenHandlerType = MenuType.GENERIC_9x2; break;
            case 3: screenHandlerType = MenuType.GENERIC_9x3; break;
            case 4: screenHandlerType = MenuType.GENERIC_9x4; break;
            case 5: screenHandlerType = MenuType.GENERIC_9x5; break;
            case 6: screenHandlerType = MenuType.GENERIC_9x6; break;
            default: screenHandlerType = MenuType.GENERIC_9x3; break;
        }

        // The handler gets the same SimpleContainer this session writes to, plus a reference to
        // the session itself.
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, p) ->
                new CrateScreenHandler(syncId, playerInventory, inventory, this, screenHandlerType, actualRows), displayName));

        // A null result means the bundle has no rewards or none pass isValid.
        this.finalRewardConfig = selectWeightedRewardInternal();
        if (this.finalRewardConfig == null) {
            Cratebundles.LOGGER.error("Could not select a final reward for {} in bundle {}", player.getName().getString(), bundleTypeKey);
            player.sendSystemMessage(Cratebundles.formatConfigurableMessage(ConfigManager.getMessagesConfig().errorCouldNotDetermineRewardForCrate, this.registryLookup));
            closeAndEndSession();
            return;
        }
        this.itemCycleSubTick = 0;
        // Seeds the display with the first shuffled entry until the first change tick at tick 7.
        if (!possibleRewards.isEmpty()) {
            this.currentDisplayCycleRewardConfig = possibleRewards.get(0);
        } else {
            this.currentDisplayCycleRewardConfig = null;
        }
    }

    /**
     * Must be called once per server tick after start(). The end check runs before the counters
     * move, so once the reward is granted the session is closed on the first call after
     * ticksElapsed passes 140. Panes are painted before items each tick, so rolling icons
     * overwrite panes and the pane pass then leaves those slots alone.
     */
    public void tick() {
        if (sessionEnded || (rewardGiven && ticksElapsed > ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS + 20)) {
            if (!sessionEnded) closeAndEndSession();
            return;
        }
        ticksElapsed++;
        generalAnimCounter++;
        if (!AnimationType.getColoredPanes().isEmpty()) {
            // Example: at tick 13, 13 * 4.0 / 24 = 2.17, truncated to 2 before the modulus.
            this.colorCycleIndex = (int) (generalAnimCounter * PANE_ANIM_SPEED_MULTIPLIER / 24.0) % AnimationType.getColoredPanes().size();
        }

        updateAnimatedPanes(ticksElapsed);

        if (ticksElapsed < ROLLING_DURATION_TICKS) {
            applyItemCycleVariant(ticksElapsed, TICKS_PER_ITEM_CHANGE);
            // Clicks on every step change (ticks 7, 14, ... 77) with a pitch between 1.0 and 1.5.
            if (ticksElapsed % TICKS_PER_ITEM_CHANGE == 0 && !possibleRewards.isEmpty()) {
                player.playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.5f, 1.0f + random.nextFloat() * 0.5f);
            }
        } else if (ticksElapsed == ROLLING_DURATION_TICKS) {
            if (finalRewardConfig != null) {
                for (int i = 0; i < inventorySize; i++) { if (i != finalRewardSlot) inventory.setItem(i, ItemStack.EMPTY); }
                ItemStack finalStack = Cratebundles.createDisplayStackForRule(finalRewardConfig, this.registryLookup);
                inventory.setItem(finalRewardSlot, finalStack);
                player.playSound(SoundEvents.PLAYER_LEVELUP, 0.8f, 1.0f);
                Cratebundles.LOGGER.info("Rolling finished for {}. Displaying final reward: {}", player.getName().getString(), finalRewardConfig.displayName != null ? finalRewardConfig.displayName : finalRewardConfig.item != null ? finalRewardConfig.item : finalRewardConfig.command);
            }
        } else if (ticksElapsed > ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS) {
            // Reached on every tick past 120, but rewardGiven limits the grant to the first one,
            // and giveFinalReward returns early when no reward was drawn.
            if (!rewardGiven) giveFinalReward();
            // Closes only from tick 131, so the screen stays open for 10 ticks after the grant.
            if (player.containerMenu instanceof CrateScreenHandler && ticksElapsed > ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS + 10 && !sessionEnded) {
                player.closeContainer();
            }
        }
    }

    /**
     * Writes the rolling icons for the configured item variant. The current entry is
     * possibleRewards[(tick / step) mod size], and most variants offset that index per slot so
     * neighbouring slots show consecutive entries. Example with 7-tick steps and 5 rewards: ticks
     * 7-13 use base 1, and ticks 35-41 use 5 mod 5 = 0. Icons written here are non-pane items, so
     * the pane pass skips them until the next change tick clears them.
     */
    private void applyItemCycleVariant(int currentTickGlobal, int effectiveTicksPerChange) {
        // Every modulo below divides by possibleRewards.size() and relies on this early return for
        // an empty list.
        if (possibleRewards.isEmpty()) {
            ItemStack noRewardsStack = new ItemStack(Items.BARRIER);
            noRewardsStack.set(DataComponents.CUSTOM_NAME, Component.literal("No Rewards Configured"));
            inventory.setItem(finalRewardSlot, noRewardsStack);
            return;
        }

        // On a change tick the sub-tick resets and the next entry is picked; between change ticks
        // the same icons are rewritten unchanged.
        if (currentTickGlobal % effectiveTicksPerChange == 0) {
            itemCycleSubTick = 0;
            currentDisplayCycleRewardConfig = possibleRewards.get((currentTickGlobal / effectiveTicksPerChange) % possibleRewards.size());
        } else {
            itemCycleSubTick++;
        }

        RewardConfig baseReward = (currentDisplayCycleRewardConfig != null) ? currentDisplayCycleRewardConfig : possibleRewards.get(0);
        ItemStack baseDisplayStack = Cratebundles.createDisplayStackForRule(baseReward, this.registryLookup);

        // Clearing only on change ticks keeps icons in place between steps; on a change tick the
        // old icons are removed just before the new ones are written.
        if (itemCycleSubTick == 0) {
            clearSlotsForItemVariant(this.itemCycleVariant);
        }

        // Steps completed so far: 0 for ticks 1-6, 1 for ticks 7-13, and so on.
        int itemScrollIndexBase = (currentTickGlobal / effectiveTicksPerChange);

        switch (this.itemCycleVariant) {
            case 0:
                // Only the reward slot rolls; the rest of the grid is left to the panes.
                inventory.setItem(finalRewardSlot, baseDisplayStack.copy());
                break;
            case 1:
                // A single-row layout scrolls its only row. Otherwise the top row scrolls one way
                // and the bottom row the other: with base 2 and 5 rewards the top row shows 2, 3,
                // 4, 0, 1, ... and the bottom row shows (2 - c + 9 + 5) mod 5 = 1, 0, 4, 3, 2, ...
                // Adding COLUMNS keeps base - c non-negative for c up to 8. The reward slot is
                // written only if it lies in one of these rows.
                if (actualRows == 1) {
                    int scrollRowSingle = finalRewardSlot / COLUMNS;
                    for (int c = 0; c < COLUMNS; c++) {
                        int slotIndex = scrollRowSingle * COLUMNS + c;
                        int rewardListIndex = (itemScrollIndexBase + c + possibleRewards.size()) % possibleRewards.size();
                        inventory.setItem(slotIndex, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex), this.registryLookup));
                    }
                } else {
                    int rowTop = 0; int rowBottom = actualRows - 1;
                    for (int c = 0; c < COLUMNS; c++) {
                        int rewardListIndexTop = (itemScrollIndexBase + c + possibleRewards.size()) % possibleRewards.size();
                        inventory.setItem(rowTop * COLUMNS + c, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndexTop), this.registryLookup));
                        int rewardListIndexBottom = (itemScrollIndexBase - c + COLUMNS + possibleRewards.size()) % possibleRewards.size();
                        inventory.setItem(rowBottom * COLUMNS + c, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndexBottom), this.registryLookup));
                    }
                }
                break;
            // Lights one anti-diagonal (equal r + c) per step plus the two behind it, wrapping
            // over rows + 8 diagonals. For 3 rows there are 11, so at base 12 the lead diagonal is
            // 1 and diagonals 0 and 10 trail. Lead cells show entry base + r, trailing cells base
            // + r - 1, and the reward slot always shows the current entry.
            case 2:
                int totalDiagonals = actualRows + COLUMNS - 1;
                int currentDiagonal = itemScrollIndexBase % totalDiagonals;
                for (int r = 0; r < actualRows; r++) {
                    for (int c = 0; c < COLUMNS; c++) {
                        int slot = r * COLUMNS + c;
                        if ((r + c) == currentDiagonal) {
                            int rewardIndex = (itemScrollIndexBase + r) % possibleRewards.size();
                            inventory.setItem(slot, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardIndex), this.registryLookup));
                        } else if ((r + c) == (currentDiagonal - 1 + totalDiagonals) % totalDiagonals || (r + c) == (currentDiagonal - 2 + totalDiagonals) % totalDiagonals) {
                            int rewardIndex = (itemScrollIndexBase + r - 1 + possibleRewards.size()) % possibleRewards.size();
                            inventory.setItem(slot, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardIndex), this.registryLookup));
                        }
                    }
                }
                inventory.setItem(finalRewardSlot, baseDisplayStack.copy());
                break;
            case 3: // Random item flashes
                if (itemCycleSubTick == 0) { // Only re-flash at the start of each full reward cycle
                    // Clear previously flashed slots (if not the final reward one)
                    for (Integer slotToClear : currentlyFlashedSlots) {
                        if (slotToClear != finalRewardSlot) {
                            inventory.setItem(slotToClear, ItemStack.EMPTY);
                        }
                    }
                    currentlyFlashedSlots.clear();

                    // The candidates are reshuffled on each change tick, so the flashed slots jump
                    // to a new random set every 7 ticks.
                    List<Integer> availableSlots = new ArrayList<>();
                    for (int i = 0; i < inventorySize; i++) {
                        if (i != finalRewardSlot) { // Don't flash on the final reward slot
                            availableSlots.add(i);
                        }
                    }
                    Collections.shuffle(availableSlots);

                    // Flashes as many slots as there are rows, e.g. 3 for a 3-row grid; a 1-row
                    // grid has 8 candidates and flashes 1.
                    int numToFlash = Math.min(availableSlots.size(), Math.max(1, actualRows)); // Flash a few items, at least 1

                    for (int i = 0; i < numToFlash; i++) {
                        if (i < possibleRewards.size()) { // Ensure we have a reward to show
                            int slotToFlash = availableSlots.get(i);
                            int rewardIndex = (itemScrollIndexBase + i) % possibleRewards.size(); // Cycle rewards a bit
                            inventory.setItem(slotToFlash, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardIndex), this.registryLookup));
                            currentlyFlashedSlots.add(slotToFlash);
                        }
                    }
                }
                inventory.setItem(finalRewardSlot, baseDisplayStack.copy()); // Always show current item in final slot too
                break;
            // The whole reward row scrolls by one entry per step; the reward slot itself, column
            // 4, shows entry base + 4 rather than the current display entry.
            case 4:
                int scrollRow4 = finalRewardSlot / COLUMNS;
                for (int c = 0; c < COLUMNS; c++) {
                    int slotIndex = scrollRow4 * COLUMNS + c;
                    int rewardListIndex = (itemScrollIndexBase + c + possibleRewards.size()) % possibleRewards.size();
                    inventory.setItem(slotIndex, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex), this.registryLookup));
                }
                break;
            // The same scroll runs down the reward column, one entry per row.
            case 5:
                int scrollCol5 = finalRewardSlot % COLUMNS;
                for (int r = 0; r < actualRows; r++) {
                    int slotIndex = r * COLUMNS + scrollCol5;
                    int rewardListIndex = (itemScrollIndexBase + r + possibleRewards.size()) % possibleRewards.size();
                    inventory.setItem(slotIndex, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex), this.registryLookup));
                }
                break;
            // Scrolls only the five-slot strip; the reward slot is its middle and shows entry base
            // + 2.
            case 6:
                if (!middleStrip5Slots.isEmpty()) {
                    for (int i = 0; i < middleStrip5Slots.size(); i++) {
                        int slotIndex = middleStrip5Slots.get(i);
                        int rewardListIndex = (itemScrollIndexBase + i + possibleRewards.size()) % possibleRewards.size();
                        inventory.setItem(slotIndex, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex), this.registryLookup));
                    }
                } else {
                    inventory.setItem(finalRewardSlot, baseDisplayStack.copy());
                }
                break;
            // Splits each column between the reward row and the row after it, wrapping to row 0
            // from the last row; for layout variant 2 (2 rows, reward row 1) the partner is row 0.
            // A column is lit in the reward row when (c + base / 2) is even and in the partner row
            // otherwise, and the other cell is emptied. base / 2 makes the pattern flip every
            // second step, i.e. every 14 ticks.
            case 7:
                if (actualRows >= 2) {
                    int row1 = finalRewardSlot / COLUMNS;
                    int row2 = (row1 + 1) % actualRows;
                    if (row1 == row2 && actualRows > 1) row2 = (row1 > 0) ? row1 -1 : 1;

                    for (int c = 0; c < COLUMNS; c++) {
                        int rewardListIndex1 = (itemScrollIndexBase + c + possibleRewards.size()) % possibleRewards.size();
                        int rewardListIndex2 = (itemScrollIndexBase + c + 1 + possibleRewards.size()) % possibleRewards.size();

                        if ((c + (itemScrollIndexBase / 2)) % 2 == 0) {
                            inventory.setItem(row1 * COLUMNS + c, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex1), this.registryLookup));
                            if(actualRows > 1) inventory.setItem(row2 * COLUMNS + c, ItemStack.EMPTY);
                        } else {
                            if(actualRows > 1) inventory.setItem(row2 * COLUMNS + c, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex2), this.registryLookup));
                            inventory.setItem(row1 * COLUMNS + c, ItemStack.EMPTY);
                        }
                    }
                } else {
                    // With one row the pattern falls back to the full-row scroll of variant 4.
                    int row = finalRewardSlot / COLUMNS;
                    for (int c = 0; c < COLUMNS; c++) {
                        int slotIndex = row * COLUMNS + c;
                        int rewardListIndex = (itemScrollIndexBase + c + possibleRewards.size()) % possibleRewards.size();
                        inventory.setItem(slotIndex, Cratebundles.createDisplayStackForRule(possibleRewards.get(rewardListIndex), this.registryLookup));
                    }
                }
                break;
            // Variant 8 and unknown values show only the reward slot, and clearSlotsForItemVariant
            // clears nothing for them.
            default:
                inventory.setItem(finalRewardSlot, baseDisplayStack.copy());
                break;
        }
    }

    /**
     * Empties the slots each variant's pattern uses, the whole grid for variants 2 and 3, always
     * sparing the reward slot. This is needed because the pane pass never overwrites a non-pane
     * item during the roll, so icons from the last step would otherwise stay behind when the
     * pattern moves. Variants 0 and 8 only use the reward slot, which is rewritten every tick, so
     * nothing is cleared for them.
     */
    private void clearSlotsForItemVariant(int variant) {
        switch (variant) {
            case 1:
                if (actualRows == 1) { int r = finalRewardSlot / COLUMNS; for(int c=0; c<COLUMNS; c++) inventory.setItem(r*COLUMNS+c, ItemStack.EMPTY); }
                else { int rT=0,rB=actualRows-1; for(int c=0; c<COLUMNS; c++){ inventory.setItem(rT*COLUMNS+c, ItemStack.EMPTY); if(actualRows > 1) inventory.setItem(rB*COLUMNS+c, ItemStack.EMPTY); } }
                break;
            case 2: case 3:
                for (int i = 0; i < inventorySize; i++) { if (i != finalRewardSlot) inventory.setItem(i, ItemStack.EMPTY); }
                if (variant == 3) currentlyFlashedSlots.clear();
                break;
            case 4:
                int r4 = finalRewardSlot / COLUMNS;
                for(int c=0; c<COLUMNS; c++) inventory.setItem(r4*COLUMNS+c, ItemStack.EMPTY);
                break;
            case 5:
                int c5 = finalRewardSlot % COLUMNS;
                for(int r=0; r<actualRows; r++) inventory.setItem(r*COLUMNS+c5, ItemStack.EMPTY);
                break;
            case 6:
                if (!middleStrip5Slots.isEmpty()) {
                    for (int slotIndex : middleStrip5Slots) {
                        inventory.setItem(slotIndex, ItemStack.EMPTY);
                    }
                }
                break;
            case 7:
                if (actualRows >= 2) { int r1 = finalRewardSlot / COLUMNS; int r2 = (r1 + 1) % actualRows; if (r1 == r2 && actualRows > 1) r2 = (r1 > 0) ? r1 -1 : 1; for (int c = 0; c < COLUMNS; c++) { inventory.setItem(r1 * COLUMNS + c, ItemStack.EMPTY); if(actualRows > 1) inventory.setItem(r2 * COLUMNS + c, ItemStack.EMPTY); } }
                else { int r = finalRewardSlot / COLUMNS; for (int c = 0; c < COLUMNS; c++) inventory.setItem(r * COLUMNS + c, ItemStack.EMPTY); }
                break;
            case 0: case 8: default: break;
        }
    }


    /**
     * Repaints background panes according to paneAnimationStyle. During the hold (ticks 81-120) it
     * paints once at tick 81 and then returns, so the revealed reward sits on a still background.
     * During the roll it skips slots that hold reward icons; from tick 121 it animates every slot
     * except the reward slot.
     */
    private void updateAnimatedPanes(int currentTick) {
        if (ticksElapsed > ROLLING_DURATION_TICKS && ticksElapsed <= ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS) {
            if (currentTick == ROLLING_DURATION_TICKS + 1) {
                for (int i = 0; i < inventorySize; i++) {
                    if (i != finalRewardSlot) {
                        // These four style groups keep black panes around the reward during the
                        // hold; every other style leaves those slots empty.
                        boolean isSimpleBackgroundStyle = paneAnimationStyle == AnimationType.DEFAULT ||
                                paneAnimationStyle == AnimationType.BORDER_CHASE ||
                                paneAnimationStyle == AnimationType.INVERTED_BORDER_CHASE ||
                                paneAnimationStyle.isFormerScrollingType();
                        inventory.setItem(i, isSimpleBackgroundStyle ? new ItemStack(Items.BLACK_STAINED_GLASS_PANE) : ItemStack.EMPTY);
                    }
                }
            }
            return;
        }

        // Equals 4 * ticksElapsed, because generalAnimCounter tracks ticksElapsed; the styles
        // below divide it by their own speeds.
        int effectivePaneAnimCounter = (int)(generalAnimCounter * PANE_ANIM_SPEED_MULTIPLIER);

        for (int i = 0; i < inventorySize; i++) {
            boolean isSlotUsedByItemDisplay = false;
            // A slot counts as a rolling icon if it is non-empty and not a stained glass pane;
            // once the roll ends no slot is protected this way.
            if (ticksElapsed < ROLLING_DURATION_TICKS) {
                ItemStack currentStackInSlot = inventory.getItem(i);
                if (!currentStackInSlot.isEmpty() && !AnimationType.isStainedGlassPane(currentStackInSlot.getItem())) {
                    isSlotUsedByItemDisplay = true;
                }
            }

            if (isSlotUsedByItemDisplay && ticksElapsed < ROLLING_DURATION_TICKS) {
                // Skip pane animation for this slot if it's actively showing a rolling item
            } else {
                ItemStack paneStack = ItemStack.EMPTY;
                int baseSpeed = 5;
                // This evaluates to (int)(5 / 4.0) = 1; only BLUE_SWEEP reassigns it and reads it.
                int speed = Math.max(1, (int)(baseSpeed / PANE_ANIM_SPEED_MULTIPLIER) );

                switch (paneAnimationStyle) {
                    case DEFAULT: paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE); break;
                    // Per slot per tick, a sparkle comes with probability max(1, (rows + 1) * 4 /
                    // 1.5) percent, e.g. 10% for 3 rows, and a black result is swapped for a
                    // coloured pane from index 1 upward. Otherwise a second 5% roll darkens the
                    // slot, and the rest keep the pane they hold, with non-pane contents turning
                    // empty.
                    case AMBIENT_SPARKLE:
                        int sparkleChance = 2 + (actualRows - 1);
                        if (random.nextInt(100) < Math.max(1, (int)(sparkleChance * PANE_ANIM_SPEED_MULTIPLIER / 1.5))) {
                            paneStack = AnimationType.getRandomPane();
                            if (paneStack.is(Items.BLACK_STAINED_GLASS_PANE) && !AnimationType.getColoredPanes().isEmpty()) paneStack = AnimationType.getColoredPanes().get(random.nextInt(AnimationType.getColoredPanes().size()-1) + 1);
                        } else if (random.nextInt(100) < 5) {
                            paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else {
                            paneStack = inventory.getItem(i);
                            if (!AnimationType.isStainedGlassPane(paneStack.getItem())) paneStack = ItemStack.EMPTY;
                        }
                        break;
                    // The pulse speed is 2 for up to 2 rows and 1 from 3 rows on. With speed 1 and
                    // 3 rows the lit row is 4t mod 3, i.e. rows 1, 2, 0 at ticks 1, 2, 3.
                    case ROW_PULSE:
                        int pulseRowSpeed = Math.max(1, (int)(2 / Math.max(1.0, actualRows / 2.0) ));
                        int pulseRow = (effectivePaneAnimCounter / pulseRowSpeed) % actualRows;
                        if (i / COLUMNS == pulseRow) paneStack = AnimationType.getColoredPanes().isEmpty() ? new ItemStack(Items.WHITE_STAINED_GLASS_PANE) : AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                        else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // The colour follows the slot index, wrapping across row ends, plus 4t / 5,
                    // which is 0, 1, 2, 3, 4, 4 for t = 1-6, so the band shifts one colour on most
                    // ticks.
                    case RAINBOW_WAVE:
                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            int colorIndex = (i + effectivePaneAnimCounter / 5) % AnimationType.getColoredPanes().size();
                            paneStack = AnimationType.getColoredPanes().get(colorIndex).copy();
                        } else paneStack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                        break;
                    // The head is border entry 4t mod size, so it jumps four positions per tick,
                    // and the entry just behind it takes the previous colour when at least two
                    // colours exist. For 3 rows (20 border slots) at tick 3 the head is entry 12,
                    // slot 24, with entry 11, slot 25, trailing. Interior slots stay black.
                    case BORDER_CHASE:
                        if (borderSlots.contains(i)) {
                            if (!borderSlots.isEmpty()) {
                                int chaseSpeed = 1;
                                int currentChaseIndex = (effectivePaneAnimCounter / chaseSpeed) % borderSlots.size();
                                if (i == borderSlots.get(currentChaseIndex)) paneStack = AnimationType.getColoredPanes().isEmpty() ? new ItemStack(Items.WHITE_STAINED_GLASS_PANE) : AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                                else {
                                    int trailIndex = (currentChaseIndex -1 + borderSlots.size()) % borderSlots.size();
                                    if (i == borderSlots.get(trailIndex) && !AnimationType.getColoredPanes().isEmpty() && AnimationType.getColoredPanes().size() >1) {
                                        int trailColor = (colorCycleIndex-1 + AnimationType.getColoredPanes().size()) % AnimationType.getColoredPanes().size();
                                        paneStack = AnimationType.getColoredPanes().get(trailColor).copy();
                                    } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                                }
                            } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // Slots light up in spiral order up to fill index 4t / speed, clamped to the
                    // last entry. For 3 rows, 26 / 6 = 4 and 4 / 4.0 = 1, so by tick 7 the index
                    // is 28, clamped to 25, and the whole list stays lit. Colours step every two
                    // list positions, offset by colorCycleIndex; slots outside the list get black.
                    case SPIRAL_IN:
                        if (!spiralAnimationOrder.isEmpty()) {
                            int baseSpiralSpeed = Math.max(1, spiralAnimationOrder.size() / Math.max(1, actualRows * 2));
                            int spiralSpeed = Math.max(1, (int)(baseSpiralSpeed / PANE_ANIM_SPEED_MULTIPLIER));
                            int currentSpiralFillIndex = (effectivePaneAnimCounter / spiralSpeed) ;
                            if (currentSpiralFillIndex >= spiralAnimationOrder.size()) currentSpiralFillIndex = spiralAnimationOrder.size() -1;
                            int itemSlotInSpiral = spiralAnimationOrder.indexOf(i);
                            if (itemSlotInSpiral != -1 && itemSlotInSpiral <= currentSpiralFillIndex) paneStack = AnimationType.getColoredPanes().isEmpty() ? new ItemStack(Items.GRAY_STAINED_GLASS_PANE) : AnimationType.getColoredPanes().get((itemSlotInSpiral / 2 + colorCycleIndex) % AnimationType.getColoredPanes().size()).copy();
                            else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // Mirror of SPIRAL_IN: positions are lit from the end of the list backwards,
                    // so the interior fills first and then the border in reverse, with colours
                    // counted from the end.
                    case SPIRAL_OUT:
                        if (!spiralAnimationOrder.isEmpty()) {
                            int baseSpiralSpeed = Math.max(1, spiralAnimationOrder.size() / Math.max(1, actualRows * 2));
                            int spiralSpeed = Math.max(1, (int)(baseSpiralSpeed / PANE_ANIM_SPEED_MULTIPLIER));
                            int currentSpiralClearIndex = (effectivePaneAnimCounter / spiralSpeed) ;
                            if (currentSpiralClearIndex >= spiralAnimationOrder.size()) currentSpiralClearIndex = spiralAnimationOrder.size()-1;
                            int itemSlotInSpiral = spiralAnimationOrder.indexOf(i);
                            if (itemSlotInSpiral != -1 && itemSlotInSpiral >= spiralAnimationOrder.size() - 1 - currentSpiralClearIndex) paneStack = AnimationType.getColoredPanes().isEmpty() ? new ItemStack(Items.GRAY_STAINED_GLASS_PANE) : AnimationType.getColoredPanes().get(((spiralAnimationOrder.size() - 1 - itemSlotInSpiral) / 2 + colorCycleIndex) % AnimationType.getColoredPanes().size()).copy();
                            else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // The multiplier exceeds 2, so flashInterval is (int)(2 / 2.0) = 1 and every
                    // slot takes a fresh random pane each tick.
                    case RANDOM_FLASH:
                        int flashInterval = Math.max(1, (int)(2 / (PANE_ANIM_SPEED_MULTIPLIER > 2 ? 2.0 : 1.0) ));
                        if (effectivePaneAnimCounter % flashInterval == 0) paneStack = AnimationType.getRandomPane();
                        else {
                            ItemStack currentPaneInSlot = inventory.getItem(i);
                            if (!currentPaneInSlot.isEmpty() && random.nextInt(2) != 0) paneStack = currentPaneInSlot.copy();
                            else paneStack = (random.nextInt(2) == 0) ? AnimationType.getRandomPane() : new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        }
                        break;
                    // Runs only with at least 8 coloured panes, otherwise plain blue is used, and
                    // cycles light blue, blue and cyan across the slots. For 27 slots, 27 / 6 = 4
                    // and 4 / 4.0 = 1, so the colour is (i + 4t) mod 3.
                    case BLUE_SWEEP:
                        if(!AnimationType.getColoredPanes().isEmpty() && AnimationType.getColoredPanes().size() >=8){
                            List<ItemStack> blueSweepPanes = Arrays.asList(AnimationType.getColoredPanes().get(AnimationType.LIGHT_BLUE_PANE_INDEX),AnimationType.getColoredPanes().get(AnimationType.BLUE_PANE_INDEX),AnimationType.getColoredPanes().get(AnimationType.CYAN_PANE_INDEX));
                            speed = Math.max(1, inventorySize / (blueSweepPanes.size() * 2));
                            speed = Math.max(1, (int)(speed / PANE_ANIM_SPEED_MULTIPLIER));
                            int colorIdx = (i + effectivePaneAnimCounter / speed) % blueSweepPanes.size();
                            paneStack = blueSweepPanes.get(colorIdx).copy();
                        } else paneStack = new ItemStack(Items.BLUE_STAINED_GLASS_PANE);
                        break;
                    // checkerSpeedCB is 8 / 4.0 = 2, and 4t / 2 is always even, so swapColorsCB is
                    // true every tick: even squares take colour colorCycleIndex and odd squares
                    // the next one, and the board changes as colorCycleIndex advances.
                    case CHECKERBOARD_FLASH:
                        int rowCB = i / COLUMNS; int colCB = i % COLUMNS; boolean isEvenSquareCB = (rowCB + colCB) % 2 == 0;
                        int baseCheckerSpeedCB = 8;
                        int checkerSpeedCB = Math.max(1, (int)(baseCheckerSpeedCB / PANE_ANIM_SPEED_MULTIPLIER));
                        boolean swapColorsCB = (effectivePaneAnimCounter / checkerSpeedCB) % 2 == 0;
                        if (AnimationType.getColoredPanes().size() >= 2) {
                            ItemStack color1 = AnimationType.getColoredPanes().get(colorCycleIndex % AnimationType.getColoredPanes().size());
                            ItemStack color2 = AnimationType.getColoredPanes().get((colorCycleIndex + 1) % AnimationType.getColoredPanes().size());
                            paneStack = (isEvenSquareCB == swapColorsCB) ? color1.copy() : color2.copy();
                        } else if (!AnimationType.getColoredPanes().isEmpty()) paneStack = AnimationType.getColoredPanes().get(0).copy();
                        else paneStack = new ItemStack(Items.WHITE_STAINED_GLASS_PANE);
                        break;
                    // Keyed on the column alone, so each column is one colour and the bands slide
                    // sideways.
                    case VERTICAL_RAINBOW_WAVE:
                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            int vColorIndex = (i % COLUMNS + effectivePaneAnimCounter / 5) % AnimationType.getColoredPanes().size();
                            paneStack = AnimationType.getColoredPanes().get(vColorIndex).copy();
                        } else paneStack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                        break;
                    // Row + column + t (4t / 4), so diagonal bands move one colour per tick.
                    case DIAGONAL_RAINBOW:
                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            int diagIndex = (i / COLUMNS + i % COLUMNS + effectivePaneAnimCounter / 4) % AnimationType.getColoredPanes().size();
                            paneStack = AnimationType.getColoredPanes().get(diagIndex).copy();
                        } else paneStack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                        break;
                    // fadeSpeed is 36 / 4.0 = 9, so the whole grid shares colour (4t / 9) mod
                    // size, which changes every 2 or 3 ticks.
                    case FADE_CYCLE:
                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            int baseFadeSpeed = 36;
                            int fadeSpeed = Math.max(1, (int)(baseFadeSpeed / PANE_ANIM_SPEED_MULTIPLIER));
                            int fadeColor = (effectivePaneAnimCounter / fadeSpeed) % AnimationType.getColoredPanes().size();
                            paneStack = AnimationType.getColoredPanes().get(fadeColor).copy();
                        } else paneStack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                        break;
                    // Lights the ring of slots at one Manhattan distance from the reward slot.
                    // pulseSpeedCP is 1 because 3 / 4.0 floors to 0, so the lit distance is 4t mod
                    // (maxDistance + 1). For 3 rows with the reward at row 1, column 4, the
                    // maximum is 1 + 4 = 5, and ticks 1, 2, 3 light distances 4, 2, 0.
                    case CENTER_PULSE:
                        int basePulseSpeedCP = 3;
                        int pulseSpeedCP = Math.max(1, (int)(basePulseSpeedCP / PANE_ANIM_SPEED_MULTIPLIER));
                        int centerRowVisualCP = finalRewardSlot / COLUMNS; int centerColVisualCP = finalRewardSlot % COLUMNS;
                        int currentSlotRowCP = i / COLUMNS; int currentSlotColCP = i % COLUMNS;
                        int manhattanDistanceCP = Math.abs(currentSlotRowCP - centerRowVisualCP) + Math.abs(currentSlotColCP - centerColVisualCP);
                        int pulseWaveCP = effectivePaneAnimCounter / pulseSpeedCP;
                        int maxDistRowCP = Math.max(centerRowVisualCP, actualRows - 1 - centerRowVisualCP);
                        int maxDistColCP = Math.max(centerColVisualCP, COLUMNS -1 - centerColVisualCP);
                        int maxManhattanDistanceCP = Math.max(1, maxDistRowCP + maxDistColCP);
                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            if (manhattanDistanceCP == (pulseWaveCP % (maxManhattanDistanceCP + 1))) {
                                paneStack = AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                            } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // animSpeedAC is 1 and phaseDurationAC is max(1, 9 / 2) = 4 for every layout,
                    // since rows never exceed 9, so the phase is (4t / 4) mod 2 = t mod 2. Even
                    // ticks light row 4t mod rows and odd ticks light column 4t mod 9: tick 3
                    // lights column 3, and tick 2 with 3 rows lights row 2.
                    case ALTERNATING_ROWS_COLUMNS:
                        int baseAnimSpeedAC = 4;
                        int animSpeedAC = Math.max(1, (int)(baseAnimSpeedAC / PANE_ANIM_SPEED_MULTIPLIER));

                        int phaseDurationAC = Math.max(1, (actualRows > COLUMNS ? actualRows : COLUMNS) / 2) * animSpeedAC;
                        if (phaseDurationAC == 0) phaseDurationAC = animSpeedAC;

                        if ((effectivePaneAnimCounter / phaseDurationAC) % 2 == 0) {
                            altRowColPhase = 0;
                            altRowColCurrentIndex = (effectivePaneAnimCounter / animSpeedAC) % actualRows;
                        } else {
                            altRowColPhase = 1;
                            altRowColCurrentIndex = (effectivePaneAnimCounter / animSpeedAC) % COLUMNS;
                        }

                        if (!AnimationType.getColoredPanes().isEmpty()) {
                            if (altRowColPhase == 0) {
                                if (i / COLUMNS == altRowColCurrentIndex) {
                                    paneStack = AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                                } else {
                                    paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                                }
                            } else {
                                if (i % COLUMNS == altRowColCurrentIndex) {
                                    paneStack = AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                                } else {
                                    paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                                }
                            }
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // Same chase as BORDER_CHASE but over the interior list, with unlit interior
                    // slots gray and everything else black; with 2 or fewer rows the list is empty
                    // and every slot is black.
                    case INVERTED_BORDER_CHASE:
                        if (innerRingSlots.contains(i)) {
                            if (!innerRingSlots.isEmpty()) {
                                int invChaseSpeed = 1;
                                int currentInvertedChaseIndex = (effectivePaneAnimCounter / invChaseSpeed) % innerRingSlots.size();
                                if (i == innerRingSlots.get(currentInvertedChaseIndex)) paneStack = AnimationType.getColoredPanes().isEmpty() ? new ItemStack(Items.WHITE_STAINED_GLASS_PANE) : AnimationType.getColoredPanes().get(colorCycleIndex).copy();
                                else {
                                    int trailInvertedIndex = (currentInvertedChaseIndex -1 + innerRingSlots.size()) % innerRingSlots.size();
                                    if (i == innerRingSlots.get(trailInvertedIndex) && !AnimationType.getColoredPanes().isEmpty() && AnimationType.getColoredPanes().size() >1) {
                                        int trailInvertedColor = (colorCycleIndex -1 + AnimationType.getColoredPanes().size()) % AnimationType.getColoredPanes().size();
                                        paneStack = AnimationType.getColoredPanes().get(trailInvertedColor).copy();
                                    } else paneStack = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                                }
                            } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        } else paneStack = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                        break;
                    // Any style without its own case here paints light gray.
                    default: paneStack = new ItemStack(Items.LIGHT_GRAY_STAINED_GLASS_PANE); break;
                }

                if ((!isSlotUsedByItemDisplay || ticksElapsed >= ROLLING_DURATION_TICKS) && !(ticksElapsed > ROLLING_DURATION_TICKS && i == finalRewardSlot)) {
                    // Only writes the slot when the stack differs, to avoid sending redundant slot
                    // updates to the client. Once the roll is over the chosen reward keeps its slot.
                    if (!inventory.getItem(i).is(paneStack.getItem()) || !ItemStack.matches(inventory.getItem(i), paneStack)) {
                        inventory.setItem(i, paneStack);
                    } else if (paneStack.isEmpty() && !inventory.getItem(i).isEmpty()) {
                        inventory.setItem(i, ItemStack.EMPTY);
                    }
                }
            }
        }
    }

    /**
     * True until the reward is granted or tick 120 passes, whichever comes first, so an early
     * grant by stopOpen also ends it.
     */
    public boolean isAnimationActive() {
        return !rewardGiven && ticksElapsed <= ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS;
    }

    /**
     * Weighted draw over the rewards that pass isValid: a number in [0, total) picks the first
     * reward whose running weight sum exceeds it. Example weights 5, 3, 2: the total is 10, and a
     * roll of 6 passes 5 and stops at 8, selecting the second. With non-negative weights a
     * zero-weight reward is never picked.
     */
    private RewardConfig selectWeightedRewardInternal() {
        if (bundleConfig.rewards == null || bundleConfig.rewards.isEmpty()) return null;
        List<RewardConfig> validRewards = bundleConfig.rewards.stream().filter(RewardConfig::isValid).collect(Collectors.toList());
        if (validRewards.isEmpty()) { Cratebundles.LOGGER.warn("No valid rewards found in bundle {} for player {}", bundleTypeKey, player.getName().getString()); return null; }
        int totalWeight = validRewards.stream().mapToInt(r -> r.weight).sum();
        if (totalWeight <= 0) { Cratebundles.LOGGER.warn("Total weight is non-positive for bundle {}. Defaulting to first valid reward.", bundleTypeKey); return validRewards.isEmpty() ? null : validRewards.get(0); }
        int randomNumber = random.nextInt(totalWeight);
        int currentWeight = 0;
        for (RewardConfig reward : validRewards) {
            currentWeight += reward.weight;
            if (randomNumber < currentWeight) return reward;
        }
        return validRewards.isEmpty() ? null : validRewards.get(validRewards.size() - 1);
    }

    /**
     * Grants at most once, guarded by rewardGiven, which is set right after the grant. When the
     * bundle has a broadcast template, %player% and %reward% are replaced and the result goes to
     * every online player's chat.
     */
    private void giveFinalReward() {
        if (finalRewardConfig == null || rewardGiven) return;
        Cratebundles.giveRewardToPlayer(player, finalRewardConfig);
        rewardGiven = true;
        Cratebundles.LOGGER.info("Final reward given to {}: {}", player.getName().getString(), finalRewardConfig.displayName != null ? finalRewardConfig.displayName : finalRewardConfig.item != null ? finalRewardConfig.item : finalRewardConfig.command);
        if (bundleConfig.broadcastMessage != null && !bundleConfig.broadcastMessage.isEmpty()) {
            String broadcastMsg = bundleConfig.broadcastMessage.replace("%player%", player.getName().getString());
            String rewardDisplayName = finalRewardConfig.displayName;
            // Without a display name the reward is described by its type: an item's hover name, a
            // command's preview text, or a fixed phrase for kits and other types.
            if (rewardDisplayName == null || rewardDisplayName.isBlank()) {
                if ("ITEM".equalsIgnoreCase(finalRewardConfig.type) && finalRewardConfig.item != null) {
                    // An unparseable id, or one that resolves to air, falls back to "an item".
                    Identifier id = Identifier.tryParse(finalRewardConfig.item);
                    if (id != null) {
                        Item item = BuiltInRegistries.ITEM.getValue(id);
                        rewardDisplayName = item != Items.AIR ? new ItemStack(item).getHoverName().getString() : "an item";
                    } else rewardDisplayName = "an item";
                } else if ("COMMAND".equalsIgnoreCase(finalRewardConfig.type)) rewardDisplayName = finalRewardConfig.commandPreviewText != null ? finalRewardConfig.commandPreviewText : "a command reward";
                else if ("MULTI".equalsIgnoreCase(finalRewardConfig.type)) rewardDisplayName = "a kit";
                else rewardDisplayName = "a special reward";
            }
            // The name becomes a Component and is flattened back with getString, which keeps its
            // text but not its styling, before the whole message is formatted again.
            rewardDisplayName = (rewardDisplayName != null) ? Cratebundles.formatTextWithColorCodes(rewardDisplayName, player.level().registryAccess()).getString() : "a reward";
            broadcastMsg = broadcastMsg.replace("%reward%", rewardDisplayName);
            MinecraftServer server = player.level().getServer();
            // The broadcast is skipped when the level reports no server.
            if (server != null) server.getPlayerList().broadcastSystemMessage(Cratebundles.formatTextWithColorCodes(broadcastMsg, player.level().registryAccess()), false);
        }
    }

    /**
     * Ends the session once: later calls return at once because sessionEnded is set before
     * anything else. A session closed before tick 121 still grants its drawn reward here, and only
     * then does the end callback receive this session.
     */
    public void stopOpen() {
        if (sessionEnded) return;
        sessionEnded = true;
        if (!rewardGiven && finalRewardConfig != null) giveFinalReward();
        onSessionEndCallback.accept(this);
        Cratebundles.LOGGER.info("Crate session onClose called and processed for {}", player.getName().getString());
    }

    /**
     * With the crate screen open this only closes the container and leaves sessionEnded unchanged;
     * otherwise it ends the session directly through stopOpen.
     */
    private void closeAndEndSession() {
        if (sessionEnded) return;
        if (player.containerMenu != player.inventoryMenu && player.containerMenu instanceof CrateScreenHandler) {
            player.closeContainer();
        } else stopOpen();
    }

    /**
     * Mirrors the end condition at the top of tick(): true once ended, or once the reward is
     * granted and more than 140 ticks have passed.
     */
    public boolean isFinished() { return sessionEnded || (rewardGiven && ticksElapsed > (ROLLING_DURATION_TICKS + POST_ROLL_DISPLAY_TICKS + 20)); }
    public boolean isRewardGivenMarked() { return this.rewardGiven; }
    public AnimationType getPaneAnimationStyle() { return paneAnimationStyle; }
}
