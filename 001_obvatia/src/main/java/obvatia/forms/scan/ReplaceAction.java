package obvatia.forms.scan;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Replace button of the checkpoint scan: starts the replacement of the scanned item.
 */
public class ReplaceAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final CheckPointScanForm form;

    public ReplaceAction(CheckPointScanForm form) {
        this.form = form;
    }

    public void actionPerformed(ActionEvent e) {
        // Delegates straight to the form. Unlike the other scan actions, it does not check for a
        // scanned item here.
        form.actionReplace();
    }
}
