// Stand-in for the host's net.minecraft.server.players.PlayerList: the joined players and the operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerOpList ops = new ServerOpList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isOp(NameAndId player) {
        return ops.get(player) != null;
    }

    public ServerOpList getOps() {
        return ops;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // Prints one line through the server rather than sending the message to each joined
        // player, as the real method does.
        server.print((overlay ? "[broadcast action bar] " : "[broadcast] ") + message.getString());
    }
}
