// Stand-in for Minecraft's AbstractTexture: a texture with a GPU id that is given out on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    /** Frees the id; safe to call twice. */
    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() { releaseId(); }
}
