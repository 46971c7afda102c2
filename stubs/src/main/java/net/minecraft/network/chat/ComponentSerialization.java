// Stand-in for the host's net.minecraft.network.chat.ComponentSerialization: the JSON codec for components.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.resources.RegistryOps;

/**
 * The host's CODEC works with any DynamicOps, NBT included, and carries click and hover events;
 * this one accepts only JSON ops and gives an error result for any other.
 */
public final class ComponentSerialization {
    /** JSON only (JsonOps, possibly inside RegistryOps); click/hover events are not encoded. */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            if (RegistryOps.unwrap(ops) != JsonOps.INSTANCE) return DataResult.error("Component codec supports only JSON");
            if (!(input instanceof JsonElement json)) return DataResult.error("Not a JSON element: " + input);
            try {
                return DataResult.success(read(json));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e.getMessage());
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            if (RegistryOps.unwrap(ops) != JsonOps.INSTANCE) return DataResult.error("Component codec supports only JSON");
            if (input == null) return DataResult.error("Null component");
            return DataResult.success((T) write(input));
        }
    };

    private ComponentSerialization() {
    }

    private static MutableComponent read(JsonElement json) {
        if (json instanceof JsonPrimitive p) return Component.literal(p.getAsString());
        if (json instanceof JsonArray array) {
            if (array.isEmpty()) throw new IllegalArgumentException("Empty component list");
            MutableComponent out = read(array.get(0));
            for (int i = 1; i < array.size(); i++) out.append(read(array.get(i)));
            return out;
        }
        if (!(json instanceof JsonObject obj)) throw new IllegalArgumentException("Not a component: " + json);
        MutableComponent out;
        // A translate key becomes literal text of the key itself, with its arguments ignored,
        // while the host builds a translatable component; score, selector, keybind and nbt
        // contents, which the host reads, throw here.
        if (obj.has("text")) out = Component.literal(string(obj, "text"));
        else if (obj.has("translate")) out = Component.literal(string(obj, "translate"));
        else throw new IllegalArgumentException("Component has no text or translate: " + json);
        Style style = Style.EMPTY;
        if (obj.has("color")) {
            String name = string(obj, "color");
            TextColor color = TextColor.parseColor(name);
            if (color == null) throw new IllegalArgumentException("Unknown colour: " + name);
            style = style.withColor(color);
        }
        style = flag(obj, "bold", style, Style::withBold);
        style = flag(obj, "italic", style, Style::withItalic);
        style = flag(obj, "underlined", style, Style::withUnderlined);
        style = flag(obj, "strikethrough", style, Style::withStrikethrough);
        style = flag(obj, "obfuscated", style, Style::withObfuscated);
        out.setStyle(style);
        if (obj.has("extra")) {
            if (!(obj.get("extra") instanceof JsonArray extra)) throw new IllegalArgumentException("extra is not a list");
            for (JsonElement child : extra) out.append(read(child));
        }
        return out;
    }

    private static String string(JsonObject obj, String key) {
        if (obj.get(key) instanceof JsonPrimitive p) return p.getAsString();
        throw new IllegalArgumentException(key + " is not a string: " + obj.get(key));
    }

    private static Style flag(JsonObject obj, String key, Style style, BiFunction<Style, Boolean, Style> with) {
        if (!obj.has(key)) return style;
        if (obj.get(key) instanceof JsonPrimitive p && p.isBoolean()) return with.apply(style, p.getAsBoolean());
        throw new IllegalArgumentException(key + " is not a boolean: " + obj.get(key));
    }

    private static JsonElement write(Component c) {
        Style style = c.getStyle();
        if (style.isEmpty() && c.getSiblings().isEmpty()) return new JsonPrimitive(c.getContents());
        JsonObject obj = new JsonObject();
        obj.addProperty("text", c.getContents());
        if (style.getColor() != null) obj.addProperty("color", style.getColor().serialize());
        put(obj, "bold", style, Style::bold);
        put(obj, "italic", style, Style::italic);
        put(obj, "underlined", style, Style::underlined);
        put(obj, "strikethrough", style, Style::strikethrough);
        put(obj, "obfuscated", style, Style::obfuscated);
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component child : c.getSiblings()) extra.add(write(child));
            obj.add("extra", extra);
        }
        return obj;
    }

    private static void put(JsonObject obj, String key, Style style, Function<Style, Boolean> get) {
        Boolean value = get.apply(style);
        if (value != null) obj.addProperty(key, value);
    }
}
