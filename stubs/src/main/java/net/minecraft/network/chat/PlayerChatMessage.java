// Stand-in for the host's net.minecraft.network.chat.PlayerChatMessage: a chat message a player sent.
package net.minecraft.network.chat;

public record PlayerChatMessage(Component decoratedContent) {
}
