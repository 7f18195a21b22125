/*
 * Editable combo box whose list holds persistent objects. Releasing F4 in its editor opens a
 * dialog listing the objects whose toString contains the typed text, ignoring case. Double click
 * or Enter in that list selects the object back into the combo box, and Escape closes the dialog.
 * The dialog is held in searchDialog and disposed by closeDialog before a new one opens.
 * getPersistentObject gives null while the editor holds free text rather than a picked object.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Editable combo box for picking an object. F4 opens a search dialog listing the objects whose
 * text contains what was typed; double-click or Enter there picks one.
 */
public class JABSSearchField extends JComboBox implements ISearchField, ABSDataEntryField {

    private static final long serialVersionUID = 1L;

    private boolean notNull = false;
    private PersistentObject minValue;
    private JDialog searchDialog;
    /**
     * Kept as one instance so actionDestroy can remove exactly the listener the constructor added
     * to the editor component.
     */
    private final KeyAdapter searchKey = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F4) {
                openSearchDialog();
            }
        }
    };

    public JABSSearchField() {
        this(null);
    }

    /**
     * @param objects the objects that can be picked
     */
    public JABSSearchField(Collection<? extends PersistentObject> objects) {
        // Starts with an empty model; a null collection leaves it empty.
        super(new DefaultComboBoxModel());
        setEditable(true);
        if (objects != null) {
            setObjects(objects);
        }
        getEditor().getEditorComponent().addKeyListener(searchKey);
    }

    public void setObjects(Collection<? extends PersistentObject> objects) {
        // A fresh model replaces the old one, so earlier objects and the current selection are
        // dropped; a null collection throws NullPointerException in the loop.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (PersistentObject po : objects) {
            model.addElement(po);
        }
        setModel(model);
    }

    /**
     * The picked object, null when the text does not stand for an object.
     */
    public PersistentObject getPersistentObject() {
        Object selected = getSelectedItem();
        // Text typed without picking stays a String in the selected item, so it gives null here.
        return (selected instanceof PersistentObject) ? (PersistentObject) selected : null;
    }

    public void setPersistentObject(PersistentObject po) {
        setSelectedItem(po);
    }

    public PersistentObject getMinValue() {
        return minValue;
    }

    public void setMinValue(PersistentObject minValue) {
        this.minValue = minValue;
    }

    /**
     * Opens the search dialog with the objects matching the typed text.
     */
    public void openSearchDialog() {
        // Disposes any dialog still open, so pressing F4 twice leaves only the newest one.
        closeDialog();
        Object typed = getEditor().getItem();
        // When the editor already holds a picked object, the filter is "" and every object
        // matches; otherwise typed "Ab" matches an object shown as "cab".
        String filter = (typed == null || typed instanceof PersistentObject) ? "" : typed.toString().toLowerCase();
        DefaultListModel listModel = new DefaultListModel();
        for (int i = 0; i < getModel().getSize(); i++) {
            Object item = getModel().getElementAt(i);
            // Null entries in the model are skipped.
            if (item != null && item.toString().toLowerCase().contains(filter)) {
                listModel.addElement(item);
            }
        }
        final JList list = new JList(listModel);
        Window owner = SwingUtilities.getWindowAncestor(this);
        searchDialog = new JDialog(owner);
        searchDialog.getContentPane().setLayout(new BorderLayout());
        searchDialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    pick(list.getSelectedValue());
                }
            }
        });
        list.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    pick(list.getSelectedValue());
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    closeDialog();
                }
            }
        });
        searchDialog.setSize(350, 300);
        searchDialog.setLocationRelativeTo(this);
        searchDialog.setVisible(true);
    }

    private void pick(Object value) {
        // A non-object, such as null when no row is selected, leaves the selection unchanged, but
        // the dialog still closes.
        if (value instanceof PersistentObject) {
            setPersistentObject((PersistentObject) value);
        }
        closeDialog();
    }

    public void closeDialog() {
        if (searchDialog != null) {
            searchDialog.dispose();
            // Nulling the field lets closeDialog run again from pick, Escape or actionDestroy
            // without disposing twice.
            searchDialog = null;
        }
    }

    public void actionDestroy() {
        closeDialog();
        for (ActionListener listener : getActionListeners()) {
            removeActionListener(listener);
        }
        // Removes the same F4 listener instance the constructor attached.
        getEditor().getEditorComponent().removeKeyListener(searchKey);
    }

    public void clearField() {
        setSelectedItem(null);
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNotNull() {
        return notNull;
    }
}
