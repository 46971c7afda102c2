/*
 * Root config: string-keyed bundle types, an ordered list of rarity tiers, and the rarity lore
 * prefix.
 */
package me.andy.cratebundles.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModConfig {
    public Map<String, BundleTypeConfig> bundleTypes = new HashMap<>();
    public List<RarityTierConfig> rarityTiers = new ArrayList<>();
    public String loreRarityPrefix = "&7Rarity: ";
}
