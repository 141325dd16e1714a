// Stand-in for Minecraft's SimpleTexture: a texture loaded from one PNG resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        // Ignores the texture's blur and clamp metadata, which the game reads from the resource.
        try (InputStream in = resourceManager.open(location)) {
            NativeImage image = NativeImage.read(in);
            TextureUtil.prepareImage(getId(), image.getWidth(), image.getHeight());
            image.upload(0, 0, 0, true);
        }
    }
}
