// Stand-in for Minecraft's RenderCall: a piece of work queued to run on the render thread.
package com.mojang.blaze3d.systems;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
