/*
 * Registers the /bundle command tree, its /cb and /cratebundle aliases and the /page help command,
 * and implements each subcommand as a static handler that reads and changes the shared
 * configuration from ConfigManager. Brigadier parses each argument, a permission check in
 * `requires` decides whether the node is visible at all, and the matching execute method then
 * looks up the bundle by its lowercased key. Handlers that change a bundle first edit the
 * in-memory BundleTypeConfig, then call ConfigManager.saveConfig(), and only then send feedback
 * built from MessagesConfig templates with %placeholder% values. Give and commanditem build
 * ItemStacks and put them into a player's inventory, dropping them at the player's feet when a
 * give does not fit. Help pages are stored as marked-up strings and turned into hoverable,
 * clickable chat lines when shown.
 */
package me.andy.cratebundles.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.MessagesConfig;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RewardConfig;
import me.andy.cratebundles.util.BundleUtils;
import me.andy.cratebundles.util.ModPermissions;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Holds no instance state: every member is static, and bundle data lives in the ModConfig returned
 * by ConfigManager.getConfig(), so each handler sees changes made by earlier commands and by the
 * GUI.
 */
public class BundleCommand {

    // --- NBT keys for command items and kit previews ---
    public static final String COMMAND_PAPER_IDENTIFIER_KEY = "CrateBundleCommandItem";
    /**
     * Keys written into an item's CUSTOM_DATA compound by executeCommandItem; together with the
     * boolean identifier key they mark a light item as a command reward carrying its command text,
     * description and run-by-server flag.
     */
    public static final String COMMAND_PAPER_CMD_TAG = "CommandString";
    public static final String COMMAND_PAPER_DESC_TAG = "CommandDescription";
    public static final String COMMAND_PAPER_RUN_BY_SERVER_TAG = "RunByServer";
    /**
     * Public tag names for kit preview items, kept next to the command item keys so that all
     * custom-data key names used by the mod's commands sit in one place.
     */
    public static final String KIT_PREVIEW_ITEM_TAG = "CrateBundleKitPreviewItem";
    public static final String KIT_PREVIEW_PARENT_BUNDLE_KEY_TAG = "ParentBundleKey";
    public static final String KIT_PREVIEW_MULTI_REWARD_INDEX_TAG = "MultiRewardIndex";

    /**
     * Maps what a user may type for /bundle color to a bundle item id; executeSetColor looks input
     * up here after lowercasing, and bundleColorSuggester offers every key in sorted order.
     */
    private static final Map<String, String> COLOR_INPUT_TO_MATERIAL_ID_MAP = new HashMap<>();

    static {
        // Both "none" and a lone "&" give the plain undyed bundle, so a user can return a colored
        // bundle to the default look.
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("none", "minecraft:bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&", "minecraft:bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("white", "minecraft:white_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&f", "minecraft:white_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("orange", "minecraft:orange_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&6", "minecraft:orange_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("magenta", "minecraft:magenta_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&d", "minecraft:magenta_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("light_blue", "minecraft:light_blue_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("lightblue", "minecraft:light_blue_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&b", "minecraft:light_blue_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("yellow", "minecraft:yellow_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&e", "minecraft:yellow_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("lime", "minecraft:lime_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&a", "minecraft:lime_bundle");
        // Most colors have a name key and an &-code key; pink and brown are reachable only by
        // name, while light blue, light gray and gray also accept joined or alternate spellings.
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("pink", "minecraft:pink_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("gray", "minecraft:gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("grey", "minecraft:gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&8", "minecraft:gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("light_gray", "minecraft:light_gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("lightgray", "minecraft:light_gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&7", "minecraft:light_gray_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("cyan", "minecraft:cyan_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&3", "minecraft:cyan_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("purple", "minecraft:purple_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&5", "minecraft:purple_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("blue", "minecraft:blue_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&1", "minecraft:blue_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("brown", "minecraft:brown_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("green", "minecraft:green_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&2", "minecraft:green_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("red", "minecraft:red_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&4", "minecraft:red_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("black", "minecraft:black_bundle");
        COLOR_INPUT_TO_MATERIAL_ID_MAP.put("&0", "minecraft:black_bundle");
    }

    /**
     * Upper bound for the /page bundle argument and for the error text in executeShowHelpPage; it
     * must equal the number of HELP_PAGE lists and switch cases, otherwise a page would be
     * unreachable or fall into the invalid-page branch.
     */
    private static final int MAX_HELP_PAGES = 4;

    /**
     * Each entry has the form text{hover text}<action:type,value>, where text and hover use &
     * color codes; the " " entries print blank spacer lines, and the %player% in an action value
     * is replaced with the viewer's name when shown.
     */
    private static final List<String> HELP_PAGE_1 = Arrays.asList(
            " ", " ",
            "&6&m                  &r  &6CrateBundles Helpful Commands:  &6&m                  ",
            "&7➡                                                                              {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/bundle give 'player' 'bundle' or 'bundle:kit_name'{Give a player a CrateBundle or kit redeem item}<action:suggest_command,/cb give %player% CLICKME>",
            "&a/bundle list{Shows a list of CrateBundle 'names'          Show the Bundles name and lore}<action:suggest_command,/cb list>",
            "&a/bundle create 'name'{Create CrateBundles}<action:suggest_command,/cb create>",
            "&a/bundle modify 'name'{Modify CrateBundles with an advanced GUI}<action:suggest_command,/cb modify CLICKME>",
            "&a/bundle commanditem \"DisplayName\" /command{Create command item with display name and command.}<action:suggest_command,/cb commanditem \"My Command\" />",
            "&eClick me to see more on CrateBundles modify GUI{}<action:run_command,/page bundle 2>",
            "&7➡                                                                              {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/bundle rename 'name' 'name'{rename CrateBundles 'name'}<action:suggest_command,/cb rename CLICKME>",
            "&a/bundle name 'name' 'displayname'{Give the CrateBundle a displayname,     This can be example: '&.4&.l&4&lBundle&r'.}<action:suggest_command,/cb name CLICKME>",
            "&a/bundle lore ADD|SET|REMOVE|CLEAR{Set CrateBundles lore}<action:suggest_command,/cb lore CLICKME>",
            "&a/bundle color 'name'{Change the CrateBundle color works with '&1&.1&r' or names '&1blue&r'}<action:suggest_command,/cb color CLICKME>",
            "&a/bundle glint 'name'{Toggle the CrateBundle enchantment glint}<action:suggest_command,/cb glint CLICKME>",
            "&eClick me to see more on CrateBundle lore:{}<action:run_command,/page bundle 3>",
            "&7➡                                                                              {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/bundle adminlore{Toggle extra lore in preview screen.}<action:suggest_command,/cb adminlore>",
            "&d/bundle reload{Reloads all CrateBundle configs after edits. Please use the ingame /cb modify instead of editing the config files.}<action:suggest_command,/cb reload>",
            "&e/cb is an Alias :)                       &6[CrateBundle Help Link]{This is my discord i dont have a github etc yet will look into it :)}<action:open_url,https://support.example/invite>"
    );

    /**
     * Lines without braces or an action tag are shown as plain colored text with no hover or
     * click, because the optional pattern groups then stay null.
     */
    private static final List<String> HELP_PAGE_2 = Arrays.asList(
            " ", " ",
            "&6&m                  &r  &6CrateBundles Modify GUI:  &6&m                  ",
            "&7➡                                                                              {}<action:suggest_command,:)>",
            "&a/bundle modify 'name'{Opens the advanced GUI for the specified bundle.}<action:suggest_command,/cb modify CLICKME>",
            "&bRewards Panel (Top 5 Rows):",
            "&7 - Add items/command items from your inventory.",
            "&7 - Left-click an existing reward to pick it up (removes it).",
            "&7 - Right-click an ITEM or COMMAND reward to open its Property Editor.",
            "&7 - Right-click a KIT (MULTI) reward to open its Kit Editor.",
            "&bControl Panel (Bottom Row):",
            "&7 - Left-most buttons: Toggle permission requirement and edit permission node for opening the bundle.",
            "&7 - Other buttons: Cycle GUI Layout, Item Animation Variant, and Pane Animation Style.",
            "&7➡                                                                              {}<action:suggest_command,:)>",
            "&bAll animation settings add up to 768 Unique animations! &l:o",
            "&eClose the GUI to save all changes to the bundle."
    );

    /**
     * Each lore command line suggests a partly filled /bundle lore command into the chat box,
     * leaving CLICKME for the user to replace with a bundle key.
     */
    private static final List<String> HELP_PAGE_3 = Arrays.asList(
            " ", " ",
            "&6&m                  &r  &6CrateBundles Lore Commands:  &6&m                  ",
            "&7➡                                                                              {}<action:suggest_command,:)>",
            "&a/bundle lore 'name' add 'text'{Adds a line of lore to the bundle item.}<action:suggest_command,/bundle lore CLICKME add>",
            "&a/bundle lore 'name' set 'line_num' 'text'{Sets a specific lore line (1-indexed).}<action:suggest_command,/bundle lore CLICKME set>",
            "&a/bundle lore 'name' remove 'line_num'{Removes a specific lore line (1-indexed).}<action:suggest_command,/bundle lore CLICKME remove>",
            "&a/bundle lore 'name' clear{Clears all lore from the bundle item.}<action:suggest_command,/bundle lore CLICKME clear>"
    );

    /**
     * An empty {} hover section is allowed; executeShowHelpPage skips empty hover text, so only
     * the click action takes effect.
     */
    private static final List<String> HELP_PAGE_4 = Arrays.asList(
            " ", " ",
            "&6&m                  &r  &6CrateBundles Additional Info:  &6&m                  ",
            "&7More detailed information or advanced topics can be placed here.",
            "&eFor support, please visit our community page (if applicable). {}<action:open_url,https://example.com>"
    );

    // Splits a help line into main text, optional {hover text} and optional <action:type,value>
    private static final Pattern HELP_LINE_PATTERN = Pattern.compile("^(.*?)(?:\\{(.*?)\\})?(?:<action:(.+?),(.+?)>)?$");

    /**
     * Gate used by every `requires` clause; whether or not the permissions mod is loaded, both
     * paths end in hasCommandPermission with defaultOpLevel, so the result depends on that level
     * alone.
     */
    private static boolean hasPermission(CommandSourceStack source, String permissionNode, int defaultOpLevel) {
        // The try around this branch catches linkage errors, so a permissions mod whose classes or
        // methods differ from what this code was built against still leads to the op-level check
        // instead of a crash.
        if (FabricLoader.getInstance().isModLoaded("fabric-permissions-api-v0")) {
            try {
                return hasCommandPermission(source, defaultOpLevel);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                // Reached when the permission classes fail to link at call time; the same op-level
                // check then decides.
                return checkOpLevelFallback(source, defaultOpLevel);
            }
        } else {
            return checkOpLevelFallback(source, defaultOpLevel);
        }
    }

    /**
     * Thin wrapper kept as a separate name for the op-level path; it behaves exactly like
     * hasCommandPermission.
     */
    private static boolean checkOpLevelFallback(CommandSourceStack source, int requiredLevel) {
        return hasCommandPermission(source, requiredLevel);
    }
    
    /**
     * Builds the whole command tree at once; suggestion providers are created first because
     * several branches share them, and the main node must be registered before the aliases can
     * redirect to it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess) {
        // Suggests every configured bundle key in alphabetical order; when the config or its map
        // is missing it returns an empty suggestion list instead of failing.
        SuggestionProvider<CommandSourceStack> bundleKeySuggester = (context, builder) -> {
            ModConfig config = ConfigManager.getConfig();
            if (config != null && config.bundleTypes != null) {
                config.bundleTypes.keySet().stream().sorted().forEach(builder::suggest);
            }
            return builder.buildFuture();
        };

        // Suggests plain bundle keys plus "key:kitname" entries for each MULTI reward, matching
        // the format executeGive parses; kit names are color-stripped and lowercased, just as
        // executeGive compares them.
        SuggestionProvider<CommandSourceStack> bundleAndKitSuggester = (context, builder) -> {
            ModConfig config = ConfigManager.getConfig();
            if (config == null || config.bundleTypes == null) return builder.buildFuture();
            // Lowercased so it can be compared with the lowercased kit names when ranking
            // suggestions.
            String currentInput = builder.getRemaining().toLowerCase();
            List<String> allPossibleSuggestions = new ArrayList<>();
            config.bundleTypes.keySet().stream().forEach(allPossibleSuggestions::add);
            // Rewards with no display name are left out, since executeGive can only find a kit by
            // its stripped display name.
            config.bundleTypes.entrySet().stream()
                .flatMap(bundleEntry -> {
                    String bundleKey = bundleEntry.getKey();
                    BundleTypeConfig bundleConfig = bundleEntry.getValue();
                    if (bundleConfig.rewards == null) return Stream.empty();
                    return bundleConfig.rewards.stream()
                        .filter(r -> "MULTI".equalsIgnoreCase(r.type))
                        .filter(r -> r.displayName != null)
                        .map(kitReward -> {
                            String kitNameFromConfig = Cratebundles.stripColorCodes(kitReward.displayName).toLowerCase();
                            return bundleKey + ":" + kitNameFromConfig;
                        });
                })
                .forEach(allPossibleSuggestions::add);
            // Entries that start with the typed text sort first, then everything else, each group
            // alphabetically; for input "vi", "vip" and "vip:starter" come before "common".
            // distinct() removes repeats, such as two kits with the same stripped name.
            allPossibleSuggestions.stream()
                .sorted((s1, s2) -> {
                    boolean s1StartsWithInput = s1.startsWith(currentInput);
                    boolean s2StartsWithInput = s2.startsWith(currentInput);
                    if (s1StartsWithInput && !s2StartsWithInput) return -1;
                    if (!s1StartsWithInput && s2StartsWithInput) return 1;
                    return s1.compareTo(s2);
                })
                .distinct()
                .forEach(builder::suggest);
            return builder.buildFuture();
        };

        // Offers every accepted color input, names and & codes alike, in sorted order.
        SuggestionProvider<CommandSourceStack> bundleColorSuggester = (context, builder) -> {
            COLOR_INPUT_TO_MATERIAL_ID_MAP.keySet().stream().sorted().forEach(builder::suggest);
            return builder.buildFuture();
        };

        // The root /bundle with no arguments shows help page 1; give, reload, create, modify,
        // commanditem, adminlore and all editing branches need op level 2, while the root and list
        // need level 0.
        LiteralArgumentBuilder<CommandSourceStack> bundleCommandBuilder =
            Commands.literal("bundle")
                .requires(source -> hasPermission(source, ModPermissions.COMMAND_HELP, 0))
                .executes(context -> executeShowHelpPage(context, 1))
                .then(Commands.literal("give")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_GIVE, 2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("bundle_or_kit_type_and_amount", StringArgumentType.greedyString())
                                        .suggests(bundleAndKitSuggester)
                                        .executes(context -> executeGive(context.getSource(), EntityArgument.getPlayer(context, "player"), StringArgumentType.getString(context, "bundle_or_kit_type_and_amount")))
                                )))
                .then(Commands.literal("reload")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_RELOAD, 2))
                        .executes(context -> executeReload(context.getSource())))
                .then(Commands.literal("list")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_LIST, 0))
                        .executes(context -> executeList(context.getSource())))
                .then(Commands.literal("create")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_CREATE, 2))
                        .then(Commands.argument("bundle_name_input", StringArgumentType.word())
                                .executes(context -> executeCreate(context.getSource(), StringArgumentType.getString(context, "bundle_name_input")))))
                .then(Commands.literal("modify")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("bundle_name", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .executes(context -> executeModify(context.getSource(), StringArgumentType.getString(context, "bundle_name")))))
                .then(Commands.literal("commanditem")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_ADD_CMD_REWARD_ITEM, 2))
                        .then(Commands.argument("displayname_and_command", StringArgumentType.greedyString())
                                .executes(context -> {
                                    // Greedy argument, so the whole rest of the line arrives as
                                    // one string that is split by hand below.
                                    String fullInput = StringArgumentType.getString(context, "displayname_and_command").trim();
                                    // A '/' inside double quotes is skipped, so a display name may
                                    // itself contain a slash.
                                    String displayName; String commandToRun; int firstSlashIndex = -1; boolean inQuote = false;
                                    // The first '/' outside of quotes separates the display name from the command
                                    for (int i = 0; i < fullInput.length(); i++) {
                                        char c = fullInput.charAt(i);
                                        if (c == '"') { inQuote = !inQuote; }
                                        else if (c == '/' && !inQuote) { firstSlashIndex = i; break; }
                                    }
                                    // For `"My Command" /say hi` the quote opens at 0 and closes
                                    // at 11, the slash is found at 13, the name becomes `"My
                                    // Command"` and the command `say hi`; with no slash outside
                                    // quotes the whole input is the name and the command is empty,
                                    // which executeCommandItem then rejects.
                                    if (firstSlashIndex != -1) {
                                        displayName = fullInput.substring(0, firstSlashIndex).trim();
                                        commandToRun = fullInput.substring(firstSlashIndex + 1).trim();
                                    } else {
                                        displayName = fullInput; commandToRun = "";
                                    }
                                    // The length check keeps a lone `"` from reaching substring(1,
                                    // 0), which would throw because it both starts and ends with a
                                    // quote.
                                    if (displayName.startsWith("\"") && displayName.endsWith("\"") && displayName.length() > 1) {
                                        displayName = displayName.substring(1, displayName.length() - 1);
                                    }
                                    return executeCommandItem(context.getSource(), displayName, commandToRun);
                                })))
                .then(Commands.literal("adminlore")
                        .requires(source -> hasPermission(source, ModPermissions.PREVIEW_ADMIN, 2))
                        .executes(context -> executeToggleAdminLore(context.getSource())))
                .then(Commands.literal("rename")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("old_bundle_key", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .then(Commands.argument("new_bundle_key", StringArgumentType.word())
                                        .executes(context -> executeRename(context.getSource(),
                                                StringArgumentType.getString(context, "old_bundle_key"),
                                                StringArgumentType.getString(context, "new_bundle_key"))))))
                .then(Commands.literal("name")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("bundle_key", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .then(Commands.argument("display_name", StringArgumentType.greedyString())
                                        .executes(context -> executeSetName(context.getSource(),
                                                StringArgumentType.getString(context, "bundle_key"),
                                                StringArgumentType.getString(context, "display_name"))))))
                .then(Commands.literal("lore")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("bundle_key", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .then(Commands.literal("set")
                                        .then(Commands.argument("line_number", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("lore_text", StringArgumentType.greedyString())
                                                        .executes(context -> executeSetLore(context.getSource(),
                                                                StringArgumentType.getString(context, "bundle_key"),
                                                                IntegerArgumentType.getInteger(context, "line_number"),
                                                                StringArgumentType.getString(context, "lore_text"))))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("lore_text", StringArgumentType.greedyString())
                                                .executes(context -> executeAddLore(context.getSource(),
                                                        StringArgumentType.getString(context, "bundle_key"),
                                                        StringArgumentType.getString(context, "lore_text")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("line_number", IntegerArgumentType.integer(1))
                                                .executes(context -> executeRemoveLore(context.getSource(),
                                                        StringArgumentType.getString(context, "bundle_key"),
                                                        IntegerArgumentType.getInteger(context, "line_number")))))
                                .then(Commands.literal("clear")
                                        .executes(context -> executeClearLore(context.getSource(),
                                                StringArgumentType.getString(context, "bundle_key"))))))
                .then(Commands.literal("color")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("bundle_key", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .then(Commands.argument("color_name_or_code", StringArgumentType.greedyString())
                                        .suggests(bundleColorSuggester)
                                        .executes(context -> executeSetColor(context.getSource(),
                                                StringArgumentType.getString(context, "bundle_key"),
                                                StringArgumentType.getString(context, "color_name_or_code"))))))
                .then(Commands.literal("glint")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_MODIFY, 2))
                        .then(Commands.argument("bundle_key", StringArgumentType.word())
                                .suggests(bundleKeySuggester)
                                .executes(context -> executeToggleGlint(context.getSource(),
                                        StringArgumentType.getString(context, "bundle_key")))));

        // The returned node is the redirect target for the aliases below, so /cb give ... is
        // parsed exactly like /bundle give ....
        LiteralCommandNode<CommandSourceStack> mainBundleNode = dispatcher.register(bundleCommandBuilder);

        // Separate top-level /page bundle <n> command that the help lines run when clicked; the
        // argument type already limits n to 1 through MAX_HELP_PAGES.
        LiteralArgumentBuilder<CommandSourceStack> pageCommandBuilder =
                Commands.literal("page")
                        .requires(source -> hasPermission(source, ModPermissions.COMMAND_HELP, 0))
                        .then(Commands.literal("bundle")
                                .then(Commands.argument("pagenum", IntegerArgumentType.integer(1, MAX_HELP_PAGES))
                                        .executes(context -> executeShowHelpPage(context, IntegerArgumentType.getInteger(context, "pagenum")))
                                )
                        );
        dispatcher.register(pageCommandBuilder);

        // Each alias has its own executes so that a bare /cb or /cratebundle shows help page 1,
        // while any further arguments follow the redirect into the /bundle children.
        if (mainBundleNode != null) {
            dispatcher.register(Commands.literal("cb")
                    .requires(source -> hasPermission(source, ModPermissions.COMMAND_HELP, 0))
                    .executes(context -> executeShowHelpPage(context, 1))
                    .redirect(mainBundleNode));
            dispatcher.register(Commands.literal("cratebundle")
                    .requires(source -> hasPermission(source, ModPermissions.COMMAND_HELP, 0))
                    .executes(context -> executeShowHelpPage(context, 1))
                    .redirect(mainBundleNode));
        } else {
            Cratebundles.LOGGER.error("Failed to register aliases for /bundle as the main node was not found.");
        }
    }

    /**
     * Turns one HELP_PAGE list into chat lines, parsing each entry with HELP_LINE_PATTERN and
     * attaching hover and click events to the formatted text; returns 1 on success and 0 for an
     * unknown page number.
     */
    private static int executeShowHelpPage(CommandContext<CommandSourceStack> context, int pageNum) {
        CommandSourceStack source = context.getSource();
        HolderLookup.Provider registryLookup = source.registryAccess();

        List<String> helpLines;
        // The default case covers page numbers outside 1 to 4, which the /page argument bounds
        // already block but the help executes could reach if called with another value.
        switch (pageNum) {
            case 1: helpLines = HELP_PAGE_1; break;
            case 2: helpLines = HELP_PAGE_2; break;
            case 3: helpLines = HELP_PAGE_3; break;
            case 4: helpLines = HELP_PAGE_4; break;
            default:
                source.sendFailure(Component.literal("Invalid help page: " + pageNum + ". Valid pages: 1-" + MAX_HELP_PAGES + ". Use /page bundle <num>"));
                return 0;
        }

        // Blank lines before and after the page separate it from earlier chat output.
        source.sendSuccess(() -> Component.literal(" "), false);

        for (String line : helpLines) {
            Matcher matcher = HELP_LINE_PATTERN.matcher(line);
            // The main text is formatted and copied into a MutableComponent so its style can be
            // replaced below with one that keeps the formatting and adds events.
            if (matcher.matches()) {
                String mainTextStr = matcher.group(1);
                String hoverTextStr = matcher.group(2);
                String actionTypeStr = matcher.group(3);
                String actionValueStrOriginal = matcher.group(4);

                MutableComponent formattedLine = Cratebundles.formatTextWithColorCodes(mainTextStr, registryLookup).copy();
                Style currentStyle = formattedLine.getStyle();

                // An empty {} section gives an empty group 2, which is skipped so no empty tooltip
                // is attached.
                if (hoverTextStr != null && !hoverTextStr.isEmpty()) {
                    currentStyle = currentStyle.withHoverEvent(new HoverEvent.ShowText(Cratebundles.formatTextWithColorCodes(hoverTextStr, registryLookup)));
                }

                if (actionTypeStr != null && actionValueStrOriginal != null) {
                    String trimmedActionType = actionTypeStr.trim().toLowerCase();
                    String finalActionValue = actionValueStrOriginal.trim();

                    // Filled in only when a player runs the command; for console or other
                    // non-player sources getPlayer() gives null and the %player% text stays as
                    // written, with any exception swallowed.
                    if (finalActionValue.contains("%player%")) {
                        try {
                            ServerPlayer player = source.getPlayer();
                            if (player != null) {
                                finalActionValue = finalActionValue.replace("%player%", player.getName().getString());
                            }
                        } catch (Exception e) { /* Player doesn't exist or source is not a player */ }
                    }

                    ClickEvent clickEvt = null;
                    // Only three action types are recognized; any other type leaves clickEvt null
                    // and the line is sent without a click event.
                    switch (trimmedActionType) {
                        case "suggest_command": clickEvt = new ClickEvent.SuggestCommand(finalActionValue); break;
                        case "run_command": clickEvt = new ClickEvent.RunCommand(finalActionValue); break;
                        case "open_url":
                            try {
                                String urlToOpen = finalActionValue;
                                if (!urlToOpen.matches("^(?:[a-zA-Z]+:).*")) {
                                    urlToOpen = "http://" + urlToOpen;
                                }
                                clickEvt = new ClickEvent.OpenUrl(new URI(urlToOpen));
                            } catch (URISyntaxException ignored) {
                            }
                            break;
                    }
                    if (clickEvt != null) {
                        currentStyle = currentStyle.withClickEvent(clickEvt);
                    }
                }
                formattedLine.setStyle(currentStyle);
                source.sendSuccess(() -> formattedLine, false);
            } else {
                source.sendSuccess(() -> Cratebundles.formatTextWithColorCodes(line, registryLookup), false);
            }
        }
        source.sendSuccess(() -> Component.literal(" "), false);
        return 1;
    }

    /**
     * Flips the per-player admin-lore preview flag and reports the new state; non-player sources
     * fail at getPlayerOrException and receive the player-only message.
     */
    private static int executeToggleAdminLore(CommandSourceStack source) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Cratebundles.toggleAdminLorePreview(player);
            // The state is read back after toggling instead of being computed locally, so the
            // message shows whatever toggleAdminLorePreview actually stored.
            boolean newState = Cratebundles.isPlayerAdminLorePreviewEnabled(player);
            Component statusText = Component.literal(newState ? "ENABLED" : "DISABLED").withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
            // Only the plain text of the status is placed into the message template, so the green
            // or yellow styling built on the line above does not carry into the message.
            Map<String, String> placeholders = Map.of("%status%", statusText.getString());
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandAdminLoreToggle, placeholders, registryLookup), false);
            return 1;
        } catch (CommandSyntaxException e) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandGenericErrorPlayerOnly, registryLookup));
            return 0;
        }
    }

    /**
     * Builds a light item tagged as a command reward and gives it to the calling player, who can
     * then place it into a bundle through the config GUI; returns 0 for a non-player source, an
     * empty command or an unexpected error.
     */
    private static int executeCommandItem(CommandSourceStack source, String displayNameRaw, String commandString) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();

        try {
            ServerPlayer player = source.getPlayerOrException();
            // One more leading slash is removed here, so an input such as `Name //say hi` still
            // ends as `say hi`.
            String cleanCommandString = commandString.trim();
            if (cleanCommandString.startsWith("/")) {
                cleanCommandString = cleanCommandString.substring(1);
            }

            if (cleanCommandString.isEmpty()) {
                source.sendFailure(Component.literal("Error: Command string cannot be empty. Please provide a command after the display name.").withStyle(ChatFormatting.RED));
                return 0;
            }

            String cleanDisplayName = displayNameRaw.trim();
            if (cleanDisplayName.isEmpty()) {
                // A blank or all-quote-stripped name falls back to a fixed default so the item
                // always has a visible name.
                cleanDisplayName = "Command Item";
            }

            // The light block item serves as the carrier; what makes it a command item is the
            // custom data written below, not the item type.
            ItemStack commandRepresentationItem = new ItemStack(Items.LIGHT, 1);

            // The identifier flag, command, empty description, preview text and a run-by-server
            // flag of false form the item's custom data; the preview key is a literal rather than
            // one of the class constants.
            CompoundTag customNbt = new CompoundTag();
            customNbt.putBoolean(BundleCommand.COMMAND_PAPER_IDENTIFIER_KEY, true);
            customNbt.putString(BundleCommand.COMMAND_PAPER_CMD_TAG, cleanCommandString);
            customNbt.putString(BundleCommand.COMMAND_PAPER_DESC_TAG, "");
            customNbt.putString("CommandPreviewText", cleanDisplayName);
            customNbt.putBoolean(BundleCommand.COMMAND_PAPER_RUN_BY_SERVER_TAG, false);
            commandRepresentationItem.set(DataComponents.CUSTOM_DATA, CustomData.of(customNbt));

            Component itemName = Cratebundles.formatTextWithColorCodes(cleanDisplayName, registryLookup);
            commandRepresentationItem.set(DataComponents.CUSTOM_NAME, itemName);

            List<Component> lore = new ArrayList<>();
            // With admin lore enabled the tooltip shows the source and the raw command; otherwise
            // it shows a hint about the config GUI, and both variants end with the edit hint line.
            if (Cratebundles.isPlayerAdminLorePreviewEnabled(player)) {
                lore.add(Component.literal("Source: ").append(Component.literal("PLAYER").withStyle(ChatFormatting.GREEN)));
                lore.add(Component.literal("Command: ").withStyle(ChatFormatting.AQUA).append(Component.literal(cleanCommandString).withStyle(ChatFormatting.WHITE)));
            } else {
                lore.add(Component.literal("Place in bundle config GUI to customize.").withStyle(ChatFormatting.GRAY));
            }
            lore.add(Component.literal("Can be edited in GUI properties.").withStyle(ChatFormatting.YELLOW));
            commandRepresentationItem.set(DataComponents.LORE, new ItemLore(lore));

            // The boolean result of add is not checked here, unlike in executeGive, so no drop or
            // warning happens in this handler.
            player.getInventory().add(commandRepresentationItem);

            Map<String, String> placeholders = Map.of("%item_name%", itemName.getString());
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandCommandItemGiven, placeholders, registryLookup), false);
            return 1;

        } catch (CommandSyntaxException e) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandGenericErrorPlayerOnly, registryLookup));
            return 0;
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and reported to the sender as a
            // generic internal error, returning 0.
            Cratebundles.LOGGER.error("An unexpected error occurred during commanditem execution for player {}: {}", source.getTextName(), e.getMessage(), e);
            source.sendFailure(Component.literal("An internal error occurred while creating the command item. Check server logs for details.").withStyle(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Adds a new empty bundle type under the lowercased key, saves it and opens the config GUI for
     * a player sender; a duplicate key fails with 0 and nothing is changed.
     */
    private static int executeCreate(CommandSourceStack source, String originalBundleName) throws CommandSyntaxException {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        // Keys are stored lowercase so "Gold" and "gold" name the same bundle; every other handler
        // lowercases its input the same way.
        String bundleKey = originalBundleName.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_name%", bundleKey);
        ModConfig currentConfig = ConfigManager.getConfig();
        if (currentConfig.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandCreateErrorExists, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig newBundle = new BundleTypeConfig();
        // For the key "super_rare" the starting display name is "Super Rare (New)".
        newBundle.displayName = formatBundleTypeToDisplayName(bundleKey) + " (New)";
        newBundle.rewards = new ArrayList<>();
        currentConfig.bundleTypes.put(bundleKey, newBundle);
        // Saved before the GUI opens, so the new bundle is on disk even if the sender is not a
        // player and no GUI can open.
        ConfigManager.saveConfig();
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandCreateSuccess, placeholders, registryLookup), true);
        try {
            ServerPlayer player = source.getPlayerOrException();
            Cratebundles.openBundleConfigDisplayGui(player, bundleKey, newBundle);
        } catch (CommandSyntaxException e) {
            // A console or other non-player sender gets a follow-up message instead of the GUI;
            // the bundle has already been created and the method still returns 1.
            Map<String, String> followUpPlaceholders = Map.of("%bundle_name%", bundleKey, "%mod_id%", Cratebundles.MOD_ID);
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandCreateFollowUp, followUpPlaceholders, registryLookup), true);
        }
        return 1;
    }

    /**
     * Opens the config GUI for an existing bundle; an unknown key sends an error and then the
     * bundle list, returning the list's result of 1.
     */
    private static int executeModify(CommandSourceStack source, String bundleName) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig currentConfig = ConfigManager.getConfig();
        String bundleKey = bundleName.toLowerCase();
        Map<String, String> placeholders = Map.of("%bundle_name%", bundleKey);
        if (!currentConfig.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandModifyErrorNotFound, placeholders, registryLookup));
            // Printing the list right after the error lets the sender see valid keys to retry
            // with.
            return executeList(source);
        }
        BundleTypeConfig bundleToModify = currentConfig.bundleTypes.get(bundleKey);
        try {
            ServerPlayer player = source.getPlayerOrException();
            Cratebundles.openBundleConfigDisplayGui(player, bundleKey, bundleToModify);
        } catch (CommandSyntaxException e) {
            Map<String, String> followUpPlaceholders = Map.of("%bundle_name%", bundleKey, "%mod_id%", Cratebundles.MOD_ID);
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandModifyFollowUp, followUpPlaceholders, registryLookup), true);
        }
        return 1;
    }

    /**
     * Gives either bundle items or kit redeem chests to the target player; the greedy input holds
     * the bundle key, an optional ":kitname" part and an optional trailing amount.
     */
    private static int executeGive(CommandSourceStack source, ServerPlayer player, String bundleOrKitTypeAndAmountInput) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig currentConfig = ConfigManager.getConfig();

        String originalInput = bundleOrKitTypeAndAmountInput.trim();
        String[] inputParts = originalInput.split(" ");
        String bundleOrKitTypeInput = inputParts[0];
        int amount = 1;

        // The last word is taken as the amount when it parses as an int; "vip:starter kit 3" gives
        // amount 3 and type "vip:starter kit", and an amount below 1, such as 0, becomes 1.
        if (inputParts.length > 1) {
            try {
                amount = Integer.parseInt(inputParts[inputParts.length - 1]);
                bundleOrKitTypeInput = String.join(" ", Arrays.copyOfRange(inputParts, 0, inputParts.length - 1)).trim();
                if (amount < 1) amount = 1;
            } catch (NumberFormatException e) {
                // When the last word is not a number, including an int overflow, the whole input
                // is used as the type and the amount stays 1, so "vip starter" is looked up as one
                // key.
                amount = 1;
                bundleOrKitTypeInput = originalInput;
            }
        }

        // A single space after the first colon is removed, so "vip: starter" becomes
        // "vip:starter"; a colon at the very end is left alone because there is no next character
        // to check.
        int firstColonIndex = bundleOrKitTypeInput.indexOf(":");
        if (firstColonIndex != -1 && firstColonIndex < bundleOrKitTypeInput.length() - 1) {
            if (bundleOrKitTypeInput.charAt(firstColonIndex + 1) == ' ') {
                bundleOrKitTypeInput = bundleOrKitTypeInput.substring(0, firstColonIndex + 1) +
                        bundleOrKitTypeInput.substring(firstColonIndex + 2);
                Cratebundles.LOGGER.debug("Corrected kit command input (backward compatibility): {}", bundleOrKitTypeInput);
            }
        }
        // Any further ": " sequences in the text are joined the same way.
        bundleOrKitTypeInput = bundleOrKitTypeInput.replace(": ", ":");

        // The limit of 2 splits at the first colon only, so "vip:a:b" gives bundle "vip" and kit
        // name "a:b".
        String[] parts = bundleOrKitTypeInput.toLowerCase().split(":", 2);
        String bundleKey = parts[0];
        String kitName = (parts.length > 1) ? parts[1] : null;

        // An unknown bundle key sends an error with that key and then the bundle list.
        if (currentConfig == null || !currentConfig.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandGiveErrorBundleNotFound, Map.of("%bundle_type%", bundleKey), registryLookup));
            return executeList(source);
        }
        BundleTypeConfig bundleConf = currentConfig.bundleTypes.get(bundleKey);

        if (kitName != null) {
            RewardConfig targetKit = null;
            int kitIndex = -1;
            if (bundleConf.rewards != null) {
                // The first MULTI reward whose color-stripped, lowercased display name equals the
                // kit name wins; its list index is passed along so the created chest refers to
                // that reward's position in the bundle.
                for (int i = 0; i < bundleConf.rewards.size(); i++) {
                    RewardConfig reward = bundleConf.rewards.get(i);
                    if ("MULTI".equalsIgnoreCase(reward.type) && reward.displayName != null) {
                        String strippedKitDisplayName = Cratebundles.stripColorCodes(reward.displayName).toLowerCase();
                        if (strippedKitDisplayName.equals(kitName)) {
                            targetKit = reward; kitIndex = i; break;
                        }
                    }
                }
            }
            if (targetKit == null || kitIndex == -1) {
                source.sendFailure(Component.literal("Error: Kit '" + kitName + "' not found in bundle '" + bundleKey + "' or is not a valid kit.").withStyle(ChatFormatting.RED));
                return executeList(source);
            }
            // Each kit chest is a separate stack created and added one at a time; every chest that
            // does not fit is dropped and triggers its own warning, so several dropped chests give
            // several warnings.
            for (int i = 0; i < amount; i++) {
                ItemStack kitRedeemChest = Cratebundles.createKitRedeemChestForCommand(player, bundleKey, kitIndex, targetKit);
                boolean added = player.getInventory().add(kitRedeemChest);
                if(!added) {
                    player.drop(kitRedeemChest, false);
                    source.sendSuccess(() -> Component.literal("Warning: Could not give all Kit Redeem Chests. Some were dropped at player's feet due to full inventory."), true);
                }
            }
            Component feedbackText = Component.literal("Gave " + amount + "x of Kit Redeem Chest for '" + Cratebundles.stripColorCodes(targetKit.displayName) + "' to " + player.getName().getString()).withStyle(ChatFormatting.GREEN);
            source.sendSuccess(() -> feedbackText, true);
        } else {
            // Without a kit part, one stack of `amount` bundle items is built; the display name
            // falls back to a name derived from the key when the config has none.
            String displayNameString = (bundleConf.displayName != null) ? bundleConf.displayName : formatBundleTypeToDisplayName(bundleKey);
            Component customName = Cratebundles.formatTextWithColorCodes(displayNameString, registryLookup);
            ItemStack bundleStack = BundleUtils.createBundleItemStack(bundleKey, amount, customName);
            boolean added = player.getInventory().add(bundleStack);

            Map<String, String> placeholdersSuccess = new HashMap<>();
            placeholdersSuccess.put("%amount%", String.valueOf(amount));
            placeholdersSuccess.put("%bundle_display_name%", customName.getString());
            placeholdersSuccess.put("%player_name%", player.getName().getString());
            Component feedbackText = Cratebundles.formatConfigurableMessage(msgs.commandGiveSuccess, placeholdersSuccess, registryLookup);

            // A stack that does not fit is dropped at the player's feet, and the success message
            // gets a yellow note saying so.
            if (!added) {
                player.drop(bundleStack, false);
                feedbackText = feedbackText.copy().append(Component.literal(" (Dropped, inventory full)").withStyle(ChatFormatting.YELLOW));
            }
            Component finalFeedbackText = feedbackText;
            source.sendSuccess(() -> finalFeedbackText, true);
        }
        return 1;
    }

    /**
     * Reloads both config files and reports the combined result; the method returns 1 even when a
     * load fails, with the failure shown only in chat.
     */
    private static int executeReload(CommandSourceStack source) {
        // msgs is fetched before the loads run, so the feedback uses the MessagesConfig reference
        // held at that moment.
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        // The two loads are separate statements, so the messages file is reloaded even when the
        // main config fails to load.
        boolean mainConfigLoaded = ConfigManager.loadConfig();
        boolean messagesConfigLoaded = ConfigManager.loadMessagesConfig();

        if (mainConfigLoaded && messagesConfigLoaded) {
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandReloadSuccess, registryLookup), true);
        } else {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandReloadFailure, registryLookup));
        }
        return 1;
    }

    /**
     * Prints one chat line per bundle type, sorted by key, or a none-found message when the config
     * is missing or has no bundles; always returns 1.
     */
    private static int executeList(CommandSourceStack source) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig currentConfig = ConfigManager.getConfig();
        if (currentConfig == null || currentConfig.bundleTypes.isEmpty()) {
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandListNoneFound, registryLookup), false);
            return 1;
        }
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandListHeader, registryLookup), false);
        // Sorting by key gives a stable order, since the map itself may not keep keys in order.
        currentConfig.bundleTypes.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            String typeId = entry.getKey();
            BundleTypeConfig bundleConf = entry.getValue();
            String displayNameRaw = (bundleConf.displayName != null) ? bundleConf.displayName : formatBundleTypeToDisplayName(typeId);
            Component displayNameFormatted = Cratebundles.formatTextWithColorCodes(displayNameRaw, registryLookup);
            // A one-item bundle stack is built only so hovering the display name can show the real
            // item tooltip.
            ItemStack bundleStackForHover = BundleUtils.createBundleItemStack(typeId, 1, displayNameFormatted.copy());
            HoverEvent displayNameHoverEvent = new HoverEvent.ShowItem(ItemStackTemplate.fromNonEmptyStack(bundleStackForHover));
            // The display name click only suggests the modify command, while the ID click runs it
            // at once.
            String commandToSuggestModify = "/bundle modify " + typeId;
            String commandToRunModify = "/bundle modify " + typeId;
            Component hoverTextForId = Component.literal("Click to modify '").append(displayNameFormatted.copy()).append(Component.literal("' (ID: " + typeId + ")"));
            HoverEvent idHoverEvent = new HoverEvent.ShowText(hoverTextForId);
            MutableComponent listEntryLine = Component.literal("- ")
                    .withStyle(ChatFormatting.AQUA)
                    .append(displayNameFormatted.copy()
                            .setStyle(Style.EMPTY
                                    .withClickEvent(new ClickEvent.SuggestCommand(commandToSuggestModify))
                                    .withHoverEvent(displayNameHoverEvent)))
                    .append(Component.literal(" (ID: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(typeId).withStyle(ChatFormatting.YELLOW)
                            .setStyle(Style.EMPTY
                                    .withClickEvent(new ClickEvent.RunCommand(commandToRunModify))
                                    .withHoverEvent(idHoverEvent)))
                    .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
            source.sendSuccess(() -> listEntryLine, false);
        });
        return 1;
    }

    /**
     * Moves a bundle's config to a new key; checks run in order same key, old key missing, new key
     * taken, and each failure returns 0 without changes.
     */
    private static int executeRename(CommandSourceStack source, String oldKeyInput, String newKeyInput) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String oldKey = oldKeyInput.toLowerCase();
        String newKey = newKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%old_key%", oldKey);
        placeholders.put("%new_key%", newKey);
        // Both keys are compared after lowercasing, so "Gold" to "gold" is rejected as the same
        // key.
        if (oldKey.equals(newKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandRenameErrorSameKey, placeholders, registryLookup));
            return 0;
        }
        if (config == null || !config.bundleTypes.containsKey(oldKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandRenameErrorOldNotFound, placeholders, registryLookup));
            return 0;
        }
        if (config.bundleTypes.containsKey(newKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandRenameErrorNewExists, placeholders, registryLookup));
            return 0;
        }
        // remove then put moves the same BundleTypeConfig object, so all its settings and rewards
        // carry over to the new key.
        BundleTypeConfig bundleConfig = config.bundleTypes.remove(oldKey);
        if (bundleConfig != null) {
            config.bundleTypes.put(newKey, bundleConfig);
            ConfigManager.saveConfig();
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandRenameSuccess, placeholders, registryLookup), true);
        } else {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandRenameErrorGeneric, placeholders, registryLookup));
            return 0;
        }
        return 1;
    }

    /**
     * Sets a bundle's display name to the raw text, & codes included; not-found uses the shared
     * bundle-not-found message that the lore, color and glint handlers also use.
     */
    private static int executeSetName(CommandSourceStack source, String bundleKeyInput, String displayName) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        // The raw text is stored so codes stay editable; only the chat placeholder below gets the
        // formatted, code-free version.
        bundleConfig.displayName = displayName;
        ConfigManager.saveConfig();
        placeholders.put("%display_name%", Cratebundles.formatTextWithColorCodes(displayName, registryLookup).getString());
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandNameSetSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Replaces one 1-based lore line, padding the list with empty lines when the number is past
     * the end; the line argument itself has a minimum of 1.
     */
    private static int executeSetLore(CommandSourceStack source, String bundleKeyInput, int lineNumber, String loreText) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        int index = lineNumber - 1;
        if (index < 0) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandLoreErrorLineNum, registryLookup));
            return 0;
        }
        if (bundleConfig.bundleItemLore == null) {
            bundleConfig.bundleItemLore = new ArrayList<>();
        }
        while (bundleConfig.bundleItemLore.size() <= index) {
            bundleConfig.bundleItemLore.add("");
        }
        bundleConfig.bundleItemLore.set(index, loreText);
        ConfigManager.saveConfig();
        placeholders.put("%line_num%", String.valueOf(lineNumber));
        placeholders.put("%lore_text%", Cratebundles.formatTextWithColorCodes(loreText, registryLookup).getString());
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreSetSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Appends one lore line, creating the lore list first when the config has none.
     */
    private static int executeAddLore(CommandSourceStack source, String bundleKeyInput, String loreText) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        if (bundleConfig.bundleItemLore == null) {
            bundleConfig.bundleItemLore = new ArrayList<>();
        }
        bundleConfig.bundleItemLore.add(loreText);
        ConfigManager.saveConfig();
        placeholders.put("%lore_text%", Cratebundles.formatTextWithColorCodes(loreText, registryLookup).getString());
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreAddSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Removes one 1-based lore line and echoes the removed text in the success message.
     */
    private static int executeRemoveLore(CommandSourceStack source, String bundleKeyInput, int lineNumber) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        // No lore at all is reported as a success-styled notice returning 1, not as a failure.
        if (bundleConfig.bundleItemLore == null || bundleConfig.bundleItemLore.isEmpty()) {
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreRemoveErrorNoLore, placeholders, registryLookup), false);
            return 1;
        }
        int index = lineNumber - 1;
        if (index < 0 || index >= bundleConfig.bundleItemLore.size()) {
            placeholders.put("%line_count%", String.valueOf(bundleConfig.bundleItemLore.size()));
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandLoreRemoveErrorInvalidLine, placeholders, registryLookup));
            return 0;
        }
        String removedLore = bundleConfig.bundleItemLore.remove(index);
        ConfigManager.saveConfig();
        placeholders.put("%line_num%", String.valueOf(lineNumber));
        placeholders.put("%removed_lore%", Cratebundles.formatTextWithColorCodes(removedLore, registryLookup).getString());
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreRemoveSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Empties a bundle's lore; a bundle with no lore gets an already-empty notice and returns 1
     * without saving.
     */
    private static int executeClearLore(CommandSourceStack source, String bundleKeyInput) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = Map.of("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        if (bundleConfig.bundleItemLore == null || bundleConfig.bundleItemLore.isEmpty()) {
            source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreClearAlreadyNone, placeholders, registryLookup), false);
            return 1;
        }
        // The list object is kept and emptied, so the config holds an empty list rather than null
        // afterwards.
        bundleConfig.bundleItemLore.clear();
        ConfigManager.saveConfig();
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandLoreClearSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Sets the bundle item id from a color name or & code; input that matches no key fails with 0
     * and leaves the material unchanged.
     */
    private static int executeSetColor(CommandSourceStack source, String bundleKeyInput, String colorNameOrCode) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        // First lookup turns spaces into underscores, so "Light Blue" becomes "light_blue".
        String materialId = COLOR_INPUT_TO_MATERIAL_ID_MAP.get(colorNameOrCode.toLowerCase().replace(" ", "_"));
        if (materialId == null) {
            // Second lookup drops underscores, so an input such as "lime_" or "light__blue" still
            // finds "lime" or "lightblue".
            materialId = COLOR_INPUT_TO_MATERIAL_ID_MAP.get(colorNameOrCode.toLowerCase().replace("_", ""));
        }
        if (materialId == null) {
            materialId = COLOR_INPUT_TO_MATERIAL_ID_MAP.get(colorNameOrCode.toLowerCase());
        }
        if (materialId == null) {
            placeholders.put("%color_input%", colorNameOrCode);
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandColorErrorInvalid, placeholders, registryLookup));
            return 0;
        }
        bundleConfig.bundleItemMaterial = materialId;
        ConfigManager.saveConfig();
        placeholders.put("%material_id%", materialId);
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(msgs.commandColorSetSuccess, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Flips the cosmetic glint flag, saves, and sends the enabled or disabled message to match the
     * new value.
     */
    private static int executeToggleGlint(CommandSourceStack source, String bundleKeyInput) {
        MessagesConfig msgs = ConfigManager.getMessagesConfig();
        HolderLookup.Provider registryLookup = source.registryAccess();
        ModConfig config = ConfigManager.getConfig();
        String bundleKey = bundleKeyInput.toLowerCase();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%bundle_key%", bundleKey);
        if (config == null || !config.bundleTypes.containsKey(bundleKey)) {
            source.sendFailure(Cratebundles.formatConfigurableMessage(msgs.commandNameErrorBundleNotFound, placeholders, registryLookup));
            return 0;
        }
        BundleTypeConfig bundleConfig = config.bundleTypes.get(bundleKey);
        bundleConfig.hasCosmeticGlint = !bundleConfig.hasCosmeticGlint;
        ConfigManager.saveConfig();
        // The message template is chosen after the flip, so it describes the state just stored.
        String feedbackMessageKey = bundleConfig.hasCosmeticGlint ? msgs.commandGlintEnabledSuccess : msgs.commandGlintDisabledSuccess;
        source.sendSuccess(() -> Cratebundles.formatConfigurableMessage(feedbackMessageKey, placeholders, registryLookup), true);
        return 1;
    }

    /**
     * Derives a readable name from a key by splitting on underscores, whitespace and hyphens and
     * capitalizing each piece; "super_rare-crate" becomes "Super Rare Crate".
     */
    private static String formatBundleTypeToDisplayName(String bundleType) {
        String[] parts = bundleType.split("[_\\s-]+");
        StringBuilder displayName = new StringBuilder();
        for (String part : parts) {
            // A leading separator produces an empty first piece, which is skipped so no stray
            // space or exception occurs; an empty key gives an empty name.
            if (!part.isEmpty()) {
                displayName.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase()).append(" ");
            }
        }
        return displayName.toString().trim();
    }

    /**
     * Op-level check: level 0 or below passes everyone, non-player sources pass every level, a
     * non-op player fails every level above 0, and an op passes when the mapped level reaches the
     * required one.
     */
    private static boolean hasCommandPermission(CommandSourceStack source, int level) {
        if (level <= 0) return true;
        
        ServerPlayer player = source.getPlayer();
        if (player == null) return true; // Console
        
        // For an op holding the gamemaster set the mapped level is 2, which passes give and modify
        // checks but would fail a level 3 requirement.
        PlayerList playerList = source.getServer().getPlayerList();
        if (playerList.isOp(player.nameAndId())) {
            // LevelBasedPermissionSet.OWNER maps to level 4
            return getPermissionLevel(source.getServer().getProfilePermissions(player.nameAndId())) >= level;
        }
        
        return false;
    }

    /**
     * Maps the server's permission set to a number for comparison with the required level; any set
     * not matched here counts as 0 and so passes only level 0 checks.
     */
    private static int getPermissionLevel(LevelBasedPermissionSet perms) {
        if (perms == LevelBasedPermissionSet.OWNER) return 4;
        if (perms == LevelBasedPermissionSet.ADMIN) return 3;
        if (perms == LevelBasedPermissionSet.GAMEMASTER) return 2;
        if (perms == LevelBasedPermissionSet.ALL) return 1;
        return 0;
    }
}
