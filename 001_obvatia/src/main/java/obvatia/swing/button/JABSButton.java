package obvatia.swing.button;

import obvatia.swing.IABSButton;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button of the program's windows. It can be left out of TAB traversal, and releases its
 * listeners when the window closes.
 */
public class JABSButton extends JButton implements IABSButton {

    private static final long serialVersionUID = 1L;

    public JABSButton() {
        super();
    }

    public JABSButton(String text) {
        super(text);
    }

    public JABSButton(String text, Icon icon) {
        super(text, icon);
    }

    /**
     * False leaves the button out of TAB traversal; it still reacts to the mouse and its keys.
     */
    public void setTABTraverseable(boolean traverseable) {
        // The TAB flag is just focusability, so setFocusable called elsewhere changes it too.
        setFocusable(traverseable);
    }

    public boolean isTABTraverseable() {
        return isFocusable();
    }

    public void actionDestroy() {
        for (ActionListener listener : getActionListeners()) {
            removeActionListener(listener);
        }
        // Actions put in the button's action map are dropped together with the listeners.
        getActionMap().clear();
    }
}
