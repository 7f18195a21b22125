package obvatia.dal.session;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog of the database tool in which the user picks a tablespace from the tablespaces of the
 * database. {@link #getTablespace()} returns the chosen name, or null if the dialog was cancelled.
 */
public class TablespaceChooser extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextArea txtMessage = new JTextArea(3, 40);
    private final JLabel lblMessage = new JLabel();
    private final JComboBox<String> cmbTablespace = new JComboBox<String>();

    private String tablespace;

    /**
     * @param parentFrame the server window, may be null
     * @param data        the tablespace names to choose from
     */
    public TablespaceChooser(JFrame parentFrame, List<?> data) {
        // The dialog is modal, so setVisible(true) blocks until OK or Cancel disposes it.
        // getTablespace is read after that.
        super(parentFrame, "Tablespace", true);
        if (data != null) {
            for (Object o : data) {
                // Null entries are skipped. Every other entry is shown by its toString.
                if (o != null) {
                    cmbTablespace.addItem(o.toString());
                }
            }
        }
        txtMessage.setEditable(false);
        txtMessage.setLineWrap(true);
        txtMessage.setWrapStyleWord(true);
        // Without an opaque background, the read-only text area looks like a label.
        txtMessage.setOpaque(false);

        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(e -> {
            // A non-empty combo box selects its first item, so OK returns a name whenever the list
            // has entries.
            tablespace = (String) cmbTablespace.getSelectedItem();
            dispose();
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(e -> {
            tablespace = null;
            dispose();
        });
        // With no tablespaces, OK stays disabled and only Cancel or closing the window is left.
        // Both leave the result null.
        btnOk.setEnabled(cmbTablespace.getItemCount() > 0);

        JPanel choice = new JPanel(new BorderLayout(5, 5));
        choice.add(lblMessage, BorderLayout.WEST);
        choice.add(cmbTablespace, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(txtMessage, BorderLayout.NORTH);
        content.add(choice, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter presses OK.
        getRootPane().setDefaultButton(btnOk);
        pack();
        setLocationRelativeTo(parentFrame);
    }

    /** Sets the text of the label in front of the list of tablespaces. */
    public void setLabelMessage(String labelText) {
        lblMessage.setText(labelText);
        // pack again so the dialog grows to fit the new text.
        pack();
    }

    /** Sets the explanation shown above the list of tablespaces. */
    public void setMessage(String message) {
        txtMessage.setText(message);
        pack();
    }

    /** Returns the chosen tablespace, or null if none was chosen. */
    public String getTablespace() {
        return tablespace;
    }
}
