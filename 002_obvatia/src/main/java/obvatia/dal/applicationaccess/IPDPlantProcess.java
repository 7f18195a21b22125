/*
 * Persistence delegate for PlantProcess that combines status queries and updates with a long run
 * of process and run operations for a plant. Status and bookkeeping calls throw
 * ServerArchipelException. Most processing calls throw plain SQLException, and a few throw
 * Exception, so callers must handle both families. Processing methods take either a plantId or a
 * whole PlantProcess, and some also take a processLogId as well.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceJob;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDPlantProcess extends IPersistenceDelegate<PlantProcess> {
    /**
     * Returns the status as an int, the same type as the processStatus parameter of
     * updateStatusForPlantProcess below.
     */
    int getPlantProcessStatus(long plantProcessId) throws ServerArchipelException;

    boolean isAnyProcessInProgress() throws ServerArchipelException;

    void setToFailedProcessesInProgress() throws ServerArchipelException;

    int getCountFailedProcesses(long plantId) throws ServerArchipelException;

    int getCountScheduledInThePastProcesses(long plantId) throws ServerArchipelException;

    boolean checkForRegRefSQProcess(PlantProcess plantProcess, long plantId) throws ServerArchipelException;

    boolean isProcessDefinedPerPlant(long processId, long plantId) throws ServerArchipelException;

    /**
     * Writes through a BufferedWriter supplied by the caller and also returns an untyped list.
     */
    ArrayList exportHTSFinancial(ScheduledProcessLogFile scheduledProcessLogFile, BufferedWriter bufferedWriter, long plantId) throws ServerArchipelException;

    /**
     * Takes an untyped list of records, the same raw ArrayList type that exportHTSFinancial
     * returns.
     */
    void updateTimestampForHTSFinancial(ArrayList records) throws ServerArchipelException;

    boolean checkExistSQProcessForInvoiceJob(InvoiceJob invoiceJob, boolean includeScheduled) throws ServerArchipelException;

    long getAbsProcessLogForPlantProcess(long plantProcessId) throws ServerArchipelException;

    /**
     * processStatus and runStatus are two separate int codes; this signature does not define their
     * values.
     */
    void updateStatusForPlantProcess(long plantProcessId, int processStatus, int runStatus) throws ServerArchipelException;

    void storePlantProcessInfo(PersistentObject persistentObject, long plantProcessId) throws ServerArchipelException;

    void processFillSizeRatio(long plantId, long processLogId) throws SQLException;

    int processUpdateDeliveryDate(long plantId) throws SQLException;

    void processUpdateDeliveryVariationsLLG(long plantId) throws SQLException;

    /**
     * First of two processScrutiny overloads: this one handles a single plant and throws
     * SQLException.
     */
    void processScrutiny(long plantId, long processLogId) throws SQLException;

    void processAddORDVToExistingPN(long plantId) throws SQLException;

    /**
     * Declares both SQLException and ServerArchipelException, so callers must handle both.
     */
    void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException;

    void processDetermineSlowFastMovers(long plantId) throws SQLException;

    /**
     * Adds a long period argument to the plant and process-log ids.
     */
    void processFillWeightBasedDeliveryHistory(long plantId, long processLogId, long period) throws SQLException;

    /**
     * Declares the broad Exception rather than SQLException, so callers must catch Exception
     * itself.
     */
    void processImportPERLStockCounts(long plantId) throws Exception;

    void runRevenueGrowthProcess(PlantProcess plantProcess) throws Exception;

    void processImportCustomersOnHoldFromGP(PlantProcess plantProcess) throws SQLException;

    void processImportSalesItemCostFromGP(PlantProcess plantProcess) throws SQLException;

    void processExportInvoicesToGP(PlantProcess plantProcess) throws SQLException;

    void processImportDirectSalesItemFromGP(PlantProcess plantProcess) throws SQLException;

    void processExportDispatchedSalesItemToGP(PlantProcess plantProcess) throws SQLException;

    /**
     * Second processScrutiny overload: it takes an array of plant ids, a system user and a manual
     * flag, returns a long, and reports failures as ServerArchipelException instead of
     * SQLException.
     */
    long processScrutiny(long[] plantIds, long processLogId, long systemUserId, boolean manual) throws ServerArchipelException;

    /**
     * Takes no plant argument, unlike isProcessDefinedPerPlant above.
     */
    boolean isProcessActivatedForCurrPlant() throws ServerArchipelException;

    int runCollectProcess(PlantProcess plantProcess) throws SQLException;

    void processDeliveryEfficiencyCheck(long plantId) throws Exception;

    /**
     * The weekly variant declares ServerArchipelException in addition to SQLException; the daily
     * variant below declares only SQLException.
     */
    void processChargeToProductWeekly(PlantProcess plantProcess) throws SQLException, ServerArchipelException;

    void processChargeToProductDaily(PlantProcess plantProcess) throws SQLException;

    void processFillProdProcBufferSnapshot(PlantProcess plantProcess) throws SQLException;

    void processGenerateDeliveryLot(PlantProcess plantProcess) throws SQLException;
}
