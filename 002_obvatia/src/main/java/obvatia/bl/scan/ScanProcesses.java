package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerInventoryCredit;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDBundleSortBox;
import obvatia.dal.scan.IPDCustomerReissuePrice;
import obvatia.dal.scan.IPDResidualValueHistory;
import obvatia.dal.scan.IPDUniqueORPackRagContents;
import obvatia.dal.scan.IPDWebServiceTransaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDUniqueORPackUniqueContents;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDAlternativeSizeDefinition;
import obvatia.dal.product.IPDFabricCharge;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDCustomerRagReason;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDOutOfStockHistory;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueBundleItemLink;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the scan procedures: the persistence delegates and services the scans use, the scan
 * settings of the plant (read by initialize), the flags offered per scan dialog and the list of
 * unique items scanned in the current scan run.
 */
public abstract class ScanProcesses extends GenericScanProcedures {

	/**
	 * Scan dialogs whose flag options are loaded by getFlagsForMultipleDialogs; the flags of a
	 * dialog are set up under its scan type (1 for the first dialog, 2 for the second, ...).
	 */
	protected static final String[] SCAN_DIALOGS = UniqueItem.SCAN_DIALOG_CODES;

	protected transient IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;
	protected transient IPDBusinessUnit pdBusinessUnit;
	protected transient IPDCleanroomBatch pdCleanroomBatch;
	protected transient IPDCleanroomBatchContent pdCleanroomBatchContent;
	protected transient IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	protected transient IPDCleanroomBatchCustomer pdCleanroomBatchCust;
	protected transient IPDCountry pdCountry;
	protected transient IPDCurrency pdCurrency;
	protected transient IPDCustomer pdCustomer;
	protected transient IPDCustomerActivities pdCustomerActivities;
	protected transient IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	protected transient IPDCustomerRagReason pdCustomerRagReason;
	protected transient IPDDeliveryVariations pdDeliveryVariations;
	protected transient IPDDistributionPoint pdDistributionPoint;
	protected transient IPDFabricCharge pdFabricCharge;
	protected transient IPDFinishingMethod pdFinishingMethod;
	protected transient IPDFlag pdFlag;
	protected transient IPDGDTransaction pdGDTransaction;
	protected transient IPDGarmentDispenser pdGarmentDispenser;
	protected transient IPDGarmentSalesHistory pdGarmentSalesHistory;
	protected transient IPDInvoiceHeader pdInvoiceHeader;
	protected transient IPDIssueHistory pdIssueHistory;
	protected transient IPDLocker pdLocker;
	protected transient IPDModification pdModification;
	protected transient IPDNonUniqueItem pdNonUniqueItem;
	protected transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	protected transient IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected transient IPDOutOfStockHistory pdOutOfStockHistory;
	protected transient IPDPlant pdPlant;
	protected transient IPDPlantDepartment pdPlantDepartment;
	protected transient IPricesPDHelper pdPrices;
	protected transient IPDProduct pdProduct;
	protected transient IPDProductConversionLine pdProductConversionLine;
	protected transient IPDProductConversionSize pdProductConversionSize;
	protected transient IPDPurchaseOrderLine pdPurchaseOrderLine;
	protected transient IPDQualityGrade pdQualityGrade;
	protected transient IPDRagReason pdRagReason;
	protected transient IPDRaggedItem pdRaggedItem;
	protected transient IPDReceiveInStockHistory pdReceiveInStockHistory;
	protected transient IPDRepairHistory pdRepairHistory;
	protected transient IPDResidualValueScheme pdResidualValueScheme;
	protected transient IPDRoute pdRoute;
	protected transient IPDRouteControl pdRouteControl;
	protected transient IPDRouteStop pdRouteStop;
	protected transient IPDSizeDefinition pdSizeDefinition;
	protected transient IPDStatus pdStatus;
	protected transient IPDStay pdStay;
	protected transient IPDStockQuantity pdStockQuantity;
	protected transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	protected transient IPDStockRoom pdStockRoom;
	protected transient IPDStockRoomLocation pdStockRoomLocation;
	protected transient IPDStockTransaction pdStockTransaction;
	protected transient IPDStockTransferHeader pdStockTransferHeader;
	protected transient IPDStockTransferLine pdStockTransferLine;
	protected transient IPDStop pdStop;
	protected transient IPDUniqueBundle pdUniqueBundle;
	protected transient IPDUniqueBundleItemLink pdUniqueBundleItemLink;
	protected transient IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	protected transient IPDUniqueItemFlag pdUniqueItemFlag;
	protected transient IPDUniqueItemRoute pdUniqueItemRoute;
	protected transient IPDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
	protected transient IPDUnrelatedLoan pdUnrelatedLoan;
	protected transient IPDWearerEmploymentLink pdWearerEmploymentLink;
	protected transient IPDWearerInventory pdWearerInventory;
	protected transient IPDWorkOrder pdWorkOrder;
	protected transient IPDWorkOrderLine pdWorkOrderLine;
	protected transient IPDWorkstation pdWorkstation;
	protected transient IPDActiveStockDelivery pdActiveStockDelivery;
	protected transient IPDBundleSortBox pdBundleSortBox;
	protected transient IPDCustomerReissuePrice pdCustomerReissuePrice;
	protected transient IPDResidualValueHistory pdResidualValueHistory;
	protected transient IPDUniqueORPackRagContents pdUniqueORPackRagContents;
	protected transient IPDWebServiceTransaction pdWebServiceTransaction;
	protected transient IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	protected transient IPDWearerInventoryCredit pdWearerInventoryCredit;

	/** 'I': washes are counted at inscan, 'O': at outscan. */
	private char countWashesAt = 'I';
	private int outscanAllowHourInterval;
	private int inscanAllowHourInterval;
	private int useTreatmentCheck;
	private int weeksLossGracePeriod;
	private int chargeResValueForGrade;
	private int deliveryDetermination;
	private boolean scanByRoute;

	/** Plant works with batch jobs (module BATCHJOB). */
	protected boolean useBatchJob;
	/** The route plant of an item is looked up for its internal processing business unit. */
	protected boolean checkForInternalProcessingBU;
	/** The customer of the scan converts products (conversion lines apply). */
	protected boolean hasCustomerConversionProduct;
	/** Putting items in circulation is delayed until the delivery is confirmed. */
	protected boolean bDelayInCirc;

	/** Settings of the multi scan run that applies to every item scanned in it. */
	protected boolean m_increaseWashes;
	protected Timestamp m_lastoutscandate;
	protected Date m_planneddeliverydate;

	/**
	 * Flags offered on each scan dialog, by dialog name (see SCAN_DIALOGS).
	 */
	protected Map<String, ArrayList<Flag>> flagOptionsPerDialog = new HashMap<String, ArrayList<Flag>>();

	/**
	 * Unique items scanned in the current scan run.
	 */
	private final ArrayList<UniqueItem> currentUniqueItems = new ArrayList<UniqueItem>();

	/**
	 * Packing notes the items of this run are outscanned on, by packing note ID.
	 */
	private final Map<Long, PackingNote> packingNotes = new HashMap<Long, PackingNote>();

	/**
	 * Active stock delivery the active stock outscans are made for.
	 */
	private String activeStockOutscanDelivery;

	/**
	 * Bundle found for the next bundle outscan on a packing note line.
	 */
	private UniqueBundle currentBundle;

	protected ScanProcesses() {
		super();
	}

	/**
	 * Prepares the procedures for scans in the plant process (null: scans of the session user)
	 * and reads the scan settings of the plant. A setting that cannot be read keeps its default
	 * and the error is logged.
	 */
	public void initialize(PlantProcess plantProcess) throws ServerArchipelException {
		this.plantProcess = plantProcess;
		// the price helper is a prototype bean, which field injection leaves out: one of its own
		// for these procedures, answering prices for the plant process
		if (pdPrices == null) {
			pdPrices = obvatia.bl.Main.getBean(obvatia.dal.customer.PricesPDHelper.class);
		}
		pdPrices.setPlantProcess(plantProcess);
		currentUniqueItems.clear();
		flagOptionsPerDialog.clear();
		Plant plant = getPlant();
		AppServer appServer = AppServer.getInstance();
		try {
			countWashesAt = appServer.getCharSettingValue(plant, "COUNTWASHESAT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " COUNTWASHESAT");
		}
		try {
			outscanAllowHourInterval = appServer.getIntSettingValue(plant, "OUTSCANALLOWHOURINTERVAL");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " OUTSCANALLOWHOURINTERVAL");
		}
		try {
			inscanAllowHourInterval = appServer.getIntSettingValue(plant, "INSCANALLOWHOURINTERVAL");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " INSCANALLOWHOURINTERVAL");
		}
		try {
			useTreatmentCheck = appServer.getIntSettingValue(plant, "USETREATMENTCHECK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " USETREATMENTCHECK");
		}
		try {
			weeksLossGracePeriod = appServer.getIntSettingValue(plant, "WEEKSLOSSGRACEPERIOD");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " WEEKSLOSSGRACEPERIOD");
		}
		try {
			chargeResValueForGrade = appServer.getIntSettingValue(plant, "CHARGERESVALUEFORGRADE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " CHARGERESVALUEFORGRADE");
		}
		try {
			scanByRoute = appServer.getBooleanSettingValue(plant, "SCANBYROUTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " SCANBYROUTE");
		}
		try {
			deliveryDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " DELIVERYDETERMINATION");
		}
		useBatchJob = appServer.hasModule("BATCHJOB");
	}

	public char getCountWashesAt() {
		return countWashesAt;
	}

	public int getOutscanAllowHourInterval() {
		return outscanAllowHourInterval;
	}

	public int getInscanAllowHourInterval() {
		return inscanAllowHourInterval;
	}

	public int getUseTreatmentCheck() {
		return useTreatmentCheck;
	}

	public int getWeeksLossGracePeriod() {
		return weeksLossGracePeriod;
	}

	public int getChargeResValueForGrade() {
		return chargeResValueForGrade;
	}

	public int getDeliveryDetermination() {
		return deliveryDetermination;
	}

	public boolean isScanByRoute() {
		return scanByRoute;
	}

	public void setCheckForInternalProcessingBU(boolean checkForInternalProcessingBU) {
		this.checkForInternalProcessingBU = checkForInternalProcessingBU;
	}

	public void setHasCustomerConversionProduct(boolean hasCustomerConversionProduct) {
		this.hasCustomerConversionProduct = hasCustomerConversionProduct;
	}

	/**
	 * Plant department of the scans: that of the workstation of the session; -1 in a plant
	 * process.
	 */
	protected long getPlantDepartmentID() {
		if (getSession() == null) {
			return -1L;
		}
		return getSession().getCurrentPlantDepartmentID();
	}

	/**
	 * Loads the flags offered on each scan dialog (without the automatic flags) into
	 * flagOptionsPerDialog.
	 */
	protected void getFlagsForMultipleDialogs() throws ServerArchipelException {
		flagOptionsPerDialog.clear();
		for (int i = 0; i < SCAN_DIALOGS.length; i++) {
			ArrayList<Flag> flags = new ArrayList<Flag>();
			ArrayList found = pdFlag.getAllFlagsNoAutomatic((short) (i + 1), false);
			if (found != null) {
				for (Object flag : found) {
					flags.add((Flag) flag);
				}
			}
			flagOptionsPerDialog.put(SCAN_DIALOGS[i], flags);
		}
	}

	/**
	 * Brings the flags of the item in line with the flags chosen on a scan dialog: a flag the
	 * dialog offers is kept on the item only when it was chosen, and a chosen flag the item does
	 * not carry yet is added. Flags the dialog does not offer are left as they are.
	 */
	protected void updateFlagsList(UniqueItem uniqueItem, ArrayList scanFlags, ArrayList<Flag> dialogFlags) {
		ArrayList<UniqueItemFlag> itemFlags = uniqueItem.getAllUniqueItemFlags();
		if (itemFlags == null) {
			itemFlags = new ArrayList<UniqueItemFlag>();
			uniqueItem.setAllUniqueItemFlags(itemFlags);
		}
		if (dialogFlags != null) {
			for (Iterator<UniqueItemFlag> it = itemFlags.iterator(); it.hasNext();) {
				UniqueItemFlag itemFlag = it.next();
				if (containsFlag(dialogFlags, itemFlag.getID()) && (scanFlags == null || !containsFlag(scanFlags, itemFlag.getID()))) {
					it.remove();
				}
			}
		}
		if (scanFlags != null) {
			for (Object scanFlag : scanFlags) {
				Flag flag = (Flag) scanFlag;
				if (!containsFlag(itemFlags, flag.getID())) {
					itemFlags.add(flag instanceof UniqueItemFlag ? (UniqueItemFlag) flag
							: new UniqueItemFlag(flag, new Date(System.currentTimeMillis()), ""));
				}
			}
		}
	}

	private static boolean containsFlag(ArrayList flags, long flagID) {
		for (Object flag : flags) {
			if (((Flag) flag).getID() == flagID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the item to the items scanned in this run, in place of an earlier scan of it.
	 */
	public void addUI(UniqueItem uniqueItem) {
		removeUI(uniqueItem.getID());
		currentUniqueItems.add(uniqueItem);
	}

	/**
	 * Removes the item from the items scanned in this run.
	 */
	public void removeUI(long uniqueItemID) {
		for (Iterator<UniqueItem> it = currentUniqueItems.iterator(); it.hasNext();) {
			if (it.next().getID() == uniqueItemID) {
				it.remove();
			}
		}
	}

	/**
	 * The item with the ID scanned in this run; null when it was not scanned.
	 */
	protected UniqueItem getCurrentUniqueItem(long uniqueItemID) {
		for (UniqueItem uniqueItem : currentUniqueItems) {
			if (uniqueItem.getID() == uniqueItemID) {
				return uniqueItem;
			}
		}
		return null;
	}

	/**
	 * The item with the ID code (primary or secondary ID) scanned in this run; null when it was
	 * not scanned.
	 */
	protected UniqueItem getCurrentUniqueItem(String idCode) {
		if (idCode == null) {
			return null;
		}
		for (UniqueItem uniqueItem : currentUniqueItems) {
			if (idCode.equals(uniqueItem.getPrimaryID()) || idCode.equals(uniqueItem.getSecondaryID())) {
				return uniqueItem;
			}
		}
		return null;
	}

	/**
	 * Loads the item with the ID code in the business unit (-1: any business unit), searching
	 * the secondary ID too when searchSecondaryID is set; null when no item has the code.
	 */
	protected UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean searchSecondaryID, boolean overAllUniqueGarmentID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemByIDCode(businessUnitID, idCode, searchSecondaryID, overAllUniqueGarmentID);
	}

	/**
	 * Loads the item with the ID, fully when loadDetails is set; null when there is no such item
	 * or it belongs to another business unit than the given one (0 or less: any).
	 */
	protected UniqueItem getUniqueItemByIDCode(long businessUnitID, long uniqueItemID, boolean loadDetails) throws ServerArchipelException {
		if (uniqueItemID <= 0) {
			return null;
		}
		UniqueItem uniqueItem = pdUniqueItem.isPoolItem(uniqueItemID) ? new UniqueItemPool(uniqueItemID) : new UniqueItemNonPool(uniqueItemID);
		if (loadDetails) {
			pdUniqueItem.load(uniqueItem);
		} else {
			pdUniqueItem.loadInfo(uniqueItem);
		}
		if (businessUnitID > 0 && uniqueItem.getBusinessUnit() != null && uniqueItem.getBusinessUnit().getID() != businessUnitID) {
			return null;
		}
		return uniqueItem;
	}

	/**
	 * A new list with the elements of the first list followed by those of the second; null
	 * lists count as empty.
	 */
	protected ArrayList mixArrays(ArrayList first, ArrayList second) {
		ArrayList mixed = new ArrayList();
		if (first != null) {
			mixed.addAll(first);
		}
		if (second != null) {
			mixed.addAll(second);
		}
		return mixed;
	}

	/* ===================================== PACKING NOTES OF THE RUN ===================================== */

	/**
	 * Keeps the packing note the items of this run are outscanned on, in place of an earlier copy.
	 */
	public void addPN(PackingNote packingNote) {
		if (packingNote != null) {
			packingNotes.put(Long.valueOf(packingNote.getID()), packingNote);
		}
	}

	/**
	 * Forgets the packing note (for example when another note is opened).
	 */
	public void removePN(long packingNoteID) {
		packingNotes.remove(Long.valueOf(packingNoteID));
	}

	/**
	 * The packing note kept for this run; loaded and kept when it is not kept yet.
	 */
	protected PackingNote getPN(long packingNoteID) throws ServerArchipelException {
		PackingNote packingNote = packingNotes.get(Long.valueOf(packingNoteID));
		if (packingNote == null && packingNoteID > 0) {
			packingNote = genericLoadInfo(packingNoteID, PackingNote.class);
			addPN(packingNote);
		}
		return packingNote;
	}

	/* ===================================== ACTIVE STOCK ===================================== */

	/**
	 * Sets the active stock delivery the next active stock outscans are made for, with the
	 * planned delivery date and the outscan time of the run (null: the date of the delivery and
	 * the time of each scan).
	 */
	public void setActiveStockOutscanDelivery(String activeStockDelivery, Date plannedDeliveryDate, Timestamp lastOutscanDate) {
		this.activeStockOutscanDelivery = activeStockDelivery;
		this.m_planneddeliverydate = plannedDeliveryDate;
		this.m_lastoutscandate = lastOutscanDate;
	}

	public String getActiveStockOutscanDelivery() {
		return activeStockOutscanDelivery;
	}

	/**
	 * Outscans a pool item of active stock for the active stock delivery set by
	 * setActiveStockOutscanDelivery: the item goes out to the distribution point of the delivery.
	 * With increaseWashes the washes are counted; with putInCirculation the item is put in
	 * circulation at once.
	 */
	public void processActiveStockOutScan(UniqueItemPool uniqueItem, ArrayList scanFlags, boolean increaseWashes, boolean putInCirculation,
			boolean storeItem) throws ServerArchipelException {
		ActiveStockDelivery delivery = activeStockOutscanDelivery == null ? null : pdActiveStockDelivery.load(activeStockOutscanDelivery);
		Timestamp scanTime = m_lastoutscandate != null ? m_lastoutscandate : new Timestamp(System.currentTimeMillis());
		Date deliveryDate = m_planneddeliverydate;
		if (deliveryDate == null && delivery != null) {
			deliveryDate = delivery.getDeliveryDate();
		}
		if (deliveryDate == null) {
			deliveryDate = new Date(scanTime.getTime());
		}
		DistributionPoint dip = delivery != null && delivery.getDistributionPoint() != null ? delivery.getDistributionPoint()
				: uniqueItem.getDistributionPoint();
		uniqueItem.setDeliveryFromStock(true);
		if (dip != null) {
			uniqueItem.setDistributionPoint(dip);
			uniqueItem.setLastDistributionPoint(dip);
		}
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		doOutScan(uniqueItem, scanFlags, increaseWashes, null, scanTime, 2L, customerID, dip, deliveryDate);
		if (putInCirculation) {
			putAssignedInCirculation(uniqueItem, deliveryDate, scanTime, 24L, false, deliveryDate, false);
		} else if (storeItem) {
			pdUniqueItem.storeInfo(uniqueItem);
		}
	}

	/* ===================================== LOOK-UP OF ITEMS FOR SCANS ===================================== */

	/**
	 * The item with the ID code in the business unit, the OR pack items included: when
	 * checkORPack is set an item with the code that is an OR pack content is found through its
	 * pack too. Throws NoDataFoundException when no item has the code.
	 */
	public UniqueItem getUniqueItemByIDCodeCheckForORPack(long businessUnitID, String idCode, boolean searchSecondaryID, boolean overAllUniqueGarmentID,
			boolean checkORPack) throws ServerArchipelException {
		UniqueItem uniqueItem;
		if (checkORPack) {
			uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, businessUnitID > 0, overAllUniqueGarmentID, searchSecondaryID, false);
		} else {
			uniqueItem = getUniqueItemByIDCode(businessUnitID, idCode, searchSecondaryID, overAllUniqueGarmentID);
		}
		if (uniqueItem == null) {
			throw new NoDataFoundException(res.getString("msgErrUniqueItemNotFound") + " " + idCode);
		}
		return uniqueItem;
	}

	/**
	 * Loads the item scanned in the business unit for a pool outscan (the scan date is the date
	 * of an imported scan) and checks that it is a pool item. Throws NoDataFoundException when no
	 * item has the code and ScanException when it is no pool item.
	 */
	public UniqueItem getUniqueItemForPoolOutScan(long businessUnitID, String idCode, java.util.Date scanDate) throws ServerArchipelException {
		return getUniqueItemForPoolOutScan(businessUnitID, idCode, scanDate, -1L);
	}

	/**
	 * As getUniqueItemForPoolOutScan(businessUnitID, idCode, scanDate); with a customer (-1: any)
	 * the item must be of that customer.
	 */
	public UniqueItem getUniqueItemForPoolOutScan(long businessUnitID, String idCode, java.util.Date scanDate, long customerID)
			throws ServerArchipelException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, idCode, true, false);
		if (uniqueItem == null) {
			throw new NoDataFoundException(res.getString("msgErrUniqueItemNotFound") + " " + idCode);
		}
		if (!(uniqueItem instanceof UniqueItemPool)) {
			uniqueItem = getUniqueItemByIDCode(businessUnitID, uniqueItem.getID(), true);
		}
		if (!(uniqueItem instanceof UniqueItemPool)) {
			throw new ScanException(res.getString("msgErrNoPoolItem") + " " + idCode);
		}
		if (customerID > 0 && uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getID() != customerID) {
			throw new ScanException(res.getString("msgErrItemOtherCustomer") + " " + idCode);
		}
		if (scanDate != null && uniqueItem.getLastScanDate() != null && uniqueItem.getLastScanDate().getTime() > scanDate.getTime()) {
			throw new ScanException(res.getString("msgErrScanBeforeLastScan") + " " + idCode);
		}
		addUI(uniqueItem);
		return uniqueItem;
	}

	/**
	 * The bundle with the ID code for a pool outscan for the customer (-1: any). Throws
	 * NoDataFoundException when no bundle has the code and ScanException when it is of another
	 * customer.
	 */
	public UniqueBundle getUniqueBundleForPoolOutScan(long businessUnitID, String idCode, long customerID) throws ServerArchipelException {
		UniqueBundle bundle = pdUniqueBundle.getUniqueBundleIDCode(-1L, idCode);
		if (bundle == null || (businessUnitID > 0 && bundle.getBusinessUnit() != null && bundle.getBusinessUnit().getID() != businessUnitID)) {
			throw new NoDataFoundException(res.getString("msgErrBundleNotFound") + " " + idCode);
		}
		if (customerID > 0 && bundle.getCustomer() != null && bundle.getCustomer().getID() != customerID) {
			throw new ScanException(res.getString("msgErrItemOtherCustomer") + " " + idCode);
		}
		currentBundle = bundle;
		return bundle;
	}

	/**
	 * Loads the item with the ID code for an inscan in the business unit. An imported scan
	 * (scanDate set) may not be older than the last scan of the item, nor within the inscan
	 * interval after it (hour interval, -1: the plant setting; minutes, -1: none).
	 */
	public UniqueItem getUniqueItemForInScan(long businessUnitID, String idCode, ArrayList scanFlags, DistributionPoint distributionPoint,
			boolean searchSecondaryID, java.util.Date scanDate, int hourInterval, int minuteInterval) throws ServerArchipelException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, idCode, searchSecondaryID, false);
		if (uniqueItem == null) {
			throw new NoDataFoundException(res.getString("msgErrUniqueItemNotFound") + " " + idCode);
		}
		uniqueItem = getUniqueItemByIDCode(businessUnitID, uniqueItem.getID(), true);
		if (distributionPoint != null) {
			uniqueItem.setLastDistributionPoint(distributionPoint);
		}
		if (scanFlags != null) {
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(UniqueItem.getDialogCodeForScanType(1)));
		}
		long interval = (hourInterval >= 0 ? hourInterval : getInscanAllowHourInterval()) * 3600000L + Math.max(0, minuteInterval) * 60000L;
		checkScanTime(uniqueItem, uniqueItem.getLastInScanDate(), scanDate, interval);
		addUI(uniqueItem);
		return uniqueItem;
	}

	/**
	 * Checks a garment dispenser item before its inscan: it must be a known item that was not
	 * inscanned within the inscan interval. The problem is written to the log and thrown as
	 * ScanException.
	 */
	public void getUniqueItemForInScan(UniqueItem uniqueItem, ScheduledProcessLogFile log) throws ServerArchipelException {
		checkItemForGDScan(uniqueItem, log, uniqueItem.getLastInScanDate(), getInscanAllowHourInterval());
	}

	/**
	 * Checks a garment dispenser item before its outscan: it must be a known item that was not
	 * outscanned within the outscan interval. The problem is written to the log and thrown as
	 * ScanException.
	 */
	public void getUniqueItemForOutScan(UniqueItem uniqueItem, ScheduledProcessLogFile log) throws ServerArchipelException {
		checkItemForGDScan(uniqueItem, log, uniqueItem.getLastOutScanDate(), getOutscanAllowHourInterval());
	}

	private void checkItemForGDScan(UniqueItem uniqueItem, ScheduledProcessLogFile log, Timestamp lastScan, int hourInterval) throws ServerArchipelException {
		if (uniqueItem == null || uniqueItem.getID() <= 0) {
			String message = res.getString("msgErrUniqueItemNotFound");
			if (log != null) {
				log.addMessageLinePlusNewLine(message);
			}
			throw new ScanException(message);
		}
		try {
			checkScanTime(uniqueItem, lastScan, new java.util.Date(), hourInterval * 3600000L);
		} catch (ScanException e) {
			if (log != null) {
				log.addMessageLinePlusNewLine(uniqueItem.getPrimaryID() + ": " + e.getMessage());
			}
			throw e;
		}
		addUI(uniqueItem);
	}

	private void checkScanTime(UniqueItem uniqueItem, Timestamp lastScan, java.util.Date scanDate, long intervalMillis) throws ScanException {
		if (lastScan == null || scanDate == null) {
			return;
		}
		if (scanDate.getTime() < lastScan.getTime()) {
			throw new ScanException(res.getString("msgErrScanBeforeLastScan") + " " + uniqueItem.getPrimaryID());
		}
		if (intervalMillis > 0 && scanDate.getTime() - lastScan.getTime() < intervalMillis) {
			throw new ScanException(res.getString("msgErrScanWithinInterval") + " " + uniqueItem.getPrimaryID());
		}
	}

	/* ===================================== SCANS ===================================== */

	/**
	 * Fills the scan of the pool item: time, customer, distribution point, product, size, stay
	 * and the flags of the scan (null: the flags of the item).
	 */
	public void fillScan(Scan scan, UniqueItemPool uniqueItem, ArrayList scanFlags, Timestamp scanTime, long customerID, DistributionPoint distributionPoint) {
		fillScanCommon(scan, uniqueItem, scanFlags, scanTime, customerID, distributionPoint);
	}

	private void fillScanCommon(Scan scan, UniqueItem uniqueItem, ArrayList scanFlags, Timestamp scanTime, long customerID, DistributionPoint distributionPoint) {
		Timestamp time = scanTime != null ? scanTime : new Timestamp(System.currentTimeMillis());
		scan.setScanTimestamp(time);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(time);
		scan.setYear(cal.get(java.util.Calendar.YEAR));
		scan.setWeek(cal.get(java.util.Calendar.WEEK_OF_YEAR));
		scan.setDayNo(cal.get(java.util.Calendar.DAY_OF_WEEK));
		scan.setPrimaryID(uniqueItem.getPrimaryID());
		scan.setSecondaryID(uniqueItem.getSecondaryID());
		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		if (customerID > 0) {
			scan.setCustomerLink(new CustomerLink(customerID));
		}
		if (distributionPoint != null && distributionPoint.getID() > 0) {
			scan.setDistributionPointLink(new DistributionPointLink(distributionPoint.getID()));
		}
		if (uniqueItem.getProduct() != null) {
			scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		}
		if (uniqueItem.getSizeDefinition() != null) {
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		}
		if (uniqueItem.getBusinessUnit() != null) {
			scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		}
		scan.setPrevStay(uniqueItem.getPrevStay());
		scan.setStay(uniqueItem.getStay());
		scan.setStatus(uniqueItem.getStatus());
		scan.setAllFlags(scanFlags != null ? scanFlags : uniqueItem.getAllUniqueItemFlags());
		if (getSession() != null && getSession().getWorkstation() != null) {
			scan.setScanStation(getSession().getWorkstation().getCode());
		}
	}

	/**
	 * Makes and stores the scan of the item with the transaction type.
	 */
	private Scan createScan(UniqueItem uniqueItem, long transactionTypeID, ArrayList scanFlags, Timestamp scanTime, long customerID,
			DistributionPoint distributionPoint) throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(getSession() != null ? getSession().toUserSession() : null, transactionTypeID);
		fillScanCommon(scan, uniqueItem, scanFlags, scanTime, customerID, distributionPoint);
		pdScan.create(scan);
		return scan;
	}

	/**
	 * The outscan of an item: the washes are counted (when increaseWashes and washes count at
	 * outscan), the item is set out to the distribution point and the scan is stored.
	 */
	private Scan doOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean increaseWashes, BusinessUnit businessUnit, Timestamp scanTime,
			long transactionTypeID, long customerID, DistributionPoint distributionPoint, Date plannedDeliveryDate) throws ServerArchipelException {
		Timestamp time = scanTime != null ? scanTime : new Timestamp(System.currentTimeMillis());
		if (businessUnit != null) {
			uniqueItem.setBusinessUnit(businessUnit);
		}
		if (scanFlags != null) {
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(UniqueItem.getDialogCodeForScanType(2)));
		}
		if (increaseWashes && getCountWashesAt() == 'O') {
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			if (uniqueItem instanceof UniqueItemNonPool) {
				((UniqueItemNonPool) uniqueItem).setWashesThisIssue(((UniqueItemNonPool) uniqueItem).getWashesThisIssue() + 1);
			}
			attachMaxWashesFlag(uniqueItem, new Date(time.getTime()));
		}
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 20, getLocale())));
		uniqueItem.setStayChangeDate(time);
		uniqueItem.setLastOutScanDate(time);
		uniqueItem.setLastScanDate(time);
		if (plannedDeliveryDate != null) {
			uniqueItem.setPlannedDeliveryDate(plannedDeliveryDate);
		}
		Scan scan = createScan(uniqueItem, transactionTypeID, scanFlags, time, customerID, distributionPoint);
		pdUniqueItem.storeInfo(uniqueItem);
		return scan;
	}

	/**
	 * Adds the automatic flag for the maximum number of washes when the item reaches it.
	 */
	private void attachMaxWashesFlag(UniqueItem uniqueItem, Date date) throws ServerArchipelException {
		int maxWashes = getMaxWashes(uniqueItem, null);
		Flag flagMaxWashes = getAutomaticFlag(1);
		if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) {
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
			uif.setFlagType((short) 1);
			uif.setStartDate(date);
			uif.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
			}
			uniqueItem.getAllUniqueItemFlags().add(uif);
		}
	}

	/**
	 * Maximum number of washes of the item: that of the product list line of the customer when
	 * given and set, else that of the product; 0 means no limit.
	 */
	public int getMaxWashes(UniqueItem uniqueItem, ProductListPerCustomer plpc) {
		if (plpc != null && plpc.getMaxWashes() > 0) {
			return plpc.getMaxWashes();
		}
		return uniqueItem.getProduct() != null ? uniqueItem.getProduct().getMaxWashes() : 0;
	}

	/**
	 * Inscan of an item: washes are counted when they count at inscan, the item comes in soiled
	 * (stay) and the scan is stored. A scan time null means now.
	 */
	public Scan processInScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean increaseWashes, BusinessUnit businessUnit, Timestamp scanTime,
			boolean storeItem, DistributionPoint distributionPoint, Route route, int scanDateOffset) throws ServerArchipelException {
		Timestamp time = scanTime != null ? scanTime : new Timestamp(System.currentTimeMillis());
		if (businessUnit != null) {
			uniqueItem.setBusinessUnit(businessUnit);
		}
		if (scanFlags != null) {
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(UniqueItem.getDialogCodeForScanType(1)));
		}
		if (increaseWashes && getCountWashesAt() == 'I') {
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			if (uniqueItem instanceof UniqueItemNonPool) {
				((UniqueItemNonPool) uniqueItem).setWashesThisIssue(((UniqueItemNonPool) uniqueItem).getWashesThisIssue() + 1);
			}
			attachMaxWashesFlag(uniqueItem, new Date(time.getTime()));
		}
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getLocale())));
		uniqueItem.setStayChangeDate(time);
		uniqueItem.setLastInScanDate(time);
		uniqueItem.setLastScanDate(time);
		if (distributionPoint != null) {
			uniqueItem.setLastDistributionPoint(distributionPoint);
		}
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		Scan scan = uniqueItem.makeScan(getSession() != null ? getSession().toUserSession() : null, 1L);
		fillScanCommon(scan, uniqueItem, scanFlags, time, customerID, distributionPoint);
		scan.setScanDateOffset(scanDateOffset);
		if (route != null) {
			scan.setRoute(route);
		}
		pdScan.create(scan);
		if (storeItem) {
			pdUniqueItem.storeInfo(uniqueItem);
		}
		removeUI(uniqueItem.getID());
		return scan;
	}

	/**
	 * Outscan of an item by a plant process or an import, as processOutScan with the full
	 * arguments: no transfer of route, no packing note.
	 */
	public Scan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean increaseWashes, boolean storeItem, BusinessUnit businessUnit,
			Timestamp scanTime, long wearerEmploymentID, int outScanType) throws ServerArchipelException {
		return processOutScan(uniqueItem, scanFlags, increaseWashes, storeItem, businessUnit, scanTime, wearerEmploymentID, false, 0L, null, false,
				outScanType);
	}

	/**
	 * Outscan of an item: washes are counted when they count at outscan, the item leaves clean
	 * (stay), goes to the wearer employment (-1: its own) or the distribution point, and the scan
	 * is stored with the transaction type (-1 or less: outscan). With useRoute the planned out
	 * route of the item becomes its last out route.
	 */
	public Scan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean increaseWashes, boolean storeItem, BusinessUnit businessUnit,
			Timestamp scanTime, long wearerEmploymentID, boolean useRoute, long packingNoteID, DistributionPoint distributionPoint,
			boolean createDeliveryScan, int transactionType) throws ServerArchipelException {
		if (wearerEmploymentID > 0 && uniqueItem instanceof UniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItem).setWearerEmployment(new WearerEmployment(wearerEmploymentID));
		}
		DistributionPoint dip = distributionPoint;
		if (dip == null && uniqueItem instanceof UniqueItemPool) {
			dip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
		}
		if (useRoute && uniqueItem.getUniqueItemRoute() != null) {
			UniqueItemRoute uir = uniqueItem.getUniqueItemRoute();
			if (uir.getPlannedOutRoute() != null) {
				uir.setLastOutRoute(uir.getPlannedOutRoute());
				uir.setLastOutStop(uir.getPlannedOutStop());
				uir.setLastOutDate(uir.getPlannedOutDate());
			}
		}
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		long transactionTypeID = transactionType > 0 ? transactionType : 2L;
		Scan scan = doOutScan(uniqueItem, scanFlags, increaseWashes, businessUnit, scanTime, transactionTypeID, customerID, dip,
				uniqueItem.getUniqueItemRoute() != null ? uniqueItem.getUniqueItemRoute().getPlannedOutDate() : null);
		if (packingNoteID > 0) {
			uniqueItem.setLastDeliveryNoteNumber(getPN(packingNoteID) != null ? getPN(packingNoteID).getNoteNumber() : 0L);
		}
		if (createDeliveryScan && packingNoteID > 0) {
			createDeliveryScanForOutScan(uniqueItem, scan, customerID, dip, getPN(packingNoteID));
		}
		if (storeItem) {
			pdUniqueItem.storeInfo(uniqueItem);
			if (useRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			}
		}
		removeUI(uniqueItem.getID());
		return scan;
	}

	/**
	 * Makes and stores the delivery scan of an outscanned item on the packing note.
	 */
	private void createDeliveryScanForOutScan(UniqueItem uniqueItem, Scan scan, long customerID, DistributionPoint dip, PackingNote packingNote)
			throws ServerArchipelException {
		DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(uniqueItem.getBusinessUnit());
		deliveryScan.setScanTimeStamp(scan.getScanTimestamp());
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		if (customerID > 0) {
			deliveryScan.setCustomerLink(new CustomerLink(customerID));
		}
		if (dip != null) {
			deliveryScan.setDistributionPointLink(new DistributionPointLink(dip.getID()));
		}
		if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID()));
		}
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
		deliveryScan.setPackingNote(packingNote);
		deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
		deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getPrevStay());
		deliveryScan.setPlannedDeliveryDate(packingNote != null ? packingNote.getDeliveryDate() : uniqueItem.getPlannedDeliveryDate());
		deliveryScan.setChargeWashing(true);
		deliveryScan.setOutScanNoDelivery(0);
		if (packingNote != null) {
			deliveryScan.setRouteControl(packingNote.getRouteControl());
		}
		if (getSession() != null && getSession().getWorkstation() != null) {
			deliveryScan.setScanStation(getSession().getWorkstation().getCode());
			deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		}
		pdDeliveryScan.create(deliveryScan);
	}

	/**
	 * Checkpoint scan of an item: only a scan of the check point is stored, the item stays where
	 * it is. A transaction type of -1 or less means the check point scan (5).
	 */
	public Scan processCheckPointScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean storeItem, long transactionTypeID, Timestamp scanTime)
			throws ServerArchipelException {
		Timestamp time = scanTime != null ? scanTime : new Timestamp(System.currentTimeMillis());
		if (scanFlags != null) {
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(UniqueItem.getDialogCodeForScanType(5)));
		}
		uniqueItem.setLastScanDate(time);
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		Scan scan = createScan(uniqueItem, transactionTypeID > 0 ? transactionTypeID : 5L, scanFlags, time, customerID, uniqueItem.getLastDistributionPoint());
		if (storeItem) {
			pdUniqueItem.storeInfo(uniqueItem);
		}
		removeUI(uniqueItem.getID());
		return scan;
	}

	/**
	 * Inscan of a garment dispenser item, the washes counted, in the business unit of the
	 * customer.
	 */
	public Scan processGDInScan(UniqueItem uniqueItem, BusinessUnit businessUnit, Timestamp scanTime) throws ServerArchipelException {
		return processInScan(uniqueItem, null, true, businessUnit, scanTime, true, null, null, 0);
	}

	/**
	 * Outscan of a garment dispenser item to the wearer employment (-1: its own).
	 */
	public Scan processGDOutScan(UniqueItem uniqueItem, boolean increaseWashes, BusinessUnit businessUnit, Timestamp scanTime, long wearerEmploymentID)
			throws ServerArchipelException {
		return processOutScan(uniqueItem, null, increaseWashes, true, businessUnit, scanTime, wearerEmploymentID, false, 0L, null, false, 2);
	}

	/**
	 * Outscan of the pool item on the packing note (line) of the customer; returns the print
	 * queues to print per packing note (empty when nothing is to be printed).
	 */
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, ArrayList scanFlags, boolean increaseWashes,
			long customerID, PackingNoteLine packingNoteLine, boolean newPackingNote, long packingNoteID) throws ServerArchipelException {
		return processOutScanOnDeliveryNote(uniqueItemID, scanFlags, increaseWashes, customerID, packingNoteLine, newPackingNote, 2, true,
				new Timestamp(System.currentTimeMillis()), null, null, null, packingNoteID);
	}

	/**
	 * Outscan of the pool item for the customer on a packing note (line) or, without one, on the
	 * delivery date to the distribution point; the finishing method is set when given. Returns
	 * the print queues per packing note.
	 */
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, ArrayList scanFlags, boolean increaseWashes,
			long customerID, PackingNoteLine packingNoteLine, boolean newPackingNote, int transactionType, boolean createDeliveryScan,
			Timestamp scanTime, Date deliveryDate, DistributionPoint distributionPoint, FinishingMethod finishingMethod, long packingNoteID)
			throws ServerArchipelException {
		UniqueItem uniqueItem = getCurrentUniqueItem(uniqueItemID);
		if (uniqueItem == null) {
			uniqueItem = getUniqueItemByIDCode(-1L, uniqueItemID, true);
		}
		if (uniqueItem == null) {
			throw new NoDataFoundException(res.getString("msgErrUniqueItemNotFound") + " " + uniqueItemID);
		}
		PackingNote packingNote = null;
		// the line's note when the caller loaded it; a line loaded on its own carries its note's
		// id only, and the note (number, distribution point, delivery date) is loaded then
		if (packingNoteLine != null && packingNoteLine.getPackingNote() != null && packingNoteLine.getPackingNote().getCustomer() != null) {
			packingNote = packingNoteLine.getPackingNote();
		} else if (packingNoteID > 0) {
			packingNote = getPN(packingNoteID);
		} else if (packingNoteLine != null && packingNoteLine.getPackingNote() != null) {
			packingNote = getPN(packingNoteLine.getPackingNote().getID());
		}
		if (packingNote != null) {
			addPN(packingNote);
		}
		if (finishingMethod != null) {
			uniqueItem.setFinishingMethod(finishingMethod);
		}
		DistributionPoint dip = distributionPoint;
		if (dip == null && packingNote != null) {
			dip = packingNote.getDistributionPoint();
		}
		if (dip != null && uniqueItem instanceof UniqueItemPool) {
			((UniqueItemPool) uniqueItem).setDistributionPoint(dip);
			uniqueItem.setLastDistributionPoint(dip);
		}
		if (customerID > 0 && (uniqueItem.getCustomer() == null || uniqueItem.getCustomer().getID() != customerID)) {
			uniqueItem.setCustomer(new Customer(customerID));
		}
		Date plannedDate = deliveryDate != null ? deliveryDate : packingNote != null ? packingNote.getDeliveryDate() : null;
		Scan scan = doOutScan(uniqueItem, scanFlags, increaseWashes, null, scanTime, transactionType > 0 ? transactionType : 2L, customerID, dip, plannedDate);
		if (packingNote != null) {
			uniqueItem.setLastDeliveryNoteNumber(packingNote.getNoteNumber());
			pdUniqueItem.storeInfo(uniqueItem);
		}
		if (createDeliveryScan) {
			createDeliveryScanForOutScan(uniqueItem, scan, customerID, dip, packingNote);
		}
		removeUI(uniqueItem.getID());
		HashMap<Long, ArrayList<PrintQueue>> printQueues = new HashMap<Long, ArrayList<PrintQueue>>();
		if (packingNote != null && newPackingNote) {
			printQueues.put(Long.valueOf(packingNote.getID()), new ArrayList<PrintQueue>());
		}
		return printQueues;
	}

	/**
	 * Outscan of the bundle found by getUniqueBundleForPoolOutScan on the packing note line of
	 * the customer.
	 */
	public void processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine packingNoteLine, boolean increaseWashes) throws ServerArchipelException {
		if (currentBundle == null) {
			throw new ScanException(res.getString("msgErrBundleNotFound"));
		}
		processOutScanBundleOnDeliveryNote(currentBundle, customerID, packingNoteLine, increaseWashes);
		currentBundle = null;
	}

	/**
	 * Outscan of every item of the bundle on the packing note line of the customer; the bundle
	 * gets the outscan date and the line the bundle.
	 */
	public void processOutScanBundleOnDeliveryNote(UniqueBundle bundle, long customerID, PackingNoteLine packingNoteLine, boolean increaseWashes)
			throws ServerArchipelException {
		Timestamp scanTime = new Timestamp(System.currentTimeMillis());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("UNIQUEBUNDLE_ID", Long.valueOf(bundle.getID()));
		ArrayList links = pdUniqueBundleItemLink.getCollection(sc);
		if (links != null) {
			for (Object link : links) {
				long uniqueItemID = ((UniqueBundleItemLink) link).getUniqueItem().getID();
				processOutScanOnDeliveryNote(uniqueItemID, null, increaseWashes, customerID, packingNoteLine, false, 2, true, scanTime, null, null, null,
						packingNoteLine != null && packingNoteLine.getPackingNote() != null ? packingNoteLine.getPackingNote().getID() : -1L);
			}
		}
		bundle.setOutscanDate(new Date(scanTime.getTime()));
		pdUniqueBundle.store(bundle);
		if (packingNoteLine != null) {
			packingNoteLine.setScannedBundles(packingNoteLine.getScannedBundles() + 1);
		}
	}


	/* ===================================== ROUTES AND CIRCULATION ===================================== */

	/**
	 * Loads the route of the item (an empty route when it has none) and sets the planned out
	 * route: the last out route of the item, delivered the first day after today; an item
	 * without a last out route keeps its planned route.
	 */
	public void calculateOutgoingRoute(UniqueItem uniqueItem) throws ServerArchipelException {
		UniqueItemRoute uir = uniqueItem.getUniqueItemRoute();
		if (uir == null) {
			uir = new UniqueItemRoute(uniqueItem.getID());
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
			} catch (Exception e) {
				uir = new UniqueItemRoute(0);
			}
			uniqueItem.setUniqueItemRoute(uir);
		}
		if (uir.getPlannedOutRoute() == null && uir.getLastOutRoute() != null) {
			uir.setPlannedOutRoute(uir.getLastOutRoute());
			uir.setPlannedOutStop(uir.getLastOutStop());
			uir.setPlannedOutDate(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
		}
		if (uir.getPlannedOutDate() != null) {
			uniqueItem.setPlannedDeliveryDate(uir.getPlannedOutDate());
		}
	}

	/**
	 * The planned out route, stop and date of the item become its last out route, stop and date.
	 */
	public void setOutgoingRouteAsPlannedOutRoute(long uniqueItemID) throws ServerArchipelException {
		UniqueItemRoute uir = new UniqueItemRoute(uniqueItemID);
		pdUniqueItemRoute.loadInfo(uir, false);
		if (uir.getPlannedOutRoute() == null) {
			return;
		}
		uir.setLastOutRoute(uir.getPlannedOutRoute());
		uir.setLastOutStop(uir.getPlannedOutStop());
		uir.setLastOutDate(uir.getPlannedOutDate());
		pdUniqueItemRoute.store(uir);
	}

	/**
	 * The route control of the route on the date; a new one is created for the plant when there
	 * is none. Null without a route or date.
	 */
	public RouteControl createRouteControl(Route route, Date date, Plant plant) throws ServerArchipelException {
		if (route == null || date == null) {
			return null;
		}
		RouteControl routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), date);
		if (routeControl != null && routeControl.getID() > 0) {
			return routeControl;
		}
		routeControl = new RouteControl();
		routeControl.setRoute(route);
		routeControl.setDrivingDate(date);
		routeControl.setOriginalDrivingDate(date);
		routeControl.setPlant(plant != null ? plant : getPlant());
		routeControl.setID(pdRouteControl.create(routeControl));
		return routeControl;
	}

	/**
	 * Links the outstanding delivery scans of the route (those not yet on a delivery note, linked
	 * to another route control of the route) to the route control.
	 */
	public void relinkOutStandingDelScans(RouteControl routeControl) throws ServerArchipelException {
		if (routeControl == null || routeControl.getRoute() == null) {
			return;
		}
		ArrayList outstanding = pdDeliveryScan.getOutstandingRecordsForRouteControl(routeControl.getRoute().getID());
		if (outstanding == null) {
			return;
		}
		for (Object record : outstanding) {
			DeliveryScan deliveryScan = (DeliveryScan) record;
			if (deliveryScan.getRouteControl() == null || deliveryScan.getRouteControl().getID() != routeControl.getID()) {
				deliveryScan.setRouteControl(routeControl);
				pdDeliveryScan.updateRouteControlOnly(deliveryScan);
			}
		}
	}

	/**
	 * Route and delivery date of the next delivery to the distribution point (of the department
	 * of the customer): the first day of the coming week on which a route of the customer stops
	 * at the delivery point of the distribution point, else today without a route.
	 */
	public DTORouteDeliveryDateInfo getDeliveryRouteAndDate(long distributionPointID, long departmentID, long customerID) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		DistributionPoint distributionPoint = new DistributionPoint(distributionPointID);
		pdDistributionPoint.loadInfo(distributionPoint);
		long deliveryPointID = distributionPoint.getDeliveryPoint() != null ? distributionPoint.getDeliveryPoint().getID() : -2L;
		for (int days = 1; days <= 7; days++) {
			Date date = new Date(today.getTime() + days * 24L * 60 * 60 * 1000);
			RouteStop routeStop = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, -1L);
			if (routeStop != null && routeStop.getRoute() != null) {
				return new DTORouteDeliveryDateInfo(routeStop.getRoute(), date);
			}
		}
		DTORouteDeliveryDateInfo info = new DTORouteDeliveryDateInfo();
		info.setDeliveryDate(today);
		info.setID(-1L);
		return info;
	}

	/**
	 * Puts an assigned item in circulation (transaction type 24, or 35 when the circulation is
	 * delayed until the delivery is confirmed) on the delivery date: status in circulation, the
	 * issue date of the fixed info and an issue scan. With decrementScanTimestamp the scan is one
	 * second earlier so it sorts before the outscan of the same moment.
	 */
	public void putAssignedInCirculation(UniqueItem uniqueItem, Date deliveryDate, Timestamp scanTime, long transactionTypeID,
			boolean decrementScanTimestamp, Date inCirculationDate, boolean delayInCirculation) throws ServerArchipelException {
		Timestamp time = scanTime != null ? scanTime : new Timestamp(System.currentTimeMillis());
		if (decrementScanTimestamp) {
			time = new Timestamp(time.getTime() - 1000L);
		}
		Date circDate = inCirculationDate != null ? inCirculationDate : deliveryDate;
		if (!delayInCirculation) {
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			uniqueItem.setStatus(getStatus("20"));
			uniqueItem.setStatusChangeDate(time);
		}
		uniqueItem.setPlannedDeliveryDate(deliveryDate);
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		if (fixedInfo != null && circDate != null) {
			if (fixedInfo.getFirstIssueDate() == null) {
				fixedInfo.setFirstIssueDate(circDate);
			}
			fixedInfo.setLastIssueDate(circDate);
			pdUniqueItemFixedInfo.store(fixedInfo);
		}
		long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L;
		createScan(uniqueItem, transactionTypeID, null, time, customerID, uniqueItem.getLastDistributionPoint());
		pdUniqueItem.storeInfo(uniqueItem);
		if (!delayInCirculation && circDate != null) {
			pdIssueHistory.updateInCirculationDate(uniqueItem.getID(), circDate);
		}
	}

	/* ===================================== FLAGS ===================================== */

	/**
	 * Loads the flags of the item and keeps those that stay on the item when it returns to
	 * stock: the flags offered on the return to stock dialog are dropped (they are chosen again
	 * on the dialog).
	 */
	public void buildFlagListForReturnToStock(UniqueItem uniqueItem) throws ServerArchipelException {
		if (flagOptionsPerDialog.isEmpty()) {
			getFlagsForMultipleDialogs();
		}
		ArrayList<UniqueItemFlag> flags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), false);
		if (flags == null) {
			flags = new ArrayList<UniqueItemFlag>();
		}
		ArrayList<Flag> dialogFlags = flagOptionsPerDialog.get(UniqueItem.getDialogCodeForScanType(3));
		if (dialogFlags != null) {
			for (Iterator<UniqueItemFlag> it = flags.iterator(); it.hasNext();) {
				UniqueItemFlag flag = it.next();
				if (containsFlag(dialogFlags, flag.getID())) {
					it.remove();
				}
			}
		}
		uniqueItem.setAllUniqueItemFlags(flags);
	}

	/* ===================================== RESIDUAL VALUES ===================================== */

	/**
	 * Residual value of the item by the residual value scheme of the product list line (loaded
	 * here; only its ID needs to be set): index 0 the amount (Double) of the price, index 1 the
	 * percentage (Double). Calculation basis 3 goes by the weeks actually in use, the other
	 * bases by the age of the item in weeks or washes. Without a scheme the item keeps 100%.
	 */
	public ArrayList calculateResidualValue(ProductListPerCustomer plpc, UniqueItem uniqueItem, double price) throws ServerArchipelException {
		ResidualValueScheme rvs = plpc != null ? plpc.getResidualValueScheme() : null;
		if (rvs != null && rvs.getID() > 0) {
			pdResidualValueScheme.load(rvs);
		} else {
			rvs = null;
		}
		if (rvs != null && rvs.getCalculationBasis() == 3) {
			return calculateResidualValueActualWeeksInUse(rvs, uniqueItem, price, null, true, true);
		}
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		ArrayList ageAndPercentage = residualValueOf(rvs, new Date(System.currentTimeMillis()), fixedInfo != null ? fixedInfo.getDaysInCircPrevIssue() : 0,
				fixedInfo != null ? fixedInfo.getLastIssueDate() : null, uniqueItem.getWashesTotal());
		double percentage = ((Double) ageAndPercentage.get(1)).doubleValue();
		ArrayList result = new ArrayList(2);
		result.add(Double.valueOf(price * percentage / 100.0));
		result.add(Double.valueOf(percentage));
		return result;
	}

	/**
	 * Residual value by the weeks the item was actually in use (calculation basis 3): index 0
	 * the amount (Double), index 1 the percentage (Double), index 2 the weeks in use (Integer).
	 * The weeks count to the reference date (null: today); with includeCurrentIssue the weeks of
	 * the current issue are added to those of the earlier issues.
	 */
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem uniqueItem, double replacementPrice,
			java.util.Date referenceDate, boolean includeCurrentIssue) {
		return calculateResidualValueActualWeeksInUse(rvs, uniqueItem, replacementPrice, referenceDate, includeCurrentIssue, false);
	}

	/**
	 * As calculateResidualValueActualWeeksInUse; with roundUpWeeks a started week counts as a
	 * whole week.
	 */
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem uniqueItem, double replacementPrice,
			java.util.Date referenceDate, boolean includeCurrentIssue, boolean roundUpWeeks) {
		java.util.Date refDate = referenceDate != null ? referenceDate : new java.util.Date();
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		long days = fixedInfo != null ? fixedInfo.getDaysInCircPrevIssue() : 0;
		if (includeCurrentIssue && fixedInfo != null && fixedInfo.getLastIssueDate() != null && refDate.getTime() > fixedInfo.getLastIssueDate().getTime()) {
			days += (refDate.getTime() - fixedInfo.getLastIssueDate().getTime()) / (24L * 60 * 60 * 1000);
		}
		int weeks = (int) (roundUpWeeks ? (days + 6) / 7 : days / 7);
		double percentage;
		if (weeks == 0) {
			percentage = 100.0;
		} else {
			ResValSchemeDefinition definition = rvs != null && rvs.getAllResValSchemeDefinitions() != null ? rvs.getProperDefinition(weeks) : null;
			percentage = definition != null ? definition.getCalculatedValue(weeks) : 0.0;
		}
		ArrayList result = new ArrayList(3);
		result.add(Double.valueOf(replacementPrice * percentage / 100.0));
		result.add(Double.valueOf(percentage));
		result.add(Integer.valueOf(weeks));
		return result;
	}

	/**
	 * Age and residual value percentage of the item on the date by the residual value scheme of
	 * its product list line (index 0 the age, index 1 the percentage; see
	 * ResidualValueScheme.determineResidualValue). Without a scheme the item keeps 100%.
	 */
	public ArrayList determineResidualValue(UniqueItem uniqueItem, Date date) throws ServerArchipelException {
		ReasonCode reasonCode = uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null;
		return determineResidualValue(uniqueItem, reasonCode, date);
	}

	/**
	 * As determineResidualValue(uniqueItem, date), with the scheme for the reason code of the
	 * issue.
	 */
	public ArrayList determineResidualValue(UniqueItem uniqueItem, ReasonCode reasonCode, Date date) throws ServerArchipelException {
		ResidualValueScheme rvs = findResidualValueScheme(date, uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L,
				uniqueItem.getProduct() != null ? uniqueItem.getProduct().getID() : -1L,
				uniqueItem.getSizeDefinition() != null ? uniqueItem.getSizeDefinition().getID() : -1L,
				uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		return residualValueOf(rvs, date, fixedInfo != null ? fixedInfo.getDaysInCircPrevIssue() : 0,
				fixedInfo != null ? fixedInfo.getLastIssueDate() : null, uniqueItem.getWashesTotal());
	}

	/**
	 * Age and residual value percentage of a non-unique item of the customer issued on the
	 * issue date, by the scheme of the product list line of the product, size and finishing
	 * method.
	 */
	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID,
			Date issueDate, Date date) throws ServerArchipelException {
		ResidualValueScheme rvs = findResidualValueScheme(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		return residualValueOf(rvs, date, 0, issueDate, 0);
	}

	private ArrayList residualValueOf(ResidualValueScheme rvs, Date date, int daysInCircPrevIssue, java.util.Date lastIssueDate, int washes) {
		if (rvs == null) {
			ArrayList result = new ArrayList(2);
			result.add(Integer.valueOf(0));
			result.add(Double.valueOf(100.0));
			return result;
		}
		return rvs.determineResidualValue(date, daysInCircPrevIssue, lastIssueDate, washes);
	}

	private ResidualValueScheme findResidualValueScheme(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		if (customerID <= 0 || productID <= 0) {
			return null;
		}
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc == null || plpc.getResidualValueScheme() == null || plpc.getResidualValueScheme().getID() <= 0) {
			return null;
		}
		ResidualValueScheme rvs = plpc.getResidualValueScheme();
		pdResidualValueScheme.load(rvs);
		return rvs;
	}


	/* ===================================== HISTORIES ===================================== */

	/**
	 * Makes (does not store) the out of circulation history of a ragged or returned item: the
	 * item, its customer, product, previous size and grade, the percentages, the residual value
	 * and the price of the item (replacement price) as amount. The charge goes to the
	 * distribution point and wearer of the item.
	 */
	public OutOfCirculationHistory makeOutOfCirculationHistory(Session session, UniqueItem uniqueItem, RagReason ragReason, double enteredPercentage,
			double calculatedPercentage, int normLifeTime, GenericPrice price, SizeDefinition prevSize, boolean forRagBatch, boolean pool,
			double residualValue, ProductListPerCustomer plpc, QualityGrade prevQuality) {
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(now);
		history.setOutOfCircDate(now);
		history.setOutOfCircYear(cal.get(java.util.Calendar.YEAR));
		history.setOutOfCircWeek(cal.get(java.util.Calendar.WEEK_OF_YEAR));
		history.setOutOfCircDay(cal.get(java.util.Calendar.DAY_OF_WEEK));
		history.setUniqueItem(uniqueItem);
		history.setRagReason(ragReason);
		history.setEnteredPercentage(enteredPercentage);
		history.setTheoreticalPercentage(calculatedPercentage);
		history.setToBeChargePercentage(enteredPercentage);
		history.setNormLifeTime(normLifeTime);
		history.setSizeDefinition(prevSize != null ? prevSize : uniqueItem.getSizeDefinition());
		history.setQualityGrade(prevQuality != null ? prevQuality
				: uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade() : null);
		history.setProduct(uniqueItem.getProduct());
		history.setQuantity(1);
		history.setResidualValue(residualValue);
		history.setCustomerOwned(uniqueItem.isCustomerOwned());
		Customer customer = plpc != null && plpc.getCustomer() != null ? plpc.getCustomer() : uniqueItem.getCustomer();
		history.setCustomer(customer);
		history.setCustomerRelated(customer != null);
		if (customer != null) {
			history.setCurrency(customer.getCurrency());
		}
		double priceValue = price != null ? price.getPrice() : 0.0;
		history.setAmount(priceValue * enteredPercentage / 100.0);
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool nonPool = (UniqueItemNonPool) uniqueItem;
			history.setWearerEmployment(nonPool.getWearerEmployment());
			if (nonPool.getWearerEmployment() != null) {
				history.setDistributionPoint(nonPool.getWearerEmployment().getDistributionPoint());
			}
		} else if (uniqueItem instanceof UniqueItemPool) {
			history.setDistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint());
		}
		BusinessUnit businessUnit = session != null ? session.getCurrentBusinessUnit() : uniqueItem.getBusinessUnit();
		history.setProcessBusinessUnit(businessUnit);
		history.setForBusinessUnit(uniqueItem.getBusinessUnit());
		history.setChargeType(forRagBatch ? 1 : 0);
		history.setStatus(pool ? 1 : 0);
		return history;
	}

	/**
	 * Creates the garment sales history of an item sold to the customer: status 1 for an item
	 * that was customer owned before, 0 otherwise; the amount is the sales price less the
	 * residual value percentage.
	 */
	public void createGarmentSalesHistory(UniqueItem uniqueItem, Customer customer, Department department, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerRelated,
			int quantity, double residualValuePercentage, StockRoom stockRoom, WorkOrderLine workOrderLine, int status, ReasonCode reasonCode)
			throws ServerArchipelException {
		GarmentSalesHistory history = new GarmentSalesHistory();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(now);
		history.setSalesdate(now);
		history.setYear(cal.get(java.util.Calendar.YEAR));
		history.setWeek(cal.get(java.util.Calendar.WEEK_OF_YEAR));
		history.setDay(cal.get(java.util.Calendar.DAY_OF_WEEK));
		history.setUniqueItem(uniqueItem);
		history.setPrimaryID(uniqueItem != null ? uniqueItem.getPrimaryID() : null);
		history.setCustomer(customer);
		history.setDepartment(department);
		history.setDistributionPoint(distributionPoint);
		history.setWearerEmployment(wearerEmployment);
		history.setProduct(product);
		history.setSizeDefinition(sizeDefinition);
		history.setQualityGrade(qualityGrade);
		history.setCustomerRelated(customerRelated);
		history.setQuantity(quantity);
		history.setResValPercentage(residualValuePercentage);
		history.setStockRoom(stockRoom);
		history.setWorkOrderLine(workOrderLine);
		history.setStatus(status);
		history.setReasonCode(reasonCode);
		if (customer != null) {
			history.setCurrency(customer.getCurrency());
			history.setInvoiceBusinessUnit(customer.getDefaultBU());
		}
		history.setProcessBusinessUnit(getSession() != null ? getSession().getCurrentBusinessUnit() : uniqueItem != null ? uniqueItem.getBusinessUnit() : null);
		double salesPrice = workOrderLine != null ? workOrderLine.getSalesPrice() : 0.0;
		double discount = workOrderLine != null ? workOrderLine.getDiscount() : 0.0;
		history.setSalesPrice(salesPrice);
		history.setDiscountPercentage(discount);
		double amount = salesPrice * quantity * (100.0 - discount) / 100.0;
		if (residualValuePercentage > 0) {
			amount = amount * residualValuePercentage / 100.0;
		}
		history.setAmount(amount);
		pdGarmentSalesHistory.create(history);
	}

	/**
	 * Charges the return rent (minimumRent false: rent for the return weeks of the customer) or
	 * the minimum rent (minimumRent true) of an item returned before those weeks passed: an out
	 * of circulation charge for the weeks still to be charged (charge type 3 return rent, 4
	 * minimum rent). Nothing is charged when the weeks have passed.
	 */
	public void createUniqueItemReturnRent(UniqueItem uniqueItem, Date returnDate, boolean minimumRent, Customer customer) throws ServerArchipelException {
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		if (customer == null || fixedInfo == null || fixedInfo.getLastIssueDate() == null) {
			return;
		}
		int rentWeeks = minimumRent ? customer.getMinRentWeeks() : customer.getReturnRentWeeks();
		long days = (returnDate.getTime() - fixedInfo.getLastIssueDate().getTime()) / (24L * 60 * 60 * 1000);
		int weeksInUse = (int) ((days + 6) / 7);
		int weeksToCharge = rentWeeks - weeksInUse;
		if (weeksToCharge <= 0) {
			return;
		}
		OutOfCirculationHistory history = makeOutOfCirculationHistory(getSession(), uniqueItem, null, 0.0, 0.0, 0, null, null, false,
				uniqueItem.isPool(), uniqueItem.getResidualValue(), null, null);
		history.setCustomer(customer);
		history.setCustomerRelated(true);
		history.setOutOfCircDate(new Timestamp(returnDate.getTime()));
		history.setChargeType(minimumRent ? 4 : 3);
		history.setQuantity(weeksToCharge);
		history.setWeeksInUsePrevIssue(weeksInUse);
		history.setAmount(0.0);
		history.setStatus(0);
		pdOutOfCirculationHistory.create(history);
	}

	/**
	 * Adds the quantity returned (freeQuantity of it free extra garments) to the credit of the
	 * wearer inventory for today, creating the credit when there is none yet; returns the ID of
	 * the credit.
	 */
	public long createUpdateWearerInventoryCredit(UniqueItem uniqueItem, WearerInventory wearerInventory, boolean freeExtraGarment, int quantity,
			int freeQuantity) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		int chargeable = freeExtraGarment ? 0 : quantity - freeQuantity;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("WEARERINVENTORY_ID", Long.valueOf(wearerInventory.getID()));
		sc.addEqualCondition("RETURNDATE", today);
		ArrayList<WearerInventoryCredit> credits = pdWearerInventoryCredit.getCollection(sc);
		if (credits != null && !credits.isEmpty()) {
			WearerInventoryCredit credit = credits.get(0);
			credit.setQuantity(credit.getQuantity() + chargeable);
			pdWearerInventoryCredit.store(credit);
			return credit.getID();
		}
		WearerInventoryCredit credit = new WearerInventoryCredit();
		credit.setReturnDate(today);
		credit.setQuantity(chargeable);
		credit.setAmount(uniqueItem != null ? uniqueItem.getResidualValueAmount() : 0.0);
		long id = pdWearerInventoryCredit.create(credit);
		pdWearerInventoryCredit.updateColumn("WEARERINVENTORYCREDIT", "WEARERINVENTORY_ID", id, Long.valueOf(wearerInventory.getID()));
		return id;
	}

	/**
	 * Writes the wearer budget transaction of an item returned or issued: the budget of the
	 * wearer employment comes back for the quantity. With a unique item its employment, product,
	 * size and finishing method are used (the ID arguments are then -1).
	 */
	public void createWearerBudgetTransaction(UniqueItem uniqueItem, long customerID, long wearerEmploymentID, long productID, long sizeDefinitionID,
			long finishingMethodID, int quantity) throws ServerArchipelException {
		if (!AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET")) {
			return;
		}
		long weID = wearerEmploymentID;
		long prodID = productID;
		if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
			weID = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID();
			prodID = uniqueItem.getProduct().getID();
		}
		if (weID <= 0) {
			return;
		}
		Date today = new Date(System.currentTimeMillis());
		long[] actualBudget = pdWearerEmployment.getWearerActualBudget(weID, today, today);
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();
		wbt.setWearerEmployment(new WearerEmployment(weID));
		wbt.setTransactionDate(today);
		wbt.setProduct(new Product(prodID));
		wbt.setBudgetAdjustment(quantity);
		wbt.setActualBudget(actualBudget != null ? (int) actualBudget[1] + quantity : quantity);
		wbt.setActualReserved(actualBudget != null ? (int) actualBudget[2] : 0);
		wbt.setOrigin((byte) 3);
		pdWearerBudgetTransaction.create(wbt);
	}

	/**
	 * True when nothing was issued to the wearer employment yet.
	 */
	public boolean isFirstIssuePerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("WEAREREMPLOYMENT_ID", Long.valueOf(wearerEmploymentID));
		ArrayList<IssueHistory> issues = pdIssueHistory.getCollectionMinimalInfo(sc);
		return issues == null || issues.isEmpty();
	}

	/**
	 * Puts the emblems of the template lines on the issued item and writes an emblem history per
	 * line for the quantity issued (per garment quantity of the line times the quantity), so the
	 * emblems can be charged.
	 */
	public void updateUIEmblems(ArrayList emblemTemplateLines, UniqueItem uniqueItem, Product product, IssueHistory issueHistory, Customer customer,
			DistributionPoint distributionPoint, WearerEmployment wearerEmployment, ReasonCode reasonCode, int issueStatus, int quantityToIssue,
			int quantity, long workOrderLineID) throws ServerArchipelException {
		if (emblemTemplateLines == null || emblemTemplateLines.isEmpty()) {
			return;
		}
		ArrayList<UniqueItemEmblem> emblems = new ArrayList<UniqueItemEmblem>();
		Date issueDate = issueHistory != null && issueHistory.getAssignDate() != null ? issueHistory.getAssignDate() : new Date(System.currentTimeMillis());
		for (Object line : emblemTemplateLines) {
			if (line instanceof UniqueItemEmblem) {
				emblems.add((UniqueItemEmblem) line);
				continue;
			}
			if (!(line instanceof EmblemTemplateLine)) {
				continue;
			}
			EmblemTemplateLine templateLine = (EmblemTemplateLine) line;
			emblems.add(new UniqueItemEmblem(templateLine.getID()));
			EmblemHistory history = new EmblemHistory();
			history.setEmblemTemplateLine(templateLine);
			history.setEmblemType(templateLine.getEmblemType());
			history.setProduct(product);
			history.setSizeDefinition(uniqueItem.getSizeDefinition());
			history.setQuantity(Math.max(1, templateLine.getQtyPerGarment()) * quantity);
			history.setIssueDate(issueDate);
			history.setWearerEmployment(wearerEmployment);
			history.setDistributionPoint(distributionPoint);
			history.setBusinessUnit(customer != null ? customer.getDefaultBU() : uniqueItem.getBusinessUnit());
			genericCreate(history);
		}
		if (uniqueItem instanceof UniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItem).setAllEmblems(emblems);
		}
	}

	/**
	 * Books the quantity of the product for the optima planning: delivered quantities (true)
	 * are added to the optima quantity of the product, produced ones (false) taken off, as the
	 * delivery service does for the delivery notes.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean delivered) throws ServerArchipelException {
		createOptimaHistory(product, quantity, delivered, null);
	}

	/**
	 * As createOptimaHistory(product, quantity, delivered); the quantity is booked on the product
	 * for the whole plant, whatever plant department (null: that of the session) scanned it.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean delivered, PlantDepartment plantDepartment) throws ServerArchipelException {
		if (product == null || quantity == 0) {
			return;
		}
		int qty = (int) Math.round(quantity);
		if (deliveryService != null) {
			deliveryService.createOptimaHistory(product, qty, delivered);
		} else {
			pdProduct.updateByAddingToColumn("product", "optima_delivered_qty", Long.valueOf(product.getID()), "product_id",
					Integer.valueOf(delivered ? qty : -qty));
		}
	}

	/* ===================================== STOCK ===================================== */

	/**
	 * Transaction type of an issue: 13 a direct issue without work order, 11 a direct issue, 10
	 * the first issue of a new item (status "10" in stock, never issued) and 12 a reissue.
	 */
	public long getTransactionTypeID(boolean issueDirect, boolean withoutWorkOrder, String statusCode) {
		if (issueDirect) {
			return withoutWorkOrder ? 13L : 11L;
		}
		return "10".equals(statusCode) ? 10L : 12L;
	}

	/**
	 * Books the item returned to stock on its stock room location: one unique item more on the
	 * stock of its product, size and grade (customer related stock when the item has a related
	 * customer) and a stock transaction of the transaction type; returns the ID of the stock
	 * transaction (-1 when the item has no stock room location).
	 */
	public long updateStockQuantityForReturnToStock(UniqueItem uniqueItem, long transactionTypeID) throws ServerArchipelException {
		return updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID, -1L);
	}

	/**
	 * As updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID); the stock
	 * transaction is linked to the work order line (-1: none).
	 */
	public long updateStockQuantityForReturnToStock(UniqueItem uniqueItem, long transactionTypeID, long workOrderLineID) throws ServerArchipelException {
		UniqueItemFixedInfo fixedInfo = uniqueItem.getUniqueItemFixedInfo();
		StockRoomLocation location = fixedInfo != null ? fixedInfo.getStockRoomLocation() : null;
		if (location == null || location.getID() <= 0) {
			return -1L;
		}
		if (location.getStockRoom() == null) {
			pdStockRoomLocation.loadInfo(location);
		}
		long customerID = uniqueItem.getRelatedCustomer() != null ? uniqueItem.getRelatedCustomer().getID() : -1L;
		long gradeID = fixedInfo.getQualityGrade() != null ? fixedInfo.getQualityGrade().getID() : -1L;
		long srpgID = getOrCreateStockReservationPerGrade(location.getStockRoom().getID(), uniqueItem.getProduct().getID(),
				uniqueItem.getSizeDefinition().getID(), customerID, uniqueItem.isCustomerOwned(), gradeID);
		stockRoomService.createOrStoreStockQuantity(srpgID, location.getID(), 1, uniqueItem.isStockWithStandardSize());
		long reasonCodeID = fixedInfo.getReasonCode() != null ? fixedInfo.getReasonCode().getID() : -1L;
		Date today = new Date(System.currentTimeMillis());
		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srpgID, reasonCodeID, 1L, true, transactionTypeID, false, today,
				new Timestamp(System.currentTimeMillis()), -1L, location.getID(), uniqueItem.getID(), "");
		if (workOrderLineID > 0) {
			stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, 1);
		}
		return stockTransactionID;
	}

	/**
	 * Books non-unique items returned to stock, as the variant with a work order line, without
	 * work order line and not delayed.
	 */
	public long updateStockQuantityForReturnToStockNonUnique(boolean customerRelated, long customerID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, long transactionTypeID, int quantity, ReasonCode reasonCode, ArrayList stockRoomLocations,
			int documentNumber, String remark) throws ServerArchipelException {
		return updateStockQuantityForReturnToStockNonUnique(customerRelated, customerID, stockRoomID, productID, sizeDefinitionID, qualityGradeID, -1L,
				transactionTypeID, quantity, reasonCode, Boolean.FALSE, stockRoomLocations, documentNumber, remark);
	}

	/**
	 * Books non-unique items returned to stock: the quantity is added to the non-unique stock of
	 * the first stock room location given (a location of the stock room otherwise: the first
	 * one of the list may be missing, then only the transaction is written) and a stock
	 * transaction of the transaction type is written, delayed when asked (null: not delayed),
	 * linked to the work order line (-1: none) and with the document number (-1: none). Returns
	 * the ID of the stock transaction.
	 */
	public long updateStockQuantityForReturnToStockNonUnique(boolean customerRelated, long customerID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, long workOrderLineID, long transactionTypeID, int quantity, ReasonCode reasonCode,
			Boolean delayed, ArrayList stockRoomLocations, int documentNumber, String remark) throws ServerArchipelException {
		long srpgID = getOrCreateStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID, customerRelated ? customerID : -1L, false, qualityGradeID);
		long locationID = -1L;
		if (stockRoomLocations != null && !stockRoomLocations.isEmpty() && stockRoomLocations.get(0) instanceof StockRoomLocation) {
			locationID = ((StockRoomLocation) stockRoomLocations.get(0)).getID();
		}
		if (locationID > 0) {
			stockRoomService.createOrStoreStockQuantityNonUnique(srpgID, locationID, quantity, true);
		}
		Date today = new Date(System.currentTimeMillis());
		long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srpgID, reasonCode != null ? reasonCode.getID() : -1L, quantity, false,
				transactionTypeID, delayed != null && delayed.booleanValue(), today, new Timestamp(System.currentTimeMillis()), -1L, locationID, 0,
				documentNumber > 0 ? documentNumber : 0L, null, 0, 0.0, -1L, -1L, remark);
		if (workOrderLineID > 0) {
			stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, quantity);
		}
		return stockTransactionID;
	}

	private long getOrCreateStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, long customerID, boolean customerOwned,
			long qualityGradeID) throws ServerArchipelException {
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerID, customerOwned, true);
		return stockRoomService.createOrGetStockReservationPerGrade(sdiID, qualityGradeID, true);
	}

	/* ===================================== DISMOUNTING ===================================== */

	/**
	 * Brings an item received from a dismounting order back in stock: status in stock ("10"),
	 * stay in stock, no wearer or distribution point; customer related stock keeps the customer
	 * of the order as related customer.
	 */
	public void fillUniqueItemForDismounting(UniqueItem uniqueItem, WorkOrder workOrder, boolean customerRelated) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		uniqueItem.setStatus(getStatus("10"));
		uniqueItem.setStatusChangeDate(now);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, getLocale())));
		uniqueItem.setStayChangeDate(now);
		uniqueItem.setLastScanDate(now);
		uniqueItem.setRelatedCustomer(customerRelated ? workOrder.getCustomer() : null);
		uniqueItem.setLastCustomer(workOrder.getCustomer());
		uniqueItem.setCustomer(null);
		uniqueItem.setDistributionPointID(-1L);
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool nonPool = (UniqueItemNonPool) uniqueItem;
			nonPool.setOriginalWearerEmployment(nonPool.getWearerEmployment());
			nonPool.setOriginalWearerInventory(nonPool.getWearerInventory());
			nonPool.setWearerEmployment(null);
			nonPool.setWearerInventory(null);
			nonPool.setWashesThisIssue(0);
			nonPool.setRepairsThisIssue(0);
		}
		if (workOrder.getBusinessUnit() != null) {
			uniqueItem.setBusinessUnit(workOrder.getBusinessUnit());
		}
	}

	/**
	 * The receiving scan (not stored) of an item received from a dismounting order.
	 */
	public Scan fillScanForDismounting(UniqueItem uniqueItem, WorkOrder workOrder, long transactionTypeID) {
		Scan scan = uniqueItem.makeScan(getSession() != null ? getSession().toUserSession() : null, transactionTypeID);
		fillScanCommon(scan, uniqueItem, null, new Timestamp(System.currentTimeMillis()),
				workOrder.getCustomer() != null ? workOrder.getCustomer().getID() : -1L, workOrder.getDistributionPoint());
		scan.setReasonCode(workOrder.getReasonCode());
		return scan;
	}

	/**
	 * The out of circulation history (not stored) of an item received from a dismounting order,
	 * for the customer and reason of the order and the business unit the item came from.
	 */
	public OutOfCirculationHistory fillOutOfCirculationHistoryForDismounting(UniqueItem uniqueItem, WorkOrder workOrder, BusinessUnit oldBusinessUnit,
			int normLifeTime) {
		OutOfCirculationHistory history = makeOutOfCirculationHistory(getSession(), uniqueItem, null, 0.0, 0.0, normLifeTime, null, null, false,
				uniqueItem.isPool(), uniqueItem.getResidualValue(), null, null);
		history.setCustomer(workOrder.getCustomer());
		history.setCustomerRelated(workOrder.getCustomer() != null);
		history.setReasonCode(workOrder.getReasonCode());
		history.setForBusinessUnit(oldBusinessUnit);
		history.setDistributionPoint(workOrder.getDistributionPoint());
		history.setWearerEmployment(workOrder.getWearerEmployment());
		history.setChargeType(0);
		history.setStatus(1);
		return history;
	}

	/**
	 * The out of circulation history (not stored) of non-unique items received from a
	 * dismounting order line in the stock room location.
	 */
	public OutOfCirculationHistory fillOutOfCirculationHistoryForDismountingNU(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime,
			ReasonCode reasonCode, long qualityGradeID, StockRoomLocation location, int quantity) {
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(now);
		history.setOutOfCircDate(now);
		history.setOutOfCircYear(cal.get(java.util.Calendar.YEAR));
		history.setOutOfCircWeek(cal.get(java.util.Calendar.WEEK_OF_YEAR));
		history.setOutOfCircDay(cal.get(java.util.Calendar.DAY_OF_WEEK));
		history.setCustomer(workOrder.getCustomer());
		history.setCustomerRelated(workOrder.getCustomer() != null);
		history.setCustomerOwned(workOrder.isCustomerOwned());
		history.setProduct(workOrderLine.getProduct());
		history.setSizeDefinition(workOrderLine.getSizeDefinition());
		history.setQualityGrade(new QualityGrade(qualityGradeID));
		history.setReasonCode(reasonCode);
		history.setNormLifeTime(normLifeTime);
		history.setQuantity(quantity);
		history.setDistributionPoint(workOrder.getDistributionPoint());
		history.setWearerEmployment(workOrder.getWearerEmployment());
		history.setForBusinessUnit(workOrder.getBusinessUnit());
		history.setProcessBusinessUnit(getSession() != null ? getSession().getCurrentBusinessUnit() : workOrder.getBusinessUnit());
		if (location != null) {
			history.setStockRoom(location.getStockRoom());
			history.setLocationCode(location.getLocationCode());
			history.setRowCode(location.getRowCode());
			history.setAreaCode(location.getAreaCode());
		}
		if (workOrder.getCustomer() != null) {
			history.setCurrency(workOrder.getCustomer().getCurrency());
		}
		history.setChargeType(0);
		history.setStatus(1);
		return history;
	}

	/* ===================================== CLEANROOM BATCHES ===================================== */

	/**
	 * The contents of the cleanroom batch that hold the item and are not outscanned yet.
	 */
	public List<CleanroomBatchContent> getCleanroomBatchContentRecords(UniqueItemPool uniqueItem, long cleanroomBatchID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("CLEANROOMBATCH_ID", Long.valueOf(cleanroomBatchID));
		sc.addEqualCondition("UNIQUEITEM_ID", Long.valueOf(uniqueItem.getID()));
		ArrayList<CleanroomBatchContent> contents = pdCleanroomBatchContent.getCollection(sc);
		List<CleanroomBatchContent> open = new ArrayList<CleanroomBatchContent>();
		if (contents != null) {
			for (CleanroomBatchContent content : contents) {
				if (content.getOutscanRecord() == null || content.getOutscanRecord().getID() <= 0) {
					open.add(content);
				}
			}
		}
		return open;
	}

	/**
	 * Links the outscan to the content of the cleanroom batch.
	 */
	public void updateCleanroomBatchContentOutscanColumn(Scan scan, CleanroomBatchContent content) throws ServerArchipelException {
		content.setOutscanRecord(scan);
		pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCAN_ID", content.getID(), Long.valueOf(scan.getID()));
	}

	/**
	 * Creates the customer line of the cleanroom batch for the distribution point of the item,
	 * delivered on the date by the route (-1: no route); returns it.
	 */
	public CleanroomBatchCustomer createCleanroomBatchCustomerRecord(UniqueItemPool uniqueItem, long cleanroomBatchID, Date deliveryDate, long routeID,
			DistributionPoint distributionPoint) throws ServerArchipelException {
		CleanroomBatchCustomer batchCustomer = new CleanroomBatchCustomer();
		batchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		batchCustomer.setDistributionPoint(distributionPoint != null ? distributionPoint : uniqueItem.getDistributionPoint());
		long id = pdCleanroomBatchCust.create(batchCustomer);
		batchCustomer.setID(id);
		if (deliveryDate != null) {
			pdCleanroomBatchCust.updateColumn("CLEANROOMBATCHCUSTOMER", "DELIVERYDATE", id, deliveryDate);
		}
		if (routeID > 0) {
			pdCleanroomBatchCust.updateColumn("CLEANROOMBATCHCUSTOMER", "ROUTE_ID", id, Long.valueOf(routeID));
		}
		pdCleanroomBatchCust.load(batchCustomer);
		return batchCustomer;
	}

}
