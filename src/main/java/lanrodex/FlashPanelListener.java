package lanrodex;

/**
 * Event listener for FlashPanel instances. Register a listener to capture FSCommand invocation events.
 * @see FlashPanel
 */
public interface FlashPanelListener {
    /**
     * The invocation event for a command
     * @param command The command id
     * @param argument The command argument
     */
    void FSCommand(String command, String argument);
}
