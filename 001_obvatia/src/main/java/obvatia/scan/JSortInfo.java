package obvatia.scan;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Large display of the sort batch (number and batch colour) the scanned item goes to.
 */
public class JSortInfo extends JLabel {

    private static final long serialVersionUID = 1L;

    public JSortInfo() {
        // A label is transparent by default; it must be opaque for a background batch colour to be
        // painted.
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
        // Only the family of the message font is used.
        setFont(new Font(ABSScanSettings.MESSAGE_FONT_XLARGE.getName(), Font.BOLD, 48));
        setForeground(Color.BLACK);
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }
}
