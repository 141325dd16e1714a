package com.dornelor.mypictureframe.math;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Box helpers for the frame's shapes and bounding boxes.
 */
public class Utils {

    public static VoxelShape toVoxelShape(AlignedBox box) {
        return Shapes.create(box.getBB());
    }

    /**
     * Turns a box given in the EAST pose about the block's vertical centre line (x = z = 0.5) so
     * it faces the given direction. EAST, UP and DOWN return an unchanged copy. For a box with
     * min <= max on each axis the result keeps min <= max.
     */
    public static AlignedBox rotateCube(AlignedBox box, Direction direction) {
        switch (direction) {
            case NORTH:
                // Quarter turn: x becomes z and z becomes 1 - x.
                return new AlignedBox(box.minZ, box.minY, 1 - box.maxX, box.maxZ, box.maxY, 1 - box.minX);
            case SOUTH:
                // Quarter turn the other way: x becomes 1 - z and z becomes x.
                return new AlignedBox(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
            case WEST:
                // Half turn: both x and z are mirrored through the centre.
                return new AlignedBox(1 - box.maxX, box.minY, 1 - box.maxZ, 1 - box.minX, box.maxY, 1 - box.minZ);
            default:
                return new AlignedBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }
}
