/*
 * Draws a picture frame block entity on the client. It first asks for the texture to be loaded and
 * skips frames farther from the camera than the configured distance. It then orients the pose
 * stack from the block's FACING value, the floor flag and the frame's rotation, and emits one
 * textured quad that is sizeX by sizeY blocks. Until a DownloadingTextureExtended worker reports
 * loaded, a lime loading label or a red error label is drawn over it. All transforms sit between
 * one pushPose and popPose pair, so none carry into later renderers.
 */
package com.dornelor.mypictureframe.client.renderer;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.ClientHelper;
import com.dornelor.mypictureframe.client.DownloadingTextureExtended;
import com.dornelor.mypictureframe.config.MyPictureFrameConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

import org.joml.Matrix4f;

@SuppressWarnings({"deprecation", "resource"})
public class MyPictureFrameRenderer implements BlockEntityRenderer<MyPictureFrameBlockEntity> {
    // Supplies the camera for distance culling and the font for the status label.
    private final BlockEntityRendererProvider.Context context;

    public MyPictureFrameRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
    }

    @Override
    public void render(MyPictureFrameBlockEntity frame, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int combinedLightIn, int combinedOverlayIn) {
        if (frame.getLevel() == null) {
            return;
        }
        // This runs before the distance check, so a load can start for a frame that is then culled
        // in the same call.
        if (ClientHelper.INSTANCE.shouldLoadTexture(frame)) {
            ClientHelper.INSTANCE.loadTexture(frame);
        }
        // Distance-based culling
        double distSq = this.context.getBlockEntityRenderDispatcher().camera.getPosition()
                .distanceToSqr(frame.getBlockPos().getX() + 0.5, frame.getBlockPos().getY() + 0.5, frame.getBlockPos().getZ() + 0.5);
        double maxDist = MyPictureFrameConfig.getMaxRenderDistance();
        // Comparing squared values avoids a square root: with a distance of 64 the cutoff is 4096,
        // so a frame 70 blocks away (4900) is skipped.
        if (distSq > maxDist * maxDist) {
            return;
        }

        // Tick the texture worker
        if (frame.textureWorker instanceof DownloadingTextureExtended extendedTex) {
            // This is reached only inside the configured distance, so far frames do not advance
            // their worker.
            extendedTex.tick();
        }

        // Returning here, before pushPose, needs no matching popPose, and a state without FACING
        // cannot be oriented.
        if (!frame.getLevel().getBlockState(frame.getBlockPos()).hasProperty(MyPictureFrameBlock.FACING)) {
            return;
        }
        Direction direction = frame.getLevel().getBlockState(frame.getBlockPos()).getValue(MyPictureFrameBlock.FACING);

        matrixStack.pushPose();
        // Moving to the block centre makes the Y turn in applyDirection pivot on the block's
        // vertical axis; each branch below then moves back to a corner.
        matrixStack.translate(0.5, 0.0, 0.5);

        applyDirection(matrixStack, direction);

        if (frame.onFloor) {
            // Height 0 keeps the picture on the frame's own floor; -0.49 drew it inside the block below.
            matrixStack.translate(-0.5, 0.0, 0.5);
            // Turning -90 degrees about X lays the picture flat, so sizeY runs along the floor and
            // the quad's 0.07 depth becomes height above it.
            matrixStack.mulPose(Axis.XP.rotationDegrees(-90f));
        } else {
            matrixStack.translate(-0.5, 0.0, -0.5);
        }

        if (frame.rotation != 0) {
            // The pivot is the picture centre, so the picture turns in place: for a 4 by 2 frame
            // the pivot is (2, 1).
            float centerX = frame.sizeX / 2f;
            float centerY = frame.sizeY / 2f;
            matrixStack.translate(centerX, centerY, 0);
            matrixStack.mulPose(Axis.ZP.rotationDegrees(frame.rotation));
            matrixStack.translate(-centerX, -centerY, 0);
        }

        if (frame.textureLocation != null) {
            VertexConsumer builder = buffer.getBuffer(RenderType.entityTranslucent(frame.textureLocation));

            // Flipping swaps each coordinate pair; by default v is 1 at y 0 because texture rows
            // run top to bottom, which draws the image upright.
            float uMin = frame.flippedX ? 1f : 0f;
            float uMax = frame.flippedX ? 0f : 1f;
            float vMin = frame.flippedY ? 0f : 1f;
            float vMax = frame.flippedY ? 1f : 0f;

            // Block light sits in the low bits, shifted left by 4
            int light;
            // Sky light stays in the high 16 bits. Levels 1 and 2 raise block light to at least 9
            // or 12, and level 3 forces 15. Example: block light 3 packs as 48, and level 1 gives
            // max(48, 144) = 144.
            if (frame.glowLevel == 1) {
                int bl = Math.max(combinedLightIn & 0xFFFF, 9 << 4);
                int sl = (combinedLightIn >> 16) & 0xFFFF;
                light = (sl << 16) | bl;
            } else if (frame.glowLevel == 2) {
                int bl = Math.max(combinedLightIn & 0xFFFF, 12 << 4);
                int sl = (combinedLightIn >> 16) & 0xFFFF;
                light = (sl << 16) | bl;
            } else if (frame.glowLevel == 3) {
                int bl = 15 << 4;
                int sl = (combinedLightIn >> 16) & 0xFFFF;
                light = (sl << 16) | bl;
            } else {
                // Any other glowLevel, including 0, uses the world light unchanged.
                light = combinedLightIn;
            }

            add(builder, matrixStack, 0, 0, 0.07f, uMin, vMin, light);
            add(builder, matrixStack, frame.sizeX, 0f, 0.07f, uMax, vMin, light);
            add(builder, matrixStack, frame.sizeX, frame.sizeY, 0.07f, uMax, vMax, light);
            add(builder, matrixStack, 0, frame.sizeY, 0.07f, uMin, vMax, light);
        }

        // Both flags stay false when the worker is not a DownloadingTextureExtended, so the
        // loading label then shows.
        boolean isLoaded = false;
        boolean hasError = false;

        if (frame.textureWorker instanceof DownloadingTextureExtended extendedTex) {
            isLoaded = extendedTex.loaded;
            hasError = extendedTex.error;
        }

        if (!isLoaded) {
            Font fontRenderer = this.context.getFont();
            // These transforms follow the quad and so affect only the label. The vertical offset
            // uses a height of at least 2, so a frame 1 tall gets 0.5 and one 4 tall gets 1.0;
            // depth 0.08 puts the text just in front of the picture.
            matrixStack.translate(0.1F, 0.5F * (Math.max(frame.sizeY, 2) / 2F), 0.08F);
            matrixStack.scale(0.01F * frame.sizeX, 0.01F * frame.sizeY, 0.002F);
            // Font coordinates grow downward, so this half turn keeps the text from appearing
            // upside down.
            matrixStack.mulPose(Axis.XP.rotationDegrees(180F));

            String label = hasError ? "Error loading image" : "Still Loading ...";
            int color = hasError ? DyeColor.RED.getTextColor() : DyeColor.LIME.getTextColor();

            fontRenderer.drawInBatch(
                    label, 0.0F, 0.0F, color, false,
                    matrixStack.last().pose(), buffer,
                    Font.DisplayMode.NORMAL, 0, combinedLightIn
            );
        }

        matrixStack.popPose();
    }

    // Writes one vertex at a local point through the current pose matrix, so the stack must be set
    // up first. A white, full-alpha colour leaves the texture colours as they are, and every
    // vertex gets the same (1, 0, 0) normal.
    private void add(VertexConsumer renderer, PoseStack stack, float x, float y, float z, float u, float v, int combinedLight) {
        Matrix4f posMatrix = stack.last().pose();
        renderer.addVertex(posMatrix, x, y, z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(combinedLight)
                .setNormal(1f, 0f, 0f);
    }

    // Turns the stack about Y to match a horizontal FACING; UP, DOWN and any other value get no
    // turn.
    public static void applyDirection(PoseStack matrixStack, Direction direction) {
        float rotation = switch (direction) {
            case SOUTH -> 0f;
            case WEST -> 270f;
            case NORTH -> 180f;
            case EAST -> 90f;
            default -> 0f;
        };
        matrixStack.mulPose(Axis.YP.rotationDegrees(rotation));
    }

    @Override
    public boolean shouldRenderOffScreen(MyPictureFrameBlockEntity frame) {
        // A frame larger than 12 in either dimension keeps rendering while its block position is
        // out of view, since the picture can reach into view.
        return frame.sizeX > 12 || frame.sizeY > 12;
    }

    // This returns a fixed 128 blocks; the configured-distance check in render still limits
    // drawing within it.
    public int getViewDistance() {
        return 128;
    }
}
