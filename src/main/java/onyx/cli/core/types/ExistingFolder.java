/*
 * Parameter type that checks, when it is constructed, that the path is a directory, and then
 * exposes it as a File.
 */
package onyx.cli.core.types;

import java.io.File;

/**
 * A parameter that must name an existing folder.
 */
public class ExistingFolder {
    private final File folder;

    public ExistingFolder(String path) {
        this.folder = new File(path);
        // isDirectory is false both for a missing path and for a plain file.
        if (!folder.isDirectory())
            throw new IllegalArgumentException("Folder '" + path + "' does not exist!");
    }

    public File getNestedValue() {
        return folder;
    }
}
