package obvatia.swing.button;

import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

/**
 * The Cancel button of the dialogs.
 */
public class JABSCancelButton extends JABSButton {

    private static final long serialVersionUID = 1L;

    /**
     * @param iconOnly true shows only the icon, false the text with the icon
     */
    public JABSCancelButton(boolean iconOnly) {
        // Icon-only mode passes null text; the tool tip below is set in both modes so the
        // icon-only button still shows its name.
        super(iconOnly ? null : ABSResourceBundle.getBundle("Buttons_Res").getString("Cancel"),
                ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/cancel.gif"));
        setToolTipText(ABSResourceBundle.getBundle("Buttons_Res").getString("Cancel"));
    }
}
