// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: the registries commands are built with.
package net.minecraft.commands;

public interface CommandBuildContext {
}
