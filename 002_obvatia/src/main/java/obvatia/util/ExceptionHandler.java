package obvatia.util;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Exception handling for code that runs both in a window (server GUI, client) and in the
 * background: the exception is always logged, and shown in a dialog over the main window when
 * the process works with a GUI. Nothing is thrown back to the caller.
 */
public final class ExceptionHandler {

    /**
     * Private: the class offers only static methods.
     */
    private ExceptionHandler() {
    }

    /**
     * Logs the exception and shows it when a GUI is present.
     */
    public static void handle(Exception e) {
        // Without a GUI there is no frame to show a dialog over, so the exception is only logged.
        if (ExceptionHandlerBase.isGUIWorkingMode()) {
            // The title is empty. handleWithDialog checks the working mode again.
            handleWithDialog(e, "");
        } else {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Logs the exception and shows it with the title when a GUI is present.
     */
    public static void handleWithDialog(Exception e, String title) {
        if (ExceptionHandlerBase.isGUIWorkingMode()) {
            // The dialog is owned by the server's main frame.
            ExceptionHandlerServer.handleWithDialog(ExceptionHandlerServer.getMainFrameServer(), e, title);
        } else {
            ExceptionHandlerServer.handleWithLogOnly(e, title);
        }
    }

    /**
     * Never shows a dialog, even when a GUI is present.
     */
    public static void handleWithLogOnly(Exception e, String message) {
        ExceptionHandlerServer.handleWithLogOnly(e, message);
    }

    /**
     * Writes the message to the log. No exception and no dialog are involved.
     */
    public static void addToLog(String message) {
        ExceptionHandlerServer.addToLog(message);
    }
}
