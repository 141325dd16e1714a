// Stand-in for Mojang's Brigadier: a float argument bounded by a minimum and a maximum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Only the bounded factory exists here; Brigadier also offers floatArg() and floatArg(min)
     * with open bounds.
     */
    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        String problem = value < min ? "less than " + min : value > max ? "more than " + max : null;
        if (problem != null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Float must not be " + problem + ", found " + value);
        }
        return value;
    }
}
