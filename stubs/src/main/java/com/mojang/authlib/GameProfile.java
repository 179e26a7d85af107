// Stand-in for Mojang authlib: com.mojang.authlib.GameProfile (only what Draroza calls).
package com.mojang.authlib;

public class GameProfile {
}
