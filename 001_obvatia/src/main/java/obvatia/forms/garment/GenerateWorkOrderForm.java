package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.scan.CheckPointScanForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog for the work order of a replacement or renewal: the user enters reference, dates,
 * reason and the options of the order; OK hands them to the form that started the dialog, which
 * generates the work order on the server.
 */
public class GenerateWorkOrderForm extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Days between ordering and the requested (deliver before) date proposed to the user. */
    public static final int DEFAULT_LEAD_DAYS = 7;

    /** Deliver from: the stock room. */
    public static final int DELIVER_FROM_STOCK = 0;
    /** Deliver from: the supplier. */
    public static final int DELIVER_FROM_SUPPLIER = 1;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateWorkOrder_Res");

    private final boolean replacement;
    private final boolean test;
    private final boolean renewal;
    /**
     * The lists are kept as passed, not copied. The getters return the same instances.
     */
    private final ArrayList replacementRenewals;
    private final ArrayList wearerInventories;

    private final JABSRedisplayField txtCustomer = new JABSRedisplayField();
    private final JABSRedisplayField txtWearer = new JABSRedisplayField();
    private final JABSRedisplayField txtDeliveryPoint = new JABSRedisplayField();
    private final JTextField txtCustomerReference = new JTextField();
    private final JABSDateField dateOrdered = new JABSDateField();
    private final JABSDateField dateRequested = new JABSDateField();
    private final JABSComboBox cmbReasonCode = new JABSComboBox();
    private final JABSComboBox cmbDeliverFrom = new JABSComboBox();
    private final JABSCheckBox chkCustomerOwned = new JABSCheckBox();
    private final JABSCheckBox chkCustomerRelated = new JABSCheckBox();
    private final JABSCheckBox chkActivateFlag = new JABSCheckBox();
    private final JABSCheckBox chkFreeInventory = new JABSCheckBox();
    private final JABSCheckBox chkPrintWorkOrders = new JABSCheckBox();
    private final JABSCheckBox chkExpressOrder = new JABSCheckBox();
    private final JTextField txtRemark = new JTextField();

    private CheckPointScanForm replacementForm;
    private UniqueItem uniqueItem;
    private WearerEmployment wearerEmployment;
    /**
     * -1 means not set by the caller.
     */
    private long businessUnitID = -1;
    private long stockroomID = -1;
    private long priorityID = -1;
    private long workOrderReferenceNumberID = -1;

    /**
     * @param owner                 window of the dialog
     * @param customer              customer of the order (may be set later)
     * @param wearer                wearer of the order (may be set later)
     * @param replacement           true for a replacement, false for a renewal
     * @param generateFreeInventory free inventory is pre-selected
     * @param allowFreeInventory    free inventory may be chosen
     * @param renewal               the order renews the garments (new rent period)
     * @param test                  the order is only simulated
     * @param replacementRenewals   the lines of the order when already known
     * @param wearerInventories     wearer inventories the order is for
     * @param expressOrder          express order pre-selected
     * @param defaultReasonCode     reason code pre-selected (null: first one)
     * @param customerOwned         customer owned pre-selected
     * @param customerReference     reference pre-filled
     * @param printWorkOrders       printing pre-selected
     * @param customerRelated       customer related pre-selected
     * @param showDeliverFrom       the deliver-from choice is shown
     * @param showActivateFlag      the activate-flag choice is shown
     */
    public GenerateWorkOrderForm(Frame owner, Customer customer, Wearer wearer, boolean replacement,
            boolean generateFreeInventory, boolean allowFreeInventory, boolean renewal, boolean test,
            ArrayList replacementRenewals, ArrayList wearerInventories, boolean expressOrder,
            ReasonCode defaultReasonCode, boolean customerOwned, String customerReference,
            boolean printWorkOrders, boolean customerRelated, boolean showDeliverFrom, boolean showActivateFlag) {
        // false makes the dialog non-modal.
        super(owner, false);
        this.replacement = replacement;
        this.test = test;
        this.renewal = renewal;
        this.replacementRenewals = replacementRenewals;
        this.wearerInventories = wearerInventories;
        // Only the replacement flag chooses the title. The renewal flag plays no part in it.
        setTitle(res.getString(replacement ? "titleReplacement" : "titleRenewal"));

        showCustomerAndWearer(customer, wearer);
        txtCustomerReference.setText(customerReference == null ? "" : customerReference);
        LocalDate today = LocalDate.now();
        dateOrdered.setDate(Date.valueOf(today));
        // The requested date starts at today plus DEFAULT_LEAD_DAYS, that is, 7 days after the
        // ordered date.
        dateRequested.setDate(Date.valueOf(today.plusDays(DEFAULT_LEAD_DAYS)));
        loadReasonCodes(defaultReasonCode);
        cmbDeliverFrom.addItem(res.getString("deliverFromStock"));
        cmbDeliverFrom.addItem(res.getString("deliverFromSupplier"));
        // The indexes 0 and 1 match DELIVER_FROM_STOCK and DELIVER_FROM_SUPPLIER only because of
        // the order of the two addItem calls above.
        cmbDeliverFrom.setSelectedIndex(DELIVER_FROM_STOCK);
        chkCustomerOwned.setSelected(customerOwned);
        chkCustomerRelated.setSelected(customerRelated);
        chkFreeInventory.setSelected(generateFreeInventory);
        chkFreeInventory.setEnabled(allowFreeInventory);
        chkPrintWorkOrders.setSelected(printWorkOrders);
        chkExpressOrder.setSelected(expressOrder);

        jbInit(showDeliverFrom, showActivateFlag);
        pack();
        setLocationRelativeTo(owner);
    }

    private void loadReasonCodes(ReasonCode defaultReasonCode) {
        try {
            // On a failure, the codes added so far remain. With none, OK refuses until a reason is
            // selected.
            ArrayList<ReasonCode> codes = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, ReasonCode.class);
            for (ReasonCode code : codes) {
                cmbReasonCode.addItem(code);
                // Codes are compared by ID, so a default held as another instance of the same code
                // is still matched.
                if (defaultReasonCode != null && code.getID() == defaultReasonCode.getID()) {
                    cmbReasonCode.setSelectedItem(code);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void jbInit(boolean showDeliverFrom, boolean showActivateFlag) {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        // Rows start at 1. Each addRow returns the next row, so hidden choices leave no gap.
        int row = 1;
        row = addRow(panel, row, "lblCustomer", txtCustomer);
        row = addRow(panel, row, "lblWearer", txtWearer);
        row = addRow(panel, row, "lblDeliveryPoint", txtDeliveryPoint);
        row = addRow(panel, row, "lblCustomerReference", txtCustomerReference);
        row = addRow(panel, row, "lblOrderedDate", dateOrdered);
        row = addRow(panel, row, "lblRequestedDate", dateRequested);
        row = addRow(panel, row, "lblReasonCode", cmbReasonCode);
        if (showDeliverFrom) {
            row = addRow(panel, row, "lblDeliverFrom", cmbDeliverFrom);
        }
        row = addRow(panel, row, "lblCustomerOwned", chkCustomerOwned);
        row = addRow(panel, row, "lblCustomerRelated", chkCustomerRelated);
        if (showActivateFlag) {
            row = addRow(panel, row, "lblActivateFlag", chkActivateFlag);
        }
        row = addRow(panel, row, "lblFreeInventory", chkFreeInventory);
        row = addRow(panel, row, "lblExpressOrder", chkExpressOrder);
        row = addRow(panel, row, "lblPrintWorkOrders", chkPrintWorkOrders);
        addRow(panel, row, "lblRemark", txtRemark);

        JABSOKButton btnOk = new JABSOKButton(false);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionOk();
            }
        });
        JABSCancelButton btnCancel = new JABSCancelButton(false);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel south = new JPanel();
        south.add(btnOk);
        south.add(btnCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
    }

    private int addRow(ABSGridBagPanel panel, int row, String labelKey, java.awt.Component field) {
        panel.addComponent(new JLabel(res.getString(labelKey)), row, 1);
        // Only JTextField instances get the long width. Combo boxes, check boxes and the other
        // fields keep their own size.
        if (field instanceof JTextField) {
            ((JTextField) field).setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        }
        // The field goes in column 2 with a span of 1 by 1, stretched horizontally.
        panel.addFilledComponent(field, row, 2, 1, 1, java.awt.GridBagConstraints.HORIZONTAL);
        return row + 1;
    }

    private void showCustomerAndWearer(Customer customer, Wearer wearer) {
        // A null customer or wearer leaves the field unchanged, so a later call with null does not
        // clear earlier values.
        if (customer != null) {
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
        }
        if (wearer != null) {
            txtWearer.setText(wearer.toString());
        }
    }

    /**
     * Business unit the work order is made for (-1: the current one).
     */
    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setStockroomID(long stockroomID) {
        this.stockroomID = stockroomID;
    }

    public void setPriorityID(long priorityID) {
        this.priorityID = priorityID;
    }

    public void setWorkOrderReferenceNumberID(long workOrderReferenceNumberID) {
        this.workOrderReferenceNumberID = workOrderReferenceNumberID;
    }

    public boolean isGenerateFreeInventory() {
        return chkFreeInventory.isSelected();
    }

    public boolean isReplacement() {
        return replacement;
    }

    public boolean isRenewal() {
        return renewal;
    }

    public ArrayList getReplacementRenewals() {
        return replacementRenewals;
    }

    public boolean isTest() {
        return test;
    }

    public ArrayList getWearerInventories() {
        return wearerInventories;
    }

    /**
     * Sets up the dialog for the replacement of one item, started from the checkpoint scan form,
     * and shows it once the caller has finished setting it up.
     */
    public void setReplacementRenewal(CheckPointScanForm form, UniqueItem uniqueItem, Customer customer, Wearer wearer) {
        this.replacementForm = form;
        this.uniqueItem = uniqueItem;
        showCustomerAndWearer(customer, wearer);
        // Showing is deferred, so setup calls the caller makes right after this one on the event
        // thread are done before the dialog appears. pack runs again because the texts may have
        // changed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pack();
                setVisible(true);
            }
        });
    }

    /**
     * Takes the delivery attributes of the wearer employment: its delivery point is shown and
     * the requested (deliver before) date is proposed DEFAULT_LEAD_DAYS after the ordered date.
     */
    public void setAttributesForRequestedDate(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
        if (wearerEmployment != null && wearerEmployment.getDeliveryPoint() != null) {
            txtDeliveryPoint.setText(wearerEmployment.getDeliveryPoint().toString());
        }
        java.util.Date ordered = dateOrdered.getDate();
        // If there is no ordered date, today is used as the base.
        LocalDate base = (ordered == null) ? LocalDate.now() : new Date(ordered.getTime()).toLocalDate();
        // The requested date is overwritten even when the user already changed it.
        dateRequested.setDate(Date.valueOf(base.plusDays(DEFAULT_LEAD_DAYS)));
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    private void actionOk() {
        Date ordered = dateOrdered.getSQLDate();
        Date requested = dateRequested.getSQLDate();
        // A missing date stops OK with a message, and the dialog stays open.
        if (ordered == null || requested == null) {
            JOptionPane.showMessageDialog(this, res.getString("msgDatesMandatory"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The same day is accepted. Only a requested date strictly before the ordered one is
        // rejected.
        if (requested.before(ordered)) {
            JOptionPane.showMessageDialog(this, res.getString("msgRequestedBeforeOrdered"), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (cmbReasonCode.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, res.getString("msgReasonMandatory"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Without a scan form, OK only closes the dialog and nothing is handed over.
        if (replacementForm != null) {
            // When hidden, deliver-from stays at index 0 (stock room) and the activate flag stays
            // unchecked, so 0 is passed.
            replacementForm.startReplace(uniqueItem, txtCustomerReference.getText(), ordered, requested,
                    (ReasonCode) cmbReasonCode.getSelectedItem(), cmbDeliverFrom.getSelectedIndex(),
                    chkCustomerOwned.isSelected(), chkCustomerRelated.isSelected(), chkActivateFlag.isSelected() ? 1 : 0,
                    chkPrintWorkOrders.isSelected(), txtRemark.getText(), stockroomID, chkExpressOrder.isSelected(),
                    priorityID, workOrderReferenceNumberID);
        }
        // The dialog closes only after the values have been handed over. Every failed check above
        // returns before this.
        dispose();
    }

    /**
     * Prints the list of the generated work orders (number, customer, reference, needed date) on
     * a printer chosen by the user. Null or an empty list prints nothing.
     */
    public static void printWorkOrders(ArrayList workorders) {
        if (workorders == null || workorders.isEmpty()) {
            return;
        }
        // The method is static, so it loads its own bundle instead of the instance field.
        ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateWorkOrder_Res");
        DefaultTableModel model = new DefaultTableModel(new Object[]{res.getString("colWorkOrder"),
                res.getString("colCustomer"), res.getString("colReference"), res.getString("colNeededDate")}, 0);
        Iterator it = workorders.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Entries that are not work orders are skipped without notice.
            if (obj instanceof WorkOrder) {
                WorkOrder wo = (WorkOrder) obj;
                Customer customer = wo.getCustomer();
                model.addRow(new Object[]{wo.getWorkOrderNumber(),
                        customer == null ? "" : customer.getNumber() + " " + customer.getName(),
                        wo.getReferenceNumber(), wo.getNeededDate()});
            }
        }
        try {
            // This shows the print dialog and blocks until printing ends. A cancel returns false
            // and is not reported.
            new JTable(model).print(JTable.PrintMode.FIT_WIDTH);
        } catch (PrinterException ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgPrintFailed"));
        }
    }
}
