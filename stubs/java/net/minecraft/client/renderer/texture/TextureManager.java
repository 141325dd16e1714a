// Stand-in for Minecraft's TextureManager: loads textures and keeps them by location.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextureManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager = new ResourceManager() {
    };

    /** Loads the texture (a failed load is logged, the texture still kept) and closes the one it replaces. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", location, e);
        }
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture kept under the location, or null. */
    public AbstractTexture getTexture(ResourceLocation location) { return byPath.get(location); }
}
