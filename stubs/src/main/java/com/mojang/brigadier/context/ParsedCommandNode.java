// Stand-in for Mojang brigadier: com.mojang.brigadier.context.ParsedCommandNode (only what Draroza calls).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser went through, with the span of input it matched. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }
}
