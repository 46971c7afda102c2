// Stand-in for the host's net.minecraft.commands.Commands: the server's command dispatcher, holding the stand-in's say and give.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(literal("say").requires(s -> s.hasPermission(2))
                .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                    String message = StringArgumentType.getString(c, "message");
                    c.getSource().getServer().getPlayerList().broadcastSystemMessage(
                            Component.literal("[" + c.getSource().getTextName() + "] " + message), false);
                    return 1;
                })));
        // An item id is read up to the next space, as it holds a ':'.
        ArgumentType<String> itemId = reader -> {
            // Reads a raw id, which is checked only when give runs; Minecraft's item argument also
            // parses components and rejects unknown items while parsing.
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            return reader.getString().substring(start, reader.getCursor());
        };
        // Takes one player here, where Minecraft's give accepts a selector matching many.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("targets", EntityArgument.player())
                        .then(argument("item", itemId).executes(c -> give(c, 1))
                                .then(argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "targets");
        String id = context.getArgument("item", String.class);
        Identifier key = Identifier.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
            throw new CommandSyntaxException("Unknown item '" + id + "'");
        }
        Item item = BuiltInRegistries.ITEM.getValue(key);
        // No upper limit on count in this stub; Minecraft refuses more than a hundred full stacks.
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= stack.getCount();
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + item.getName(null).getString()
                + "] to " + player.getName().getString()), true);
        // Returns the item count; Minecraft's give returns the number of targets.
        return count;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
