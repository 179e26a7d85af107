// Stand-in for Mojang brigadier: com.mojang.brigadier.tree.LiteralCommandNode (only what Draroza calls).
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
