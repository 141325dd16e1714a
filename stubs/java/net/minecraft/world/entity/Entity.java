// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, id and sneaking.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected final UUID uuid;
    protected Level level;
    private double x, y, z;
    private boolean shiftKeyDown;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Fixed 1.62 eye height; Minecraft uses the entity's eye height for its current pose.
     */
    public Vec3 getEyePosition() { return new Vec3(x, y + 1.62, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
}
