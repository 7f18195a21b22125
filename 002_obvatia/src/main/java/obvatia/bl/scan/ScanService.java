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
import obvatia.dal.scan.IPDResidualValueHistory;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTONumber2;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dal.uhf.IPDWorkstationUHFReader;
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
	private IPDWorkstationUHFReader pdWorkstationUHFReader;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private IPDResidualValueHistory pdResidualValueHistory;

	/**
	 * The scan procedures of the current session, created and initialized at the first call for
	 * the plant process set by the scan manager (null: scans of the session user). The procedures
	 * keep the packing notes and items of the scan run, so one instance is kept per session;
	 * without a session every call gets new procedures.
	 */
	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		// The procedures are cached under this class and this name. A later call in the same
		// session gets the same instance with its packing notes and items.
		ScanProcedures scanProcedures = (ScanProcedures) SessionCache.getSessionVariable(ScanService.class, SCANPROCEDURES);
		if (scanProcedures == null) {
			scanProcedures = Main.getBean(ScanProcedures.class);
			// The plant process is read only when the procedures are created. If the scan manager
			// sets a plant process after the first call, the cached procedures do not pick it up.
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
		// The item's kind is asked first, because the load needs the concrete class of the item.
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
		// The sequence is per business unit and package type. For example, business unit code BU1
		// and package type 1 give SEQ_UNIQUEITEM_BU1_1.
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
		// A missing configuration throws before the sequence is called, so no number is used up.
		if (configuration == null) {
			throw new ServerArchipelException("NOIDCONFIGURATION", "No configuration to generate ID codes for package type " + packageType);
		}
		String nextVal = String.valueOf(pdUniqueItem.getSequenceNextVal(seqName));
		// A configured length of 0 turns off the overflow check. With length 6, value 1234 becomes
		// "001234", and value 1234567 has 7 digits and throws.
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
		// Without a layout, session or workstation, -1 is returned and no lookup is made.
		if (labelLayoutID <= 0 || session == null || session.getWorkstation() == null) {
			return -1;
		}
		LabelPrinter printer = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, session.getWorkstation().getID());
		return printer == null ? -1 : printer.getID();
	}

	/**
	 * True when a secondary ID configuration of the package type covers the primary ID, so that
	 * the primary ID is also assigned as secondary ID. Package types 1 and 5 are configured per
	 * business unit (the given one, else the business unit of the session), the others for the
	 * whole database.
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String primaryID) throws ServerArchipelException {
		// A null or empty primary ID never matches and is not queried.
		if (primaryID == null || primaryID.length() == 0) {
			return false;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// The primary ID is compared to both range bounds of each configuration.
		sc.addCondition("minimumRange", 5, primaryID, 9);
		sc.addCondition("maximumRange", 4, primaryID, 9);
		if (logger.isDebugEnabled()) {
			logger.debug("isAssignIDCodeToSecondary bu=" + businessUnitID + " type=" + packageType + " id=" + primaryID);
		}
		// Types 1 and 5 with a positive businessUnitID are searched per business unit. Every other
		// type, and a businessUnitID of 0 or less, goes to the database-wide check.
		if ((packageType == 1 || packageType == 5) && businessUnitID > 0) {
			sc.addCondition("businessUnit", 1, Long.valueOf(businessUnitID), 9);
			sc.addCondition("packageType", 1, Integer.valueOf(packageType), 9);
			// Only configurations with primaryID "N" are selected here, that is, the secondary
			// ones.
			sc.addCondition("primaryID", 1, "N", 9);
			ArrayList<UniqueIdConfiguration> configurations = pdUniqueIdConfiguration.getCollection(sc);
			return configurations != null && !configurations.isEmpty();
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
		// The result has a fixed order: [0] is the end date and [1] is the scheme. Callers read it
		// by index.
		ArrayList result = new ArrayList(2);
		ProductListPerCustomer plpc = null;
		// The line is looked up only when product, size and finishing method are all set.
		// Otherwise there is no scheme and the maximum date is returned.
		if (ui.getProduct() != null && ui.getSizeDefinition() != null && ui.getFinishingMethod() != null) {
			// The line is searched with today's date, not the first issue date.
			plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()), customerID,
					ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
		}
		ResidualValueScheme rvs = (plpc == null) ? null : plpc.getResidualValueScheme();
		// A scheme read with 0 calculation weeks is loaded in full before its weeks are used.
		if (rvs != null && rvs.getCalculationWeeks() == 0) {
			rvs = genericLoad(rvs.getID(), ResidualValueScheme.class);
		}
		Date endDateFullRent = ABSUtil.getABSMaxDate();
		if (rvs != null && firstIssueDate != null) {
			// For example, a first issue date plus a 52-week scheme gives a date 364 days later.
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
		// All repair types are read and the first active match in the returned order is used. When
		// several match, that order decides which one is used.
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
		// One clock reading feeds both the repair time and the year, week and day, so they cannot
		// fall on different days.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		RepairHistory rh = new RepairHistory();
		rh.setRepairType(repairType);
		rh.setCustomer(history.getCustomer());
		rh.setDistributionPoint(history.getDistributionPoint());
		rh.setWearerEmployment(history.getWearerEmployment());
		rh.setProduct(history.getProduct());
		// For a pool item the unique item of the history line stays unset.
		if (history.getUniqueItem() instanceof UniqueItemNonPool) {
			rh.setUniqueItem((UniqueItemNonPool) history.getUniqueItem());
		}
		rh.setPrimaryID(history.getPrimaryID());
		rh.setRepairDate(now);
		rh.setYear(ABSUtil.getYearNumber(today));
		rh.setWeek(ABSUtil.getWeekNumber(today));
		rh.setDay(ABSUtil.getDayOfMonth(today));
		// Without a session the business unit of the process that made the history is used.
		rh.setBusinessUnit(getSession() == null ? history.getProcessBusinessUnit() : getSession().getCurrentBusinessUnit());
		rh.setAmount(0);
		// A quantity of 0 or less is recorded as 1.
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
		// A null or empty code is skipped without a log entry.
		if (idCode == null || idCode.length() == 0) {
			return;
		}
		try {
			// The duplicate check is per batch and ID code, so a tag already in any sub-batch of
			// the batch is skipped.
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
		// The batch's workstation may come without its transaction type, so the workstation is
		// loaded before the type is given up on.
		if (workstation != null && workstation.getUnattendedScanTransactType() == null) {
			workstation = genericLoad(workstation.getID(), Workstation.class);
		}
		if (workstation == null || workstation.getUnattendedScanTransactType() == null) {
			logger.warn("Multi-read batch " + batchID + "/" + subBatchNumber + ": no transaction type for unattended scans");
			// Response 1 is returned without calling the database processing.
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
		// A null result from the delegate is treated as no workstations.
		if (workstations != null) {
			// the delegate selects only the workstations shown at the UHF monitor
			for (Workstation ws : workstations) {
				MonitorWorkstationDTO dto = new MonitorWorkstationDTO();
				dto.setWorkstationID(ws.getID());
				dto.setWorkstationCode(ws.getCode());
				dto.setWorkstationDescription(ws.getDescription());
				dto.setReaderStatus(getWorstReaderStatus(ws));
				dtos.add(dto);
			}
		}
		// A transaction type without workstations is left out of the map rather than mapped to an
		// empty list.
		if (!dtos.isEmpty()) {
			map.put(transactionType, dtos);
		}
	}

	/**
	 * Worst status of the workstation's UHF readers: -1 when one of them failed, 1 when they are
	 * connected, 0 when no reader has reported a status (or the workstation has no reader).
	 */
	private int getWorstReaderStatus(Workstation ws) throws ServerArchipelException {
		int status = 0;
		// the workstations of the monitor come without their readers
		ArrayList readers = ws.getWorkstationUHFReaders();
		// An empty reader list is reloaded as well as a null one.
		if (readers == null || readers.isEmpty()) {
			readers = pdWorkstationUHFReader.loadAll(ws.getID());
		}
		if (readers == null) {
			return status;
		}
		for (Object o : readers) {
			WorkstationUHFReader reader = (WorkstationUHFReader) o;
			// Readers without a configuration or without a reported status do not change the
			// result.
			if (reader.getUhfReaderConfiguration() == null) {
				continue;
			}
			UHFReaderStatus readerStatus = pdUhfReaderStatus.findUHFReaderStatus(reader.getUhfReaderConfiguration().getID());
			if (readerStatus == null) {
				continue;
			}
			// A failed reader ends the scan at once, and the remaining readers are not queried.
			if (readerStatus.getStatus() == -1) {
				return -1;
			}
			// Otherwise the highest status wins. For example, readers reporting 0 and 1 give 1.
			if (readerStatus.getStatus() > status) {
				status = readerStatus.getStatus();
			}
		}
		return status;
	}

	/* ===================================== ISSUES ===================================== */

	/**
	 * Issues a non-pool item with the ID code directly to the wearer of the wearer inventory (an
	 * item of a garment dispenser or an import that is already at the customer), with the number
	 * of washes it has had. Returns the print queues of the labels.
	 */
	public ArrayList issueNonPoolItemDirect(int noOfWashings, Date deliveryDate, long workOrderID, long wearerInventoryID, long processBusinessUnitID,
			boolean issueDirect, long reasonCodeID, long qualityGradeID, long requestedGradeID, int startRentFrom, Date startDateFullRent,
			Date endDateFullRent, Date flagStartDate, boolean itemWillBeSold, boolean itemFreeOfCharge, boolean calledFromDirectIssue,
			boolean issueCustomerOwned, String idCode, int quantity, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID,
			long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, Date missingFlagDate,
			String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize, ArrayList uiFlagMissingModifications,
			boolean putMissingFlag, Supplier supplier, long wearerEmploymentID, long customerID, long plpcID, Currency currency, long stopID,
			DTONumber2 dtoPhaseInQty) throws ServerArchipelException {
		return issueNonPoolItemDirect(noOfWashings, deliveryDate, workOrderID, wearerInventoryID, processBusinessUnitID, issueDirect, reasonCodeID,
				qualityGradeID, requestedGradeID, startRentFrom, startDateFullRent, endDateFullRent, flagStartDate, itemWillBeSold, itemFreeOfCharge,
				calledFromDirectIssue, issueCustomerOwned, idCode, quantity, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID,
				issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, missingFlagDate, missingFlagRemark, substProduct, substSize,
				uiFlagMissingModifications, putMissingFlag, supplier, wearerEmploymentID, customerID, plpcID, currency, stopID, dtoPhaseInQty, false);
	}

	/**
	 * As issueNonPoolItemDirect; with withoutLabels no labels are printed (the item carries its
	 * code already).
	 */
	public ArrayList issueNonPoolItemDirect(int noOfWashings, Date deliveryDate, long workOrderID, long wearerInventoryID, long processBusinessUnitID,
			boolean issueDirect, long reasonCodeID, long qualityGradeID, long requestedGradeID, int startRentFrom, Date startDateFullRent,
			Date endDateFullRent, Date flagStartDate, boolean itemWillBeSold, boolean itemFreeOfCharge, boolean calledFromDirectIssue,
			boolean issueCustomerOwned, String idCode, int quantity, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID,
			long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, Date missingFlagDate,
			String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize, ArrayList uiFlagMissingModifications,
			boolean putMissingFlag, Supplier supplier, long wearerEmploymentID, long customerID, long plpcID, Currency currency, long stopID,
			DTONumber2 dtoPhaseInQty, boolean withoutLabels) throws ServerArchipelException {
		WearerInventory wearerInventory = genericLoadInfo(wearerInventoryID, WearerInventory.class);
		// A wearerEmploymentID of 0 or less falls back to the employment of the wearer inventory.
		WearerEmployment wearerEmployment = loadEmploymentWithWearer(wearerEmploymentID > 0 ? wearerEmploymentID : wearerInventory.getWearerEmployment().getID());
		ProductListPerCustomer plpc = plpcID > 0 ? genericLoadInfo(plpcID, ProductListPerCustomer.class) : null;
		// A customerID of 0 or less leaves the customer null, so a customer-owned issue then
		// passes no customer either.
		Customer customer = customerID > 0 ? new Customer(customerID) : null;
		// ID -1: a new item for the issue procedure (a positive ID would be a reissue)
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool(-1L);
		uniqueItem.setPrimaryID(idCode);
		uniqueItem.setWashesTotal(noOfWashings);
		uniqueItem.setCustomer(customer);
		// With withoutLabels the layouts are passed as -1, a missing delivery date becomes now,
		// and the quantity is at least 1.
		ArrayList queue = getScanProcedures().issueNonPoolUniqueItem(issueDirect, wearerInventory, wearerInventory.getProduct(),
				wearerInventory.getSizeDefinition(), wearerInventory.getFinishingMethod(), wearerEmployment, workOrderID,
				new BusinessUnit(processBusinessUnitID), deliveryDate != null ? deliveryDate : new Date(System.currentTimeMillis()), null, startRentFrom,
				startDateFullRent, endDateFullRent, new ReasonCode(reasonCodeID), flagStartDate, supplier, currency,
				issueCustomerOwned ? customer : null, itemWillBeSold, itemFreeOfCharge, new QualityGrade(qualityGradeID), new QualityGrade(requestedGradeID),
				0, false, uniqueItem, modifications, emblems, withoutLabels ? -1L : codeLabelLayoutID, withoutLabels ? -1L : nameLabelLayoutID, -1L, -1L,
				false, false, null, issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, putMissingFlag, missingFlagDate, missingFlagRemark,
				substProduct, substSize, Math.max(1, quantity), null, issueCustomerOwned, false, calledFromDirectIssue, uiFlagMissingModifications, 0,
				stopID, dtoPhaseInQty, plpc, new ArrayList<QualityGrade>());
		return queue;
	}

	/**
	 * The wearer employment with its wearer (and so the wearer's customer), as the issue
	 * procedures read them.
	 */
	private WearerEmployment loadEmploymentWithWearer(long wearerEmploymentID) throws ServerArchipelException {
		WearerEmployment wearerEmployment = genericLoadInfo(wearerEmploymentID, WearerEmployment.class);
		// A null wearer is left as it is. The wearer is otherwise reloaded so its customer is
		// available.
		if (wearerEmployment.getWearer() != null) {
			wearerEmployment.setWearer(genericLoadInfo(wearerEmployment.getWearer().getID(), Wearer.class));
		}
		return wearerEmployment;
	}

	/**
	 * Issues items of a work order line from stock to the wearer of the wearer inventory: per
	 * item a new uniquely coded item (codeUniquely) or a non-unique item, delivered on the date
	 * by the route. Returns the print queues of the labels.
	 */
	public ArrayList issueNonPoolItemFromStockWO(long deliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, long workOrderID,
			long wearerEmploymentID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requestedGradeID, long qualityGradeID,
			int startRentFrom, long startDateFullRent, long endDateFullRent, long flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold,
			boolean customerRelated, boolean outscanDelivery, boolean issueCustomerOwned, ArrayList stockTypes, ArrayList modifications, int quantity,
			ArrayList emblems, ArrayList idCodes, long codeLabelLayoutID, long nameLabelLayoutID, boolean fromCustomerOwnedStock,
			boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark,
			SubstituteProduct substProduct, SubstituteSize substSize, ArrayList reservations, boolean updateUniqueItemsProductSize,
			boolean calledFromDirectIssue, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, int garmentSequenceNumber,
			long codeLabelPrinterID, long nameLabelPrinterID, Supplier supplier, Currency currency, long plpcID, boolean issueDirect)
			throws ServerArchipelException {
		WearerInventory wearerInventory = genericLoadInfo(wearerInventoryID, WearerInventory.class);
		WearerEmployment wearerEmployment = loadEmploymentWithWearer(wearerEmploymentID);
		WorkOrderLine workOrderLine = genericLoadInfo(workOrderLineID, WorkOrderLine.class);
		ProductListPerCustomer plpc = plpcID > 0 ? genericLoadInfo(plpcID, ProductListPerCustomer.class) : null;
		Date delivery = ABSUtil.fromLongToDate(deliveryDate);
		Route route = routeID > 0 ? new Route(routeID) : null;
		// The related customer is set only when customerRelated is true and the employment has a
		// wearer.
		Customer relatedCustomer = customerRelated && wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getCustomer() : null;
		BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
		ScanProcedures scanProcedures = getScanProcedures();
		ArrayList queue = new ArrayList();
		// One grade list is passed to every issue of the loop, so what an issue puts in it carries
		// over to the next item.
		List<QualityGrade> cachedGrades = new ArrayList<QualityGrade>();
		// A quantity of 0 or less issues nothing and returns an empty queue.
		for (int i = 0; i < quantity; i++) {
			if (codeUniquely) {
				UniqueItemNonPool uniqueItem = new UniqueItemNonPool(-1L);
				// Codes are taken by position, and missing ones are generated with package type 1.
				// For example, quantity 3 with two codes generates the third code.
				String idCode = idCodes != null && i < idCodes.size() ? (String) idCodes.get(i) : generateIdCode(1);
				uniqueItem.setPrimaryID(idCode);
				queue.addAll(scanProcedures.issueNonPoolUniqueItem(issueDirect, wearerInventory, wearerInventory.getProduct(),
						wearerInventory.getSizeDefinition(), wearerInventory.getFinishingMethod(), wearerEmployment, workOrderID, processBusinessUnit,
						delivery, route, startRentFrom, ABSUtil.fromLongToDate(startDateFullRent), ABSUtil.fromLongToDate(endDateFullRent),
						new ReasonCode(reasonCodeID), ABSUtil.fromLongToDate(flagStartDate), supplier, currency, relatedCustomer, itemWillBeSold,
						itemFreeOfCharge, new QualityGrade(qualityGradeID), new QualityGrade(requestedGradeID), garmentSequenceNumber, true, uniqueItem,
						modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, false, false, null,
						issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, putMissingFlag, ABSUtil.fromLongToDate(missingFlagDate),
						missingFlagRemark, substProduct, substSize, 1, workOrderLine, issueCustomerOwned, updateUniqueItemsProductSize,
						calledFromDirectIssue, null, optionSelected, stopID, dtoPhaseInQty, plpc, cachedGrades));
			} else {
				queue.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory, wearerEmployment, processBusinessUnit, delivery, route,
						startRentFrom, ABSUtil.fromLongToDate(startDateFullRent), ABSUtil.fromLongToDate(endDateFullRent),
						ABSUtil.fromLongToDate(flagStartDate), new ReasonCode(reasonCodeID),
						wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getCustomer() : null, relatedCustomer, itemWillBeSold,
						itemFreeOfCharge, new QualityGrade(qualityGradeID), new QualityGrade(requestedGradeID), garmentSequenceNumber, true, emblems,
						codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, putMissingFlag,
						ABSUtil.fromLongToDate(missingFlagDate), substProduct, substSize, workOrderLineID, stopID));
			}
		}
		return queue;
	}

	/**
	 * Issues sales items of the work order line (items sold to the customer) from stock: per item
	 * an issue of a pool item to the customer of the order that is charged. Returns the print
	 * queues of the labels.
	 */
	public ArrayList issueSalesItem(long workOrderLineID, long processBusinessUnitID, String primaryID, int quantity, long ragReasonID,
			ArrayList modifications, ArrayList reservations, ArrayList emblems, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark,
			Supplier supplier, boolean issueAsLeaseItem, double replacementPrice, boolean customerOwned, long codeLabelLayoutID, long nameLabelLayoutID)
			throws ServerArchipelException {
		WorkOrderLine workOrderLine = genericLoadInfo(workOrderLineID, WorkOrderLine.class);
		WorkOrder workOrder = genericLoadInfo(workOrderLine.getWorkOrder().getID(), WorkOrder.class);
		ScanProcedures scanProcedures = getScanProcedures();
		ArrayList queue = new ArrayList();
		// Absent references are passed on as -1.
		long customerID = workOrder.getCustomer() != null ? workOrder.getCustomer().getID() : -1L;
		long gradeID = workOrderLine.getRequestedGrade() != null ? workOrderLine.getRequestedGrade().getID() : -1L;
		long finishingMethodID = workOrderLine.getFinishingMethod() != null ? workOrderLine.getFinishingMethod().getID() : -1L;
		long reasonCodeID = workOrder.getReasonCode() != null ? workOrder.getReasonCode().getID() : -1L;
		for (int i = 0; i < quantity; i++) {
			try {
				// Only the first item gets the given primary ID; the others are issued with null.
				ArrayList issued = scanProcedures.issuePoolItem(workOrderLine.isCodeUniquely(), false, workOrder.getID(), customerID,
						workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), finishingMethodID, reasonCodeID, gradeID, gradeID,
						i == 0 ? primaryID : null, codeLabelLayoutID, nameLabelLayoutID, emblems, null, customerOwned, customerID > 0,
						new BusinessUnit(processBusinessUnitID), supplier, -1L, -1L, -1L, false, null, issueAsLeaseItem, replacementPrice, putMissingFlag,
						ABSUtil.fromLongToDate(missingFlagDate), missingFlagRemark, 1, workOrderLine, workOrder.getDistributionPoint(), true);
				// the issued item comes first, the print queue after it
				if (issued != null && issued.size() > 1) {
					// The first element, the issued item, is dropped, and only the print queue is
					// returned.
					queue.addAll(issued.subList(1, issued.size()));
				}
			} catch (ServerArchipelException e) {
				// Checked scan errors are rethrown as they are. For other exceptions only the
				// message is kept in the new exception.
				throw e;
			} catch (Exception e) {
				throw new ServerArchipelException(e.getMessage());
			}
		}
		return queue;
	}

	/* ===================================== DELIVERY NOTES ===================================== */

	/**
	 * Checks how a scanned pool item counts on the packing note of the customer: index 0 (Boolean)
	 * true when the item is charged (false: a seasonal product out of its season that is not
	 * charged), index 1 (Boolean) true when it is delivered as a customer owned garment (COG) of
	 * the customer. With checkSeason false the season is not checked.
	 */
	public ArrayList validateDeliveryNote(UniqueItemScanInfo scanInfo, Customer customer, PackingNote packingNote, boolean checkSeason)
			throws ServerArchipelException {
		// The item stays charged when checkSeason is false or no seasonal line applies.
		boolean charged = true;
		if (checkSeason) {
			// The season is judged on the delivery date of the packing note, else on today.
			Date date = packingNote != null && packingNote.getDeliveryDate() != null ? packingNote.getDeliveryDate() : new Date(System.currentTimeMillis());
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(), scanInfo.getProductID(),
					scanInfo.getSizeID(), scanInfo.getFinishingMethodID());
			// The season is checked only for a line with a season type of positive ID that does
			// not charge rent in the inactive season.
			if (plpc != null && plpc.getSeasonType() != null && plpc.getSeasonType().getID() > 0 && !plpc.isChargeRentInactiveSeason()) {
				// the line is active on the date (it was found for it): its season is the weeks
				// of the seasons of its season type
				charged = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customer.getID(), scanInfo.getProductID(),
						scanInfo.getSizeID(), scanInfo.getFinishingMethodID(), ABSUtil.getWeekNumber(date));
			}
		}
		// The item is COG when it is customer owned and has no related customer, or its related
		// customer or owning customer is this customer. An item related to another customer is not
		// COG here.
		boolean cog = scanInfo.isCustomerOwned()
				&& (scanInfo.getRelatedCustomerID() <= 0 || scanInfo.getRelatedCustomerID() == customer.getID() || scanInfo.getCustomerID() == customer.getID());
		ArrayList result = new ArrayList(2);
		result.add(Boolean.valueOf(charged));
		result.add(Boolean.valueOf(cog));
		return result;
	}

	/* ===================================== ON SITE SOIL SCANS ===================================== */

	/**
	 * Processes the soil scans made on site at the stop by a route assistant device: each scan
	 * (a list of the ID code and the scan time "HHmmss" of today) is an inscan of the item. Items
	 * that are not found or cannot be scanned are written to the log and skipped.
	 */
	public void processOnSiteSoilScan(RALogFile log, ArrayList soilScans, long stopID, String mobileDeviceCode) throws ServerArchipelException {
		// An empty or null list returns without writing the summary line.
		if (soilScans == null || soilScans.isEmpty()) {
			return;
		}
		ScanProcedures scanProcedures = getScanProcedures();
		// Without a session or business unit, -1 is passed as the business unit.
		long businessUnitID = getSession() != null && getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1L;
		// The date is taken once before the loop, so every scan time is placed on the day the
		// processing started.
		java.util.Calendar today = java.util.Calendar.getInstance();
		int processed = 0;
		for (Object entry : soilScans) {
			ArrayList values = (ArrayList) entry;
			String idCode = (String) values.get(0);
			// The time of processing is used when the entry has no scan time.
			Timestamp scanTime = new Timestamp(System.currentTimeMillis());
			if (values.size() > 1 && values.get(1) != null) {
				String time = String.valueOf(values.get(1));
				try {
					java.util.Calendar cal = (java.util.Calendar) today.clone();
					// For example, "123045" gives 12:30:45 today. Calendar is lenient by default,
					// so a value like hour 25 rolls over to the next day rather than failing.
					cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
					cal.set(java.util.Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
					cal.set(java.util.Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
					cal.set(java.util.Calendar.MILLISECOND, 0);
					scanTime = new Timestamp(cal.getTimeInMillis());
				} catch (RuntimeException e) {
					log.write("Scan time " + time + " of " + idCode + " not readable, the time of processing is used", 2);
				}
			}
			try {
				UniqueItem uniqueItem = scanProcedures.getUniqueItemForInScan(businessUnitID, idCode, null, null, true, scanTime, 0, 0);
				scanProcedures.processInScan(uniqueItem, null, true, null, scanTime, true, null, null, 0);
				processed++;
			} catch (ServerArchipelException e) {
				log.write("On site soil scan of " + idCode + " (stop " + stopID + ", device " + mobileDeviceCode + ") not processed: " + e.getMessage(), 3);
			}
		}
		// The count is of entries processed against all entries, including skipped ones.
		log.write(processed + " of " + soilScans.size() + " on site soil scans processed", 1);
	}

	/* ===================================== STOCK AND RESIDUAL VALUE ===================================== */

	/**
	 * Moves the stock of an item in stock whose product or size is changed: one unique item less
	 * on the stock of the old product and size, one more on that of the new one, at the stock
	 * room location of the item, each with a stock transaction.
	 */
	public void updateStockWhenChangingUniqueItem(UniqueItemNonPool uniqueItem, UniqueItemNonPool oldUniqueItem) throws ServerArchipelException {
		// The stock data of the old item is used first, and that of the new item only when the old
		// one has none.
		UniqueItemFixedInfo fixedInfo = oldUniqueItem.getUniqueItemFixedInfo() != null ? oldUniqueItem.getUniqueItemFixedInfo() : uniqueItem.getUniqueItemFixedInfo();
		// Items without a stock room location have no stock to move.
		if (fixedInfo == null || fixedInfo.getStockRoomLocation() == null || fixedInfo.getStockRoomLocation().getID() <= 0) {
			return;
		}
		// When product and size are unchanged, nothing is moved.
		if (oldUniqueItem.getProduct().getID() == uniqueItem.getProduct().getID()
				&& oldUniqueItem.getSizeDefinition().getID() == uniqueItem.getSizeDefinition().getID()) {
			return;
		}
		StockRoomLocation location = genericLoadInfo(fixedInfo.getStockRoomLocation().getID(), StockRoomLocation.class);
		long gradeID = fixedInfo.getQualityGrade() != null ? fixedInfo.getQualityGrade().getID() : -1L;
		long reasonCodeID = fixedInfo.getReasonCode() != null ? fixedInfo.getReasonCode().getID() : -1L;
		Date today = new Date(System.currentTimeMillis());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The removal from the old product and size comes before the addition to the new one, and
		// both use the same date and time.
		moveStock(location, oldUniqueItem, gradeID, reasonCodeID, -1, today, now);
		moveStock(location, uniqueItem, gradeID, reasonCodeID, 1, today, now);
	}

	private void moveStock(StockRoomLocation location, UniqueItem uniqueItem, long gradeID, long reasonCodeID, int quantity, Date today, Timestamp now)
			throws ServerArchipelException {
		// Items without a related customer use the stock definition of customer -1.
		long customerID = uniqueItem.getRelatedCustomer() != null ? uniqueItem.getRelatedCustomer().getID() : -1L;
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(location.getStockRoom().getID(), uniqueItem.getProduct().getID(),
				uniqueItem.getSizeDefinition().getID(), customerID, uniqueItem.isCustomerOwned(), true);
		long srpgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, gradeID, true);
		stockRoomService.createOrStoreStockQuantity(srpgID, location.getID(), quantity, uniqueItem.isStockWithStandardSize());
		// The removal is written with type 17 and the from location, the addition with type 18 and
		// the to location.
		stockRoomService.createOrStoreStockTransaction(srpgID, reasonCodeID, quantity, true, quantity < 0 ? 17L : 18L, false, today, now,
				quantity < 0 ? location.getID() : -1L, quantity < 0 ? -1L : location.getID(), uniqueItem.getID(), "");
	}

	/**
	 * Undoes the rag entry of the residual value history of an item that comes back (module
	 * RESIDUALVALUEHISTORY): when the last entry of the item is a rag (transaction type 4) a new
	 * entry of the transaction type is written with the percentage charged (entered, else the
	 * calculated one) and the amount of the out of circulation history.
	 */
	public void undoRagResidualValueHistory(UniqueItem uniqueItem, ProductListPerCustomer plpc, OutOfCirculationHistory history, int transactionType,
			double enteredPercentage, double calculatedPercentage) throws ServerArchipelException {
		// Without the RESIDUALVALUEHISTORY module, nothing is read or written.
		if (!AppServer.getInstance().hasModule("RESIDUALVALUEHISTORY")) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("UNIQUEITEM_LINK_ID", Long.valueOf(uniqueItem.getID()));
		ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
		if (list == null || list.isEmpty()) {
			return;
		}
		ResidualValueHistory last = list.get(0);
		for (ResidualValueHistory rvh : list) {
			// The latest calculation date wins. Entries without a date are chosen only when the
			// first entry and all others lack one, and then the first in the list stays.
			if (rvh.getCalculationDate() != null && (last.getCalculationDate() == null || rvh.getCalculationDate().after(last.getCalculationDate()))) {
				last = rvh;
			}
		}
		// Only a rag entry (type 4) as the last entry is undone; any other last entry leaves the
		// history unchanged.
		if (last.getTransactionType() != 4) {
			return;
		}
		Date today = new Date(System.currentTimeMillis());
		// The last entry is reused as the new one: ID 0 and the fields below are set, and
		// everything else is copied from the rag entry.
		last.setID(0);
		last.setCalculationDate(new Timestamp(System.currentTimeMillis()));
		last.setTransactionType(transactionType);
		// The year goes with the week number rather than with the calendar date.
		last.setYear(ABSUtil.getYearNumberOfWeek(today));
		last.setWeek(ABSUtil.getWeekNumber(today));
		// An entered percentage above 0 wins. For example, entered 0 and calculated 35 give 35.
		last.setResidualValuePercentage(Double.valueOf(enteredPercentage > 0 ? enteredPercentage : calculatedPercentage));
		last.setResidualValueAmount(history != null ? history.getAmount() : 0.0);
		// The scheme is replaced only when the line has one; otherwise the scheme of the rag entry
		// is kept.
		if (plpc != null && plpc.getResidualValueScheme() != null) {
			last.setResidualValueScheme(plpc.getResidualValueScheme());
		}
		pdResidualValueHistory.create(last);
	}

}
