package onyx.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import onyx.cli.util.FileUtil;

/**
 * Runs one item for every file under the source folder that has one of the extensions; its
 * destination is the same relative path under the destination folder.
 */
public abstract class FileProcessor<T extends FileProcessorItem> {
    private final File srcFolder;
    private final File dstFolder;
    private final String[] extensions;
    private ExecutorService executor;
    private final List<Future<?>> futures = new ArrayList<>();

    public FileProcessor(File srcFolder, File dstFolder, String[] extensions) {
        this.srcFolder = srcFolder;
        this.dstFolder = dstFolder;
        this.extensions = extensions;
    }

    public abstract T create(File srcFile, File dstFile);

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void start() throws Exception {
        Vector<String> files = new Vector<>();
        FileUtil.getFilesRecursive(srcFolder, files);
        Collections.sort(files);
        String srcPath = srcFolder.getAbsolutePath() + "/";
        for (String cur : files) {
            if (!hasExtension(cur))
                continue;
            String relativePath = cur.substring(srcPath.length());
            futures.add(executor.submit(create(new File(cur), new File(dstFolder, relativePath))));
        }
    }

    private boolean hasExtension(String path) {
        for (String cur : extensions) {
            if (path.toLowerCase().endsWith(cur.toLowerCase()))
                return true;
        }
        return false;
    }

    public void waitUntilFinished() throws Exception {
        for (Future<?> cur : futures)
            cur.get();
    }
}
