package obvatia.forms.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JFlagPane;
import obvatia.scan.JGenericScanPanel;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

/**
 * Put flag button of the scan panels: the user picks one or more flags to put on the scanned
 * item; the item is shown again afterwards with its new flags.
 */
public class PutFlagAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final JGenericScanPanel panel;

    public PutFlagAction(JGenericScanPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        UniqueItemScanInfo info = panel.getUniqueItemScanInfo();
        // Nothing is scanned, or the last scan failed: the button does nothing.
        if (info == null) {
            return;
        }
        ArrayList<Flag> flags;
        try {
            flags = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, Flag.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        // Multi selection is on. The pane is modal, so showSelectFlags returns only after it is
        // closed.
        JFlagPane flagPane = new JFlagPane(panel.getParentFrame(), flags, true);
        flagPane.setLocationRelativeTo(panel.getParentFrame());
        flagPane.showSelectFlags(info.getId());
        // The item is shown again only when at least one flag was put. refreshScan records no new
        // scan.
        if (flagPane.isFlagsPut()) {
            panel.refreshScan();
        }
    }
}
