/*
 * Writes a BufferedImage to a file as PNG, or as JPEG with an explicit compression quality;
 * instances are immutable, and withQuality returns a new one.
 */
package onyx.image.format;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import onyx.image.ImageHelper;

/**
 * The format an image is written in. JPEG is written at a quality in percent and without alpha.
 */
public class ImageFormat {
    public static final ImageFormat PNG = new ImageFormat("png", -1);
    /** At ImageIO's own default quality until withQuality sets one. */
    public static final ImageFormat JPEG = new ImageFormat("jpg", 75);

    private final String formatName;
    private final int quality;

    private ImageFormat(String formatName, int quality) {
        this.formatName = formatName;
        this.quality = quality;
    }

    public ImageFormat withQuality(int percent) {
        return new ImageFormat(formatName, percent);
    }

    public void write(BufferedImage image, File file) throws Exception {
        // PNG goes straight through ImageIO.write, so the quality field plays no part.
        if (formatName.equals("png")) {
            ImageIO.write(image, formatName, file);
            return;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Percent maps to ImageIO's 0 to 1 scale, e.g. 75 becomes 0.75.
        param.setCompressionQuality(quality / 100f);
        // An image output stream opened on an existing file does not truncate it, so the old file
        // is removed first to avoid trailing bytes from a longer earlier image.
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(ImageHelper.removeAlphaChannel(image), null, null), param);
        } finally {
            // Disposing in finally frees the writer even when writing fails.
            writer.dispose();
        }
    }
}
