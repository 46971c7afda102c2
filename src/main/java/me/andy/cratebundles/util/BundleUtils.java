/*
 * Builds crate bundle item stacks from the loaded config and reads a crate bundle's type back out
 * of a stack. createBundleItemStack tags each stack with its type in custom data. getBundleType
 * and isCrateBundle later look for that tag, but only on the seventeen vanilla bundle items, so
 * the same tag on any other item is ignored. The config is fetched from ConfigManager on every
 * call, so a reload takes effect on the next stack created.
 */
package me.andy.cratebundles.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.andy.cratebundles.Cratebundles;
import me.andy.cratebundles.config.BundleTypeConfig;
import me.andy.cratebundles.config.ConfigManager;
import me.andy.cratebundles.config.ModConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public class BundleUtils {
    /**
     * The plain bundle plus the sixteen dyed bundles; it limits both the configurable material and
     * the stacks that count as crate bundles.
     */
    private static final Set<Item> VANILLA_BUNDLE_ITEMS = new HashSet<>(Arrays.asList(
            Items.BUNDLE, Items.WHITE_BUNDLE, Items.ORANGE_BUNDLE, Items.MAGENTA_BUNDLE, Items.LIGHT_BLUE_BUNDLE,
            Items.YELLOW_BUNDLE, Items.LIME_BUNDLE, Items.PINK_BUNDLE, Items.GRAY_BUNDLE, Items.LIGHT_GRAY_BUNDLE,
            Items.CYAN_BUNDLE, Items.PURPLE_BUNDLE, Items.BLUE_BUNDLE, Items.BROWN_BUNDLE,
            Items.GREEN_BUNDLE, Items.RED_BUNDLE, Items.BLACK_BUNDLE
    ));

    /**
     * Written as true on every stack createBundleItemStack makes; nothing shown here reads it.
     */
    public static final String NO_AUTO_PICKUP_NBT_KEY = "CrateBundleNoAutoPickup";

    /**
     * Starts from a plain bundle and changes only what the config supplies. With no config or no
     * entry for bundleType, the stack still gets its name and custom data but no lore or glint.
     * For example, amount 3 gives a stack of 3.
     */
    public static ItemStack createBundleItemStack(String bundleType, int amount, Component customName) {
        ModConfig modConfig = ConfigManager.getConfig();
        Item bundleItem = Items.BUNDLE;
        BundleTypeConfig bundleTypeConfig = null;

        if (modConfig != null) {
            bundleTypeConfig = modConfig.bundleTypes.get(bundleType);
            if (bundleTypeConfig != null && bundleTypeConfig.bundleItemMaterial != null) {
                Item configuredItem = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(bundleTypeConfig.bundleItemMaterial));
                // "minecraft:red_bundle" resolves to Items.RED_BUNDLE and is used. An id for any
                // other item, such as a chest, fails this check, logs a warning and keeps the
                // plain bundle.
                if (VANILLA_BUNDLE_ITEMS.contains(configuredItem)) {
                    bundleItem = configuredItem;
                } else {
                    Cratebundles.LOGGER.warn("Configured bundleItemMaterial '{}' for bundle type '{}' is not a valid bundle item or was not found. Defaulting to minecraft:bundle.", bundleTypeConfig.bundleItemMaterial, bundleType);
                }
            }
        }

        ItemStack bundleStack = new ItemStack(bundleItem, amount);
        bundleStack.set(DataComponents.CUSTOM_NAME, customName);

        CompoundTag customNbtForComponent = new CompoundTag();
        // This tag is what getBundleType later reads back to recognise the stack as a crate
        // bundle.
        customNbtForComponent.putString(Cratebundles.BUNDLE_TYPE_NBT_KEY, bundleType);
        customNbtForComponent.putBoolean(NO_AUTO_PICKUP_NBT_KEY, true);

        bundleStack.set(DataComponents.CUSTOM_DATA, CustomData.of(customNbtForComponent));

        if (bundleTypeConfig != null) {
            if (bundleTypeConfig.bundleItemLore != null && !bundleTypeConfig.bundleItemLore.isEmpty()) {
                List<Component> loreLines = new ArrayList<>();
                for (String loreString : bundleTypeConfig.bundleItemLore) {
                    // Null entries are skipped, so a lore list made only of nulls sets no LORE
                    // component at all.
                    if (loreString != null) {
                        loreLines.add(Cratebundles.formatTextWithColorCodes(loreString, null));
                    }
                }
                if (!loreLines.isEmpty()) {
                    bundleStack.set(DataComponents.LORE, new ItemLore(loreLines));
                }
            }

            // The glint is only forced on; a false setting leaves the item's default glint
            // behaviour.
            if (bundleTypeConfig.hasCosmeticGlint) {
                bundleStack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
        }

        return bundleStack;
    }

    /**
     * Returns empty for non-bundle items, for stacks with no or empty custom data, and for tags
     * that lack the type key. Otherwise it returns whatever the tag's getString lookup yields.
     */
    public static Optional<String> getBundleType(ItemStack stack) {
        if (isVanillaBundleItem(stack.getItem())) {
            CustomData customDataComponent = stack.get(DataComponents.CUSTOM_DATA);
            if (customDataComponent != null && !customDataComponent.isEmpty()) {
                CompoundTag nbt = customDataComponent.copyTag();
                if (nbt.contains(Cratebundles.BUNDLE_TYPE_NBT_KEY)) {
                    return nbt.getString(Cratebundles.BUNDLE_TYPE_NBT_KEY);
                }
            }
        }
        return Optional.empty();
    }

    public static boolean isCrateBundle(ItemStack stack) {
        return getBundleType(stack).isPresent();
    }

    public static boolean isVanillaBundleItem(Item item) {
        return VANILLA_BUNDLE_ITEMS.contains(item);
    }
}
