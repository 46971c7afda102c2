// Stand-in for the host's dedicated server console: starts a server with one player, loads the mods, and reads a person's actions a line at a time.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class Console {
    public final MinecraftServer server;
    public final ServerPlayer player;
    private boolean stopped;

    /** A server with {@code playerName} joined at op {@code opLevel}, the mods loaded; {@code echo} gets every line. */
    public Console(String playerName, int opLevel, Consumer<String> echo) throws Exception {
        server = new MinecraftServer(echo);
        player = new ServerPlayer(server, playerName);
        server.getPlayerList().getPlayers().add(player);
        server.getPlayerList().getOps().set(player.nameAndId(), opLevel);
        Loader.INSTANCE.loadMods(server);
        server.runTasks();
    }

    public static void main(String[] args) throws Exception {
        String name = "Steve";
        int op = 4;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--player" -> name = args[++i];
                case "--op" -> op = Integer.parseInt(args[++i]);
                case "datagen" -> {
                    Loader.INSTANCE.runDataGenerators().forEach(System.out::println);
                    return;
                }
                default -> throw new IllegalArgumentException("Usage: [--player NAME] [--op LEVEL] [datagen]");
            }
        }
        Console console = new Console(name, op, System.out::println);
        System.out.println("Server started; " + name + " joined (op " + op + "). Type actions, one a line; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.stopped && (line = in.readLine()) != null; ) {
            console.run(line);
        }
    }

    /** Runs one action line, then the queued tasks; returns what was printed. */
    public List<String> run(String line) {
        server.takeOutput();
        try {
            act(line.stripLeading());
        } catch (RuntimeException e) {
            server.print("[error] " + e);
        }
        server.runTasks();
        return server.takeOutput();
    }

    private void act(String line) {
        String[] words = line.strip().split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        // Here a slash line runs as the player. The host's server console runs each line as a
        // command of the server, which is what the console action gives.
        if (line.startsWith("/")) {
            command(player.createCommandSourceStack(), line.strip().substring(1), "[failure] ");
            return;
        }
        switch (words[0]) {
            case "" -> { }
            case "console" -> command(server.createCommandSourceStack(), rest, "[console failure] ");
            case "chat" -> {
                if (!rest.isEmpty()) {
                    server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getName().getString() + "> " + rest), false);
                    // Only CHAT_MESSAGE is fired. Fabric first asks ALLOW_CHAT_MESSAGE, which can
                    // stop a message, and this console never invokes it.
                    ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new PlayerChatMessage(Component.literal(rest)),
                            player, new ChatType.Bound(player.getName()));
                }
            }
            case "use" -> {
                player.shiftKeyDown = rest.equals("sneak");
                // Only the Fabric callback runs. In the host, a PASS result goes on to the held
                // item's own use, which is never called here.
                InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
                player.shiftKeyDown = false;
                server.print("[use] " + ((InteractionResult.Outcome) result).name());
            }
            case "hold" -> player.getInventory().selected = Integer.parseInt(rest);
            case "click" -> player.containerMenu.clicked(Integer.parseInt(words[1]),
                    words.length > 2 ? Integer.parseInt(words[2]) : 0,
                    words.length > 3 && words[3].equals("quick_move") ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
            case "close" -> player.closeContainer();
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    server.tickServer();
                }
            }
            case "menu" -> {
                boolean own = player.containerMenu == player.inventoryMenu;
                server.print("[menu] " + (own ? "Inventory" : player.menuTitle.getString() + " (" + player.containerMenu.getType() + ")"));
                for (Slot slot : player.containerMenu.slots) {
                    if (slot.hasItem()) {
                        server.print("  " + slot.index + ": " + describe(slot.getItem()));
                    }
                }
                if (!player.containerMenu.getCarried().isEmpty()) {
                    server.print("  cursor: " + describe(player.containerMenu.getCarried()));
                }
            }
            case "inv" -> {
                Inventory inventory = player.getInventory();
                server.print("[inventory] holding slot " + inventory.selected);
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    if (!inventory.getItem(i).isEmpty()) {
                        server.print("  " + i + ": " + describe(inventory.getItem(i)));
                    }
                }
            }
            case "suggest" -> {
                String partial = line.substring(Math.min(line.length(), "suggest ".length()));
                partial = partial.startsWith("/") ? partial.substring(1) : partial;
                server.getCommands().getDispatcher().getCompletionSuggestions(partial, player.createCommandSourceStack())
                        .join().getList().forEach(s -> server.print("[suggest] " + s));
            }
            case "op" -> server.getPlayerList().getOps().set(player.nameAndId(), Integer.parseInt(rest));
            case "gamemode" -> player.creative = rest.equals("creative");
            case "stop" -> stopped = true;
            default -> server.print("[error] unknown action: " + words[0]);
        }
    }

    private void command(CommandSourceStack source, String command, String failurePrefix) {
        try {
            server.getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            server.print(failurePrefix + e.getMessage());
        }
    }

    /** Item id, count, custom name, lore lines and custom data of a stack. */
    public static String describe(ItemStack stack) {
        StringBuilder out = new StringBuilder(stack.getItem() + " x" + stack.getCount());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            out.append(" \"").append(name.getString()).append('"');
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            lore.lines().forEach(l -> lines.add(l == null ? "null" : '"' + l.getString() + '"'));
            out.append(" lore=").append(lines);
        }
        if (Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))) {
            out.append(" glint");
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            out.append(" data=").append(data);
        }
        List<ItemStack> contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null && !contents.isEmpty()) {
            out.append(" contents=").append(contents);
        }
        return out.toString();
    }
}
