// Stand-in for Mojang brigadier: com.mojang.brigadier.context.ParsedCommandNode (only what Draroza calls).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser went through. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;

    public ParsedCommandNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandNode<S> getNode() {
        return node;
    }
}
