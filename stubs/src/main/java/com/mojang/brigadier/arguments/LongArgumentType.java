// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.LongArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long argument between a minimum and a maximum (inclusive). */
public class LongArgumentType implements ArgumentType<Long> {
    public static final CommandExceptionType TOO_LOW = new CommandExceptionType() { };
    public static final CommandExceptionType TOO_HIGH = new CommandExceptionType() { };

    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return new LongArgumentType(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) {
            reader.setCursor(start);
            String text = "Long must not be less than " + minimum + ", found " + result;
            throw new CommandSyntaxException(TOO_LOW, () -> text, reader.getString(), start);
        }
        if (result > maximum) {
            reader.setCursor(start);
            String text = "Long must not be more than " + maximum + ", found " + result;
            throw new CommandSyntaxException(TOO_HIGH, () -> text, reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, so longArg() gives the full long range in figures, unlike
        // Brigadier, which prints "longArg()" when both bounds sit at the long limits.
        return "longArg(" + minimum + ", " + maximum + ")";
    }
}
