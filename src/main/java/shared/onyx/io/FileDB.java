package shared.onyx.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import shared.onyx.web.IDownloadableListener;

/**
 * Opens files by URL. Only local "file:" URLs are served. When the path runs into a PK file, the
 * rest of the path is the name of an entry in it.
 *
 * A PK file holds an int entry count, then for each entry its name (UTF), its int offset from
 * the file's start and its int length, then the entries' bytes.
 */
public final class FileDB {
    private FileDB() {}

    /**
     * @param listener not called for local files.
     * @param mode not used for local files.
     * @return the file's or entry's content, or null when nothing is found.
     */
    public static InputStream getFile(String url, IDownloadableListener listener, int mode) throws Exception {
        if (!url.startsWith("file:"))
            return null;
        Path path = Paths.get(new URI(url));
        Path prefix = path.getRoot();
        for (int i = 0; i < path.getNameCount(); i++) {
            prefix = prefix.resolve(path.getName(i));
            if (Files.isRegularFile(prefix)) {
                FileInputStream ret = new FileInputStream();
                if (i == path.getNameCount() - 1) {
                    ret.open(Files.readAllBytes(prefix));
                    return ret;
                }
                byte[] entry = readPkEntry(prefix.toFile(), path.subpath(i + 1, path.getNameCount()).toString().replace(File.separatorChar, '/'));
                if (entry == null)
                    return null;
                ret.open(entry);
                return ret;
            }
        }
        return null;
    }

    /**
     * @return the bytes of the named entry, or null when the PK holds no such entry.
     */
    private static byte[] readPkEntry(File pkFile, String entryName) throws Exception {
        FileInputStream directory = new FileInputStream();
        directory.init(new DataInputStream(new BufferedInputStream(new java.io.FileInputStream(pkFile))), (int) pkFile.length());
        try {
            int count = directory.readInt();
            for (int i = 0; i < count; i++) {
                String name = directory.readUTF();
                int offset = directory.readInt();
                int length = directory.readInt();
                if (name.equals(entryName)) {
                    byte[] data = new byte[length];
                    try (RandomAccessFile file = new RandomAccessFile(pkFile, "r")) {
                        file.seek(offset);
                        file.readFully(data);
                    }
                    return data;
                }
            }
            return null;
        } finally {
            directory.mIs.close();
        }
    }
}
