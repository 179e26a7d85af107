// Stand-in for Mojang brigadier: com.mojang.brigadier.CommandDispatcher (only what Draroza calls).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree; parses input through its literal and argument nodes (skipping nodes whose
 * requirement the source fails) and runs the command the input ends on.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command, see below for error");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command to the tree (merged with one of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node that sits in the tree after any merge, while brigadier returns the
        // freshly built node, which a merge can leave outside the tree.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Runs what was parsed; throws the parse error, or an unknown command/argument error, when it cannot. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        // Runs just this one command, with no redirects, forks or result consumer as brigadier's
        // execute handles.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new CommandContextBuilder<>(source, reader.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // Redirects are never followed here, while brigadier enters a node's redirect target
            // and needs only one more character to do so.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(soFar, original, errors);
        }
        // Prefer a parse that used up the input, then one without errors; ties keep tree order.
        ParseResults<S> best = potentials.get(0);
        for (ParseResults<S> p : potentials) {
            if (rank(p) < rank(best)) {
                best = p;
            }
        }
        return best;
    }

    private static int rank(ParseResults<?> p) {
        return (p.getReader().canRead() ? 2 : 0) + (p.getExceptions().isEmpty() ? 0 : 1);
    }
}
