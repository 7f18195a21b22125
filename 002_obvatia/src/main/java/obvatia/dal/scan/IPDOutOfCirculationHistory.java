/*
 * Declares persistence operations for OutOfCirculationHistory on top of
 * IPersistenceDelegate<OutOfCirculationHistory>, mostly invoicing. Six getLinesToInvoice overloads
 * combine a business unit and customer with either one invoice date or a start and end date,
 * optionally with an int code end, unique-item lists and a quantitySetZero flag.
 * setLinesToInvoiced takes a raw list with its InvoiceHeader. The other methods read
 * criteria-driven collections, the last record and export lines. Every method declares
 * ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDOutOfCirculationHistory extends IPersistenceDelegate<OutOfCirculationHistory> {

    /**
     * Date-range form with an int pReplacementCodeEnd. The overload under the INV comment adds a
     * unique-item list to these same arguments.
     */
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate, int pReplacementCodeEnd) throws ServerArchipelException;

    /**
     * Single-date form with an int invoiceCodeEnd and quantitySetZero. The last overload in this
     * group replaces the int with a unique-item list.
     */
    ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date invoiceDate, int invoiceCodeEnd, boolean quantitySetZero) throws ServerArchipelException;
    void setLinesToInvoiced(ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
    /**
     * Returns the base PersistentObject type, so callers cast the result.
     */
    PersistentObject getLastRecord(SelectionCriteria sc) throws ServerArchipelException;
    ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date startDate, Date endDate, ArrayList uniqueItems) throws ServerArchipelException;
    /**
     * Adds nonUniqueItemList after the unique items of the previous overload.
     */
    ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date startDate, Date endDate, ArrayList uniqueItems, ArrayList nonUniqueItemList) throws ServerArchipelException;

    //INV
    public ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate, int pReplacementCodeEnd, ArrayList uniqueItems) throws ServerArchipelException;

    public ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pInvoiceDate, ArrayList uniqueItems, boolean quantitySetZero)
            throws ServerArchipelException;

    public
    ArrayList getLinesRotaformExport_ResidValue(long clientId, Language language) throws ServerArchipelException;

    public
    ArrayList getCollectionPerf(SelectionCriteria sc) throws ServerArchipelException;
    public
    ArrayList getRestockingCollectionPerf(SelectionCriteria sc) throws ServerArchipelException;
    
    /**
     * Takes a plant id and an int noOfMonths, unlike the other export method, which takes neither.
     */
    ArrayList getLinesStralforsExport_ResidValue(long plantId, long clientId, Language language, int noOfMonths) throws ServerArchipelException;
}
