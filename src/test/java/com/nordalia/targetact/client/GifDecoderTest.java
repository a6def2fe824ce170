package com.nordalia.targetact.client;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import standin.NordaliaServer;
import support.HostedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class GifDecoderTest extends HostedTest {
    @Test
    public void decodesEveryFrameWithItsDelay() throws Exception {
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
            assertEquals(100, decoder.getDelay(i));
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            assertEquals(40, frame.getWidth());
            assertEquals(30, frame.getHeight());
            colours[i] = frame.getPixel(20, 15);
        }
        assertNotEquals(colours[0], colours[1]);
        assertNotEquals(colours[1], colours[2]);
        assertEquals(-1, decoder.getDelay(3));
    }
}
