/*
 * Checks osm_concat and its helpers. Four level-12 tiles are joined into one 512-pixel level-11
 * tile, and the output is masked to .npg unless -no_npg is given. Newer existing tiles are kept
 * unless -overwrite is given, and -j, -q and -h pick the format, quality and size. A BoundingBox
 * in atlas.mf limits the tiles written, and the level rules, manifest handling and tile-path
 * arithmetic are pinned too.
 */
package onyx.cli.actions.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.TestTiles;
import onyx.io.pk.MapManifestTemplate;
import onyx.location.BoundingBoxWorld;
import shared.onyx.map.CompressionLevels;
import shared.onyx.util.MyHashtable;

public class ConcatOpenMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three of the four level-12 tiles of level-11 tile 1100/670, and one of 1101/670. */
    private File source(String atlas) throws Exception {
        // Level-11 tile (x, y) covers level-12 tiles 2x..2x+1 and 2y..2y+1. So
        // 2200..2201/1340..1341 fall into 1100/670, with quarter 2201/1341 left out, and 2202/1340
        // falls into 1101/670.
        File src = tmp.newFolder("src");
        TestTiles.tile(src, 12, 2200, 1340, 256, Color.RED, 1);
        TestTiles.tile(src, 12, 2201, 1340, 256, Color.GREEN, 1);
        TestTiles.tile(src, 12, 2200, 1341, 256, Color.BLUE, 1);
        // Noise instead of a flat color, so this tile compresses poorly and the JPEG quality shows
        // in the file size.
        TestTiles.tile(src, 12, 2202, 1340, 256, null, 1);
        if (atlas != null)
            Files.writeString(new File(src, "atlas.mf").toPath(), atlas);
        return src;
    }

    @Test
    public void joinsFourTilesIntoOneOfTheLevelBelow() throws Exception {
        File src = source("MapName=Test\nMapNickName=Test map\n");
        File dst = new File(tmp.getRoot(), "dst");
        TestTiles.run("osm_concat", src.getPath(), dst.getPath(), "-no_npg");

        MyHashtable atlas = MapManifestTemplate.loadProps(new File(dst, "atlas.mf"));
        assertEquals("Test_11", atlas.getString("mapName0"));
        BoundingBoxWorld expected = new BoundingBoxWorld();
        expected.addSpan("11/1100/670.png");
        expected.addSpan("11/1101/670.png");
        // Each map is named MapName, "_" and the level. The box is the union of the two written
        // level-11 tiles, which is wider than the level-12 sources.
        assertEquals(expected.getSpan(), atlas.getString("BoundingBox"));
        assertTrue(Files.readString(new File(dst, "Test_11/map.mf").toPath()).contains("\nMapName=Test_11\n"));

        BufferedImage img = ImageIO.read(new File(dst, "Test_11/11/1100/670.png"));
        assertEquals(512, img.getWidth());
        // The quarters follow x to the right and y downward: red top left, green top right from
        // 2201, blue bottom left from 1341, and the missing quarter stays fully transparent.
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 10));
        assertEquals(Color.GREEN.getRGB(), img.getRGB(300, 10));
        assertEquals(Color.BLUE.getRGB(), img.getRGB(10, 300));
        assertEquals(0, img.getRGB(300, 300) >>> 24);
        assertTrue(new File(dst, "Test_11/11/1101/670.png").isFile());
    }

    @Test
    public void patchesToNpgByDefaultAndKeepsNewerTilesUnlessOverwrite() throws Exception {
        File src = source(null);
        // With no destination given, the expected folder is the source name plus _dest beside it;
        // without atlas.mf the map is named after the source folder.
        File dst = new File(tmp.getRoot(), "src_dest");
        String out = TestTiles.run("osm_concat", src.getPath());
        assertTrue(out, out.contains("\rProgress: 100%"));

        File npg = new File(dst, "src_11/11/1100/670.npg");
        assertTrue(npg.isFile());
        assertFalse(new File(dst, "src_11/11/1100/670.png").exists());
        // ImageIO finds no reader for the masked file and returns null.
        assertNull(ImageIO.read(npg));
        assertEquals("src", MapManifestTemplate.loadProps(new File(dst, "atlas.mf")).getString("MapName"));

        // The tile is dated 100 seconds ahead, so any rewrite would leave an earlier time: without
        // -overwrite the time stays, and with it the time drops.
        npg.setLastModified(System.currentTimeMillis() + 100000);
        long time = npg.lastModified();
        TestTiles.run("osm_concat", src.getPath());
        assertEquals(time, npg.lastModified());
        TestTiles.run("osm_concat", src.getPath(), "-overwrite");
        assertTrue(npg.lastModified() < time);
    }

    @Test
    public void jpegQualityHighFormatAndSourceBoundingBox() throws Exception {
        File src = source("MapName=Q\n");
        TestTiles.run("osm_concat", src.getPath(), tmp.getRoot() + "/low", "-j", "-q", "11=30", "-no_npg");
        TestTiles.run("osm_concat", src.getPath(), tmp.getRoot() + "/high", "-j", "-q", "11=95", "-no_npg");
        File low = new File(tmp.getRoot(), "low/Q_11/11/1101/670.jpg");
        File high = new File(tmp.getRoot(), "high/Q_11/11/1101/670.jpg");
        // -j gives JPEG even from PNG sources, read back as three-byte BGR without alpha. The
        // noise tile at quality 30 must take under half the bytes of quality 95.
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, ImageIO.read(low).getType());
        assertTrue(low.length() * 2 < high.length());
        // Without -j a PNG source stays PNG, its transparency kept.
        TestTiles.run("osm_concat", src.getPath(), tmp.getRoot() + "/png", "-q", "11=30", "-no_npg");
        assertEquals(0, ImageIO.read(new File(tmp.getRoot(), "png/Q_11/11/1100/670.png")).getRGB(300, 300) >>> 24);

        File hd = tmp.newFolder("hd");
        File hdOut = new File(tmp.getRoot(), "hd_out/hd_11/11/1100/670.png");
        TestTiles.tile(hd, 11, 1100, 670, 512, Color.RED, 1);
        TestTiles.run("osm_concat", hd.getPath(), tmp.getRoot() + "/hd_out", "-h", "-no_npg");
        assertEquals(512, ImageIO.read(hdOut).getWidth());
        TestTiles.tile(hd, 11, 1100, 670, 512, Color.BLUE, 1);
        // After the source is redrawn blue, a rerun without -overwrite still replaces the output.
        TestTiles.run("osm_concat", hd.getPath(), tmp.getRoot() + "/hd_out", "-h", "-no_npg");
        assertEquals(Color.BLUE.getRGB(), ImageIO.read(hdOut).getRGB(0, 0));
        TestTiles.run("osm_concat", hd.getPath(), tmp.getRoot() + "/hd_out", "-h", "-j", "-no_npg");
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, ImageIO.read(new File(hdOut.getParentFile(), "670.jpg")).getType());

        // The box covers exactly level-12 tile 2202/1340, whose west edge is the east edge of
        // level-11 tile 1100/670. That tile only touches the box, and none of it is written.
        BoundingBoxWorld box = new BoundingBoxWorld();
        box.addSpan("12/2202/1340.png");
        Files.writeString(new File(src, "atlas.mf").toPath(), "MapName=Q\nBoundingBox=" + box.getSpan() + "\n");
        File boxed = new File(tmp.getRoot(), "boxed");
        TestTiles.run("osm_concat", src.getPath(), boxed.getPath(), "-no_npg");
        assertFalse(new File(boxed, "Q_11/11/1100").exists());
        assertTrue(new File(boxed, "Q_11/11/1101/670.png").isFile());
    }

    @Test
    public void compressionLevels() {
        // A level matching "<5" gets 30 before the "x" fallback, so level 4 gets 30 and level 5
        // falls to x for 50. Level 12 matches exactly for 70, and 13 takes ">12" for 60.
        CompressionLevels levels = new CompressionLevels("<5=30,>12=60,12=70,x=50");
        assertEquals(Integer.valueOf(30), levels.getCompression(4));
        assertEquals(Integer.valueOf(50), levels.getCompression(5));
        assertEquals(Integer.valueOf(70), levels.getCompression(12));
        assertEquals(Integer.valueOf(60), levels.getCompression(13));
        // The exact 9=80 beats <20=30 even though it is listed later. A bare number applies to
        // every level, and with no match the result is null.
        assertEquals(Integer.valueOf(80), new CompressionLevels("<20=30,9=80").getCompression(9));
        assertEquals(Integer.valueOf(7), new CompressionLevels("7").getCompression(3));
        assertNull(new CompressionLevels("3=20").getCompression(4));
        assertNull(new CompressionLevels("").getCompression(4));
    }

    @Test
    public void manifestReadingAndWriting() throws Exception {
        MyHashtable props = MapManifestTemplate.loadPropsAndCloseStream(
                new ByteArrayInputStream("b=2\n\nMapName=M\na = x=y\nnoValue\n".getBytes(StandardCharsets.UTF_8)));
        // Key order is kept, the blank line and the line without "=" are dropped, and keys are
        // trimmed. Only the first "=" splits, so a gets x=y.
        assertEquals(Arrays.asList("b", "MapName", "a"), new ArrayList<>(props.keySet()));
        assertEquals("x=y", props.getString("a"));

        File atlas = tmp.newFile("atlas.mf");
        // Levels come in unsorted, and the atlas lists them highest first: 15 is 1:1, 14 is 2x and
        // 13 is 4x.
        MapManifestTemplate.writeOsmAtlas(atlas, new ArrayList<>(Arrays.asList(13, 15, 14)), new BoundingBoxWorld(), props);
        String text = Files.readString(atlas.toPath());
        assertTrue(text, text.contains("mapName0=M_15\nmapType0=1:1\n"));
        assertTrue(text, text.contains("mapName1=M_14\nmapType1=Zoom(-) 2x\n"));
        assertTrue(text, text.contains("mapName2=M_13\nmapType2=Zoom(-) 4x\n"));
    }

    @Test
    public void boundingBoxOfTilePaths() {
        BoundingBoxWorld box = new BoundingBoxWorld();
        assertFalse(box.contains("0/0/0.png"));
        box.addSpan("/a/map_1/1/1/0.png");
        // Zoom 1, x 1, y 0 spans longitude 1/2*360-180 = 0 to 2/2*360-180 = 180, and latitude
        // atan(sinh(0)) = 0 to atan(sinh(pi)) = 85.0511...; the folders before zoom/x/y are
        // ignored.
        assertEquals("0.0,0.0,85.0511287798066,180.0", box.getSpan());
        BoundingBoxWorld copy = new BoundingBoxWorld(box.getSpan());
        // Tile 2/2/1 spans latitude 0 to about 66.5 and longitude 0 to 90, inside the box. Tile
        // 2/1/1 ends at longitude 0 and 2/2/2 at latitude 0, and touching edges do not count.
        assertTrue(copy.contains("2/2/1.jpg"));
        assertTrue(copy.contains("0/0/0.png"));
        assertFalse(copy.contains("2/1/1.png"));
        assertFalse(copy.contains("2/2/2.png"));
        assertArrayEquals(new boolean[] { true, false }, new boolean[] { BoundingBoxWorld.isTilePath("x/12/3/4.npg"), BoundingBoxWorld.isTilePath("x/map.mf") });
    }
}
