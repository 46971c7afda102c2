package me.andy.cratebundles.config;

import java.util.ArrayList;
import java.util.List;

import me.andy.cratebundles.AnimationType;

import org.jetbrains.annotations.Nullable;

/**
 * Top-level configuration for a single bundle type.
 *
 * A bundle type defines one kind of bundle (e.g. "rare_bundle", "vote_bundle").
 *
 * <h3>Example – the "rare_bundle" entry</h3>
 * <pre>{@code
 * rare_bundle:
 *   displayName: "&5&lRare Bundle"
 *   broadcastMessage: "Wow! %player% found something amazing in a Rare Bundle!"  # null = no broadcast
 *   bundleItemLore:
 *     - "&dContains powerful items!"
 *   bundleItemMaterial: "minecraft:purple_bundle"
 *   animationStyle: "DEFAULT"
 *   openingGuiDisplayVariant: 3
 *   requiresPermissionToOpen: false
 *   permissionNodeToOpen: null
 *   rewards:
 *     - type: ITEM
 *       item: "minecraft:netherite_ingot"
 *       count: 1
 *       displayName: "A Precious Netherite Ingot"
 *       weight: 50
 * }</pre>
 */
public class BundleTypeConfig {
    /**
     * Display name of the bundle type. Supports & color codes.
     */
    public String displayName = null;

    /**
     * Rewards pool for this bundle type.
     */
    public List<RewardConfig> rewards = new ArrayList<>();

    /**
     * Optional chat broadcast message when a bundle of this type is opened.
     * {@code %player%} is replaced with the player name. Null to disable broadcasting.
     */
    @Nullable
    public String broadcastMessage = null;

    /**
     * Lore lines written on the physical bundle item for this type.
     */
    public List<String> bundleItemLore = new ArrayList<>();

    /**
     * The Minecraft item used as a physical carrier for this bundle type
     * (e.g. "minecraft:bundle", "minecraft:purple_bundle").
     */
    public String bundleItemMaterial = "minecraft:bundle";

    /**
     * Name of one of the animation styles of the {@link AnimationType} enum.
     * Determines the opening animation shown.
     */
    public String animationStyle = AnimationType.DEFAULT.name();

    /**
     * Whether this bundle type has the cosmetic glint.
     */
    public boolean hasCosmeticGlint = false;

    /**
     * Item cycle variant used during the opening animation.
     */
    public int itemCycleVariant = 0;

    /**
     * The display variant of the GUI items during the opening animation.
     */
    public int openingGuiDisplayVariant = 3;

    /**
     * If true, the player must hold a specific permission node to open bundles of this type.
     */
    public boolean requiresPermissionToOpen = false;

    /**
     * The permission node required to open this bundle type.
     * Only relevant when {@link #requiresPermissionToOpen} is true.
     */
    @Nullable
    public String permissionNodeToOpen = null;
}
