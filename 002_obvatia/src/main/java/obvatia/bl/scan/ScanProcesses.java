package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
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
}
