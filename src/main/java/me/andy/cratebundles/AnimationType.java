/*
 * Defines the named animation styles, each with a display label, and supplies a palette of fifteen
 * stained glass pane stacks for the animations to draw from. The palette list and a set of its
 * items are built lazily on first use and kept in static fields. The set backs the membership
 * check in isStainedGlassPane. Style lookup accepts either the constant name or the display label,
 * ignoring case, and falls back to DEFAULT. Cycling advances by ordinal and wraps around.
 */
package me.andy.cratebundles;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum AnimationType {
    DEFAULT("Default"),
    RAINBOW_WAVE("Rainbow Wave"),
    RANDOM_FLASH("Random Flash"),
    BLUE_SWEEP("Blue Sweep"),
    BORDER_CHASE("Border Chase"),
    AMBIENT_SPARKLE("Ambient Sparkle"),
    ROW_PULSE("Row Pulse"),
    SPIRAL_IN("Spiral In"),
    SPIRAL_OUT("Spiral Out"),
    VERTICAL_RAINBOW_WAVE("Vertical Rainbow Wave"),
    CHECKERBOARD_FLASH("Checkerboard Flash"),
    CENTER_PULSE("Center Pulse"),
    FADE_CYCLE("Fade Cycle"),
    DIAGONAL_RAINBOW("Diagonal Rainbow"),
    ALTERNATING_ROWS_COLUMNS("Alternating Rows/Columns"),
    INVERTED_BORDER_CHASE("Inverted Border Chase");

    public final String displayName;
    private static final Random random = new Random();
    private static List<ItemStack> COLORED_PANES_CACHE = null;

    /**
     * Gets the cached list of colored ItemStacks. Initializes it on first call.
     * @return List of colored ItemStacks
     */
    public static List<ItemStack> getColoredPanes() {
        // Built on the first call and reused after that. Arrays.asList gives a fixed-size list, so
        // entries can be replaced but not added or removed, and the index constants below depend
        // on this exact order.
        if (COLORED_PANES_CACHE == null) {
            COLORED_PANES_CACHE = Arrays.asList(
                new ItemStack(Items.RED_STAINED_GLASS_PANE),      // 0
                new ItemStack(Items.ORANGE_STAINED_GLASS_PANE),   // 1
                new ItemStack(Items.YELLOW_STAINED_GLASS_PANE),   // 2
                new ItemStack(Items.LIME_STAINED_GLASS_PANE),     // 3
                new ItemStack(Items.GREEN_STAINED_GLASS_PANE),    // 4
                new ItemStack(Items.CYAN_STAINED_GLASS_PANE),     // 5 (Not Light Blue)
                new ItemStack(Items.LIGHT_BLUE_STAINED_GLASS_PANE), // 6 (Light Blue)
                new ItemStack(Items.BLUE_STAINED_GLASS_PANE),     // 7
                new ItemStack(Items.PURPLE_STAINED_GLASS_PANE),   // 8
                new ItemStack(Items.MAGENTA_STAINED_GLASS_PANE),  // 9
                new ItemStack(Items.PINK_STAINED_GLASS_PANE),     // 10
                new ItemStack(Items.WHITE_STAINED_GLASS_PANE),     // 11
                new ItemStack(Items.LIGHT_GRAY_STAINED_GLASS_PANE),// 12
                new ItemStack(Items.GRAY_STAINED_GLASS_PANE),     // 13
                new ItemStack(Items.BLACK_STAINED_GLASS_PANE)     // 14
            );
        }
        return COLORED_PANES_CACHE;
    }
    
    public static List<ItemStack> COLORED_PANES = null;

    // Use a cached set for faster contains checks
    private static Set<Item> STAINED_GLASS_PANE_ITEMS_CACHE = null;

    private static Set<Item> getStainedGlassPaneItems() {
        if (STAINED_GLASS_PANE_ITEMS_CACHE == null) {
            STAINED_GLASS_PANE_ITEMS_CACHE = new HashSet<>();
            // Derived from the palette list, so the set holds the same Item of every pane stack
            // there, and any duplicate items collapse to one entry.
            getColoredPanes().forEach(stack -> STAINED_GLASS_PANE_ITEMS_CACHE.add(stack.getItem()));
        }
        return STAINED_GLASS_PANE_ITEMS_CACHE;
    }

    // Indices of specific pane types in the colored pane list
    public static final int LIGHT_BLUE_PANE_INDEX = 6;
    /**
     * These must match positions in getColoredPanes: 7 is the blue pane there, 5 cyan and 6 light
     * blue.
     */
    public static final int BLUE_PANE_INDEX = 7;
    public static final int CYAN_PANE_INDEX = 5;

    AnimationType(String name) {
        this.displayName = name;
    }

    public static AnimationType getNext(String styleName) {
        // Null or unknown names resolve to DEFAULT here, so for them the result is RAINBOW_WAVE.
        AnimationType current = fromString(styleName);
        AnimationType[] values = values();
        // Wraps past the last constant: INVERTED_BORDER_CHASE has ordinal 15 of 16 values, so (15
        // + 1) % 16 = 0 gives DEFAULT.
        int nextIndex = (current.ordinal() + 1) % values.length;
        return values[nextIndex];
    }

    public static AnimationType fromString(String name) {
        if (name == null) return DEFAULT;
        for (AnimationType style : values()) {
            // Matches either form, e.g. "spiral_in" or "Spiral In" both give SPIRAL_IN. The first
            // match in declaration order wins.
            if (style.name().equalsIgnoreCase(name) || style.displayName.equalsIgnoreCase(name)) {
                return style;
            }
        }
        // Only non-null names that match nothing reach this warning; a null name returns DEFAULT
        // without logging.
        Cratebundles.LOGGER.warn("AnimationType not found for '{}', defaulting to DEFAULT.", name);
        return DEFAULT;
    }

    public static ItemStack getRandomPane() {
        List<ItemStack> panes = getColoredPanes(); // Use the getter
        if (panes.isEmpty()) {
            // Fallback, though this list is constant
            return new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
        }
        // Returns a copy so the caller can change the stack without altering the shared cached
        // one.
        return panes.get(random.nextInt(panes.size())).copy();
    }
    
    // Whether this style was formerly a scrolling type.
    public boolean isFormerScrollingType() {
        return this == AMBIENT_SPARKLE || this == ROW_PULSE;
    }

    @Override
    public String toString() {
        return displayName;
    }

    // Public utility method to check if a given item is one of the colored glass panes
    public static boolean isStainedGlassPane(Item item) {
        // Compares by Item alone, so a pane stack's count or components do not affect the result.
        return getStainedGlassPaneItems().contains(item);
    }
}
