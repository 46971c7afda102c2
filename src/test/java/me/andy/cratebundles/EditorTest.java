/*
 * Drives the in-game bundle editors by clicking menu slots and sending chat lines through
 * TestServer, then parses the saved YAML to check what each edit persisted. It covers the bundle
 * config GUI and its control row, the kit and reward property editors, and chat-driven sessions
 * that accept 'skip', 'clear' or 'cancel'. It also checks that editor clicks are refused below op
 * level 2. Many editors reopen their parent menu when they finish, so tests check how the output
 * ends.
 */
package me.andy.cratebundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class EditorTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Object> bundle(TestServer s, String key) throws Exception {
        // The explicit type argument on load lets get be chained without a local variable. The
        // file is re-read on each call, so only saved edits show up.
        try (Reader in = Files.newBufferedReader(s.bundleConfig())) {
            return (Map<String, Object>) ((Map<String, Object>) new Yaml().<Map<String, Object>>load(in).get("bundleTypes")).get(key);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rewards(TestServer s, String key) throws Exception {
        return (List<Map<String, Object>>) bundle(s, key).get("rewards");
    }

    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    private static int count(String out, String part) {
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of occurrences: splitting "x;x;" on ";" gives 3 pieces, so 2. Pattern.quote makes
        // brackets in the text match literally.
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String takeOutput(TestServer s) {
        // Collects output from calls made directly rather than through run, such as the static
        // session start.
        return String.join("\n", s.console.server.takeOutput());
    }

    @Test
    void bundleConfigGuiAddsMovesAndRemovesRewardsAndSavesOnClose() throws Exception {
        TestServer s = new TestServer(4);
        // In the 9x6 editor, menu slots 81 and 82 are hotbar slots 0 and 1. The diamonds placed in
        // reward slot 1 are later carried to slot 54, the player's slot 9, so only the ingot and
        // the command item remain when the editor is closed.
        String out = s.run("/give Steve minecraft:diamond 10", "/bundle commanditem \"Say Hi\" /say hi",
                "/bundle modify rare_bundle", "click 81", "click 1", "click 82", "click 2",
                "click 0 0 quick_move", "click 89 0 quick_move", "click 1", "click 54", "close", "inv");
        has(out, "[action bar] Configuration for bundle 'rare_bundle' saved.", "9: minecraft:diamond x10");
        List<Map<String, Object>> rewards = rewards(s, "rare_bundle");
        assertEquals(2, rewards.size(), rewards.toString());
        assertEquals("minecraft:netherite_ingot", rewards.get(0).get("item"));
        assertEquals("COMMAND", rewards.get(1).get("type"));
        assertEquals("say hi", rewards.get(1).get("command"));
    }

    @Test
    void anItemRewardSavedFromTheGuiIsGivenAsThePlainStack() throws Exception {
        TestServer s = new TestServer(4);
        // Ten diamonds saved as a reward are given back plain. They merge with the 3 held in slot
        // 0 to make 13, so the saved item carries nothing that would stop them stacking.
        String out = s.run("/give Steve minecraft:diamond 10", "/bundle create testb", "click 81", "click 0", "close",
                "/give Steve minecraft:diamond 3", "/bundle give Steve testb", "hold 1", "use", "tick 140", "inv");
        has(out, "  0: minecraft:diamond x13");
    }

    @Test
    void rightClickEditsTheRewardInTheClickedSlotAfterOthersWereAddedOrTakenOut() throws Exception {
        TestServer s = new TestServer(4);
        String out = s.run("/give Steve minecraft:golden_apple 3", "/bundle modify rare_bundle", "click 81", "click 5",
                "click 0 0 quick_move", "click 5 1", "click 8");
        has(out, "[menu opened] Edit: minecraft:golden_apple");
        assertEquals(List.of("minecraft:golden_apple"), rewards(s, "rare_bundle").stream().map(r -> r.get("item")).toList());
        // The second case opens a kit with a right click and closes it again before adding the
        // apple.
        out = s.run("tick 5", "/give Steve minecraft:apple 2", "close", "/bundle modify example_starter", "click 1 1",
                "click 81", "click 5", "click 0 0 quick_move", "click 5 1");
        has(out, "[menu opened] Edit: minecraft:apple");
    }

    @Test
    void controlRowCyclesEachSettingAndSavesIt() throws Exception {
        TestServer s = new TestServer(4);
        // One click each on the permission toggle, layout, item variant and pane style. Layout
        // goes from 3 to 4 and variant from 0 to 1.
        String out = s.run("/bundle modify rare_bundle", "click 45", "click 51", "click 52", "click 53");
        has(out, "[action bar] Bundle opening permission set to: ENABLED",
                "[action bar] Opening GUI Layout set to: 4 Rows (Upper-Mid Center)",
                "[action bar] Item Animation Variant set to: Variant 2/8",
                "[action bar] Pane Animation Style set to: Rainbow Wave");
        Map<String, Object> b = bundle(s, "rare_bundle");
        assertEquals(List.of(true, 4, 1, "RAINBOW_WAVE"), List.of(b.get("requiresPermissionToOpen"),
                b.get("openingGuiDisplayVariant"), b.get("itemCycleVariant"), b.get("animationStyle")));
        // layout 4 wraps to 0 after 5 more clicks, variant 1 to 0 after 7 more
        s.run("click 51", "click 51", "click 51", "click 51", "click 51");
        // Layout 4 plus 5 clicks reaches 9 and wraps to 0, so there are nine layouts. Variant 1
        // plus 7 reaches 8 and wraps to 0, so there are eight variants.
        out = s.run("click 52", "click 52", "click 52", "click 52", "click 52", "click 52", "click 52", "menu");
        has(out, "\"Opening GUI Layout\" lore=[\"Current: 1 Row (Center)\"", "Variant 1/8");
        b = bundle(s, "rare_bundle");
        assertEquals(List.of(0, 0), List.of(b.get("openingGuiDisplayVariant"), b.get("itemCycleVariant")));
    }

    @Test
    void withoutOpLevel2EditorClicksAreRefusedAndNothingIsSaved() throws Exception {
        TestServer s = new TestServer(4);
        String refused = "[action bar] You don't have permission to modify bundle rewards.";
        // The editor was opened at op 4 and then dropped to level 1, so the check runs on each
        // click, not only when the menu opens.
        String out = s.run("/give Steve minecraft:dirt 1", "/bundle modify example_starter", "op 1",
                "click 45", "click 1 1", "click 0 0 quick_move", "click 81 0 quick_move", "close");
        assertEquals(3, count(out, refused), out);
        assertFalse(out.contains("saved"), out);
        // The same holds inside the kit editor and the reward property editor.
        out = s.run("op 4", "/bundle modify example_starter", "click 1 1", "op 1", "click 46", "click 0", "close");
        has(out, "[menu opened] Editing Kit: Starter Gear Kit", refused);
        assertFalse(out.contains("Kit contents and properties"), out);
        out = s.run("op 4", "/bundle modify example_starter", "click 0 1", "op 1", "click 2", "close");
        has(out, "[action bar] You don't have permission to modify rewards.");
        assertFalse(out.contains("Reward properties saved"), out);
        // Weight, count and the player's dirt are all unchanged, so none of the refused clicks
        // wrote anything.
        assertEquals(1500, rewards(s, "example_starter").get(1).get("weight"));
        assertEquals(32, rewards(s, "example_starter").get(0).get("count"));
        assertTrue(s.run("inv").contains("0: minecraft:dirt x1"));
    }

    @Test
    void kitEditorEditsTheKitAndBackReopensTheBundleConfig() throws Exception {
        TestServer s = new TestServer(4);
        String out = s.run("/give Steve minecraft:dirt 3", "/bundle modify example_starter", "click 1 1",
                "click 81", "click 2", "click 46", "click 47", "chat &cBig Kit", "click 53", "tick 5");
        has(out, "[menu opened] Editing Kit: Starter Gear Kit", "[action bar] Rarity set to: Superior",
                "Kit display name set to: 'Big Kit'", "[menu opened] Editing Kit: Big Kit",
                "Kit contents and properties for 'Big Kit' in bundle 'example_starter' saved.");
        assertTrue(out.endsWith("[menu opened] Configure: Example Starter Bundle (generic_9x6)"), out);
        Map<String, Object> kit = rewards(s, "example_starter").get(1);
        // Superior rarity is saved as weight 1000, and the name keeps its & code.
        assertEquals(List.of("&cBig Kit", 1000), List.of(kit.get("displayName"), kit.get("weight")));
        List<?> subs = (List<?>) kit.get("subRewards");
        assertEquals(3, subs.size());
        assertEquals("minecraft:dirt", ((Map<?, ?>) subs.get(2)).get("item"));
        assertEquals(3, ((Map<?, ?>) subs.get(2)).get("count"));
    }

    @Test
    void kitIconKeepsOnlyItsIdAndAShiftClickLeftoverStaysInTheKit() throws Exception {
        TestServer s = new TestServer(4);
        s.run("/give Steve minecraft:dirt 64", "/give Steve minecraft:diamond 1", "/bundle modify example_starter",
                "click 1 1", "click 45 0 quick_move", "click 82 0 quick_move", "click 81 0 quick_move",
                "/give Steve minecraft:stone 2176", "/give Steve minecraft:dirt 40");
        // With the inventory refilled, shift-clicking the kit's dirt moves only what fits, so 40
        // stay both in kit slot 2 and in the saved sub-reward.
        String out = s.run("click 2 0 quick_move", "menu", "close");
        has(out, "2: minecraft:dirt x40", "45: minecraft:diamond x1");
        Map<String, Object> kit = rewards(s, "example_starter").get(1);
        assertEquals("minecraft:diamond", kit.get("displayIconItemId"));
        // The icon keeps only the diamond's item id and no NBT.
        assertNull(kit.get("displayIconNbt"));
        Map<?, ?> dirt = (Map<?, ?>) ((List<?>) kit.get("subRewards")).get(2);
        assertEquals(List.of("minecraft:dirt", 40), List.of(dirt.get("item"), dirt.get("count")));
        assertTrue(s.run("inv").contains("minecraft:dirt x64"));
    }

    @Test
    void itemPropertyEditorCyclesSavesAndConvertsToAKit() throws Exception {
        TestServer s = new TestServer(4);
        // Left and right clicks on count give 8 and then 64, and the rarity click sets Fabled. The
        // save reopens the bundle config.
        String out = s.run("/bundle modify rare_bundle", "click 0 1", "click 2", "click 2 1", "click 4", "click 8", "tick 5");
        has(out, "[menu opened] Edit: minecraft:netherite_ingot (generic_9x1)", "[action bar] Count set to: 8",
                "[action bar] Count set to: 64", "[action bar] Rarity set to: Fabled", "Reward properties saved for 'rare_bundle'.");
        assertTrue(out.endsWith("[menu opened] Configure: Rare Bundle (generic_9x6)"), out);
        // Fabled is stored as weight 25.
        assertEquals(List.of(64, 25), List.of(rewards(s, "rare_bundle").get(0).get("count"), rewards(s, "rare_bundle").get(0).get("weight")));
        out = s.run("click 0 1", "click 6", "tick 5");
        // Converting wraps the item in a kit named from its item name and opens the kit editor.
        has(out, "Reward converted to Kit: Kit: Netherite Ingot", "[menu opened] Editing Kit: Kit: Netherite Ingot");
        Map<String, Object> kit = rewards(s, "rare_bundle").get(0);
        assertEquals("MULTI", kit.get("type"));
        // The converted item keeps its count 64 as the kit's first sub-reward.
        assertEquals(64, ((Map<?, ?>) ((List<?>) kit.get("subRewards")).get(0)).get("count"));
    }

    @Test
    void aClickOutsideThePropertyEditorDropsTheCarriedStack() throws Exception {
        TestServer s = new TestServer(4);
        // Carries 5 dirt from menu slot 36 and clicks outside the property editor.
        String out = s.run("/give Steve minecraft:dirt 5", "/bundle modify rare_bundle", "click 0 1", "click 36", "click -999");
        assertFalse(out.contains("[error]"), out);
        has(out, "[dropped] 5 minecraft:dirt");
    }

    @Test
    void commandRewardChatEditsSetTheFieldsAndReopenTheEditor() throws Exception {
        TestServer s = new TestServer(4);
        s.run("/bundle commanditem \"Say Hi\" /say hi", "/bundle modify rare_bundle", "click 81", "click 1", "close");
        // Each chat line answers the prompt that the click just before it opened. The source
        // toggle sets runByServer to true.
        String out = s.run("/bundle modify rare_bundle", "click 1 1", "click 7", "click 1", "chat &aHello",
                "click 3", "chat say bye", "click 5", "chat Some lore", "click 8", "tick 5");
        // Setting the preview name retitles the reopened editor from that name.
        has(out, "[action bar] Command source set to: SERVER", "Item preview name set to: Hello",
                "[menu opened] Edit: Hello (generic_9x1)", "Command string set to: say bye", "Preview lore set to: Some lore");
        assertTrue(out.endsWith("[menu opened] Configure: Rare Bundle (generic_9x6)"), out);
        Map<String, Object> r = rewards(s, "rare_bundle").get(1);
        assertEquals(List.of("say bye", true, "&aHello", "Some lore"),
                List.of(r.get("command"), r.get("runByServer"), r.get("commandPreviewText"), r.get("description")));
    }

    @Test
    void chatEditsCancelOrClearAndReopenTheirEditor() throws Exception {
        TestServer s = new TestServer(4);
        s.run("/bundle commanditem \"Say Hi\" /say hi", "/bundle modify rare_bundle", "click 81", "click 1", "close");
        // 'clear' removes a field entirely, while 'cancel' keeps the old command.
        String out = s.run("/bundle modify rare_bundle", "click 1 1", "click 5", "chat Lore", "click 1", "chat clear",
                "click 5", "chat clear", "click 3", "chat cancel", "click 8");
        has(out, "Item preview name cleared.", "Preview lore cleared.", "Command string editing cancelled", "[menu opened] Edit: Command");
        Map<String, Object> r = rewards(s, "rare_bundle").get(1);
        assertEquals("say hi", r.get("command"));
        assertNull(r.get("commandPreviewText"));
        // Both cleared fields are left out of the saved reward, not stored empty.
        assertNull(r.get("description"));
        out = s.run("/bundle modify example_starter", "click 1 1", "click 47", "chat cancel");
        has(out, "Kit property editing cancelled.", "[menu opened] Editing Kit: Starter Gear Kit");
    }

    @Test
    void permissionNodeEditRefusesSpacesAndSecondSessionsAndReopensTheBundleConfig() throws Exception {
        TestServer s = new TestServer(4);
        String prompt = "--- Edit Bundle Permission Node ---";
        // The spaced node is refused and the prompt is shown again, which is why it is counted
        // twice.
        String out = s.run("/bundle modify rare_bundle", "click 46", "chat bad node", "chat my.node");
        has(out, "Invalid permission node: cannot be empty or contain spaces.", "Bundle permission node set to: my.node");
        assertEquals(2, count(out, prompt), out);
        assertTrue(out.endsWith("[menu opened] Configure: Rare Bundle (generic_9x6)"), out);
        assertEquals("my.node", bundle(s, "rare_bundle").get("permissionNodeToOpen"));
        // A second session is refused while the first is still waiting for chat.
        out = s.run("click 46", "/bundle modify rare_bundle", "click 46", "chat cancel");
        has(out, "You are already in an editing session. Please finish or cancel it first.", "Permission node editing cancelled.");
        assertTrue(out.endsWith("[menu opened] Configure: Rare Bundle (generic_9x6)"), out);
        assertEquals("my.node", bundle(s, "rare_bundle").get("permissionNodeToOpen"));
        out = s.run("click 46", "chat clear");
        // Clearing removes the key from the file.
        has(out, "Bundle permission node cleared (will use default).");
        assertTrue(out.endsWith("[menu opened] Configure: Rare Bundle (generic_9x6)"), out);
        assertNull(bundle(s, "rare_bundle").get("permissionNodeToOpen"));
    }

    @Test
    void kitPropertySessionStepsThroughRefusesBadValuesAndReopensTheBundleConfig() throws Exception {
        TestServer s = new TestServer(4);
        // Starts a session without clicking, so its first prompt is collected with takeOutput.
        Cratebundles.startKitPropertyEditSession(s.console.player, "example_starter", 1, null);
        has(takeOutput(s), "Enter new Display Name for kit (current: 'Starter Gear Kit'):");
        String out = s.run("chat skip", "chat minecraft:nope", "chat minecraft:diamond", "chat {bad", "chat {count:1}",
                "chat 0", "chat abc", "chat 42", "chat clear");
        has(out, "Skipped editing display name.", "Invalid item ID: 'minecraft:nope'", "Kit icon item ID set to: 'minecraft:diamond'",
                "Invalid NBT string format", "Kit icon NBT set.", "Weight must be a positive integer (>0).",
                "Invalid number for weight. Please enter an integer.", "Kit weight set to: 42", "Kit description cleared.",
                "Kit properties updated for 'Starter Gear Kit'. Configuration saved.");
        // Each refused answer repeats its prompt: one bad id gives 2 icon prompts, one bad NBT
        // gives 2 NBT prompts, and 0 and abc give 3 weight prompts.
        assertEquals(List.of(2, 2, 3), List.of(count(out, "Enter new Icon Item ID"), count(out, "Enter NBT string"),
                count(out, "Enter new Weight")), out);
        // After the last field the session saves and reopens the bundle config.
        assertTrue(out.endsWith("[menu opened] Configure: Example Starter Bundle (generic_9x6)"), out);
        Map<String, Object> kit = rewards(s, "example_starter").get(1);
        assertEquals(List.of("minecraft:diamond", "{count:1}", 42), List.of(kit.get("displayIconItemId"), kit.get("displayIconNbt"), kit.get("weight")));
        // The description was cleared, so the key is gone.
        assertNull(kit.get("description"));
        s.run("close");
        Cratebundles.startKitPropertyEditSession(s.console.player, "example_starter", 1, null);
        // Cancelling a fresh session also returns to the bundle config.
        out = s.run("chat cancel");
        has(out, "Kit property editing cancelled.");
        assertTrue(out.endsWith("[menu opened] Configure: Example Starter Bundle (generic_9x6)"), out);
    }
}
