// Makes the page images the scanner stand-ins (stubs/escl-scanner, stubs/kyocera-scanner) serve as
// what lies on their glass and in their feeder: A4 at 300 dpi (2480 x 3508) plus a 70 px dark band
// on the right, where the scanner sees past the paper (2550 x 3508 in all). Each page has a red
// square at its top left and one black bar per side number at its top. The glass holds one upright
// page; the feeder holds one sheet, its front side delivered upside down, its back side upright.
// Run once from the repository root: java stubs/scanner-pages/MakePages.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

public class MakePages {
    static final int A4_WIDTH = 2480, WIDTH = 2550, HEIGHT = 3508;

    public static void main(String[] args) throws Exception {
        write(page(1, false), "stubs/scanner-pages/platen.jpg");
        write(page(1, true), "stubs/scanner-pages/feeder/1.jpg");
        write(page(2, false), "stubs/scanner-pages/feeder/2.jpg");
    }

    static BufferedImage page(int side, boolean upsideDown) {
        var image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(A4_WIDTH, 0, WIDTH - A4_WIDTH, HEIGHT);
        if (upsideDown) {
            g.rotate(Math.PI, A4_WIDTH / 2.0, HEIGHT / 2.0);
        }
        g.setColor(Color.RED);
        g.fillRect(100, 100, 300, 300);
        g.setColor(Color.BLACK);
        for (int i = 0; i < side; i++) {
            g.fillRect(600 + i * 120, 100, 60, 300);
        }
        g.dispose();
        return image;
    }

    static void write(BufferedImage image, String file) throws Exception {
        var writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        var param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.6f);
        try (var out = new FileImageOutputStream(new File(file))) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
    }
}
