package onyx.db;

/**
 * A failed connect to the database. The message is for the log, the user message for the user.
 */
public class ConnectException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String userMessage;

    public ConnectException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
