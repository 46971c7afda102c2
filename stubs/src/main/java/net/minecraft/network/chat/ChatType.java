// Stand-in for the host's net.minecraft.network.chat.ChatType: the kind of a chat message and its bound sender.
package net.minecraft.network.chat;

public record ChatType() {
    /** A chat type bound to the sender's display name. */
    public record Bound(Component name) {
    }
}
