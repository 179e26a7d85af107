// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.CommandExceptionType (only what Draroza calls).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
