package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDDeliveryHistory pdDeliveryHistory;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDProduct pdProduct;
    private transient IPDCustomer pdCustomer;
    private transient IPDDepartment pdDepartment;
    private transient IPDDistributionPoint pdDistributionPoint;


	/**
	 * Builds unsaved delivery variations for one distribution point. Each qualifying standard line
	 * gets the history average of its product, size and finishing method, taken over the number of
	 * deliveries in the DELIVERIESFORAVGDELVAR setting. The caller gets the list back; nothing is
	 * stored here. It returns an empty list when there are no lines, and null after any error,
	 * which is reported through the progress listener.
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, long distributionPointID, long ldestinationDate, ReasonCode reasonCode, String reference,
                                             long customerID) throws ServerArchipelException {
        final java.sql.Date destinationDate = ABSUtil.fromLongToDate(ldestinationDate);
        int plpcToBeSkipped = 0;
        Customer customer = null;
        // A reason code whose inventory trigger is 9 asks the line query to skip with flag 1; any
        // other or missing reason code passes 0.
        if (reasonCode != null && reasonCode.getInventoryTrigger() == 9) {
            plpcToBeSkipped = 1;
        }
        ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

        try {
            proxyPL.startProcess();
            // The customer is loaded only for a positive id; without it only the reason code can
            // exclude the scrutiny check.
            if (customerID > 0) {
                customer = new Customer(customerID);
                pdCustomer.loadInfo(customer);
            }

            ArrayList<StandardDeliveryLine> lines = pdStandardDeliveryLine.getLinesForAddAverageOrders(destinationDate, distributionPointID, plpcToBeSkipped);

            if (lines != null && lines.size() > 0) {
                proxyPL.setNoOfUnitsBar(lines.size());
                int amount = 0;
                for (StandardDeliveryLine line : lines) {
                    amount = pdDeliveryHistory.getAverageAmount(distributionPointID,
                                                                line.getProductListPerDistrPoint().getProduct()
                                                                    .getID(),
                                                                line.getProductListPerDistrPoint().getSizeDefinition()
                                                                    .getID(),
                                                                line.getProductListPerDistrPoint()
                                                                    .getFinishingMethod().getID(),
                                                                AppServer.getIntSettingValue("DELIVERIESFORAVGDELVAR"));
                    // Products whose average is 0 or less get no variation, but they still advance
                    // the progress bar.
                    if (amount > 0) {
                        DeliveryVariations dv = new DeliveryVariations(0);
                        dv.setDistributionPoint(new DistributionPoint(distributionPointID));
                        dv.setProduct(line.getProductListPerDistrPoint().getProduct());
                        // A new ProductSize holding only the id and code is used, so the variation
                        // does not share the size object of the standard line.
                        dv.setSizeDefinition(new ProductSize(line.getProductListPerDistrPoint().getSizeDefinition().getID()));
                        dv.getSizeDefinition().setCode(line.getProductListPerDistrPoint().getSizeDefinition().getCode());
                        dv.setFinishingMethod(line.getProductListPerDistrPoint().getFinishingMethod());
                        dv.setDeliveryDate(destinationDate);
                        dv.setPackingNote(null);
                        dv.setCauseNote(null);
                        dv.setOrigin(3);
                        dv.setAmount(amount);
                        dv.setFixedAmount(true);
                        dv.setReference(reference);
                        dv.setReasonCode(reasonCode);
                        dv.setAdjustmentReason(null);
                        dv.setUpdateRentQty(false);
                        dv.setEndDate(null);
                        dv.setSystemUserID(getSession().getSysUserProfile().getID());
                        dv.setTimestamp(new Timestamp(System.currentTimeMillis()));

                        // Without the scrutiny module no check is done; with it,
                        // the reason code or the customer can skip the check.
                        if (!AppServer.getInstance().hasModule("SCRUTINY")) {
                        	dv.setScrutinyStatus(0);
                        } else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
                            dv.setScrutinyStatus(10);
                        } else {
                        	dv.setScrutinyStatus(11);
                        }
                        result.add(dv);
                    }
                    // This calls progress directly, not proxyPL, so a null progress object here
                    // ends up in the catch block and the method returns null.
                    progress.incrementBar();
                }
            } else {
                return result;
            }
        } catch (Exception e) {
            result = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }

        return result;
    }

    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate, long ltoDeliveryDate,
                                          long lfromCreationDate, long ltoCreationDate, long minCustomerNo,
                                          long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
                                          long minDistributionPointNo, long maxDistributionPointNo, int status,
                                          int quantity, int type, boolean origin1, boolean origin2, boolean origin3,
                                          boolean origin4, boolean origin5, boolean origin6, boolean origin7,
                                          boolean origin8, boolean origin9, boolean origin10, int action,
                                          boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer,
                                          boolean excludeRental) throws ServerArchipelException {
        long nrRecords = 0;
        final java.sql.Date fromDeliveryDate = ABSUtil.fromLongToDate(lfromDeliveryDate);
        final java.sql.Date toDeliveryDate = ABSUtil.fromLongToDate(ltoDeliveryDate);
        final java.sql.Date fromCreationDate = ABSUtil.fromLongToDate(lfromCreationDate);
        final java.sql.Date toCreationDate = ABSUtil.fromLongToDate(ltoCreationDate);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,
                                                                                                      "CleanUpDeliveryVariations",
                                                                                                      "CleanUpDeliveryVariations",
                                                                                                      getSession(),
                                                                                                      true);

        try {
            proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));
            proxyPL.setMessage(" ");
            if (onlyCurrentBUForDataHistory) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
            }
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString() + " " + getResourceBundle().getString("proxyPL_Message5") + " "
                    + toDeliveryDate.toString());
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString() + " " + getResourceBundle().getString("proxyPL_Message5") + " "
                    + toCreationDate.toString());
            // A bound of -1 means no bound. It is shown as 0 or 999999999 for customers and 0 or
            // 999999 for distribution points, but the raw -1 is what goes to the query.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " " + (minCustomerNo == -1 ? 0 : minCustomerNo) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + (maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
                    + (onlyCurrentBUForCustomer ? " " + getResourceBundle().getString("proxyPL_Message155") : ""));
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + minDepartmentCode + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + maxDepartmentCode);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " " + (minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + (maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));

            switch (status) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
                // Each status, quantity and type value is echoed here as a log line, and the same
                // values are passed unchanged to getCleanUpCollection, so a new case needs both a
                // message key and matching selection logic.
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
            }

            switch (quantity) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
            }

            switch (type) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
                    + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
                    + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "") + " "
                    + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "") + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
                    + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " " + (origin6 ? getResourceBundle().getString("electronic_order") : "")
                    + (origin7 ? getResourceBundle().getString("replacement") : "") + " " + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
                    + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " " + (origin10 ? getResourceBundle().getString("lblRejected") : ""));

            // This builds a separator line of 110 dashes, used above and below the report rows.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 110) {
                ABSUtil.concatenateStringsToStringBuilder(result, "-");
            }
            String line = result.toString();

            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
            proxyPL.setMessage(line);

            final ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(fromDeliveryDate, toDeliveryDate,
                                                                               fromCreationDate, toCreationDate,
                                                                               minCustomerNo, maxCustomerNo,
                                                                               minDepartmentCode, maxDepartmentCode,
                                                                               minDistributionPointNo,
                                                                               maxDistributionPointNo, status,
                                                                               quantity, type, origin1, origin2,
                                                                               origin3, origin4, origin5, origin6,
                                                                               origin7, origin8, origin9, origin10,
                                                                               onlyCurrentBUForDataHistory,
                                                                               onlyCurrentBUForCustomer);
            if (listDV != null) {
                final Iterator it = listDV.iterator();
                while (it.hasNext()) {
                    DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                    pdDeliveryVariations.load(dv);
                    // When rental rows are excluded they are skipped before any logging, so they
                    // are not counted in nrRecords. They are still counted in the total of
                    // listDV.size() printed at the end.
                    if (excludeRental && dv.isUpdateRentQty()) {
                        continue;
                    }

                    pdDistributionPoint.loadInfo(dv.getDistributionPoint());
                    pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
                    pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
                    pdProduct.loadInfo(dv.getProduct());

                    String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());
                    // The customer number is padded to 9 characters and the distribution point
                    // number and amount to 6, so the lines of the report line up in columns.
                    // Longer values are not cut off.
                    while (customerNr.length() < 9) {
                        customerNr = " " + customerNr;
                    }
                    String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
                    while (dpNr.length() < 6) {
                        dpNr = " " + dpNr;
                    }
                    String amount = String.valueOf(dv.getAmount());
                    while (amount.length() < 6) {
                        amount = " " + amount;
                    }

                    // Action 1 keeps the row and marks it processed; every other action value
                    // deletes the row. The row is logged and counted in nrRecords either way.
                    if (action == 1) {
                        dv.setProcessed(true);
                        try {
                            pdDeliveryVariations.store(dv);
                        } catch (UniqueConstrainedException ex) {
                            // Setting processed to true can collide with an already processed row
                            // that has the same unique key. The amount of this row is then added
                            // onto that row (for example 5 + 3 gives 8). The row being processed
                            // is not changed or deleted in that case.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
                                    dv.getDistributionPoint().getID(),
                                    dv.getProduct().getID(),
                                    dv.getSizeDefinition().getID(),
                                    dv.getFinishingMethod().getID(),
                                    dv.getPackingNote() != null ? dv.getPackingNote().getID() : -1,
                                    dv.isProcessed(),
                                    dv.getDeliveryDate(),
                                    dv.getOrigin(),
                                    dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1,
                                    dv.isUpdateRentQty(),
                                    dv.getSoilCountSubType(),
                                    dv.getReference(),
                                    dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID(),
                                    dv.getID(),
                                    dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1,
                                    dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);
                            if (delVarTemp != null) {
                                delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            } else {
                            	//possible more DeliveryVariations with (almost) the same info exist
                                throw ex;
                            }
                        }
                    } else {
                        pdDeliveryVariations.remove(dv.getID());
                    }
                    nrRecords++;
                    proxyPL.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " " + ABSUtil.LeftPad(String.valueOf(customerNr), 12)
                            + "   " + ABSUtil.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) + "     "
                            + ABSUtil.LeftPad(String.valueOf(dpNr), 6) + "  " + ABSUtil.LeftPad(dv.getProduct().getCode(), 12) + "   "
                            + ABSUtil.LeftPad(String.valueOf(amount), 8));
                }
                proxyPL.setMessage(line);
                // This prints the number of ids returned by the query, not nrRecords, so rows
                // skipped as rental are included in it.
                proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37"));
            }

        } catch (ProcessCancelledException pce) {
            // On cancel, only nrRecords is reported, meaning the rows already stored or removed
            // before the cancel.
            proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));

        } finally {
            proxyPL.endProcess(getSession());
        }

    }

	/**
	 * The delivery service's work is committed first, so that the reload below reads the committed
	 * status. Status code 30 is expected. If another code is read, the note is reloaded once after
	 * one second. A status that is still different is only logged, and the method returns
	 * normally.
	 */
	public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
            throws ServerArchipelException {
        deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
        Transaction.commit();
        PackingNote pnProcessed = getPackingNote(pn.getID(), false, false, false);
        // A null status passes the check without a retry.
        if (pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")) {
            ExceptionHandlerServer.addToLog("packing note " + pnProcessed.getNoteNumber() + " has not a corect status " + pnProcessed.getStatus().getCode() + " delay and reload !!!");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            pnProcessed = getPackingNote(pn.getID(), false, false, false);

            if (pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")) {
                ExceptionHandlerServer.addToLog("packing note after second try still not ok !!! note = " + pnProcessed.getNoteNumber() + " status "
                        + pnProcessed.getStatus().getCode());
            }
        }
    }

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints,
                                               long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL,
                                               HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID)
            throws ServerArchipelException {
        boolean fromBatchDeliveryNote = false;

        if (dialogCode != null) {
            fromBatchDeliveryNote = "BatchDeliveryNote".equalsIgnoreCase(dialogCode) || "GarmentDeliveryNote"
                    .equalsIgnoreCase(dialogCode);
        }
        // Goes through self(this) rather than a direct call, so the transactional settings of the
        // overload being called are applied by the proxy. A dialog code of BatchDeliveryNote or
        // GarmentDeliveryNote, compared without regard to case, marks the call as coming from a
        // batch delivery note; a null code leaves it false.
        return self(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints,
                                                                 ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, false, processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints,
                                               long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU,
                                               boolean finalizePackingNotes, long cleanroomBatchID)
            throws ServerArchipelException {
        // Fills the extra arguments with fixed defaults: -1 for both internal ids, no delivery
        // point maps, date selection mode 1, plant department selection 0, a reference date
        // converted from null, and 1 for the number of colli.
        return self(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints,
                                                                 ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, -1, -1, null, 1, finalizePackingNotes, 0, ABSUtil.fromDateToLong(null), null, 1, cleanroomBatchID);
    }
}
