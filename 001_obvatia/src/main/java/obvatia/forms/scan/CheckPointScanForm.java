/*
 * Drives a checkpoint scan screen: when an item code is scanned, actionIDCodeScanned fills
 * read-only fields with the item's customer, wearer, product, counters and contract end, plus sort
 * or garment batch details where the plant has those modules. scanStart and scanEnd first disable
 * the toolbar actions and then re-enable each one by rules on that item. The actions lead on to
 * further work: a replacement work order dialog whose request runs on a ReplaceThread behind a
 * progress dialog, a flag pane for rewash, and a reusable take-out-of-circulation dialog for rag.
 * Module flags read once in initialize decide which controls exist and which rows jbInit lays out,
 * so the constructor must call initialize before jbInit. The current item is shared through the
 * inherited uniqueItemScanInfo, which the actions, the enable rules and the scan history table all
 * read.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.customer.JCustomerInner;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JFlagPane;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class CheckPointScanForm extends JGenericScanPanel
{
    /**
     * Labels and messages for this form. ReplaceThread declares its own field named res, which
     * hides this one inside that class, so its lookups go to a different bundle.
     */
    private ABSResourceBundle res =
        ABSResourceBundle.getBundle("CheckPointScan_Res");
    /**
     * Section headings created in initialize; jbInit places them by array index, so the index
     * rather than the resource key decides where each heading lands (index 2, for instance, holds
     * the title6 text).
     */
    private JABSFaddingLabel[] titleGroup;
    /**
     * Badge beside the ID code that turns red with a text for customer-owned items;
     * actionIDCodeScanned and clearAllFields reset it to defaultBkColor.
     */
    private JABSRedisplayField txtCustomerOwned;
    /**
     * The processing business unit label and field are created only when
     * hasInternalcalcAndOverallUnique() is true and stay null otherwise, so every use must sit
     * behind that same check.
     */
    private javax.swing.JLabel lblProcessingBU;
    private obvatia.swing.JABSRedisplayField txtProcessingBU;
    private javax.swing.JLabel lblCustomer;
    private obvatia.forms.customer.JABSRedisplayCustomer txtCustomer;
    private javax.swing.JLabel lblDeliveryPoint;
    private obvatia.swing.JABSRedisplayField txtDeliveryPoint;
    private javax.swing.JLabel lblDepartment;
    private obvatia.swing.JABSRedisplayField txtDepartment;
    private javax.swing.JLabel lblConsumptionPoint;
    private obvatia.swing.JABSRedisplayField txtConsumptionPoint;
    private javax.swing.JLabel lblWearer;
    private obvatia.swing.JABSRedisplayField txtWearer;
    private javax.swing.JLabel lblInsurance;
    private obvatia.swing.JABSRedisplayField txtInsurance;
    /**
     * Created lazily by RagAction on first use and reused for later rag actions; actionDestroy
     * disposes it and sets it back to null.
     */
    private JDialog returnToStockDialog;
    /**
     * Panel inside returnToStockDialog; it holds its own COM ports, which the dialog's overridden
     * setVisible closes when the dialog is hidden.
     */
    private JReturnToStock jReturnToStock;
    private javax.swing.JLabel lblWashes;
    private obvatia.swing.JABSRedisplayField txtWashes;
    private javax.swing.JLabel lblRepairs;
    private obvatia.swing.JABSRedisplayField txtRepairs;
    private javax.swing.JLabel lblInUse;
    private obvatia.swing.JABSRedisplayField txtInUse;
    private javax.swing.JLabel lblWeeks;
    private javax.swing.JLabel lblProduct;
    private obvatia.swing.JABSRedisplayField txtProduct;
    private javax.swing.JLabel lblProductSizeFinishingMethod;
    private obvatia.swing.JABSRedisplayField txtProductSize;
    private obvatia.swing.JABSRedisplayField txtFinishingMethod;
    private javax.swing.JLabel lblLastStay;
    private obvatia.swing.JABSRedisplayField txtLastStay;
    private javax.swing.JLabel lblEndOfContract;
    private obvatia.swing.JABSRedisplayDate txtEndOfContract;
    private JABSTablePanel scanHistoryTable;
    /**
     * Assigned when the table panel calls initTableModel, not in initialize.
     */
    private ScanHistoryTableModel scanHistoryTableModel;
    private javax.swing.JLabel lblDayTotal;
    private obvatia.swing.JABSRedisplayField txtDayTotal;
    private JScanButton btnPutFlag;
    private JScanButton btnReplace;
    private JScanButton btnRepairPointer;
    private JScanPrintButton btnReprintLabel;
    private JScanButton btnRewash;
    private JScanButton btnResValue;
    private JScanButton btnRag;
    private JScanButton btnTest;
    /**
     * Toggled by SetQualityTestTypeAction; SelectQualityTestTypeAction does nothing while it is
     * false.
     */
    private boolean buttonTestOn = false;
    private JScanButton btnPrevious;
    private JScanButton btnNext;
    private JTextPane txtQualityTestType;
    /**
     * Filled only when qualityTestTypesPerBU comes back empty; when the per-unit list has rows,
     * that list is the one browsed and displayed.
     */
    private ArrayList qualityTestTypes;
    private ArrayList qualityTestTypesPerBU;
    private QualityTestType defaultQualityTestType;
    /**
     * Position in whichever quality test list is shown; it stays -1 until SetQualityTestTypeAction
     * finds the default type in a list.
     */
    private int index = -1;
    /**
     * Size of the quality test list in use, used by SelectQualityTestTypeAction to decide when
     * Previous and Next reach an end; it stays -1 when loading fails.
     */
    private int noOfQualityTests = -1;
    /**
     * Read from the SCANBYROUTE setting in the constructor; when true, a scan shows the item's
     * planned outgoing route in the message area.
     */
    private boolean scanByRoute = false;
    /**
     * Background of the badge as first created, captured before any colour change so it can be
     * restored after a red customer-owned item.
     */
    private Color defaultBkColor;
    private String[] dayDesc;

    /**
     * Guards every quality-test control: the test, Previous and Next buttons, the text pane and
     * the lists are created and touched only behind this flag, which initialize sets to false.
     */
    private boolean useProductQualityTest;
    /**
     * Holds at most one replacement dialog at a time; actionReplace disposes the previous one
     * before building a new one, and actionDestroy disposes whatever is left.
     */
    GenerateWorkOrderForm dialogGenerateWorkOrder;
    private JScanButton btnVariableCharges;
    /**
     * Module flags for the current plant, set in initialize. A failed lookup leaves a flag at
     * false, which hides the related controls and layout rows.
     */
    private boolean hasVariableServices;
    private JSortInfo txtSortingSystem;
    private boolean hasSortingSupport;
    private boolean hasGarmentBatchSort;
    private boolean hasEasyCare;
    private boolean isBNL;

    /**
     * Created in initialize, initialized there, laid out by jbInit, filled on each ID scan and
     * queried by scanPerformed for its put-on-shelf choice.
     */
    private GuaranteedMinDeliveryPanel guaranteedMinDelPanel;

    /**
     * Order matters here: initialize builds the controls and reads module flags, jbInit lays them
     * out using those flags, and only then are the buttons added to the toolbar and the server
     * settings read.
     */
    public CheckPointScanForm(Frame c) throws Exception
    {
        super(c, 6);

        initialize();

        jbInit();

        // These buttons exist only after initialize has run; adding them earlier would pass null.
        addToToolBar(btnPutFlag);
        addToToolBar(btnReplace);
        addToToolBar(btnRepairPointer);
        addToToolBar(btnReprintLabel);
        addToToolBar(btnRewash);
        addToToolBar(btnResValue);
        addToToolBar(btnRag);

        // btnTest is only constructed under the same flag, so the toolbar call must be guarded by
        // it too.
        if (useProductQualityTest)
        {
            addToToolBar(btnTest);
        }

        try
        {
            // If the setting cannot be read, scanByRoute keeps its false default and the message
            // area names the missing setting between two resource texts; construction carries on.
            scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue(
                    "SCANBYROUTE");
        }
        catch (Exception ex)
        {
            txtMessageArea.setText(res.getString("txtMessageArea_Text") +
                "SCANBYROUTE" +
                res.getString("txtMessageArea_Text1"));
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
        }

        // Buttons start disabled until a scan completes; scanEnd turns each back on according to
        // the scanned item.
        btnPutFlag.setEnabled(false);
        btnReplace.setEnabled(false);
        btnRepairPointer.setEnabled(false);
        btnRewash.setEnabled(false);
        btnResValue.setEnabled(false);
        btnRag.setEnabled(false);

        if (useProductQualityTest)
        {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
            qualityTestTypes = null;
            qualityTestTypesPerBU = null;
            defaultQualityTestType = null;

            try
            {
                // Restricts the per-unit quality test types to those linked to the current
                // business unit's ID.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("businessUnit_ID",
                    1, ABSSettings.getCurrentBusinessUnit().getID(),
                    9);
                qualityTestTypesPerBU = (ArrayList) ProxyAppServer.getInstance().
                    getProductMgr().genericGetAll(sc,
                        QualityTestTypePerBU.class);

                // Falls back to every active quality test type when the business unit has none of
                // its own; noOfQualityTests then counts that list instead of the per-unit list.
                if (qualityTestTypesPerBU.size() == 0)
                {
                    qualityTestTypes = ProxyAppServer.getInstance().
                        getProductMgr().loadAllActiveQualityTestTypesAvailable();
                    noOfQualityTests = qualityTestTypes.size();
                }
                else
                {
                    noOfQualityTests = qualityTestTypesPerBU.size();
                }

                // Default type shown first when the test mode is switched on in
                // SetQualityTestTypeAction.
                defaultQualityTestType = ProxyAppServer.getInstance().
                    getProductMgr().getDefaultQualityTestType();
            }
            catch (Exception ex)
            {
                // On failure the lists may stay null and noOfQualityTests may stay -1;
                // SelectQualityTestTypeAction and SetQualityTestTypeAction check the lists for
                // null before using them.
                ExceptionHandler.handle(ex);
            }
        }

        // Shows the current day total straight away, before any item is scanned; txtDayTotal
        // already exists because initialize ran first.
        txtDayTotal.setText("" + countInfo.getDayTotal());

        dayDesc = new DateFormatSymbols().getWeekdays();

        openComports();
    }

    /**
     * Turns a garment insurance code into its display text through a fresh combo model from the
     * customer form, so the text matches what that form shows for the same code.
     */
    protected String getGarmentInsuranceDesc(int garmentInsurance)
    {
        JCustomerInner.GarmentInsuranceComboModel gicm =
            new JCustomerInner.GarmentInsuranceComboModel();

        return gicm.getOptionText(garmentInsurance);
    }


    /**
     * Wraps the customer-owned badge in its own grid panel; txtCustomerOwned must already exist,
     * as created in initControls.
     */
    protected Component getComponentNextToIdCode()
    {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(txtCustomerOwned, 1 ,1);

        return panel;
    }

    protected void initControls()
    {
        // The base controls are set up first, then the badge field is added on top.
        super.initControls();

        txtCustomerOwned = new JABSRedisplayField();
        // Captured from the freshly created field before any colour is applied, so it is the true
        // default that later resets return to.
        defaultBkColor = txtCustomerOwned.getBackground();
        txtCustomerOwned.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtCustomerOwned.setFont(new Font(ABSSettings.getABSFontName(),
                Font.BOLD, 12));
        txtCustomerOwned.setHorizontalAlignment(SwingConstants.CENTER);

        // White is the text colour the field uses while disabled, which keeps the badge text
        // readable against the red background set for customer-owned items.
        txtCustomerOwned.setDisabledTextColor(Color.WHITE);
    }

    /**
     * Fills the detail fields from the scan info of a newly scanned item. Fields are cleared first
     * and then set only when the scan info has a value for them, so a missing value shows as blank
     * rather than as the previous item's data.
     */
    protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo)
        throws Exception
    {
        // Resets the badge first so a red customer-owned mark from the previous item does not
        // carry over to this one.
        txtCustomerOwned.setText("");
        txtCustomerOwned.setBackground(defaultBkColor);

        if (uniqueItemScanInfo.isCustomerOwned())
        {
            txtCustomerOwned.setText(res.getString("custOwned"));
            txtCustomerOwned.setBackground(ABSStyleProperties.NEW_RED_COLOR);
        }

    	// With route scanning on and a planned route present, the message joins the resource text,
    	// route number, route description and weekday with spaces; for route 12 described as North
    	// this gives the text, then 12, North and the day. A route number of -1 means no planned
    	// route, and the default message is shown instead.
    	if(scanByRoute)
    	{
    		if(uniqueItemScanInfo.getPlannedOutRouteNumber() != -1)
    		{
    			txtMessageArea.setText(res.getString("txtMessageArea_Text")+" "+
                    uniqueItemScanInfo.getPlannedOutRouteNumber()+" "+
                    uniqueItemScanInfo.getPlannedOutRouteDescription()+" "+
                    uniqueItemScanInfo.getPlannedOutDayOfWeek());
    		}
    		else
    			txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
    	}
    	else
    		txtMessageArea.setText(res.getString("txtMessageArea_Text2"));

    	// Each of these fields is filled below only under a condition, so clearing them here keeps
    	// stale values from the last item out of view.
    	txtCustomer.setText("");
        txtDepartment.setText("");
        txtWearer.setText("");
        txtInsurance.setText("");
        txtConsumptionPoint.setText("");
        txtDeliveryPoint.setText("");

        Customer customer = null;

        // The customer is built locally from the scan info instead of being fetched again; it
        // stays null when the customer number is 0 or less, which leaves the customer field empty.
        if(uniqueItemScanInfo.getCustomerNumber() > 0)
        {
            customer = new Customer(uniqueItemScanInfo.getCustomerID());
            customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
            customer.setName(uniqueItemScanInfo.getCustomerName());
            customer.setVariableServices(uniqueItemScanInfo.getVariableServices());
            // With the variable services module, the charges button follows the customer's
            // variable-services value: any non-zero value enables it and zero disables it.
            if (hasVariableServices)
            {
                if (customer.getVariableServices() != 0)
                {
                    btnVariableCharges.setEnabled(true);
                }
                else
                {
                    btnVariableCharges.setEnabled(false);
                }
            }
        }

        // The processing business unit field exists only under this condition, which is why the
        // same check guards its use here.
        if (hasInternalcalcAndOverallUnique())
        {
        	txtProcessingBU.setText(uniqueItemScanInfo.getProcessingBUCode(),
        			uniqueItemScanInfo.getProcessingBUDescription());
        }

        txtCustomer.setCustomer(customer);
        // A null delivery point code, a department ID of -1 and a consumption point number of 0 or
        // less each mean there is nothing to show for that field.
        if(uniqueItemScanInfo.getDeliveryPointCode()!=null)
        	txtDeliveryPoint.setText(uniqueItemScanInfo.getDeliveryPointCode(), uniqueItemScanInfo.getDeliveryPointDescription());
        if(uniqueItemScanInfo.getDepartmentID()!=-1)
        	txtDepartment.setText("" + uniqueItemScanInfo.getDepartmentNumber(),
                uniqueItemScanInfo.getDepartmentDescription());
        if(uniqueItemScanInfo.getWearerConsNumber()>0)
        	txtConsumptionPoint.setText("" + uniqueItemScanInfo.getWearerConsNumber(),
                uniqueItemScanInfo.getWearerConsDescription());

        // Pool items are not tied to a wearer, so the wearer field is filled only for non-pool
        // items.
        if(!uniqueItemScanInfo.isPoolItem())
        {
        	txtWearer.setText("" + uniqueItemScanInfo.getWearerNumber(),
            uniqueItemScanInfo.getWearerFullName());
        }

        // Insurance text is shown only when the item has a customer; -1 marks no customer.
        if (uniqueItemScanInfo.getCustomerID() != -1)
        {
            txtInsurance.setText(
                getGarmentInsuranceDesc(uniqueItemScanInfo.getGarmentInsurance()));
        }

    	// Counters are written as plain text; the in-use figure is the item's age in weeks, which
    	// the weeks label next to it on the form relies on.
    	txtWashes.setText(""+uniqueItemScanInfo.getWashes());
    	txtRepairs.setText(""+uniqueItemScanInfo.getRepairs());
    	txtInUse.setText(""+uniqueItemScanInfo.getAgeInWeeks());

    	txtProduct.setText(uniqueItemScanInfo.getProductCode(),
            uniqueItemScanInfo.getProductDescription());
            	txtProductSize.setText(uniqueItemScanInfo.getSizeDefinitionCode(),
                    uniqueItemScanInfo.getSizeDefinitionDescr());

    	if(uniqueItemScanInfo.getFinishingMethodCode()!=null)
        	txtFinishingMethod.setText(uniqueItemScanInfo.getFinishingMethodCode(),
                uniqueItemScanInfo.getFinishingMethodDescr());

    	// Both values are set unconditionally, so these fields always reflect the current item
    	// even when it has no stay or contract end.
    	txtLastStay.setText(uniqueItemScanInfo.getStayDescription());
    	txtEndOfContract.setDate(uniqueItemScanInfo.getEndDateFullRent());

    	// Refreshed on every scan, because the inherited day counter changes as items are scanned.
    	txtDayTotal.setText(""+countInfo.getDayTotal());

        if (hasSortingSupport || hasGarmentBatchSort)
        {
            // BATCH Info
            txtSortingSystem.setBackground(getBackground());
            // Clears the previous item's batch number and colour before looking up the new one, so
            // an item without a batch shows an empty field.
            txtSortingSystem.setText (null);

            // Garment batches are shown only when sorting support is absent; when a plant has both
            // modules, sort batches take priority and the else branch runs.
            if (hasGarmentBatchSort && !hasSortingSupport)
            {
                GarmentBatch gb =
                    ProxyAppServer.getInstance().getGarmentMgr().
                    getLastOpenBatchForItem(uniqueItemScanInfo.getId());

                if (gb != null)
                {
                    txtSortingSystem.setText(gb.getGarmentBatchNumber() + "");
                    txtSortingSystem.setForeground(Color.BLACK);
                }
            }
            else if (hasSortingSupport)
            {
                // Sort batch contents for the item; when found, the field takes the batch's own
                // colour and number as its background and text.
                SortBatchContents sortBatchContents =
                    ProxyAppServer.getInstance().getGarmentMgr().
                        getSortBatchContentsForOutscan(uniqueItemScanInfo.
                                                       getId(), 6);

                if (sortBatchContents != null)
                {
                    txtSortingSystem.setBackground(sortBatchContents.
                        getSortBatch().getColor());
                    txtSortingSystem.setText(sortBatchContents.getSortBatch().
                        getBatchNumber() + "");

                    // The sound is looked up by event name and by the batch number as text, so
                    // batch 7 looks for a "Sort" sound under "7"; no sound plays when none is
                    // configured.
                    SoundConfiguration soundConfig =
                        ProxyAppServer.getInstance().getGarmentMgr().
                        getSoundConfigurationForEvent("Sort",
                                                      sortBatchContents.
                                                      getSortBatch().
                                                      getBatchNumber() + "");
                    if (soundConfig != null)
                    {
                        SoundPlayer.playSound(soundConfig.getSound(), true);
                    }
                }
            }
        }
        //GuaranteedMinDelivery
        guaranteedMinDelPanel.mapObjectToPanel(uniqueItemScanInfo);
    }

    /**
     * After the base scan handling, records that the item stays on the shelf when the guaranteed
     * minimum delivery panel asks for it.
     */
    public void scanPerformed(ScanEvent se)
    {
    	super.scanPerformed(se);

    	// Skips the server call when the panel is absent or its put-on-shelf option is off; a
    	// server failure is reported but does not undo the scan.
    	if((guaranteedMinDelPanel!=null) && guaranteedMinDelPanel.isPutOnShelf())
    	{
                try {
                    ProxyAppServer.getInstance().getScanMgr().updateStayOnShelf(uniqueItemScanInfo.getId());
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
    }

    /**
     * The only check is the base business unit validation; any exception it throws reaches the
     * caller, and otherwise the item is always accepted.
     */
    protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo)
        throws Exception
    {

        super.validateCurrentBusinessUnit(newUniqueItemScanInfo);
        return true;
    }


    /**
     * Disables every item action, including reprint, so none can act on an item whose details are
     * still being loaded.
     */
    protected void scanStart()
    {
        btnPutFlag.setEnabled(false);
        btnReplace.setEnabled(false);
        btnRepairPointer.setEnabled(false);
        btnReprintLabel.setEnabled(false);
        btnRewash.setEnabled(false);
        btnResValue.setEnabled(false);
        btnRag.setEnabled(false);

        if (useProductQualityTest)
        {
            btnTest.setEnabled(false);
        }
    }

    /**
     * Re-enables the actions that fit the scanned item. When no item is loaded, every button stays
     * disabled, but the history table is still refreshed.
     */
    protected void scanEnd()
    {
        if (uniqueItemScanInfo != null)
        {
            btnPutFlag.setEnabled(true);
            btnReplace.setEnabled(true);

            // Defaults to false, so repair stays disabled when the item has no customer or the
            // server check fails.
            boolean bIsAllowToRepair = false;

            try
            {
            	// The server permission check runs only for a real customer, that is, a customer
            	// ID above 0.
            	if(uniqueItemScanInfo.getCustomerID() > 0)
            		bIsAllowToRepair = ProxyAppServer.getInstance().
                	getScanMgr().isAllowedToRepair(uniqueItemScanInfo.getId(),uniqueItemScanInfo.getCustomerID());
            }
            catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }

            // Repair needs both the server's permission and either an image of the item or the
            // repair auto flag for checkpoint scans.
            btnRepairPointer.setEnabled(bIsAllowToRepair && (uniqueItemScanInfo.isHasImage() ||uniqueItemScanInfo.hasRepairAutoFlagForCheckpointScan()));
            btnReprintLabel.setEnabled(true);
            // Rewash is offered only when the item carries the rewash auto flag for checkpoint
            // scans.
            btnRewash.setEnabled(uniqueItemScanInfo.hasRewashAutoFlagForCheckpointScan());
            // Residual value needs a customer that is not the owner: a non-pool item needs its own
            // customer and a pool item needs a related customer (ID not -1). For example, a pool
            // item that is not customer-owned with related customer 42 enables the button, while a
            // non-pool item with customer ID -1 leaves it off.
            btnResValue.setEnabled(!uniqueItemScanInfo.isCustomerOwned() &&
                ((!uniqueItemScanInfo.isPoolItem() &&
                    uniqueItemScanInfo.getCustomerID() != -1) ||
                    (uniqueItemScanInfo.isPoolItem() &&
                     uniqueItemScanInfo.getRelatedCustomerID() != -1))
                );

            btnRag.setEnabled(true);

            // Overrides the earlier true: replace is only for non-pool items with a customer and
            // no replacement work order yet (-1). For the BNL company the item must also allow
            // replacement in active status. actionReplace relies on this rule when it casts the
            // item to UniqueItemNonPool.
            btnReplace.setEnabled(
                !uniqueItemScanInfo.isPoolItem() &&
                uniqueItemScanInfo.getCustomerID() != -1 &&
                uniqueItemScanInfo.getReplacementWorkOrderID() == -1 &&
                (!isBNL || uniqueItemScanInfo.isAllowToReplaceInActivePLPC()));

            if (useProductQualityTest)
            {
                btnTest.setEnabled(true);
            }
        }


        // Repopulating reloads the history through getCollection, which reads the current
        // uniqueItemScanInfo.
        if (scanHistoryTable != null)
        {
            scanHistoryTable.populate();
        }

    }

    /**
     * Reads the module flags for the current plant and builds every control, since the constructor
     * calls it before jbInit. Each module lookup has its own try block so one failure does not
     * stop the others.
     */
    private void initialize()
    {
    	// Both flags are reset explicitly; useProductQualityTest is not changed anywhere else in
    	// this method.
    	useProductQualityTest = false;
    	hasVariableServices = false;
        try
        {
        	hasVariableServices = ProxyAppServer.getInstance().
        		hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
        		          "VARIABLESERVICES");
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

        try
        {
            hasSortingSupport = ProxyAppServer.getInstance().
                hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                          getCode(),
                          "SORTINGSUPPORT");
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
        
        try
        {
            // The company short name is compared to the BNL code ignoring case; on any failure
            // isBNL is forced to false, which removes the extra replace condition in scanEnd.
            isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        }
        catch (Exception ex)
        {
            isBNL = false;
            ExceptionHandler.handle(ex);
        }

        try
        {
            hasGarmentBatchSort = ProxyAppServer.getInstance().
                hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                          getCode(),
                          "GARMENTBATCHSORT");
        }
        catch (Exception ex)
        {
            // A failure here is only logged, unlike the other module lookups, which go through the
            // normal handler.
            ExceptionHandler.handleWithLogOnly(ex, "Error");
        }
                
        try
        {
        	hasEasyCare = ProxyAppServer.getInstance().
        		hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

		// The guaranteed minimum delivery panel is created before any control that depends on it;
		// its own initialize call comes at the end of this method, after the scan controls exist.
		guaranteedMinDelPanel = new GuaranteedMinDeliveryPanel();
        // Six headings, matching the indexes jbInit uses for placement.
        titleGroup = new JABSFaddingLabel[6];

        for(int i=0; i<titleGroup.length; i++)
            titleGroup[i] = new JABSFaddingLabel();

        titleGroup[0].setText(res.getString("title0"));
        titleGroup[1].setText(res.getString("title1"));
        titleGroup[2].setText(res.getString("title6"));
        titleGroup[3].setText(res.getString("title3"));
        titleGroup[4].setText(res.getString("title4"));
        titleGroup[5].setText(res.getString("title5"));

        // Created only when this feature applies; jbInit and actionIDCodeScanned use the same
        // check before touching these controls.
        if (hasInternalcalcAndOverallUnique())
        {
            lblProcessingBU = new JLabel();
            lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));
            txtProcessingBU = new JABSRedisplayField();
        }

        lblCustomer= new JLabel();
    	lblCustomer.setText(res.getString("lblCustomer_Text"));
    	// The customer field is given the dialog code for this panel's scan type, taken from the
    	// inherited dialogType.
    	txtCustomer = new JABSRedisplayCustomer(parentFrame,UniqueItem.getDialogCodeForScanType(dialogType));
    	txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblDeliveryPoint= new JLabel();
    	lblDeliveryPoint.setText(res.getString("lblDeliveryPoint_Text"));
    	txtDeliveryPoint = new JABSRedisplayField();
    	txtDeliveryPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	lblDepartment = new JLabel();
    	lblDepartment.setText(res.getString("lblDepartment_Text"));
    	lblDepartment.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    	txtDepartment = new JABSRedisplayField();
    	txtDepartment.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

    	lblConsumptionPoint = new JLabel();
    	lblConsumptionPoint.setText(res.getString("lblConsumptionPoint_Text"));
    	txtConsumptionPoint = new JABSRedisplayField();
    	txtConsumptionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblWearer = new JLabel();
    	lblWearer.setText(res.getString("lblWearerConsPoint_Text"));
    	txtWearer = new JABSRedisplayField();
    	txtWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	lblInsurance = new JLabel();
    	// With the EasyCare module, the same field and insurance description are labelled with the
    	// EasyCare text instead of the insurance text.
    	if(!hasEasyCare)
    		lblInsurance.setText(res.getString("lblInsurance_Text"));
    	else
    		lblInsurance.setText(res.getString("lblEasyCare_Text"));
    	txtInsurance = new JABSRedisplayField();
    	txtInsurance.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	lblWashes = new JLabel();
    	lblWashes.setText(res.getString("lblWashes"));
    	txtWashes = new JABSRedisplayField();
    	txtWashes.setHorizontalAlignment(SwingConstants.RIGHT);
    	txtWashes.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

    	lblRepairs = new JLabel();
    	lblRepairs.setText(res.getString("lblRepairs"));
    	txtRepairs = new JABSRedisplayField();
    	txtRepairs.setHorizontalAlignment(SwingConstants.RIGHT);
    	txtRepairs.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

    	lblInUse = new JLabel();
    	lblInUse.setText(res.getString("lblInUse"));
    	txtInUse = new JABSRedisplayField();
    	txtInUse.setHorizontalAlignment(SwingConstants.RIGHT);
    	txtInUse.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

    	lblWeeks = new JLabel();
    	lblWeeks.setText(res.getString("lblWeeks"));

    	lblProduct = new JLabel();
    	lblProduct.setText(res.getString("lblProduct_Text"));
    	txtProduct = new JABSRedisplayField();

    	lblProductSizeFinishingMethod = new JLabel();
    	lblProductSizeFinishingMethod.setText(res.getString("lblProductSizeFinMethod"));
    	txtProductSize = new JABSRedisplayField();
    	txtProductSize.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    	txtFinishingMethod = new JABSRedisplayField();
    	txtFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	lblLastStay = new JLabel();
    	lblLastStay.setText(res.getString("lblLastStay_Text"));
    	txtLastStay = new JABSRedisplayField();
    	txtLastStay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	lblEndOfContract = new JLabel();
    	lblEndOfContract.setText(res.getString("lblEndOfContract_Text"));
    	lblEndOfContract.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The date field is created with right alignment to match the label text positioned on the
        // right just above.
        txtEndOfContract = new JABSRedisplayDate(SwingConstants.RIGHT);
    	txtEndOfContract.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        // Building the panel calls initTableModel, which assigns scanHistoryTableModel as a side
        // effect.
        scanHistoryTable = new ScanHistoryTablePanel();

    	lblDayTotal = new JLabel();
    	lblDayTotal.setText(res.getString("lblDayTotal_Text"));
    	txtDayTotal = new JABSRedisplayField();
    	txtDayTotal.setHorizontalAlignment(SwingConstants.RIGHT);
    	txtDayTotal.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

    	// Each scan button is bound to a function key: F3 flag, F4 replace, F5 repair, F6 reprint,
    	// F7 rewash, F8 residual value and F9 rag.
    	btnPutFlag = new JScanButton(
            KeyEvent.VK_F3, res.getString("btnPut_Flag"), new PutFlagAction(this));
    	btnPutFlag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/placeflag.gif"));

    	btnReplace = new JScanButton(
            KeyEvent.VK_F4, res.getString("btnReplace"), new ReplaceAction(this));
    	btnReplace.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/replaceitem.gif"));

    	btnRepairPointer = new JScanButton(
            KeyEvent.VK_F5, res.getString("btnRepair_Pointer"),
            new RepairAction(this, false));
    	btnRepairPointer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));

    	btnReprintLabel = new JScanPrintButton(
            KeyEvent.VK_F6, res.getString("btnReprint_Label"),
            new ReprintAction(this));

        btnRewash = new JScanButton(
            KeyEvent.VK_F7, res.getString("btnRewash"), new RewashAction());
    	btnRewash.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/rewash.gif"));

        btnResValue = new JScanButton(
            KeyEvent.VK_F8, res.getString("btnResValue"),
            new ResidualValueAction(this));
    	btnResValue.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/residualvaluescheme.gif"));

    	btnRag = new JScanButton(
            KeyEvent.VK_F9, res.getString("btnRag"), new RagAction());
    	btnRag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/rag.gif"));

        // The quality test controls are created only under this flag; the constructor, jbInit and
        // scanStart reach them behind the same guard.
        if (useProductQualityTest)
        {
            btnTest = new JScanButton(
            KeyEvent.VK_F9, res.getString("btnTest"), new SetQualityTestTypeAction());
            btnTest.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/On.gif"));

            btnPrevious = new JScanButton(KeyEvent.VK_LEFT,
                                          res.getString("btnPrevious_Text") ,
                                          new SelectQualityTestTypeAction(-1));
            btnPrevious.setIcon(ABSIconProvider.getInstance().getImageIcon(
                "/obvatia/icons/prior.gif"));
            btnPrevious.setText(res.getString("btnPrevious_Text"));

            btnNext = new JScanButton(KeyEvent.VK_RIGHT,
                                          res.getString("btnNext_Text"),
                                          new SelectQualityTestTypeAction(1));
            btnNext.setIcon(ABSIconProvider.getInstance().getImageIcon(
                "/obvatia/icons/next.gif"));
            btnNext.setText(res.getString("btnNext_Text"));

            txtQualityTestType = new JTextPane();
            txtQualityTestType.setEditable(false);
            txtQualityTestType.setFont(ABSScanSettings.MESSAGE_FONT);

            // Starts from the message area's character attributes and then centres, bolds and
            // sizes the text with the scan message font, so the test type text matches the message
            // area.
            SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.
                getCharacterAttributes());

            StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
            StyleConstants.setBold(set, true);
            StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.
                                         getFamily());
            StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
            StyleConstants.setSpaceAbove(set, 10);

            txtQualityTestType.setParagraphAttributes(set, true);
            txtQualityTestType.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
        }

	// The sorting field is always created, even when neither sorting module is present, which
	// keeps actionIDCodeScanned's guarded use of it valid.
	txtSortingSystem = new JSortInfo();
	txtSortingSystem.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    	// The variable charges button exists only with the module; it starts disabled until a scan
    	// finds a customer with non-zero variable services.
    	if(hasVariableServices)
    	{
    		 // VARIABLE SERVICES
        	btnVariableCharges = new JScanButton(
        			KeyEvent.VK_F12, res.getString("btnVariableCharges"),
                new VariableChargesAction(this));
        	btnVariableCharges.setEnabled(false);
    	}
        // interactieve info zetten in GuaranteedMinDelivery-object
        guaranteedMinDelPanel.initialize();
    }

    /**
     * Lays out the detail grid row by row with lineNo as the row counter. Columns 1 to 4 hold item
     * and customer details, 5 to 7 the counters and history, and 8 the sorting field.
     */
    private void jbInit()
    {
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

        // Every row is placed by lineNo, so inserting a row means adding one more increment and
        // shifting nothing by hand.
        int lineNo = 1;
        gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 4, 1,
                                        GridBagConstraints.HORIZONTAL);
        gridBagPanel.addFilledComponent(titleGroup[1], lineNo, 5, 3, 1,
                                        GridBagConstraints.HORIZONTAL);
        // The sorting heading and field appear only with a sorting module; otherwise column 8
        // stays empty.
        if (hasSortingSupport || hasGarmentBatchSort)
        {
        gridBagPanel.addFilledComponent(titleGroup[4], lineNo, 8, 1, 1,
                                        GridBagConstraints.HORIZONTAL);
        }

        ++lineNo;
        // With the processing business unit feature, washes sit on this extra row; otherwise the
        // block at the customer row places them, so they are added exactly once either way.
        if (hasInternalcalcAndOverallUnique())
        {
        gridBagPanel.addComponent(lblProcessingBU, lineNo, 1);
        txtProcessingBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        gridBagPanel.addFilledComponent(txtProcessingBU, lineNo, 2, 2, 1,
                                        GridBagConstraints.HORIZONTAL);
        gridBagPanel.addFilledComponent(lblWashes, lineNo, 5, 1, 1,
                                        GridBagConstraints.BOTH);
        gridBagPanel.addFilledComponent(txtWashes, lineNo, 6, 1, 1,
                                        GridBagConstraints.BOTH);
        }

        ++lineNo;
    	gridBagPanel.addComponent(lblCustomer, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);

        if (!hasInternalcalcAndOverallUnique())
        {
            gridBagPanel.addFilledComponent(lblWashes, lineNo, 5, 1, 1,
                                            GridBagConstraints.BOTH);
            gridBagPanel.addFilledComponent(txtWashes, lineNo, 6, 1, 1,
                                            GridBagConstraints.BOTH);
        }

        // The sorting field spans four rows in column 8, next to the customer, delivery point,
        // department and consumption point rows.
        if (hasSortingSupport  || hasGarmentBatchSort)
        {
	    	gridBagPanel.addFilledComponent(txtSortingSystem, lineNo, 8, 1, 4,
                                            GridBagConstraints.BOTH);
		}

        ++lineNo;
    	gridBagPanel.addComponent(lblDeliveryPoint, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtDeliveryPoint, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);
    	gridBagPanel.addFilledComponent(lblRepairs, lineNo, 5, 1, 1,
                                        GridBagConstraints.BOTH);
    	gridBagPanel.addFilledComponent(txtRepairs, lineNo, 6, 1, 1,
                                        GridBagConstraints.BOTH);

        ++lineNo;
    	gridBagPanel.addComponent(lblDepartment, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtDepartment, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);
    	gridBagPanel.addFilledComponent(lblInUse, lineNo, 5, 1, 1,
                                        GridBagConstraints.BOTH);
    	gridBagPanel.addComponent(txtInUse, lineNo, 6);
        gridBagPanel.addComponent(lblWeeks, lineNo, 7);

    	++lineNo;
    	gridBagPanel.addComponent(lblConsumptionPoint, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtConsumptionPoint, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);
    	gridBagPanel.addFilledComponent(titleGroup[3], lineNo, 5, 4, 1,
                                        GridBagConstraints.HORIZONTAL);

        ++lineNo;
    	gridBagPanel.addComponent(lblWearer, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtWearer, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);
    	gridBagPanel.addComponent(lblDayTotal, lineNo, 5);
    	gridBagPanel.addComponent(txtDayTotal, lineNo, 6);

        ++lineNo;
    	gridBagPanel.addFilledComponent(titleGroup[2], lineNo, 1, 4, 1,
                                        GridBagConstraints.HORIZONTAL);
        // The history table starts at column 5 and spans four columns and six rows, taking the
        // place of the counters from this row down.
        gridBagPanel.addComponent(scanHistoryTable, lineNo, 5, 4, 6, 11, 2, 0.0, 0.0);

        ++lineNo;
    	gridBagPanel.addComponent(lblProduct, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1,
                                        GridBagConstraints.HORIZONTAL);

        ++lineNo;
    	gridBagPanel.addComponent(lblProductSizeFinishingMethod, lineNo, 1);
    	gridBagPanel.addFilledComponent(txtProductSize, lineNo, 2, 1, 1,
                                        GridBagConstraints.HORIZONTAL);
    	gridBagPanel.addFilledComponent(txtFinishingMethod, lineNo, 3, 2, 1,
                                        GridBagConstraints.HORIZONTAL);

        ++lineNo;
    	gridBagPanel.addFilledComponent(titleGroup[5], lineNo, 1, 5, 1,
                                        GridBagConstraints.HORIZONTAL);

        ++lineNo;
    	// Only txtLastStay gets horizontal weight 1.0 on this row, so it absorbs any extra width.
    	gridBagPanel.addComponent(lblLastStay, lineNo, 1, 1, 1, 11, 2, 0.0, 0.0);
    	gridBagPanel.addComponent(txtLastStay, lineNo, 2, 1, 1, 11, 2, 1.0, 0.0);
    	gridBagPanel.addComponent(lblEndOfContract, lineNo, 3, 1, 1);
    	gridBagPanel.addComponent(txtEndOfContract, lineNo, 4, 1, 1);

    	++lineNo;
    	gridBagPanel.addComponent(lblInsurance, lineNo, 1);
    	gridBagPanel.addComponent(txtInsurance, lineNo, 2, 1, 1, 11, 2, 0.0, 0.0);

    	++lineNo;
    	// The button row is counted even without variable services, leaving an empty row in that
    	// case.
    	if(hasVariableServices)
	    	gridBagPanel.addComponent(btnVariableCharges, lineNo, 1, 2, 1, 11, 2, 2.0, 1.0);

        ++lineNo;
        // The quality test panel is always added below, but it stays empty when the flag is off.
        ABSGridBagPanel qualityTestPanel = new ABSGridBagPanel();

        if (useProductQualityTest)
        {
            qualityTestPanel.addComponent(btnPrevious, 1, 1, 1, 1);
            qualityTestPanel.addFilledComponent(txtQualityTestType, 1, 2, 2, 1,
                                                GridBagConstraints.HORIZONTAL);
            qualityTestPanel.addFilledComponent(btnNext, 1, 4, 1, 1,
                                                GridBagConstraints.HORIZONTAL);
        }

        // Everything goes into an inner panel placed at the north of the content panel, so the
        // form keeps its preferred height instead of stretching.
        contentPanel.setLayout(new BorderLayout());

        final JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BorderLayout());

        // The ID code panel's background is saved before the guaranteed minimum delivery panel
        // builds its widgets with that colour.
        savColor = IDCodePanel.getBackground();
        
        // Initialize widgets van het guaranteedMinDel-panel
        guaranteedMinDelPanel.jbInit(savColor);

        // Order of adds: the grid goes north and the quality test panel south, with whatever the
        // guaranteed minimum delivery panel places in between.
        innerPanel.add(gridBagPanel, BorderLayout.NORTH);
        
        // interactief gedeelte voor guaranteedMinDel toevoegen
        guaranteedMinDelPanel.addToPanel(innerPanel);

        innerPanel.add(qualityTestPanel, BorderLayout.SOUTH);
        contentPanel.add(innerPanel, BorderLayout.NORTH);
    }

    /**
     * Closes the return-to-stock panel and dialogs this form opened and the history table before
     * the base cleanup runs; returns the base result.
     */
    public boolean actionDestroy()
    {
        if (jReturnToStock != null)
            jReturnToStock.actionDestroy();
        if (returnToStockDialog != null)
        {
            returnToStockDialog.dispose();
            returnToStockDialog = null;
        }
        if (dialogGenerateWorkOrder != null) {
            dialogGenerateWorkOrder.dispose();
        }

        // txtCustomer always exists after initialize, so it needs no null check, unlike the lazily
        // created dialogs above.
        txtCustomer.disposeInstructionsScreen();

        if (scanHistoryTable != null)
            scanHistoryTable.actionDestroy();

        return super.actionDestroy();
    }

    /**
     * Opens a replacement work order dialog for the current item. Relies on scanEnd enabling
     * replace only for non-pool items with a customer, since the item is cast to
     * UniqueItemNonPool.
     */
    public void actionReplace()
    {
        try
        {
            // Disabling first keeps repeated presses from opening several dialogs; scanEnd turns
            // the button back on after the next scan.
            btnReplace.setEnabled(false);
            UniqueItem uniqueItem =
                ProxyAppServer.getInstance().getScanMgr().
                getUniqueItem(uniqueItemScanInfo.getId());
            Customer customer = uniqueItem.getCustomer();
            // The wearer comes through the item's wearer employment; a pool item would fail this
            // cast and end in the outer handler.
            Wearer wearer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer();

            try
            {
                // Only one replacement dialog is kept, so any earlier one is disposed before a new
                // one is built.
                if (dialogGenerateWorkOrder != null) {
                    dialogGenerateWorkOrder.dispose();
                }

                // Passes the item's wearer inventory as a one-element list, or null when the item
                // has none.
                ArrayList inventories = null;
                if (((UniqueItemNonPool)uniqueItem).getWearerInventory() != null)
                {
                    inventories = new ArrayList();
                    inventories.add(((UniqueItemNonPool)uniqueItem).getWearerInventory());
                }

                boolean generateFreeInventory = false;
                boolean allowFreeInventory    = false;
                boolean allowFreeInventorySetting = false;
                int allowReplaceFreeInventorySetting = 0;
                boolean allowDefaultAllowReplaceFreeInventorySetting = false;

                // A missing setting, or a value that is not a Boolean, lands in the catch and
                // counts as false.
                try
                {
                    allowFreeInventorySetting = ((Boolean)ProxyAppServer.getInstance().
                    getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(),
                                "ALLOWFREEINVENTORY")).booleanValue();
                }
                catch (Exception ex)
                {
                    allowFreeInventorySetting = false;
                }

                // If the value cannot be read as an Integer, it becomes 0, which keeps free
                // inventory off whatever the default flag says.
                try
                {
                    allowReplaceFreeInventorySetting = ((Integer)ProxyAppServer.getInstance().
                    getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(),
                                    "ALLOWREPLACEFREEINVENTORY")).intValue();

                    allowDefaultAllowReplaceFreeInventorySetting = ProxyAppServer.getInstance().
                    isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");
                }
                catch (Exception ex)
                {
                    allowReplaceFreeInventorySetting = 0;
                    allowDefaultAllowReplaceFreeInventorySetting = true;
                }

                // Free inventory is allowed only when ALLOWFREEINVENTORY is true, the item is a
                // free extra garment and ALLOWREPLACEFREEINVENTORY is 1. In that case generation
                // is preselected only when isSettingUsedAsDefault reports true for that setting;
                // with all conditions met but the default check false, allowFreeInventory is true
                // and generateFreeInventory false.
                if (allowFreeInventorySetting &&
                        ((UniqueItemNonPool)uniqueItem).isFreeExtraGarment() &&
                        allowReplaceFreeInventorySetting == 1)
                {
                    allowFreeInventory = true;
                    if (allowDefaultAllowReplaceFreeInventorySetting)
                    {
                        generateFreeInventory = true;
                    }
                    else
                    {
                        generateFreeInventory = false;
                    }
                }

                dialogGenerateWorkOrder = new GenerateWorkOrderForm(
                    MainFrame.getInstance(),
                    null, null, true, generateFreeInventory,
                    allowFreeInventory, false, false, null, inventories, false, null, false, null,
                    true,
                    false,
                    true,
                    true
                    );

                // With the processing business unit feature, the dialog is tied to the item's own
                // business unit when the item has one.
                if (hasInternalcalcAndOverallUnique() && uniqueItem.getBusinessUnit() != null)
                {
                	dialogGenerateWorkOrder.setBusinessUnitID(uniqueItem.getBusinessUnit().getID());
                }

                // This form is handed to the dialog together with the item, customer and wearer
                // for the replacement renewal.
                dialogGenerateWorkOrder.setReplacementRenewal(this, uniqueItem,
                    customer, wearer);
            	// set deliver before date attribute
                dialogGenerateWorkOrder.setAttributesForRequestedDate(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
            }
            catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Builds a single replacement renewal for one non-pool item from its wearer employment,
     * product, size and finishing method, then sends it to the server on a ReplaceThread. The
     * thread's constructor shows the progress dialog before start() runs the request.
     */
    public void startReplace(UniqueItem uniqueItem, String customerReference,
        Date orderedDate, Date requestedDate,
        ReasonCode reasonCode, int deliverFrom,
        boolean customerOwned, boolean customerRelated, int activateFlag,
        boolean printWorkOrders, String remark, long stockroomID,
        boolean isExpressOrder, long priorityID,
        long workOrderReferenceNumberID)
    {
        try
        {
            ArrayList selections = new ArrayList();
            UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
            ReplacementRenewal rr = new ReplacementRenewal();
            rr.setWearerEmployment(uinp.getWearerEmployment());

            rr.setEmploymentNr(uinp.getWearerEmployment().getSequenceNumber());
            rr.setProduct(uinp.getProduct());
            rr.setSize(uinp.getSizeDefinition());
            rr.setFinishingMethod(uinp.getFinishingMethod());
            rr.setStartDate(orderedDate);
            // -1 stands for no wearer inventory when the item has none.
            rr.setWearerInventoryId((uinp.getWearerInventory() != null) ? uinp.getWearerInventory().getID() : -1);
            rr.addUniqueID(uinp.getID());
            selections.add(rr);
    		// The customer ID comes from the item itself and the test flag is false, so this is a
    		// real replacement run, not a trial.
    		new ReplaceThread(
                selections, uinp.getCustomer().getID(), false, customerReference,
                orderedDate, requestedDate, reasonCode, deliverFrom,
                customerOwned, customerRelated, activateFlag, printWorkOrders,
                remark, stockroomID,  isExpressOrder,
                priorityID, workOrderReferenceNumberID, uniqueItem.getBusinessUnit()).start();
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Opens a flag pane for the current item preloaded with the rewash flag looked up by its
     * automatic flag ID. It asks for confirmation first when the item's last stay already reads
     * rewash.
     */
    private class RewashAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            // Compared ignoring case; choosing No in the warning stops the action before any flag
            // lookup.
            if ("rewash".equalsIgnoreCase(uniqueItemScanInfo.getStayDescription()))
            {
                if(!showConfirmDialog(res.getString("msgAlreadyRewash"),
                    res.getString("titleWarning"),JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
                {
                    return;
                }
            }
            ArrayList flagList = new ArrayList();

            Flag flag = null;
            try
            {
                // If the lookup fails or returns null, the flag pane still opens, only with an
                // empty flag list.
                flag = ProxyAppServer.getInstance().getGarmentMgr().
                    getFlagForAutomaticFlagID(19);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handle(ex);
            }

            if (flag != null)
            {
                flagList.add(flag);
            }

            JFlagPane flagPane = new JFlagPane(parentFrame, flagList, false);
            flagPane.setLocationRelativeTo(parentFrame);
            flagPane.showSelectFlags(uniqueItemScanInfo.getId());
        }
    }

    /**
     * Loads the full item and shows it in the shared take-out-of-circulation dialog with the rag
     * option selected. The wait cursor set at the start is restored on every exit path.
     */
    private class RagAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            // Set Wait Cursor
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // Records whether the dialog was created during this call, so it is centred on the
            // parent only the first time it appears.
            boolean firstTime = false;
            // load returns null after a failed lookup; the cursor is then restored.
            final UniqueItem uniqueItem = (UniqueItem) load(uniqueItemScanInfo.getId());
            if (uniqueItem == null) {
                setCursor(Cursor.getDefaultCursor());
                return;
            }
            // The dialog is built once and reused; its setVisible override runs when the dialog is
            // hidden.
            if (returnToStockDialog == null)
            {
                returnToStockDialog = new JDialog(getParentFrame(),
                    res.getString("titleTakeItemsOutOfCirculation"), false)
                {
                    // When the dialog is hidden, its panel's COM ports are closed and this form's
                    // are opened again, so scanning returns to the checkpoint form.
                    public void setVisible(boolean visible)
                    {
                        super.setVisible(visible);
                        if (false == visible) {
                            try {
                                jReturnToStock.closeCOMPorts();
                                openComports();
                            }
                            catch (Exception ex) {
                                ExceptionHandler.handle(ex);
                            }
                        }
                    }
                };
                // The dialog is non-modal, so this method carries on after setVisible(true)
                // instead of waiting for the dialog to close.
                jReturnToStock = new JReturnToStock(null, returnToStockDialog);
                returnToStockDialog.getContentPane().setLayout(new BorderLayout());
                returnToStockDialog.getContentPane().add(jReturnToStock, BorderLayout.CENTER);
                firstTime = true;
            }
            // If the panel rejects the item, the dialog is not shown; the cursor is restored and
            // this form's ports are opened again.
            boolean ok = jReturnToStock.setUniqueItemFromMaintainUnique(uniqueItem, uniqueItem.getPrimaryID());
            if (false == ok) {
                try {
                    setCursor(Cursor.getDefaultCursor());
                    openComports();
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
                }
                return;
            }

            // Selects the rag choice before the dialog is packed and shown.
            jReturnToStock.selectRagAndEnableRagOption();
            returnToStockDialog.pack();

            if (firstTime)
            {
                returnToStockDialog.setLocationRelativeTo(getParentFrame());
            }

            returnToStockDialog.setVisible(true);
            // the response to the scan must come in the dialog instead of the scanpane
            jReturnToStock.setScanParentPanel(CheckPointScanForm.this);
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Fetches the full unique item by ID from the scan manager; any failure is reported and null
     * is returned, which RagAction checks for.
     */
    public PersistentObject load(long id)
    {
        PersistentObject po = null;

        try
        {
            po = (PersistentObject) ProxyAppServer.getInstance().
                getScanMgr().getUniqueItem(id);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }

        return po;
    }

    /**
     * Read-only table of the current item's scan history, with two fixed columns and no sorting or
     * editing.
     */
    private class ScanHistoryTablePanel extends JABSTablePanel
    {
        ScanHistoryTablePanel()
        {
            super(true, 0);

            setTitle(res.getString("lblScanHistory"));
            table.setSortingAllowed(false);
            table.setEditingAllowed(false);
            setPreferredSize(new Dimension(350, 130));
        }

        /**
         * Column 0 is 100 pixels wide and column 1 is 150, matching the timestamp and transaction
         * type columns of the model.
         */
        protected TableColumnModel initTableColumnModel()
        {
            TableColumnModel tcm = new DefaultTableColumnModel();

            tcm.addColumn(new TableColumn(0, 100));
            tcm.addColumn(new TableColumn(1, 150));

            return tcm;
        }

        /**
         * Also stores the model in the outer field, so the form keeps a reference to the model the
         * panel uses.
         */
        protected IABSTableModel initTableModel()
        {
           scanHistoryTableModel = new ScanHistoryTableModel();

            return scanHistoryTableModel;
        }

        /**
         * Returns null when no item is loaded, which is the case scanEnd hits when it repopulates
         * without a scanned item.
         */
        public Collection getCollection(SelectionCriteria conditions) throws
            Exception
        {
            if (uniqueItemScanInfo != null)
            {
                return ProxyAppServer.getInstance().getScanMgr().
                    getScanHistory(uniqueItemScanInfo.getId(), 5);
            }
            else
            {
                return null;
            }
        }

        public void deleteRecord(long id) throws Exception
        {
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception
        {
            return null;
        }

    }

    /**
     * Each row object is a list whose first element is the timestamp and whose second is the
     * transaction type; all cells are read-only.
     */
    private class ScanHistoryTableModel extends ABSPOTableModel
    {
        public Object getValueAt(int row, int col)
        {
            // Rows are cast to ArrayList without checks, so the history call must return lists
            // with at least two elements.
            ArrayList value = (ArrayList) getObjectAt(row);

            switch (col)
            {
                case 0:
                    return value.get(0);
                case 1:
                    return value.get(1);
                default:
                    return null;
            }
        }

        public void setValueAt(Object value, int row, int col)
        {
            // Read-only
        }

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0:
                    return res.getString("colTimestamp");
                case 1:
                    return res.getString("colTransactionType");
                default:
                    return "";
            }
        }

        /**
         * The first column reports java.sql.Date as its class, which decides how the table renders
         * the timestamp.
         */
        public Class getColumnClass(int col)
        {
            switch (col)
            {
                case 0:
                    return java.sql.Date.class;
                case 1:
                    return String.class;
                default:
                    return String.class;
            }
        }

        public String getColumnProperty(int col)
        {
            switch (col)
            {
                case 0:
                    return null;
                case 1:
                    return null;
                default:
                    return null;
            }
        }

        public void updateObject(int row, Object obj)
        {
        }

    }

    /**
     * Moves through the quality test list by step, -1 for Previous or +1 for Next. It updates
     * index and the enabled state of both buttons, then shows and selects the type at index.
     */
    protected class SelectQualityTestTypeAction extends AbstractAction
    {
        private int step;

        private SelectQualityTestTypeAction(int step)
        {
            this.step = step;
        }

        /**
         * Does nothing unless test mode is on and at least one quality test list was loaded.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (buttonTestOn && (qualityTestTypes != null || qualityTestTypesPerBU != null))
            {
                String description = null;
                int idx = index + step;

                // Landing exactly on 0 is stored here, because the first-edge branch below does
                // not update index.
                if(idx==0)
                {
                	index = 0;
                }
                // Worked example with 3 types: from index 0, Next gives idx 1, the middle branch
                // runs and index becomes 1 with both buttons on. Next again gives idx 2; since 2 +
                // 1 reaches 3, Next is disabled and index becomes 2. Previous at index 0 gives idx
                // -1, which disables Previous and leaves index at 0.
                if ((idx - 1) < 0)
                {
                    btnPrevious.setEnabled(false);

                    if(noOfQualityTests >= 2)
                    {
                        btnNext.setEnabled(true);
                    }
                }
                else if ((idx + 1) >= noOfQualityTests)
                {
                    btnNext.setEnabled(false);
                    if ((idx + 1) == noOfQualityTests)
                    {
                        index = idx;
                    }

                    if(noOfQualityTests >= 2)
                    {
                        btnPrevious.setEnabled(true);
                    }
                }
                else
                {
                    btnPrevious.setEnabled(true);
                    btnNext.setEnabled(true);
                    index = idx;
                }


                // The per-unit list takes priority when it has rows; otherwise the list of all
                // active types is used, matching how the constructor chose noOfQualityTests.
                if(qualityTestTypesPerBU.size() > 0)
                {
                	if(((QualityTestTypePerBU)qualityTestTypesPerBU.get(index)).
                	      getQualityTestType().
                	      getDescription(ABSSettings.getCurrentLanguage()) != null)
                	{
                		description = ((QualityTestTypePerBU)qualityTestTypesPerBU.get(index)).getQualityTestType().
                	       	getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                	}
                	else
                	{
                		description = "";
                	}

                 // Shown as code, a dash and the description in the current language; an empty
                 // description is used when none exists for that language.
                 txtQualityTestType.setText(((QualityTestTypePerBU)qualityTestTypesPerBU.get(index)).getQualityTestType().getCode() + " - " +
                                                description);
                 setQualityTestType_ID(((QualityTestTypePerBU)qualityTestTypesPerBU.get(index)).getQualityTestType().getID());

                }
                else if (qualityTestTypes.size()>0)
                {
                	if(((QualityTestType)qualityTestTypes.get(index)).
                	      getDescription(ABSSettings.getCurrentLanguage()) != null)
                	{
                		description = ((QualityTestType)qualityTestTypes.get(index)).
                	       	getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                	}
                	else
                	{
                		description = "";
                	}

                txtQualityTestType.setText(((QualityTestType)qualityTestTypes.get(index)).getCode() + " - " +
                                                description);
                setQualityTestType_ID(((QualityTestType)qualityTestTypes.get(index)).getID());
                }
            }
        }
    }

    /**
     * Switches quality test mode on or off. Switching on shows the default type and finds its
     * position in the list so Previous and Next start from there; switching off clears the
     * selection.
     */
    protected class SetQualityTestTypeAction extends AbstractAction
    {
        private SetQualityTestTypeAction()
        {
        }

        public void actionPerformed(ActionEvent e)
        {
            // Turning on enables both arrows first; the fallback branch below disables Previous
            // again because it starts at the first entry.
            if (buttonTestOn == false)
            {
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(true);

                String description = null;

                // A configured default type is shown as is; without one, the first entry of the
                // all-types list becomes the default.
                if (defaultQualityTestType != null)
                {
					if(defaultQualityTestType.getDescription(ABSSettings.getCurrentLanguage()) != null)
						description = defaultQualityTestType.getDescription(ABSSettings.getCurrentLanguage()).
							getDescription();
					else
						description = "";

					txtQualityTestType.setText(defaultQualityTestType.getCode() + " - " + description);
					setQualityTestType_ID(defaultQualityTestType.getID());
                }
                else
                if (qualityTestTypes != null)
				{
					// This assignment lets the index search below find position 0 for the first
					// entry.
					defaultQualityTestType = (QualityTestType) qualityTestTypes.get(0);
					btnPrevious.setEnabled(false);

					if (((QualityTestType) qualityTestTypes.get(0)).getDescription(ABSSettings.
	                         getCurrentLanguage()) != null)
					{
					description = ((QualityTestType) qualityTestTypes.get(0)).
						getDescription(ABSSettings.getCurrentLanguage()).getDescription();
					}
					else
					  description = "";

					txtQualityTestType.setText(((QualityTestType) qualityTestTypes.get(0)).getCode() + " - " + description);
					setQualityTestType_ID( ( (QualityTestType) qualityTestTypes.get(0)).getID());
				}


                // Finds the default's position with compareTo returning 0; if no entry matches,
                // index keeps its previous value.
                if (qualityTestTypes != null)
                {
                	Iterator it = qualityTestTypes.iterator();
                	QualityTestType qtt;

                	while (it.hasNext())
                	{
                		qtt = (QualityTestType)it.next();

                		if (qtt.compareTo(defaultQualityTestType)==0)
                		{
                			index = qualityTestTypes.indexOf(qtt);
                			break;
                		}
                	}
                }
                else if (qualityTestTypesPerBU != null)
                {
                	Iterator it =  qualityTestTypesPerBU.iterator();
                	QualityTestTypePerBU qtt;

                	while (it.hasNext())
                	{
                		qtt = (QualityTestTypePerBU)it.next();

                		if (qtt.compareTo(defaultQualityTestType)==0)
                		{
                			index = qualityTestTypesPerBU.indexOf(qtt);
                			break;
                		}
                	}
                }

				// The icon now shows Off, since a second press turns test mode off.
				buttonTestOn = true;
                btnTest.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Off.gif"));
            }
            else
            {
            	// Resetting the type ID to -1 clears the selected quality test along with the
            	// displayed text.
            	buttonTestOn = false;
                btnTest.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/On.gif"));
                txtQualityTestType.setText("");
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
                setQualityTestType_ID(-1);
            }
        }
    }





    /**
     * Runs one replacement renewal request on its own thread and reports progress through a
     * JGenerationProgress dialog. Inside this class, res refers to the replacement renewal bundle,
     * not the form's.
     */
    private class ReplaceThread
        extends Thread implements ABSProcessListener
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle(
            "ReplacementRenewal_Res");
        ArrayList selections;
        long customerID;
        boolean test;
        String customerReference, remark;
        Date orderedDate, requestedDate;
        ReasonCode reasonCode;
        int deliverFrom;
        boolean customerOwned, customerRelated;
        int activateFlag;
        boolean printWorkOrders;
        long stockroomID;
        boolean isExpressOrder;
        ArrayList workorders;
        JGenerationProgress progressDlg;
        long priorityID;
        private long workOrderReferenceNumberID;
        private BusinessUnit businessUnit;

        /**
         * Stores every request argument for run(), then shows the progress dialog and starts a
         * callback thread on a callback object named by this thread's hash code; the dialog must
         * exist before run() reads its callback object.
         */
        ReplaceThread(ArrayList selections, long customerID, boolean test,
                      String customerReference,
                      Date orderedDate, Date requestedDate, ReasonCode reasonCode,
                      int deliverFrom, boolean customerOwned,
                      boolean customerRelated, int activateFlag,
                      boolean printWorkOrders, String remark, long stockroomID,
                      boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID, BusinessUnit businessUnit) throws
            RemoteException
        {
            // Marked daemon, so a request still running does not keep the JVM alive on exit.
            setDaemon(true);
            this.selections = selections;
            this.customerID = customerID;
            this.test = test;
            this.customerReference = customerReference;
            this.remark = remark;
            this.orderedDate = orderedDate;
            this.requestedDate = requestedDate;
            this.reasonCode = reasonCode;
            this.deliverFrom = deliverFrom;
            this.customerOwned = customerOwned;
            this.customerRelated = customerRelated;
            this.activateFlag = activateFlag;
            this.printWorkOrders = printWorkOrders;
            this.stockroomID = stockroomID;
            this.isExpressOrder = isExpressOrder;
            this.priorityID = priorityID;
            this.workOrderReferenceNumberID = workOrderReferenceNumberID;
            this.businessUnit = businessUnit;
            progressDlg = new JGenerationProgress(res.getString(
                "Replacement_Renewal1"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            // Registering as a process listener lets the dialog call processFinished when it sees
            // the work complete.
            progressDlg.addABSProcessListener(this);
            progressDlg.setCreateFinishedThread(true);
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg,
                callbackObj);
            callbackThread.start();
        }

        public void run()
        {
            try
            { // executing in a different thread than the dispatchthread, because it may take a while
                // The server receives the dialog's callback object so it can report progress, and
                // the trigger name "CheckPointScan"; the work orders it returns are kept for
                // printing.
                workorders = ProxyAppServer.getInstance().
                    getGarmentMgr().replacementRenewal(
                    progressDlg.getCallbackObject(), customerID, selections,
                    test,
                    customerReference, ABSUtil.fromDateToLong(orderedDate),
                    ABSUtil.fromDateToLong(requestedDate),
                    reasonCode, deliverFrom, customerOwned, customerRelated,
                    activateFlag, remark,
                    false, "CheckPointScan", stockroomID,
                    isExpressOrder, priorityID,
                    workOrderReferenceNumberID, businessUnit);
            }
            catch (Exception ex)
            {
                // On failure the progress dialog is disposed before the error dialog is shown.
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex,
                    res.getString("Failed_to_make"));
            }
        }

        public void processStarted()
        {
            // niet gebruikt
        }

        /**
         * Prints the work orders returned by run() only when the replacement was requested with
         * printing.
         */
        public void processFinished()
        {
            if (printWorkOrders)
                GenerateWorkOrderForm.printWorkOrders(workorders);
        }
    }
    
    /**
     * Clears the panel through the base method while keeping the day total, which is a running
     * count rather than item data, and resets the customer-owned badge colour.
     */
    protected void clearAllFields(JPanel panel)
    {
        String dayTotal = txtDayTotal.getText();
        super.clearAllFields(panel);
        txtDayTotal.setText(dayTotal);

        txtCustomerOwned.setBackground(defaultBkColor);
    }

    // indien een ragged item binnen komt (via closecompPort)
	// moet een re-scan uitgevoerd worden
	public void itemRagged(UniqueItem raggedItem)
	{
	    // Re-runs the scan only when the ragged item's primary ID matches the previously scanned
	    // code, ignoring case, so the form refreshes the item that was just taken out of
	    // circulation; other items and null are ignored.
	    if (null != raggedItem &&
            raggedItem.getPrimaryID().equalsIgnoreCase(prevIDCode))
    		this.scanPerformed(new ScanEvent(
	    		raggedItem.getPrimaryID(),
    		    true, ""));
	}
}
