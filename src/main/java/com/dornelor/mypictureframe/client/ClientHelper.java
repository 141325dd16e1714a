/*
 * Holds a static, replaceable helper for client-only work on picture frames: setting up the cache
 * directory, loading, releasing and ticking textures, and asking about load state. Until INSTANCE
 * is reassigned, a no-op implementation answers every call.
 */
package com.dornelor.mypictureframe.client;

import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;

import java.io.File;

import net.minecraft.world.level.Level;

public class ClientHelper {
    /**
     * Callers get the no-op answers (a null cache directory and false for every query) until
     * another implementation is assigned.
     */
    public static IClientHelper INSTANCE = new DummyClientHelper();

    public interface IClientHelper {
        void initCacheDir(Level level);
        File getCacheDir();
        void loadTexture(MyPictureFrameBlockEntity be);
        void releaseTexture(MyPictureFrameBlockEntity be);
        void tickTexture(MyPictureFrameBlockEntity be);
        boolean isClient();
        boolean isTextureLoaded(MyPictureFrameBlockEntity be);
        boolean shouldLoadTexture(MyPictureFrameBlockEntity be);
    }

    /**
     * Every method does nothing, returns null for the cache directory, and false for each query.
     */
    private static class DummyClientHelper implements IClientHelper {
        @Override public void initCacheDir(Level level) {}
        @Override public File getCacheDir() { return null; }
        @Override public void loadTexture(MyPictureFrameBlockEntity be) {}
        @Override public void releaseTexture(MyPictureFrameBlockEntity be) {}
        @Override public void tickTexture(MyPictureFrameBlockEntity be) {}
        @Override public boolean isClient() { return false; }
        @Override public boolean isTextureLoaded(MyPictureFrameBlockEntity be) { return false; }
        @Override public boolean shouldLoadTexture(MyPictureFrameBlockEntity be) { return false; }
    }
}
