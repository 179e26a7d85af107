// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.SimpleCommandExceptionType (only what Draroza calls).
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType implements CommandExceptionType {
}
