/*
 * Declares persistence operations for IssueHistory on top of IPersistenceDelegate<IssueHistory>.
 * These cover invoicing queries and updates keyed by BusinessUnit, Customer and dates, lookups by
 * shipment and work order id, and criteria-driven collections. Results come back as lists, some
 * raw and some typed to IssueHistory. Every method declares ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDIssueHistory extends IPersistenceDelegate<IssueHistory> {

    // Updates the in circulation date for a unique item.
    public
    void updateInCirculationDate(long pUniqueItemId, Date pNewInCirculationDate) throws ServerArchipelException;
    //Invoicing
    public
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate) throws ServerArchipelException;
    public
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pInvoiceDate) throws ServerArchipelException;
    /**
     * This is the only getLinesToInvoice form here that takes both a unique-item list and a
     * withoutProductGarmentData flag. setLinesToInvoiced below takes the same flag.
     */
    public
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate, ArrayList pUniqueItems,boolean withoutProductGarmentData) throws ServerArchipelException;

    public
    void setLinesToInvoiced(ArrayList pLines, InvoiceHeader pInvoiceHeader,boolean withoutProductGarmentData) throws ServerArchipelException;

    /**
     * Reads from a StockReservationPerGrade object and returns a single java.sql.Date, which
     * carries no time of day.
     */
    public Date getMaxAssignDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

    public
    ArrayList getCollectionPerf(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList<IssueHistory> getAllForCloseShipment(long shipmentId) throws ServerArchipelException;

    public
    ArrayList getLinesStralforsExport_IssueHistory(long clientId, long plantId, Language language) throws ServerArchipelException;

    /**
     * Typed to IssueHistory, unlike getCollectionPerf and dynamicGetCollection, which take the
     * same SelectionCriteria but return raw lists.
     */
    public ArrayList<IssueHistory> getCollectionMinimalInfo(SelectionCriteria sc) throws ServerArchipelException;


    /**
     * workOrderIds is a list of DTONumber wrappers, where the neighbouring work order methods take
     * a single long id.
     */
    ArrayList<IssueHistory> getItemsOnShipmentList(ArrayList<DTONumber> workOrderIds) throws ServerArchipelException;

    ArrayList<IssueHistory> getItemsForWOShipmentList(long workOrderId) throws ServerArchipelException;

    ArrayList<IssueHistory> getIssuedItemsForWorkOrder(long workOrderId) throws ServerArchipelException;

    /**
     * Returns one DTONumber2 for a work order and an old and new product id pair, rather than a
     * list.
     */
    DTONumber2 getIssuedSubstituteItemsForWorkOrder(long workOrderId,long oldProductId,long newProductId)  throws ServerArchipelException;

    ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getLinesToInvoiceForSpecialSize(BusinessUnit pBusinessUnit, Customer pCustomer, Date pInvoiceDate) throws ServerArchipelException;
}
