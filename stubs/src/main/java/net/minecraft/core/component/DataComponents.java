// Stand-in for the host's net.minecraft.core.component.DataComponents: the item data components and their NBT forms.
package net.minecraft.core.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            CustomData::copyTag, tag -> CustomData.of(compound(tag)));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            IntTag::valueOf, tag -> number(tag).intValue());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponents::textToTag, DataComponents::textFromTag);
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        ListTag list = new ListTag();
        lore.lines().forEach(line -> list.add(textToTag(line)));
        return list;
    }, tag -> {
        List<Component> lines = new ArrayList<>();
        list(tag).forEach(line -> lines.add(textFromTag(line)));
        return new ItemLore(lines);
    });
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            ItemEnchantments::toTag, ItemEnchantments::fromTag);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments",
            ItemEnchantments::toTag, ItemEnchantments::fromTag);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            ByteTag::valueOf, tag -> number(tag).intValue() != 0);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            value -> PotionContents.CODEC.encodeStart(NbtOps.INSTANCE, value).getOrThrow(),
            tag -> PotionContents.CODEC.parse(NbtOps.INSTANCE, tag).result()
                    .orElseThrow(() -> new IllegalArgumentException("Bad potion contents: " + tag)));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            ResolvableProfile::toTag, tag -> ResolvableProfile.fromTag(compound(tag)));
    /** What a plain bundle holds. */
    public static final DataComponentType<List<ItemStack>> BUNDLE_CONTENTS = register("bundle_contents", items -> {
        // Bundle contents here are a bare list of stacks, while the host's component holds a
        // BundleContents value.
        ListTag list = new ListTag();
        items.forEach(stack -> list.add(ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow()));
        return list;
    }, tag -> {
        List<ItemStack> items = new ArrayList<>();
        list(tag).forEach(item -> items.add(ItemStack.CODEC.parse(NbtOps.INSTANCE, item).result()
                .orElseThrow(() -> new IllegalArgumentException("Bad bundle item: " + item))));
        return List.copyOf(items);
    });

    private DataComponents() {
    }

    /**
     * Each type here is a pair of encoder and decoder functions, and a bad tag throws
     * IllegalArgumentException; the host builds component types from a codec and reports bad data
     * as an error result.
     */
    private static <T> DataComponentType<T> register(String path, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register("minecraft:" + path, DataComponentType.of(encoder, decoder));
    }

    private static CompoundTag compound(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalArgumentException("Not a compound: " + tag);
    }

    private static ListTag list(Tag tag) {
        if (tag instanceof ListTag list) {
            return list;
        }
        throw new IllegalArgumentException("Not a list: " + tag);
    }

    private static Number number(Tag tag) {
        if (tag instanceof NumericTag numeric) {
            return numeric.box();
        }
        throw new IllegalArgumentException("Not a number: " + tag);
    }

    // Text is kept in NBT in the shape of its JSON form.
    private static Tag textToTag(Component text) {
        // Text reaches NBT by way of its JSON form, since this stub's component codec takes only
        // JSON; the host's codec writes text straight to NBT.
        return jsonToTag(ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, text).getOrThrow());
    }

    private static Component textFromTag(Tag tag) {
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, tagToJson(tag)).result()
                .orElseThrow(() -> new IllegalArgumentException("Bad text: " + tag));
    }

    private static Tag jsonToTag(JsonElement json) {
        if (json.isJsonObject()) {
            CompoundTag compound = new CompoundTag();
            json.getAsJsonObject().entrySet().forEach(e -> compound.put(e.getKey(), jsonToTag(e.getValue())));
            return compound;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(e -> list.add(jsonToTag(e)));
            return list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return ByteTag.valueOf(primitive.getAsBoolean());
        }
        // A JSON number becomes an IntTag through getAsInt, so a fractional or long value is cut
        // to an int here; the host's NBT form keeps the number's own type.
        return primitive.isNumber() ? IntTag.valueOf(primitive.getAsInt()) : StringTag.valueOf(primitive.getAsString());
    }

    private static JsonElement tagToJson(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            for (String key : compound.keySet()) {
                object.add(key, tagToJson(compound.get(key)));
            }
            return object;
        }
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            list.forEach(e -> array.add(tagToJson(e)));
            return array;
        }
        if (tag instanceof ByteTag b) {
            return new JsonPrimitive(b.box().intValue() != 0);
        }
        if (tag instanceof NumericTag numeric) {
            return new JsonPrimitive(numeric.box());
        }
        return new JsonPrimitive(tag.asString().orElse(tag.toString()));
    }
}
