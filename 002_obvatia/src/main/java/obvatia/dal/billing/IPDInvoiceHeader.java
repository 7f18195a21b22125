/*
 * Extends the generic invoice header delegate with operations on invoice headers: loading export
 * fields into a given InvoiceHeader, updating export, payment-terms and web-visibility state,
 * counting and checking invoices, and gathering invoices for HU tax, eBiz and Clieop03 exports.
 * Most methods throw ServerArchipelException, while processLossForPoolItems and processWmuWebSales
 * throw java.sql.SQLException. Because java.util.Date is imported, signatures that need
 * java.sql.Date spell it out in full.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.ExportAutomaticCollectionFileClieop03;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPDInvoiceHeader extends IPDGenericInvoiceHeader {

    /**
     * Both load methods return void and take the header itself, so callers read any result from
     * the InvoiceHeader they passed in.
     */
    public void loadInfoForExportFIBU(InvoiceHeader header) throws ServerArchipelException;

    public void loadInvoiceDateForExportFIBU(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    public void updateExportClieop03(long lNrExportId) throws ServerArchipelException;

    /**
     * customerCollectionFrom and customerCollectionTo are java.util.Date, unlike the java.sql.Date
     * used elsewhere in this interface; customers is a raw list.
     */
    public void collectDataAndCallExportClieop03(ExportAutomaticCollectionFileClieop03 exportProcessAdapter, ArrayList customers,
                                                 Date customerCollectionFrom, Date customerCollectionTo,
                                                 long lNrPlantId, long lNrCollectionFreqId, boolean inclusiveCreditNotes) throws
            ServerArchipelException;

    public int checkInvoiceNumber(long lNrInvoiceNo1, long lNrInvoiceNo2) throws ServerArchipelException;

    public String loadInvoiceInfoForExportAspect4(long lNrInvoiceNumber) throws ServerArchipelException;

    public java.sql.Date getInvoiceDateForRouteControlAndCustomer(long lNrRouteControlHeaderId, long lNrCustId) throws
            ServerArchipelException;

    public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long lNrInvHdrId, long lNrPaymentTerms) throws
            ServerArchipelException;

    public java.sql.Date getLastCustomerInvoicedBillingDate(long lNrCustId) throws ServerArchipelException;
    
    /**
     * Overloaded with the next method: this one takes a list of headers, the other a single
     * header.
     */
    public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> alInvoiceHeader) throws ServerArchipelException;
    
    public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader invHeader) throws ServerArchipelException;
    
    public int getNumberOfInvoicesForRoutes(ArrayList alRouteIds)throws ServerArchipelException;
    
    public boolean hasDirectInvoicesForNonBusinessDay(long lCustomerId, java.sql.Date routeOutDate) throws ServerArchipelException;
    
    /* process loss for pooling items */
    public int processLossForPoolItems(long lPlantId) throws java.sql.SQLException;

    /**
     * isInvoice selects between two modes of the same run for one plant; like the pool-loss
     * method, it declares SQLException rather than ServerArchipelException.
     */
    public int processWmuWebSales(boolean isInvoice, long lPlantId) throws SQLException;

    /**
     * Takes the retention window as a day count beside the plant id and returns an int.
     */
    public int genericPurge(long lPlantId, long lPurgeInDays) throws ServerArchipelException;

    public int getNextInvoiceLineNumber(long lInvoiceHeaderId) throws ServerArchipelException;

    public java.sql.Date getLastCustomerStatementDate(long lCustomerId) throws ServerArchipelException;

    /**
     * Takes lInvoiceId and lInvHeader as two separate long ids together with a java.sql.Date
     * range.
     */
    public boolean existsGeneratedInvoiceInPeriod(long lInvoiceId, java.sql.Date invDateFrom, java.sql.Date invDateTo, long lInvHeader) throws ServerArchipelException;
    
    public int generateDpCostSpecification(long lPlantId, long lCustomerId) throws ServerArchipelException;

     /** Send generated invoices to Tax HUN system */
    //get list of invoices to send (automatic task)
    public List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(PlantProcess process, int iNumberOfDays) throws ServerArchipelException;

    /**
     * Unlike the scheduler method, this takes explicit invoice ids as boxed Longs plus an int
     * type, and returns the same DTO list form.
     */
    public List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(int iType, List<Long> iInvoiceIdList) throws ServerArchipelException;

    //for map contractId with LinkedCustomer for contract
    public Map<Long, Long> getContractCustomersForCustomerID(long lCustomerId) throws ServerArchipelException;
    
    //for eBizExportClient
    public Map<Long, InvoiceHeader> loadInvoicesForEBiz(List<Long> invoiceList) throws ServerArchipelException;
}
