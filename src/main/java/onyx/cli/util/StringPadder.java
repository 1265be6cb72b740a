package onyx.cli.util;

public final class StringPadder {
    private StringPadder() {}

    /**
     * Fills the text with spaces on the right up to the given length; a longer text stays as it is.
     */
    public static String pad(String text, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length)
            sb.append(' ');
        return sb.toString();
    }
}
