/*
 * Shows a customer's number and name in a read-only field next to an "i" button. The button is
 * enabled only when the customer's remark has non-blank text, and it opens a non-modal window with
 * that remark. setCustomer and showInstructionsScreen both close any instructions window still
 * open first, so a panel keeps at most one such window, and it never shows the remark of a
 * customer that was replaced.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.swing.JABSRedisplayField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only customer field: number and name of the customer. When the customer has a remark, the
 * "i" button shows it in an instructions window.
 */
public class JABSRedisplayCustomer extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Frame owner;
    private final String dialogCode;
    private final JABSRedisplayField txtCustomer = new JABSRedisplayField();
    private final JButton btnInstructions = new JButton("i");
    /**
     * Null when the field is empty; setText changes only the shown text, not this value.
     */
    private Customer customer;
    private JDialog instructionsScreen;

    /**
     * @param owner      window of the field
     * @param dialogCode code of the dialog the field is shown in (title of the instructions)
     */
    public JABSRedisplayCustomer(Frame owner, String dialogCode) {
        super(new BorderLayout());
        this.owner = owner;
        this.dialogCode = dialogCode;
        btnInstructions.setPreferredSize(new Dimension(24, 22));
        btnInstructions.setEnabled(false);
        btnInstructions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showInstructionsScreen();
            }
        });
        add(txtCustomer, BorderLayout.CENTER);
        add(btnInstructions, BorderLayout.EAST);
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Shows the customer; null empties the field.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        // Closes the remark window of the previous customer before the new one is shown.
        disposeInstructionsScreen();
        if (customer == null) {
            txtCustomer.setText("");
            btnInstructions.setEnabled(false);
        } else {
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
            String remark = customer.getRemark();
            // A remark made only of spaces, such as "   ", trims to length 0, so the button stays
            // disabled.
            btnInstructions.setEnabled(remark != null && remark.trim().length() > 0);
        }
    }

    /**
     * Leaves the customer and the button state as they are, so the text can differ from
     * getCustomer.
     */
    public void setText(String text) {
        txtCustomer.setText(text);
    }

    public String getText() {
        return txtCustomer.getText();
    }

    private void showInstructionsScreen() {
        disposeInstructionsScreen();
        // The open window is closed even when no customer is set.
        if (customer == null) {
            return;
        }
        JTextArea text = new JTextArea(customer.getRemark(), 8, 40);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // Example: number 1042, name "North Depot" and dialog code "CPS" give the title "1042
        // North Depot - CPS"; a null dialog code leaves off the " - " part.
        instructionsScreen = new JDialog(owner, customer.getNumber() + " " + customer.getName()
                + (dialogCode == null ? "" : " - " + dialogCode), false);
        instructionsScreen.getContentPane().add(new JScrollPane(text));
        instructionsScreen.pack();
        instructionsScreen.setLocationRelativeTo(this);
        instructionsScreen.setVisible(true);
    }

    /**
     * Closes the instructions window when it is open.
     */
    public void disposeInstructionsScreen() {
        if (instructionsScreen != null) {
            instructionsScreen.dispose();
            // Set to null so that a second call does not dispose the same window again.
            instructionsScreen = null;
        }
    }
}
