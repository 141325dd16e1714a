// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, with what rights.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final Player player;
    private final ServerLevel level;
    private final int permissionLevel;

    public CommandSourceStack(Player player, ServerLevel level, int permissionLevel) {
        this.player = player;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }

    /**
     * The broadcastToAdmins flag is ignored here, unlike Minecraft, which also relays the message
     * to operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (player != null) player.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(message);
    }
}
