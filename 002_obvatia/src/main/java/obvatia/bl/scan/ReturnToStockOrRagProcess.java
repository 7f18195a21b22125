/*
 * Looks up a scanned unique item by its ID code for return to stock or ragging, loads the item's
 * customer, route, flags, wearer inventory, quality grade and EasyCare data, and checks it can be
 * processed. It also settles a fixed return action (none, decrease max inventory, or create a
 * replacement work order) from the item's status, automatic flags and plant settings. Before the
 * return it checks the business unit, customer, wearer, wearer inventory and PLPC, and for central
 * stock it picks a default stockroom. Module flags and system settings are read once when the
 * object is built and are shared by every check. The batch entry point calls the lookup, then the
 * fixed-action decision, then validation, in that order.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDCustomerRagReason;
import obvatia.dal.scan.IPDCustomerReasonCode;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup from the Spring container a fresh instance, so the session,
 * bundles and settings captured at construction belong to that one instance.
 */
@Service
@Scope("prototype")
public class ReturnToStockOrRagProcess implements MethodObject {

	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDWearerInventory pdWearerInventory;

	private transient IPDCustomer pdCustomer;

	private transient IPDCustomerRagReason pdCustomerRagReason;

	private transient IPDCustomerReasonCode pdCustomerReasonCode;

	private transient IPDUniqueORPack pdUniqueORPack;

	private transient IPDUniqueItemRoute pdUniqueItemRoute;

	private transient IPDDay pdDay;

	private transient IPDRoute pdRoute;

	private transient IPDStockRoomLocation pdStockRoomLocation;

	private transient IPDAutomaticFlag pdAutomaticFlag;

	private transient IPDProductORPack pdProductORPack;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	private transient IPDProductSize pdProductSize;

	private transient IPDProductConversionLine pdProductConversionLine;

	private transient IPDStockRoom pdStockRoom;

	private transient IPDQualityGrade pdQualityGrade;

	private ScanService scanService;
	
	protected StockRoomService stockRoomService;
	
	private transient IPDCustomerActivities pdCustomerActivities;
	
	private transient IPDWearer pdWearer;

	/**
	 * The field initializers below and the constructor use this session, so a current session must
	 * exist when the object is created; Java runs these initializers in textual order before the
	 * constructor body.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Server messages in the session language; resReturnToStock below holds the return-to-stock
	 * specific texts.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res",
			ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	protected ABSResourceBundle resReturnToStock = ABSResourceBundle.getBundle("ReturnToStock_Res",
			ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	protected static final String SPACE = " ";

	// System settings and modules used in this process
	private int ssOUTOFCIRCACTION;

	/**
	 * A value of 2 makes validateUIForReturnToStockOrRag add the inactive-only check.
	 */
	private int ssReturnToStockInactiveOnly;

	/**
	 * True when the plant does not use the default value; only then does ssOUTOFCIRCACTION 0, 1 or
	 * 2 fix the action to none, decrease or create work order for items without a replacement work
	 * order line.
	 */
	private boolean isFixedOUTOFCIRCACTION;

	/**
	 * Only with isFixedCONFIRMPICKNOSCAN true does a value of 1 fix status "10" items to
	 * ACTION_NO_ACTION.
	 */
	private int ssCONFIRMPICKNOSCAN;

	private boolean isFixedCONFIRMPICKNOSCAN;

	private boolean hasPHASEINOUTPLPC;

	private boolean hasEASYCARE;

	private boolean hasCENTRALSTOCK;

	/**
	 * True only when the INTERNALCALC module is on and the database uses overall unique garment
	 * IDs; it gates the business unit scan check and the OR business unit lookup.
	 */
	private boolean hasINTERNALCALCAndOverallUniqueID;
	
	private boolean hasINTERNALCALC;

	private boolean hasBATCHJOB;

	/**
	 * -1 means no fixed action was found, so the checks in checkItemAndActionForReturnToStockOrRag
	 * apply in full; the literal 2 used in checkUniqueItemForPLPC equals
	 * ACTION_DECREASE_MAX_INVENTORY.
	 */
	public static final int ACTION_NOT_DETERMINED = -1;

	public static final int ACTION_NO_ACTION = 1;

	public static final int ACTION_DECREASE_MAX_INVENTORY = 2;

	public static final int ACTION_CREATE_WO_REPLACEMENT = 3;

	/**
	 * Settings are read here rather than per call, so later setting changes are not seen by an
	 * existing instance.
	 */
	public ReturnToStockOrRagProcess() throws ServerArchipelException {
		readModulesSystemSettings();
	}

	/**
	 * Resolves the ID code to an item ID, then loads the full item and its related data, rejecting
	 * pack-status and in-progress packing note cases with a ScanException; throws
	 * ServerArchipelException when no item matches.
	 */
	public PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException,
			ScanException {
		long itemID = -1;

		// check first by uniqueItemId
		String companyShortName = AppServer.getInstance().getCompanyShortName();

		// The first lookup is limited to the business unit when the company short name matches the
		// POS code or when garment IDs are not unique across the database.
		boolean checkOnBU = (CustomerCode.POS.getCode().equalsIgnoreCase(companyShortName) || !AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());

		// With internal calculation and overall unique IDs but no BATCHJOB module, the OR business
		// unit lookup below runs even when the first lookup already found an item.
		boolean checkForInternalProcessingBU = ((hasINTERNALCALCAndOverallUniqueID) && (!hasBATCHJOB));

		itemID = pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);

		if (itemID == -1 || checkForInternalProcessingBU) {
			try {
				// Errors from this lookup are rethrown as ScanException, so the caller sees a scan
				// error rather than a server error.
				UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(
						session.getCurrentBusinessUnit().getID(), idCodeStr, true, false, false, false);
				itemID = ui.getID();
			} catch (ServerArchipelException e) {
				throw new ScanException(e.getMessage());
			}
		}
		// -1 means neither lookup found the item; control then falls through to the "not found"
		// exception at the end.
		if (itemID != -1) {
			UniqueItem ui = scanService.getUniqueItem(itemID);
			// Fills the customer's number, currency and whether it has rag reasons and reason
			// codes, which the item object does not carry from getUniqueItem.
			if (ui.getCustomer() != null) {
				long customerID = ui.getCustomer().getID();

				ui.getCustomer().setNumber(pdCustomer.getCustomerNumberById(customerID));
				ui.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(customerID));
				ui.getCustomer().setHasRagReasons(pdCustomerRagReason.isCustomerRagReasonForCustomer(customerID, -1));
				ui.getCustomer().setHasReasonCodes(pdCustomerReasonCode.isCustomerReasonForCustomer(customerID, -1));
			}

			// If the item is contents of a pack, the pack status must allow it
			if (!pdUniqueORPack.validateUIStatusIfUIIsPackContent(itemID)) {
				throw new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));

			}

			// It is not possible to ragg the item if its packing note is still
			// in progress status.
			long inProgressPNLinked = pdUniqueItem.getPackingNoteInProgressForUniqueItem(itemID);
			// A non-zero value is put into the message placeholder; passing it as a String keeps
			// MessageFormat from adding grouping, so 1234 appears as "1234" and not "1,234".
			if (inProgressPNLinked != 0) {
				String msg = res.getString("msgItemStillConnected");
				MessageFormat messageFormat = new MessageFormat(msg);
				msg = messageFormat.format(new String[] { String.valueOf(inProgressPNLinked) });
				throw new ScanException(msg);
			}

			// A missing route is not an error: NoDataFoundException is swallowed and other
			// exceptions go to ExceptionHandlerServer.handle; if loading fails, the route is not
			// attached to the item because the set call is skipped.
			UniqueItemRoute uir = new UniqueItemRoute(itemID);
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				// The route and its driving day are loaded only when the item has a last out
				// route.
				if (uir.getLastOutRoute() != null) {
					pdRoute.loadInfo(uir.getLastOutRoute());
					pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
				}
				ui.setUniqueItemRoute(uir);
			} catch (Exception ex) {
				if (!(ex instanceof NoDataFoundException)) {
					ExceptionHandlerServer.handle(ex);
				}
			}

			// Runs after the route is attached; the fixed-action checks later read the item's
			// flags.
			scanService.getScanProcedures().buildFlagListForReturnToStock(ui);

			// For non-pool items a wearer inventory object is always set afterwards, either loaded
			// or built from the item, so later code can call getWearerInventory.
			if (ui instanceof UniqueItemNonPool) {
				try {
					pdWearerInventory.loadInfo(((UniqueItemNonPool) ui).getWearerInventory());
				} catch (NoDataFoundException ex) {
					/*
					 * The unique item has no wearer inventory: build one from the item's wearer employment, product,
					 * size definition and finishing method.
					 */
					WearerInventory wi = buildWeareInventtory(ui);
					((UniqueItemNonPool) ui).setWearerInventory(wi);
				}
			}
			// The quality grade is loaded only when the fixed info references one.
			if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
				pdQualityGrade.load(ui.getUniqueItemFixedInfo().getQualityGrade());
			}

			// EasyCare residual value
			try {
				// Errors in the EasyCare lookup go to ExceptionHandlerServer.handle instead of
				// leaving this method through this try block.
				if (hasEASYCARE) {
					ui.setEasyCareResidualValue(pdUniqueItem.hasEasyCareResidualValue(ui));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

			return ui;
		}
		// The message joins the "ID_Code" text, the scanned code and the "msghas_not_been_found_"
		// text with single spaces.
		throw new ServerArchipelException(res.getString("ID_Code") + SPACE + idCodeStr + SPACE
				+ res.getString("msghas_not_been_found_"), "");

	}

	/**
	 * Builds an unsaved inventory with ID -1L from the item's wearer employment, product, size and
	 * finishing method; the item must be a UniqueItemNonPool or the cast fails.
	 */
	protected WearerInventory buildWeareInventtory(UniqueItem ui) {
		WearerInventory wi = new WearerInventory(-1L);
		wi.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
		wi.setProduct(ui.getProduct());
		wi.setSizeDefinition(ui.getSizeDefinition());
		wi.setFinishingMethod(ui.getFinishingMethod());
		return wi;
	}

	/**
	 * Batch variant: a failed item/action check is only logged and turns the action into
	 * ACTION_NO_ACTION, while a business unit failure from checkIfScanAcceptedInBU still
	 * propagates to the caller.
	 */
	public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr,
			boolean returnToStock) throws ServerArchipelException, ScanException {

		UniqueItem ui = (UniqueItem) getUniqueItemForReturnToStock(idCodeStr);

		// The fixed action is computed before validation so that a failed validation can override
		// it with ACTION_NO_ACTION.
		int fixedAction = getUniqueItemFixedActionForReturn(ui);

		checkIfScanAcceptedInBU(ui);

		try {
			checkItemAndActionForReturnToStockOrRag(ui, fixedAction, returnToStock);
		} catch (ScanException ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			fixedAction = ACTION_NO_ACTION;
		}

		DTOUniqueItemReturnToStock dtoUniqueItem = new DTOUniqueItemReturnToStock();

		// Short customer info is loaded only for a customer with a positive ID.
		if (ui.getCustomer() != null && ui.getCustomer().getID() > 0)
			pdCustomer.loadCustomerShortInfo(ui.getCustomer());

		dtoUniqueItem.setUniqueItem(ui);

		// -1L is passed when the item has no related customer.
		long relatedCustomer = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1L;

		// Get the standard location
		dtoUniqueItem.setStandardLocation(pdStockRoomLocation.getStandardStockRoomLocationForProduct(stockroomID, ui
				.getProduct().getID(), ui.getSizeDefinition().getID(), relatedCustomer, ui.isCustomerOwned()));

		dtoUniqueItem.setReturnAction(fixedAction);
		dtoUniqueItem.setDefaultStockRoom(getDefaultStockroom(ui));

		return dtoUniqueItem;
	}

	/**
	 * The checks run in priority order and the first match wins; for a non-pool item with no
	 * flags, zero quantity to return, status not "25", "70" or "10", no replacement line and
	 * ssOUTOFCIRCACTION fixed at 2, the first two return false and the result is 3.
	 */
	private int getUniqueItemFixedActionForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		int fixedAction = -1;
		if (isFixedActionNOForReturn(uniqueItem)) {
			fixedAction = ACTION_NO_ACTION;
		} else if (isFixedActionDecreaseForReturn(uniqueItem)) {
			fixedAction = ACTION_DECREASE_MAX_INVENTORY;
		} else if (isFixedActionCreateWOForReturn(uniqueItem)) {
			fixedAction = ACTION_CREATE_WO_REPLACEMENT;
		}
		return fixedAction;
	}

	private boolean isFixedActionNOForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		// Status "25" or "70" always fixes no action; status "10" does so only when
		// CONFIRMPICKNOSCAN is fixed and equals 1.
		boolean result = uniqueItem.getStatus().getCode().equals("25")
				|| uniqueItem.getStatus().getCode().equals("70")
				|| ((uniqueItem.getStatus().getCode().equals("10") && isFixedCONFIRMPICKNOSCAN) // setting is fixed
						&& ssCONFIRMPICKNOSCAN == 1); // confirm picking without scan is = yes

		// Pool items and OR packs are always fixed to no action.
		result = result || uniqueItem instanceof UniqueItemPool || uniqueItem instanceof UniqueORPack;

		List<UniqueItemFlag> flagList = uniqueItem.getAllUniqueItemFlags();
		// Entries that are not UniqueItemFlag are skipped; each flag with an automatic flag
		// overwrites the result, and the loop stops at the first automatic flag with ID 7 or 12.
		if (!result && flagList != null && !flagList.isEmpty()) {
			for (Flag flag : flagList) {
				if (!(flag instanceof UniqueItemFlag))
					continue;
				AutomaticFlag autoFlag = (AutomaticFlag) pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
				if (autoFlag != null)
					result = ((autoFlag.getID() == 7) || (autoFlag.getID() == 12));
				if (result)
					break;
			}
		}

		// Any replacement work order line makes the item no action whatever the setting, so the
		// decrease and create work order checks can only match items without one.
		if (!result && uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;
			result = result || (uiNonPool.getWearerInventory().getQtyToBeReturnedDecreaseMax() > 0);

			result = result
					|| (isFixedOUTOFCIRCACTION && ssOUTOFCIRCACTION == 0 && uiNonPool.getReplacementWorkOrderLine() == null)
					|| (uiNonPool.getReplacementWorkOrderLine() != null);
		}

		return result;
	}

	/**
	 * Applies only to non-pool items: an automatic flag with ID 16 counts unless the item is a
	 * free extra garment, or OUTOFCIRCACTION is fixed at 1 and there is no replacement line.
	 */
	private boolean isFixedActionDecreaseForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		boolean result = false;

		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;

			// UI's with automatic DECR flag
			List<UniqueItemFlag> flagList = uniqueItem.getAllUniqueItemFlags();
			if (!uiNonPool.isFreeExtraGarment() && flagList != null && !flagList.isEmpty()) {
				for (Flag flag : flagList) {
					if (!(flag instanceof UniqueItemFlag))
						continue;
					AutomaticFlag autoFlag = (AutomaticFlag) pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
					if (autoFlag != null)
						result = (autoFlag.getID() == 16);
					if (result)
						break;
				}
			}

			result = result
					|| (isFixedOUTOFCIRCACTION && ssOUTOFCIRCACTION == 1 && uiNonPool.getReplacementWorkOrderLine() == null);
		}

		return result;

	}

	/**
	 * True only for a non-pool item when OUTOFCIRCACTION is fixed at 2 and no replacement work
	 * order line exists.
	 */
	private boolean isFixedActionCreateWOForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
		boolean result = false;

		if (uniqueItem instanceof UniqueItemNonPool) {

			UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;

			result = isFixedOUTOFCIRCACTION && ssOUTOFCIRCACTION == 2 && uiNonPool.getReplacementWorkOrderLine() == null;

		}
		return result;
	}


	/**
	 * Returns the PLPC for the returned unique item
	 */
	public ProductListPerCustomer getPLPC(UniqueItem ui) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		long productID = ui.getProduct().getID();
		// When the item is content of an OR pack, the pack is loaded and its product replaces the
		// item's product for the PLPC lookup.
		UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(ui.getID(), true);
		if (uniqueORPack != null) {
			pdUniqueORPack.load(uniqueORPack);
		}

		// Unique item could be pack content at certain point - then we need
		// product of the pack
		if (uniqueORPack != null && uniqueORPack.getProduct() != null) {
			productID = uniqueORPack.getProduct().getID();
		}

		// The first lookup uses the finishing method; if that finds nothing, or there is no
		// finishing method, a second lookup passes -1L for it; a missing customer is passed as
		// -1L.
		if (ui.getFinishingMethod() != null) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(null, (ui.getCustomer() != null) ? ui
					.getCustomer().getID() : -1L, productID, ui.getSizeDefinition().getID(), ui.getFinishingMethod()
					.getID());
		}
		if (plpc == null) {
			/*
			 * Fetch default PLPC if no PLPC is found with the product finishing method PLPC.
			 */
			plpc = pdProductListPerCustomer.getProductListPerCustomer(null, (ui.getCustomer() != null) ? ui
					.getCustomer().getID() : -1L, productID, ui.getSizeDefinition().getID(), -1L);
		}
		if (plpc != null) {
			// The size definition is replaced by the product size of the product actually used,
			// which may be the pack's product.
			plpc.setSizeDefinition(pdProductSize.getProductSize(productID, ui.getSizeDefinition().getID()));
		}
		return plpc;
	}

	/**
	 * Returns null unless the CENTRALSTOCK module is on or when no customer can be found; the
	 * wearer's customer and its default BU take precedence over the item's own customer.
	 */
	private StockRoom getDefaultStockroom(UniqueItem ui) throws ServerArchipelException {
		StockRoom stockRoom = null;

		if (hasCENTRALSTOCK) {
			BusinessUnit businessUnit = null;
			Customer customer = null;
			Wearer wearer = null;
			// For non-pool items with a wearer employment, the wearer and its customer are read
			// without null checks.
			if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null) {
				wearer = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer();
				customer = wearer.getCustomer();
				businessUnit = wearer.getCustomer().getDefaultBU();
			} else {
				customer = ui.getCustomer();

				if (customer != null)
					businessUnit = ui.getCustomer().getDefaultBU();
			}

			if (customer == null)
				return stockRoom;
			long customerID = customer.getID();
			stockRoom = pdStockRoom.getDefaultStockroomForPLPC(customerID, ui.getProduct().getID(), ui
					.getSizeDefinition().getID(), (ui.getFinishingMethod() != null) ? ui.getFinishingMethod().getID()
					: -1L, -1L, true);
			ArrayList<StockRoom> stockRoomList = pdStockRoom
					.getAllStockRoomsServicedByBUForCombo(businessUnit, false, false);
			// A null stockroom is not in the list either, so a missing PLPC default also reaches
			// this replacement; the replacement is used only when the customer's default BU yields
			// a stockroom.
			if (!stockRoomList.contains(stockRoom)) {
				long buID = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID",
						Long.valueOf(customerID));
				StockRoom stockRoomBU = stockRoomService.getStockRoomHighestPriorityForBU(buID);
				if (stockRoomBU != null)
					stockRoom = stockRoomBU;
			}
			/*
			 * Customer and product standard stockroom was not found! Check the wearer/customer Default Business Unit and
			 * get the stockroom with highest priority from this BU's serviced stockrooms.
			 */
			try {
				// Last fallback: the highest-priority stockroom of the business unit chosen above;
				// errors here are passed to ExceptionHandler.handle.
				if ((stockRoom == null) && (businessUnit != null)) {
					stockRoom = stockRoomService.getStockRoomHighestPriorityForBU(businessUnit.getID());
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}

		return stockRoom;
	}

	/*
	 * Get all system settings for the modules that may be used in this use case
	 */
	private void readModulesSystemSettings() {
		// All settings are read in one try block, so an exception only logs and leaves every later
		// field at its Java default of 0 or false.
		try {
			ssOUTOFCIRCACTION = AppServer.getIntSettingValue("OUTOFCIRCACTION");
			// "Fixed" here means the plant does not use the default value.
			isFixedOUTOFCIRCACTION = !AppServer.getInstance().isSettingUsedAsDefault(
					session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCACTION");

			ssCONFIRMPICKNOSCAN = AppServer.getIntSettingValue("CONFIRMPICKNOSCAN");
			isFixedCONFIRMPICKNOSCAN = !AppServer.getInstance().isSettingUsedAsDefault(
					session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");

			hasPHASEINOUTPLPC = AppServer.getInstance().hasModule("PHASEINOUTPLPC");

			hasEASYCARE = AppServer.getInstance().hasModule("EASYCARE");

			hasCENTRALSTOCK = AppServer.getInstance().hasModule("CENTRALSTOCK");
			
			hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");

			hasINTERNALCALCAndOverallUniqueID = hasINTERNALCALC
					&& AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();

			hasBATCHJOB = AppServer.getInstance().hasModule("BATCHJOB");

			ssReturnToStockInactiveOnly = AppServer.getIntSettingValue("RETURNTOSTOCKINACTIVEONLY");

		} catch (ServerArchipelException ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
	}

	/**
	 * The business unit check runs first, then the customer, wearer, inventory and PLPC checks,
	 * and the inactive-only check only when RETURNTOSTOCKINACTIVEONLY is 2.
	 */
	public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		checkIfScanAcceptedInBU(uniqueitem);
		checkItemAndActionForReturnToStockOrRag(uniqueitem, action, returnToStock);
		if (ssReturnToStockInactiveOnly == 2) {
			checkUniqueItemForInactiveAndRouteReturns(uniqueitem);
		}

	}

	protected void checkItemAndActionForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {

		// checks apply only to non-pool items
		boolean doChecks = (uniqueitem.getPoolItem() == 2)
				&& (((action == ACTION_NOT_DETERMINED) || (action == ACTION_CREATE_WO_REPLACEMENT))
						|| (hasPHASEINOUTPLPC && action == ACTION_DECREASE_MAX_INVENTORY));

		if (!doChecks)
			return;
		// For the decrease action only the PLPC check runs; customer, wearer and inventory dates
		// are skipped.
		if (action != ACTION_DECREASE_MAX_INVENTORY) {
			
			checkUniqueItemforInactiveCustomer(uniqueitem,returnToStock);
			
			checkUniqueItemForExpiredWearerEmployment(returnToStock, (UniqueItemNonPool) uniqueitem);

			checkUniqueItemForExpiredWearerInventory(returnToStock, (UniqueItemNonPool) uniqueitem);
		}

		checkUniqueItemForPLPC(uniqueitem, action, returnToStock);
	}

	/*
	 * If setting RETURNTOSTOCKINACTIVEONLY = 2, only items whose wearer or wearer inventory is inactive, or whose
	 * status is inactivated, may be returned.
	 */
	private void checkUniqueItemForInactiveAndRouteReturns(UniqueItem uniqueitem) throws ServerArchipelException,
			ScanException {
		// The item passes unchanged when it lacks a wearer inventory, employment or wearer.
		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueitem;
		if (uinp.getWearerInventory() != null && uinp.getWearerEmployment() != null
				&& uinp.getWearerEmployment().getWearer() != null) {
			Wearer wearer = uinp.getWearerEmployment().getWearer();
			pdWearer.loadInfo(wearer);
			Date currentDate = Date.valueOf(LocalDate.now());
			// Here a compareSQLDates result of zero already counts as inactive, unlike the expired
			// checks below which need a positive result.
			boolean wearerInactive = ABSUtil.compareSQLDates(currentDate, wearer.getDateInactive()) >= 0;
			boolean wearerInventoryInactive = ABSUtil.compareSQLDates(currentDate, uinp.getWearerInventory()
					.getDateInActive()) >= 0;
			// A status whose ID equals the ID of UI status code "80" in the session locale also
			// allows the return.
			if (!wearerInactive
					&& !wearerInventoryInactive
					&& !(uniqueitem.getStatus().getID() == AppServer.getInstance().getStatusID(
							"UI", "80", session.getLocale()))) {
				throw new ScanException(
						resReturnToStock.getString("msgInactiveItemsToBeReturned"));
			}
		}
	}

	/**
	 * The item must have a customer, since its ID is read without a null check; the
	 * finishing-method lookup falls back to -1L as in getPLPC.
	 */
	private void checkUniqueItemForPLPC(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {

		Date currentDate = Date.valueOf(LocalDate.now());
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueitem
				.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),
				(uniqueitem.getFinishingMethod() != null) ? uniqueitem.getFinishingMethod().getID() : -1L, -1, false, true);
		if (plpc == null) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), -1L, -1, false, true);
		}

		/*
		 * If it is phased-in/out and the next product is saved in db -> continue on phased in/out but do not allow user
		 * to rag the product for CHECK direction.
		 */
		if (hasPHASEINOUTPLPC && plpc != null) {
			// With phase in/out, a PLPC that has a conversion line and an existence result of 1 or
			// 3 is rejected outright.
			ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), -1L);
			if (conversionLine != null) {
				int exists = pdProductListPerCustomer.existsProductListPerCustomer(plpc, true);
				if (exists == 1 || exists == 3)
					throw new ScanException(resReturnToStock.getString("convertedProductMsg"));
			}

		}

		// A missing or inactive PLPC is rejected unless the action is decrease; for example,
		// action -1 with no PLPC throws "PLPC is not active" followed by the return or ragging
		// text.
		boolean isPlpcActive = ((plpc != null) && plpc.isActive(currentDate));
		if (!isPlpcActive && action != 2) {
			String msgPLPCNotActive = resReturnToStock.getString("msgPLPC") + SPACE
					+ resReturnToStock.getString("msgis_not_active") + SPACE
					+ (returnToStock ? resReturnToStock.getString("msgreturn_to_stock_not_possible") : resReturnToStock.getString("msgragging_not_possible"));
			throw new ScanException(msgPLPCNotActive);
		}
	}

	/**
	 * Inactive means the active date is after today or today is after the inactive date; an item
	 * without a wearer inventory passes.
	 */
	private void checkUniqueItemForExpiredWearerInventory(boolean returnToStock, UniqueItemNonPool uinp)
			throws ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if (uinp.getWearerInventory() != null
				&& (ABSUtil.compareSQLDates(uinp.getWearerInventory().getDateActive(), currentDate) > 0 || ABSUtil
						.compareSQLDates(currentDate, uinp.getWearerInventory().getDateInActive()) > 0)) {
			throw new ScanException(resReturnToStock.getString("lblWearerInventory_Text")
					+ SPACE + resReturnToStock.getString("msgis_not_active") + SPACE
					+ (returnToStock ? resReturnToStock.getString("msgreturn_to_stock_not_possible") : resReturnToStock.getString("msgragging_not_possible")));
		}
	}

	/**
	 * The wearer is reloaded before its active and inactive dates are compared with today; without
	 * an employment or wearer the check passes.
	 */
	private void checkUniqueItemForExpiredWearerEmployment(boolean returnToStock, UniqueItemNonPool uinp)
			throws ServerArchipelException, ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null) {
			Wearer wearer = uinp.getWearerEmployment().getWearer();
			pdWearer.loadInfo(wearer);
			if (ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate) > 0
					|| ABSUtil.compareSQLDates(currentDate, wearer.getDateInactive()) > 0) {
				throw new ScanException(resReturnToStock.getString("lblWearer_Text") + SPACE
						+ resReturnToStock.getString("msgis_not_active") + SPACE
						+ (returnToStock ? resReturnToStock.getString("msgreturn_to_stock_not_possible") : resReturnToStock.getString("msgragging_not_possible")));
			}
		}
	}

	/**
	 * The customer is reloaded and rejected if flagged inactive or if today is outside its active
	 * window; a null customer passes.
	 */
	private void checkUniqueItemforInactiveCustomer(UniqueItem uniqueitem, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		Date currentDate = Date.valueOf(LocalDate.now());
		if (uniqueitem.getCustomer() != null) {
			Customer cust = uniqueitem.getCustomer();
			pdCustomer.loadInfo(cust);
			if ((cust.isActive() == false) || (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0)
					|| (ABSUtil.compareSQLDates(currentDate, cust.getDateInactive()) > 0))
				throw new ScanException(resReturnToStock.getString("lblCustomer_Text") + SPACE
						+ resReturnToStock.getString("msgis_not_active") + SPACE
						+ (returnToStock ? resReturnToStock.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")));
		}

	}

	/**
	 * Throws only when INTERNALCALC with overall unique IDs is on; otherwise any business unit is
	 * accepted.
	 */
	protected void checkIfScanAcceptedInBU(UniqueItem uniqueitem) throws ScanException
	{
		// within institutional context, user can scan garments from non-session
		// business unit
		boolean isCurrentBU = uniqueitem.getBusinessUnit().getID() == session.getCurrentBusinessUnit().getID();

		if (hasINTERNALCALCAndOverallUniqueID && !isCurrentBU && uniqueitem.getCustomer() != null) {
			try {
				// If the internal BU lookup fails, the error is only logged and isCurrentBU stays
				// false, so the exception below is thrown.
				BusinessUnit bu = pdCustomerActivities.getInternalBUForProduct(uniqueitem.getCustomer().getID(),
						uniqueitem.getProduct().getID(), uniqueitem.getBusinessUnit().getID());
				if (bu != null)
					isCurrentBU = bu.getID() == session.getCurrentBusinessUnit().getID();
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		}
		// within the basic context an exception will be thrown
		if (hasINTERNALCALCAndOverallUniqueID && !isCurrentBU) {
			// The message names the item's business unit as "code - description".
			throw new ScanException(resReturnToStock.getString("msgErrorBU") + SPACE
					+ uniqueitem.getBusinessUnit().getCode() + " - " + uniqueitem.getBusinessUnit().getDescription());
		}
	}
}
