package com.dornelor.mypictureframe.math;

import net.minecraft.world.phys.AABB;

/**
 * A mutable axis-aligned box in block units. The fields are public so callers can grow the box in
 * place.
 */
public class AlignedBox {
    public float minX, minY, minZ, maxX, maxY, maxZ;

    public AlignedBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public void set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * The same box as a Minecraft AABB.
     */
    public AABB getBB() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
