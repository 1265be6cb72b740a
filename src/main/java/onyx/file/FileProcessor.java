/*
 * Walks the source folder and submits one item to the executor for each file whose name ends with
 * a listed extension, keeping the futures so waitUntilFinished can block on them all. The
 * destination mirrors the relative path. setExecutor must be called before start.
 */
package onyx.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
        for (String cur : FileUtil.getRelativeFilesRecursive(srcFolder)) {
            // With no executor set, this submit throws a NullPointerException.
            if (hasExtension(cur))
                futures.add(executor.submit(create(new File(srcFolder, cur), new File(dstFolder, cur))));
        }
    }

    private boolean hasExtension(String path) {
        for (String cur : extensions) {
            // The suffix check ignores case, so "A.PNG" matches ".png".
            if (path.toLowerCase().endsWith(cur.toLowerCase()))
                return true;
        }
        return false;
    }

    public void waitUntilFinished() throws Exception {
        // Items catch Exception inside run, so get mostly just waits; it rethrows, wrapped in
        // ExecutionException, only what escapes run.
        for (Future<?> cur : futures)
            cur.get();
    }
}
