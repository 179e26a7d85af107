// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Node (only what Draroza calls).
package net.minecraft.world.level.pathfinder;

/** One block step of a path. */
public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }
}
