package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Residual value button of the scan panels: shows the residual value of the scanned item (what
 * the customer pays when the item is lost or taken out of circulation now).
 */
public class ResidualValueAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("ScanActions_Res");
    private final JGenericScanPanel panel;

    public ResidualValueAction(JGenericScanPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        UniqueItemScanInfo info = panel.getUniqueItemScanInfo();
        // Without a successfully scanned item, no value is asked for.
        if (info == null) {
            return;
        }
        try {
            double value = ProxyAppServer.getInstance().getScanMgr().getResidualValue(info.getId());
            JOptionPane.showMessageDialog(panel, MessageFormat.format(res.getString("msgResidualValue"), info.getPrimaryID(),
                    NumberFormat.getCurrencyInstance().format(value)), res.getString("titleResidualValue"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("titleResidualValue"));
        }
    }
}
