package obvatia.swing;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Check box of the program's windows; releases its listeners when the window closes.
 */
public class JABSCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1L;

    public JABSCheckBox() {
        super();
    }

    public JABSCheckBox(String text) {
        super(text);
    }

    public void actionDestroy() {
        // getActionListeners returns a new array, so removing entries while looping over it is
        // allowed.
        for (ActionListener listener : getActionListeners()) {
            removeActionListener(listener);
        }
        for (ItemListener listener : getItemListeners()) {
            removeItemListener(listener);
        }
    }
}
