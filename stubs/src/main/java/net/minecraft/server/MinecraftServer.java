// Stand-in for the host's net.minecraft.server.MinecraftServer: one world, its players, commands, queued tasks and ticks.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final List<String> output = new ArrayList<>();
    private final Consumer<String> echo;

    /** {@code echo} also receives every line printed. */
    public MinecraftServer(Consumer<String> echo) {
        this.echo = echo;
    }

    public void execute(Runnable task) {
        // Always queued here until runTasks; the host runs the task at once when called on the
        // server thread.
        tasks.add(task);
    }

    /** Runs the queued tasks, and those they queue. */
    public void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
    }

    /** One server tick: the end-of-tick listeners, then the queued tasks. */
    public void tickServer() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runTasks();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId player) {
        ServerOpListEntry entry = playerList.getOps().get(player);
        return LevelBasedPermissionSet.forLevel(entry == null ? 0 : entry.level());
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4, new Vec3(0, 64, 0), false);
    }

    /** What the player and the console see, one line each. */
    public void print(String line) {
        output.add(line);
        echo.accept(line);
    }

    /** The lines printed since the last call. */
    public List<String> takeOutput() {
        List<String> lines = new ArrayList<>(output);
        output.clear();
        return lines;
    }
}
