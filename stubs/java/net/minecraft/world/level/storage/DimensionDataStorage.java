// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data in
// <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dataFolder.resolve(n + ".dat");
            if (!Files.isRegularFile(file)) return factory.constructor().get();
            try {
                return factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), RegistryAccess.BUILT_IN);
            } catch (IOException e) {
                // A read failure throws here, while Minecraft logs it and makes fresh data.
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            // Only data is written, while Minecraft also stores DataVersion.
            root.put("data", e.getValue().save(new CompoundTag(), RegistryAccess.BUILT_IN));
            try {
                NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
