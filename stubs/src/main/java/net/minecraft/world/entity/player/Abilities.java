// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Abilities (only what Draroza calls).
package net.minecraft.world.entity.player;

/** What a player may do; its game mode sets these. */
public class Abilities {
    /** flying. */
    public boolean f_35935_;
    /** instabuild: breaks and places as in creative mode. */
    public boolean f_35937_;
    /** mayBuild. */
    public boolean f_35938_ = true;
}
