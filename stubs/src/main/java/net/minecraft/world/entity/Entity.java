// Stand-in for the host's net.minecraft.world.entity.Entity: something in the world.
package net.minecraft.world.entity;

public abstract class Entity {
}
