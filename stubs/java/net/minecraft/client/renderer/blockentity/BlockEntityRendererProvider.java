// Stand-in for Minecraft's BlockEntityRendererProvider: makes a renderer from the client's rendering context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    record Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, Font font) {
        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

        public Font getFont() { return font; }
    }
}
