/*
 * Decodes an animated GIF held in a byte array into Android bitmaps, one frame at a time. decode
 * parses the header, logical screen and global color table, then walks the content blocks. For
 * each image it records position, size, colors and timing in a GifFrame, and runs the LZW decoder
 * once without output just to move past the pixel data. Frames are decoded for real only when
 * getNextFrame composes the frame at currentFrameIndex into the shared currentFrame bitmap,
 * applying the previous frame's disposal and the current transparency. Callers must call decode,
 * then advance at least once (the index starts at -1), then getNextFrame.
 */
package com.nordalia.targetact.client;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class GifDecoder {
    private static final String TAG = "d";

    /**
     * Filled in stream order by readFrame, which increments frameCount alongside each add.
     */
    protected ArrayList<GifFrame> frames;
    protected int width;
    protected int height;
    protected int frameCount;
    /**
     * -1 after reset; getNextFrame returns null until advance moves it to 0.
     */
    protected int currentFrameIndex;
    /**
     * Bitmap returned by getNextFrame; the same instance is overwritten for every frame.
     */
    protected Bitmap currentFrame;
    protected ByteBuffer buffer;

    /**
     * Frame being built: created by a graphics control extension, or by an image separator that
     * has none, and handed to frames by readFrame.
     */
    protected GifFrame pendingFrame;
    protected int[] globalColorTable;
    // local or global
    protected int[] activeColorTable;
    protected int bgIndex;
    protected int pixelAspect;
    // 0 = ok, 1 = format error, 2 = no data
    protected int status;
    protected boolean hasGlobalColorTable;
    /**
     * ARGB background color from the global table at bgIndex; zeroed when a local-table frame
     * makes the background index transparent.
     */
    protected int bgPixel;
    protected int globalColorTableSize;
    protected boolean hasLocalColorTable;
    protected int localColorTableSize;

    /**
     * Replaced by the NETSCAPE2.0 extension's loop count when present.
     */
    protected int loopCount = 1;

    /**
     * LZW string table: prefix holds each entry's preceding code and suffix its last byte, 4096
     * entries for 12-bit codes; pixelStack collects one string's bytes in reverse.
     */
    protected short[] prefix;
    protected byte[] suffix;
    protected byte[] pixelStack;
    /**
     * Color indices of one decoded frame, sized to the whole screen.
     */
    protected byte[] indexPixels;
    /**
     * Scratch for copying currentFrame into savedBitmap, which keeps the image shown before the
     * latest frame for disposal 3.
     */
    protected int[] savedPixels;
    protected int[] framePixels;
    protected Bitmap savedBitmap;

    /**
     * One data sub-block; a sub-block length byte is at most 255, so 256 bytes always fits.
     */
    protected byte[] block = new byte[256];
    protected int blockSize = 0;

    /**
     * Delay of frame n in milliseconds, or -1 when n is out of range.
     */
    public int getDelay(int n) {
        return (n >= 0 && n < frameCount) ? frames.get(n).delay : -1;
    }

    /**
     * Returns the status: 0 on success, 1 for a format error, 2 for null input. Everything is
     * reset first, so one decoder can be reused for another image.
     */
    public int decode(byte[] b) {
        reset();
        if (b != null) {
            buffer = ByteBuffer.wrap(b);
            ((Buffer) buffer).rewind();
            // GIF stores multi-byte values least significant byte first, which readShort relies
            // on.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        return status;
    }

    public void advance() {
        // Wraps to 0 after the last frame, e.g. with 3 frames index 2 becomes 0; needs frameCount
        // above 0.
        currentFrameIndex = (currentFrameIndex + 1) % frameCount;
    }

    /**
     * LZW-decodes one image's pixel data into color indices in out. With a frame it seeks to the
     * saved data position and fills frameWidth*frameHeight indices. With null it decodes at the
     * current position with the screen size as the limit, which only serves to advance the buffer
     * past the data.
     */
    protected void decodeFrame(GifFrame frame, byte[] out) {
        long startTime = System.currentTimeMillis();

        if (frame != null)
            ((Buffer) buffer).position(frame.dataPosition);

        int npix = (frame == null) ? width * height : frame.frameWidth * frame.frameHeight;
        if ((out == null) || !(out.length >= npix))
            out = new byte[npix];
        if (prefix == null)
            prefix = new short[4096];
        if (this.suffix == null)
            this.suffix = new byte[4096];
        if (this.pixelStack == null)
            this.pixelStack = new byte[4097];
        // Initialize GIF data stream decoder.
        int data_size = readByte();
        // e.g. a minimum code size of 2 gives clear 4, end 5, first free code 6, and 3-bit codes
        // with mask 7.
        int clear = 1 << data_size;
        int end_of_information = clear + 1;
        int available = clear + 2;
        int old_code = -1;
        int code_size = data_size + 1;
        int code_mask = (1 << code_size) - 1;
        // Codes below clear stand for themselves as single-byte strings.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;        // XXX ArrayIndexOutOfBoundsException
            suffix[code] = (byte) code;
        }
        // Decode GIF pixel stream.
        int datum = 0;
        int bits = 0;
        int count = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int bi = 0;

        // Each pass either loads a byte, reads a code and pushes its string, or pops one pixel;
        // top counts the bytes still pending on the stack.
        for (int i = 0; i < npix; ) {
            if (top == 0) {
                if (bits < code_size) {
                    // Load bytes until there are enough bits for a code.

                    if (count == 0) {
                        // Read a new data block.

                        count = readBlock();
                        // Running out of sub-blocks ends decoding; the remaining pixels are
                        // zero-filled below.
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    // Bytes are appended above the bits already held, so codes are read least
                    // significant bit first across byte boundaries.
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.

                int code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                // Interpret the code
                if ((code > available) || (code == end_of_information)) {
                    // A code beyond the next free slot cannot be valid, and end-of-information
                    // stops the frame.
                    break;
                }
                if (code == clear) {
                    // Reset decoder.
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = -1;
                    continue;
                }
                // The first code after a clear has no predecessor, so it is output directly and no
                // table entry is added.
                if (old_code == -1) {
                    pixelStack[top++] = suffix[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                int in_code = code;
                // A code equal to the next free slot is the previous string plus its own first
                // byte, so that byte is pushed and the chain walk starts from old_code.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                // Walks the chain from the last byte backwards, pushing suffixes until a root code
                // remains.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;

                // Add a new string to the string table,
                if (available >= 4096) {
                    // The table holds at most 4096 entries; a full table ends decoding of this
                    // frame.
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefix[available] = (short) old_code;
                suffix[available] = (byte) first;
                available++;
                // Code width grows when the next free code needs another bit: with mask 7,
                // available reaching 8 gives width 4 and mask 7+8=15, and width stops at 12 bits.
                if (((available & code_mask) == 0) && (available < 4096)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }

            // Pop a pixel off the pixel stack.
            top--;
            out[pi++] = pixelStack[top];
            i++;
        }

        // Pixels the data did not produce are set to index 0.
        for (int i = pi; i < npix; i++) {
            out[i] = 0;
        }

    }

    protected boolean hasError() {
        return status != 0;
    }

    /**
     * Reads ncolors RGB triples and packs each as opaque ARGB, e.g. bytes 0x10 0x20 0x30 give
     * 0xff102030. The table is always 256 long, so any byte index is in range; on underflow it
     * sets status 1 and returns null.
     */
    protected int[] readColorTable(int ncolors) {
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        try {
            buffer.get(c);
            tab = new int[256]; // max size to avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < ncolors) {
                int r = ((int) c[j++]) & 0xff;
                int g = ((int) c[j++]) & 0xff;
                int b = ((int) c[j++]) & 0xff;
                tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        } catch (BufferUnderflowException bue) {
            Log.w(TAG, "Format Error Reading Color Table", bue);
            status = 1;
        }

        return tab;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Builds frame n in framePixels, aliased as prev, on top of what the previous frame's disposal
     * leaves, then publishes it to currentFrame.
     */
    protected void composeFrame(int n) {
        GifFrame f = frames.get(n);
        GifFrame lastFrame = (n - 1 >= 0) ? frames.get(n - 1) : null;
        // clear, previous, background
        int i;
        int[] prev = framePixels;
        // Disposal 1 starts from the bitmap currently shown, 2 clears the previous frame's
        // rectangle, and 3 starts from savedBitmap; a first frame starts from whatever framePixels
        // already holds.
        if (lastFrame != null && lastFrame.disposal > 0) {
            // keep the current image
            if (lastFrame.disposal == 1) {
                if (this.currentFrame != null)
                    this.currentFrame.getPixels(prev, 0, this.width, 0, 0, this.width, height);
            }
            // restore the last frame's area to the background
            if (lastFrame.disposal == 2) {
                // The cleared area takes the background color, or 0 when the current frame has
                // transparency.
                int c = f.transparent == false ? bgPixel : 0;
                for (i = 0; i < lastFrame.frameHeight; i++) {
                    int index = ((lastFrame.top + i) * width) + lastFrame.left;
                    int end = index + lastFrame.frameWidth;
                    while (index < end) {
                        prev[index++] = c;
                    }
                }
            }
            // restore the previous image
            if (lastFrame.disposal == 3) {
                if (savedBitmap != null)
                    this.savedBitmap.getPixels(prev, 0, this.width, 0, 0, this.width, height);
            }
        }
        // decode current frame
        decodeFrame(f, indexPixels);

        // fill in frame pixels
        int pass = 1;
        int inc = 8;
        int interlaceY = 0;
        int curFrameY = 0;
        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For height 10 the source rows map to 0, 8, 4, 2, 6, 1, 3,
        // 5, 7, 9.
        for (i = 0; i < f.frameHeight; i++) {
            if (f.interlace) {
                while (interlaceY >= f.frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            interlaceY = 4;
                            break;
                        case 3:
                            interlaceY = 2;
                            inc = 4;
                            break;
                        case 4:
                            interlaceY = 1;
                            inc = 2;
                    }
                }
                curFrameY = interlaceY;
                interlaceY += inc;
            } else {
                curFrameY = i;
            }
            curFrameY += f.top;
            // Rows below the screen are skipped, and the right edge clips each row.
            if (curFrameY >= this.height)
                continue;
            int k2 = curFrameY * this.width;
            int dx = k2 + f.left; // start of line in dest
            int dlim = dx + f.frameWidth; // end of dest line
            if ((k2 + this.width) < dlim) {
                dlim = k2 + this.width; // past dest edge
            }
            int sx = i * f.frameWidth; // start of line in source
            while (dx < dlim) {
                // map color and insert in destination
                int index = ((int) indexPixels[sx++]) & 0xff;
                int c = activeColorTable[index];
                // Color 0 marks transparency, because getNextFrame zeroes the transparent entry,
                // so those pixels keep the underlying image.
                if (c != 0) {
                    prev[dx] = c;
                }
                dx++;
            }
        }
        // The image shown before this frame is copied into savedBitmap first, then the new frame
        // replaces currentFrame.
        currentFrame.getPixels(savedPixels, 0, width, 0, 0, width, height);
        savedBitmap.setPixels(savedPixels, 0, this.width, 0, 0, width, height);
        currentFrame.setPixels(framePixels, 0, width, 0, 0, width, height);
    }

    /**
     * Returns null before the first advance, when no frames were read, or when no color table
     * applies.
     */
    public Bitmap getNextFrame() {
        if (frameCount <= 0 || currentFrameIndex < 0) {
            return null;
        }
        if (currentFrame == null)
            return null; // no frame data available

        GifFrame f = frames.get(currentFrameIndex);

        // Set pixels for the current frame
        // Use local color table
        int save = 0;
        // A frame's local table takes precedence over the global one.
        if (f.localColors == null) {
            activeColorTable = globalColorTable;
        } else {
            activeColorTable = f.localColors;
            // background index is transparent in this frame, so no background color
            if (bgIndex == f.transparentIndex)
                bgPixel = 0;
        }
        // The transparent entry is zeroed only while composing and restored afterwards, because
        // the table is shared with other frames.
        if (f.transparent) {
            save = activeColorTable[f.transparentIndex];
            activeColorTable[f.transparentIndex] = 0;
        }
        if (activeColorTable == null) {
            Log.w(TAG, "No Valid Color Table");
            status = 1;
            return null;
        }
        composeFrame(currentFrameIndex);
        if (f.transparent) {
            activeColorTable[f.transparentIndex] = save;
        }

        return currentFrame;
    }

    /**
     * Screen size, bitmaps and color flags are left alone here; readLogicalScreen sets them again.
     */
    protected void reset() {
        status = 0;
        frameCount = 0;
        currentFrameIndex = -1;
        frames = new ArrayList<GifFrame>();
        globalColorTable = null;
    }

    //
    //  ByteReader
    //

    protected int readByte() {
        // Returns 0 and sets status 1 when the buffer is exhausted, so the read loops stop through
        // hasError.
        int b = 0;
        try {
            b = buffer.get() & 0xff;
        } catch (Exception e) {
            status = 1;
        }
        return b;
    }

    /**
     * Reads an image descriptor into pendingFrame, records where its pixel data starts and skips
     * past it; the frame is added only when no error occurred.
     */
    protected void readFrame() {
        pendingFrame.left = readShort(); // (sub)image position & size
        pendingFrame.top = readShort();
        pendingFrame.frameWidth = readShort();
        pendingFrame.frameHeight = readShort();

        int packed = readByte();
        hasLocalColorTable = (packed & 0x80) != 0; // local color table flag
        // The low three bits n give 2^(n+1) colors, e.g. packed 0x85 means a local table of 64
        // colors.
        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);

        pendingFrame.interlace = (packed & 0x40) != 0; // interlace flag

        if (hasLocalColorTable) {
            pendingFrame.localColors = readColorTable(localColorTableSize);
        } else {
            pendingFrame.localColors = null;
        }

        // Save this as the decoding position pointer
        pendingFrame.dataPosition = buffer.position();

        // False decode pixel data to advance buffer
        decodeFrame(null, indexPixels);

        // The dry decode may stop before the block terminator, so the remaining sub-blocks are
        // consumed here.
        skip();
        if (hasError()) {
            return;
        }
        frameCount++;
        frames.add(pendingFrame);
        // Cleared so the next image without its own control extension gets a fresh frame.
        pendingFrame = null;
    }

    /**
     * Reads a length byte and that many bytes into block, returning the count; a length of 0 is a
     * block terminator and returns 0.
     */
    protected int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            try {
                while (n < blockSize) {
                    int count = blockSize - n;
                    buffer.get(block, n, count);
                    n += count;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error Reading Block", e);
                status = 1;
            }
        }
        return n;
    }

    /**
     * Dispatches on each block introducer until the trailer 0x3b or an error; any other byte is a
     * format error.
     */
    protected void readContents() {
        // Read GIF file content blocks
        boolean done = false;
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {
                case 0x2C: // image separator
                    if (pendingFrame == null) // no graphics control extension came before it
                        pendingFrame = new GifFrame();
                    readFrame();
                    break;

                case 0x21: // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9: // graphics control extension
                            // A control extension always starts a new frame, so its delay,
                            // disposal and transparency attach to the next image.
                            pendingFrame = new GifFrame();
                            readGraphicControl();
                            break;

                        case 0x01: // plain text extension
                            skip();
                            break;

                        case 0xff: // application extension
                            readBlock();
                            String app = "";
                            // The first sub-block of an application extension holds the identifier
                            // and authentication code, read here as 11 characters.
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeExt();
                            } else
                                skip(); // don't care
                            break;

                        case 0xfe:// comment extension
                            skip();
                            break;

                        default: // uninteresting extension
                            skip();
                    }
                    break;

                case 0x3b: // terminator
                    done = true;
                    break;

                default:
                    status = 1;
            }
        }

    }

    /**
     * Disposal sits in bits 2 to 4, so packed 0x09 gives disposal 2 with transparency on. The
     * delay is stored in hundredths of a second, so 5 becomes 50 ms.
     */
    protected void readGraphicControl() {
        readByte(); // block size
        int packed = readByte(); // packed fields
        pendingFrame.disposal = (packed & 0x1c) >> 2; // disposal method
        if (pendingFrame.disposal == 0) {
            pendingFrame.disposal = 1; // elect to keep old image if discretionary
        }
        pendingFrame.transparent = (packed & 1) != 0;
        pendingFrame.delay = readShort() * 10; // delay in milliseconds
        pendingFrame.transparentIndex = readByte();
        readByte(); // block terminator
    }

    protected void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        // Only the GIF prefix is checked; the version characters are ignored.
        if (!id.startsWith("GIF")) {
            status = 1;
            return;
        }
        readLogicalScreen();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            // bgIndex always fits because the table has 256 entries.
            if (!hasError())
                bgPixel = globalColorTable[bgIndex];
        }
    }

    protected void readLogicalScreen() {
        width = readShort(); // logical screen size
        height = readShort();
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table
        // The low three bits n give 2<<n colors, e.g. 7 gives 256.
        globalColorTableSize = 2 << (packed & 7);
        bgIndex = readByte(); // background color index
        pixelAspect = readByte(); // pixel aspect ratio
        // All buffers and both bitmaps are sized to the logical screen and shared by every frame.
        indexPixels = new byte[width * height];
        framePixels = new int[width * height];
        savedPixels = new int[width * height];
        savedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        currentFrame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    protected void readNetscapeExt() {
        do {
            readBlock();
            // Sub-block id 1 carries the loop count LSB first, e.g. bytes 1, 0x10, 0x00 give 16.
            if (block[0] == 1) {
                // loop count sub-block
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        } while ((blockSize > 0) && !hasError());
    }

    protected int readShort() {
        // read 16-bit value, LSB first
        return buffer.getShort();
    }

    /**
     * Consumes data sub-blocks up to and including the zero-length terminator.
     */
    protected void skip() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Per-image metadata collected while parsing; the pixel data stays in the buffer at
     * dataPosition until composed.
     */
    private static class GifFrame {
        public int delay;
        public int disposal;
        public int dataPosition; // buffer position of the image data

        public int left; // frame position
        public int top;
        public int frameWidth;
        public int frameHeight;
        public boolean interlace;
        public int[] localColors;
        public boolean transparent;
        public int transparentIndex;
    }

}
