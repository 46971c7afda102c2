// Stand-in for the host's com.mojang.serialization.DynamicOps: marks the data format a codec reads and writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
