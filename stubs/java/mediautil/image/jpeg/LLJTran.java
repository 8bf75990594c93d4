package mediautil.image.jpeg;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Stand-in for mediautil's LLJTran (the library is not served by the registry), with only the
 * members this program calls: read a JPEG, its width and height, rotate it by 90/180/270 degrees,
 * crop it to a Rectangle, save it. javax.imageio does the work, so unlike the real library a
 * rotation or crop decodes and re-encodes the image instead of being lossless; operation 0 and
 * save write the JPEG as read. The options argument of transform is ignored.
 */
public class LLJTran {
    private static final int NONE = 0;
    private static final int ROT_90 = 5;
    private static final int ROT_270 = 7;
    private static final int CROP = 8;
    private static final float JPEG_QUALITY = 0.92f;

    private final InputStream input;
    private byte[] jpeg;
    private int width;
    private int height;

    public LLJTran(InputStream input) {
        this.input = input;
    }

    /**
     * Reads the whole JPEG and its size; pixels are decoded only by a transform. APPx markers are
     * kept by save and dropped by a re-encoding transform, whatever keepAppxs says.
     */
    public void read(boolean keepAppxs) throws LLJTranException {
        try {
            jpeg = input.readAllBytes();
            ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
            try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg))) {
                reader.setInput(in);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new LLJTranException("Could not read JPEG", e);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void transform(OutputStream out, int op, int options) throws IOException {
        transform(out, op, options, null);
    }

    /**
     * op 0 keeps the image, 5, 6 and 7 rotate it clockwise by 90, 180 and 270 degrees, 8 crops it
     * to cropBounds (limited to the image).
     */
    public void transform(OutputStream out, int op, int options, Rectangle cropBounds) throws IOException {
        if (op == NONE) {
            save(out);
            return;
        }
        // ImageIO.read closes the stream it is given.
        BufferedImage image = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg)));
        if (image == null) {
            throw new IOException("Could not decode JPEG");
        }
        BufferedImage result;
        if (op >= ROT_90 && op <= ROT_270) {
            result = rotate(image, (op - ROT_90 + 1) * 90);
        } else if (op == CROP) {
            result = crop(image, cropBounds);
        } else {
            throw new IllegalArgumentException("Unsupported operation: " + op);
        }
        write(result, out);
    }

    public void save(OutputStream out) throws IOException {
        out.write(jpeg);
    }

    private static BufferedImage rotate(BufferedImage image, int degrees) {
        boolean quarterTurn = degrees != 180;
        int newWidth = quarterTurn ? image.getHeight() : image.getWidth();
        int newHeight = quarterTurn ? image.getWidth() : image.getHeight();
        var transform = new AffineTransform();
        transform.translate(newWidth / 2.0, newHeight / 2.0);
        transform.rotate(Math.toRadians(degrees));
        transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        return draw(image, newWidth, newHeight, transform);
    }

    private static BufferedImage crop(BufferedImage image, Rectangle bounds) {
        Rectangle area = bounds.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        if (area.isEmpty()) {
            throw new IllegalArgumentException("Crop bounds outside the image: " + bounds);
        }
        return draw(image, area.width, area.height, AffineTransform.getTranslateInstance(-area.x, -area.y));
    }

    private static BufferedImage draw(BufferedImage image, int width, int height, AffineTransform transform) {
        int type = image.getRaster().getNumBands() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        var result = new BufferedImage(width, height, type);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.drawImage(image, transform, null);
        } finally {
            graphics.dispose();
        }
        return result;
    }

    private static void write(BufferedImage image, OutputStream out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(JPEG_QUALITY);
        try (var imageOut = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(imageOut);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
