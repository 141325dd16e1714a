// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: three whole numbers.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPos> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        // Only plain whole numbers are read, unlike the game, which also accepts relative ~ and
        // local ^ coordinates.
        int x = reader.readInt();
        expectSpace(reader);
        int y = reader.readInt();
        expectSpace(reader);
        return new BlockPos(x, y, reader.readInt());
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        reader.skip();
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, BlockPos.class);
        // Only loading is checked, unlike the game, which also rejects positions outside the
        // world's height.
        if (!context.getSource().getLevel().isLoaded(pos)) throw new CommandSyntaxException("That position is not loaded");
        return pos;
    }
}
