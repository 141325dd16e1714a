// Stand-in for Minecraft's BlockEntityRenderDispatcher: makes the renderers and runs one render of a block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    public Camera camera = new Camera();
    private final Font font;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(Font font) { this.font = font; }

    /**
     * Runs the queued render calls, then renders the block entity at its world position with sky
     * light 15 and its block light. Returns what happened; what was drawn is in buffer.lines().
     */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> String render(E blockEntity, float partialTick, MultiBufferSource.BufferSource buffer) {
        RenderSystem.replayQueue();
        BlockEntityType<?> type = blockEntity.getType();
        // Renderers are made lazily on first render here, unlike the game, which builds them all
        // when resources reload.
        if (!renderers.containsKey(type)) {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.provider(type);
            if (provider == null) {
                return "no renderer for this block entity";
            }
            renderers.put(type, provider.create(new BlockEntityRendererProvider.Context(this, font)));
        }
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.get(type);
        if (!renderer.shouldRender(blockEntity, camera.getPosition())) {
            return "not rendered: the camera is " + renderer.getViewDistance() + " blocks or more away";
        }
        BlockPos pos = blockEntity.getBlockPos();
        PoseStack poseStack = new PoseStack();
        // Translated to the world position, unlike the game, which translates relative to the
        // camera position.
        poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
        int blockLight = blockEntity.getLevel() == null ? 0
                : blockEntity.getLevel().getChunkSource().getLightEngine().getBlockLight(pos);
        // Sky light is always 15 here, unlike the game, which reads both block and sky light from
        // the level.
        renderer.render(blockEntity, partialTick, poseStack, buffer, (15 << 20) | (blockLight << 4), OverlayTexture.NO_OVERLAY);
        return "rendered with block light " + blockLight + ", sky light 15; renders off-screen: "
                + renderer.shouldRenderOffScreen(blockEntity)
                + (poseStack.depth() == 1 ? "" : "; pose stack left " + (poseStack.depth() - 1) + " deep");
    }
}
