// Stand-in for Mojang brigadier: com.mojang.brigadier.tree.LiteralCommandNode (only what Draroza calls).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.function.Predicate;

/** A node that matches one fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * This stub defines its own mismatch exception; brigadier raises it through
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS instead.
     */
    public static final DynamicCommandExceptionType LITERAL_INCORRECT =
            new DynamicCommandExceptionType(v -> () -> "Expected literal " + v);

    private final String literal;

    /**
     * Takes no redirect, modifier or fork arguments, unlike brigadier's constructor.
     */
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + literal.length();
        String input = reader.getString();
        if (end <= input.length() && input.startsWith(literal, start)
                && (end == input.length() || input.charAt(end) == ' ')) {
            reader.setCursor(end);
            context.withNode(this, StringRange.between(start, end));
            return;
        }
        throw LITERAL_INCORRECT.createWithContext(reader, literal);
    }

    @Override
    public String toString() {
        return "<literal " + literal + ">";
    }
}
