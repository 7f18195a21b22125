/*
 * Keeps one pending item, set either by setUniqueItemFromMaintainUnique or by a code entered in
 * txtIDCode while comportsOpen is true. OK sends returnToStockOrRag to the scan manager with the
 * rag choice and a reason ID, or -1 when the item goes back to stock. It then clears the pending
 * item and hides the dialog. setScanParentPanel closes a scan panel's ports and opens this
 * panel's. A ragged item is held in raggedItem until closeCOMPorts hands it once to a
 * CheckPointScanForm parent. actionDestroy detaches the listeners and drops the parent reference.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Takes a unique item out of circulation: back to stock, or ragged with a rag reason. The item
 * comes from another form (setUniqueItemFromMaintainUnique) or is scanned in the panel's own ID
 * code field while the panel holds the scanner. A scan panel that handed the scanner over gets it
 * back when the panel's ports are closed, and is told about an item ragged meanwhile.
 */
public class JReturnToStock extends JPanel {

    private static final long serialVersionUID = 1L;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("ScanActions_Res");
    private final Frame owner;
    private final JDialog dialog;
    private final JTextField txtIDCode = new JTextField();
    private final JABSRedisplayField txtItem = new JABSRedisplayField();
    private final JABSRadioButton rbReturnToStock = new JABSRadioButton();
    private final JABSRadioButton rbRag = new JABSRadioButton();
    private final JABSComboBox cmbRagReason = new JABSComboBox();
    private final JABSOKButton btnOk = new JABSOKButton(false);
    private final JABSCancelButton btnCancel = new JABSCancelButton(false);

    /**
     * Item that OK acts on. It is null at first and again after a successful OK, and while it is
     * null OK does nothing.
     */
    private UniqueItem uniqueItem;
    /**
     * Item ragged by the last successful OK. It is held only until the next closeCOMPorts, which
     * passes it on once and clears it.
     */
    private UniqueItem raggedItem;
    /**
     * Scan panel whose ports setScanParentPanel closed; only a CheckPointScanForm parent is told
     * about a ragged item.
     */
    private JGenericScanPanel scanParentPanel;
    /**
     * Gate for idCodeEntered: Enter in the ID code field is ignored while this is false, from
     * construction until openCOMPorts is called.
     */
    private boolean comportsOpen = false;

    /**
     * Held in a field so that actionDestroy can remove this exact listener instance.
     */
    private final ActionListener idCodeEntered = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (comportsOpen) {
                scanIDCode(txtIDCode.getText());
            }
        }
    };

    /**
     * @param owner  window of the panel (may be null)
     * @param dialog dialog the panel is shown in; it is hidden when the item is done or cancelled
     */
    public JReturnToStock(Frame owner, JDialog dialog) {
        super(new BorderLayout());
        this.owner = owner;
        this.dialog = dialog;
        jbInit();
        // Rag reasons are fetched once per panel. On a server error the combo stays empty, so a
        // later OK with rag selected finds no reason and stops with a message.
        loadRagReasons();
    }

    private void jbInit() {
        rbReturnToStock.setText(res.getString("btnReturnToStock"));
        rbRag.setText(res.getString("btnRag"));
        // The group makes the two radio buttons exclusive; return to stock is the default, so the
        // reason combo starts disabled.
        ButtonGroup group = new ButtonGroup();
        group.add(rbReturnToStock);
        group.add(rbRag);
        rbReturnToStock.setSelected(true);
        cmbRagReason.setEnabled(false);
        // One listener serves both buttons and keeps the combo enabled exactly while rag is
        // selected.
        ActionListener choice = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cmbRagReason.setEnabled(rbRag.isSelected());
            }
        };
        rbReturnToStock.addActionListener(choice);
        rbRag.addActionListener(choice);
        txtIDCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtIDCode.addActionListener(idCodeEntered);
        txtItem.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("lblIDCode")), 1, 1);
        panel.addFilledComponent(txtIDCode, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        panel.addFilledComponent(txtItem, 2, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(rbReturnToStock, 3, 2);
        panel.addComponent(rbRag, 3, 3);
        panel.addComponent(new JLabel(res.getString("lblRagReason")), 4, 1);
        panel.addFilledComponent(cmbRagReason, 4, 2, 2, 1, GridBagConstraints.HORIZONTAL);

        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionOk();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideDialog();
            }
        });
        JPanel south = new JPanel();
        south.add(btnOk);
        south.add(btnCancel);
        add(panel, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    private void loadRagReasons() {
        try {
            ArrayList<RagReason> reasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll(null, RagReason.class);
            for (RagReason reason : reasons) {
                cmbRagReason.addItem(reason);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Takes the item to handle; false (with a message) when there is no item.
     */
    public boolean setUniqueItemFromMaintainUnique(UniqueItem item, String primaryID) {
        // With no item, nothing is changed and the message shows primaryID in place of {0}.
        if (item == null) {
            JOptionPane.showMessageDialog(this, MessageFormat.format(res.getString("msgCannotTakeOut"), primaryID),
                    res.getString("btnRag"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        this.uniqueItem = item;
        // Both fields show the ID code passed in, not one read from the item.
        txtIDCode.setText(primaryID);
        txtItem.setText(primaryID);
        return true;
    }

    /**
     * Selects ragging, with the first rag reason.
     */
    public void selectRagAndEnableRagOption() {
        rbRag.setEnabled(true);
        rbRag.setSelected(true);
        cmbRagReason.setEnabled(true);
        // Picks the first reason only when none is selected yet and the list is not empty; an
        // earlier choice is kept.
        if (cmbRagReason.getSelectedIndex() < 0 && cmbRagReason.getItemCount() > 0) {
            cmbRagReason.setSelectedIndex(0);
        }
    }

    /**
     * Scans go to this panel instead of the scan panel, until the ports of this panel close.
     */
    public void setScanParentPanel(JGenericScanPanel scanParentPanel) {
        // The parent's ports are closed before this panel's are opened, so scans go here; with a
        // null parent only this panel opens.
        this.scanParentPanel = scanParentPanel;
        if (scanParentPanel != null) {
            scanParentPanel.closeComports();
        }
        openCOMPorts();
    }

    public void openCOMPorts() {
        comportsOpen = true;
        txtIDCode.setEnabled(true);
        txtIDCode.requestFocusInWindow();
    }

    /**
     * Stops taking scans. A checkpoint scan form that handed its scanner over is told about the
     * item ragged meanwhile, so it shows that item again.
     */
    public void closeCOMPorts() {
        comportsOpen = false;
        txtIDCode.setEnabled(false);
        // raggedItem is cleared before the parent is told, so a second close reports nothing.
        UniqueItem ragged = raggedItem;
        raggedItem = null;
        if (ragged != null && scanParentPanel instanceof CheckPointScanForm) {
            ((CheckPointScanForm) scanParentPanel).itemRagged(ragged);
        }
    }

    private void scanIDCode(String idCode) {
        // A null or blank code is ignored; otherwise the trimmed code is used for the lookup and
        // shown in both fields.
        String code = (idCode == null) ? "" : idCode.trim();
        if (code.length() == 0) {
            return;
        }
        try {
            UniqueItemScanInfo info = ProxyAppServer.getInstance().getScanMgr().getUniqueItemScanInfo(code);
            // Two server calls: the scan info resolves the code to an ID, then the item is loaded.
            // A null from either step leads to the unknown ID code message.
            UniqueItem item = (info == null) ? null : ProxyAppServer.getInstance().getScanMgr().getUniqueItem(info.getId());
            if (item == null) {
                JOptionPane.showMessageDialog(this, MessageFormat.format(res.getString("msgUnknownIDCode"), code),
                        res.getString("btnRag"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A scanned item replaces any item still pending from an earlier call.
            setUniqueItemFromMaintainUnique(item, code);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionOk() {
        if (uniqueItem == null) {
            return;
        }
        boolean rag = rbRag.isSelected();
        // The reason is read even when returning to stock, but it is only checked and sent when
        // rag is selected.
        RagReason reason = (RagReason) cmbRagReason.getSelectedItem();
        if (rag && reason == null) {
            JOptionPane.showMessageDialog(this, res.getString("lblRagReason"), res.getString("btnRag"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            ProxyAppServer.getInstance().getScanMgr().returnToStockOrRag(uniqueItem.getID(), rag,
                    rag ? reason.getID() : -1L);
            if (rag) {
                // Only a ragged item is remembered; returns to stock are not reported to the
                // parent.
                raggedItem = uniqueItem;
            }
            // State is cleared only after the server call returns. On an exception the item stays
            // pending and the dialog stays open, so OK can be pressed again.
            uniqueItem = null;
            txtItem.setText("");
            txtIDCode.setText("");
            hideDialog();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgTakeOutFailed"));
        }
    }

    private void hideDialog() {
        // With a dialog, hiding it leaves the ports as they are; without one, closing the ports
        // ends the session and reports a ragged item.
        if (dialog != null) {
            dialog.setVisible(false);
        } else {
            closeCOMPorts();
        }
    }

    public Frame getOwnerFrame() {
        return owner;
    }

    /**
     * Releases the listeners of the panel.
     */
    public void actionDestroy() {
        // The ports are shut here without closeCOMPorts, so a ragged item still held is not passed
        // to the parent.
        comportsOpen = false;
        txtIDCode.removeActionListener(idCodeEntered);
        btnOk.actionDestroy();
        btnCancel.actionDestroy();
        rbReturnToStock.actionDestroy();
        rbRag.actionDestroy();
        cmbRagReason.actionDestroy();
        scanParentPanel = null;
    }
}
