package obvatia.swing;

import java.awt.Color;

import javax.swing.JTextField;

/**
 * Read-only field that shows a value of the current object, or a code with its description.
 */
public class JABSRedisplayField extends JTextField {

    private static final long serialVersionUID = 1L;

    public JABSRedisplayField() {
        setEditable(false);
        // Disabled as well as not editable, so it takes no focus; the black disabled colour keeps
        // the text from turning grey.
        setEnabled(false);
        setDisabledTextColor(Color.BLACK);
    }

    /**
     * Shows "code - description"; a missing part is left out.
     */
    public void setText(String code, String description) {
        // Empty strings count as missing: ("A1", "") shows "A1".
        boolean hasCode = code != null && code.length() > 0;
        boolean hasDescription = description != null && description.length() > 0;
        if (hasCode && hasDescription) {
            setText(code + " - " + description);
        } else if (hasCode) {
            setText(code);
        } else if (hasDescription) {
            setText(description);
        } else {
            setText("");
        }
    }
}
