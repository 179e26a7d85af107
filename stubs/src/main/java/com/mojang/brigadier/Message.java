// Stand-in for Mojang brigadier: com.mojang.brigadier.Message (only what Draroza calls).
package com.mojang.brigadier;

public interface Message {
}
