// Stand-in for the host's net.minecraft.server.players.ServerOpList: the server's operators.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class ServerOpList {
    private final Map<NameAndId, ServerOpListEntry> entries = new HashMap<>();

    public @Nullable ServerOpListEntry get(NameAndId key) {
        return entries.get(key);
    }

    /** Level 0 removes the operator. */
    public void set(NameAndId player, int level) {
        if (level <= 0) {
            entries.remove(player);
        } else {
            entries.put(player, new ServerOpListEntry(player, Math.min(level, 4)));
        }
    }
}
