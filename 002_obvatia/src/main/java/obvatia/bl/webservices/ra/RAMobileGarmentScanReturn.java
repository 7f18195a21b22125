/*
 * Imports returned-garment scans sent from a mobile route device and records each one against a
 * unique item. For each incoming transaction it builds an approved route transaction. With smart
 * barcodes enabled, a ten-digit scanned code creates a new non-pool unique item. Any other code is
 * looked up as an existing unique item, and if none is found nothing is saved for that scan. Found
 * or created items get a stored route transaction, a scan record and, when one is configured, an
 * automatic flag. One ScanProcedures bean is initialized per batch and is used to create or update
 * wearer inventory only when routeReturnItemReduction is 0.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every bean lookup its own instance, so the per-import state read here,
 * such as mobileDevice, is not shared between imports.
 */
@Service
@Scope("prototype")
public class RAMobileGarmentScanReturn extends RouteAssistantMobileBasicWS {

	/**
	 * A null or empty list only writes a level-1 message and returns, so ScanProcedures is never
	 * fetched or initialized for it.
	 */
	public void processAllGarmentScanReturnTransactions(
			List<TransactionDTO> allScanReturnItemsTrans) throws Exception {
		if (allScanReturnItemsTrans == null || allScanReturnItemsTrans.isEmpty()) {
			this.writeMessage("No Garment Scan Return Items Transactions found to import!",1);
			return;
		}

		this.writeMessage("Start Processing Garment Scan Return Transactions",2);
		ScanProcedures scanProcedures;
		try {
			// The bean is fetched and initialized once and then passed to every transaction in the
			// loop; if this fails, the outer catch logs it and no transaction is processed.
			scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);

			for (TransactionDTO scanRetItemTrans : allScanReturnItemsTrans) {
				// The per-transaction try means a failure is logged with that transaction's device
				// ID and the loop moves on, so one bad scan never stops the rest of the batch.
				try {

				RouteTransaction rt = new RouteTransaction();
				// The same instant is used for both the imported and the approval timestamps, so
				// the two always match on a record.
				final Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// RouteTransactionType_ID = 804
				rt.setRouteTransactionType(new RouteTransactionType(804L));
				rt.setRouteControl(new RouteControl(scanRetItemTrans.getRouteID()));
				rt.setMobileDevice(this.mobileDevice);
				rt.setStop(new Stop(scanRetItemTrans.getStopID()));
				rt.setWearer(new Wearer(scanRetItemTrans.getWearerID()));
				rt.setWearerInventory(new WearerInventory(scanRetItemTrans.getWearerInvID()));
				rt.setCreationSystemUserID(scanRetItemTrans.getCreationSystemUserID());
				rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
				rt.setImportedTimestamp(nowTS);
				rt.setDeviceTransaction_ID(scanRetItemTrans.getTransactionDtoID());

				// A null, zero or negative reason code leaves the route transaction without one;
				// both scan builders repeat this same check before setting a reason code.
				if ((scanRetItemTrans.getReasonCodeID() != null) && (scanRetItemTrans.getReasonCodeID() > 0))
					rt.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID()));

				if (scanRetItemTrans.getString1() != null) 
					rt.setStringValue1(scanRetItemTrans.getString1()); // the PrimaryIDCode scanned

				// dateValue1 later drives the scan's year, week and day number and the automatic
				// flag date; when longDate1 is null, the flag falls back to today.
				if (scanRetItemTrans.getLongDate1() != null) {
					Date date = ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getLongDate1())); 
					rt.setDateValue1(date);
				}
				// The record is stored already approved by the current server user, with process
				// status 0 and no error message.
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				rt.setProcessStatus(0);
				rt.setSystemUserID(scanRetItemTrans.getCreationSystemUserID());
				rt.setProcessErrorMessage(null);

				this.createRouteTransAndProcessUniqueItemAndWearerInv(rt, scanRetItemTrans, scanProcedures);
				} catch (Exception ex) {
					this.writeError("Error occurred while processing Scan Return Transaction " + scanRetItemTrans.getTransactionDtoID(), ex);
				}
			}
		}catch (Exception ex) {
			this.writeError("Error occurred while processing Scan Return Transactions", ex);
		}
		this.writeMessage("End Processing Garment Scan Return Transactions",2);
	}

	/**
	 * The scanned code chooses the path: a smart-barcode item is created from the wearer
	 * inventory, and any other code must already exist as a unique item in the current business
	 * unit.
	 */
	private void createRouteTransAndProcessUniqueItemAndWearerInv(
			RouteTransaction rt, TransactionDTO scanRetItemTrans,
			ScanProcedures scanProcedures) throws ServerArchipelException {
		// smart barcodes are 10-digit codes and get a new non-pool unique item
		if (isSmartBarcodeFormat(rt.getStringValue1())){
			UniqueItemNonPool uinp = createUniqueItemNonPool(rt, scanRetItemTrans);
			UniqueItemFixedInfo uifi = createUniqueItemFixedInfo(rt, scanRetItemTrans, uinp);
			uinp.setUniqueItemFixedInfo(uifi);
			// The generated ID must be set before the later steps, because the route transaction's
			// numberValue1, the flag and the scan link all read uinp.getID().
			uinp.setID(pdUniqueItem.create(uinp));
			// One non-unique item record is removed from the same wearer inventory the new unique
			// item is attached to.
			pdNonUniqueItem.deleteOneNonUniqueItemForWearerInventory(uinp.getWearerInventory().getID());
			createRouteTransBasedOnUI(rt, scanRetItemTrans, uinp);
			addAutomaticFlag(rt, uinp);
			createScanForSmartBarcodeReturnedItem(rt, scanRetItemTrans, uinp);
			if (routeReturnItemReduction == 0) {
				createOrUpdateWearerInventory(scanRetItemTrans, scanProcedures,
						uinp);
			}
		}else{
			// When no item matches the business unit and scanned code, the method ends here and
			// the route transaction built by the caller is never stored.
			UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), scanRetItemTrans.getString1());
			if (ui != null) {
				// The details must be loaded before the update and the scan, because they supply
				// the fixed info whose quality grade the scan copies and the stay that becomes the
				// previous stay.
				loadUIDetails(ui);
				createRouteTransBasedOnUI(rt, scanRetItemTrans, ui);
				// This update runs before the scan is built, so the scan copies the item's updated
				// status and stay and keeps the old stay as its previous stay.
				updateUniqueItemForReturnItem(rt, scanRetItemTrans, ui);
				createScanForReturnedItem(rt, scanRetItemTrans, ui);
				if (routeReturnItemReduction == 0)
					createOrUpdateWearerInventory(scanRetItemTrans, scanProcedures, ui);
			}
		}
	}

	private UniqueItemNonPool createUniqueItemNonPool(RouteTransaction rt,
			TransactionDTO scanRetItemTrans) throws ServerArchipelException {
		UniqueItemNonPool uinp = new UniqueItemNonPool();
		uinp.setPrimaryID(rt.getStringValue1());
		// The sequence number is the next free one for this primary ID within the current business
		// unit.
		uinp.setIdCodeSequenceNumber(pdUniqueItemNonPool.getNextSequenceNumberForSmartBarcodeForCurrentBU(uinp.getPrimaryID(), session.getCurrentBusinessUnit().getID()));
		uinp.setStatusChangeDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getLongDate1()));
		uinp.setStayChangeDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getLongDate1()));
		uinp.setCustomerOwned(false);
		uinp.setBusinessUnit(session.getCurrentBusinessUnit());
		uinp.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale())));
		uinp.setStay(new Stay(AppServer.getInstance().getStayID(1, 29, session.getLocale())));
		// The wearer inventory is loaded in place, and the new item keeps a reference to that same
		// object, so product, size, finishing method and wearer employment come from the loaded
		// record.
		pdWearerInventory.load(rt.getWearerInventory());
		uinp.setProduct(rt.getWearerInventory().getProduct());
		uinp.setSizeDefinition(rt.getWearerInventory().getSizeDefinition());
		uinp.setFinishingMethod(rt.getWearerInventory().getFinishingMethod());
		// Pool item 2 is the value that createScanForReturnedItem maps to a wearer-employment
		// link, while 1 maps to a distribution point.
		uinp.setPoolItem(2);
		uinp.setStartRentFrom(0);
		uinp.setGarmentSequenceNumber(1);
		uinp.setWearerEmployment(rt.getWearerInventory().getWearerEmployment());
		uinp.setWearerInventory(rt.getWearerInventory());
		return uinp;
	}

	private UniqueItemFixedInfo createUniqueItemFixedInfo(RouteTransaction rt,
			TransactionDTO scanRetItemTrans, UniqueItemNonPool uinp)
					throws ServerArchipelException {
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
		// Purchase date comes from the device's longDate1 with its time part, while first and last
		// issue dates below are the server's current date.
		uifi.setPurchaseDate(ABSUtil.fromLongWithTimeToDate(scanRetItemTrans.getLongDate1()));
		uifi.setEndDateFullRent(ABSUtil.getABSMaxDate());
		uifi.setSupplier(uinp.getWearerInventory().getProduct().getSupplier());
		// The currency is looked up from the customer ID carried in the transaction, not from the
		// stop.
		uifi.setCurrency(pdCustomer.getCustomerCurrency(scanRetItemTrans.getCustomerID()));
		uifi.setReasonCode(rt.getReasonCode());
		uifi.setHistReplacementPriceFirstUse(0);
		uifi.setHistReplacementPriceLastUse(0);
		uifi.setFirstIssueDate(new Date(System.currentTimeMillis()));
		uifi.setLastIssueDate(new Date(System.currentTimeMillis()));
		uifi.setQualityGrade(null);
		return uifi;
	}

	private void createScanForSmartBarcodeReturnedItem(RouteTransaction rt,
			TransactionDTO scanRetItemTrans, UniqueItemNonPool uinp)
					throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setBusinessUnit(uinp.getBusinessUnit());
		scan.setPrimaryID(uinp.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uinp.getID()));
		// This path stamps the scan with longDate1, whereas existing items use the device creation
		// timestamp.
		scan.setScanTimestamp(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getLongDate1()));
		scan.setSecondaryID(null);
		scan.setCustomerLink(new CustomerLink(scanRetItemTrans.getCustomerID()));
		scan.setWearerEmploymentLink(new WearerEmploymentLink(rt.getWearerInventory().getWearerEmployment().getID()));
		// A failed load is only logged, and the distribution point is still read from the wearer
		// employment on the next step.
		try{
			pdWearerEmployment.loadJustInfo(rt.getWearerInventory().getWearerEmployment());
		}catch (SQLException e) {
			writeError("Error occurred while creating scan record for SCAN_GARMENT_RETURNED transaction for UI " + uinp.getPrimaryID(), e);
		}

		scan.setDistributionPointLink(new DistributionPointLink(rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getID()));
		scan.setProductLink(new ProductLink(rt.getWearerInventory().getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(rt.getWearerInventory().getSizeDefinition().getID()));
		scan.setStay(new Stay(pdStay.getStayID(1, 29)));
		scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale())));
		scan.setIssueDate(null);
		// Transaction type 18 is set by both scan builders in this class.
		scan.setTransactionType(new TransactionType(18L));
		scan.setDaysLate(0);
		if ((scanRetItemTrans.getReasonCodeID() != null) && (scanRetItemTrans.getReasonCodeID() > 0))
			scan.setReasonCode(new ReasonCode(rt.getReasonCode().getID()));
		// The route ID is looked up from the route control row that the route transaction points
		// to.
		long routeID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", rt.getRouteControl().getID());
		scan.setRoute(new Route(routeID));
		scan.setCustomerOwned(uinp.isCustomerOwned());
		scan.setQualityGrade(null);
		scan.setYear(ABSUtil.getYearNumberOfWeek(rt.getDateValue1()));
		scan.setWeek(ABSUtil.getWeekNumber(rt.getDateValue1()));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(rt.getDateValue1()));
		// A failed insert is only logged, and the unique item and route transaction already stored
		// stay in place.
		try{
			pdScan.create(scan);
		}catch (Exception ex) {
			writeError("Error occurred while creating scan record for SCAN_GARMENT_RETURNED transaction for UI " + uinp.getPrimaryID(), ex);
		}
	}

	private boolean isSmartBarcodeFormat(String idCode) {
		// The whole string must be exactly ten digits: "0123456789" matches, but nine digits or
		// eleven digits do not; with hasSmartBarcodes false every code takes the lookup path.
		if (hasSmartBarcodes && idCode.matches("\\d{10}")) 
			return true;
		return false;
	}

	private void createRouteTransBasedOnUI(RouteTransaction rt,
			TransactionDTO scanRetItemTrans, UniqueItem ui) {
		try {
			// numberValue1 ties the route transaction to the unique item ID, and an insert failure
			// is logged rather than thrown, so the scan and flag steps still run.
			rt.setNumberValue1(ui.getID());
			pdRouteTransaction.create(rt);
		}catch (Exception ex) {
			writeError("Error occurred while updating RouteTransaction for transaction SCAN_GARMENT_RETURNED for UI " + scanRetItemTrans.getString1(), ex);
		}
	}

	private void loadUIDetails(UniqueItem ui) throws ServerArchipelException {
		// A fresh fixed-info object keyed by the item ID replaces whatever the item held, and it
		// is then filled from storage.
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(ui.getID());
		ui.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());
		pdStay.loadInfo(ui.getStay());
	}

	private void createOrUpdateWearerInventory(TransactionDTO scanRetItemTrans,
			ScanProcedures scanProcedures, UniqueItem ui) throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
		// Only non-pool items with a wearer inventory update inventory; a pool item or an item
		// without wearer inventory changes nothing here.
		if (ui instanceof UniqueItemNonPool){
			if (((UniqueItemNonPool) ui).getWearerInventory() != null) {
				// The customer comes from the stop's customer link, and a missing finishing method
				// is sent as -1 to the product-list lookup.
				long custID = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(currentDate, custID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod() == null?-1:ui.getFinishingMethod().getID());
				scanProcedures.createOrUpdateWearerInventory(ui, plpc,2,currentDate);
			}
		}
	}

	private Timestamp updateUniqueItemForReturnItem(RouteTransaction rt, TransactionDTO scanRetItemTrans, 
			UniqueItem ui) throws ServerArchipelException {
		// update the garment only if no later scan exists for it
		Timestamp creationTm = ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp());
		// When a later scan exists, the item's stored row and in-memory fields are left unchanged,
		// but the automatic flag below is still added.
		if (!pdScan.existsLaterScan(
				ui.getID(), 
				ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp())))
		{
			// The database update must run first, because it reads the item's current status and
			// stay as the previous values; once the object is updated, those getters return the
			// new values.
			updateUiDBInfo(ui, creationTm);
			updateUIObjectInfo(scanRetItemTrans, ui, creationTm);
		}
		addAutomaticFlag(rt, ui);
		return creationTm;
	}

	private void addAutomaticFlag(RouteTransaction rt, UniqueItem ui)
			throws ServerArchipelException {
		// Automatic flags are configured per event type; a non-positive ID means none is
		// configured for event type 26, and no flag is added.
		long flagID = pdAutomaticFlag.getFlagIDForEventType(26);
		if (flagID > 0)
		{
			long time = System.currentTimeMillis();
			pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(),
					flagID,
					rt.getDateValue1() != null? rt.getDateValue1()
							: new Date(time),
							"");
		}
	}

	private void updateUIObjectInfo(TransactionDTO scanRetItemTrans,
			UniqueItem ui, Timestamp creationTm) throws ServerArchipelException {
		// These in-memory values mirror updateUiDBInfo so the scan built afterwards copies the
		// same status, stay and dates that were written to the row.
		ui.setPrevStatus(ui.getStatus());
		ui.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "70", session.getLocale())));
		ui.setStatusChangeDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
		ui.setPrevStay(ui.getStay());
		ui.setStay(new Stay(pdStay.getStayID(1, 29)));
		ui.setStayChangeDate(creationTm);
		ui.setLastScanDate(creationTm);
	}

	private void updateUiDBInfo(UniqueItem ui, Timestamp creationTm)
			throws ServerArchipelException {
		// Keys are column names, and only these columns are written on the UNIQUEITEM row whose
		// UNIQUEITEM_ID is the item's ID.
		HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<String, Object>();
		uniqueItemUpdatableFields.put("prevstatus_id", ui.getStatus().getID());
		uniqueItemUpdatableFields.put("status_id", AppServer.getInstance().getStatusID("UI", "70", session.getLocale()));
		uniqueItemUpdatableFields.put("statuschangedate", creationTm);
		uniqueItemUpdatableFields.put("prevstay_id", ui.getStay().getID());
		uniqueItemUpdatableFields.put("stay_id", pdStay.getStayID(1, 29));
		uniqueItemUpdatableFields.put("staychangedate", creationTm);
		uniqueItemUpdatableFields.put("lastscandate", creationTm);
		uniqueItemUpdatableFields.put("systemuser_id", session.getSysUserProfile().getID()); // it should be updated to know which system user performed the last UI modification
		uniqueItemUpdatableFields.put("timestamp", new Timestamp(System.currentTimeMillis()));
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", ui.getID(), uniqueItemUpdatableFields);
	}

	private void createScanForReturnedItem(RouteTransaction rt,
			TransactionDTO scanRetItemTrans, UniqueItem ui)
					throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setBusinessUnit(ui.getBusinessUnit());
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		scan.setScanTimestamp(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
		scan.setSecondaryID(ui.getSecondaryID());
		// The customer link comes from the stop, not from the customer ID in the transaction.
		long custID = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
		scan.setCustomerLink(new CustomerLink(custID));
		
		// Pool item 2 is cast to a non-pool item for its wearer employment, pool item 1 uses the
		// distribution point, and any other value sets neither link.
		if (ui.getPoolItem() == 2){
			long wearEmpID = ((UniqueItemNonPool) ui).getWearerEmployment().getID();
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearEmpID));
		} else
			if (ui.getPoolItem() == 1)
				scan.setDistributionPointLink(new DistributionPointLink(ui.getDistributionPointID()));
		
		scan.setProductLink(new ProductLink(ui.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		scan.getPrevStay().setTimestamp(ui.getPrevStay().getTimestamp());
		// When the workstation lookup fails, the scan station stays empty and only a level-1
		// message is written.
		String wsCode = "";
		try{
			wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(scanRetItemTrans.getStopDtoID(), mobileDevice.getCode());
		}catch(Exception e) {
			writeMessage("Could not get workstation for " + mobileDevice.getCode(), 1);
		}
		scan.setScanStation(wsCode);
		scan.setStatus(ui.getStatus());
		scan.setIssueDate(null);
		scan.setTransactionType(new TransactionType(18L));
		scan.setDaysLate(0);
		if ((scanRetItemTrans.getReasonCodeID() != null) && (scanRetItemTrans.getReasonCodeID() > 0))
			scan.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID()));
		long routeID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", rt.getRouteControl().getID());
		scan.setRoute(new Route(routeID));
		scan.setCustomerOwned(ui.isCustomerOwned());
		// The quality grade comes from the fixed info that loadUIDetails loaded for this item.
		scan.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
		scan.setYear(ABSUtil.getYearNumberOfWeek(rt.getDateValue1()));
		scan.setWeek(ABSUtil.getWeekNumber(rt.getDateValue1()));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(rt.getDateValue1()));
		try{
			pdScan.create(scan);
		}catch (Exception ex) {
			writeError("Error occurred while creating scan record for SCAN_GARMENT_RETURNED transaction for UI " + ui.getPrimaryID(), ex);
		}
	}	
}
