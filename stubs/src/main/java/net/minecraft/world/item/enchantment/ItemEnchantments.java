// Stand-in for the host's net.minecraft.world.item.enchantment.ItemEnchantments: enchantment ids and levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

public record ItemEnchantments(Map<String, Integer> levels) {
    /** {"ns:enchantment": level, ...}; enchantments are registry entries, so the ops must carry registry access. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<?>)) {
                return DataResult.error("Can't access registry minecraft:enchantment");
            }
            // Only NBT is accepted in this stub; the real codec reads and writes any format that
            // its registry ops wrap.
            if (RegistryOps.unwrap(ops) != NbtOps.INSTANCE || !(input instanceof Tag tag)) {
                return DataResult.error("Not NBT: " + input);
            }
            try {
                return DataResult.success(fromTag(tag));
            } catch (RuntimeException e) {
                return DataResult.error(e.getMessage());
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            return ops instanceof RegistryOps<?> && RegistryOps.unwrap(ops) == NbtOps.INSTANCE
                    ? DataResult.success((T) input.toTag()) : DataResult.error("Can't access registry minecraft:enchantment");
        }
    };

    public Tag toTag() {
        CompoundTag tag = new CompoundTag();
        levels.forEach(tag::putInt);
        return tag;
    }

    public static ItemEnchantments fromTag(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) {
            throw new IllegalArgumentException("Not a map of enchantments: " + tag);
        }
        Map<String, Integer> levels = new LinkedHashMap<>();
        for (String key : compound.keySet()) {
            Identifier id = Identifier.tryParse(key);
            int level = compound.getInt(key).orElseThrow(() -> new IllegalArgumentException("Not a level: " + key));
            // Any well-formed id passes here; the real codec also rejects an id that names no
            // registered enchantment.
            if (id == null || level < 1 || level > 255) {
                throw new IllegalArgumentException("Bad enchantment " + key + ": " + level);
            }
            levels.put(id.toString(), level);
        }
        return new ItemEnchantments(Map.copyOf(levels));
    }
}
