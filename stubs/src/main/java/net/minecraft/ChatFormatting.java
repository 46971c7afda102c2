// Stand-in for the host's net.minecraft.ChatFormatting: the 16 legacy colours and 6 format codes.
package net.minecraft;

import java.util.Locale;
import org.jetbrains.annotations.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The formatting for a code char (either case), or null. */
    public static @Nullable ChatFormatting getByCode(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == c) return f;
        }
        return null;
    }

    /** Looks a name up ignoring case and non-letters ("dark-red" finds DARK_RED); null if none. */
    public static @Nullable ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        String key = letters(name);
        for (ChatFormatting f : values()) {
            if (letters(f.name()).equals(key)) return f;
        }
        return null;
    }

    private static String letters(String s) {
        return s.replaceAll("[^A-Za-z]", "").toLowerCase(Locale.ROOT);
    }

    public boolean isColor() {
        return color != null;
    }

    /** The 0xRRGGBB value for colours; null for format codes and RESET. */
    public @Nullable Integer getColor() {
        return color;
    }

    /** The lowercase name, e.g. "dark_red". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
