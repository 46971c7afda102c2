// Stand-in for the host's net.minecraft.world.item.Items: the registered items the mod and its default config name, and a few common ones.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only a few of the host's items under minecraft ids at class load, each with just a
 * stack size and a durability and none of the host's other item properties.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(64, 0));
    public static final Item BARRIER = register("barrier", new Item(64, 0));
    public static final Item BOOK = register("book", new Item(64, 0));
    public static final Item CHEST = register("chest", new Item(64, 0));
    public static final Item CHEST_MINECART = register("chest_minecart", new Item(1, 0));
    public static final Item CLOCK = register("clock", new Item(64, 0));
    public static final Item COMMAND_BLOCK = register("command_block", new Item(64, 0));
    public static final Item COMPARATOR = register("comparator", new Item(64, 0));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(64, 0));
    public static final Item LEVER = register("lever", new Item(64, 0));
    public static final Item LIGHT = register("light", new Item(64, 0));
    public static final Item NAME_TAG = register("name_tag", new Item(64, 0));
    public static final Item PLAYER_HEAD = register("player_head", new Item(64, 0));
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item(64, 0));
    public static final Item STRUCTURE_VOID = register("structure_void", new Item(64, 0));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(1, 0));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(64, 0));
    public static final Item DIAMOND = register("diamond", new Item(64, 0));
    public static final Item OAK_LOG = register("oak_log", new Item(64, 0));
    public static final Item STONE_SWORD = register("stone_sword", new Item(1, 131));
    public static final Item BREAD = register("bread", new Item(64, 0));
    public static final Item DIRT = register("dirt", new Item(64, 0));
    public static final Item STONE = register("stone", new Item(64, 0));
    public static final Item COBBLESTONE = register("cobblestone", new Item(64, 0));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(64, 0));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(64, 0));
    public static final Item EMERALD = register("emerald", new Item(64, 0));
    public static final Item APPLE = register("apple", new Item(64, 0));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(64, 0));
    public static final Item TORCH = register("torch", new Item(64, 0));
    public static final Item ARROW = register("arrow", new Item(64, 0));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(16, 0));
    public static final Item SNOWBALL = register("snowball", new Item(16, 0));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(1, 1561));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(1, 1561));
    public static final Item IRON_SWORD = register("iron_sword", new Item(1, 250));
    public static final Item BOW = register("bow", new Item(1, 384));
    public static final Item POTION = register("potion", new Item(1, 0));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(1, 0));
    public static final Item BUNDLE = register("bundle", new BundleItem());
    public static final Item WHITE_BUNDLE = register("white_bundle", new BundleItem());
    public static final Item ORANGE_BUNDLE = register("orange_bundle", new BundleItem());
    public static final Item MAGENTA_BUNDLE = register("magenta_bundle", new BundleItem());
    public static final Item LIGHT_BLUE_BUNDLE = register("light_blue_bundle", new BundleItem());
    public static final Item YELLOW_BUNDLE = register("yellow_bundle", new BundleItem());
    public static final Item LIME_BUNDLE = register("lime_bundle", new BundleItem());
    public static final Item PINK_BUNDLE = register("pink_bundle", new BundleItem());
    public static final Item GRAY_BUNDLE = register("gray_bundle", new BundleItem());
    public static final Item LIGHT_GRAY_BUNDLE = register("light_gray_bundle", new BundleItem());
    public static final Item CYAN_BUNDLE = register("cyan_bundle", new BundleItem());
    public static final Item PURPLE_BUNDLE = register("purple_bundle", new BundleItem());
    public static final Item BLUE_BUNDLE = register("blue_bundle", new BundleItem());
    public static final Item BROWN_BUNDLE = register("brown_bundle", new BundleItem());
    public static final Item GREEN_BUNDLE = register("green_bundle", new BundleItem());
    public static final Item RED_BUNDLE = register("red_bundle", new BundleItem());
    public static final Item BLACK_BUNDLE = register("black_bundle", new BundleItem());
    public static final Item WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new Item(64, 0));
    public static final Item ORANGE_STAINED_GLASS_PANE = register("orange_stained_glass_pane", new Item(64, 0));
    public static final Item MAGENTA_STAINED_GLASS_PANE = register("magenta_stained_glass_pane", new Item(64, 0));
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new Item(64, 0));
    public static final Item YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", new Item(64, 0));
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new Item(64, 0));
    public static final Item PINK_STAINED_GLASS_PANE = register("pink_stained_glass_pane", new Item(64, 0));
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Item(64, 0));
    public static final Item LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new Item(64, 0));
    public static final Item CYAN_STAINED_GLASS_PANE = register("cyan_stained_glass_pane", new Item(64, 0));
    public static final Item PURPLE_STAINED_GLASS_PANE = register("purple_stained_glass_pane", new Item(64, 0));
    public static final Item BLUE_STAINED_GLASS_PANE = register("blue_stained_glass_pane", new Item(64, 0));
    public static final Item BROWN_STAINED_GLASS_PANE = register("brown_stained_glass_pane", new Item(64, 0));
    public static final Item GREEN_STAINED_GLASS_PANE = register("green_stained_glass_pane", new Item(64, 0));
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", new Item(64, 0));
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", new Item(64, 0));

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register("minecraft:" + path, item);
    }
}
