// Stand-in for Mojang's Brigadier: the source, parsed arguments and input of one command run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final String input;

    public CommandContext(S source, Map<String, Object> arguments, String input) {
        this.source = source;
        this.arguments = arguments;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument named '" + name + "'");
        }
        // A primitive class such as float.class never matches here; Brigadier maps it to its
        // wrapper class first.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is not a " + clazz.getName());
        }
        return clazz.cast(value);
    }
}
