package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract of the invoice headers shared by the invoice and statement delegates:
 * loading and finalizing invoices, their extra info, clean up of generated invoices, exports
 * and the processing of payment transactions.
 */
public interface IPDGenericInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {

    /* ------------------------------------------------------------ loading */

    /** Loads the invoice and locks its row for the finalization. */
    public void loadWithLock(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Loads the few fields needed to print a reference to the invoice (numbers, bill-to customer). */
    public void loadMinInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Loads only the debtor and the split up code of the invoice. */
    public void loadOnlyDebtorAndSplitUpCode(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Loads the US data of the invoice (tax state, city and county). */
    public void loadUSInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the US data of the invoice. */
    public void storeUS(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Invoices matching the criteria, sorted on the property orderBy (ascending or not) and then
     * on the column secondOrderBy, with the lines and the customers loaded when asked.
     */
    public ArrayList getCollection(SelectionCriteria sc, String orderBy, boolean ascending, String secondOrderBy,
            boolean loadLines, boolean loadCustomer) throws ServerArchipelException;

    /** As getCollection(sc, orderBy, ascending, null, loadLines, false). */
    public ArrayList getCollection(SelectionCriteria sc, String orderBy, boolean ascending, boolean loadLines)
            throws ServerArchipelException;

    /**
     * Invoices matching the criteria sorted on orderBy and then on secondOrderBy (ascending or
     * not); an absolute amount sort key is rounded to amountDecimals first. extraCondition (SQL
     * on the alias IH without values, null for none) is added to the criteria.
     */
    public ArrayList getCollection(SelectionCriteria sc, String orderBy, boolean ascending, String secondOrderBy,
            boolean secondAscending, int amountDecimals, boolean loadLines, String extraCondition, Boolean loadCustomer)
            throws ServerArchipelException;

    /** True when an invoice matches the criteria. */
    public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException;

    /** The invoice with the invoice number, null when there is none. */
    public InvoiceHeader getInvoiceHeaderByNumber(long invoiceNumber) throws ServerArchipelException;

    /** Invoice (documentType 1) or statement (documentType 2) with the number, null when there is none. */
    public InvoiceHeader getDocumentHeaderByNumber(long number, int documentType) throws ServerArchipelException;

    /** Bill-to customer of the invoice with the data printed on the invoice. */
    public PersistentObject getCustomerInfoForPrint(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Loads the extra info of the invoice (payment terms, bank, EDI data) into it. */
    public void getInvoiceExtraInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Loads the payment discount info of the invoice extra info into the invoice. */
    public void getDiscountInfoFromIHEI(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Due date of the payment terms of the invoice, null when there is none. */
    public Date getPaymentTermsDueDate(long invoiceHeaderID) throws ServerArchipelException;

    /** Tax authorities (states, cities, counties) whose taxes apply to the invoice. */
    public ArrayList getTaxAuthorities(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Invoices of the stop that are not cancelled (status cancelledStatusID). */
    public ArrayList getInvoicesForStop(Stop stop, long cancelledStatusID) throws ServerArchipelException;

    /** Invoices of the stop sent to the route assistant device, cancelled ones left out. */
    public ArrayList getInvoicesForPDAStop(Stop stop, long cancelledStatusID) throws ServerArchipelException;

    /** As getInvoicesForPDAStop, as transfer objects for the mobile route assistant. */
    public List getInvoiceDTOsForPDAStop(Stop stop, long cancelledStatusID) throws ServerArchipelException;

    /** Invoices of the customer and business unit that are not finalized. */
    public ArrayList getNotFinalizedInvoices(long customerID, long businessUnitID) throws ServerArchipelException;

    /** Invoices of the customer, business unit and invoice frequency that are not finalized. */
    public ArrayList getNotFinalizedInvoices(long customerID, long businessUnitID, long invoiceFrequencyID)
            throws ServerArchipelException;

    /** Invoices generated by the invoice job schedule for the business unit. */
    public ArrayList getInvoiceHeadersForSchedule(long invoiceJobScheduleID, long businessUnitID, boolean withLines)
            throws ServerArchipelException;

    /** Number of the first customer of the list with an invoice up to the date that is not settled, -1 for none. */
    public long getCustomerWithNotSettledInvoice(ArrayList customers, Date cutOffDate) throws ServerArchipelException;

    /** Appendixes to print with the invoice, selected by the criteria. */
    public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc,
            boolean onlyToPrint, boolean onlyToEmail, boolean onlyToExport) throws ServerArchipelException;

    /** True when the appendix of the type is defined for the customer. */
    public boolean isInvoiceAppendixDefinedForCustomer(long customerID, int appendixType) throws ServerArchipelException;

    /** Extra client (PWB) data printed on the invoice appendix. */
    public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException;

    /** Budget price of the customer budget for the invoice. */
    public double callBudgetPrice(long customerID, CustomerBudgetDefinition budget, InvoiceHeader invoiceHeader)
            throws ServerArchipelException;

    /* ------------------------------------------------------------ finalization */

    /** Locks the rows of the invoices (invoice headers or their ids) for the finalization. */
    public void lockInvoiceHeaders(ArrayList invoices) throws ServerArchipelException;

    /** Gives the invoice the next number of the business unit and returns it. */
    public long getInvoiceNumber(InvoiceHeader invoiceHeader, BusinessUnit businessUnit) throws ServerArchipelException;

    /** Gives the invoice the next number of the database sequence with the prefix. */
    public void updateInvoiceNumber(InvoiceHeader invoiceHeader, String sequencePrefix) throws ServerArchipelException;

    /** Gives the invoice the next number of the number sequence of this delegate. */
    public void updateInvoiceNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Links the invoices (invoice headers or their ids) to the invoice job schedule that made them. */
    public void updateInvoiceJob(ArrayList invoices, long invoiceJobScheduleID) throws ServerArchipelException;

    /**
     * Finalizes the child invoices of the consolidated invoice: they get the final status, the
     * parent and its invoice date (their own date kept when allowManualInvDate and set). Children
     * without amount are only finalized with finalizeZeroAmount; revenue invoices (number -999)
     * take the number of the parent only with finalizeRevenueInvoices.
     */
    public void updateChildInvoices(ArrayList childInvoices, Status finalStatus, InvoiceHeader parentInvoiceHeader,
            boolean finalizeZeroAmount, boolean allowManualInvDate, boolean finalizeRevenueInvoices)
            throws ServerArchipelException;

    /** Adds the amounts of the child invoice to the totals of its consolidated (parent) invoice. */
    public void updateParentForConsolidatedInvoice(long childInvoiceHeaderID) throws ServerArchipelException;

    /** Stores the consolidated invoice layout of the bill-to customer as the layout of the invoice. */
    public void updateConsInvoiceLayout(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Gives the consolidated invoice the first route number of its children. */
    public void updateInvoiceRouteNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Applies the changes of the customer and its wearers that wait for the billing day of the
     * invoice.
     */
    public void updateChanges_Customer_Wearer(long invoiceHeaderID, long customerID) throws ServerArchipelException;

    /**
     * True when the table (EMBLEMHISTORY, GARMENTSALESHISTORY, ISSUEHISTORY, PRINTQUEUE,
     * MISCELLANEOUSCHARGE, OUTOFCIRCULATIONHISTORY, REPAIRHISTORY) holds records of the customer and
     * business unit not invoiced yet. beforeLastInvoice: records dated up to the end of the last
     * invoice of the customer (else later records); onlyCharged: only records with an amount;
     * residualValue: for out of circulation records, residual value (else restitution fee) ones.
     */
    public boolean existsNotInvoicedInfo(String tableName, long customerID, long businessUnitID, boolean beforeLastInvoice,
            boolean onlyCharged, boolean residualValue) throws ServerArchipelException;

    /** Gives the sample invoice its (negative) sample number. */
    public void updateSampleInvoiceNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the status, numbers and dates set by the finalization. */
    public void updateInvoiceForFinalizeInvoices(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the pay-by customer data of the invoice extra info set by the finalization. */
    public void updateInvoiceExtraPayCustForFinalizeInvoices(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the user and time of the finalization. */
    public void updateFinalizationSystemUserAndTimestamp(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the payment reference of the invoice (Russian invoices). */
    public void updateReferenceForRUS(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Recalculates and stores the amounts of the invoice from its lines; the flags choose the
     * totals, the VAT, the prebilled amount and the credit squeeze.
     */
    public void updateInvoiceHeaderAmounts(InvoiceHeader invoiceHeader, boolean totals, boolean vat, boolean prebilled,
            boolean updateCreditSqueeze) throws ServerArchipelException;

    /** Stores the total plus and minus adjustments; true when the row was updated. */
    public boolean updateTotalPlusTotalMinusAdj(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Sets the status of the invoice. */
    public void updateStatus(long invoiceHeaderID, long statusID) throws ServerArchipelException;

    /** Moves the invoice to the route control and stop. */
    public void updateInvoiceHeaderRouteControl(InvoiceHeader invoiceHeader, RouteControl routeControl, Stop stop)
            throws ServerArchipelException;

    /** Sets the due date of the invoices of the customer included in the statement. */
    public void updateDueDateForInvoicesAfterGenerateStatement(Date cutOffDate, Customer customer, long statementID)
            throws ServerArchipelException;

    /** Text listing the EDI data still missing for the invoice, empty when complete. */
    public String getIncompleteEDIInformation(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** True when the EDI info of the invoice is stored. */
    public boolean existsEDIInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Stores the EDI info of the invoice. */
    public void createEDIInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Fills the accept giro data of the invoice extra info. */
    public void fillInvoiceExtraInfoForAcceptGiro(InvoiceHeader invoiceHeader, boolean externalStralfors)
            throws ServerArchipelException;

    /** Exports the finalized invoice to the Axapta interface (Denmark). */
    public void export_AxaptaDK(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /* ------------------------------------------------------------ cancel and clean up */

    /** Cancels the invoices (status cancelledStatusID). */
    public void cancelInvoiceHeader(ArrayList invoices, long cancelledStatusID) throws ServerArchipelException;

    /** Resets the finance charges billed on the invoice that is cancelled. */
    public void updateFinanceChargeForCancel(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Resets the invoice status of the route controls of the invoices. */
    public void resetRCInvoiceStatus(ArrayList invoices) throws ServerArchipelException;

    /** Recalculates the prebilled and pay-this amounts of the route controls of the invoices. */
    public void updateRCPrebillAndPayThisAmount(ArrayList invoices) throws ServerArchipelException;

    /** Recalculates the prebilled and pay-this amounts of the route control. */
    public void updateRCPrebillAndPayThisAmount(RouteControl routeControl) throws ServerArchipelException;

    /** Fills the totals of the route control from its invoices and returns it. */
    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl routeControl) throws ServerArchipelException;

    /** As fillRouteControlTotalAmountsFromInvoiceHeader, on the given connection. */
    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection connection, RouteControl routeControl)
            throws ServerArchipelException;

    /** Stores the totals of the route controls from their invoices. */
    public void updateRouteControlTotalAmountsFromInvoiceHeader(ArrayList<RouteControl> routeControls)
            throws ServerArchipelException;

    /** Removes the data generated with the invoices (delivery links, histories); withLines also the lines. */
    public void cleanAdditionalInfo(ArrayList invoices, boolean withLines) throws ServerArchipelException;

    /** Removes the data generated with the invoice. */
    public void cleanAdditionalInfo(long invoiceID) throws ServerArchipelException;

    /** As cleanAdditionalInfo(invoices, withLines) with progress; restore puts back the cut off dates. */
    public void cleanAdditionalInfo(ProxyCallbackProgressListener progress, ArrayList invoices, boolean withLines,
            boolean restore) throws ServerArchipelException;

    /** Removes the data of finalized invoices; restore puts back the cut off dates. */
    public void cleanAdditionalInfoFinal(long invoiceID, boolean restore) throws ServerArchipelException;

    /** As cleanAdditionalInfoFinal for the invoices, with progress and log. */
    public void cleanAdditionalInfoFinal(ProxyCallbackProgressListener progress, ArrayList invoices, boolean restore,
            FileWriter log) throws ServerArchipelException;

    /** Removes the data of old finalized invoices. */
    public void cleanAdditionalInfoOldFinal(long invoiceID) throws ServerArchipelException;

    /** As cleanAdditionalInfoOldFinal for the invoices, with progress. */
    public void cleanAdditionalInfoOldFinal(ProxyCallbackProgressListener progress, ArrayList invoices)
            throws ServerArchipelException;

    /** Number of progress steps of cleanAdditionalInfo. */
    public int countStepsCleanAdditionalInfo();

    /** Number of progress steps of cleanAdditionalInfoOldFinal. */
    public int countStepsCleanAdditionalInfoOldFinal();

    /** Prepares the clean up of the invoices. */
    public void actionsBeforeCleanUp(ProxyCallbackProgressListener progress, ArrayList invoices) throws ServerArchipelException;

    /** Finishes the clean up of the invoices; oldFinal for old finalized invoices. */
    public void actionsAfterCleanUp(ProxyCallbackProgressListener progress, ArrayList invoices, boolean oldFinal)
            throws ServerArchipelException;

    /** Puts back the cut off dates saved by the clean up. */
    public void restoreCutOffDate() throws ServerArchipelException;

    /** Puts back the cut off dates of the invoice (a credited invoice). */
    public void restoreCutOffDate(long invoiceHeaderID) throws ServerArchipelException;

    /** Invoices selected for deletion by the clean up job. */
    public ArrayList getInvoicesToDelete(int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr,
            long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate,
            boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
            boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices) throws ServerArchipelException;

    /**
     * Takes the invoices with outstanding soil exchange records out of the running clean up: the
     * clean steps skip them until actionsAfterCleanUp.
     */
    public void removeInvoicesWithOustandingSERfromCollection(ArrayList invoices);

    /** Invoices whose history invoice data can be cleaned up. */
    public ArrayList getInvoiceHeadersForCleanUpHistInvData(ScheduledProcessLogFile log) throws ServerArchipelException;

    /** Sets the status of the history invoice data of the invoice (1 kept, 2 cleaned up). */
    public void updateCostCenterHistInvDataStatus(long invoiceHeaderID, long status) throws ServerArchipelException;

    /** Drops the temporary table of the clean up of history invoice data. */
    public void deleteTempTableInvoiceHeadersForCleanUpHistInvData() throws ServerArchipelException;

    /* ------------------------------------------------------------ exports */

    /** Invoice with the data exported for the document (invoice or statement). */
    public PersistentObject getInvoiceInfoForExport(PersistentObject document) throws ServerArchipelException;

    /** As getInvoiceInfoForExport(document); extendedInfo also reads the extra data of the external print export. */
    public PersistentObject getInvoiceInfoForExport(PersistentObject document, boolean extendedInfo) throws ServerArchipelException;

    /** Statement with the data exported for it. */
    public PersistentObject getStatementInfoForExport(Long statementNumber) throws ServerArchipelException;

    /** Invoices of the invoice job schedule (or between the numbers) exported to Stralfors. */
    public ArrayList getInvoicesForStralforsExportDTO(int fromNumber, int toNumber, long invoiceJobScheduleID)
            throws ServerArchipelException;

    /** Invoice header made from the Stralfors export data. */
    public InvoiceHeader fromDTOToInvoiceHeader(DTOInvoiceHeaderForExportStralfors dto) throws ServerArchipelException;

    /** Invoices of the period (or with the ids) exported to Rotaform. */
    public ArrayList getInvoiceCollectionForRotaformExport(Date fromDate, Date toDate, ArrayList invoiceIDs)
            throws ServerArchipelException;

    /** Child invoices of the consolidated invoice exported to Rotaform. */
    public ArrayList getChildInvoicesRotaformExport(long parentInvoiceID) throws ServerArchipelException;

    /** Invoices still to export to Docuware. */
    public ArrayList getAllInvoicesForDocuwareExport() throws ServerArchipelException;

    /** Invoice with the data exported to Docuware. */
    public InvoiceHeader getInvoiceInfoForDocuware(long invoiceID) throws ServerArchipelException;

    /** Invoices exported as EDIFAKT messages. */
    public ArrayList getInvoicesForEdiFAKT(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
            long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean excludeCustInACluster,
            boolean excludeManualInvoices) throws ServerArchipelException;

    /** Writes the invoice info of the Oracle accounts receivable interface. */
    public void exportOracleAccountReceivableInvoiceInfo(ABSResourceBundle res, PlantProcess plantProcess,
            String separator, NumberFormat numberFormat) throws ServerArchipelException;

    /* ------------------------------------------------------------ invoice generation */

    /** True when an invoice was generated for the customer, business unit and route control. */
    public boolean existsGeneratedInvoice(long customerID, long businessUnitID, long routeControlID) throws ServerArchipelException;

    /**
     * Number of the invoice generated for the customer and business unit (-1 for any) for the
     * period, limited to the customer activities when given; -1 when there is none.
     */
    public long existsGeneratedInvoice(long customerID, long businessUnitID, Date startDate, Date endDate,
            ArrayList customerActivities) throws ServerArchipelException;

    /** As existsGeneratedInvoice(customerID, businessUnitID, startDate, endDate, null). */
    public long existsGeneratedInvoice(long customerID, long businessUnitID, Date startDate, Date endDate)
            throws ServerArchipelException;

    /** True when a sample invoice was generated for the customer and business unit on the driving date. */
    public boolean existsGeneratedSampleInvoice(long customerID, long businessUnitID, Date drivingDate)
            throws ServerArchipelException;

    /** True when a credited and restored invoice of the customer has a credit that is not settled. */
    public boolean existsCreditedRestoreInvWithUnsettledCredit(long customerID, long businessUnitID)
            throws ServerArchipelException;

    /** The invoice in advance generated for the customer for the period, null when there is none. */
    public InvoiceHeader getGeneratedInvoiceInAdvance(long customerID, long businessUnitID, Date fromDate, Date toDate,
            ArrayList customerActivities) throws ServerArchipelException;

    /** The invoices in advance generated for the customer for the period. */
    public ArrayList getGeneratedInvoicesInAdvance(long customerID, long businessUnitID, Date fromDate, Date toDate,
            ArrayList customerActivities) throws ServerArchipelException;

    /** As getGeneratedInvoicesInAdvance; onlyNotCorrected leaves out the invoices already corrected. */
    public ArrayList getGeneratedInvoicesInAdvance(long customerID, long businessUnitID, Date fromDate, Date toDate,
            ArrayList customerActivities, boolean onlyNotCorrected) throws ServerArchipelException;

    /**
     * The last invoice generated for the customer other than the invoice (-1: any invoice), of the
     * split up code (null: any), final invoices only when onlyFinal is set, for the business unit
     * (-1: any) and customer activities (null: all).
     */
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID, long invoiceHeaderID, String splitUpCode, boolean onlyFinal,
            long businessUnitID, ArrayList customerActivities) throws ServerArchipelException;

    /** As getPreviousGeneratedInvoice; onlyInAdvance limits the search to invoices in advance. */
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID, long invoiceHeaderID, String splitUpCode, boolean onlyFinal,
            long businessUnitID, ArrayList customerActivities, boolean onlyInAdvance) throws ServerArchipelException;

    /** The final invoice of the customer before the date, other than the invoice; null when there is none. */
    public InvoiceHeader getPreviousFinalInvoice(long customerID, Date date, long exceptInvoiceHeaderID)
            throws ServerArchipelException;

    /** The last direct or periodical invoice of the customer before the date, null when there is none. */
    public InvoiceHeader getPreviousDirectOrPeriodicalInvoice(long customerID, Date date) throws ServerArchipelException;

    /** Invoices in advance of the customer that are still to be credited. */
    public ArrayList getPrevInvoicesInAdvToBeCredited(long customerID) throws ServerArchipelException;

    /** Credited flag of the invoice of the stop. */
    public int getInvoiceCredited(long stopID) throws ServerArchipelException;

    /** Invoices of the route control without soil/weighing ticket. */
    public ArrayList getInvoicesWithoutSWTicket(long routeControlID) throws ServerArchipelException;

    /**
     * Billed wash quantity of the product, size and finishing method for the customer in the
     * period, for the cost center; specialSize includes the special size.
     */
    public double getWashBilledQuantity(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
            boolean specialSize, Date fromDate, Date toDate, long costCenterID, boolean perCostCenter)
            throws ServerArchipelException;

    /** As getWashBilledQuantity, added per year and week (yyyyww) to the given table, which is returned. */
    public java.util.Hashtable getWashBilledQuantityPerYearWeek(long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID, boolean specialSize, Date fromDate, Date toDate, long costCenterID,
            java.util.Hashtable quantitiesPerYearWeek) throws ServerArchipelException;

    /** The additional split up invoices of the customer made with the invoice. */
    public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long customerID, Date invoiceDate, long invoiceFrequencyID,
            long businessUnitID) throws ServerArchipelException;

    /** As getAddSplitUpInvoices, of the invoice type and with the split up codes (comma separated). */
    public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long customerID, Date invoiceDate, long invoiceFrequencyID,
            long businessUnitID, int invoiceType, String splitUpCodes) throws ServerArchipelException;

    /** Child invoices of the consolidated invoice. */
    public ArrayList getChildrenOfConsolidatedInvoice(long parentInvoiceHeaderID) throws ServerArchipelException;

    /* ------------------------------------------------------------ route assistant */

    /** Stores the check number given on the route assistant device. */
    public void updateInvoiceCheckNumber(long invoiceHeaderID, String checkNumber) throws ServerArchipelException;

    /** Stores the signature (text sent by the device) of the person who signed the invoice. */
    public void createInvoiceSignature(long invoiceHeaderID, String personIdentification, String signature)
            throws ServerArchipelException;

    /** Stores the signature image of the person who signed the invoice. */
    public void createInvoiceSignature(long invoiceHeaderID, String personIdentification,
            obvatia.util.InternalImage signature) throws ServerArchipelException;

    /** The invoice booked by the AR transaction, null when there is none. */
    public InvoiceHeader getInvoiceHeaderForARTransaction(long arTransactionID) throws ServerArchipelException;

    /** Codes of the special charges on the invoice. */
    public ArrayList getSpecChargeCodes(long invoiceHeaderID) throws ServerArchipelException;

    /** The invoice as text sent to the route assistant device, amounts with the decimals. */
    public String getExportInvoiceForPDA(long invoiceHeaderID, ArrayList specialCharges, int decimals,
            double minimumInvoiceAmount) throws ServerArchipelException;

    /** Invoice date of the invoice of the invoice line, null when there is none. */
    public Date getInvoiceDateFromInvoiceLine(long invoiceLineID) throws ServerArchipelException;

    /** Invoice number of the invoice. */
    public long getInvoiceNumberForInvoiceHeaderID(long invoiceHeaderID) throws ServerArchipelException;

    /* ------------------------------------------------------------ finalization and cancel */

    /** Sets the credited flag of the invoice. */
    public void updateCredited(long invoiceHeaderID, int credited) throws ServerArchipelException;

    /** Sets the status of the invoice. */
    public void updateInvoiceHeaderStatus(long invoiceHeaderID, long statusID) throws ServerArchipelException;

    /** True when the invoice has finance charge lines. */
    public boolean existsInvoiceLinesFinanceCharge(long invoiceHeaderID) throws ServerArchipelException;

    /** Business unit that processed the invoice, the default business unit when undecided. */
    public BusinessUnit getProcessBUForARTransaction(long invoiceHeaderID, boolean useLines, long defaultBusinessUnitID)
            throws ServerArchipelException;

    /** Releases the excess amounts invoiced by the credited invoice. */
    public void updateInvoiceLineExcessAmountForCredit(long invoiceHeaderID) throws ServerArchipelException;

    /** Stores the extra info of the additional split up invoices with the invoice date. */
    public void updateSubsetExtraInfo(InvoiceHeader invoiceHeader, Date invoiceDate) throws ServerArchipelException;

    /** Payment reference of the invoice number. */
    public java.math.BigDecimal getInvoiceHeaderReference(long invoiceNumber) throws ServerArchipelException;

    /** The invoice with the data printed on it, for the copy number (-1: original). */
    public InvoiceHeader getInvoiceInfoForPrinting(long invoiceHeaderID, int copyNumber) throws ServerArchipelException;

    /** Invoices whose posting is sent again to Axapta with the invoice. */
    public ArrayList getExportResendPostingToAxapta(long invoiceHeaderID) throws ServerArchipelException;

    /** Stores the bank account of the collection on the invoice. */
    public void updateBankAccount(long invoiceHeaderID, String bankAccount, long bankInstitutionID)
            throws ServerArchipelException;

    /* ------------------------------------------------------------ printing and exports */

    /** Layout of the consolidated invoice. */
    public String getConsolidatedInvoiceLayout(long invoiceHeaderID) throws ServerArchipelException;

    /** Layout of the invoice. */
    public String getInvoiceLayout(long invoiceHeaderID) throws ServerArchipelException;

    /** General remark printed on the invoice. */
    public String getGeneralInvoiceRemark(long invoiceHeaderID) throws ServerArchipelException;

    /** Appendixes to print with the invoice of the appendix type (0: all). */
    public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceHeaderID, int appendixType, boolean onlyToPrint,
            boolean onlyToEmail, boolean onlyToExport) throws ServerArchipelException;

    /** Invoices of the plant ready to be sent by e-mail (documentType 1 invoices, 2 statements). */
    public ArrayList<InvoiceHeader> getInvoicesReadyToSend(long plantID, int documentType, boolean directInvoices,
            boolean sendEmail) throws ServerArchipelException;

    /** Consolidated invoices selected for printing. */
    public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(ArrayList customers, long clusterID, long invoiceFrequencyID,
            long fromCustomerNumber, long toCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, Date fromDate,
            Date toDate, long statusID, boolean onlyNotPrinted, boolean withChildren, boolean onlyFinal, boolean samples,
            boolean emailOnly, int copies) throws ServerArchipelException;

    /** Sets the e-mail status of the invoice (1 to send, 2 sent). */
    public void updateEmailStatus(long invoiceHeaderID, int emailStatus) throws ServerArchipelException;

    /** Client invoice with the data exported for it. */
    public PersistentObject getClientInvoiceInfoForExport(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /** Client invoices still to export to PDF. */
    public ArrayList<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException;

    /** Invoices (of the invoice, -1 for all) still to export to PDF. */
    public ArrayList<InvoiceHeader> getInvoicesToExportToPDF(long invoiceHeaderID, boolean directInvoices)
            throws ServerArchipelException;

    /**
     * Numbers of the generated statements (documentType, the run's document type) of the plant still to export to PDF
     * whose debtors take their statements by e-mail (sendEmail) or by fax. Statements are never direct invoices, so
     * directInvoices and the report type the statement run passes (3) select no further.
     */
    public ArrayList<Long> getStatementsForExportToPDF(long plantID, int documentType, boolean directInvoices,
            boolean sendEmail, int reportType) throws ServerArchipelException;

    /** Invoices of the master account of the period exported to Avenance. */
    public ArrayList getInvoicesForAvenanceExport(long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException;

    /** Invoices of the master account of the period exported as EDIFAKT (Seeburger). */
    public ArrayList getInvoicesForEDIFaktSeeburger(long masterAccountID, Date fromDate, Date toDate)
            throws ServerArchipelException;

    /** Invoices of the master account of the period exported as EDIFAKT (Volvo) for the module. */
    public ArrayList getInvoicesForEDIFaktVolvo(long masterAccountID, Date fromDate, Date toDate, String module)
            throws ServerArchipelException;

    /** Invoices of the master account of the period exported as EDIFAKT (Ripplinger). */
    public ArrayList getInvoicesForEDIFaktRipplinger(long masterAccountID, Date fromDate, Date toDate)
            throws ServerArchipelException;

    /** Marks the invoice (or the children of the parent) as exported to Rotaform and/or Docuware. */
    public void updateInvoicesForRotaFormAndDocuware(long invoiceHeaderID, long parentInvoiceHeaderID, Date exportDate,
            boolean docuware) throws ServerArchipelException;

    /** As updateInvoicesForRotaFormAndDocuware; rotaform also marks the Rotaform export. */
    public void updateInvoicesForRotaFormAndDocuware(long invoiceHeaderID, long parentInvoiceHeaderID, Date exportDate,
            boolean rotaform, boolean docuware) throws ServerArchipelException;

    /** Invoice with the data exported to Stralfors. */
    public InvoiceHeader getInvoiceInfoForStralforsExport(long invoiceHeaderID) throws ServerArchipelException;

    /** Front page data of the children of the consolidated invoice, in the language. */
    public ArrayList getChildFrontPageInfoForStralforsExport(long parentInvoiceHeaderID, obvatia.bl.customer.Language language)
            throws ServerArchipelException;

    /** Marks the invoice as exported to Stralfors at the date (and externally printed when given). */
    public void updateInvoiceForStralfors(long invoiceHeaderID, long parentInvoiceHeaderID, Date exportDate,
            Date externalPrintDate) throws ServerArchipelException;

    /** Children of the consolidated invoice for the pay-by detail of the Stralfors export. */
    public ArrayList getAllChildsForPayByDeatilStralforsExport(long parentInvoiceHeaderID) throws ServerArchipelException;

    /** Number of children in advance of the consolidated invoice. */
    public int hasChildInvoiceInAdvance(long parentInvoiceHeaderID) throws ServerArchipelException;

    /* ------------------------------------------------------------ statements */

    /** Open amount of the transactions of the statement between the days (age) back. */
    public double getOldTransactionsAmountByDays(long statementNumber, int toDays, int fromDays) throws ServerArchipelException;

    /** Balance of the previous statement of the bill-to and deliver-to customer before the date. */
    public double getPreviousBalanceForStatement(Date date, Customer billToCustomer, Customer delToCustomer)
            throws ServerArchipelException;

    /** First route number of the customer on the date. */
    public int getFirstRouteNumberForDateAndCustomer(long customerID, Date date) throws ServerArchipelException;

    /* ------------------------------------------------------------ payments */

    /** Books the payment transaction on the open invoices of its debtor. */
    public void processPaymentTransaction(PaymentTransaction paymentTransaction, long absLogProcessJobPartID,
            String remark, long systemUserID) throws ServerArchipelException;

    /** Applies the open credit of the payment transaction to open invoices of its debtor. */
    public void processOpenCredit(PaymentTransaction paymentTransaction, long absLogProcessJobPartID, String remark,
            long systemUserID) throws ServerArchipelException;
}
