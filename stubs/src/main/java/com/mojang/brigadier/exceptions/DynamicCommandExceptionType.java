// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.DynamicCommandExceptionType (only what Draroza calls).
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType implements CommandExceptionType {
}
