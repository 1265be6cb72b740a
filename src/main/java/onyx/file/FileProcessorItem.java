package onyx.file;

import java.io.File;

/**
 * One file of a {@link FileProcessor}: reads the source file and writes the destination file.
 */
public abstract class FileProcessorItem implements Runnable {
    private final File srcFile;
    private final File dstFile;

    public FileProcessorItem(File srcFile, File dstFile) {
        this.srcFile = srcFile;
        this.dstFile = dstFile;
    }

    public File getSrcFile() {
        return srcFile;
    }

    public File getDstFile() {
        return dstFile;
    }

    protected void createDestDir() {
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new RuntimeException("Creating directory '" + parent + "' failed!");
    }

    protected abstract void process() throws Exception;

    /**
     * Processes the file; an error is printed with the file's name.
     */
    @Override
    public void run() {
        try {
            process();
        } catch (Exception e) {
            System.out.println("ERROR: " + srcFile + ": " + e);
        }
    }
}
