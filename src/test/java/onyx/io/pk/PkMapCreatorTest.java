package onyx.io.pk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.TestTiles;
import shared.onyx.io.FileDB;
import shared.onyx.util.MyHashtable;

public class PkMapCreatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File map;

    /** A map folder as osm_concat writes it, with a track. */
    @Before
    public void concatMap() throws Exception {
        File src = tmp.newFolder("src");
        TestTiles.tile(src, 12, 2200, 1340, 256, Color.RED, 1);
        TestTiles.tile(src, 12, 2210, 1350, 256, Color.BLUE, 1);
        Files.writeString(new File(src, "atlas.mf").toPath(), "MapName=Src\n");
        map = new File(tmp.getRoot(), "map");
        TestTiles.run("osm_concat", src.getPath(), map.getPath());
        Files.writeString(new File(map, "tour.trk").toPath(), "52.68,13.37,100\n\n52.69,13.38\n");
    }

    private InputStream entry(File pk, String name) throws Exception {
        return FileDB.getFile(pk.toURI().toURL() + "/" + name, null, 2);
    }

    private MyHashtable props(File pk, String name) throws Exception {
        return MapManifestTemplate.loadPropsAndCloseStream(entry(pk, name));
    }

    @Test
    public void packsTheMapWithItsPropertiesAndReadsItBack() throws Exception {
        File logo = TestTiles.tile(tmp.getRoot(), 0, 0, 0, 16, Color.RED, 1);
        File pk = new File(tmp.getRoot(), "out/map.pk2");
        TestTiles.run("osm_pk", map.getPath(), pk.getPath(), "-mn", "Berlin", "-mnn", "Berlin Mitte", "-i", "Info",
                "-u", "http://tiles.example", "-rn", "Rel", "-l", logo.getPath());

        MyHashtable atlas = props(pk, "atlas.mf");
        assertEquals("Berlin", atlas.getString("MapName"));
        assertEquals("Berlin Mitte", atlas.getString("MapNickName"));
        assertEquals("Src_11", atlas.getString("mapName0"));
        assertEquals("Src_11", props(pk, "Src_11/map.mf").getString("MapName"));
        MyHashtable properties = props(pk, "properties.mf");
        assertEquals("Info", properties.getString("InfoText"));
        assertEquals("http://tiles.example", properties.getString("InfoUrl"));
        assertEquals("Rel", properties.getString("RelName"));
        assertEquals("tour.trk", properties.getString("Tour0"));
        assertArrayEquals(Files.readAllBytes(logo.toPath()), entry(pk, properties.getString("Logo")).readAllBytes());
        assertArrayEquals(Files.readAllBytes(new File(map, "Src_11/11/1100/670.npg").toPath()),
                entry(pk, "Src_11/11/1100/670.npg").readAllBytes());

        assertNull(entry(pk, "Src_11/11/9/9.npg"));
        assertNull(entry(pk, "atlas.mf/more"));
        assertNull(FileDB.getFile(new File(tmp.getRoot(), "none/atlas.mf").toURI().toString(), null, 2));
        assertArrayEquals(Files.readAllBytes(new File(map, "tour.trk").toPath()), entry(map, "tour.trk").readAllBytes());

        String out = TestTiles.run("inspect_pk", pk.getPath());
        assertTrue(out, out.contains("**** atlas:" + pk.toURI().toURL() + "/atlas.mf\nVersion=10\nMapName=Berlin\n"));
        assertTrue(out, out.contains("*** mapFile: " + pk.toURI().toURL() + "/Src_11/map.mf\nVersion=10\n"));
        assertTrue(out, out.contains("**** properties:" + pk.toURI().toURL() + "/properties.mf\n"));
        assertTrue(out, out.contains("\nLogo=logo.png\nTour0=tour.trk\n"));
    }

    @Test
    public void trackBoxKeepsOnlyItsTilesAndBlockLengthSplitsParts() throws Exception {
        File pk = new File(tmp.getRoot(), "box.pk2");
        TestTiles.run("osm_pk", map.getPath(), pk.getPath(), "-b", new File(map, "tour.trk").getPath());
        assertNotNull(entry(pk, "Src_11/11/1100/670.npg"));
        assertNull(entry(pk, "Src_11/11/1105/675.npg"));
        assertNotNull(entry(pk, "Src_11/map.mf"));

        File parts = new File(tmp.getRoot(), "parts.pk2");
        long tile = new File(map, "Src_11/11/1100/670.npg").length();
        TestTiles.run("osm_pk", map.getPath(), parts.getPath(), "-bl", String.valueOf(tile + 60));
        File second = new File(tmp.getRoot(), "parts_1.pk2");
        File third = new File(tmp.getRoot(), "parts_2.pk2");
        assertTrue(parts.length() <= tile + 60);
        assertNotNull(entry(parts, "atlas.mf"));
        assertNotNull(entry(parts, "Src_11/map.mf"));
        assertNotNull(entry(second, "Src_11/11/1100/670.npg"));
        assertNotNull(entry(third, "Src_11/11/1105/675.npg"));
        assertNull(entry(third, "atlas.mf"));
    }
}
