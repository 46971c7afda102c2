// Stand-in for the host's com.mojang.brigadier.builder.ArgumentBuilder: fluent base for building command nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    Predicate<S> requirement = source -> true;
    Command<S> command;
    CommandNode<S> redirect;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    /**
     * Brigadier builds the child at this call and throws if a redirect is set; here it is built
     * later, unchecked.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return self();
    }

    public T redirect(CommandNode<S> target) {
        this.redirect = target;
        return self();
    }

    List<CommandNode<S>> buildChildren() {
        List<CommandNode<S>> children = new ArrayList<>();
        for (ArgumentBuilder<S, ?> argument : arguments) children.add(argument.build());
        return children;
    }

    public abstract CommandNode<S> build();
}
