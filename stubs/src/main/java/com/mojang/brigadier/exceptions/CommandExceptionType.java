// Stand-in for Mojang brigadier: com.mojang.brigadier.exceptions.CommandExceptionType (only what Draroza calls).
package com.mojang.brigadier.exceptions;

/** Marks the kind of a command error. */
public interface CommandExceptionType {
}
