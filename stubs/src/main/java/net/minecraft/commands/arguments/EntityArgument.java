// Stand-in for the host's net.minecraft.commands.arguments.EntityArgument: a joined player, by name or @s / @p.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Any word after @ passes in this stub; Minecraft parses full selectors and rejects
        // unknown kinds.
        boolean selector = reader.canRead() && reader.peek() == '@';
        if (selector) {
            reader.skip();
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw new CommandSyntaxException("Expected a player name or selector");
        }
        return selector ? "@" + name : name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof CommandSourceStack source) {
            // Suggests all player names, unfiltered, and no selectors, unlike Minecraft.
            source.getServer().getPlayerList().getPlayers().forEach(p -> builder.suggest(p.getName().getString()));
        }
        return builder.buildFuture();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        ServerPlayer player = switch (target) {
            case "@s" -> source.getPlayer();
            // This stub takes the source's player, else the first listed; Minecraft's @p takes the
            // nearest player.
            case "@p" -> source.getPlayer() != null ? source.getPlayer() : players.isEmpty() ? null : players.get(0);
            default -> source.getServer().getPlayerList().getPlayerByName(target);
        };
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }
}
