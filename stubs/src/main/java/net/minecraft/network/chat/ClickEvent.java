// Stand-in for the host's net.minecraft.network.chat.ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.net.URI;
import java.util.Locale;

public sealed interface ClickEvent {
    /** Puts the command (leading "/" kept) into the player's chat box. */
    record SuggestCommand(String command) implements ClickEvent {
    }

    /** Runs the command (leading "/" kept) as the clicking player. */
    record RunCommand(String command) implements ClickEvent {
    }

    /** Opens a link; only http and https links are accepted. */
    record OpenUrl(URI uri) implements ClickEvent {
        public OpenUrl {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IllegalArgumentException("Unsupported link scheme: " + uri);
            }
        }
    }
}
