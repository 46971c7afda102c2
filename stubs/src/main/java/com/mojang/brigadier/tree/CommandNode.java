// Stand-in for the host's com.mojang.brigadier.tree.CommandNode: a node of the command tree with children, requirement, command and redirect.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private Command<S> command;
    private CommandNode<S> redirect;

    CommandNode(Predicate<S> requirement, Command<S> command, CommandNode<S> redirect,
                Collection<? extends CommandNode<S>> children) {
        this.requirement = requirement != null ? requirement : source -> true;
        this.command = command;
        this.redirect = redirect;
        for (CommandNode<S> child : children) addChild(child);
    }

    public abstract String getName();

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    // Adds a child, merging into an existing child of the same name and kind; returns the node now in the tree.
    public CommandNode<S> addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        // Brigadier merges same-named nodes of any kind.
        if (old == null || old.getClass() != node.getClass()) {
            children.put(node.getName(), node);
            return node;
        }
        // Brigadier keeps the old requirement and redirect when merging.
        old.requirement = node.requirement;
        if (node.command != null) old.command = node.command;
        if (node.redirect != null) old.redirect = node.redirect;
        for (CommandNode<S> child : node.children.values()) old.addChild(child);
        return old;
    }
}
