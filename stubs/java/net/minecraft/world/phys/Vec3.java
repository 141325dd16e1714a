// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: a point in the world.
package net.minecraft.world.phys;

/**
 * Has no equals, so equal points differ, unlike Minecraft's.
 */
public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
