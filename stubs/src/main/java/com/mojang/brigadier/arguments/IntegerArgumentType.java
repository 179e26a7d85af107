// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.IntegerArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An int argument between a minimum and a maximum (inclusive). */
public class IntegerArgumentType implements ArgumentType<Integer> {
    public static final CommandExceptionType TOO_LOW = new CommandExceptionType() { };
    public static final CommandExceptionType TOO_HIGH = new CommandExceptionType() { };

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            String text = "Integer must not be less than " + minimum + ", found " + result;
            throw new CommandSyntaxException(TOO_LOW, () -> text, reader.getString(), start);
        }
        if (result > maximum) {
            reader.setCursor(start);
            String text = "Integer must not be more than " + maximum + ", found " + result;
            throw new CommandSyntaxException(TOO_HIGH, () -> text, reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, so integer(0) gives "integer(0, 2147483647)", unlike
        // Brigadier, which leaves out a bound that is still at the int limit and prints
        // "integer(0)".
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
