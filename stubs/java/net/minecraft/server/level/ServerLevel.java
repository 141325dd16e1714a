// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the integrated server's overworld,
// mirrored on the client's level and saved as <world>/blocks.dat.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    /** The client's copy of this level; null while no client is connected. */
    private Level clientCopy;

    public ServerLevel(MinecraftServer server, Path worldFolder) {
        super(false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** Connects a client level: every block and block entity is sent to it. */
    public void setClientCopy(Level client) {
        // Writes states straight into the client level; Minecraft sends packets to each player's
        // connection instead.
        this.clientCopy = client;
        for (BlockPos pos : states.keySet()) sendToClient(pos);
    }

    /** Sends the state at pos, then its block entity's update packet, as the chunk holder does. */
    void sendToClient(BlockPos pos) {
        if (clientCopy == null) return;
        clientCopy.setBlock(pos, getBlockState(pos), 0);
        BlockEntity be = getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = be == null ? null : be.getUpdatePacket();
        BlockEntity clientBe = clientCopy.getBlockEntity(pos);
        if (packet != null && clientBe != null) clientBe.loadWithComponents(packet.getTag(), clientCopy.registryAccess());
    }

    /**
     * Stores all blocks in one compressed NBT file; Minecraft saves chunks to region files
     * instead.
     */
    public void save(Path file) throws IOException {
        CompoundTag blocks = new CompoundTag();
        for (Map.Entry<BlockPos, BlockState> e : states.entrySet()) {
            BlockState state = e.getValue();
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
                props.putString(p.getName(), String.valueOf(state.getValue((Property) p)));
            }
            entry.put("Properties", props);
            BlockEntity be = getBlockEntity(e.getKey());
            if (be != null) entry.put("BlockEntity", be.saveWithId(registryAccess()));
            blocks.put(String.valueOf(e.getKey().asLong()), entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", blocks);
        NbtIo.writeCompressed(root, file);
    }

    /**
     * Reads the file that save writes, not region files as Minecraft does; unknown block names are
     * skipped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        CompoundTag blocks = NbtIo.readCompressed(file).getCompound("blocks");
        for (String key : blocks.getAllKeys()) {
            CompoundTag entry = blocks.getCompound(key);
            BlockPos pos = BlockPos.of(Long.parseLong(key));
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Name")));
            if (block == null) continue;
            BlockState state = block.defaultBlockState();
            CompoundTag props = entry.getCompound("Properties");
            for (Property p : block.getStateDefinition().getProperties()) {
                Comparable value = p.getValue(props.getString(p.getName()));
                if (value != null) state = state.setValue(p, value);
            }
            states.put(pos, state);
            if (entry.contains("BlockEntity")) {
                BlockEntity be = BlockEntity.loadStatic(pos, state, entry.getCompound("BlockEntity"), registryAccess());
                if (be != null) setBlockEntity(be);
            }
            getChunkSource().getLightEngine().checkBlock(pos);
        }
    }
}
