// Stand-in for Mojang brigadier: com.mojang.brigadier.tree.ArgumentCommandNode (only what Draroza calls).
package com.mojang.brigadier.tree;

public class ArgumentCommandNode {
}
