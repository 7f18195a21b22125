/*
 * Pairs a read-only text field with a "..." button that shows a dialog supplied from outside,
 * placed relative to the field. The shown value changes only through setText. openDialog and
 * closeDialog do nothing until setExternalDialog has been called. actionDestroy detaches the
 * button listener and disposes the dialog, after which opening does nothing until another dialog
 * is set.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Field whose value is chosen in a dialog of its own (the "..." button opens it). The dialog is
 * given with setExternalDialog; the value is written back with setText.
 */
public class JABSExternalField extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField textField = new JTextField();
    private final JButton btnOpen = new JButton("...");
    private JDialog externalDialog;
    private final ActionListener openListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            openDialog();
        }
    };

    public JABSExternalField() {
        super(new BorderLayout());
        // The user cannot type here, so the value comes only from setText, typically called by the
        // dialog.
        textField.setEditable(false);
        btnOpen.setPreferredSize(new Dimension(24, 22));
        btnOpen.addActionListener(openListener);
        add(textField, BorderLayout.CENTER);
        add(btnOpen, BorderLayout.EAST);
    }

    public void setExternalDialog(JDialog externalDialog) {
        this.externalDialog = externalDialog;
    }

    public JDialog getExternalDialog() {
        return externalDialog;
    }

    public void openDialog() {
        if (externalDialog != null) {
            // If the dialog is modal, setVisible blocks here until it is closed.
            externalDialog.setLocationRelativeTo(this);
            externalDialog.setVisible(true);
        }
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A panel's setEnabled does not reach its children, so the button is switched here to keep
        // a disabled field from opening the dialog.
        btnOpen.setEnabled(enabled);
    }

    public void closeDialog() {
        if (externalDialog != null) {
            externalDialog.setVisible(false);
        }
    }

    public void actionDestroy() {
        btnOpen.removeActionListener(openListener);
        if (externalDialog != null) {
            externalDialog.dispose();
            // Clearing the reference turns later calls to openDialog and closeDialog into no-ops
            // instead of working on a disposed dialog.
            externalDialog = null;
        }
    }
}
