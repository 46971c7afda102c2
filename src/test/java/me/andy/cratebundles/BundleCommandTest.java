/*
 * Drives the /bundle command tree on a TestServer and compares the exact text each run call
 * returns, with one bracketed tag per line such as [feedback], [failure], [console] or [suggest].
 * For editing commands, the test also reads the bundle config file back with SnakeYAML to see what
 * was written. Each test builds its own server, so edits never carry from one test to the next.
 * run takes several commands at once and returns their output together. The last test passes 0 to
 * the constructor to show which subcommands an op-less player still has while the console keeps
 * all of them.
 */
package me.andy.cratebundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class BundleCommandTest {
    /**
     * Expected /bundle list output for the default config: a header and the three types in key
     * order. After the first line, each line has its own [feedback] tag, so callers prepend the
     * first tag themselves; this lets the same constant follow a [failure] line.
     */
    private static final String LIST = "Available CrateBundle Types:\n\n"
            + "[feedback] - Example Starter Bundle (ID: example_starter)\n"
            + "[feedback] - Rare Bundle (ID: rare_bundle)\n"
            + "[feedback] - Vote Bundle (ID: vote_bundle)";
    /**
     * Inventory line for one rare_bundle stack. The name and lore are shown without their & colour
     * codes, and the custom data holds the type key and the CrateBundleNoAutoPickup flag.
     */
    private static final String RARE = "minecraft:purple_bundle x1 \"Rare Bundle\" lore=[\"Contains powerful items!\", "
            + "\"Right click to redeem\"] data={CrateBundleType:\"rare_bundle\",CrateBundleNoAutoPickup:1b}";

    /**
     * Reads the file on disk rather than plugin state, so it shows only what a command persisted.
     * Returns null when the key is absent under bundleTypes, which the rename test relies on.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> saved(TestServer s, String key) throws Exception {
        try (Reader in = Files.newBufferedReader(s.bundleConfig())) {
            Map<String, Object> config = new Yaml().load(in);
            return (Map<String, Object>) ((Map<String, Object>) config.get("bundleTypes")).get(key);
        }
    }

    /**
     * The message is a Supplier, so the full output is only concatenated into a message when a
     * fragment is missing.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
        }
    }

    /**
     * All three command names must print page one with no failure line. Page numbers stop at 4, so
     * page 5 is refused by the integer argument's range check before the command body runs.
     */
    @Test
    void helpPagesAndAliases() throws Exception {
        TestServer s = new TestServer(4);
        for (String command : List.of("/bundle", "/cb", "/cratebundle")) {
            String out = s.run(command);
            assertHas(out, "CrateBundles Helpful Commands:", "[feedback] /bundle give 'player' 'bundle' or 'bundle:kit_name'",
                    "[feedback] /cb is an Alias :)");
            assertFalse(out.contains("[failure]"), out);
        }
        assertHas(s.run("/page bundle 2"), "CrateBundles Modify GUI:", "Close the GUI to save all changes to the bundle.");
        assertHas(s.run("/page bundle 3"), "CrateBundles Lore Commands:", "/bundle lore 'name' clear");
        assertHas(s.run("/page bundle 4"), "CrateBundles Additional Info:");
        assertEquals("[failure] Integer must not be more than 4, found 5", s.run("/page bundle 5"));
    }

    @Test
    void listShowsTypesSortedByKey() throws Exception {
        // The whole output is compared at once, so both the key order and the line breaks are
        // checked.
        assertEquals("[feedback] " + LIST, new TestServer(4).run("/bundle list"));
    }

    @Test
    void giveMakesABundleStackOfTheAmount() throws Exception {
        TestServer s = new TestServer(4);
        // Two bundles become two x1 stacks in slots 0 and 1. An amount of 0 is still reported as
        // 1x.
        assertEquals("[feedback] Gave 2x of 'Rare Bundle' to Steve.", s.run("/bundle give Steve rare_bundle 2"));
        assertHas(s.run("inv"), "0: " + RARE, "1: " + RARE);
        assertEquals("[feedback] Gave 1x of 'Vote Bundle' to Steve.", s.run("/bundle give Steve vote_bundle 0"));
    }

    @Test
    void giveKitMakesRedeemChests() throws Exception {
        TestServer s = new TestServer(4);
        // A 'bundle:kit' argument gives player-head redeem chests instead of the bundle itself.
        assertEquals("[feedback] Gave 2x of Kit Redeem Chest for 'Starter Gear Kit' to Steve",
                s.run("/bundle give Steve example_starter:Starter Gear Kit 2"));
        // The data keeps the parent key, reward index 1 and the kit name with its & code, while
        // the lore shows the name stripped.
        String chest = "minecraft:player_head x1 \"Kit Redeem Chest\" lore=[\"Starter Gear Kit\", \"Right click to redeem\"] "
                + "data={CrateBundleKitRedeemData:1b,ParentBundleKey:\"example_starter\",MultiRewardIndex:1,OriginalKitName:\"&bStarter Gear Kit\"}";
        assertHas(s.run("inv"), "0: " + chest, "1: " + chest);
        // Slot 2 stays empty, so exactly two chests were given.
        assertFalse(s.run("inv").contains("2: "));
    }

    @Test
    void giveRefusesUnknownBundlesAndKitsWithTheList() throws Exception {
        TestServer s = new TestServer(4);
        // An unknown type and an unknown kit inside a known type get different errors, but both
        // are followed by the full type list.
        assertEquals("[failure] Error: Bundle type 'nope' not found in config. Use /bundle list to see available types.\n[feedback] " + LIST,
                s.run("/bundle give Steve nope"));
        assertEquals("[failure] Error: Kit 'nokit' not found in bundle 'example_starter' or is not a valid kit.\n[feedback] " + LIST,
                s.run("/bundle give Steve example_starter:nokit 3"));
        // "bundle: kit" with a space after the colon still finds the kit
        assertEquals("[feedback] Gave 1x of Kit Redeem Chest for 'Starter Gear Kit' to Steve",
                s.run("/bundle give Steve example_starter: starter gear kit"));
        // The lowercase kit name also matched, so kit lookup here ignores case.
        assertTrue(s.run("inv").contains("0: minecraft:player_head x1"));
    }

    @Test
    void giveSuggestsBundlesAndKits() throws Exception {
        // Each key is suggested, plus a lowercase key:kit entry for the bundle that holds a kit.
        assertEquals("[suggest] example_starter\n[suggest] example_starter:starter gear kit\n[suggest] rare_bundle\n[suggest] vote_bundle",
                new TestServer(4).run("suggest /bundle give Steve "));
    }

    @Test
    void createSavesANewTypeAndOpensTheGui() throws Exception {
        TestServer s = new TestServer(4);
        // The key My_box is stored lowercased. The default display name comes from the typed key
        // with underscores turned to spaces and ' (New)' appended: My_box gives 'My Box (New)'.
        assertHas(s.run("/bundle create My_box"), "[feedback] Bundle type 'my_box' created successfully.",
                "[menu opened] Configure: My Box (New)");
        assertEquals("My Box (New)", saved(s, "my_box").get("displayName"));
        // The console cannot open a GUI, so it is pointed to the modify command or to the config
        // file instead.
        assertEquals("[console] Bundle type 'other' created successfully.\n"
                + "[console] Bundle 'other' created. Modify via /bundle modify other as a player, or edit cratebundles.json directly.",
                s.run("console bundle create other"));
        assertEquals("Other (New)", saved(s, "other").get("displayName"));
        // Rare_Bundle collides with rare_bundle, so keys are compared after lowercasing.
        assertEquals("[failure] Bundle type 'rare_bundle' already exists. Use /bundle modify rare_bundle to edit it.",
                s.run("/bundle create Rare_Bundle"));
    }

    @Test
    void modifyOpensTheGuiOrListsTheTypes() throws Exception {
        TestServer s = new TestServer(4);
        // The 'menu' step prints the opened editor, in which reward slot 0 holds the netherite
        // ingot.
        assertHas(s.run("/bundle modify rare_bundle", "menu"), "[menu opened] Configure: Rare Bundle (generic_9x6)",
                "0: minecraft:netherite_ingot x1 \"A Precious Netherite Ingot\"");
        // Closes the editor so the error case runs with no menu open.
        s.run("close");
        assertEquals("[failure] Bundle type 'nope' does not exist. Use /bundle create nope to create it first.\n[feedback] " + LIST,
                s.run("/bundle modify nope"));
    }

    @Test
    void renameMovesTheTypeToTheNewKey() throws Exception {
        TestServer s = new TestServer(4);
        // Epic is saved as epic. The old entry is deleted from the file, and the display name
        // moves over unchanged.
        assertEquals("[feedback] Bundle key 'rare_bundle' renamed to 'epic' successfully.", s.run("/bundle rename rare_bundle Epic"));
        assertEquals(null, saved(s, "rare_bundle"));
        assertEquals("&5&lRare Bundle", saved(s, "epic").get("displayName"));
        // A bundle given after the rename carries the new key in its data.
        assertHas(s.run("/bundle give Steve epic", "inv"), "data={CrateBundleType:\"epic\"");
        // epic and EPIC count as the same key, another sign of lowercasing before the comparison.
        assertEquals("[failure] Old and new bundle keys cannot be the same.", s.run("/bundle rename epic EPIC"));
        assertEquals("[failure] Bundle key 'rare_bundle' not found.", s.run("/bundle rename rare_bundle x"));
        // An existing target key is refused rather than overwritten.
        assertEquals("[failure] Bundle key 'vote_bundle' already exists. Choose a different name.", s.run("/bundle rename epic vote_bundle"));
    }

    @Test
    void nameSetsTheDisplayName() throws Exception {
        TestServer s = new TestServer(4);
        // The feedback shows the name without its & code, while the file keeps the code and the
        // given item shows it stripped.
        assertEquals("[feedback] Display name for bundle 'rare_bundle' set to: Epic Box", s.run("/bundle name rare_bundle &5Epic Box"));
        assertEquals("&5Epic Box", saved(s, "rare_bundle").get("displayName"));
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "0: minecraft:purple_bundle x1 \"Epic Box\"");
    }

    @Test
    void loreSetAddRemoveAndClear() throws Exception {
        TestServer s = new TestServer(4);
        assertEquals("[feedback] Lore line 4 for bundle 'rare_bundle' set to: Fourth", s.run("/bundle lore rare_bundle set 4 &7Fourth"));
        assertEquals("[feedback] Added lore to bundle 'rare_bundle': Added", s.run("/bundle lore rare_bundle add Added"));
        assertEquals("[feedback] Removed lore line 1 ('Contains powerful items!') from bundle 'rare_bundle'.",
                s.run("/bundle lore rare_bundle remove 1"));
        assertEquals(List.of("&dRight click to redeem", "", "&7Fourth", "Added"), saved(s, "rare_bundle").get("bundleItemLore"));
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "lore=[\"Right click to redeem\", \"\", \"Fourth\", \"Added\"]");
        // Five is past the four remaining lines, so the line is refused and the count is reported.
        assertEquals("[failure] Invalid line number. Bundle 'rare_bundle' has 4 line(s) of lore.", s.run("/bundle lore rare_bundle remove 5"));
        assertEquals("[feedback] All lore cleared for bundle 'rare_bundle'.", s.run("/bundle lore rare_bundle clear"));
        // Clear stores an empty list rather than removing the key.
        assertEquals(List.of(), saved(s, "rare_bundle").get("bundleItemLore"));
        // On empty lore, both remove and clear answer with feedback, not a failure.
        assertEquals("[feedback] Bundle 'rare_bundle' has no lore to remove.", s.run("/bundle lore rare_bundle remove 1"));
        assertEquals("[feedback] Bundle 'rare_bundle' already has no lore.", s.run("/bundle lore rare_bundle clear"));
        assertEquals("[failure] Bundle key 'nope' not found.", s.run("/bundle lore nope add x"));
    }

    @Test
    void colorSetsTheBundleMaterial() throws Exception {
        TestServer s = new TestServer(4);
        // A colour name with a space maps to the underscored material name.
        assertEquals("[feedback] Bundle 'rare_bundle' item color set to use material: minecraft:light_blue_bundle",
                s.run("/bundle color rare_bundle Light Blue"));
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "0: minecraft:light_blue_bundle x1 \"Rare Bundle\"");
        // A & colour code is accepted too: &4 selects red_bundle.
        s.run("/bundle color rare_bundle &4");
        assertEquals("minecraft:red_bundle", saved(s, "rare_bundle").get("bundleItemMaterial"));
        // An unknown colour fails and leaves the saved material untouched.
        assertTrue(s.run("/bundle color rare_bundle chartreuse").startsWith("[failure] Invalid color or code: 'chartreuse'."));
        assertEquals("minecraft:red_bundle", saved(s, "rare_bundle").get("bundleItemMaterial"));
        // Both underscored and joined spellings are offered for the prefix l.
        assertEquals("[suggest] light_blue\n[suggest] light_gray\n[suggest] lightblue\n[suggest] lightgray\n[suggest] lime",
                s.run("suggest /bundle color rare_bundle l"));
    }

    @Test
    void glintToggles() throws Exception {
        TestServer s = new TestServer(4);
        // Each call flips hasCosmeticGlint. When it is on, the item line shows 'glint' between the
        // lore and the data.
        assertEquals("[feedback] Cosmetic glint for bundle 'rare_bundle' is now ENABLED.", s.run("/bundle glint rare_bundle"));
        assertEquals(true, saved(s, "rare_bundle").get("hasCosmeticGlint"));
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "\"Right click to redeem\"] glint data=");
        assertEquals("[feedback] Cosmetic glint for bundle 'rare_bundle' is now DISABLED.", s.run("/bundle glint rare_bundle"));
        assertEquals(false, saved(s, "rare_bundle").get("hasCosmeticGlint"));
        // With glint off again, the second stack matches RARE exactly.
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "1: " + RARE);
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        TestServer s = new TestServer(4);
        // Edits the file on disk directly, so only /bundle reload can make the give path see the
        // new name and material.
        Files.writeString(s.bundleConfig(), Files.readString(s.bundleConfig())
                .replace("'&5&lRare Bundle'", "Edited Rare").replace("purple_bundle", "red_bundle"));
        assertEquals("[feedback] CrateBundles configurations reloaded successfully.", s.run("/bundle reload"));
        assertHas(s.run("/bundle give Steve rare_bundle", "inv"), "0: minecraft:red_bundle x1 \"Edited Rare\"");
        // A file that is not valid YAML fails the reload instead of throwing out of the command
        Files.writeString(s.bundleConfig(), "bundleTypes: [unclosed\n");
        assertEquals("[failure] Failed to reload one or more CrateBundles configurations. Check server logs. "
                + "Default settings may be in use for the failed parts.", s.run("/bundle reload"));
        // After the failed reload all three types are still listed, so the previously loaded types
        // stay in use.
        assertEquals("[feedback] " + LIST, s.run("/bundle list"));
    }

    @Test
    void commandItemGivesALightWithTheCommand() throws Exception {
        TestServer s = new TestServer(4);
        // The quoted first argument becomes the display name. The remaining text is stored as the
        // command with its leading slash dropped, and RunByServer defaults to false.
        assertEquals("[feedback] Command item 'Display Name' created and given.", s.run("/bundle commanditem \"Display Name\" /say hi"));
        assertHas(s.run("inv"), "0: minecraft:light x1 \"Display Name\" lore=[\"Place in bundle config GUI to customize.\", "
                + "\"Can be edited in GUI properties.\"] data={CrateBundleCommandItem:1b,CommandString:\"say hi\","
                + "CommandDescription:\"\",CommandPreviewText:\"Display Name\",RunByServer:0b}");
        assertEquals("[failure] Error: Command string cannot be empty. Please provide a command after the display name.",
                s.run("/bundle commanditem \"Display Name\""));
        // Without a command nothing is given: slot 1 stays empty.
        assertFalse(s.run("inv").contains("1: "));
    }

    @Test
    void adminloreToggles() throws Exception {
        TestServer s = new TestServer(4);
        assertEquals("[feedback] Admin lore preview for you is now ENABLED.", s.run("/bundle adminlore"));
        // With the preview on, newly made command items get lore showing their source and command.
        assertHas(s.run("/bundle commanditem X /say x", "inv"), "lore=[\"Source: PLAYER\", \"Command: say x\", ");
        assertEquals("[feedback] Admin lore preview for you is now DISABLED.", s.run("/bundle adminlore"));
        // The preview is kept per player, so the console is refused.
        assertEquals("[console failure] This command can only be run by a player.", s.run("console bundle adminlore"));
    }

    @Test
    void withoutOpOnlyHelpAndListWhileTheConsoleRunsAll() throws Exception {
        TestServer s = new TestServer(0);
        assertHas(s.run("/cb"), "CrateBundles Helpful Commands:");
        assertEquals("[feedback] " + LIST, s.run("/bundle list"));
        // Only list is suggested; help is the bare command.
        assertEquals("[suggest] list", s.run("suggest /bundle "));
        for (String command : List.of("give Steve rare_bundle", "reload", "create x", "modify rare_bundle", "commanditem X /say x",
                "adminlore", "rename rare_bundle y", "name rare_bundle Y", "lore rare_bundle clear", "color rare_bundle red",
                "glint rare_bundle")) {
            // Every other subcommand fails as though it did not exist. The command is passed as
            // the assertion message so a failure names it.
            assertEquals("[failure] Unknown or incomplete command", s.run("/bundle " + command), command);
        }
        // The console is not limited by op level and can still give and rename.
        assertEquals("[console] Gave 1x of 'Rare Bundle' to Steve.", s.run("console bundle give Steve rare_bundle"));
        assertEquals("[console] Bundle key 'vote_bundle' renamed to 'v2' successfully.", s.run("console bundle rename vote_bundle v2"));
        // The console's give lands in the player's slot 0.
        assertHas(s.run("inv"), "0: " + RARE);
    }
}
