/*
 * Radio button that stores a reference to an ABSRBBtnGroup for callers to set and read, and that
 * can detach all its listeners.
 */
package obvatia.swing;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

/**
 * Radio button of the program's windows; it may belong to a radio button group panel.
 */
public class JABSRadioButton extends JRadioButton {

    private static final long serialVersionUID = 1L;

    private ABSRBBtnGroup parentRadioGroup;

    public JABSRadioButton() {
        super();
    }

    public JABSRadioButton(String text) {
        super(text);
    }

    public ABSRBBtnGroup getParentRadioGroup() {
        return parentRadioGroup;
    }

    public void setParentRadioGroup(ABSRBBtnGroup parentRadioGroup) {
        this.parentRadioGroup = parentRadioGroup;
    }

    public void actionDestroy() {
        // Loops over the listener arrays read at call time, so removing inside the loop does not
        // disturb iteration; every action and item listener is dropped.
        for (ActionListener listener : getActionListeners()) {
            removeActionListener(listener);
        }
        for (ItemListener listener : getItemListeners()) {
            removeItemListener(listener);
        }
    }
}
