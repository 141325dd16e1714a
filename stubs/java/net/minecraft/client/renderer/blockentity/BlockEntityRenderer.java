// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                int packedLight, int packedOverlay);

    default boolean shouldRenderOffScreen(T blockEntity) { return false; }

    default int getViewDistance() { return 64; }

    /** True when the block's centre is closer to the camera than the view distance. */
    default boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        BlockPos pos = blockEntity.getBlockPos();
        double distance = getViewDistance();
        return cameraPos.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < distance * distance;
    }
}
