// Stand-in for the host's com.mojang.brigadier.tree.RootCommandNode: the nameless top of the command tree.
package com.mojang.brigadier.tree;

import java.util.List;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, null, null, List.of());
    }

    @Override
    public String getName() {
        return "";
    }
}
