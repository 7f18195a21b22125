package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDDeliveryLoad;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Scan manager: the calls of the scan screens of the client (check point scan, return to stock
 * or rag, repair, flags, guaranteed minimum delivery). The work is done by the scan service, the
 * scan procedures of the session and the persistence delegates of the scan objects.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	/**
	 * Stay number of the items put on the shelf.
	 */
	private static final int STAY_ON_SHELF = 40;
	/**
	 * Label type of the code label of a garment.
	 */
	private static final int LABELTYPE_CODE = 1;
	/**
	 * Automatic flag (event type) the checkpoint scan puts on an item sent to rewash.
	 */
	private static final int AUTOFLAG_REWASH = 19;

	/**
	 * Transient: the delegates are not serialized with the manager and are null after
	 * deserialization until set again.
	 */
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemFlag pdUniqueItemFlag;
	private transient IPDScan pdScan;
	private transient IPDDeliveryLoad pdDeliveryLoad;
	private transient IPDRepairHistory pdRepairHistory;
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDAutomaticFlag pdAutomaticFlag;
	private transient IPDCustomer pdCustomer;
	private transient ReturnToStockService returnToStockService;

	@AbsTransactional
	public @Override UniqueItem getUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// IDs of 0 or below mean no item: null comes back without a lookup.
		if (uniqueItemID <= 0) {
			return null;
		}
		return scanService.getUniqueItem(uniqueItemID);
	}

	@AbsTransactional
	public @Override UniqueItemScanInfo getUniqueItemScanInfo(String idCode) throws ServerArchipelException {
		// Null or blank codes give null rather than an error; the code is trimmed, so surrounding
		// spaces do not matter.
		if (idCode == null || idCode.trim().length() == 0) {
			return null;
		}
		// When the ID codes are unique over all units, the lookup is not limited to the current
		// business unit.
		boolean checkOnBU = !AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
		long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode.trim(), checkOnBU);
		// A code with no item and an item that cannot be loaded both give null.
		if (uniqueItemID <= 0) {
			return null;
		}
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		return ui == null ? null : buildScanInfo(ui);
	}

	/**
	 * The scan information the scan screens show for the unique item.
	 */
	private UniqueItemScanInfo buildScanInfo(UniqueItem ui) throws ServerArchipelException {
		UniqueItemScanInfo info = new UniqueItemScanInfo();
		info.setId(ui.getID());
		info.setPrimaryID(ui.getPrimaryID());
		info.setPoolItem(ui.isPool());
		info.setCustomerOwned(ui.isCustomerOwned());
		info.setWashes(ui.getWashesTotal());
		info.setRepairs(ui.getRepairsTotal());
		if (ui.getCustomer() != null) {
			info.setCustomerID(ui.getCustomer().getID());
			// Narrowed to int, as the scan info holds it; a number outside the int range does not
			// survive the cast.
			info.setCustomerNumber((int) ui.getCustomer().getNumber());
			info.setCustomerName(ui.getCustomer().getName());
		}
		if (ui.getRelatedCustomer() != null) {
			info.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		}
		if (ui.getProduct() != null) {
			info.setProductID(ui.getProduct().getID());
			info.setProductCode(ui.getProduct().getCode());
			info.setProductDescription(ui.getProduct().getStrDescription());
		}
		if (ui.getSizeDefinition() != null) {
			info.setSizeID(ui.getSizeDefinition().getID());
			info.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
			info.setSizeDefinitionDescr(ui.getSizeDefinition().getStrDescription());
		}
		if (ui.getFinishingMethod() != null) {
			info.setFinishingMethodID(ui.getFinishingMethod().getID());
			info.setFinishingMethodCode(ui.getFinishingMethod().getCode());
			info.setFinishingMethodDescr(ui.getFinishingMethod().getStrDescription());
		}
		if (ui.getStay() != null) {
			info.setStayID(ui.getStay().getID());
			info.setStayDescription(ui.getStay().getStrDescription());
		}
		if (ui.getPrevStay() != null) {
			info.setPrevStayID(ui.getPrevStay().getID());
		}
		if (ui.getStatus() != null) {
			info.setStatusID(ui.getStatus().getID());
		}
		if (ui.getBusinessUnit() != null) {
			info.setProcessingBUCode(ui.getBusinessUnit().getCode());
			info.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
			if (ui.getBusinessUnit().getPlant() != null) {
				info.setPlantID(ui.getBusinessUnit().getPlant().getID());
			}
		}
		// Set from the item first; for a non-pool item whose wearer employment has a distribution
		// point, it is overwritten below by that point.
		info.setDistributionPointID(ui.getDistributionPointID());
		if (ui.getReplacementWorkOrder() != null) {
			info.setReplacementWorkOrderID(ui.getReplacementWorkOrder().getID());
		}
		if (ui.getUniqueItemFixedInfo() != null) {
			info.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
		}
		if (ui instanceof UniqueItemNonPool) {
			UniqueItemNonPool uinp = (UniqueItemNonPool) ui;
			WearerEmployment we = uinp.getWearerEmployment();
			if (we != null) {
				if (we.getWearer() != null) {
					info.setWearerNumber((int) we.getWearer().getWearerNumber());
					info.setWearerFullName(we.getWearer().getFullName());
				}
				if (we.getDistributionPoint() != null) {
					info.setDistributionPointID(we.getDistributionPoint().getID());
				}
			}
		}
		info.setFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
		// True whenever the item has a repair pointer, whatever the workstation.
		info.setRepairAutoFlagForCheckpointScan(getRepairPointerInfo(ui.getID()) != null);
		// Not tied to the item: every item scanned at the same workstation gets the same answer.
		info.setRewashAutoFlagForCheckpointScan(hasAutoFlagForCheckpointScan(AUTOFLAG_REWASH));
		return info;
	}

	/**
	 * True when the automatic flag of the event type is set up for the checkpoint scan: for the
	 * plant department of the session's workstation, or as the general automatic flag.
	 */
	private boolean hasAutoFlagForCheckpointScan(int eventType) throws ServerArchipelException {
		// The setup for the workstation's plant department is checked first; the general automatic
		// flag is the fallback, and either one is enough.
		Workstation ws = getSession().getWorkstation();
		if (ws != null && ws.getPlantDepartment() != null
				&& pdAutomaticFlag.hasAutoFlagForCheckpointScan(eventType, ws.getPlantDepartment().getID())) {
			return true;
		}
		return garmentService.getFlagForAutomaticFlagID(eventType) != null;
	}

	/**
	 * Stores a scan of the unique item at the workstation of the session. The dialog type is the
	 * transaction type of the scan; a quality test type above 0 is stored with the scan.
	 */
	@AbsTransactional(doCommit = true)
	public @Override void registerScan(long uniqueItemID, int dialogType, long qualityTestTypeID) throws ServerArchipelException {
		// The ID must name a loadable item that has a product and a size definition, as the links
		// below use them without a null check.
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Date of the same moment as the timestamp, so year, week and day match the stored scan
		// time.
		Date today = new Date(now.getTime());
		Scan scan = new Scan();
		// The scan belongs to the session's current business unit, not to the item's own.
		scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setSecondaryID(ui.getSecondaryID());
		scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		scan.setScanTimestamp(now);
		if (ui.getCustomer() != null) {
			scan.setCustomerLink(new CustomerLink(ui.getCustomer().getID()));
		}
		// The distribution point is linked only when the item has one (ID above 0).
		if (ui.getDistributionPointID() > 0) {
			scan.setDistributionPointLink(new DistributionPointLink(ui.getDistributionPointID()));
		}
		if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null) {
			scan.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) ui).getWearerEmployment().getID()));
		}
		scan.setProductLink(new ProductLink(ui.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		scan.setStatus(ui.getStatus());
		scan.setCustomerOwned(ui.isCustomerOwned());
		scan.setScanStation(getSession().getWorkstationCode());
		scan.setTransactionType(new TransactionType(dialogType));
		// An ID of 0 or below stores no quality test type.
		if (qualityTestTypeID > 0) {
			scan.setQualityTestType(new QualityTestType(qualityTestTypeID));
		}
		scan.setYear(ABSUtil.getYearNumber(today));
		scan.setWeek(ABSUtil.getWeekNumber(today));
		scan.setDayNo(ABSUtil.getDayOfMonth(today));
		pdScan.create(scan);
	}

	@AbsTransactional(doCommit = true)
	public @Override void updateStayOnShelf(long uniqueItemID) throws ServerArchipelException {
		// Looks up the stay for STAY_ON_SHELF in the session locale and stores it as the item's
		// stay.
		long stayID = AppServer.getInstance().getStayID(1, STAY_ON_SHELF, getSession().getLocale());
		pdUniqueItem.updateStayStatus(uniqueItemID, stayID, false);
	}

	/**
	 * Repair is allowed for an item of the customer when the customer has variable services and
	 * at least one active repair type can be registered.
	 */
	@AbsTransactional
	public @Override boolean isAllowedToRepair(long uniqueItemID, long customerID) throws ServerArchipelException {
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID, false);
		// Only an item of the given customer qualifies; any other owner, no customer or no item
		// gives false.
		if (ui == null || ui.getCustomer() == null || ui.getCustomer().getID() != customerID) {
			return false;
		}
		obvatia.bl.customer.Customer customer = pdCustomer.getCustomerVariableServices(customerID);
		// A customer that cannot be loaded or has variable services 0 cannot get repairs.
		if (customer == null || customer.getVariableServices() == 0) {
			return false;
		}
		// One active repair type is enough; types are not filtered by business unit here.
		ArrayList<RepairType> repairTypes = genericGetAll(null, RepairType.class);
		if (repairTypes != null) {
			for (RepairType type : repairTypes) {
				if (type.isActive()) {
					return true;
				}
			}
		}
		return false;
	}

	@AbsTransactional
	public @Override ArrayList getScanHistory(long uniqueItemID, int type) throws ServerArchipelException {
		return pdScan.getScanHistory(uniqueItemID, type);
	}

	/**
	 * Puts the flag on the unique item from today on, unless the item already carries it.
	 */
	@AbsTransactional(doCommit = true)
	public @Override void addUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		// Adding a flag the item already has does nothing, so a repeated call does not add it
		// twice.
		if (pdUniqueItemFlag.existsFlagForUniqueItem(uniqueItemID, flagID)) {
			return;
		}
		UniqueItemFlag uif = new UniqueItemFlag(new Flag(flagID), new Date(System.currentTimeMillis()), null);
		uif.setUniqueItemID(uniqueItemID);
		pdUniqueItemFlag.create(uif);
	}

	@AbsTransactional(doCommit = true)
	public @Override void deleteUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		pdUniqueItemFlag.removeUniqueItemFlag(uniqueItemID, flagID);
	}

	@AbsTransactional
	public @Override DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
		// Non-positive IDs give null (below, false) without calling the delegate.
		if (uniqueItemID <= 0) {
			return null;
		}
		return pdDeliveryLoad.getDeliveryLoadForCheckPointScan(uniqueItemID);
	}

	@AbsTransactional
	public @Override DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException {
		if (wearerInventoryID <= 0) {
			return null;
		}
		return pdDeliveryLoad.getDeliveryLoadForCheckPointScanWI(wearerInventoryID);
	}

	@AbsTransactional
	public @Override boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
		if (wearerInventoryID <= 0) {
			return false;
		}
		return pdDeliveryLoad.hasEnoughOnDeliveryLoad(wearerInventoryID, uniqueItemID);
	}

	/**
	 * Residual value percentage of the unique item: 0 or 100 percent for items without customer
	 * (see the return to stock service), otherwise the percentage the return to stock screen
	 * determines with the residual value scheme of the product list line (by the weeks in use,
	 * the washes or the weeks actually in use, as the scheme's calculation basis says).
	 */
	@AbsTransactional
	public @Override double getResidualValue(long uniqueItemID) throws ServerArchipelException {
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		// A value of 0 or above settles it for items without customer; a negative value means the
		// scheme is worked out below.
		double value = returnToStockService.getResidualValueForMissingUICust(ui);
		if (value >= 0) {
			return value;
		}
		// No customer and no value from the rule above: 0 percent.
		if (ui.getCustomer() == null) {
			return 0;
		}
		// the item comes with its flags: they give the reason code of the scheme (see
		// ReturnToStockService.getDefaultReasonCodeFromFlags)
		DTOUniqueItemReturnToStock dto = new DTOUniqueItemReturnToStock();
		dto.setUniqueItem(ui);
		// Fills the determined values, the residual value percentage among them, on the dto.
		returnToStockService.fillDeterminedValues(dto);
		return dto.getResidualValuePercentage();
	}

	/**
	 * Returns the unique item to stock, or rags it for the rag reason. The residual value
	 * percentage of the item is used as entered and calculated percentage.
	 */
	@AbsTransactional(doCommit = true)
	public @Override void returnToStockOrRag(long uniqueItemID, boolean rag, long ragReasonID) throws ServerArchipelException {
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		ScanProcedures scanProcedures = scanService.getScanProcedures();
		// The item's stored residual value serves as both the entered and the calculated
		// percentage; it is not recalculated here.
		double percentage = ui.getResidualValue();
		QualityGrade prevQuality = ui.getUniqueItemFixedInfo() == null ? null : ui.getUniqueItemFixedInfo().getQualityGrade();
		// Copied into a new list, so the procedures never work on the item's own list; no flags
		// gives an empty list.
		ArrayList scanFlags = ui.getAllUniqueItemFlags() == null ? new ArrayList() : new ArrayList(ui.getAllUniqueItemFlags());
		if (rag) {
			// A rag reason ID of 0 or below rags the item without a reason.
			RagReason ragReason = ragReasonID > 0 ? genericLoad(ragReasonID, RagReason.class) : null;
			scanProcedures.ragUniqueItem(ui, ui.getSizeDefinition(), percentage, percentage, 0, ragReason, prevQuality, scanFlags);
		} else {
			scanProcedures.returnToStockUniqueItem(ui, ui.getSizeDefinition(), percentage, percentage, 0, prevQuality, scanFlags,
					false, null, -1, -1L, -1);
		}
	}

	/**
	 * Queues a new code label of the unique item on the label printer of the workstation: the
	 * item's own code label layout, or the layout for pool items.
	 */
	@AbsTransactional(doCommit = true)
	public @Override void reprintLabel(long uniqueItemID, long workstationID) throws ServerArchipelException {
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		LabelLayout layout = null;
		int garmentSequenceNumber = 0;
		// Only non-pool items bring their own layout and garment sequence number; pool items print
		// with sequence 0.
		if (ui instanceof UniqueItemNonPool) {
			layout = ((UniqueItemNonPool) ui).getCodeLabelLayout();
			garmentSequenceNumber = ((UniqueItemNonPool) ui).getGarmentSequenceNumber();
		}
		// Also the fallback when a non-pool item has no code label layout of its own.
		if (layout == null) {
			layout = pdLabelLayout.getLabelLayoutForPoolItems();
		}
		if (layout == null) {
			throw new ServerArchipelException("NOLABELLAYOUT", "No label layout for the code label of item " + ui.getPrimaryID());
		}
		obvatia.bl.applicationaccess.LabelPrinter printer = scanService.getConfiguredLabelPrinter(layout.getID(), workstationID);
		if (printer == null) {
			throw new ServerArchipelException("NOLABELPRINTER", "No label printer configured at the workstation for label layout " + layout.getID());
		}
		// Reached only when both layout and printer were found, so a failure above queues nothing.
		applicationAccessService.createPrinterQueueRecord(ui, LABELTYPE_CODE, printer.getID(), layout.getID(), 1,
				new Date(System.currentTimeMillis()), garmentSequenceNumber, false);
	}

	/**
	 * The active repair pointer (repair flag) of the unique item; null when it has none.
	 */
	@AbsTransactional
	public @Override RepairPointerInfo getRepairPointerInfo(long uniqueItemID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("uniqueItemID", 1, uniqueItemID, 9);
		ArrayList<RepairPointerInfo> pointers = pdUniqueItemFlag.getAllRepairPointers(sc);
		// With several pointers only the first one the delegate returns is used.
		return (pointers == null || pointers.isEmpty()) ? null : pointers.get(0);
	}

	/**
	 * Registers a repair of the type on the (non-pool) unique item for the customer and wearer
	 * of the item; an uncharged repair gets amount 0 and status 1 (not to be invoiced), a charged
	 * one status 0. The repair pointer of the item is updated to today.
	 */
	@AbsTransactional(doCommit = true)
	public @Override void registerRepair(long uniqueItemID, long repairTypeID, boolean charged) throws ServerArchipelException {
		UniqueItem ui = scanService.getUniqueItem(uniqueItemID);
		// Pool items are refused with an error instead of getting a repair record.
		if (!(ui instanceof UniqueItemNonPool)) {
			throw new ServerArchipelException("REPAIRPOOLITEM", "Repairs are registered only for non-pool items (" + ui.getPrimaryID() + ")");
		}
		UniqueItemNonPool uinp = (UniqueItemNonPool) ui;
		// Loaded by ID; its default time gives the minutes below.
		RepairType repairType = genericLoad(repairTypeID, RepairType.class);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(now.getTime());
		RepairHistory rh = new RepairHistory();
		rh.setRepairType(repairType);
		rh.setCustomer(ui.getCustomer());
		rh.setUniqueItem(uinp);
		rh.setWearerEmployment(uinp.getWearerEmployment());
		if (uinp.getWearerEmployment() != null) {
			rh.setDistributionPoint(uinp.getWearerEmployment().getDistributionPoint());
		}
		rh.setProduct(ui.getProduct());
		rh.setPrimaryID(ui.getPrimaryID());
		rh.setRepairDate(now);
		rh.setYear(ABSUtil.getYearNumber(today));
		rh.setWeek(ABSUtil.getWeekNumber(today));
		rh.setDay(ABSUtil.getDayOfMonth(today));
		// The repair is booked on the session's current business unit, not on the item's.
		rh.setBusinessUnit(getSession().getCurrentBusinessUnit());
		rh.setQuantity(1);
		rh.setMinutes(repairType.getDefaultTime());
		rh.setCustomerOwned(ui.isCustomerOwned());
		// Amount stays 0 for charged repairs too; the status below decides whether it is invoiced.
		rh.setAmount(0);
		rh.setStatus(charged ? 0 : 1);
		pdRepairHistory.create(rh);
		// The repair pointer moves to today only after the history record is written, in the same
		// call.
		pdUniqueItemFlag.createOrUpdateUniqueItemFlag(uniqueItemID, today);
	}
}
