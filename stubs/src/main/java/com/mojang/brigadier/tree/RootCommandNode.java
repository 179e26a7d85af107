// Stand-in for Mojang brigadier: com.mojang.brigadier.tree.RootCommandNode (only what Draroza calls).
package com.mojang.brigadier.tree;

public class RootCommandNode {
}
