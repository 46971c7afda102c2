/*
 * Plays whole crate openings on a TestServer. A bundle is given and used, the server is ticked
 * through the roll, and the chat, sound, menu, drop and inventory output is checked. Extra bundle
 * types are appended to the config as YAML and loaded with /bundle reload. Several tests fill the
 * 36-slot inventory with exact dirt counts, so a reward has to split, drop or become a Kit Redeem
 * Chest. The current server is kept in a field so an after-each hook can close whatever menu a
 * test left open.
 */
package me.andy.cratebundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CrateUseTest {
    /**
     * Each extra type isolates one case: player and server commands with placeholders, a 150-item
     * stack, kits needing one or two slots, an empty reward list and an item with an NBT string.
     * In the sword's nbt, doubled single quotes are YAML's escape for one quote inside a
     * single-quoted scalar.
     */
    private static final String EXTRA = """
              cmd_bundle:
                displayName: '&cCommand Bundle'
                broadcastMessage: '%player% got %reward% from a command bundle'
                rewards:
                - type: COMMAND
                  command: say hello %player%
                  commandPreviewText: '&aHello'
              server_bundle:
                rewards:
                - type: COMMAND
                  command: say hi %player%
                  runByServer: true
              stone_bundle:
                rewards:
                - type: ITEM
                  item: minecraft:stone
                  count: 150
              kit_bundle:
                rewards:
                - type: MULTI
                  displayName: Big Kit
                  displayIconItemId: minecraft:chest
                  subRewards:
                  - type: ITEM
                    item: minecraft:stone
                    count: 100
              food_bundle:
                rewards:
                - type: MULTI
                  displayName: Food Kit
                  displayIconItemId: minecraft:chest
                  subRewards:
                  - type: ITEM
                    item: minecraft:bread
                    count: 8
                    displayName: Fresh Bread
                  - type: ITEM
                    item: minecraft:apple
              empty_bundle:
                displayName: Empty
                rewards: []
              sword_bundle:
                rewards:
                - type: ITEM
                  item: minecraft:diamond_sword
                  nbt: '{Enchantments:{"minecraft:sharpness":5},CustomLore:[''{"text":"Sharp","color":"orange"}'']}'
            """;

    /** Kits three deep: another test turns every MULTI in the config into an ITEM, so these stay apart. */
    private static final String DEEP = """
              deep_bundle:
                rewards:
                - type: MULTI
                  displayIconItemId: minecraft:chest
                  displayName: Big Kit
                  subRewards:
                  - type: MULTI
                    displayIconItemId: minecraft:chest
                    subRewards:
                    - type: MULTI
                      displayIconItemId: minecraft:chest
                      displayName: Inner Kit
                      subRewards:
                      - type: ITEM
                        item: minecraft:stone
                        count: 100
            """;

    /** The server of the running test. */
    private TestServer s;

    /** Sessions are kept per player across servers: one a failed test left open would refuse the next test's use. */
    @AfterEach
    void closeTheMenu() {
        // s is still null when a test failed before building its server, and then there is nothing
        // to close.
        if (s != null) {
            s.run("close");
        }
    }

    /** A server whose config has the default bundle types plus {@code yaml} (entries under bundleTypes). */
    private static TestServer withBundles(String yaml) throws Exception {
        TestServer server = new TestServer(4);
        Files.writeString(server.bundleConfig(), Files.readString(server.bundleConfig()) + "\n" + yaml);
        // Fails right away if the appended YAML breaks the reload, rather than letting a later
        // give report an unknown type.
        assertTrue(server.run("/bundle reload").contains("reloaded successfully"));
        return server;
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "missing <" + part + "> in:\n" + out);
        }
    }

    @Test
    void useOpensTheCrateRollsThenGivesTheRewardAndCloses() throws Exception {
        s = new TestServer(4);
        s.run("/bundle give Steve rare_bundle");
        // The used bundle is consumed: no purple bundle is left in the inventory.
        String open = s.run("use", "inv");
        assertHas(open, "[stat] minecraft.used:minecraft:purple_bundle", "[menu opened] Rare Bundle (generic_9x3)", "[use] SUCCESS");
        assertFalse(open.contains("purple_bundle x1"), open);
        // Forty ticks in, the frame shows panes around the ingot in slot 13, the centre of a 9x3
        // menu (row 1 × 9 + 4).
        assertHas(s.run("tick 40", "menu"), "  0: minecraft:black_stained_glass_pane x1",
                "  13: minecraft:netherite_ingot x1 \"A Precious Netherite Ingot\"");
        s.run("tick 39");
        // At tick 80 (40 + 39 + 1) the roll ends with a level-up sound, and only the chosen reward
        // remains in the menu.
        assertEquals("[sound] entity.player.levelup\n[menu] Rare Bundle (generic_9x3)\n"
                + "  13: minecraft:netherite_ingot x1 \"A Precious Netherite Ingot\"", s.run("tick", "menu"));
        // At tick 121 the reward and the broadcast arrive, but the menu stays open; it only closes
        // within the next 10 ticks.
        String given = s.run("tick 41");
        assertHas(given, "[chat] You received: A Precious Netherite Ingot",
                "[broadcast] Wow! Steve found something amazing in a Rare Bundle!");
        assertFalse(given.contains("[menu closed]"), given);
        assertHas(s.run("tick 10", "inv"), "[menu closed] Rare Bundle", "  0: minecraft:netherite_ingot x1");
    }

    @Test
    void creativeKeepsTheBundleRefusesASecondUseAndClosingEarlyGivesTheChosenReward() throws Exception {
        s = new TestServer(4);
        s.run("/bundle give Steve example_starter", "gamemode creative", "use");
        // A second use while rolling is refused.
        assertHas(s.run("use"), "[chat] You are already opening a crate!", "[use] FAIL");
        // The roll is random, so the branch below checks whichever reward is shown in slot 4 at
        // tick 80.
        String shown = s.run("tick 80", "menu");
        String closed = s.run("close");
        if (shown.contains("  4: minecraft:oak_log x32")) {
            assertHas(closed, "[chat] You received: Oak Log (x32)");
        } else {
            assertHas(shown, "  4: minecraft:chest x1");
            assertHas(closed, "[chat] You received a kit: Starter Gear Kit", "[chat] You received: Basic Stone Sword");
        }
        assertHas(closed, "[menu closed] Example Starter Bundle");
        // In creative mode the bundle is not consumed.
        assertHas(s.run("inv"), "0: minecraft:lime_bundle x1");
        // Once closed, further ticks produce no output, so the session has ended and a new use
        // opens again.
        assertEquals("", s.run("tick 60"));
        assertHas(s.run("use", "close"), "[menu opened] Example Starter Bundle", "[menu closed]");
    }

    @Test
    void itemRewardIsSplitIntoStacksAndWhatDoesNotFitIsDropped() throws Exception {
        s = withBundles(EXTRA);
        // Trace: the bundle takes slot 0, and 2240 dirt is 35 stacks filling slots 1–35. Using the
        // bundle frees only slot 0, so of the 150 stone 64 go there and 64 + 22 are dropped.
        String out = s.run("/bundle give Steve stone_bundle", "/give Steve minecraft:dirt 2240", "use", "close", "inv");
        assertHas(out, "[dropped] 64 minecraft:stone", "[dropped] 22 minecraft:stone", "[chat] You received: Stone (x150)",
                "[chat] Your inventory was full, so some items were dropped nearby!", "  0: minecraft:stone x64");
    }

    @Test
    void commandRewardRunsAsThePlayerOrAsTheServer() throws Exception {
        s = withBundles(EXTRA);
        // Run as the player, the say is attributed to the player. The preview text with its & code
        // removed fills %reward%, and 140 ticks are enough for the menu to close on its own.
        assertHas(s.run("/bundle give Steve cmd_bundle", "use", "tick 140"), "[broadcast] [Steve] hello Steve",
                "[chat] You received the command reward: Hello", "[broadcast] Steve got Hello from a command bundle",
                "[menu closed] Command Bundle");
        // server_bundle has no preview text, so the reward is named 'A command'. The close ends
        // the roll early.
        assertHas(s.run("/bundle give Steve server_bundle", "use", "close"), "[broadcast] [Server] hi Steve",
                "[chat] You received the command reward: A command");
    }

    @Test
    void kitRewardGivesItsContentsOrARedeemChestWhenTheyDoNotFit() throws Exception {
        // deep_bundle holds the same 100 stone two kits further down.
        for (String key : new String[] {"kit_bundle", "deep_bundle"}) {
            s = withBundles(EXTRA + DEEP);
            assertHas(s.run("/bundle give Steve " + key, "use", "close", "inv"), "[chat] You received a kit: Big Kit",
                    "[chat] You received: Stone (x100)", "  0: minecraft:stone x64", "  1: minecraft:stone x36");
            // The 100 stone need more room than the one slot the used bundle frees.
            String full = s.run("/bundle give Steve " + key, "/give Steve minecraft:dirt 2112", "hold 2", "use", "close", "inv");
            assertHas(full, "[chat] Your inventory was full. You received a Kit Redeem Chest to claim your kit items later.",
                    "  2: minecraft:player_head x1 \"Kit Redeem Chest\" lore=[\"Big Kit\", \"Right click to redeem\"]");
            // The chest replaces the kit, so no stone is dropped.
            assertFalse(full.contains("[dropped]"), full);
        }
    }

    @Test
    void itemRewardTagGivesItsEnchantmentsAndEveryLoreLine() throws Exception {
        s = withBundles(EXTRA);
        assertHas(s.run("/bundle give Steve sword_bundle", "use", "close", "inv"),
                "  0: minecraft:diamond_sword x1 lore=[\"{\"text\":\"Sharp\",\"color\":\"orange\"}\"]");
        // The Enchantments map in the nbt string ends up in the item's enchantment component, read
        // here straight from the player's inventory.
        assertEquals(Map.of("minecraft:sharpness", 5),
                s.console.player.getInventory().getItem(0).get(DataComponents.ENCHANTMENTS).levels());
    }

    @Test
    void bundleThatRequiresAPermissionOpensOnlyForOps() throws Exception {
        s = new TestServer(0);
        assertHas(s.run("console bundle give Steve vote_bundle", "use"),
                "[chat] You do not have permission (cratebundles.open.vote) to open this bundle.", "[use] FAIL");
        // After op 2 the same bundle opens, so the refused use did not consume it.
        assertHas(s.run("op 2", "use"), "[menu opened] Vote Bundle");
    }

    @Test
    void kitSpaceCheckKeepsANamedItemApartFromPlainStacks() throws Exception {
        s = withBundles(EXTRA);
        // 8 named bread do not join the 56 plain bread, so the kit needs two free slots and has one.
        String out = s.run("/bundle give Steve food_bundle", "/give Steve minecraft:bread 56", "/give Steve minecraft:dirt 2176",
                "use", "close", "use", "inv");
        assertHas(out, "[chat] Your inventory was full. You received a Kit Redeem Chest to claim your kit items later.",
                "[chat] Your inventory is still too full to redeem this kit.", "  0: minecraft:player_head x1");
        assertFalse(out.contains("[dropped]"), out);
    }

    @Test
    void bundleWithoutRewardsOrWithoutItsTypeIsRefused() throws Exception {
        s = withBundles(EXTRA);
        String original = Files.readString(s.bundleConfig());
        assertHas(s.run("/bundle give Steve empty_bundle", "use"), "[chat] This bundle ('Empty') has no rewards configured.");
        s.run("/bundle give Steve cmd_bundle");
        // Cutting the file at cmd_bundle removes every EXTRA type, so the given cmd_bundle names a
        // key that is no longer loaded.
        Files.writeString(s.bundleConfig(), original.substring(0, original.indexOf("  cmd_bundle:")));
        String out = s.run("/bundle reload", "use", "inv");
        assertHas(out, "[chat] Error: This bundle type ('cmd_bundle') is not configured.", "[use] FAIL", "  0: minecraft:bundle x1");
        // Neither refusal opens a menu.
        assertFalse(out.contains("[menu opened]"), out);
    }

    @Test
    void sneakUsePreviewsTheRewardsAndKitContentsReadOnly() throws Exception {
        s = new TestServer(4);
        s.run("/bundle give Steve example_starter");
        // Sneaking turns the use into a read-only preview of the rewards with rarity lore instead
        // of a roll.
        String preview = s.run("use sneak", "menu");
        assertHas(preview, "[menu opened] Example Starter Bundle (generic_9x1)",
                "  0: minecraft:oak_log x32 lore=[\"Rarity: Common\"]",
                "  1: minecraft:chest x1 lore=[\"Rarity: Fine\", \"Click to view contents\"]");
        String menu = s.run("menu");
        // Pickups, a right click, a shift-click and a click on empty slot 2 all leave the menu
        // text unchanged.
        assertEquals(menu, s.run("click 0", "click 0 1", "click 0 0 quick_move", "click 2", "menu"));
        // Clicking the kit swaps the preview for a menu of the kit's contents.
        String kit = s.run("click 1", "menu");
        assertHas(kit, "[menu closed] Example Starter Bundle", "[menu opened] Kit Contents: Starter Gear Kit", "Fine (generic_9x1)",
                "  0: minecraft:stone_sword x1 \"Basic Stone Sword\"", "  1: minecraft:bread x8");
        String kitMenu = s.run("menu");
        assertEquals(kitMenu, s.run("click 0", "click 1 0 quick_move", "menu"));
        // The preview takes nothing: the bundle is still in slot 0.
        assertHas(s.run("close", "inv"), "  0: minecraft:lime_bundle x1");
    }

    @Test
    void kitRedeemChestGivesTheKitOrStaysWhileTheInventoryIsTooFull() throws Exception {
        s = new TestServer(4);
        // The kit chest takes slot 0 and 35 dirt stacks fill slots 1–35, leaving no room for the
        // kit.
        s.run("/bundle give Steve example_starter:starter gear kit", "/give Steve minecraft:dirt 2240");
        assertHas(s.run("use", "inv"), "[chat] Your inventory is still too full to redeem this kit.",
                "  0: minecraft:player_head x1 \"Kit Redeem Chest\"");
        // Picks up the dirt in menu slots 9 and 10 and drops each stack outside the window (-999),
        // freeing two main-inventory slots.
        s.run("click 9", "click -999", "click 10", "click -999");
        String out = s.run("use", "inv");
        assertHas(out, "[chat] Redeeming kit contents...", "[chat] You received: Basic Stone Sword", "[chat] You received: Bread (x8)",
                "[stat] minecraft.used:minecraft:player_head");
        // The redeemed chest is consumed.
        assertFalse(out.contains("player_head x1"), out);
    }

    @Test
    void kitRedeemChestWhoseKitOrBundleIsGoneSaysSo() throws Exception {
        s = withBundles(EXTRA);
        String original = Files.readString(s.bundleConfig());
        s.run("/bundle give Steve kit_bundle:big kit", "/bundle give Steve kit_bundle:big kit");
        // Replacing each MULTI with a dirt ITEM leaves index 1 as a plain item, so the first chest
        // finds no kit and is removed.
        Files.writeString(s.bundleConfig(), original.replace("- type: MULTI", "- type: ITEM\n      item: minecraft:dirt"));
        String notKit = s.run("/bundle reload", "use", "inv");
        assertHas(notKit, "[chat] Error: The kit this chest refers to is no longer valid or is empty.");
        assertFalse(notKit.contains("  0: minecraft:player_head"), notKit);
        Files.writeString(s.bundleConfig(), original.substring(0, original.indexOf("  cmd_bundle:")));
        // Cutting at cmd_bundle removes kit_bundle entirely; the second chest, held in slot 1,
        // reports that and is removed as well.
        String gone = s.run("/bundle reload", "hold 1", "use", "inv");
        assertHas(gone, "[chat] Error: Could not find the original kit configuration for this chest.");
        assertFalse(gone.contains("player_head"), gone);
    }

    @Test
    void crateBundlesTakeNoItemsButAPlainBundleDoes() throws Exception {
        s = new TestServer(4);
        s.run("/bundle give Steve rare_bundle", "/give Steve minecraft:dirt 16", "/give Steve minecraft:bundle");
        // Bundle, dirt and plain bundle sit in hotbar menu slots 36, 37 and 38. Clicking the
        // carried dirt onto the crate bundle just swaps the two stacks.
        String itemOnCrate = s.run("click 37", "click 36", "menu");
        assertHas(itemOnCrate, "  36: minecraft:dirt x16", "  cursor: minecraft:purple_bundle x1");
        String crateOnItem = s.run("click 36", "menu");
        assertHas(crateOnItem, "  36: minecraft:purple_bundle x1", "  cursor: minecraft:dirt x16");
        // Neither swap put anything inside the crate bundle.
        assertFalse(itemOnCrate.contains("contents=") || crateOnItem.contains("contents="), itemOnCrate + crateOnItem);
        // The plain bundle, by contrast, takes the carried dirt in.
        assertHas(s.run("click 38", "menu"), "  38: minecraft:bundle x1 contents=[16 minecraft:dirt]");
    }

    @Test
    void everyAnimationAndLayoutRunsAWholeOpening() throws Exception {
        StringBuilder yaml = new StringBuilder();
        // One type for each style and each of nine layouts. (ordinal + layout) % 8 runs through
        // nine consecutive values per style, so every one of the eight item variants appears. Both
        // rewards preview as X, so the final frame is the same whichever wins.
        for (AnimationType style : AnimationType.values()) {
            for (int layout = 0; layout < 9; layout++) {
                yaml.append("  a_").append(style.ordinal()).append('_').append(layout).append(":\n    animationStyle: ")
                        .append(style.name()).append("\n    openingGuiDisplayVariant: ").append(layout)
                        .append("\n    itemCycleVariant: ").append((style.ordinal() + layout) % 8)
                        .append("\n    rewards:\n    - type: COMMAND\n      command: say a\n      commandPreviewText: X\n"
                                + "    - type: COMMAND\n      command: say b\n      commandPreviewText: X\n");
            }
        }
        s = withBundles(yaml.toString());
        // Per layout: the menu height and the centre slot of the final frame, which is 9 × row +
        // 4. For example, layout 8 has 6 rows and slot 31, the middle of row 3 counted from 0.
        int[] rows = {1, 2, 2, 3, 4, 4, 5, 6, 6};
        int[] finalSlot = {4, 4, 13, 13, 13, 22, 22, 22, 31};
        for (AnimationType style : AnimationType.values()) {
            for (int layout = 0; layout < 9; layout++) {
                String key = "a_" + style.ordinal() + "_" + layout;
                String roll = s.run("/bundle give Steve " + key, "use", "tick 80", "menu");
                assertFalse(roll.contains("[error]"), key + "\n" + roll);
                assertTrue(roll.endsWith("[menu] Crate (generic_9x" + rows[layout] + ")\n  " + finalSlot[layout]
                        + ": minecraft:light x1 \"X\" lore=[\"Rarity: Transcendent\"]"), key + "\n" + roll);
                // Sixty more ticks must close every crate without an error.
                String end = s.run("tick 60");
                assertTrue(end.contains("[menu closed] Crate") && !end.contains("[error]"), key + "\n" + end);
            }
        }
    }
}
