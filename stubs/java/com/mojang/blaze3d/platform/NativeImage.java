// Stand-in for Minecraft's NativeImage: a decoded PNG (its size only) that can be uploaded to the stand-in GPU.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width;
    private final int height;
    private volatile boolean closed;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads a PNG image; any other data throws IOException. The stream is left open. */
    public static NativeImage read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (data.length < 8 || !Arrays.equals(Arrays.copyOf(data, 8), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG file: wrong signature");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("Bad PNG file: cannot decode");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Sends the image to the id bound by TextureUtil.prepareImage; autoClose closes it afterwards. */
    public void upload(int level, int xOffset, int yOffset, boolean autoClose) {
        if (closed) {
            throw new IllegalStateException("Image is not allocated");
        }
        TextureUtil.recordUpload(width, height);
        if (autoClose) {
            close();
        }
    }

    @Override
    public void close() { closed = true; }
}
