package onyx.cli.core.types;

import java.io.File;

/**
 * A parameter that must name an existing file.
 */
public class ExistingFile {
    private final File file;

    public ExistingFile(String path) {
        this.file = new File(path);
        if (!file.isFile())
            throw new IllegalArgumentException("File '" + path + "' does not exist!");
    }

    public File getNestedValue() {
        return file;
    }
}
