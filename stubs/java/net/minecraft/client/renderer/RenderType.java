// Stand-in for Minecraft's RenderType: names how vertices are drawn and keeps the texture they use.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    @Override
    public String toString() { return name + "(" + texture + ")"; }
}
