// Stand-in for the host's net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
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
                return fromRgb(Integer.parseInt(hex, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? fromRgb(f.getColor()) : null;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
