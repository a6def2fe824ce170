/*
 * Exercises GifDecoder on three GIFs. The first is a three-frame animation fetched from
 * NordaliaServer. The second is a two-frame file whose smaller, interlaced second frame lies over
 * the first. The third is a one-frame image written by ImageIO with no control extension. Each
 * decoder is driven as decode and then advance before every getNextFrame; decode returns 0 for
 * these files and 1 for the truncated one. patchedGif builds the two-frame file through ImageIO's
 * metadata tree so frame sizes and offsets can be set.
 */
package com.nordalia.targetact.client;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import standin.NordaliaServer;
import support.HostedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class GifDecoderTest extends HostedTest {
    @Test
    public void decodesEveryFrameWithItsDelay() throws Exception {
        // Only the bytes are needed, so the server is stopped before decoding starts.
        NordaliaServer server = new NordaliaServer();
        byte[] gif;
        try (InputStream in = new URL(server.gifUrl(3)).openStream()) {
            gif = in.readAllBytes();
        }
        server.stop();
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.decode(gif));
        assertEquals(3, decoder.getFrameCount());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            // The delay is asked for by index before the advance, and each frame reports 100.
            assertEquals(100, decoder.getDelay(i));
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            assertEquals(40, frame.getWidth());
            assertEquals(30, frame.getHeight());
            colours[i] = frame.getPixel(20, 15);
        }
        // Neighbouring frames differ at the centre pixel (20,15), which shows each getNextFrame
        // returns a new frame rather than the first one again.
        assertNotEquals(colours[0], colours[1]);
        assertNotEquals(colours[1], colours[2]);
        // An index one past the last frame gives -1.
        assertEquals(-1, decoder.getDelay(3));

        // a white 12x8 frame, then an interlaced red 4x4 patch at (6,2): rows 2 to 5 turn red
        decoder = new GifDecoder();
        assertEquals(0, decoder.decode(patchedGif()));
        // The first advance and getNextFrame draw the white base frame. Only the second call shows
        // the patch drawn over it.
        decoder.advance();
        decoder.getNextFrame();
        decoder.advance();
        Bitmap patched = decoder.getNextFrame();
        // Column 7 lies inside the patch's columns 6 to 9. Rows 1 and 6 lie just outside its rows
        // 2 to 5 (top 2, height 4), so they stay white.
        assertEquals(Color.WHITE, patched.getPixel(7, 1));
        for (int y = 2; y < 6; y++) {
            assertEquals("row " + y, Color.RED, patched.getPixel(7, y));
        }
        assertEquals(Color.WHITE, patched.getPixel(7, 6));

        // a still image as ImageIO writes it, with no graphics control extension before its frame
        BufferedImage still = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        // 0xFF0000 is pure red, so the decoded pixel at (1,1) must equal Color.RED.
        still.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(still, "gif", out);
        decoder = new GifDecoder();
        assertEquals(0, decoder.decode(out.toByteArray()));
        assertEquals(1, decoder.getFrameCount());
        decoder.advance();
        assertEquals(Color.RED, decoder.getNextFrame().getPixel(1, 1));
        // cut off inside its global colour table: a format error
        assertEquals(1, new GifDecoder().decode(Arrays.copyOf(out.toByteArray(), 16)));
    }

    /**
     * Frame 0 is 12x8 white at (0,0) and frame 1 is 4x4 red at (6,2). The 12x8 fillRect simply
     * covers the smaller frame completely.
     */
    private static byte[] patchedGif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 2; i++) {
                BufferedImage frame = new BufferedImage(i == 0 ? 12 : 4, i == 0 ? 8 : 4, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(i == 0 ? java.awt.Color.WHITE : java.awt.Color.RED);
                g.fillRect(0, 0, 12, 8);
                g.dispose();
                // The default metadata is edited as a tree and written back with setFromTree,
                // because the frame offsets are attributes of ImageDescriptor.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                // the writer interlaces by default
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                // The offsets i*6 and i*2 give (0,0) for the first frame and (6,2) for the second.
                descriptor.setAttribute("imageLeftPosition", String.valueOf(i * 6));
                descriptor.setAttribute("imageTopPosition", String.valueOf(i * 2));
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }
}
