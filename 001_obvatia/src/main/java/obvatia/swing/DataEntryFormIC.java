package obvatia.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog in which one row of a table panel is entered or changed.
 */
public abstract class DataEntryFormIC extends JDialog {

    private static final long serialVersionUID = 1L;

    protected DataEntryFormIC(Frame owner, String title) {
        // Modal: setVisible(true) blocks until the dialog is closed.
        super(owner, title, true);
    }

    /**
     * Shows the object of the row for editing; null starts a new row.
     */
    public abstract void mapObjectToForm(Object obj) throws Exception;
}
