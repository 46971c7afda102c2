// Stand-in for the host's net.minecraft.core.DefaultedRegistry: a registry with a default value for unknown ids.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
