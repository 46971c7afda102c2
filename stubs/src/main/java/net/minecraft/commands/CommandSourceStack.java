// Stand-in for the host's net.minecraft.commands.CommandSourceStack: who runs a command, with what level, and where its output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final String textName;
    private final int permissionLevel;
    private final Vec3 position;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, String textName, int permissionLevel,
            Vec3 position, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.position = position;
        this.silent = silent;
    }

    /**
     * Always the shared RegistryAccess.SERVER, unlike Minecraft, which gives the running server's
     * registry access.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToOps is ignored in this stub, while Minecraft may also relay the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) {
            server.print((entity instanceof ServerPlayer ? "[feedback] " : "[console] ") + message.get().getString());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            server.print((entity instanceof ServerPlayer ? "[failure] " : "[console failure] ") + message.getString());
        }
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        ServerPlayer player = getPlayer();
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public String getTextName() {
        return textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CommandSourceStack withEntity(Entity entity) {
        // This stub keeps textName unless the entity is a ServerPlayer; Minecraft takes the name
        // of any entity.
        String name = entity instanceof ServerPlayer player ? player.getName().getString() : textName;
        return new CommandSourceStack(server, entity, name, permissionLevel, position, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, entity, textName, permissionLevel, position, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, textName, permissionLevel, position, true);
    }
}
