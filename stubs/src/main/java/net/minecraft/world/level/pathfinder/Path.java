// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Path (only what Draroza calls).
package net.minecraft.world.level.pathfinder;

import java.util.List;

/** A list of nodes, with the index of the next node to reach. */
public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;

    public Path(List<Node> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public int m_77398_() {
        return nodes.size();
    }

    /** The next node is reached: the one after it is next. */
    public void advance() {
        nextNodeIndex++;
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }
}
