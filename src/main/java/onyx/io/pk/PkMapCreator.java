/*
 * Collects a map folder's files, rewrites atlas.mf, builds properties.mf from the constructor
 * values, and packs manifests first, then tiles and other files, into one or more PK files.
 * prepareTours must run before process for tracks to be listed, because process only reads the
 * list it filled. Parts are cut greedily in entry order by computed size, and writePk derives each
 * entry's offset from the directory size.
 */
package onyx.io.pk;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import onyx.cli.util.FileUtil;
import onyx.location.BoundingBoxWorld;

import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

/**
 * Packs a map folder into a PK file: an int entry count, then for each entry its name (UTF, the
 * relative path with "/"), its int offset from the file's start and its int length, then the
 * entries' bytes. With a block length, further part files "name_1.ext", "name_2.ext", ... are
 * started, each a complete PK; the manifests go into the first.
 */
public class PkMapCreator {
    private static final String ATLAS_FILE_NAME = "atlas.mf";
    private static final String PROPERTIES_FILE_NAME = "properties.mf";
    private static final String LOGO_ENTRY_NAME = "logo.png";
    private static final String TRACK_EXTENSION = ".trk";

    private final File srcFolder;
    private final File dstFile;
    private final String mapName;
    private final String mapNickName;
    private final String relName;
    private final String infoText;
    private final String infoUrl;
    private final byte[] logo;
    /**
     * Compared against the full computed part size, count and directory included; 0 or a negative
     * value disables splitting.
     */
    private final long blockLength;
    private final BoundingBoxWorld[] boxes;
    /**
     * Relative paths of the .trk files; filled by prepareTours and read by process.
     */
    private final List<String> tours = new ArrayList<>();

    /**
     * @param reserved passed as null by the caller; it has no effect.
     * @param blockLength the largest length of one part file, 0 for a single file.
     * @param boxes only the tiles that one of the boxes contains are packed; null packs all.
     */
    public PkMapCreator(String srcFolder, String dstFile, String mapName, String mapNickName, String relName, String reserved,
            String infoText, String infoUrl, byte[] logo, long blockLength, BoundingBoxWorld[] boxes) {
        this.srcFolder = new File(srcFolder);
        this.dstFile = new File(dstFile);
        this.mapName = mapName;
        this.mapNickName = mapNickName;
        this.relName = relName;
        this.infoText = infoText;
        this.infoUrl = infoUrl;
        this.logo = logo;
        this.blockLength = blockLength;
        this.boxes = boxes;
    }

    /**
     * Collects the track files of the source folder, so that properties.mf lists them.
     */
    public void prepareTours() throws Exception {
        // Cleared first, so calling prepareTours twice does not list a track twice.
        tours.clear();
        for (String cur : FileUtil.getRelativeFilesRecursive(srcFolder)) {
            if (cur.toLowerCase().endsWith(TRACK_EXTENSION))
                tours.add(cur);
        }
    }

    /**
     * @param flag has no effect.
     */
    public void process(boolean flag) throws Exception {
        List<Entry> manifests = new ArrayList<>();
        List<Entry> others = new ArrayList<>();
        for (String cur : FileUtil.getRelativeFilesRecursive(srcFolder)) {
            File file = new File(srcFolder, cur);
            // The source properties.mf is skipped here and loaded again below, so it is written
            // once, merged with the constructor values.
            if (cur.equals(PROPERTIES_FILE_NAME))
                continue;
            // atlas.mf is rewritten only when a name or nickname is given; otherwise it falls
            // through to the .mf branch and is copied unchanged.
            if (cur.equals(ATLAS_FILE_NAME) && (mapName != null || mapNickName != null)) {
                MyHashtable atlas = MapManifestTemplate.loadProps(file);
                putIfSet(atlas, "MapName", mapName);
                putIfSet(atlas, "MapNickName", mapNickName);
                manifests.add(new Entry(cur, toBytes(atlas)));
            } else if (cur.endsWith(".mf")) {
                manifests.add(new Entry(cur, file));
            } else if (boxes == null || !BoundingBoxWorld.isTilePath(cur) || isInBoxes(cur)) {
                others.add(new Entry(cur, file));
            }
        }

        File srcProperties = new File(srcFolder, PROPERTIES_FILE_NAME);
        MyHashtable properties = srcProperties.isFile() ? MapManifestTemplate.loadProps(srcProperties) : new MyHashtableKeepOrder();
        putIfSet(properties, "RelName", relName);
        putIfSet(properties, "InfoText", infoText);
        putIfSet(properties, "InfoUrl", infoUrl);
        if (logo != null) {
            properties.put("Logo", LOGO_ENTRY_NAME);
            manifests.add(new Entry(LOGO_ENTRY_NAME, logo));
        }
        // Tours are numbered from 0 in the order prepareTours found them, e.g. Tour0, Tour1.
        for (int i = 0; i < tours.size(); i++)
            properties.put("Tour" + i, tours.get(i));
        // properties.mf is added only when at least one key is set.
        if (!properties.keySet().isEmpty())
            manifests.add(new Entry(PROPERTIES_FILE_NAME, toBytes(properties)));

        // Manifests come before the other entries, so they fall into the earliest part.
        List<Entry> entries = new ArrayList<>(manifests);
        entries.addAll(others);
        int part = 0;
        List<Entry> current = new ArrayList<>();
        // Starts at 4 for the int entry count at the head of each part.
        long currentLength = 4;
        for (Entry cur : entries) {
            long entryLength = cur.getDirectoryLength() + cur.length;
            // A new part starts only when the current one is not empty, so an entry longer than
            // blockLength goes alone into its own part. Example: with blockLength 1000, a part
            // holding 900 bytes and a next entry of 150 bytes, 1050 > 1000, so the 900-byte part
            // is written and the entry opens the next one.
            if (blockLength > 0 && !current.isEmpty() && currentLength + entryLength > blockLength) {
                writePk(getPartFile(part++), current);
                current.clear();
                currentLength = 4;
            }
            current.add(cur);
            currentLength += entryLength;
        }
        // The last part is written even when empty, so a folder with no entries still yields a
        // destination file holding a zero count.
        writePk(getPartFile(part), current);
    }

    private boolean isInBoxes(String tilePath) {
        for (BoundingBoxWorld cur : boxes) {
            if (cur.contains(tilePath))
                return true;
        }
        return false;
    }

    private static void putIfSet(MyHashtable props, String key, String value) {
        if (value != null)
            props.put(key, value);
    }

    private static byte[] toBytes(MyHashtable props) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
        props.save(writer);
        writer.close();
        return bos.toByteArray();
    }

    private File getPartFile(int part) {
        if (part == 0)
            return dstFile;
        String name = dstFile.getName();
        int dotIndex = name.lastIndexOf('.');
        // Inserts the part number before the last extension: "map.pk" as part 2 becomes
        // "map_2.pk"; a name without a dot, or whose only dot is the first character, gets the
        // suffix at the end, so ".pk" becomes ".pk_1".
        String partName = dotIndex > 0 ? name.substring(0, dotIndex) + "_" + part + name.substring(dotIndex) : name + "_" + part;
        return new File(dstFile.getParentFile(), partName);
    }

    private static void writePk(File file, List<Entry> entries) throws Exception {
        // Data begins after the 4-byte count and all directory records, so the first entry's
        // offset is 4 plus the summed directory lengths.
        long offset = 4;
        for (Entry cur : entries)
            offset += cur.getDirectoryLength();
        // The absolute path gives even a bare file name a parent directory to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new Exception("Creating directory '" + parent + "' failed!");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(entries.size());
            for (Entry cur : entries) {
                out.writeUTF(cur.name);
                // Each offset is the previous offset plus the previous entry's length, both
                // written as 4-byte ints.
                out.writeInt((int) offset);
                out.writeInt((int) cur.length);
                offset += cur.length;
            }
            for (Entry cur : entries)
                out.write(cur.data != null ? cur.data : Files.readAllBytes(cur.file.toPath()));
        }
        System.out.println("Written " + file + " (" + entries.size() + " entries)");
    }

    /**
     * An entry: its name and either its bytes or the file holding them.
     */
    private static class Entry {
        final String name;
        final byte[] data;
        final File file;
        final long length;

        Entry(String name, byte[] data) {
            this.name = name;
            this.data = data;
            this.file = null;
            this.length = data.length;
        }

        Entry(String name, File file) {
            this.name = name;
            this.data = null;
            this.file = file;
            // The length is taken once here and used for both the split decision and the directory
            // record.
            this.length = file.length();
        }

        /**
         * The length of the entry's directory record: its UTF name, offset and length.
         */
        long getDirectoryLength() {
            int utfLength = 0;
            for (char c : name.toCharArray())
                utfLength += c >= 1 && c <= 0x7F ? 1 : (c <= 0x7FF ? 2 : 3);
            return 2 + utfLength + 4 + 4;
        }
    }
}
