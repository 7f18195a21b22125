/*
 * Sends a reprint request for the scanned item's ID, together with this workstation's ID taken
 * from the proxy. Without a scanned item the button does nothing, and a server error shows a
 * dialog with msgReprintFailed.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Reprint button of the scan panels: prints the label of the scanned item again on the label
 * printer configured for the workstation.
 */
public class ReprintAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("ScanActions_Res");
    private final JGenericScanPanel panel;

    public ReprintAction(JGenericScanPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        UniqueItemScanInfo info = panel.getUniqueItemScanInfo();
        if (info == null) {
            return;
        }
        try {
            ProxyAppServer proxy = ProxyAppServer.getInstance();
            // The same proxy instance supplies both the scan manager and the workstation ID.
            proxy.getScanMgr().reprintLabel(info.getId(), proxy.getWorkstationID());
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgReprintFailed"));
        }
    }
}
