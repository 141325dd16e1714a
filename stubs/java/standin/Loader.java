// The stand-in game's view of a mod loader: what the game asks it at the points where a loader hooks in.
package standin;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface Loader {
    /** Loads the mods: registries, networking and client hooks. */
    void load() throws Exception;

    /** The server started: its commands are registered. */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    /** False when a listener cancels the player's break. */
    boolean allowBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);

    List<ItemStack> fillCreativeTab(ResourceKey<CreativeModeTab> tab);
}
