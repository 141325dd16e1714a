/*
 * Keeps a per-player counter as world saved data named "mypictureframe_players". It is always
 * taken from the overworld's data storage, so all dimensions share one instance. Counts are stored
 * in an NBT compound keyed by UUID string, and increment and decrement mark the data dirty so the
 * game saves it.
 */
package com.dornelor.mypictureframe.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class MyPictureFrameSavedData extends SavedData {

    /**
     * A player with no entry counts as zero; decrement removes entries instead of storing zero.
     */
    private final Map<UUID, Integer> playerFrameCount = new HashMap<>();

    public static MyPictureFrameSavedData get(ServerLevel level) {
        // Loads the saved data through load when it exists, and otherwise creates an empty
        // instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        MyPictureFrameSavedData::new,
                        MyPictureFrameSavedData::load,
                        null
                ),
                "mypictureframe_players"
        );
    }

    /**
     * Keys that are not valid UUIDs are skipped silently.
     */
    public static MyPictureFrameSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        MyPictureFrameSavedData data = new MyPictureFrameSavedData();
        CompoundTag counts = tag.getCompound("counts");
        for (String key : counts.getAllKeys()) {
            try {
                UUID uuid = UUID.fromString(key);
                int count = counts.getInt(key);
                data.playerFrameCount.put(uuid, count);
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag counts = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : playerFrameCount.entrySet()) {
            counts.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("counts", counts);
        return tag;
    }

    public int getCount(UUID uuid) {
        return playerFrameCount.getOrDefault(uuid, 0);
    }

    public void increment(UUID uuid) {
        playerFrameCount.put(uuid, getCount(uuid) + 1);
        setDirty();
    }

    public void decrement(UUID uuid) {
        // Clamps at zero, so decrementing a player with no entry leaves no entry and still marks
        // the data dirty.
        int newCount = Math.max(0, getCount(uuid) - 1);
        if (newCount == 0) {
            playerFrameCount.remove(uuid);
        } else {
            playerFrameCount.put(uuid, newCount);
        }
        setDirty();
    }
}
