/*
 * Checks that Utils.rotateCube and Utils.toVoxelShape together reproduce the picture frame block's
 * outline. One thin wall box is turned to each of the four horizontal facings, converted to a
 * VoxelShape and compared with what MyPictureFrameBlock.getShape returns for a block state with
 * that FACING.
 */
package com.dornelor.mypictureframe.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * The EAST wall box turned to each facing must be the wall shape that
     * MyPictureFrameBlock.getShape gives for that facing.
     */
    @Test
    void wallBoxTurnsToEachFacingAsTheBlockShape() {
        // A block made with default properties; its default state is the base onto which each
        // facing is set.
        MyPictureFrameBlock block = new MyPictureFrameBlock(BlockBehaviour.Properties.of());
        for (Direction d : new Direction[] {Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.WEST}) {
            AlignedBox turned = Utils.rotateCube(new AlignedBox(0, 0, 0, .0625f, 1, 1), d);
            // A new ClientLevel and a fixed position at height 64 are passed to getShape, and the
            // facing name labels whichever case fails.
            assertEquals(block.getShape(block.defaultBlockState().setValue(MyPictureFrameBlock.FACING, d),
                    new ClientLevel(), new BlockPos(0, 64, 0), CollisionContext.empty()), Utils.toVoxelShape(turned), d.getName());
        }
    }
}
