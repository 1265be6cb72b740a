package onyx.io.pk;

import java.io.File;

/**
 * Rewrites a written file into the form the map reader takes.
 */
public interface IFilePatcher {
    void patchFile(File file) throws Exception;

    /**
     * @return the file that patchFile leaves for the given one.
     */
    File getDestinationFileName(File file);
}
