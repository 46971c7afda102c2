// Stand-in for the host's net.minecraft.server.players.ServerOpListEntry: one operator and their level.
package net.minecraft.server.players;

public record ServerOpListEntry(NameAndId player, int level) {
}
