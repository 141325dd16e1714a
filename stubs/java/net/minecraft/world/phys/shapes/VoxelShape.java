// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: here a shape is one box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public AABB bounds() {
        return box;
    }

    @Override
    public boolean equals(Object o) {
        // Equal boxes make equal shapes; Minecraft's VoxelShape uses identity.
        return o instanceof VoxelShape s && box.equals(s.box);
    }

    @Override
    public int hashCode() {
        return box.hashCode();
    }

    @Override
    public String toString() {
        return "VoxelShape" + box;
    }
}
