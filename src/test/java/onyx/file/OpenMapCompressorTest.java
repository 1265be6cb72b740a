package onyx.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.TestTiles;

public class OpenMapCompressorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean isJpeg(File f) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        return (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
    }

    @Test
    public void opaqueTilesBecomeJpegAndTransparentOnesAreSkipped() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        TestTiles.tile(src, 12, 1, 1, 128, null, 1);
        TestTiles.tile(src, 13, 1, 1, 128, null, 1);
        TestTiles.tile(src, 12, 2, 2, 128, Color.RED, 0);
        TestTiles.run("osm_compress", src.getPath(), dst.getPath(), "-q", "12=20,x=95", "-t", "1");

        File low = new File(dst, "12/1/1.png");
        File high = new File(dst, "13/1/1.png");
        assertTrue(isJpeg(low));
        assertTrue(isJpeg(high));
        assertTrue(low.length() * 2 < high.length());
        assertFalse(new File(dst, "12/2/2.png").exists());
    }

    @Test
    public void partlyTransparentTilesAreMergedOrWrittenAsPng() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        TestTiles.tile(src, 12, 1, 1, 64, Color.RED, 0.5);
        TestTiles.tile(src, 12, 1, 2, 64, Color.RED, 0.5);
        TestTiles.tile(src, 12, 1, 3, 64, Color.RED, 0.5);
        TestTiles.tile(dst, 12, 1, 1, 64, Color.BLUE, 1);
        TestTiles.tile(dst, 12, 1, 2, 64, Color.BLUE, 0.75);
        TestTiles.run("osm_compress", src.getPath(), dst.getPath(), "-drawInfo");

        File merged = new File(dst, "12/1/1.png");
        assertTrue(isJpeg(merged));
        BufferedImage img = ImageIO.read(merged);
        assertTrue(new Color(img.getRGB(50, 40)).getBlue() > 200);
        assertTrue(new Color(img.getRGB(20, 40)).getRed() > 200);

        File partly = new File(dst, "12/1/2.png");
        assertFalse(isJpeg(partly));
        img = ImageIO.read(partly);
        assertEquals(Color.BLUE.getRGB(), img.getRGB(40, 40));
        assertEquals(0, img.getRGB(56, 40) >>> 24);
        assertTrue(img.getRGB(62, 40) >>> 24 > 0);

        assertEquals(0, ImageIO.read(new File(dst, "12/1/3.png")).getRGB(56, 40) >>> 24);
    }
}
