/*
 * Registers an operator-only command, reachable as both mypictureframe and mpf, that targets a
 * frame block entity by position and sets either its picture size or its image URL. Each handler
 * resolves the position and looks up the frame. It then writes the new value, marks the frame
 * changed and pushes it to clients. It returns 1 on success, or 0 after sending a failure message.
 */
package com.dornelor.mypictureframe.command;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.util.ImageUrlUtils;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MyPictureFrameCommand {

    /**
     * Both roots share one tree from buildRootCommand, so a change there applies to both names.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildRootCommand("mypictureframe"));
        dispatcher.register(buildRootCommand("mpf"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildRootCommand(String name) {
        // Permission level 2 is checked before any argument. Sizes outside 1 to MAX_SIZE are
        // rejected by the argument type, and greedyString takes the rest of the line, spaces
        // included.
        return Commands.literal(name)
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.literal("setSize")
                                .then(Commands.argument("xSize", FloatArgumentType.floatArg(1, MyPictureFrameBlockEntity.MAX_SIZE))
                                        .then(Commands.argument("ySize", FloatArgumentType.floatArg(1, MyPictureFrameBlockEntity.MAX_SIZE))
                                                .executes(MyPictureFrameCommand::setSize))))
                        .then(Commands.literal("setImage")
                                .then(Commands.argument("url", StringArgumentType.greedyString())
                                        .executes(MyPictureFrameCommand::setURL)))
                );
    }

    private static int setURL(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel world = context.getSource().getLevel();
        // Throws a CommandSyntaxException when the position is not loaded or lies outside the
        // world, and Brigadier reports that as a command error.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        // A null result means normalize rejected the text; this is checked before any block
        // lookup.
        String url = ImageUrlUtils.normalize(StringArgumentType.getString(context, "url"));
        if (url == null) {
            context.getSource().sendFailure(Component.translatable("gui.mypictureframe.invalid_url"));
            return 0;
        }

        MyPictureFrameBlockEntity frame = findTE(world, pos);

        if (frame == null) {
            context.getSource().sendFailure(Component.translatable("commands.mypictureframe.not_found", pos.toShortString()));
            return 0;
        }

        frame.url = url;
        frame.setChanged();
        frame.sendToClients();
        // Passing true also announces the change to other operators.
        context.getSource().sendSuccess(() -> Component.translatable("commands.mypictureframe.success_url", pos.toShortString()), true);
        return 1;
    }

    private static int setSize(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel world = context.getSource().getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");

        // Snap to nearest 0.5 increment
        float sizeX = Math.round(FloatArgumentType.getFloat(context, "xSize") * 2) / 2f;
        float sizeY = Math.round(FloatArgumentType.getFloat(context, "ySize") * 2) / 2f;

        MyPictureFrameBlockEntity frame = findTE(world, pos);
        if (frame == null) {
            context.getSource().sendFailure(Component.translatable("commands.mypictureframe.not_found", pos.toShortString()));
            return 0;
        }

        float oldSizeY = frame.sizeY;
        float oldSizeX = frame.sizeX;
        frame.sizeX = sizeX;
        frame.sizeY = sizeY;

        frame.setChanged();
        frame.sendToClients();
        // Besides sendToClients, this sends a block update with unchanged state, so clients are
        // also notified about the block at this position.
        world.sendBlockUpdated(frame.getBlockPos(), frame.getBlockState(), frame.getBlockState(), Block.UPDATE_CLIENTS);
        context.getSource().sendSuccess(() -> Component.translatable("commands.mypictureframe.success_size", pos.toShortString(), sizeX, sizeY), true);
        return 1;
    }

    /**
     * Returns null when the position has no block entity, or has one of another type.
     */
    private static MyPictureFrameBlockEntity findTE(ServerLevel world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return blockEntity instanceof MyPictureFrameBlockEntity frame ? frame : null;
    }
}
