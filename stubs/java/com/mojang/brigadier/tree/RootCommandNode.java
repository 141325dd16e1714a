// Stand-in for Mojang's Brigadier: the nameless top of a command tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, null, source -> true);
    }
}
