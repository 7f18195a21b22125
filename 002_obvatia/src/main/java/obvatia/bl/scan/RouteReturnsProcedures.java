/*
 * Validates garments scanned as returns on a route control and records them. A scanned code must
 * match the business unit's ID configuration. It then resolves to an existing garment or, for an
 * unknown smart barcode, to an unsaved item whose wearer, product and size are narrowed step by
 * step, with a candidate list handed back whenever more than one fits. Each validation yields a
 * RouteReturnsPO holding the item and either its route transaction on this route control or the
 * stop to add it to. processUniqueItemForScan then writes stay, audit scan and route transaction
 * from it, and processRouteComplete closes the route control.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDProductSortGroup;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SmartBarcodeUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance per lookup, so the session, resource bundle
 * and settings captured in the field initializers belong to the request that obtained the bean.
 */
@Service
@Scope("prototype")
public class RouteReturnsProcedures implements MethodObject {

	/**
	 * Captured once when the instance is built; every business unit check, locale and user lookup
	 * below uses this session rather than re-reading the current one.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Error messages come from this bundle in the session's current language; several are
	 * MessageFormat patterns filled with the scanned code, business unit or route details.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
	
	/**
	 * Read once per instance; when false, checkForMBYO skips all its checks.
	 */
	private boolean hasMERCHANDISEBUYOUTCHARGE = AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE");
	/**
	 * Code of the reason code stored on garments created from a smart barcode;
	 * getReasonCodeForCreateSmartBarcode resolves it and throws when no reason code matches.
	 */
	private String ssREASONCODEFORCREATESBC = AppServer.getStringSettingValue("REASONCODEFORCREATESBC");

	/**
	 * Loads a full garment by ID; loadUniqueItemForScan calls it only for positive IDs.
	 */
	private ScanService scanService;

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteControl pdRouteControl;
	private IPDStop pdStop;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDRoute pdRoute;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDReasonCode pdReasonCode;
	private IPDScan pdScan;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDProductSortGroup pdProductSortGroup;
	private IPDCustomerExtraInfo pdCustomerExtraInfo;

	/**
	 * The body is empty because all state is set by the field initializers, which run before it
	 * and need a current session to exist.
	 */
	public RouteReturnsProcedures() throws ServerArchipelException {
	}
	
	/**
	 * Entry point for a plain garment scan. The configuration check runs first, so a code in an
	 * unknown format fails with msgInvalidIdCode before any item lookup. validateUniqueItem then
	 * raises msgIdCodeNotFound when the lookup found nothing.
	 */
	public RouteReturnsPO getAndValidateUniqueItemForScan(String idCode, long routeControlId) throws ServerArchipelException {
		checkUniqueIdConfiguration(idCode);
		UniqueItem ui = getUniqueItemForScan(idCode);
		return validateUniqueItem(ui, idCode, routeControlId);
	}

	/**
	 * Entry point for a smart barcode. Unlike the plain scan, an unknown code is not an error but
	 * leads to a new unsaved item, while a known code is checked against route transactions by
	 * code.
	 */
	public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode, long routeControlId) throws ServerArchipelException {
		checkUniqueIdConfiguration(idCode);
		UniqueItem ui = getUniqueItemForSmartBarcodeScan(idCode);
		RouteReturnsPO routeReturnsPO = null;
		if (ui == null) {
			routeReturnsPO = validateNonExistingSmartBarcode(idCode, routeControlId);
		} else {
			routeReturnsPO = validateExistingSmartBarcode(ui, idCode, routeControlId);
		}
		return routeReturnsPO;
	}

	private void checkUniqueIdConfiguration(String idCode) throws ServerArchipelException {
		// Identify the type of code that was scanned.
		if (pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(session.getCurrentBusinessUnit().getID(), 1, idCode) == null) {
			// Reached when no ID configuration of the current business unit matches the code; the
			// code is shown in the message.
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgInvalidIdCode"), idCode));
		}
	}
	
	private UniqueItem getUniqueItemForScan(String idCode) throws ServerArchipelException {
		long itemID = -1;
		// With the over-all unique garment ID database setting on, the lookup is not limited to
		// the current business unit.
		boolean checkOnBU = !AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
		// A result of -1 means no direct match, which triggers the broader lookup below.
		itemID = pdUniqueItem.getUniqueItemID(idCode, checkOnBU);
		if (itemID == -1) {
			/* Try to find a matching unique item record based on the scanned value with or without redundant characters. */
			UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(session.getCurrentBusinessUnit().getID(), idCode,
					true, false, false, false);
			itemID = ui.getID();
		}
		// Any ID that is not positive ends up as null, which validateUniqueItem reports as not
		// found.
		return loadUniqueItemForScan(itemID);
	}

	private UniqueItem loadUniqueItemForScan(long itemID) throws ServerArchipelException {
		// IDs of zero or below, such as the -1 not-found marker, are never passed to the scan
		// service.
		if (itemID > 0) {
			UniqueItem ui = scanService.getUniqueItem(itemID);
			return ui;
		}
		return null;
	}

	private UniqueItem getUniqueItemForSmartBarcodeScan(String idCode) throws ServerArchipelException {
		// Several garments can share a smart barcode; the DAO returns one ID for the code, and a
		// non-positive ID makes the scan continue as an unknown barcode.
		long itemID = pdUniqueItem.getUniqueItemIdWithMinimumSequence(idCode);
		return loadUniqueItemForScan(itemID);
	}

	private RouteReturnsPO validateUniqueItem(UniqueItem ui, String idCode, long routeControlId) throws ServerArchipelException {
		/* Check if an UI actually exists for the scanned ID code. */
		if (ui == null)
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgIdCodeNotFound"), idCode));

		// RouteReturnsPO holds a UniqueItemNonPool, so the cast further down depends on this
		// check.
		if (!(ui instanceof UniqueItemNonPool))
			throw new ServerArchipelException(res.getString("msgNotAGarment"));

		/* Check that the scanned unique item belongs to the current business unit. */
		if (ui.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID()) {
			// The message names the scanned code together with the code and description of the
			// business unit that owns the garment.
			String buCode = ui.getBusinessUnit().getCode();
			String buDesc = ui.getBusinessUnit().getDescription();
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemBelongsToBusiness"), idCode, buCode, buDesc));
		}

		/* Only status codes 20, 30 and 70 are valid for scanning of returns. The rest are not allowed. */
		if (ui.getStatus() != null && ui.getStatus().getCode() != null
				&& (ui.getStatus().getCode().equals("20") || ui.getStatus().getCode().equals("30") || ui.getStatus().getCode().equals("70"))) {
			// A non-zero result is the ID of an in-progress packing note still linked to the
			// garment, and it is shown in the error.
			long inProgressPNLinked = pdUniqueItem.getPackingNoteInProgressForUniqueItem(ui.getID());
			if (inProgressPNLinked != 0) {
				throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemStillConnected"), inProgressPNLinked));
			}

			/* Customer owned items are not accepted. */
			if (ui.isCustomerOwned()) {
				throw new ServerArchipelException(res.getString("msgItemCustomerOwned"));
			}
			// Built only after all item-level checks pass; the route checks and the MBYO check
			// below fill it in or reject it.
			RouteReturnsPO routeReturnsPO = new RouteReturnsPO((UniqueItemNonPool)ui);

			// Route checks come before the MBYO check, so a garment already handled on a route is
			// rejected with the route message, not the MBYO one.
			checksOnRouteTransactionForUniqueItem(ui, routeControlId, routeReturnsPO);
			
			checkForMBYO(routeReturnsPO);
			
			return routeReturnsPO;
		} else {
			// Falls back to the factory description when the status has no description in the
			// session's language.
			String statusDesc = ui.getStatus().getDescription(session.getCurrentLanguage()) == null ?
							ui.getStatus().getFactoryDescription() :
							ui.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
				
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgGarmentNotAccepted"), statusDesc));
		}			
	}

	/* Checks on route transction on unique item id */
	private void checksOnRouteTransactionForUniqueItem(UniqueItem ui, long routeControlId, RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		/* Check first if the scanned unique item is sent to this route-day returned in the current route */
		DTORouteTransactionInfoRouteReturns routeTransactionForCurrentRouteControl = 
				pdRouteTransaction.getRouteTransactionInfoForReturnForRouteControl(ui.getID(), routeControlId);
		// A transaction of this garment on the given route control means it was expected here.
		// numberValue3 above zero means it was already processed: 1 gives the ragged message and
		// any other positive value the stock message.
		if (routeTransactionForCurrentRouteControl != null) {
			if (routeTransactionForCurrentRouteControl.getNumberValue3() > 0) {
				throw new  ServerArchipelException(prepareErrorMessageWhenProcessedOnCurrentRoute(
						routeTransactionForCurrentRouteControl.getNumberValue3()));
			}
			// The existing transaction ID is kept; setScannedInRA is true only when numberValue2
			// of that transaction is 0.
			routeReturnsPO.setRouteTransactionId(routeTransactionForCurrentRouteControl.getRouteTransactionId());
			routeReturnsPO.setScannedInRA(routeTransactionForCurrentRouteControl.getNumberValue2() == 0);
		} else {
			/* unique item not sent to this route-day returned in the current route */
			/* check if it was already processed on another route => is still open being sent to another route for return */
			DTORouteTransactionInfoRouteReturns routeTransactionInfo = 
					pdRouteTransaction.getRouteTransactionInfoForReturn(ui.getID()); 
			// Only an open transaction with numberValue3 above zero on another route control
			// blocks the scan, and the message names that route and its delivery date. No
			// transaction, or one with zero, falls through to the customer check.
			if (routeTransactionInfo != null && 
					routeTransactionInfo.getNumberValue3() > 0) {
				throw new ServerArchipelException(
						prepareErrorMessageWhenScannedOnAnotherRoute(
								routeTransactionInfo.getRouteControlId()));
			}
			// Throws msgCustomerNotFoundOnRoute when the garment's customer has no stop on this
			// route control; otherwise it stores the stop for adding the garment.
			checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, routeReturnsPO);
		}		
	}

	private String prepareErrorMessageWhenProcessedOnCurrentRoute(int numberValue3) {
		// Example: numberValue3 of 1 yields msgItemAlreadyProcessedRagged, while 2 or more yields
		// msgItemAlreadyProcessedStock.
		return numberValue3 == 1 ? 
				res.getString("msgItemAlreadyProcessedRagged") :
				res.getString("msgItemAlreadyProcessedStock");		
	}

	/** Checks whether the customer owning the unique item is on the current route. 
	 * If it is, the first stop of that customer is kept for adding the item. If it is not, an exception is thrown.
	 * @param ui
	 * @param routeControlId
	 * @param routeReturnsPO
	 * @throws ServerArchipelException
	 */
	private void checksAndPreparationsWhenNotScannedOnThisRoute(UniqueItem ui, long routeControlId, RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		/** The item passes all checks so far. Now check if the customer who owns this item is on this route. */
		ArrayList<Stop> stopsForCustomerInRouteControl = pdStop.getStopsForCustomerInRouteControl(
				ui.getCustomer().getID(), routeControlId, true);
		// Taking element 0 makes the choice depend on the order in which the DAO returns the
		// stops.
		if (!ABSUtil.isEmpty(stopsForCustomerInRouteControl)) {
			/** Take the first available stop and NOT closed one */
			routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
		} else {
			throw new ServerArchipelException(res.getString("msgCustomerNotFoundOnRoute"));
		}
	}

	/**
	 * Rejects a return under the MBYO rules with msgMBYO. This applies only when the module is on
	 * and the item either has a finishing method or is not yet stored (ID of zero or below). It
	 * also applies only to customers for whom isCustomerUsingMerchandiseBuyoutCharge is true.
	 */
	private void checkForMBYO(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		if (hasMERCHANDISEBUYOUTCHARGE
			// check the return for MBYO as the return of MBYO items is only allowed as items to discard
			// for no new items without size/fm driven
			&& (ui.getFinishingMethod() != null
				|| ui.getID() <= 0)) {
			// A new smart barcode item has no customer yet, so the customer found for the barcode
			// is used instead.
			long customerId = ui.getCustomer() != null ? ui.getCustomer().getID() : routeReturnsPO.getCustomerIdForSmartBarcode();
			if (!pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerId)) {
				return;
			}
			// Unsaved items get size and finishing method from their wearer inventory first, so
			// the lookups below have IDs to use; this needs the wearer inventory already set.
			if (ui.getID() <= 0) fillSizeAndFinishingMethod(ui);
			// The product list entry is looked up as valid for today.
			Date today = new Date(System.currentTimeMillis());
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(today,
					customerId, ui.getProduct().getID(),
					ui.getSizeDefinition().getID(),
					ui.getFinishingMethod().getID(),
					true);
			// With no entry for the exact size, the lookup is repeated with the size-star
			// definition as a fallback.
			if (plpc == null) {
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				plpc = pdProductListPerCustomer.
						getProductListPerCustomerBasicInfo(today, customerId,
								ui.getProduct().getID(),
								sizeStarID,
								ui.getFinishingMethod().getID(),
								true);
			}
			// Example: the exact size has no entry and the size-star entry has allowReturnToStock
			// 4, so the scan fails with msgMBYO. Any other value, or no entry at all, lets it
			// pass.
			if (plpc != null &&
					plpc.getAllowReturnToStock() == 4) {
				throw new ServerArchipelException(res.getString("msgMBYO"));
			}
		}
	}

	private RouteReturnsPO validateExistingSmartBarcode(UniqueItem ui, String idCode, long routeControlId) throws ServerArchipelException {
		// Same garment-type check as for plain scans, because the PO below casts to
		// UniqueItemNonPool.
		if (!(ui instanceof UniqueItemNonPool))
			throw new ServerArchipelException(res.getString("msgNotAGarment"));

		RouteReturnsPO routeReturnsPO = new RouteReturnsPO((UniqueItemNonPool)ui);
		/* check if it was already scanned on the same route  */
		DTORouteTransactionInfoRouteReturns uiDtoForCurrentRouteControl = 
				pdRouteTransaction.getFirstUniqueItemIdForRoute(idCode, routeControlId);
		if (uiDtoForCurrentRouteControl != null) {
			// Unlike validateUniqueItem, an item already processed on this route is not an error
			// here; the caller gets a PO whose item has ID -999 and carries only the scanned code.
			if (uiDtoForCurrentRouteControl.getNumberValue3() > 0) {
				// already processed on this route: hand back a placeholder item carrying only the scanned code
				ui = new UniqueItemNonPool(-999);
				ui.setPrimaryID(idCode);
				return new RouteReturnsPO((UniqueItemNonPool)ui);
			}
			// When the transaction belongs to another garment with the same code, that garment is
			// loaded into the PO so later steps act on the one actually on the route.
			if (ui.getID() != uiDtoForCurrentRouteControl.getUniqueItemId()) {
				ui = loadUniqueItemForScan(uiDtoForCurrentRouteControl.getUniqueItemId());
				routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool)ui);
			}
			routeReturnsPO.setRouteTransactionId(uiDtoForCurrentRouteControl.getRouteTransactionId());
			// As for plain scans, setScannedInRA is true only when numberValue2 is 0.
			routeReturnsPO.setScannedInRA(uiDtoForCurrentRouteControl.getNumberValue2() == 0);
		} else {
			/* idCode not sent to this route-day returned in the current route */
			/* check if it was already processed on another route => is still open being sent to another route for return */
			DTORouteTransactionInfoRouteReturns routeTransactionInfo = 
					pdRouteTransaction.getRouteTransactionInfoForReturnForPrimaryID(idCode); 
			// Same blocking rule as for plain garments, but the open transaction on another route
			// control is found by the scanned code.
			if (routeTransactionInfo!=null && 
					routeTransactionInfo.getNumberValue3() > 0) {
				throw new ServerArchipelException(
						prepareErrorMessageWhenScannedOnAnotherRoute(
								routeTransactionInfo.getRouteControlId()));
			}
			// A transaction whose numberValue3 is zero still decides which of the garments sharing
			// the code goes through the customer check.
			if (routeTransactionInfo != null) {
				if (ui.getID() != routeTransactionInfo.getUniqueItemId()) {
					ui = loadUniqueItemForScan(routeTransactionInfo.getUniqueItemId());
					routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool)ui);
				}
			}
			// With no transaction found, the garment returned for the code is checked as it is.
			checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, routeReturnsPO);
		}		

		return routeReturnsPO;
	}

	private RouteReturnsPO validateNonExistingSmartBarcode(String idCode, long routeControlId) throws ServerArchipelException {
		/* Build a new unique item for the unknown smart barcode */
		UniqueItemNonPool ui = new UniqueItemNonPool();
		ui.setPrimaryID(idCode);

		// The returned DTO carries the route number in its ID and the route day in its number, as
		// the comparison below uses them.
		DTONumber routeNumberAndDay = pdRoute.getRouteNumberAndDay(routeControlId);
		if (routeNumberAndDay == null) throw new ServerArchipelException(res.getString("msgRouteInfoNotFound"));

		RouteReturnsPO routeReturnsPO = new RouteReturnsPO(ui);
		int routeNumberFromSmartBarcode = SmartBarcodeUtils.getRouteNumber(idCode);
		// Example: the route control is on route 12. A barcode for route 12 whose day passes
		// validateRouteDay needs nothing more here, and its customer is later found by sort
		// sequence on this route control. A barcode for another route or day goes through the
		// cross-route customer search instead.
		if (routeNumberAndDay.getID() != routeNumberFromSmartBarcode ||
				! SmartBarcodeUtils.validateRouteDay(idCode, routeNumberAndDay.getNumber())) {
			/* customer is from other route-day then the current one, check if it can be found on this one */
			long customerId = getCustomerForSmartBarcode(idCode);
			if (customerId > 0) {
				ArrayList<Stop> stopsForCustomerInRouteControl = pdStop.getStopsForCustomerInRouteControl(customerId, routeControlId, true);
				if (!ABSUtil.isEmpty(stopsForCustomerInRouteControl)) {
					// Both the stop and the customer are stored, so validateAndBuildUI does not
					// look the customer up again.
					routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
					routeReturnsPO.setCustomerIdForSmartBarcode(customerId);
				} else {
					// customer is not on this routeday return
					throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
				}
			} else {
				// no customer linked to this code
				throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
			}

		}
		// On the matching route-day path, neither stop nor customer is set here.
		return routeReturnsPO;		
	}

	/**
	 * Next step after validateNonExistingSmartBarcode. A customer already found on the cross-route
	 * path is reused; otherwise it is resolved on this route control by the barcode's sort
	 * sequence and stored in the PO. The wearer selection chain then starts.
	 */
	public RouteReturnsPO validateAndBuildUI(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		long customerId = -1;
		if (routeReturnsPO.getCustomerIdForSmartBarcode() > 0) {
			customerId = routeReturnsPO.getCustomerIdForSmartBarcode();
		} else {
			customerId = getCustomerForSmartBarcodeAndRouteControl(routeReturnsPO.getUniqueItemNonPool().getPrimaryID(), routeControlId);
			routeReturnsPO.setCustomerIdForSmartBarcode(customerId);
		}
		return selectWearerEmployment(routeReturnsPO, customerId, routeControlId);		
	}

	private long getCustomerForSmartBarcodeAndRouteControl(String idCode, long routeControlId)
			throws ServerArchipelException {
		// Exactly one customer must match: none gives msgCustomerNotFound, and two or more give
		// msgCodeForManyCustomers.
		List<Long> foundCustomers = pdStop.getCustomerBySortSequence(routeControlId, SmartBarcodeUtils.getSortSequence(idCode));
		if (foundCustomers.isEmpty()) throw new ServerArchipelException(res.getString("msgCustomerNotFound"));
		else if (foundCustomers.size() > 1) throw new ServerArchipelException(res.getString("msgCodeForManyCustomers"));

		return foundCustomers.get(0);
	}

	private long getCustomerForSmartBarcode(String idCode) throws ServerArchipelException {
		List<DTONumber> possibleRoutesAndCustomers = 
				pdRoute.getRouteInfoForRouteNumberAndSortSequence(SmartBarcodeUtils.getRouteNumber(idCode),
																SmartBarcodeUtils.getSortSequence(idCode));
		// Candidates from any route with the barcode's route number and sort sequence are kept
		// only when the barcode's route day is valid for them. Example: three candidates with one
		// passing gives that customer, while two passing gives -1.
		List<DTONumber> foundRoutesAndCustomers = possibleRoutesAndCustomers.stream().filter(
				dto -> SmartBarcodeUtils.validateRouteDay(idCode, dto.getNumber()))
				.collect(Collectors.toList());
		long customerId = -1;
		if (foundRoutesAndCustomers.size() == 1) {
			customerId = foundRoutesAndCustomers.get(0).getID();
		}
		return customerId;		
	}

	private RouteReturnsPO selectWearerEmployment(RouteReturnsPO routeReturnsPO, long customerID, long routeControlId) 
			throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		String idCode = ui.getPrimaryID();
		// Locker number and product sort group both come from the scanned code and together narrow
		// the customer's wearer employments.
		String lockerNumber = SmartBarcodeUtils.getLockerNumber(idCode);
		String productSortGroupCode = SmartBarcodeUtils.getProductSortGroupCode(idCode);

		List<DTOCodeDouble> wearerEmployments = 
				pdWearerEmployment.getWearerEmploymentsForLockerAndProductSortGroup(customerID, lockerNumber, productSortGroupCode);
		// The message shows the locker number and the description of the product sort group.
		if (ABSUtil.isEmpty(wearerEmployments)) throw new ServerArchipelException(MessageFormat.format(res.getString("msgWearerNotFound"),
								lockerNumber, pdProductSortGroup.getDescriptionByCode(productSortGroupCode)));

		// One match is set and the chain continues straight into the product step. With several, a
		// new PO holding the list and the SELECT_WEARER_EMPLOYMENT step is returned, so the caller
		// can pick one and call selectWearerInventoryProduct.
		if (wearerEmployments.size() == 1) {
			ui.setWearerEmployment(new WearerEmployment(wearerEmployments.get(0).getID()));
			routeReturnsPO = selectWearerInventoryProduct(routeReturnsPO, routeControlId);
		} else {
			routeReturnsPO = new RouteReturnsPO(ui, 
					wearerEmployments, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_EMPLOYMENT);
		}
		return routeReturnsPO;
	}

	/**
	 * Public so the caller can resume here after choosing a wearer employment, which the item must
	 * already carry. The product sort group is read again from the primary ID.
	 */
	public RouteReturnsPO selectWearerInventoryProduct(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		List<DTOCodeDouble> wearerInventoryProducts = 
				pdWearerInventory.getWearerInventoryProductsForProductSortGroup(
						ui.getWearerEmployment().getID(), SmartBarcodeUtils.getProductSortGroupCode(ui.getPrimaryID()));
		if (ABSUtil.isEmpty(wearerInventoryProducts)) throw new ServerArchipelException(res.getString("msgWearerInventoryNotFound"));
		// One product is set and the size step follows; several return a PO with the list and the
		// SELECT_WEARER_INVENTORY_PRODUCT step for the caller to choose from.
		if (wearerInventoryProducts.size() == 1) {
			ui.setProduct(new Product(wearerInventoryProducts.get(0).getID()));
			routeReturnsPO = selectWearerInventorySizeAndProcessSmartBarcode(routeReturnsPO, routeControlId);
		} else {
			routeReturnsPO = new RouteReturnsPO(ui, 
					wearerInventoryProducts, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_PRODUCT);				
		}
			return routeReturnsPO;		
	}

	/**
	 * Public so the caller can resume after choosing a product. This is the last step: once one
	 * wearer inventory size is known, the garment passes the MBYO check and is created.
	 */
	public RouteReturnsPO selectWearerInventorySizeAndProcessSmartBarcode(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		List<DTOCodeDouble> wearerInventories = 
				pdWearerInventory.getWearerInventorySizesForProduct(ui.getWearerEmployment().getID(), ui.getProduct().getID());
		if (ABSUtil.isEmpty(wearerInventories)) throw new ServerArchipelException(res.getString("msgWearerInventoryNotFound"));
		if (wearerInventories.size() == 1) {
			ui.setWearerInventory(new WearerInventory(wearerInventories.get(0).getID()));
			// number2 of the DTO holds the size definition ID as a double, cast to long here.
			ui.setSizeDefinition(new SizeDefinition((long) wearerInventories.get(0).getNumber2()));
			// Runs before creation, so a rejected return leaves no garment stored.
			checkForMBYO(routeReturnsPO);
			processNewSmartBarcodeForScan(routeReturnsPO, routeControlId);
			// Clearing the list and step tells the caller that the selection chain is finished and
			// no further choice is needed.
			routeReturnsPO.setSelectionList(null);
			routeReturnsPO.setCurrentSelectionStep(null);
		} else {
			// With several sizes, the caller receives the list together with the
			// SELECT_WEARER_INVENTORY_SIZE step to choose from.
			routeReturnsPO = new RouteReturnsPO(ui, 
					wearerInventories, SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_SIZE);				
		}
		return routeReturnsPO;
	}

	private void processNewSmartBarcodeForScan(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool uinp = routeReturnsPO.getUniqueItemNonPool();
		// Filling comes first, because the fixed info and the insert use the product, wearer
		// employment and wearer inventory set on the item.
		fillUniqueItemNonPool(uinp);

		UniqueItemFixedInfo uifi = createUniqueItemFixedInfo(uinp);
		uinp.setUniqueItemFixedInfo(uifi);

		// The insert returns the new ID, which is stored on the item before it is reloaded.
		uinp.setID(pdUniqueItem.create(uinp));

		// Reloading from both tables refreshes the item from the stored rows before its customer
		// is read below.
		pdUniqueItem.load(uinp);
		pdUniqueItemNonPool.load(uinp);

		// One non-unique item record of the same wearer inventory is removed once the garment
		// exists as a unique item.
		pdNonUniqueItem.deleteOneNonUniqueItemForWearerInventory(uinp.getWearerInventory().getID());
		// On the matching route-day path no stop was chosen yet, so the customer's first stop is
		// taken. If there is none, the stop stays at zero or below and processUniqueItemForScan
		// writes no route transaction.
		if (routeReturnsPO.getStopIdForAddingItemToRoute() <= 0) {
			ArrayList<Stop> stopsForCustomerInRouteControl = 
					pdStop.getStopsForCustomerInRouteControl(
							uinp.getCustomer().getID(), routeControlId, true);
			if (!ABSUtil.isEmpty(stopsForCustomerInRouteControl)) {
				routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
			}
		}
	}

	private void fillUniqueItemNonPool(UniqueItemNonPool uinp) throws ServerArchipelException {
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());

		// The sequence number is the next one for this code within the current business unit,
		// since several garments can share one smart barcode.
		uinp.setIdCodeSequenceNumber(pdUniqueItemNonPool.getNextSequenceNumberForSmartBarcodeForCurrentBU(uinp.getPrimaryID(), session.getCurrentBusinessUnit().getID()));
		// Status and stay change dates share one timestamp.
		uinp.setStatusChangeDate(nowTS);
		uinp.setStayChangeDate(nowTS);
		uinp.setCustomerOwned(false);
		uinp.setBusinessUnit(session.getCurrentBusinessUnit());
		uinp.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "70", session.getLocale())));
		uinp.setStay(new Stay(AppServer.getInstance().getStayID(1, 45, session.getLocale())));

		// Needs the wearer inventory chosen in the size step.
		fillSizeAndFinishingMethod(uinp);

		uinp.setPoolItem(2);
		uinp.setStartRentFrom(0);
		uinp.setGarmentSequenceNumber(1);		
	}
	
	/**
	 * Handles three cases. With no size, the product, size and finishing method IDs are loaded and
	 * size and finishing method are copied. With a size but no finishing method, only the
	 * finishing method is loaded. With both present, nothing changes.
	 */
	private void fillSizeAndFinishingMethod(UniqueItemNonPool uinp) throws ServerArchipelException {
		if (uinp.getSizeDefinition() == null) {
			// load size and fm from wearer inventory
			pdWearerInventory.loadProdSizeFmIDs(uinp.getWearerInventory());
			uinp.setSizeDefinition(uinp.getWearerInventory().getSizeDefinition());
			uinp.setFinishingMethod(uinp.getWearerInventory().getFinishingMethod());
		} else if (uinp.getFinishingMethod() == null) {
			// load just the fm from wearer inventory
			pdWearerInventory.loadFmID(uinp.getWearerInventory());
			uinp.setFinishingMethod(uinp.getWearerInventory().getFinishingMethod());
		}		
	}
	
	/**
	 * Builds the fixed purchase data for a new garment. Purchase, first issue and last issue dates
	 * are today, and full rent runs to the maximum date. The supplier comes from the product, the
	 * currency from the wearer employment's customer, and historical prices start at zero.
	 */
	private UniqueItemFixedInfo createUniqueItemFixedInfo(UniqueItemNonPool uinp) throws ServerArchipelException {
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();

		uifi.setPurchaseDate(new Date(System.currentTimeMillis()));
		uifi.setEndDateFullRent(ABSUtil.getABSMaxDate());
		uifi.setSupplier(new Supplier(pdProduct.getSupplierID(uinp.getProduct().getID())));
		uifi.setCurrency(new Currency(
				pdCustomer.getCustomerCurrencyByWearerEmployment(uinp.getWearerEmployment().getID())));
		// Throws when the configured reason code is missing; because this runs before the insert,
		// no garment is created in that case.
		uifi.setReasonCode(getReasonCodeForCreateSmartBarcode());
		uifi.setHistReplacementPriceFirstUse(0.0);
		uifi.setHistReplacementPriceLastUse(0.0);
		uifi.setFirstIssueDate(new Date(System.currentTimeMillis()));
		uifi.setLastIssueDate(new Date(System.currentTimeMillis()));
		uifi.setQualityGrade(null);

		return uifi;
	}

	private ReasonCode getReasonCodeForCreateSmartBarcode() throws ServerArchipelException {
		// The code comes from the REASONCODEFORCREATESBC setting read when the instance was built.
		ReasonCode reasonCode = pdReasonCode.getReasonCodeForCode(ssREASONCODEFORCREATESBC);
		if (reasonCode == null) {
			throw new ServerArchipelException(res.getString("msgSSforReasonCodeNotSet"));
		}
		return reasonCode;
	}

	/**
	 * Builds the message for a garment still open on another route control, naming that route's
	 * number, description and delivery date formatted in the session locale.
	 */
	private String prepareErrorMessageWhenScannedOnAnotherRoute(long routeControlId)
			throws ServerArchipelException {
		DTORouteDeliveryDateInfo dtoRouteInfo = 
				pdRouteControl.getRouteInfoForRouteControl(routeControlId);
		String formattedDate = ABSUtil.getABSDateFormatted(session.getLocale(), dtoRouteInfo.getDeliveryDate());
		return MessageFormat.format(res.getString("msgScannedForRoute"),
				dtoRouteInfo.getRouteNumber(),
				dtoRouteInfo.getRouteDescription(),
				formattedDate);		
	}

	/**
	 * Final step of a scan. An item with a negative ID is not stored yet and is checked and
	 * created here, while a stored item only gets its stay updated. Each call then writes an audit
	 * scan, adds a route transaction when a stop was chosen, and updates the route control return
	 * status if asked.
	 */
	public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO routeReturnsPO, long routeControlId, boolean updateRouteControl) 
				throws ServerArchipelException {
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();

		if (ui.getID() < 0) {
			// Same order as in the size step: the MBYO check comes before creation, so a rejected
			// return stores nothing.
			checkForMBYO(routeReturnsPO);
			processNewSmartBarcodeForScan(routeReturnsPO, routeControlId);
			// A garment created here has no earlier transaction on this route.
			routeReturnsPO.setScannedInRA(false);
		} else {
			/** Update the stay of the scanned unique item. */
			long stayID = AppServer.getInstance().getStayID(1, 45, session.getLocale());
			pdUniqueItem.updateStayStatus(ui.getID(), stayID, true);
		}
		
		/* Create the audit scan for the scan */
		Scan scan = ui.makeScan(session.toUserSession(), 18L);
		pdScan.create(scan);

		// Only items not already on this route control carry a stop. The new transaction's ID
		// replaces any earlier one, and scannedInRA is reset.
		if (routeReturnsPO.getStopIdForAddingItemToRoute() > 0) {
			routeReturnsPO.setRouteTransactionId(createRouteTransaction(routeReturnsPO, routeControlId));
			routeReturnsPO.setScannedInRA(false);
		}

		// The route control status changes only when the caller asks for it; processRouteComplete
		// later sets 3.
		if (updateRouteControl) {
			pdRouteControl.updateRouteControlReturnStatus(routeControlId, 2);
		}

		return routeReturnsPO;
	}

	/**
	 * Builds an approved route transaction for the stop chosen earlier; creator and approver are
	 * both the current system user.
	 */
	private long createRouteTransaction(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool uinp = routeReturnsPO.getUniqueItemNonPool();
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		RouteTransaction rt = new RouteTransaction();
		
		rt.setDeviceTransaction_ID(0);
		rt.setRouteControl(new RouteControl(routeControlId));
		rt.setStop(new Stop(routeReturnsPO.getStopIdForAddingItemToRoute()));
		rt.setRouteTransactionType(new RouteTransactionType(804L)); // Route return for both with and without unique item ID
		rt.setWearer(uinp.getWearerEmployment().getWearer());
		rt.setWearerInventory(uinp.getWearerInventory());
		rt.setReasonCode(null);
		rt.setStringValue1(uinp.getPrimaryID());
		rt.setDateValue1(new Date(System.currentTimeMillis()));
		// The item ID here is the stored one, so for a new smart barcode the insert in
		// processNewSmartBarcodeForScan must have run first.
		rt.setNumberValue1(uinp.getID());
		rt.setNumberValue2(1); // 1 = Returned Item
		rt.setApprovalStatus(1); // Considered approved
		rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
		rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
		// Import, device creation and approval all share one timestamp.
		rt.setImportedTimestamp(nowTS);
		rt.setPdaCreationTimestamp(nowTS);
		rt.setApprovalTimestamp(nowTS);

		rt.setMobileDevice(null);
		rt.setProcessStatus(0);
		rt.setProcessErrorMessage(null);

		// Returns the new transaction's ID, which processUniqueItemForScan stores in the PO.
		return pdRouteTransaction.create(rt);
	}

	/**
	 * Closes returns for a route control. The status is set to 3 first; then every item listed for
	 * a status update gets its previous status back plus an audit scan of the change. With no such
	 * items, only the route control status changes.
	 */
	public void processRouteComplete(long routeControlId) throws ServerArchipelException {
		pdRouteControl.updateRouteControlReturnStatus(routeControlId, 3);
		List<Long> uniqueItemsForStatusUpdate =
				pdRouteTransaction.getUniqueItemsForStatusUpdate(routeControlId);
		for (Long uniqueItemId : uniqueItemsForStatusUpdate) {
			pdUniqueItem.updateStatusToPreviousStatus(uniqueItemId);
			// registration of the status change to audit scan table
			UniqueItemNonPool ui = new UniqueItemNonPool(uniqueItemId);
			pdUniqueItem.load(ui);
			pdUniqueItemNonPool.load(ui);
			// The scan is made with 0 rather than the 18 used for the return scan itself.
			Scan scan = ui.makeScan(session.toUserSession(), 0);
			pdScan.create(scan);
		}
	}

}
