/*
 * Shows a non-modal, read-only, word-wrapped message with an OK button that disposes the window.
 * Each instance is added to a static list when it is constructed and removed only in dispose, so
 * setAllInvisible reaches every warning that has not been disposed yet, including ones already
 * hidden. All access to the list happens while holding the list's own lock.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Non-modal window with a warning message of the application (e.g. a message of the server to
 * all users). All open warnings are hidden before a modal dialog is shown.
 */
public class ApplicationMessageWarningDlg extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; it holds warnings from construction until dispose, and hiding one
     * does not remove it.
     */
    private static final List<ApplicationMessageWarningDlg> openDialogs = new ArrayList<ApplicationMessageWarningDlg>();

    public ApplicationMessageWarningDlg(Frame owner, String title, String message) {
        super(owner, title, false);
        JTextArea text = new JTextArea(message, 6, 40);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JButton btnClose = new JButton("OK");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel south = new JPanel();
        south.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        synchronized (openDialogs) {
            openDialogs.add(this);
        }
    }

    @Override
    public void dispose() {
        // Removed before the window is released, so setAllInvisible does not pick up a disposed
        // window later.
        synchronized (openDialogs) {
            openDialogs.remove(this);
        }
        super.dispose();
    }

    /**
     * Hides every open warning window.
     */
    public static void setAllInvisible() {
        List<ApplicationMessageWarningDlg> dialogs;
        synchronized (openDialogs) {
            // Copied under the lock, so dispose can change the list while the copy is hidden
            // outside the lock.
            dialogs = new ArrayList<ApplicationMessageWarningDlg>(openDialogs);
        }
        for (ApplicationMessageWarningDlg dialog : dialogs) {
            dialog.setVisible(false);
        }
    }
}
