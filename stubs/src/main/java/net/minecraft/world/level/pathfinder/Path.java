// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Path (only what Draroza calls).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A list of nodes to a target, with the index of the next node to reach. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    /** Moves on to the next node. */
    public void m_77374_() {
        nextNodeIndex++;
    }

    public int m_77398_() {
        return nodes.size();
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }
}
