// Stand-in for the host's net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** The colour of a colour format; null for format codes and RESET. */
    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        Integer rgb = format.getColor();
        return rgb == null ? null : new TextColor(rgb);
    }

    public int getValue() {
        return value;
    }

    /** The lowercase name of a matching ChatFormatting colour, else "#RRGGBB". */
    public String serialize() {
        for (ChatFormatting f : ChatFormatting.values()) {
            Integer rgb = f.getColor();
            if (rgb != null && rgb == value) return f.getName();
        }
        return String.format("#%06X", value);
    }

    /** Reads what serialize() writes ("#RRGGBB" or a colour name); null if not a colour. */
    public static @Nullable TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            String hex = text.substring(1);
            if (hex.isEmpty() || hex.length() > 6) return null;
            try {
                return new TextColor(Integer.parseInt(hex, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? fromLegacyFormat(f) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
