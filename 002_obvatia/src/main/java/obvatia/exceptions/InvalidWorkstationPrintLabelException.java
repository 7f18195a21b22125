/*
 * Checked exception used when the workstation has no label printer. It keeps no state of its own
 * and forwards every constructor to ServerArchipelException.
 */
package obvatia.exceptions;

/**
 * Thrown when the workstation has no label printer configured.
 */
public class InvalidWorkstationPrintLabelException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * The message ends up as an empty string, not null, because the base constructor calls
     * super("").
     */
    public InvalidWorkstationPrintLabelException() {
        super();
    }

    public InvalidWorkstationPrintLabelException(String message) {
        super(message);
    }

    public InvalidWorkstationPrintLabelException(String message, String originalMessage) {
        super(message, originalMessage);
    }

}
