package obvatia.forms.scan;

import obvatia.scan.JScanButton;
import obvatia.util.ABSIconProvider;

import javax.swing.Action;

/**
 * Tool bar button of the scan panels that prints (shown with the printer icon).
 */
public class JScanPrintButton extends JScanButton {

    private static final long serialVersionUID = 1L;

    public JScanPrintButton(int keyCode, String text, Action action) {
        super(keyCode, text, action);
        // JScanButton handles the key code, text and action; only the printer icon is added here.
        setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/print.gif"));
    }
}
