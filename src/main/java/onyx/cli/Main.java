/*
 * Entry point that prints the usage and the list of actions when there are no arguments, and
 * otherwise hands every argument to the action dispatcher; any failure is reduced to one error
 * line and exit status 1.
 */
package onyx.cli;

import onyx.cli.core.ToolActionBase;

/**
 * Starts a tool action: java -jar onyx.jar &lt;action&gt; [parameters] [options]
 */
public class Main {
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                System.out.println("Usage: java -jar onyx.jar <action> [parameters] [options]");
                System.out.println("   or: java -jar onyx.jar <file with one argument per line>");
                System.out.println("Actions:");
                ToolActionBase.showOperations("  ", System.out);
                return;
            }
            ToolActionBase.executeToolAction(args);
        } catch (Throwable e) {
            Throwable cause = e;
            // Wrappers whose message is null are unwrapped down to the first cause that has one;
            // if no throwable in the chain has a message, the innermost one's toString is printed.
            while (cause.getMessage() == null && cause.getCause() != null)
                cause = cause.getCause();
            System.err.println("ERROR: " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
            System.exit(1);
        }
    }
}
