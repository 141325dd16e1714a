// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: gives the level's light engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine;

    public ChunkSource(Level level) {
        this.lightEngine = new LevelLightEngine(level);
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }
}
