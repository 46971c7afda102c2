package me.andy.cratebundles.config;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A single reward entry. Which fields are used depends on type. MULTI nests further rewards
 * through subRewards.
 */
public class RewardConfig {
    public String type; // "ITEM", "COMMAND", "MULTI"
    @Nullable
    public String item; // For type "ITEM": "namespace:item_id" (e.g., "minecraft:diamond")
    public int count = 1; // For type "ITEM": Quantity of the item
    @Nullable
    public String nbt; // For type "ITEM": Optional NBT data as a string (e.g., "{Enchantments:[{id:\"minecraft:sharpness\",lvl:5s}]}")
    @Nullable
    public String command; // For type "COMMAND": The command to execute
    @Nullable
    public String description; // For type "COMMAND": Description shown in tooltip preview
    @Nullable
    public String commandPreviewText;
    public boolean runByServer = false;
    @Nullable
    public String displayIconItemId;
    @Nullable
    public String displayIconNbt; // Optional - for NBT on the icon itself

//SUB REWARDS
    @Nullable
    public List<RewardConfig> subRewards; // For type "MULTI": List of rewards to grant
    @Nullable
    public String displayName;
    /**
     * Every reward starts with weight 1. isValid rejects a weight of zero or less.
     */
    public int weight = 1;

    // Checks that the reward has a positive weight and the fields its type requires
    public boolean isValid() {
        if (weight <= 0) return false;
        if ("ITEM".equalsIgnoreCase(type)) {
            return item != null && !item.isEmpty();
        } else if ("COMMAND".equalsIgnoreCase(type)) {
            return command != null && !command.isEmpty();
        } else if ("MULTI".equalsIgnoreCase(type)) {
            // A MULTI reward needs an icon ID and at least one sub-reward. An empty list counts as
            // invalid.
            if (this.displayIconItemId == null || this.displayIconItemId.isEmpty() || subRewards == null || subRewards.isEmpty()) {
                return false;
            }
            // One null or invalid sub-reward at any depth makes the whole MULTI reward invalid.
            for (RewardConfig sub : subRewards) { // Recursively validate sub-rewards
                if (sub == null || !sub.isValid()) {
                    return false;
                }
            }
            return true;
        }
        return false; // Invalid type
    }
}
