// Stand-in for Minecraft's TextureUtil: hands out texture ids and records, as a stand-in GPU, what each id holds.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TextureUtil {
    /** What an id holds: prepared size, size of the last image uploaded, number of uploads. */
    public record UploadInfo(int preparedWidth, int preparedHeight, int uploadedWidth, int uploadedHeight, int uploads) {
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, UploadInfo> GPU = new ConcurrentHashMap<>();
    private static int boundId = -1;

    public static int generateTextureId() { return NEXT_ID.getAndIncrement(); }

    public static void releaseTextureId(int id) {
        GPU.remove(id);
        if (boundId == id) {
            boundId = -1;
        }
    }

    /** Binds the id and gives it storage of this size; uploads go to the bound id. */
    public static void prepareImage(int id, int width, int height) {
        RenderSystem.assertOnRenderThread();
        boundId = id;
        UploadInfo old = GPU.get(id);
        GPU.put(id, old == null ? new UploadInfo(width, height, 0, 0, 0)
                : new UploadInfo(width, height, old.uploadedWidth(), old.uploadedHeight(), old.uploads()));
    }

    /** Called by NativeImage.upload. */
    static void recordUpload(int width, int height) {
        RenderSystem.assertOnRenderThread();
        UploadInfo old = GPU.get(boundId);
        if (old == null) {
            throw new IllegalStateException("No texture bound for upload");
        }
        GPU.put(boundId, new UploadInfo(old.preparedWidth(), old.preparedHeight(), width, height, old.uploads() + 1));
    }

    /** Stand-in accessor: what the id holds, or null when never prepared or released. */
    public static UploadInfo uploadInfo(int id) { return GPU.get(id); }
}
