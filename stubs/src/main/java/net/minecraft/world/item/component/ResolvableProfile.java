// Stand-in for the host's net.minecraft.world.item.component.ResolvableProfile: the player profile (skin) of a head.
package net.minecraft.world.item.component;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record ResolvableProfile(GameProfile profile) {
    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }

    public Tag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", profile.id().toString());
        tag.putString("name", profile.name());
        ListTag properties = new ListTag();
        profile.properties().properties().values().forEach(p -> {
            CompoundTag property = new CompoundTag();
            property.putString("name", p.name());
            property.putString("value", p.value());
            properties.add(property);
        });
        tag.put("properties", properties);
        return tag;
    }

    public static ResolvableProfile fromTag(CompoundTag tag) {
        Multimap<String, Property> properties = LinkedHashMultimap.create();
        tag.getList("properties").ifPresent(list -> list.forEach(t -> {
            CompoundTag p = (CompoundTag) t;
            String name = p.getString("name").orElseThrow();
            properties.put(name, new Property(name, p.getString("value").orElseThrow()));
        }));
        UUID id = UUID.fromString(tag.getString("id").orElse(new UUID(0, 0).toString()));
        return new ResolvableProfile(new GameProfile(id, tag.getString("name").orElse(""), new PropertyMap(properties)));
    }
}
