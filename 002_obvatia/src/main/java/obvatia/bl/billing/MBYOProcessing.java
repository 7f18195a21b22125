package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.scan.IPDNonGarmentMBYO;
import obvatia.dal.scan.IPDNonUniqueItemMBYO;
import obvatia.dal.scan.IPDUniqueItemMBYO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Merchandise buyout (MBYO) records: the garments of a wearer inventory (unique and non-unique
 * items) and the non-garment product lines of a customer that the customer has to buy when the
 * wearer or the product line ends. The records are invoiced by the merchandise buyout charge
 * invoice lines.
 */
@Service
@Scope("prototype")
public class MBYOProcessing implements MethodObject {

    private static final Logger logger = Logger.getLogger(MBYOProcessing.class);

    private IPDUniqueItemMBYO pdUniqueItemMBYO;
    private IPDNonUniqueItemMBYO pdNonUniqueItemMBYO;
    private IPDNonGarmentMBYO pdNonGarmentMBYO;

    public MBYOProcessing() {
        super();
    }

    /**
     * Creates (or activates) the buyout records of the unique and non-unique items of the wearer
     * inventory from fromDate on, up to toDate when given. With charged the records of the
     * non-unique items are marked as charged; forceUpdate also updates records that are invoiced
     * already.
     */
    public void createMBYOPerWinv(long customerID, long wearerInventoryID, java.util.Date fromDate, java.util.Date toDate,
            boolean charged, boolean forceUpdate) throws ServerArchipelException {
        // Both dates go to the stores as java.sql.Date. A null toDate stays null, which leaves the
        // records open-ended.
        Date from = toSqlDate(fromDate);
        Date to = toSqlDate(toDate);
        // The unique and the non-unique items are updated one after the other. If the second
        // update throws, the shown code does not undo the first.
        pdUniqueItemMBYO.updateMBYO(wearerInventoryID, from, to, true, forceUpdate);
        pdNonUniqueItemMBYO.updateMBYO(wearerInventoryID, from, to, true, charged);
        // The guard keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("MBYO records of customer " + customerID + " wearer inventory " + wearerInventoryID + " from "
                    + from + (to != null ? " to " + to : ""));
        }
    }

    /**
     * Creates the buyout records of every wearer inventory of the wearer employment, from today
     * on.
     */
    public void createMBYORecordsPerWempl(WearerEmployment wearerEmployment, long customerID) throws ServerArchipelException {
        ArrayList<WearerInventory> inventories = wearerEmployment.getWearerInventories();
        // Without inventories nothing is created, and no date is taken.
        if (inventories == null || inventories.isEmpty()) {
            return;
        }
        // The date carries the current time of day in its milliseconds, not just the day.
        Date today = new Date(System.currentTimeMillis());
        for (WearerInventory inventory : inventories) {
            // Open-ended from today, not charged, and already invoiced records are not forced.
            createMBYOPerWinv(customerID, inventory.getID(), today, null, false, false);
        }
    }

    /**
     * Removes the buyout records created for the garments replaced by the replacement work
     * order.
     */
    public void deleteAllMBYOforReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
        // Records of both item kinds for the work order are removed, unique items first.
        pdUniqueItemMBYO.deleteAllMBYOforReplacementWorkOrder(workOrderID);
        pdNonUniqueItemMBYO.deleteAllMBYOforReplacementWorkOrder(workOrderID);
    }

    /**
     * Moves the buyout of the non-garment product line to its new inactive date: the buyout
     * records of the line that are not invoiced yet are removed and, when the line has an
     * inactive date now and still has articles in circulation, one buyout record for the
     * circulating quantity is created.
     */
    public void processingForPLPC(ProductListPerCustomer plpc, java.util.Date oldDateInactive) throws ServerArchipelException {
        Date newDateInactive = toSqlDate(plpc.getDateInactive());
        Date oldDate = toSqlDate(oldDateInactive);
        // The dates are compared by their millisecond value, so the same day at a different time
        // counts as a change. When the old date is null, the method always goes on, even if the
        // new date is null too.
        if (oldDate != null && oldDate.equals(newDateInactive)) {
            return;
        }
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the buyout records of this product line.
        sc.addCondition("plpcID", 1, Long.valueOf(plpc.getID()), 9);
        ArrayList existing = pdNonGarmentMBYO.getCollection(sc);
        if (existing != null) {
            for (Object o : existing) {
                NonGarmentMBYO mbyo = (NonGarmentMBYO) o;
                // Records that already carry an invoice line are kept, so billed buyouts survive a
                // date change. Only the uninvoiced ones are replaced.
                if (mbyo.getInvoiceLine() == null) {
                    pdNonGarmentMBYO.remove(mbyo.getID());
                }
            }
        }
        // A cleared inactive date, or nothing in circulation (zero or less), leaves only the
        // invoiced records.
        if (newDateInactive != null && plpc.getInventoryInCirc() > 0) {
            NonGarmentMBYO mbyo = new NonGarmentMBYO();
            mbyo.setPlpcID(plpc.getID());
            mbyo.setQuantity(plpc.getInventoryInCirc());
            pdNonGarmentMBYO.create(mbyo);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Non-garment MBYO of product line " + plpc.getID() + " moved from " + oldDate + " to "
                    + newDateInactive);
        }
    }

    /**
     * Null passes through, and a java.sql.Date comes back as the same instance. Any other
     * java.util.Date is copied by its milliseconds.
     */
    private static Date toSqlDate(java.util.Date date) {
        if (date == null || date instanceof Date) {
            return (Date) date;
        }
        return new Date(date.getTime());
    }
}
