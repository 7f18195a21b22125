package obvatia.swing;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box of the program's windows. In a from/to pair the minimum value stands for "from the
 * lowest", so it is not copied to the to field.
 */
public class JABSComboBox extends JComboBox implements IABSComboBox, ABSDataEntryField {

    private static final long serialVersionUID = 1L;

    private boolean notNull = false;
    /**
     * Value meaning "from the lowest" in a from/to pair. Null when none is set.
     */
    private Object minValue;

    public JABSComboBox() {
        super(new DefaultComboBoxModel());
    }

    /**
     * The items are copied into the model here; later changes to the collection are not shown.
     */
    public JABSComboBox(Collection items) {
        super(new DefaultComboBoxModel(items.toArray()));
    }

    public Object getMinValue() {
        return minValue;
    }

    public void setMinValue(Object minValue) {
        this.minValue = minValue;
    }

    public void clearField() {
        // Index -1 leaves no item selected, so the selected item becomes null.
        setSelectedIndex(-1);
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void actionDestroy() {
        // Only the action and item listeners are removed.
        for (ActionListener listener : getActionListeners()) {
            removeActionListener(listener);
        }
        for (ItemListener listener : getItemListeners()) {
            removeItemListener(listener);
        }
    }
}
