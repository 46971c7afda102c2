package me.andy.cratebundles;

import java.util.List;

import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.ModConfig;
import me.andy.cratebundles.config.RarityTierConfig;

import net.minecraft.ChatFormatting;

/**
 * Resolves a reward's numeric weight to a named rarity tier.
 *
 * Tiers are not hardcoded. They come from ModConfig.rarityTiers, so
 * names and colors shown for tiers are entirely data-driven.
 * getTierByWeight() falls back to a generic "Custom" display for any weight
 * that doesn't match a configured tier, with a WHITE color.
 */
public final class RarityHelper {

    private RarityHelper() {}

    /** Resolved rarity tier: display name, raw weight, ChatFormatting color. */
    public record RarityTier(String name, int weight, ChatFormatting color) {
        /**
         * A missing name is shown as "Weight <n>" and a missing color as WHITE, so callers can
         * always render the tier.
         */
        public RarityTier {
            if (name == null) name = "Weight " + weight;
            if (color == null) color = ChatFormatting.WHITE;
        }
    }

    /**
     * Returns the RarityTier for the given weight.
     * Looks up the config's rarityTiers list; if no exact match, returns
     * a generic "Custom" tier rather than throwing.
     */
    public static RarityTier getTierByWeight(int weight) {
        ModConfig cfg = ConfigManager.getConfig();
        // The first configured tier with an exact weight match wins; duplicate weights after it
        // are ignored.
        if (cfg.rarityTiers != null) {
            for (RarityTierConfig t : cfg.rarityTiers) {
                if (t.weight == weight) return resolve(t);
            }
        }
        // Fallback: generic tier for non-standard weights
        return new RarityTier("Custom (" + weight + ")", weight, ChatFormatting.WHITE);
    }

    /**
     * Returns the next tier in order after the given current weight.
     * Wraps around to the first tier if we're at the end, and starts at the
     * first tier if the current weight matches none.
     */
    public static RarityTier cycleToNextTier(int currentWeight) {
        List<RarityTierConfig> tiers = ConfigManager.getConfig().rarityTiers;
        if (tiers == null || tiers.isEmpty()) {
            // Fallback when no tiers are configured
            return new RarityTier("Common (Default)", 100, ChatFormatting.GRAY);
        }

        // This tracks the first tier whose weight matches; -1 means no tier matched.
        int idx = -1;
        for (int i = 0; i < tiers.size(); i++) {
            if (tiers.get(i).weight == currentWeight) { idx = i; break; }
        }

        // With three tiers, the last index 2 wraps to (2+1)%3=0, and an unknown weight starts at
        // index 0.
        int next = (idx >= 0) ? (idx + 1) % tiers.size() : 0;
        return resolve(tiers.get(next));
    }

    private static RarityTier resolve(RarityTierConfig t) {
        ChatFormatting fmt = ChatFormatting.WHITE;
        if (t.color != null && !t.color.isBlank()) {
            try {
                // Enum names are tried first, so "dark red" becomes DARK_RED. If no enum constant
                // matches, getByName is used, and when it also finds nothing the color stays
                // WHITE.
                fmt = ChatFormatting.valueOf(t.color.toUpperCase().replace(' ', '_'));
            } catch (IllegalArgumentException e) {
                ChatFormatting byName = ChatFormatting.getByName(t.color);
                if (byName != null) fmt = byName;
            }
        }
        return new RarityTier(t.name, t.weight, fmt);
    }
}
