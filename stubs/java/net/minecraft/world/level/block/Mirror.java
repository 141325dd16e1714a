// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: LEFT_RIGHT swaps north and south,
// FRONT_BACK swaps east and west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that has the same effect as this mirror on a block facing that way. */
    public Rotation getRotation(Direction facing) {
        Direction.Axis axis = facing.getAxis();
        boolean flips = this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
