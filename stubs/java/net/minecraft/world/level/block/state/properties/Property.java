// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }

    /** The value whose name is given, or null. */
    public T getValue(String valueName) {
        for (T v : values) if (getName(v).equals(valueName)) return v;
        return null;
    }

    public String getName(T value) { return String.valueOf(value); }

    @Override
    public String toString() { return name; }
}
