/*
 * Builds the Swing content of a job's progress window and keeps the job's state flags, which the
 * owning window forwards to. A worker or callback thread calls startProcess, then the bar and
 * message setters, and finally endProcess. Each change to a Swing component goes through
 * onEventThread, so these calls may come from any thread. Cancel only sets a flag that the job
 * sees through isProcessCancelled. endProcess enables Close, notifies the process listeners, and
 * runs the close action when closeWhenEnded is set.
 */
package obvatia.util;

import obvatia.callback.CallbackObject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Content of the progress windows of long jobs: the messages of the job, a main and a sub
 * progress bar, and Cancel / Close buttons. It keeps the state the progress listener interface
 * asks for and notifies the process listeners when the job starts and ends.
 */
class GenerationProgressPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextArea txtMessages = new JTextArea();
    private final JProgressBar barUnits = new JProgressBar();
    private final JProgressBar barSubunits = new JProgressBar();
    private final JButton btnCancel = new JButton("Cancel");
    private final JButton btnClose = new JButton("Close");
    /**
     * A copy-on-write list lets listeners be added while startProcess or endProcess iterates over
     * them on another thread, without a ConcurrentModificationException.
     */
    private final List<ABSProcessListener> processListeners = new CopyOnWriteArrayList<ABSProcessListener>();
    private final Runnable closeAction;
    private final boolean closeWhenEnded;

    /**
     * These flags are volatile because they are written on one thread (Cancel on the event thread,
     * start and end on the job thread) and read on another.
     */
    private volatile boolean processStarted;
    private volatile boolean processEnded;
    private volatile boolean processCancelled;
    private volatile boolean createFinishedThread;
    /**
     * This list is never null, because setProcessedObjects replaces null with a new empty list;
     * the setter and getter are synchronized.
     */
    private ArrayList processedObjects = new ArrayList();
    private CallbackObject callbackObject;

    GenerationProgressPanel(Runnable closeAction, boolean closeWhenEnded, boolean cancelable, boolean showMessages) {
        super(new BorderLayout(5, 5));
        this.closeAction = closeAction;
        this.closeWhenEnded = closeWhenEnded;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        txtMessages.setEditable(false);
        barUnits.setStringPainted(true);
        JPanel bars = new JPanel(new GridLayout(2, 1, 3, 3));
        bars.add(barUnits);
        bars.add(barSubunits);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnCancel.setEnabled(cancelable);
        btnCancel.addActionListener(e -> cancel());
        btnClose.setEnabled(false);
        btnClose.addActionListener(e -> closeAction.run());
        buttons.add(btnCancel);
        buttons.add(btnClose);
        JPanel south = new JPanel(new BorderLayout(3, 3));
        south.add(bars, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        if (showMessages) {
            // Without showMessages the text area is never added, but setMessageLine still appends
            // to it, so messages are kept but not visible.
            add(new JScrollPane(txtMessages), BorderLayout.CENTER);
        }
        add(south, BorderLayout.SOUTH);
    }

    /**
     * On the event thread r runs at once, so the caller sees the change immediately; any other
     * thread only queues it.
     */
    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    void cancel() {
        processCancelled = true;
        // The "Cancelling..." line is shown only when a callback object has been set.
        if (callbackObject != null) {
            setMessageLine("Cancelling...");
        }
        onEventThread(() -> btnCancel.setEnabled(false));
    }

    void addABSProcessListener(ABSProcessListener listener) {
        processListeners.add(listener);
    }

    void setCreateFinishedThread(boolean createFinishedThread) {
        this.createFinishedThread = createFinishedThread;
    }

    void startProcess() {
        processStarted = true;
        for (ABSProcessListener listener : processListeners) {
            listener.processStarted();
        }
    }

    void endProcess() {
        // A second call returns here, so listeners are not notified again and the close action
        // does not run twice.
        if (processEnded) {
            return;
        }
        processEnded = true;
        onEventThread(() -> {
            btnCancel.setEnabled(false);
            btnClose.setEnabled(true);
        });
        Runnable notify = () -> {
            for (ABSProcessListener listener : processListeners) {
                listener.processFinished();
            }
        };
        // With a separate ProcessFinished thread, a slow processFinished does not block the
        // caller, which may be the event thread; otherwise listeners finish before the window may
        // close.
        if (createFinishedThread) {
            new Thread(notify, "ProcessFinished").start();
        } else {
            notify.run();
        }
        if (closeWhenEnded) {
            onEventThread(closeAction);
        }
    }

    void setNoOfUnitsBar(int n) {
        // Negative counts are clamped, so setNoOfUnitsBar(-3) gives a maximum of 0.
        onEventThread(() -> barUnits.setMaximum(Math.max(0, n)));
    }

    void setNoOfSubunitsBar(int n) {
        onEventThread(() -> barSubunits.setMaximum(Math.max(0, n)));
    }

    void setCurrentNoOfUnitsBar(int done) {
        // The value is not clamped here; the bar's range model keeps it in range, so 120 with a
        // maximum of 100 shows 100.
        onEventThread(() -> barUnits.setValue(done));
    }

    void setCurrentNoOfSubunitsBar(int done) {
        onEventThread(() -> barSubunits.setValue(done));
    }

    void appendMessagesToWindow(ArrayList messages) {
        if (messages == null) {
            return;
        }
        for (Object message : messages) {
            // String.valueOf turns a null element into the line "null" instead of throwing.
            setMessageLine(String.valueOf(message));
        }
    }

    private void setMessageLine(final String line) {
        onEventThread(() -> {
            txtMessages.append(line);
            txtMessages.append("\n");
            // Moving the caret to the end scrolls the area to the newest line.
            txtMessages.setCaretPosition(txtMessages.getDocument().getLength());
        });
    }

    boolean isProcessCancelled() {
        return processCancelled;
    }

    boolean isProcessStarted() {
        return processStarted;
    }

    boolean isProcessEnded() {
        return processEnded;
    }

    synchronized void setProcessedObjects(ArrayList processedObjects) {
        this.processedObjects = processedObjects == null ? new ArrayList() : processedObjects;
    }

    synchronized ArrayList getProcessedObjects() {
        return processedObjects;
    }

    void setCallbackObject(CallbackObject callbackObject) {
        this.callbackObject = callbackObject;
    }

    CallbackObject getCallbackObject() {
        return callbackObject;
    }
}
