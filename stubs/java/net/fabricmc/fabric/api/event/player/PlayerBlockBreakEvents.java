// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE runs on the server before a player breaks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /** A listener answering false cancels the break. */
    public static final Event<Before> BEFORE = Event.create(Before.class, listeners -> (level, player, pos, state, be) -> {
        for (Before l : listeners) if (!l.beforeBlockBreak(level, player, pos, state, be)) return false;
        return true;
    });

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
