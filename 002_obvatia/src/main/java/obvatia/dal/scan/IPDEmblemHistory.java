/*
 * Declares persistence operations for EmblemHistory on top of IPersistenceDelegate<EmblemHistory>,
 * centred on invoicing. getLinesToInvoice overloads select lines for a business unit and customer
 * by one date or a date range, and setLinesToInvoiced takes a raw list of lines with an
 * InvoiceHeader.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public
interface IPDEmblemHistory extends IPersistenceDelegate<EmblemHistory> {

    void setLinesToInvoiced(ArrayList pLines, InvoiceHeader pInvoiceHeader) throws ServerArchipelException;
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pInvoiceDate) throws ServerArchipelException;
    ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate) throws ServerArchipelException;

    /**
     * Widest of the three getLinesToInvoice overloads: the date-range form plus a raw list of
     * unique items.
     */
    ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date pStartDate, Date pEndDate, ArrayList uniqueItems) throws ServerArchipelException;
    

    public
    ArrayList getLinesStralforsExport_EmblemHistory(long clientId, long plantId, Language language) throws ServerArchipelException;

    public
    ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Takes the same InvoiceHeader argument as setLinesToInvoiced, but with a typed list of
     * DTOGarmentSalesHistory lines instead of a raw list.
     */
    void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> pLines, InvoiceHeader pInvoiceHeader) throws ServerArchipelException;
}
