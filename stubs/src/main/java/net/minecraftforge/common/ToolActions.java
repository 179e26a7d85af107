// Stand-in for Forge 1.20.1: net.minecraftforge.common.ToolActions (only what Draroza calls).
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction AXE_DIG = ToolAction.get("axe_dig");
    public static final ToolAction PICKAXE_DIG = ToolAction.get("pickaxe_dig");
    public static final ToolAction SHOVEL_DIG = ToolAction.get("shovel_dig");
}
