// Stand-in for the host's net.minecraft.server.players.NameAndId: a player's id and name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
