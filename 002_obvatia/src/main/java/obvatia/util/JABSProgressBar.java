package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Small progress dialog of the database tools: the title names the current step, the bar counts
 * the steps.
 */
public class JABSProgressBar extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public JABSProgressBar(Frame parent) {
        super(parent);
        // The user cannot close the dialog. The owner must dispose it when the steps are done.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progressBar.setStringPainted(true);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(progressBar, BorderLayout.CENTER);
        setContentPane(content);
        setLocationRelativeTo(parent);
    }

    /**
     * Number of steps of the bar; the bar restarts.
     */
    public void setNoOfUnitsBar(int noOfUnits) {
        // A maximum of at least 1 keeps the range non-empty when there are no steps.
        progressBar.setMaximum(Math.max(1, noOfUnits));
        progressBar.setValue(0);
    }

    /**
     * One step done.
     */
    public void increment() {
        // Stops at the maximum, so extra increments leave the bar full.
        progressBar.setValue(Math.min(progressBar.getMaximum(), progressBar.getValue() + 1));
    }

    public int getValue() {
        return progressBar.getValue();
    }
}
