package onyx;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

import javax.imageio.ImageIO;

import onyx.cli.core.ToolActionBase;

/**
 * Tile trees made with ImageIO, and running actions as the start does.
 */
public final class TestTiles {
    private TestTiles() {}

    /**
     * Writes root/zoom/x/y.png: filled with color over the given share of its width from the
     * left (1 opaque, 0.5 half transparent, 0 fully transparent), noise where color is null.
     */
    public static File tile(File root, int zoom, int x, int y, int size, Color color, double filled) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        if (color == null) {
            Random random = new Random(x * 31 + y);
            for (int i = 0; i < size; i++)
                for (int j = 0; j < size; j++)
                    img.setRGB(i, j, 0xFF000000 | random.nextInt(0xFFFFFF));
        } else {
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, (int) (size * filled), size);
            g.dispose();
        }
        File f = new File(root, zoom + "/" + x + "/" + y + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Runs an action as the start does and returns what it printed.
     */
    public static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ToolActionBase.executeToolAction(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }
}
