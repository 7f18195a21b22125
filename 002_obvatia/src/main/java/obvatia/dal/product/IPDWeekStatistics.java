/*
 * Adds three kinds of operation to the generic week statistics contract: filling statistics from
 * invoice headers, removing them per invoicing unit and customer pair, and reading them back as
 * DTOExportData for export.
 */
package obvatia.dal.product;

import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.WeekStatistics;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for week statistics objects, implemented by PDWeekStatistics; database failures surface as ServerArchipelException.
 */
public interface IPDWeekStatistics extends IPersistenceDelegate<WeekStatistics> {
    /**
     * Both export reads take a raw list of business unit ids and a bill-to customer id range. The
     * per-week variant below spans from one week and year to another instead of a single week.
     */
    public DTOExportData getRecordsForExportWeekStatistics(ArrayList allBuIDs, long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException;

    public void removeWeekStatisticsPerCustomer(long invoiceBU_id, long billToCust_id, long deltoCust_id) throws ServerArchipelException;

    public void fillWeekStatistics(ArrayList invoiceHeaders, boolean revenueInvoices) throws ServerArchipelException;

    public DTOExportData getRecordsForExportWeekStatisticsPerWeek(ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException;
}
