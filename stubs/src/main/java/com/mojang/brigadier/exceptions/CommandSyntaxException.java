// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.CommandSyntaxException (only what Draroza calls).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
