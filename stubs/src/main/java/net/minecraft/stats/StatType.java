// Stand-in for the host's net.minecraft.stats.StatType: a kind of statistic, per value.
package net.minecraft.stats;

public record StatType<T>(String name) {
    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}
