// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: block light at a position
// is what the block there emits (no spreading).
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelLightEngine {
    private final Level level;
    private final Map<BlockPos, Integer> blockLight = new HashMap<>();

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public void checkBlock(BlockPos pos) {
        int emitted = level.getBlockState(pos).getLightEmission();
        if (emitted > 0) blockLight.put(pos, emitted);
        else blockLight.remove(pos);
    }

    public int getBlockLight(BlockPos pos) { return blockLight.getOrDefault(pos, 0); }
}
