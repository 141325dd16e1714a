package com.dornelor.mypictureframe.gif;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an animated GIF with the JDK's ImageIO GIF reader and composes every frame onto the
 * logical screen, so each frame is a full picture.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    private final List<BufferedImage> frames = new ArrayList<>();

    /**
     * Decodes all frames. Returns STATUS_OK, STATUS_FORMAT_ERROR when the bytes are no readable
     * GIF, or STATUS_OPEN_ERROR when no GIF reader is available. After an error no frames are kept.
     */
    public int read(InputStream in) {
        frames.clear();
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            return STATUS_OPEN_ERROR;
        }
        ImageReader reader = readers.next();
        try (ImageInputStream stream = new MemoryCacheImageInputStream(in)) {
            // The reader does not check the "GIF87a"/"GIF89a" signature itself; its provider does.
            if (!reader.getOriginatingProvider().canDecodeInput(stream)) {
                return STATUS_FORMAT_ERROR;
            }
            reader.setInput(stream);
            IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
            int width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            int height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(IMAGE_FORMAT);
                IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                IIOMetadataNode control = child(metadata, "GraphicControlExtension");
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");

                BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                // Transparent pixels of the frame leave the canvas below them as it is.
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, left, top, null);
                frames.add(copy(canvas));

                if (disposal.equals("restoreToBackgroundColor")) {
                    // The frame's area is cleared to transparent, as browsers do, rather than
                    // painted with the background colour.
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(left, top, image.getWidth(), image.getHeight());
                } else if (previous != null) {
                    canvas = previous;
                }
                g.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Malformed data can also surface as runtime exceptions from the reader.
            frames.clear();
            return STATUS_FORMAT_ERROR;
        } finally {
            reader.dispose();
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * The composed frame at the given index, at logical screen size.
     */
    public BufferedImage getFrame(int index) {
        return frames.get(index);
    }

    private static IIOMetadataNode child(Node root, String name) {
        NodeList nodes = ((IIOMetadataNode) root).getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (IIOMetadataNode) nodes.item(0);
    }

    private static BufferedImage copy(BufferedImage image) {
        return new BufferedImage(image.getColorModel(), image.copyData(null), false, null);
    }
}
