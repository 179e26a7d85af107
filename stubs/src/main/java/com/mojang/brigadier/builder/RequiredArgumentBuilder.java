// Stand-in for Mojang brigadier: com.mojang.brigadier.builder.RequiredArgumentBuilder (only what Draroza calls).
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder {
}
