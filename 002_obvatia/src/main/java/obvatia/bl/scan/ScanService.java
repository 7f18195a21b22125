package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Scan service: loading of unique items, generation of ID codes, the label printers configured
 * for label layouts and the scan procedures of the session. It runs inside the transaction of the
 * manager or process that calls it.
 */
@Service
public class ScanService extends GenericService {

	/**
	 * Session variable holding the scan procedures of the session.
	 */
	private static final String SCANPROCEDURES = "scanProcedures";

	/**
	 * Session variable of the scan manager holding the plant process the scans are made for.
	 */
	private static final String PLANTPROCESS = "plantProcess";

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDRepairHistory pdRepairHistory;
	private IPDWorkstation pdWorkstation;
	private IPDUHFReaderStatus pdUhfReaderStatus;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;

	/**
	 * The scan procedures of the current session, created and initialized at the first call for
	 * the plant process set by the scan manager (null: scans of the session user). The procedures
	 * keep the packing notes and items of the scan run, so one instance is kept per session;
	 * without a session every call gets new procedures.
	 */
	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		ScanProcedures scanProcedures = (ScanProcedures) SessionCache.getSessionVariable(ScanService.class, SCANPROCEDURES);
		if (scanProcedures == null) {
			scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize((PlantProcess) SessionCache.getSessionVariable(ScanMgr.class, PLANTPROCESS));
			SessionCache.setSessionVariable(ScanService.class, SCANPROCEDURES, scanProcedures);
		}
		return scanProcedures;
	}

	/**
	 * The unique item (pool or non-pool) with all its details.
	 */
	public UniqueItem getUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return getUniqueItem(uniqueItemID, true);
	}

	/**
	 * The unique item (pool or non-pool); with details false only its general data is loaded.
	 */
	public UniqueItem getUniqueItem(long uniqueItemID, boolean withDetails) throws ServerArchipelException {
		Class<? extends UniqueItem> itemClass = pdUniqueItem.isPoolItem(uniqueItemID) ? UniqueItemPool.class : UniqueItemNonPool.class;
		if (withDetails) {
			return genericLoad(uniqueItemID, itemClass);
		}
		return genericLoadInfo(uniqueItemID, itemClass);
	}

	/**
	 * Next ID code of the package type (1 garment, 3 bag label, 4 stack label or bundle ...) from
	 * the sequence of the current business unit, left padded with zeros to the configured length.
	 */
	public String generateIdCode(int packageType) throws ServerArchipelException {
		String seqName = "SEQ_UNIQUEITEM_" + getSession().getCurrentBusinessUnit().getCode() + "_" + packageType;
		return nextIdCode(seqName, pdUniqueIdConfiguration.getGenerateConfiguration(packageType), packageType);
	}

	/**
	 * Next ID code of the package type from the sequence shared by all business units of the
	 * database, left padded with zeros to the configured length.
	 */
	public String generateIdCodeDatabase(int packageType) throws ServerArchipelException {
		String seqName = "SEQ_UNIQUEITEM_" + packageType;
		return nextIdCode(seqName, pdUniqueIdConfiguration.getGenerateConfigurationForDatabase(packageType), packageType);
	}

	private String nextIdCode(String seqName, UniqueIdConfiguration configuration, int packageType) throws ServerArchipelException {
		if (configuration == null) {
			throw new ServerArchipelException("NOIDCONFIGURATION", "No configuration to generate ID codes for package type " + packageType);
		}
		String nextVal = String.valueOf(pdUniqueItem.getSequenceNextVal(seqName));
		if (configuration.getLength() > 0 && nextVal.length() > configuration.getLength()) {
			throw new ServerArchipelException("MAXIDCODEREACHED", "The maximum ID code of package type " + packageType + " is reached");
		}
		return ABSUtil.LeftPad(nextVal, configuration.getLength(), '0');
	}

	/**
	 * The active label printer of the workstation that prints the label layout; null when none is
	 * configured.
	 */
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException {
		return pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, workstationID);
	}

	/**
	 * ID of the label printer of the session's workstation that prints the label layout; -1 when
	 * none is configured or there is no workstation.
	 */
	public long getConfiguredLabelPrinterID(long labelLayoutID) throws ServerArchipelException {
		Session session = getSession();
		if (labelLayoutID <= 0 || session == null || session.getWorkstation() == null) {
			return -1;
		}
		LabelPrinter printer = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, session.getWorkstation().getID());
		return printer == null ? -1 : printer.getID();
	}

	/**
	 * True when a secondary ID configuration of the package type covers the primary ID, so that
	 * the primary ID is also assigned as secondary ID. Package types 1 and 5 are configured per
	 * business unit (the business unit of the session), the others for the whole database.
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String primaryID) throws ServerArchipelException {
		if (primaryID == null || primaryID.length() == 0) {
			return false;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("minimumRange", 5, primaryID, 9);
		sc.addCondition("maximumRange", 4, primaryID, 9);
		if (logger.isDebugEnabled()) {
			logger.debug("isAssignIDCodeToSecondary bu=" + businessUnitID + " type=" + packageType + " id=" + primaryID);
		}
		return pdUniqueIdConfiguration.isSecondaryIdCodeConfigured(packageType, sc);
	}

	/**
	 * The product list line of the customer for product, size and finishing method valid on the
	 * date (milliseconds); null when none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date)
			throws ServerArchipelException {
		return pdProductListPerCustomer.getProductListPerCustomer(ABSUtil.fromLongToDate(date), customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * End date of the full rent of the unique item at the customer and the residual value scheme
	 * it is calculated with: [0] the first issue date plus the calculation weeks of the scheme of
	 * the customer's product list line (the maximum date without scheme or first issue date),
	 * [1] the scheme (null when none).
	 */
	public ArrayList getEndDateFullRent(long customerID, Date firstIssueDate, UniqueItem ui) throws ServerArchipelException {
		ArrayList result = new ArrayList(2);
		ProductListPerCustomer plpc = null;
		if (ui.getProduct() != null && ui.getSizeDefinition() != null && ui.getFinishingMethod() != null) {
			plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()), customerID,
					ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
		}
		ResidualValueScheme rvs = (plpc == null) ? null : plpc.getResidualValueScheme();
		if (rvs != null && rvs.getCalculationWeeks() == 0) {
			rvs = genericLoad(rvs.getID(), ResidualValueScheme.class);
		}
		Date endDateFullRent = ABSUtil.getABSMaxDate();
		if (rvs != null && firstIssueDate != null) {
			endDateFullRent = ABSUtil.getDatePlusWeeks(firstIssueDate, rvs.getCalculationWeeks());
		}
		result.add(endDateFullRent);
		result.add(rvs);
		return result;
	}

	/**
	 * Records the variable service of a garment going out of circulation (rag true) or back to
	 * stock: a repair history line of the active repair type that is the default for that action
	 * (repair type defaultFor 2 rag, 1 return to stock), charged to the customer of the history.
	 * Nothing is recorded when no such repair type exists or the history has no customer.
	 */
	public void createRepairHistoryForVariableServices(boolean rag, OutOfCirculationHistory history, boolean customerOwned) throws ServerArchipelException {
		if (history == null || history.getCustomer() == null) {
			return;
		}
		int defaultFor = rag ? 2 : 1;
		RepairType repairType = null;
		ArrayList<RepairType> repairTypes = genericGetAll(null, RepairType.class);
		if (repairTypes != null) {
			for (RepairType type : repairTypes) {
				if (type.isActive() && type.getDefaultFor() == defaultFor) {
					repairType = type;
					break;
				}
			}
		}
		if (repairType == null) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		RepairHistory rh = new RepairHistory();
		rh.setRepairType(repairType);
		rh.setCustomer(history.getCustomer());
		rh.setDistributionPoint(history.getDistributionPoint());
		rh.setWearerEmployment(history.getWearerEmployment());
		rh.setProduct(history.getProduct());
		if (history.getUniqueItem() instanceof UniqueItemNonPool) {
			rh.setUniqueItem((UniqueItemNonPool) history.getUniqueItem());
		}
		rh.setPrimaryID(history.getPrimaryID());
		rh.setRepairDate(now);
		rh.setYear(ABSUtil.getYearNumber(today));
		rh.setWeek(ABSUtil.getWeekNumber(today));
		rh.setDay(ABSUtil.getDayOfMonth(today));
		rh.setBusinessUnit(getSession() == null ? history.getProcessBusinessUnit() : getSession().getCurrentBusinessUnit());
		rh.setAmount(0);
		rh.setQuantity(history.getQuantity() > 0 ? history.getQuantity() : 1);
		rh.setMinutes(repairType.getDefaultTime());
		rh.setCustomerOwned(customerOwned);
		pdRepairHistory.create(rh);
	}

	/**
	 * Adds the tag read by an unattended UHF reader to the sub-batch of the multi-read scan
	 * batch; a tag already in the batch is not added again. Errors are logged, so the other
	 * tags of the read are still registered.
	 */
	public void createMultiReadScanBatchUnattended(long batchID, int subBatchNumber, UniqueItemDTO item) {
		createMultiReadScanBatchContent(batchID, subBatchNumber, item.getIdCode());
	}

	/**
	 * Adds the tag of a container read by an unattended UHF reader to the sub-batch; the
	 * processing of the batch recognizes the container by the ID configuration of its code.
	 */
	public void createMultiReadScanBatchContentKnt(long batchID, int subBatchNumber, String containerIdCode) {
		createMultiReadScanBatchContent(batchID, subBatchNumber, containerIdCode);
	}

	private void createMultiReadScanBatchContent(long batchID, int subBatchNumber, String idCode) {
		if (idCode == null || idCode.length() == 0) {
			return;
		}
		try {
			if (pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(batchID, idCode)) {
				return;
			}
			MultiReadScanBatchContents contents = new MultiReadScanBatchContents();
			contents.setMultiReadScanBatch(new MultiReadScanBatch(batchID));
			contents.setSubBatchNumber(subBatchNumber);
			contents.setIDCode(idCode);
			pdMultiReadScanBatchContents.create(contents);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Tag " + idCode + " not added to multi-read scan batch " + batchID);
		}
	}

	/**
	 * Processes the scanned tags of an unattended UHF reader in the database with the transaction
	 * type of its workstation for unattended scans. Returns the response code of the processing
	 * (0 when it went well, 1 when the workstation has no unattended transaction type).
	 */
	public int doMultiReadProcedureUnattended(long batchID, int subBatchNumber) throws ServerArchipelException {
		MultiReadScanBatch batch = genericLoad(batchID, MultiReadScanBatch.class);
		Workstation workstation = batch == null ? null : batch.getWorkstation();
		if (workstation != null && workstation.getUnattendedScanTransactType() == null) {
			workstation = (Workstation) genericLoad(workstation.getID(), Workstation.class);
		}
		if (workstation == null || workstation.getUnattendedScanTransactType() == null) {
			logger.warn("Multi-read batch " + batchID + "/" + subBatchNumber + ": no transaction type for unattended scans");
			return 1;
		}
		return pdMultiReadScanBatch.callMultiReadScanProcessingForCounts(batchID, (int) workstation.getUnattendedScanTransactType().getID());
	}

	/**
	 * Adds to the map the workstations of the plant that scan the transaction type with a UHF
	 * reader and are shown at the UHF monitor, each with the worst status of its readers.
	 */
	public void defineWorkstationsByTransactionTypeForUHFMonitor(Map<TransactionType, List<MonitorWorkstationDTO>> map,
			TransactionType transactionType, long plantID) throws ServerArchipelException {
		List<Workstation> workstations = pdWorkstation.getWorkstationsByMultiReadTransactionType(transactionType.getID(), plantID);
		List<MonitorWorkstationDTO> dtos = new ArrayList<MonitorWorkstationDTO>();
		if (workstations != null) {
			for (Workstation ws : workstations) {
				if (!ws.isShowAtUHFMonitor()) {
					continue;
				}
				MonitorWorkstationDTO dto = new MonitorWorkstationDTO();
				dto.setWorkstationID(ws.getID());
				dto.setWorkstationCode(ws.getCode());
				dto.setWorkstationDescription(ws.getDescription());
				dto.setReaderStatus(getWorstReaderStatus(ws));
				dtos.add(dto);
			}
		}
		if (!dtos.isEmpty()) {
			map.put(transactionType, dtos);
		}
	}

	private int getWorstReaderStatus(Workstation ws) throws ServerArchipelException {
		int status = 0;
		if (ws.getWorkstationUHFReaders() == null) {
			return status;
		}
		for (Object o : ws.getWorkstationUHFReaders()) {
			WorkstationUHFReader reader = (WorkstationUHFReader) o;
			if (reader.getUhfReaderConfiguration() == null) {
				continue;
			}
			UHFReaderStatus readerStatus = pdUhfReaderStatus.findUHFReaderStatus(reader.getUhfReaderConfiguration().getID());
			if (readerStatus != null && readerStatus.getStatus() > status) {
				status = readerStatus.getStatus();
			}
		}
		return status;
	}
}
