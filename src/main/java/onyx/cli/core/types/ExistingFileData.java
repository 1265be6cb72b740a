package onyx.cli.core.types;

import java.io.IOException;
import java.nio.file.Files;

/**
 * A parameter that must name an existing file, read into memory.
 */
public class ExistingFileData {
    private final byte[] data;

    public ExistingFileData(String path) throws IOException {
        this.data = Files.readAllBytes(new ExistingFile(path).getNestedValue().toPath());
    }

    public byte[] getNestedValue() {
        return data;
    }
}
