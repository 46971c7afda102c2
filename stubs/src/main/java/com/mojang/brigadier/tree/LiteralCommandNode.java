// Stand-in for the host's com.mojang.brigadier.tree.LiteralCommandNode: a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, CommandNode<S> redirect,
                              Collection<? extends CommandNode<S>> children) {
        super(requirement, command, redirect, children);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }
}
