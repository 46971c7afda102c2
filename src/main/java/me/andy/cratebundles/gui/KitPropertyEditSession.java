/*
 * Holds one player's in-progress edit of a kit reward: who is editing, the bundle key and reward
 * index it came from, the RewardConfig being changed, and which property is current.
 * setKitConfigValue writes text input straight into that stored RewardConfig reference, so any
 * other holder of the same object sees the change at once. The current property starts at
 * DISPLAY_NAME and moves only when a caller sets it.
 */
package me.andy.cratebundles.gui;

import java.util.UUID;

import me.andy.cratebundles.config.RewardConfig;

public class KitPropertyEditSession {
    private final UUID playerId;
    private final String parentBundleKey;
    /**
     * Paired with parentBundleKey to locate the kit; it is stored as given and never range-checked
     * here.
     */
    private final int multiRewardIndex;
    private RewardConfig kitConfig; // The MULTI-type RewardConfig being edited
    private KitProperty currentPropertyBeingEdited;

    public KitPropertyEditSession(UUID playerId, String parentBundleKey, int multiRewardIndex, RewardConfig kitConfig) {
        this.playerId = playerId;
        this.parentBundleKey = parentBundleKey;
        this.multiRewardIndex = multiRewardIndex;
        this.kitConfig = kitConfig;
        this.currentPropertyBeingEdited = KitProperty.DISPLAY_NAME; // Start with the first property
    }

    // Getters and Setters
    public UUID getPlayerId() {
        return playerId;
    }

    public String getParentBundleKey() {
        return parentBundleKey;
    }

    public int getMultiRewardIndex() {
        return multiRewardIndex;
    }

    public RewardConfig getKitConfig() {
        return kitConfig;
    }

    public KitProperty getCurrentPropertyBeingEdited() {
        return currentPropertyBeingEdited;
    }

    public void setCurrentPropertyBeingEdited(KitProperty currentPropertyBeingEdited) {
        this.currentPropertyBeingEdited = currentPropertyBeingEdited;
    }

    // Method to update a property in the kitConfig based on player input
    public void setKitConfigValue(KitProperty property, String value) {
        // For every text property an empty string becomes null rather than being stored as an
        // empty value.
        switch (property) {
            case DISPLAY_NAME:
                kitConfig.displayName = value.isEmpty() ? null : value; // Allow clearing to default
                break;
            case ICON_ITEM_ID:
                kitConfig.displayIconItemId = value.isEmpty() ? null : value; 
                break;
            case ICON_NBT:
                kitConfig.displayIconNbt = value.isEmpty() ? null : value;
                break;
            case WEIGHT:
                try {
                    // Only a plain positive integer changes the weight: "7" sets 7, while "0",
                    // "-3", " 5" with a space, "abc" or a value past the int range leave the old
                    // weight as it is. The caller is not told which happened, since the method
                    // returns nothing.
                    int weight = Integer.parseInt(value);
                    if (weight > 0) {
                        kitConfig.weight = weight;
                    } // Non-positive weights are ignored
                } catch (NumberFormatException e) {
                    // Invalid numbers are ignored
                }
                break;
            case DESCRIPTION:
                kitConfig.description = value.isEmpty() ? null : value;
                break;
            // FINISHED is the only constant that reaches here, and it changes nothing.
            default:
                break;
        }
    }
}
