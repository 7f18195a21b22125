/*
 * Reads the scanned item from the panel, then fetches its repair pointer and all repair types. The
 * active types are offered in a combo inside a confirm dialog. On OK it registers the repair with
 * the charged flag and calls refreshScan, which shows the item again as a re-scan without
 * recording a new scan. charged also picks the title used for the dialogs and for any server
 * error.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import java.awt.GridLayout;

/**
 * Repair button of the scan panels: shows the repair pointer of the scanned item (the repair
 * flag and its remark) and registers the repair of the type the user picks.
 */
public class RepairAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("ScanActions_Res");
    private final JGenericScanPanel panel;
    /**
     * Chooses the title key and is sent unchanged to registerRepair.
     */
    private final boolean charged;

    /**
     * @param panel   the scan panel of the item
     * @param charged the repair is charged to the customer as variable charge
     */
    public RepairAction(JGenericScanPanel panel, boolean charged) {
        this.panel = panel;
        this.charged = charged;
    }

    public void actionPerformed(ActionEvent e) {
        UniqueItemScanInfo info = panel.getUniqueItemScanInfo();
        // Without a scanned item the button does nothing.
        if (info == null) {
            return;
        }
        try {
            RepairPointerInfo pointer = ProxyAppServer.getInstance().getScanMgr().getRepairPointerInfo(info.getId());
            ArrayList<RepairType> types = ProxyAppServer.getInstance().getScanMgr().genericGetAll(null, RepairType.class);
            JComboBox cmbType = new JComboBox();
            for (RepairType type : types) {
                // Inactive types are left out; if none remain, a warning is shown and no repair
                // dialog opens.
                if (type.isActive()) {
                    cmbType.addItem(type);
                }
            }
            if (cmbType.getItemCount() == 0) {
                JOptionPane.showMessageDialog(panel, res.getString("msgNoRepairTypes"), getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            JPanel question = new JPanel(new GridLayout(0, 1, 4, 4));
            question.add(new JLabel(MessageFormat.format(res.getString("msgRepairItem"), info.getPrimaryID())));
            // The pointer line appears only when a pointer with a flag exists; a null remark is
            // shown as empty text.
            if (pointer != null && pointer.getFlag() != null) {
                question.add(new JLabel(MessageFormat.format(res.getString("msgRepairPointer"), pointer.getFlag().getCode(),
                        pointer.getFreeText() == null ? "" : pointer.getFreeText())));
            }
            question.add(cmbType);
            int answer = JOptionPane.showConfirmDialog(panel, question, getTitle(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // Cancel or closing the dialog returns without any server call.
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            // Never null here, since the combo holds at least one type and the first item added to
            // a JComboBox becomes selected.
            RepairType type = (RepairType) cmbType.getSelectedItem();
            ProxyAppServer.getInstance().getScanMgr().registerRepair(info.getId(), type.getID(), charged);
            panel.refreshScan();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, getTitle());
        }
    }

    private String getTitle() {
        return res.getString(charged ? "titleVariableCharges" : "titleRepair");
    }
}
