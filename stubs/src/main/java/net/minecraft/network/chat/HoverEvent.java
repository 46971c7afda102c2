// Stand-in for the host's net.minecraft.network.chat.HoverEvent: what hovering over a piece of chat text shows.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

public sealed interface HoverEvent {
    /** Shows a text tooltip. */
    record ShowText(Component value) implements HoverEvent {
    }

    /** Shows an item's tooltip. */
    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }
}
