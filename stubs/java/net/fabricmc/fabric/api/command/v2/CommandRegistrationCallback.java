// Stand-in for Fabric API's CommandRegistrationCallback: fired when the server starts.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(CommandRegistrationCallback.class, listeners ->
            (dispatcher, context, environment) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, context, environment);
            });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                  Commands.CommandSelection environment);
}
