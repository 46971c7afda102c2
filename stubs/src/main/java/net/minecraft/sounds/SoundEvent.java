// Stand-in for the host's net.minecraft.sounds.SoundEvent: a named sound.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
