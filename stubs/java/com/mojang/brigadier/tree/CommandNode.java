// Stand-in for Mojang's Brigadier: one node of a command tree, with children, command and requirement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private static final String INCORRECT = "Incorrect argument for command";
    private final String name;
    private final ArgumentType<?> type; // null for a literal and for the root
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    /** Adds a child; one with a taken name is merged into the existing child, which is returned. */
    public CommandNode<S> addChild(CommandNode<S> node) {
        CommandNode<S> old = children.putIfAbsent(node.name, node);
        if (old == null) {
            return node;
        }
        if (node.command != null) {
            old.command = node.command;
        }
        node.children.values().forEach(old::addChild);
        return old;
    }

    /**
     * Matches the rest of the input below this node and returns the command reached. An error from
     * further down wins over a failed argument here, which wins over a plain miss.
     */
    public Command<S> dispatch(StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        boolean root = this instanceof RootCommandNode;
        if (!reader.canRead()) {
            if (command == null) {
                throw new CommandSyntaxException(root ? "Unknown command" : "Unknown or incomplete command");
            }
            return command;
        }
        if (!root) {
            reader.skip(); // the space after this node's text
        }
        int start = reader.getCursor();
        Map<String, Object> before = new HashMap<>(args);
        CommandSyntaxException error = null;
        List<CommandNode<S>> order = new ArrayList<>(children.values());
        order.sort(Comparator.comparing(child -> child.type != null)); // literals first
        for (CommandNode<S> child : order) {
            if (!child.requirement.test(source)) {
                continue;
            }
            reader.setCursor(start);
            args.clear();
            args.putAll(before);
            try {
                child.read(reader, args);
            } catch (CommandSyntaxException e) {
                error = error == null && child.type != null ? e : error;
                continue;
            }
            try {
                return child.dispatch(reader, source, args);
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException(root ? "Unknown command" : INCORRECT);
    }

    // Reads this node's own text, which must end at a space or at the end of the input.
    private void read(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        if (type != null) {
            args.put(name, type.parse(reader));
        } else if (!reader.readUnquotedString().equals(name)) {
            throw new CommandSyntaxException(INCORRECT);
        }
        if (reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException(INCORRECT);
        }
    }
}
