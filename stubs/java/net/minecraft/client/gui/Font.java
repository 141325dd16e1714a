// Stand-in for Minecraft's Font: measures text (6 units a character) and records text drawn into a recording buffer.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }

    /** Records the text, colour and position (moved by the pose) into a BufferSource; returns the end x. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        if (bufferSource instanceof MultiBufferSource.BufferSource recording) {
            Vector3f p = pose.transformPosition(x, y, 0, new Vector3f());
            recording.addText(text, color, p.x, p.y, p.z, packedLight);
        }
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
