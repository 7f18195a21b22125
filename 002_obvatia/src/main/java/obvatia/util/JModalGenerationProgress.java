package obvatia.util;

import obvatia.callback.CallbackObject;

import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Modal dialog showing the progress of a long job (messages and two bars); the user waits for it.
 */
public class JModalGenerationProgress extends JDialog implements IProgressListener {

    private static final long serialVersionUID = 1L;

    private final GenerationProgressPanel panel;

    /**
     * @param title          window title
     * @param closeWhenEnded the window closes by itself when the job ends
     * @param cancelable     the user may cancel the job
     * @param showMessages   the messages of the job are shown
     */
    public JModalGenerationProgress(String title, boolean closeWhenEnded, boolean cancelable, boolean showMessages) {
        // Modal with no owner: setVisible(true) blocks the calling thread until the dialog is
        // disposed. The job and its progress calls must therefore run on another thread.
        super((java.awt.Frame) null, title, true);
        // The user cannot close the dialog while the job runs. It closes only through Close or
        // when closeWhenEnded is set.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // dispose is both the Close button's action and the automatic close at the end of the job.
        panel = new GenerationProgressPanel(this::dispose, closeWhenEnded, cancelable, showMessages);
        setContentPane(panel);
        setSize(500, 300);
        // Null centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * The listener is told when the job starts and when it ends.
     */
    public void addABSProcessListener(ABSProcessListener listener) {
        panel.addABSProcessListener(listener);
    }

    /**
     * The end of the job is announced to the listeners on a thread of its own.
     */
    public void setCreateFinishedThread(boolean createFinishedThread) {
        // Must be set before endProcess to have any effect.
        panel.setCreateFinishedThread(createFinishedThread);
    }

    public void startProcess() {
        panel.startProcess();
    }

    public void endProcess() {
        // A second call does nothing.
        panel.endProcess();
    }

    public void setNoOfUnitsBar(int numberOfUnits) {
        panel.setNoOfUnitsBar(numberOfUnits);
    }

    public void setNoOfSubunitsBar(int numberOfSubunits) {
        panel.setNoOfSubunitsBar(numberOfSubunits);
    }

    public void setCurrentNoOfUnitsBar(int amountDone) {
        panel.setCurrentNoOfUnitsBar(amountDone);
    }

    public void setCurrentNoOfSubunitsBar(int amountDone) {
        panel.setCurrentNoOfSubunitsBar(amountDone);
    }

    public boolean isProcessCancelled() {
        // The job polls this. Pressing Cancel only sets the flag.
        return panel.isProcessCancelled();
    }

    public boolean isProcessStarted() {
        return panel.isProcessStarted();
    }

    public boolean isProcessEnded() {
        return panel.isProcessEnded();
    }

    public void appendMessagesToWindow(ArrayList messages) {
        panel.appendMessagesToWindow(messages);
    }

    public void setProcessedObjects(ArrayList processedObjects) {
        panel.setProcessedObjects(processedObjects);
    }

    /**
     * The objects the job reported as processed, after its end.
     */
    public ArrayList getProcessedObjects() {
        // Gives an empty list when set with null. It can also be read before the job ends.
        return panel.getProcessedObjects();
    }

    public void setCallbackObject(CallbackObject callbackObject) {
        panel.setCallbackObject(callbackObject);
    }

    public CallbackObject getCallbackObject() {
        return panel.getCallbackObject();
    }
}
