package obvatia.scan;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Tool bar button of the scan panels: large, with its function key, which triggers it anywhere in
 * the window while the button is enabled.
 */
public class JScanButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final int keyCode;

    /**
     * @param keyCode the KeyEvent code of the function key
     * @param text    text of the button
     * @param action  what the button does
     */
    public JScanButton(int keyCode, String text, Action action) {
        super(action);
        this.keyCode = keyCode;
        setText(text);
        setFont(ABSScanSettings.BUTTON_FONT);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
        // Not focusable, so a mouse click leaves the keyboard focus where it was; the function key
        // reaches the button through the window's input map instead.
        setFocusable(false);
        String actionKey = "scanButton" + keyCode;
        // Bound for the whole window with no modifiers, so Shift or Ctrl with the key does not
        // trigger the button.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), actionKey);
        getActionMap().put(actionKey, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The binding stays active while the button is disabled or its panel is hidden, so
                // both are checked here.
                if (isEnabled() && isShowing()) {
                    doClick();
                }
            }
        });
        setToolTipText(text + " (" + KeyEvent.getKeyText(keyCode) + ")");
    }

    public int getKeyCode() {
        return keyCode;
    }

    /**
     * The text is shown with the name of the function key.
     */
    @Override
    public void setText(String text) {
        // keyCode is still 0 while super(action) sets the text from the action, so that text stays
        // unprefixed until the constructor sets it again. For example, F5 with "Save" shows "F5
        // Save".
        super.setText((text == null || keyCode == 0) ? text : KeyEvent.getKeyText(keyCode) + " " + text);
    }
}
