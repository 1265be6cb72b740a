package onyx.cli.core;

/**
 * A command-line action, found by its {@link Action} annotation.
 */
public interface IToolAction {
    /**
     * @param args the action name followed by its parameters and options.
     */
    void executeAction(String[] args) throws Exception;

    String getAdditionalHelpInfo();
}
