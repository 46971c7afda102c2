// Stand-in for the host's registry implementation: ids and values both ways, with an optional default.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public final class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final String defaultKey;

    public MappedRegistry(@Nullable String defaultKey) {
        this.defaultKey = defaultKey;
    }

    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.tryParse(id);
        // A repeated id overwrites the earlier value in this stub; Minecraft's registry throws on
        // a duplicate key.
        byId.put(key, value);
        byValue.put(value, key);
        return value;
    }

    @Override
    public T getValue(@Nullable Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(Identifier.tryParse(defaultKey));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public Identifier getKey(T value) {
        Identifier key = byValue.get(value);
        return key != null || defaultKey == null ? key : Identifier.tryParse(defaultKey);
    }
}
