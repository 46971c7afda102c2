// Stand-in for the host's net.minecraft.world.item.ItemStack: an item, a count and its data components, with its NBT codec.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

/**
 * Holds an item, a count and a map of component values; the host's stack also reports its item's
 * default components, but this one holds only the values set on it, so get and getComponents see
 * nothing the item supplies by default.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** {id:"ns:path", count:N, components:{...}}, in NBT. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // Works only with NBT ops, plain or registry-wrapped, and any other format gives an
            // error here, while the host's codec works with any format.
            if (RegistryOps.unwrap(ops) != NbtOps.INSTANCE || !(input instanceof CompoundTag tag)) {
                return DataResult.error("Not an item stack compound: " + input);
            }
            Identifier id = tag.getString("id").map(Identifier::tryParse).orElse(null);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return DataResult.error("Unknown item id: " + tag.get("id"));
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item == Items.AIR) {
                return DataResult.error("Item must not be minecraft:air");
            }
            int count = tag.contains("count") ? tag.getInt("count").orElse(0) : 1;
            if (count < 1 || count > 99) {
                return DataResult.error("Value must be within range [1;99]: " + tag.get("count"));
            }
            ItemStack stack = new ItemStack(item, count);
            CompoundTag components = tag.getCompound("components").orElse(new CompoundTag());
            for (String key : components.keySet()) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.tryParse(key));
                if (type == null) {
                    return DataResult.error("No such component: " + key);
                }
                try {
                    stack.components.put(type, type.decode(components.get(key)));
                } catch (RuntimeException e) {
                    return DataResult.error("Bad component " + key + ": " + e.getMessage());
                }
            }
            return DataResult.success(stack);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (RegistryOps.unwrap(ops) != NbtOps.INSTANCE || stack.isEmpty()) {
                return DataResult.error("Cannot encode " + stack);
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            tag.putInt("count", stack.count);
            if (!stack.components.isEmpty()) {
                CompoundTag components = new CompoundTag();
                stack.components.forEach((type, value) -> components.put(
                        BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(),
                        ((DataComponentType<Object>) type).encode(value)));
                tag.put("components", components);
            }
            return DataResult.success((T) tag);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public DataComponentMap getComponents() {
        return new DataComponentMap(components);
    }

    public void applyComponents(DataComponentMap map) {
        map.keySet().forEach(type -> components.put(type, map.get(type)));
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /**
     * Reads only the item's default, so a max stack size component set on the stack is ignored,
     * unlike the host.
     */
    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || getOrDefault(DataComponents.DAMAGE, 0) == 0);
    }

    /**
     * Looks only at the item's max damage, while the host also requires damage and max damage
     * components on the stack and no unbreakable component.
     */
    public boolean isDamageableItem() {
        return item.getMaxDamage() > 0;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, item.getMaxDamage())));
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : item.getName(this);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
