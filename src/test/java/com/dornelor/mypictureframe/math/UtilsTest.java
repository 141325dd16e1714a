package com.dornelor.mypictureframe.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * The EAST wall box turned to each facing must match the wall boxes of
     * MyPictureFrameBlock.getShape.
     */
    @Test
    void wallBoxTurnsToEachFacing() {
        assertEquals(new AABB(0, 0, 0, .0625, 1, 1), turnedWall(Direction.EAST));
        assertEquals(new AABB(0, 0, .9375, 1, 1, 1), turnedWall(Direction.NORTH));
        assertEquals(new AABB(0, 0, 0, 1, 1, .0625), turnedWall(Direction.SOUTH));
        assertEquals(new AABB(.9375, 0, 0, 1, 1, 1), turnedWall(Direction.WEST));
    }

    private static AABB turnedWall(Direction direction) {
        return Utils.rotateCube(new AlignedBox(0, 0, 0, .0625f, 1, 1), direction).getBB();
    }
}
