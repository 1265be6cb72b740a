package onyx.io.pk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import shared.onyx.util.MyHashtable;

/**
 * Turns a tile image into a "&lt;name&gt;.npg" file: the image bytes with their leading header
 * masked by the map's name from the atlas properties, so the file is no longer a plain image.
 * The original image is removed.
 */
public class MapImagePatcher implements IFilePatcher {
    private static final String PATCHED_EXTENSION = ".npg";
    private static final int HEADER_LENGTH = 64;

    private final byte[] mask;

    public MapImagePatcher(MyHashtable atlasProperties) {
        String mapName = atlasProperties.getString("MapName");
        this.mask = mapName == null || mapName.isEmpty() ? new byte[] { (byte) 0xFF } : mapName.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void patchFile(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        for (int i = 0; i < data.length && i < HEADER_LENGTH; i++)
            data[i] ^= mask[i % mask.length] | 0x80;
        Files.write(getDestinationFileName(file).toPath(), data);
        Files.delete(file.toPath());
    }

    /**
     * The same name with the extension replaced, e.g. "3.png" -&gt; "3.npg".
     */
    @Override
    public File getDestinationFileName(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        return new File(file.getParentFile(), (dotIndex != -1 ? name.substring(0, dotIndex) : name) + PATCHED_EXTENSION);
    }
}
