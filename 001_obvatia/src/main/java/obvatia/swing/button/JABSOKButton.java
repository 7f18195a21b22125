package obvatia.swing.button;

import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

/**
 * The OK button of the dialogs.
 */
public class JABSOKButton extends JABSButton {

    private static final long serialVersionUID = 1L;

    /**
     * @param iconOnly true shows only the icon, false the text with the icon
     */
    public JABSOKButton(boolean iconOnly) {
        // Icon-only mode passes null text; the tool tip below is set in both modes so the
        // icon-only button still shows its name.
        super(iconOnly ? null : ABSResourceBundle.getBundle("Buttons_Res").getString("OK"),
                ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/ok.gif"));
        setToolTipText(ABSResourceBundle.getBundle("Buttons_Res").getString("OK"));
    }
}
