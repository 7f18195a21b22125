package obvatia.exceptions;

/**
 * Thrown when a web service call comes from a workstation that is unknown or not linked to a
 * business unit and plant. Unchecked: it leaves the workstation lookup of the web service login
 * and is reported to the caller by the web service layer.
 */
public class InvalidWebServiceWorkstationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidWebServiceWorkstationException() {
        // Not a ServerArchipelException, so ExceptionHandlerServer.handle wraps it and logs it
        // with a stack trace.
        super("Invalid web service workstation");
    }

    public InvalidWebServiceWorkstationException(String message) {
        super(message);
    }
}
