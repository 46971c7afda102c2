package me.andy.cratebundles.config;

import org.jetbrains.annotations.Nullable;

/**
 * A rarity tier defines a name, a selection weight and a color hint. Both name and color may be
 * null.
 */
public class RarityTierConfig {

    @Nullable
    public String name; // e.g., "Common", "Rare", "COSMIC" - The name used in lore
    public int weight; // Weight for random selection
    @Nullable
    public String color; // Color hint for the name tag in tooltips (e.g., "&c", "#FF0000", "RED")

    /**
     * The no-argument constructor leaves weight at 0 and both strings null.
     */
    public RarityTierConfig() {}

    public RarityTierConfig(@Nullable String name, int weight, @Nullable String color) {
        this.name = name;
        this.weight = weight;
        this.color = color;
    }
}
