package shared.onyx.io;

public final class FileIo {
    private FileIo() {}

    /**
     * Joins two parts of a path or URL with exactly one "/" between them.
     */
    public static String combinePath(String a, String b) {
        while (a.endsWith("/"))
            a = a.substring(0, a.length() - 1);
        while (b.startsWith("/"))
            b = b.substring(1);
        return a + "/" + b;
    }
}
