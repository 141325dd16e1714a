// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: collects changed positions and
// sends them to the client at the end of the server tick.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
    }

    public void blockChanged(BlockPos pos) {
        changed.add(pos);
    }

    public void broadcastChanges() {
        for (BlockPos pos : changed.toArray(new BlockPos[0])) {
            changed.remove(pos);
            level.sendToClient(pos);
        }
    }
}
