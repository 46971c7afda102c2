/*
 * Loads the two YAML files under the Fabric config directory, the main config and the messages
 * file, into static ModConfig and MessagesConfig instances, and writes them back. initialize()
 * must run first: it resolves the paths, copies any bundled default files that are absent, then
 * loads both. Loading reads each file into a generic map, and the scalar helpers turn it into the
 * config objects, falling back to per-key defaults. Saving goes the other way through configToMap,
 * bundleToMap and rewardToMap. The getters load lazily if nothing is cached yet, so a broken or
 * missing file still yields a usable object.
 */
package me.andy.cratebundles.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.andy.cratebundles.AnimationType;
import me.andy.cratebundles.Cratebundles;

import net.fabricmc.loader.api.FabricLoader;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Manages loading, saving, and reloading of mod configurations from YAML files.
 * Uses SnakeYAML to read/write YAML and reflection to map message keys onto {@link MessagesConfig}.
 *
 * <h3>Defaults</h3>
 * Missing config files are first extracted from bundled defaults in the mod JAR if present;
 * otherwise the defaults from {@link #buildDefaultConfig} / {@link MessagesConfig} are used and written out.
 */
public class ConfigManager {

    /**
     * These names serve both as the file names on disk and as the resource names under /defaults/
     * in the JAR, so renaming one changes both.
     */
    private static final String CONFIG_FILENAME   = "cratebundles.yml";
    private static final String MESSAGES_FILENAME = "cratebundles_messages.yml";

    /** Number of rarity tiers expected in the config. */
    private static final int EXPECTED_RARITY_COUNT = 20;

    /**
     * Set only by initialize(); while they are null the load methods fall back to in-memory
     * defaults and the save methods do nothing.
     */
    private static Path configDir;
    private static Path configFile;
    private static Path messagesFile;

    /**
     * Cached instances that each load replaces as a whole object rather than editing in place.
     */
    private static ModConfig     config;
    private static MessagesConfig messagesConfig;

    /**
     * BLOCK flow style writes nested maps and lists as indented blocks instead of inline braces.
     * Each read and write builds its own Yaml instance rather than sharing one.
     */
    private static Yaml buildYaml() {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setPrettyFlow(true);
        opts.setAllowUnicode(true);
        return new Yaml(opts);
    }

    // INIT / ACCESSORS

    /**
     * Initializes the config directory and loads/extracts config files.
     * Must be called once during mod startup, before any {@link #getConfig()} calls.
     */
    public static void initialize() {
        // Files go in a "cratebundles" subfolder of the loader's config directory.
        configDir    = FabricLoader.getInstance().getConfigDir().resolve("cratebundles");
        configFile   = configDir.resolve(CONFIG_FILENAME);
        messagesFile = configDir.resolve(MESSAGES_FILENAME);

        // A failure here is only logged; the later copy, read and write steps then fail and log
        // too, and the getters still return defaults.
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            Cratebundles.LOGGER.error("Could not create config directory", e);
        }

        // Extraction must come before loading so that a bundled default becomes the file that is
        // read. If there is no bundled copy, the read below fails and returns null, and loadConfig
        // then writes the programmatic defaults. That is how a first run produces a file.
        extractDefaultIfAbsent(CONFIG_FILENAME,   configFile);
        extractDefaultIfAbsent(MESSAGES_FILENAME, messagesFile);

        loadConfig();
        loadMessagesConfig();
    }

    /** Returns the mutable mod config. Never null during normal operation. */
    public static ModConfig getConfig() {
        // Lazily loads if initialize() was never called; without resolved paths this gives
        // in-memory defaults only.
        if (config == null) {
            loadConfig();
        }
        if (config == null) {
            Cratebundles.LOGGER.error("ModConfig still null — using emergency default.");
            config = buildDefaultConfig();
        }
        return config;
    }

    /** Returns the mutable messages config. Never null during normal operation. */
    public static MessagesConfig getMessagesConfig() {
        if (messagesConfig == null) {
            loadMessagesConfig();
        }
        if (messagesConfig == null) {
            Cratebundles.LOGGER.error("MessagesConfig still null — using emergency default.");
            messagesConfig = new MessagesConfig();
        }
        return messagesConfig;
    }

    // LOAD / SAVE

    /**
     * Loads {@code cratebundles.yml} from disk into {@link #config}.
     * Corrupt or missing rarity tiers are reset to defaults.
     * @return {@code true} if the config was loaded successfully.
     */
    public static boolean loadConfig() {
        // Without initialize() there is no path, so defaults are kept in memory and nothing is
        // written.
        if (configFile == null) {
            config = buildDefaultConfig();
            return false;
        }
        Map<String, Object> raw = readYaml(configFile);
        // A missing, unreadable or non-map file is replaced on disk by the full defaults, so any
        // content in a file that fails to parse is overwritten.
        if (raw == null) {
            config = buildDefaultConfig();
            saveConfig();
            return false;
        }

        // Keys absent from the file leave whatever the ModConfig initializer set.
        ModConfig loaded = new ModConfig();

        if (raw.containsKey("loreRarityPrefix")) {
            // String.valueOf turns any scalar into text; a YAML null here becomes the literal text
            // "null".
            loaded.loreRarityPrefix = String.valueOf(raw.get("loreRarityPrefix"));
        }

        Object tiersRaw = raw.get("rarityTiers");
        if (tiersRaw instanceof List<?> tierList) {
            loaded.rarityTiers = new ArrayList<>();
            for (Object t : tierList) {
                // Entries that are not maps are skipped without a warning; a tier with no weight
                // gets 1.
                if (!(t instanceof Map<?, ?> tm)) continue;
                RarityTierConfig tier = new RarityTierConfig();
                tier.name   = getString(tm, "name");
                tier.weight = getInt(tm, "weight", 1);
                tier.color  = getString(tm, "color");
                loaded.rarityTiers.add(tier);
            }
        }
        // The count must be exactly 20. A file with 19 or 21 tiers has its whole list replaced by
        // the 20 default tiers, which drops every custom tier. This reset is made only in memory,
        // not saved here.
        if (loaded.rarityTiers == null || loaded.rarityTiers.size() != EXPECTED_RARITY_COUNT) {
            Cratebundles.LOGGER.warn("Rarity tiers missing or wrong count — resetting to defaults.");
            loaded.rarityTiers = buildDefaultConfig().rarityTiers;
        }

        Object bundlesRaw = raw.get("bundleTypes");
        // Keys pass through String.valueOf, so a numeric key such as 1 is stored as "1". Entries
        // whose value is not a map are skipped.
        if (bundlesRaw instanceof Map<?, ?> bundlesMap) {
            for (Map.Entry<?, ?> entry : bundlesMap.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (entry.getValue() instanceof Map<?, ?> bm) {
                    loaded.bundleTypes.put(key, parseBundleTypeConfig(bm));
                }
            }
        }

        // Assigned only once parsing has finished, so a getter never sees a half-built config.
        config = loaded;
        return true;
    }

    /**
     * Loads {@code cratebundles_messages.yml} from disk into {@link #messagesConfig}.
     * If a field is missing from the file the default value is used and written back.
     * @return {@code true} if the messages were loaded from disk.
     */
    public static boolean loadMessagesConfig() {
        if (messagesFile == null) {
            messagesConfig = new MessagesConfig();
            return false;
        }
        Map<String, Object> raw = readYaml(messagesFile);
        if (raw == null) {
            messagesConfig = new MessagesConfig();
            saveMessagesConfig();
            return false;
        }

        MessagesConfig loaded   = new MessagesConfig();
        MessagesConfig defaults = new MessagesConfig();
        boolean addedNew = false;

        // Only non-static String fields are mapped. Fields of any other type keep the value set by
        // the MessagesConfig constructor.
        for (Field field : MessagesConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            if (field.getType() != String.class)         continue;
            try {
                field.setAccessible(true);
                if (raw.containsKey(field.getName())) {
                    // A key that is present but empty in YAML yields the text "null" rather than
                    // the default.
                    field.set(loaded, String.valueOf(raw.get(field.getName())));
                } else {
                    // A missing key gets the default value, and addedNew makes the file be
                    // rewritten so it gains that key.
                    field.set(loaded, field.get(defaults));
                    addedNew = true;
                    Cratebundles.LOGGER.info("MessagesConfig: added missing key '{}' with default value.", field.getName());
                }
            } catch (IllegalAccessException e) {
                // The error is only logged; the field keeps its constructor value because loaded
                // is a fresh instance.
                Cratebundles.LOGGER.error("MessagesConfig reflection error for field {}", field.getName(), e);
            }
        }

        messagesConfig = loaded;
        // The rewrite dumps the in-memory values, so any YAML comments in the original file are
        // not carried over.
        if (addedNew) saveMessagesConfig();
        return true;
    }

    /** Persists the current in-memory {@link #config} back to disk. */
    public static void saveConfig() {
        // Does nothing before initialize() or while no config is cached.
        if (config == null || configFile == null) return;
        writeYaml(configFile, configToMap(config));
    }

    /** Persists the current in-memory {@link #messagesConfig} back to disk. */
    public static void saveMessagesConfig() {
        if (messagesConfig == null || messagesFile == null) return;
        Map<String, Object> map = new LinkedHashMap<>();
        // Writes every non-static field whatever its type, while the loader reads back only the
        // String fields.
        for (Field field : MessagesConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                map.put(field.getName(), field.get(messagesConfig));
            } catch (IllegalAccessException ignored) {}
        }
        writeYaml(messagesFile, map);
    }

    // PROGRAMMATIC DEFAULT BUILDERS

    /** Builds the fully default {@link ModConfig}. Used for first-run generation and recovery. */
    static ModConfig buildDefaultConfig() {
        // The 20 tiers here must stay in step with EXPECTED_RARITY_COUNT. A different count would
        // make every load discard the saved tiers and swap in this list again.
        ModConfig d = new ModConfig();

        // Rarity tiers (20 tiers).
        d.rarityTiers = new ArrayList<>(Arrays.asList(
                new RarityTierConfig("Junk",          10_000, "DARK_GRAY"),
                new RarityTierConfig("Basic",          8_000, "GRAY"),
                new RarityTierConfig("Common",         5_000, "WHITE"),
                new RarityTierConfig("Uncommon",       2_500, "GREEN"),
                new RarityTierConfig("Standard",       2_000, "DARK_GREEN"),
                new RarityTierConfig("Fine",           1_500, "YELLOW"),
                new RarityTierConfig("Superior",       1_000, "GOLD"),
                new RarityTierConfig("Rare",             750, "AQUA"),
                new RarityTierConfig("Exceptional",      500, "DARK_AQUA"),
                new RarityTierConfig("Flawless",         400, "BLUE"),
                new RarityTierConfig("Epic",             250, "DARK_BLUE"),
                new RarityTierConfig("Heroic",           200, "DARK_PURPLE"),
                new RarityTierConfig("Masterwork",       150, "LIGHT_PURPLE"),
                new RarityTierConfig("Legendary",        100, "RED"),
                new RarityTierConfig("Mythic",            50, "DARK_RED"),
                new RarityTierConfig("Fabled",            25, "LIGHT_PURPLE"),
                new RarityTierConfig("Artifact",          10, "LIGHT_PURPLE"),
                new RarityTierConfig("Relic",              5, "GOLD"),
                new RarityTierConfig("Unique",             2, "RED"),
                new RarityTierConfig("Transcendent",       1, "DARK_PURPLE")
        ));

        // rare_bundle: one simple ITEM reward
        BundleTypeConfig rare = new BundleTypeConfig();
        // Fields not set here, such as glint, item cycle variant and display variant 3, keep the
        // BundleTypeConfig defaults.
        rare.displayName = "&5&lRare Bundle";
        rare.broadcastMessage = "Wow! %player% found something amazing in a Rare Bundle!";
        rare.bundleItemLore = new ArrayList<>(Arrays.asList(
                "&dContains powerful items!",
                "&dRight click to redeem"
        ));
        rare.bundleItemMaterial = "minecraft:purple_bundle";
        rare.animationStyle = AnimationType.DEFAULT.name();

        RewardConfig netherite = new RewardConfig();
        netherite.type = "ITEM";
        netherite.item = "minecraft:netherite_ingot";
        netherite.count = 1;
        netherite.displayName = "A Precious Netherite Ingot";
        netherite.weight = 50;
        rare.rewards.add(netherite);
        d.bundleTypes.put("rare_bundle", rare);

        // vote_bundle: permission required
        BundleTypeConfig vote = new BundleTypeConfig();
        vote.displayName = "&6Vote Bundle";
        vote.broadcastMessage = "%player% just opened a Vote Bundle!";
        vote.bundleItemLore = new ArrayList<>(Arrays.asList(
                "&eYour vote rewards",
                "&eRight click to redeem"
        ));
        vote.bundleItemMaterial = "minecraft:orange_bundle";
        // The style is kept as plain text and is not checked against AnimationType here.
        vote.animationStyle = "SPIRAL_IN";
        // The node below is consulted only because this flag is true.
        vote.requiresPermissionToOpen = true;
        vote.permissionNodeToOpen = "cratebundles.open.vote";

        RewardConfig diamond = new RewardConfig();
        diamond.type = "ITEM";
        diamond.item = "minecraft:diamond";
        diamond.count = 5;
        diamond.displayName = "Shiny Diamonds";
        diamond.weight = 750;
        vote.rewards.add(diamond);
        d.bundleTypes.put("vote_bundle", vote);

        // example_starter: includes a MULTI reward.
        BundleTypeConfig example = new BundleTypeConfig();
        example.displayName = "&aExample Starter Bundle";
        // Wrapped in an ArrayList so the lore list can be modified later, unlike the fixed
        // singleton list.
        example.bundleItemLore = new ArrayList<>(Collections.singletonList("&7A bundle full of examples!"));
        example.bundleItemMaterial = "minecraft:lime_bundle";
        example.animationStyle = "RANDOM_FLASH";
        example.itemCycleVariant = 2;
        example.openingGuiDisplayVariant = 1;
        RewardConfig oak = new RewardConfig();
        oak.type = "ITEM";
        oak.item = "minecraft:oak_log";
        oak.count = 32;
        oak.weight = 5000;
        example.rewards.add(oak);

        RewardConfig kit = new RewardConfig();
        // A MULTI reward has no item of its own. Its contents are the ITEM entries in subRewards,
        // which the converters process recursively.
        kit.type            = "MULTI";
        kit.displayName     = "&bStarter Gear Kit";
        kit.description     = "A basic kit to get you started.";
        kit.displayIconItemId = "minecraft:chest";
        kit.weight = 1500;
        // The list is created here before sub-rewards are added.
        kit.subRewards = new ArrayList<>();

        RewardConfig sword = new RewardConfig();
        sword.type = "ITEM";
        sword.item = "minecraft:stone_sword";
        sword.count = 1;
        sword.displayName = "&fBasic Stone Sword";
        sword.weight = 10;
        kit.subRewards.add(sword);

        RewardConfig bread = new RewardConfig();
        bread.type = "ITEM";
        bread.item = "minecraft:bread";
        bread.count = 8;
        bread.weight = 10;
        kit.subRewards.add(bread);

        example.rewards.add(kit);
        d.bundleTypes.put("example_starter", example);

        return d;
    }

    // BUNDLED DEFAULT EXTRACTION

    /**
     * Copies a bundled default config from the mod JAR into the config directory,
     * but only when the target file does not yet exist.
     * If the resource is missing from the JAR the method returns after logging a warning.
     */
    private static void extractDefaultIfAbsent(String resourceName, Path target) {
        // An existing file is never touched, so user edits survive restarts. REPLACE_EXISTING only
        // matters if the file appears between this check and the copy.
        if (Files.exists(target)) return;
        String resourcePath = "/defaults/" + resourceName;
        // The leading slash resolves the path from the classpath root instead of relative to this
        // class's package.
        try (InputStream in = ConfigManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                // Returning leaves the target absent. The load step then fails to read it and
                // writes generated defaults instead.
                Cratebundles.LOGGER.warn("Bundled default '{}' not found in JAR — will generate programmatically.", resourcePath);
                return;
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            Cratebundles.LOGGER.info("Extracted default config to {}", target);
        } catch (IOException e) {
            Cratebundles.LOGGER.error("Failed to extract default config '{}'", resourceName, e);
        }
    }

    // YAML I/O HELPERS

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYaml(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Yaml yaml = buildYaml();
            Object raw = yaml.load(reader);
            // An empty document loads as null and a top-level list is not a map. Both are treated
            // like an unreadable file.
            return raw instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (IOException | YAMLException e) {
            Cratebundles.LOGGER.error("Failed to read YAML file: {}", path, e);
            return null;
        }
    }

    private static void writeYaml(Path path, Map<String, Object> data) {
        try {
            // Creates the parent folder again in case it was removed after startup.
            Files.createDirectories(path.getParent());
            // newBufferedWriter truncates the existing file and rewrites it from the map.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                buildYaml().dump(data, writer);
            }
        } catch (IOException e) {
            Cratebundles.LOGGER.error("Failed to write YAML file: {}", path, e);
        }
    }

    // POJO ↔ Map CONVERTERS

    @SuppressWarnings("unchecked")
    private static BundleTypeConfig parseBundleTypeConfig(Map<?, ?> m) {
        // Each scalar falls back on its own, so a bundle entry with only a displayName still
        // parses, with material "minecraft:bundle" and animation DEFAULT.
        BundleTypeConfig b = new BundleTypeConfig();
        b.displayName = getString(m, "displayName");
        b.broadcastMessage = getString(m, "broadcastMessage");
        // getStringOr also applies the fallback when the value is the text "null".
        b.bundleItemMaterial = getStringOr(m, "bundleItemMaterial", "minecraft:bundle");
        b.animationStyle = getStringOr(m, "animationStyle", AnimationType.DEFAULT.name());
        b.hasCosmeticGlint = getBool(m, "hasCosmeticGlint", false);
        b.itemCycleVariant = getInt(m, "itemCycleVariant", 0);
        b.openingGuiDisplayVariant = getInt(m, "openingGuiDisplayVariant", 3);
        b.requiresPermissionToOpen = getBool(m, "requiresPermissionToOpen", false);
        b.permissionNodeToOpen = getString(m, "permissionNodeToOpen");

        Object loreRaw = m.get("bundleItemLore");
        if (loreRaw instanceof List<?> ll) {
            b.bundleItemLore = new ArrayList<>();
            // Null lore lines are dropped, and numbers or booleans are stored as their text.
            for (Object l : ll) if (l != null) b.bundleItemLore.add(l.toString());
        }

        Object rewardsRaw = m.get("rewards");
        // When the rewards key is absent or not a list, the field keeps its empty initial list.
        if (rewardsRaw instanceof List<?> rl) {
            b.rewards = new ArrayList<>();
            for (Object r : rl) {
                if (r instanceof Map<?, ?> rm) b.rewards.add(parseRewardConfig(rm));
            }
        }
        return b;
    }

    /**
     * Recurses through subRewards with no depth limit, so MULTI rewards may nest. A missing count
     * or weight defaults to 1.
     */
    @SuppressWarnings("unchecked")
    private static RewardConfig parseRewardConfig(Map<?, ?> m) {
        RewardConfig r = new RewardConfig();
        r.type = getString(m, "type");
        r.item = getString(m, "item");
        r.count = getInt(m, "count", 1);
        r.nbt = getString(m, "nbt");
        r.command = getString(m, "command");
        r.description = getString(m, "description");
        r.commandPreviewText = getString(m, "commandPreviewText");
        r.runByServer = getBool(m, "runByServer", false);
        r.displayName = getString(m, "displayName");
        r.weight = getInt(m, "weight", 1);
        r.displayIconItemId = getString(m, "displayIconItemId");
        r.displayIconNbt = getString(m, "displayIconNbt");

        Object subRaw = m.get("subRewards");
        if (subRaw instanceof List<?> sl) {
            r.subRewards = new ArrayList<>();
            for (Object s : sl) {
                if (s instanceof Map<?, ?> sm) r.subRewards.add(parseRewardConfig(sm));
            }
        }
        return r;
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so the written file lists loreRarityPrefix,
     * then the tiers, then the bundle types.
     */
    private static Map<String, Object> configToMap(ModConfig cfg) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("loreRarityPrefix", cfg.loreRarityPrefix);

        // rarityTiers
        List<Map<String, Object>> tiers = new ArrayList<>();
        for (RarityTierConfig t : cfg.rarityTiers) {
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("name",   t.name);
            tm.put("weight", t.weight);
            tm.put("color",  t.color);
            tiers.add(tm);
        }
        root.put("rarityTiers", tiers);

        // bundleTypes
        Map<String, Object> bundles = new LinkedHashMap<>();
        // Bundle types are written in the iteration order of cfg.bundleTypes.
        cfg.bundleTypes.forEach((key, b) -> bundles.put(key, bundleToMap(b)));
        root.put("bundleTypes", bundles);

        return root;
    }

    private static Map<String, Object> bundleToMap(BundleTypeConfig b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("displayName",              b.displayName);
        m.put("broadcastMessage",         b.broadcastMessage);
        m.put("bundleItemMaterial",       b.bundleItemMaterial);
        // The lore list is handed to the dumper as is and written as a YAML sequence.
        m.put("bundleItemLore",           b.bundleItemLore);
        m.put("animationStyle",           b.animationStyle);
        m.put("hasCosmeticGlint",         b.hasCosmeticGlint);
        m.put("itemCycleVariant",         b.itemCycleVariant);
        m.put("openingGuiDisplayVariant", b.openingGuiDisplayVariant);
        m.put("requiresPermissionToOpen", b.requiresPermissionToOpen);
        m.put("permissionNodeToOpen",     b.permissionNodeToOpen);

        List<Map<String, Object>> rewards = new ArrayList<>();
        // A null rewards list is written as an empty sequence.
        if (b.rewards != null) b.rewards.forEach(r -> rewards.add(rewardToMap(r)));
        m.put("rewards", rewards);
        return m;
    }

    /**
     * Writes a sparse map: type and weight are always written, and other keys only when they
     * differ from what parseRewardConfig assumes. A count of 1 is omitted and read back as 1;
     * runByServer false is omitted and read back as false. Any change to the parser's defaults
     * must be matched here.
     */
    private static Map<String, Object> rewardToMap(RewardConfig r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", r.type);
        if (r.item                != null) m.put("item",                r.item);
        if (r.count               != 1)    m.put("count",               r.count);
        if (r.nbt                 != null) m.put("nbt",                 r.nbt);
        if (r.command             != null) m.put("command",             r.command);
        if (r.description         != null) m.put("description",         r.description);
        if (r.commandPreviewText  != null) m.put("commandPreviewText",  r.commandPreviewText);
        if (r.runByServer                ) m.put("runByServer",         true);
        if (r.displayName         != null) m.put("displayName",         r.displayName);
        m.put("weight",                                                  r.weight);
        if (r.displayIconItemId   != null) m.put("displayIconItemId",   r.displayIconItemId);
        if (r.displayIconNbt      != null) m.put("displayIconNbt",      r.displayIconNbt);
        // An empty subRewards list is left out rather than written as an empty sequence.
        if (r.subRewards != null && !r.subRewards.isEmpty()) {
            List<Map<String, Object>> subs = new ArrayList<>();
            r.subRewards.forEach(s -> subs.add(rewardToMap(s)));
            m.put("subRewards", subs);
        }
        return m;
    }

    // SCALAR HELPERS
    // These are used to parse values from the loaded YAML, with fallback defaults,
    // since the YAML may have missing keys or null values anywhere.

    private static String getString(Map<?, ?> m, String key) {
        Object v = m.get(key);
        // Text equal to "null" in any case, such as "NULL", counts as absent. So broadcastMessage:
        // "null" disables the broadcast just as a real YAML null does.
        return (v != null && !v.toString().equalsIgnoreCase("null")) ? v.toString() : null;
    }
    private static String getStringOr(Map<?, ?> m, String key, String fallback) {
        String v = getString(m, key);
        return v != null ? v : fallback;
    }
    private static int getInt(Map<?, ?> m, String key, int fallback) {
        Object v = m.get(key);
        // Numbers are narrowed with intValue, so 2.9 becomes 2.
        if (v instanceof Number n) return n.intValue();
        // Numeric text such as "42" is parsed; text such as "abc" falls back.
        if (v != null) try { return Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
        return fallback;
    }
    private static boolean getBool(Map<?, ?> m, String key, boolean fallback) {
        Object v = m.get(key);
        if (v instanceof Boolean b) return b;
        // Any value that is not a Boolean is read as text, so only "true" in any case gives true.
        // An integer 1 becomes "1" and gives false rather than the fallback.
        if (v != null) return Boolean.parseBoolean(v.toString());
        return fallback;
    }
}
