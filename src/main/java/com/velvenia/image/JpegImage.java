/*
 * Wraps a JPEG that LLJTran reads in the constructor, then reports its dimensions and writes
 * lossless transforms of it (rotated, cropped or unchanged) into a new okio Buffer per call, so
 * repeated calls on one instance each get their own output.
 */
package com.velvenia.image;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import mediautil.image.jpeg.LLJTran;
import mediautil.image.jpeg.LLJTranException;

import okio.Buffer;

public class JpegImage {

    private final LLJTran lljt;

    public JpegImage(InputStream image) throws LLJTranException {
        this.lljt = new LLJTran(image);
        this.lljt.read(true);
    }

    // Maps a rotation to the LLJTran transform operation code
    private static int toLLJTranTransform(ImageRotation rotation) {
        // ROTATE_0 maps to code 0; a rotation with no arm here reaches the default and throws
        // IllegalArgumentException.
        return switch (rotation) {
            case ROTATE_0 -> 0;
            case ROTATE_90 -> 5;
            case ROTATE_180 -> 6;
            case ROTATE_270 -> 7;
            default -> throw new IllegalArgumentException("Unknown rotation: " + rotation);
        };
    }

    public int getWidth() {
        return this.lljt.getWidth();
    }

    public int getHeight() {
        return this.lljt.getHeight();
    }

    public Buffer getRotatedImage(ImageRotation rotation) throws IOException {
        final int lljTranTransform = toLLJTranTransform(rotation);
        final Buffer buffer = new Buffer();

        this.lljt.transform(buffer.outputStream(), lljTranTransform, 4);

        return buffer;
    }

    public Buffer getCroppedImage(Rectangle rectangle) throws IOException {
        final Buffer buffer = new Buffer();

        // Uses the same trailing option value as getRotatedImage and passes the rectangle straight
        // to LLJTran, without checking it against getWidth and getHeight.
        this.lljt.transform(buffer.outputStream(), 8, 4, rectangle);

        return buffer;
    }

    public Buffer getInputImage() throws IOException {
        final Buffer buffer = new Buffer();

        this.lljt.save(buffer.outputStream());
        return buffer;
    }
}
