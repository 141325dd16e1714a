// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: makes box shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = create(new AABB(0, 0, 0, 1, 1, 1));
    /**
     * A zero box whose bounds() works; Minecraft's empty shape throws there.
     */
    private static final VoxelShape EMPTY = create(new AABB(0, 0, 0, 0, 0, 0));

    private Shapes() {}

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(box);
    }
}
