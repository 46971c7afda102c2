// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: holds the command tree, runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    /**
     * Brigadier parses into ParseResults first and applies redirect modifiers and forks when
     * executing; this stub applies none and runs the final node's command once with the given
     * source.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseChildren(root, input, 0, new LinkedHashMap<>(), source);
        return parsed.node.getCommand().run(new CommandContext<>(source, input, parsed.args));
    }

    /**
     * Brigadier's version takes the ParseResults from parse rather than the raw line and source
     * taken here.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Set<String> out = new LinkedHashSet<>();
        suggestChildren(root, input, 0, new LinkedHashMap<>(), source, out);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, 0);
        out.forEach(builder::suggest);
        return builder.buildFuture();
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args) {
    }

    // Usable children to continue with after a node: the redirect target's, literals first.
    private List<CommandNode<S>> next(CommandNode<S> node, S source) {
        // Arguments parsed before a redirect stay in the one shared map here, whereas Brigadier
        // starts a child context at the redirect, so its command does not see them.
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        List<CommandNode<S>> result = new ArrayList<>();
        // Brigadier tries only the literal whose name equals the next word when there is one, and
        // otherwise only the arguments; here every usable literal comes first, and arguments are
        // still tried when a literal's path fails.
        for (CommandNode<S> c : from.getChildren()) if (c instanceof LiteralCommandNode && c.canUse(source)) result.add(c);
        for (CommandNode<S> c : from.getChildren()) if (!(c instanceof LiteralCommandNode) && c.canUse(source)) result.add(c);
        return result;
    }

    // End of a literal matching at pos (whole word), or -1.
    private static int matchLiteral(String name, String input, int pos) {
        int end = pos + name.length();
        if (!input.startsWith(name, pos)) return -1;
        return end == input.length() || input.charAt(end) == ' ' ? end : -1;
    }

    // Called once a node's text ends at pos.
    private Parsed<S> parseAfter(CommandNode<S> node, String input, int pos, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        if (pos >= input.length()) {
            if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN);
            return new Parsed<>(node, args);
        }
        if (input.charAt(pos) != ' ') throw new CommandSyntaxException(UNKNOWN);
        return parseChildren(node, input, pos + 1, args, source);
    }

    private Parsed<S> parseChildren(CommandNode<S> node, String input, int pos, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        CommandSyntaxException best = null;
        for (CommandNode<S> child : next(node, source)) {
            int end;
            Map<String, Object> childArgs = args;
            if (child instanceof LiteralCommandNode) {
                end = matchLiteral(child.getName(), input, pos);
                if (end < 0) continue;
            } else {
                ArgumentCommandNode<S, ?> arg = (ArgumentCommandNode<S, ?>) child;
                StringReader reader = new StringReader(input);
                reader.setCursor(pos);
                Object value;
                try {
                    value = arg.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    if (best == null || isGeneric(best)) best = e;
                    continue;
                }
                end = reader.getCursor();
                if (end <= pos) continue;
                childArgs = new LinkedHashMap<>(args);
                childArgs.put(arg.getName(), value);
            }
            try {
                return parseAfter(child, input, end, childArgs, source);
            } catch (CommandSyntaxException e) {
                if (best == null || (isGeneric(best) && !isGeneric(e))) best = e;
            }
        }
        throw best != null ? best : new CommandSyntaxException(UNKNOWN);
    }

    private static boolean isGeneric(CommandSyntaxException e) {
        return UNKNOWN.equals(e.getMessage());
    }

    private void suggestChildren(CommandNode<S> node, String input, int pos, Map<String, Object> args, S source,
                                 Set<String> out) {
        String rest = input.substring(pos);
        String restLower = rest.toLowerCase(Locale.ROOT);
        for (CommandNode<S> child : next(node, source)) {
            if (child instanceof LiteralCommandNode) {
                int end = matchLiteral(child.getName(), input, pos);
                if (end >= 0 && end < input.length()) suggestChildren(child, input, end + 1, args, source, out);
                if (rest.indexOf(' ') < 0 && child.getName().toLowerCase(Locale.ROOT).startsWith(restLower)) {
                    out.add(child.getName());
                }
                continue;
            }
            ArgumentCommandNode<S, ?> arg = (ArgumentCommandNode<S, ?>) child;
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            boolean last;
            try {
                Object value = arg.getType().parse(reader);
                int end = reader.getCursor();
                if (end > pos && end < input.length() && input.charAt(end) == ' ') {
                    Map<String, Object> childArgs = new LinkedHashMap<>(args);
                    childArgs.put(arg.getName(), value);
                    suggestChildren(child, input, end + 1, childArgs, source, out);
                }
                last = end == input.length();
            } catch (CommandSyntaxException e) {
                last = rest.indexOf(' ') < 0;
            }
            if (!last) continue;
            CommandContext<S> context = new CommandContext<>(source, input, args);
            SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
            try {
                CompletableFuture<Suggestions> future = arg.getCustomSuggestions() != null
                        ? arg.getCustomSuggestions().getSuggestions(context, builder)
                        : arg.getType().listSuggestions(context, builder);
                for (String s : future.join().getList()) {
                    if (s.toLowerCase(Locale.ROOT).startsWith(restLower)) out.add(s);
                }
            } catch (CommandSyntaxException e) {
                // a provider that cannot suggest contributes nothing
            }
        }
    }
}
