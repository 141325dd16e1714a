// Stand-in for Minecraft's PoseStack: a stack of JOML matrices that place what is drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.addLast(new Pose(new Matrix4f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); }

    public void pushPose() { poses.addLast(new Pose(new Matrix4f(last().pose))); }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.removeLast();
    }

    public Pose last() { return poses.getLast(); }

    /** Stand-in accessor: 1 when every push has been popped. */
    public int depth() { return poses.size(); }

    /**
     * The pose keeps only the position matrix; Minecraft's Pose also carries a normal matrix that
     * rotations and scales update.
     */
    public record Pose(Matrix4f pose) {
    }
}
