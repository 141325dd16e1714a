// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource(this);

    public ClientLevel() {
        super(true);
    }

    @Override
    public ChunkSource getChunkSource() { return chunkSource; }
}
