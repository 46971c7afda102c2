// Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: a potion id and optional colour.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

/**
 * Keeps a potion id as text plus a colour, lacking the host's custom effects and custom name; its
 * codec works only with NBT and accepts any well-formed id, registered as a potion or not.
 */
public record PotionContents(Optional<String> potion, Optional<Integer> customColor) {
    /** A potion id string, or {potion:"ns:id", custom_color:rgb}. */
    public static final Codec<PotionContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<PotionContents> parse(DynamicOps<T> ops, T input) {
            if (RegistryOps.unwrap(ops) != NbtOps.INSTANCE) {
                return DataResult.error("Not NBT: " + input);
            }
            if (input instanceof StringTag s) {
                return potion(s.value(), Optional.empty());
            }
            if (input instanceof CompoundTag tag) {
                Optional<Integer> colour = tag.getInt("custom_color");
                return tag.contains("potion") ? potion(tag.getString("potion").orElse(""), colour)
                        : DataResult.success(new PotionContents(Optional.empty(), colour));
            }
            return DataResult.error("Not potion contents: " + input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PotionContents input) {
            CompoundTag tag = new CompoundTag();
            input.potion().ifPresent(p -> tag.putString("potion", p));
            input.customColor().ifPresent(c -> tag.putInt("custom_color", c));
            return RegistryOps.unwrap(ops) == NbtOps.INSTANCE ? DataResult.success((T) tag) : DataResult.error("Not NBT");
        }
    };

    private static DataResult<PotionContents> potion(String id, Optional<Integer> colour) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? DataResult.error("Bad potion id: " + id)
                : DataResult.success(new PotionContents(Optional.of(parsed.toString()), colour));
    }
}
