/*
 * Checks GifDecoder against GIFs built in memory with ImageIO's GIF writer. twoFrameGif writes a
 * sequence of two solid-colour frames, and writeFrame edits each frame's native metadata to set
 * its offset and disposal method. The test confirms that read returns 0, that two frames are
 * found, and that the second frame is composed over the first. It also confirms that non-GIF bytes
 * make read return a nonzero status.
 */
package com.dornelor.mypictureframe.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class GifDecoderTest {
    /**
     * Name of the GIF writer's native per-image metadata format, used to reach ImageDescriptor and
     * GraphicControlExtension.
     */
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    /**
     * Frame 1 is 8x8 red; frame 2 is 4x4 blue at (2, 2). Disposal "none" keeps the red around it.
     */
    @Test
    void secondFrameIsComposedOverFirst() throws Exception {
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new ByteArrayInputStream(twoFrameGif())));
        assertEquals(2, decoder.getFrameCount());
        BufferedImage frame = decoder.getFrame(1);
        // Frame 2 covers (2,2) to (5,5), so (0,0) keeps frame 1's opaque red and (3,3) shows blue.
        assertEquals(0xFFFF0000, frame.getRGB(0, 0));
        assertEquals(0xFF0000FF, frame.getRGB(3, 3));
    }

    @Test
    void bytesThatAreNoGifFail() {
        byte[] data = "this is not a gif image at all".getBytes(StandardCharsets.US_ASCII);
        // Any nonzero status counts as failure; the exact code is not checked.
        assertNotEquals(0, new GifDecoder().read(new ByteArrayInputStream(data)));
    }

    private static byte[] twoFrameGif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // Sequence mode is needed to write more than one image into a single GIF stream.
            writer.prepareWriteSequence(null);
            writeFrame(writer, filled(8, Color.RED), 0, 0);
            writeFrame(writer, filled(4, Color.BLUE), 2, 2);
            writer.endWriteSequence();
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    private static void writeFrame(ImageWriter writer, BufferedImage image, int left, int top) throws Exception {
        // The default metadata for the image's type is edited as a DOM tree and then written back.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(IMAGE_FORMAT);
        IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
        descriptor.setAttribute("imageLeftPosition", Integer.toString(left));
        descriptor.setAttribute("imageTopPosition", Integer.toString(top));
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        // Disposal "none" leaves the previous frame's pixels under later frames, which the red
        // check relies on.
        control.setAttribute("disposalMethod", "none");
        // Without setFromTree the tree edits are not applied, and the frame would be written at
        // the default position and disposal.
        metadata.setFromTree(IMAGE_FORMAT, root);
        writer.writeToSequence(new IIOImage(image, null, metadata), null);
    }

    private static BufferedImage filled(int size, Color color) {
        // TYPE_INT_RGB is opaque, so getRGB reports alpha FF for these colours.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return image;
    }
}
