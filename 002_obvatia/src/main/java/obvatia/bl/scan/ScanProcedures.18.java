package obvatia.bl.scan;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {
	/**
	 * Creates pool items for a bundle sort scan, each with a scan, an issue history and, where
	 * configured, a garment dispenser transaction. Returns print queue records for code labels
	 * only when printLabels is set and a layout and printer are configured.
	 */
	public ArrayList<IPrintQueue> issueItemsForBundleSortScan(int qty, String primaryID, long productID, long sizeID, int poolType, long customerID, int qualityGradeType, long reasonCodeID, boolean printLabels, long bundleSortBoxID) throws ServerArchipelException {
		ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<IPrintQueue>(qty);
		ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<UniqueItemPool>(qty);
		if(primaryID == null) {
			for(int i = 1; i <= qty; i++) {
				String idCode = scanService.generateIdCode(1);
				UniqueItemPool ui = new UniqueItemPool(-1);
				ui.setPrimaryID(idCode);
				itemsToIssue.add(ui);
			}
		} else {
			UniqueItemPool ui = new UniqueItemPool(-1);
			ui.setPrimaryID(primaryID);
			itemsToIssue.add(ui);
		}
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());
		Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20",
				getSession().getLocale()));
		Stay stayBundleScan = new Stay(AppServer.getInstance().getStayID(1,
				39, getSession().getLocale()));
		for (UniqueItemPool uniqueItem : itemsToIssue) {
			uniqueItem.setBusinessUnit(bu);
			// The secondary ID copies the primary ID only when the scan service says so for this
			// business unit; the secondary ID is registered after the item is created, because
			// that step needs the new item ID.
			if(scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(), 1,uniqueItem.getPrimaryID())){uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());}
			uniqueItem.setIdCodeSequenceNumber(1);
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(todayTimestamp);
			uniqueItem.setStay(stayBundleScan);
			uniqueItem.setStayChangeDate(todayTimestamp);
			uniqueItem.setLastScanDate(todayTimestamp);
			uniqueItem.setItemInfoUpdateDate(todayDate);
			uniqueItem.setProduct(new Product(productID));
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
			uniqueItem.setFinishingMethod(null);
	
			uniqueItem.setPoolItem(1);
	
			// A non-zero quality grade type starts the item at 5 washes; type 0 leaves the count
			// unset and also selects the conversion grade for new items.
			if (qualityGradeType != 0) {
				uniqueItem.setWashesTotal(5);
			}
			// Pool type 2 marks the item as customer owned; any non-zero pool type links the
			// customer, but only when customerID is positive.
			uniqueItem.setCustomerOwned(poolType == 2);
			if(poolType != 0 && customerID > 0) {
				uniqueItem.setRelatedCustomer(new Customer(customerID));
			}
			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setStartRentFrom(1);
	
			UniqueItemFixedInfo uf = new UniqueItemFixedInfo();
			uf.setPurchaseDate(todayDate);
			uf.setFirstIssueDate(todayDate);
			uf.setLastIssueDate(todayDate);
			uf.setNumberOfIssues(1);
			// A null primaryID issues qty items, each with its own generated ID code; a non-null
			// primaryID issues exactly one item and qty only sizes the lists.
			uf.setEndDateFullRent(ABSUtil.getABSMaxDate());
			uf.setQualityGrade(new QualityGrade(pdQualityGrade.getQualityGradeForConversion(qualityGradeType == 0)));
			
			Supplier supplier;
			if(this.hasAdvancedPurchasing()) {
				supplier = this.stockRoomService.getProductDefaultSupplierForAdvancePurchasing(getSession().getCurrentBusinessUnit().getID());
			} else {
				supplier = pdProduct.getSupplierInfo(productID);
			}
			
			uf.setSupplier(supplier);
			uf.setCurrency(supplier.getCurrency());
			uf.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uf);
	
			long newID = pdUniqueItem.create(uniqueItem);
			if(uniqueItem.getSecondaryID()!= null && !uniqueItem.getSecondaryID().equals("")){
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			}
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 37L);
			pdScan.create(scan);
			IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate, uf.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
			issueHistory.setFromNonUniqueStock(false);
			// Pool type 1 depends on the customer's chargeprecharges column: "N" gives issue
			// status 1, any other value, including no row, gives 0. Every other pool type always
			// gets 1.
			if(poolType != 1){
				issueHistory.setIssueStatus(1);
			}else{
				Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric("SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = "+customerID);
				if ("N".equals(customerChargePreCharges)) {
					issueHistory.setIssueStatus(1);
				} else {
					issueHistory.setIssueStatus(0);
				}
			}
			// The invoiced business unit is only looked up when the issue is left at status 0 and
			// a customer is attached.
			if(issueHistory.getIssueStatus() == 0 && issueHistory.getCustomer() != null){
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}
			pdIssueHistory.create(issueHistory);
	
			// A garment dispenser transaction is only written when codes exist for this customer,
			// product, size and grade. With no dispenser code the item stays issued and only a log
			// entry is made.
			if (poolType > 0 && customerID > 0) {
				GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeID, uf.getQualityGrade().getID());
				if (gdtCheck != null) {
					String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, true);
					if (gdCode == null) {
						ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
						ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
					} else {
						GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setGarmentDispenserCode(gdCode);
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
						gdTransaction.setLastIssueDate(uf.getLastIssueDate());
						gdTransaction.setGradeCode(gdtCheck.getGradeCode());
						gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
						gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
						pdGDTransaction.create(gdTransaction);
					}
				}
			}
			//get the bundle sort box that was used 
			pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, bundleSortBoxID);
			//print code label
			if(printLabels) {
				long codeLabelLayoutID = -1;
				long codeLabelPrinterID = -1;
				//get the configured label printer layout to print the code label
				codeLabelLayoutID = ABSUtil.toInt(pdCustomer.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = "+getSession().getCurrentBusinessUnit().getID()), -1);
				//get the configured label printer for the layout for the code label
				if(codeLabelLayoutID > 0) {
					codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
				}
				if(codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
					// A failure to queue one label is logged and does not stop the remaining items
					// from being issued.
					try {
						IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
						labelsForPrinting.add(printQueue);
					}catch(Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,this.res.getString("Error"));
					}
				}
			}
		}
		return labelsForPrinting;
		
	}
	
	/**
	 * Creates one bundle, or nrBundles bundles with generated IDs when generate is set. A non-null
	 * bsbcList makes a unique-item bundle: its contents are linked to the bundle, and the sort box
	 * is then removed.
	 */
	public ArrayList<String> createBundles(String idCode, boolean generate, int nrBundles, long customerID, long productID, long sizeID, long finishingMethodID, int qty, int maxQty, ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
		ArrayList<String> bundles = new ArrayList<String>(nrBundles);
		UniqueBundle ub = new UniqueBundle();
		ub.setBusinessUnit(getSession().getCurrentBusinessUnit());
		ub.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		if(customerID > 0) {
			ub.setCustomer(new Customer(customerID));
		}
		ub.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "10", getSession().getLocale())));
		ub.setStay(new Stay(AppServer.getInstance().getStayID(4, 10, getSession().getLocale())));
		ub.setProduct(new Product(productID));
		ub.setSizeDefinition(new SizeDefinition(sizeID));
		// Unique-item bundles carry no finishing method and get a max quantity; other bundles use
		// finishingMethodID and keep the default max.
		ub.setFinishingMethod(bsbcList != null ? null : new FinishingMethod(finishingMethodID));
		ub.setContentsType(bsbcList != null ? "U" : "N");
		ub.setQuantity(qty);
		if(bsbcList != null) {
			ub.setMaxQuantity(maxQty);
		}
		// The same UniqueBundle object is created once per generated ID, so after the loop it
		// holds the last ID, and any contents below are linked to that last bundle only.
		if(generate) {
			for(int i = 1; i <= nrBundles; i++) {
				idCode = scanService.generateIdCode(4);
				ub.setPrimaryID(idCode);
				pdUniqueBundle.create(ub);
				bundles.add(idCode);
			}
		} else {
			ub.setPrimaryID(idCode);
			pdUniqueBundle.create(ub);
			bundles.add(idCode);
		}
		if(bsbcList != null) {
			long bsbID = 0;
			for(BundleSortBoxContents bsbc:bsbcList) {
				UniqueBundleItemLink ubil = new UniqueBundleItemLink();
				ubil.setUniqueBundle(ub);
				ubil.setBundleScanDate(bsbc.getTimestamp());
				ubil.setUniqueItem(bsbc.getUniqueitem());
				pdUniqueBundleItemLink.create(ubil);
				pdUniqueBundleItemLink.updateUniqueItem(bsbc.getUniqueitem().getID(), ub.getID());
				// The box ID is taken from the first content row; an empty list leaves it at 0,
				// which is still passed to remove.
				if(bsbID == 0) {
					bsbID = bsbc.getID();
				}
			}
			pdBundleSortBox.remove(bsbID);
			return bundles;
		}else {
			return bundles;
		}
		
	}
	
	
	/**
	 * Any failure to read the module setting is logged and treated as not having advanced
	 * purchasing.
	 */
	private boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		}
		catch(Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasADVANCEDPURCHASING;
	}
	
	/**
	 * Main procedures to perform the scan
	 * @param cleanroombatchNumber
	 * @param cleanroomBatchId
	 * @param uiID
	 * @param customerID
	 * @param depID
	 * @param dipID
	 * @param scanFlags
	 * @param customerContainer
	 * @param productWeight
	 * @param updateCleanroomBatchStatus
	 * @throws ScanException
	 * @throws ServerArchipelException
	 */
	public void processPoolOutscanFromCleanroomBatch(String cleanroombatchNumber,
			long cleanroomBatchId, long uiID, long customerID, long depID, long dipID,
			ArrayList scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus) 
					throws ScanException,ServerArchipelException {
		// One timestamp is shared by the item update, the scan and the delivery scan so their
		// times match.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		UniqueItemPool uniqueItem = updateUniqueItemForPoolOutscan(cleanroombatchNumber, uiID, dipID, timestamp);
		updateFlagsForPoolOutscan(scanFlags, uniqueItem);
		pdUniqueItem.storeInfo(uniqueItem);
		Scan scan = createScan(uniqueItem, timestamp, dipID, customerID, scanFlags, cleanroombatchNumber);
		List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatchId);
		CleanroomBatchCustomer crbcust  = getCleanroombatchCustomerForProcessPoolOutscan(cleanroomBatchId, uniqueItem, 
				dipID, customerContainer, depID, customerID);
		// An existing content row for this item in the batch gets only its outscan reference
		// updated; otherwise a new row is created with no inscan record.
		if(crbc.isEmpty()) {
			createCleanroombatchContentForPoolOutscan(crbcust, uniqueItem, cleanroomBatchId, scan, dipID, customerContainer, productWeight);
		} else {
			CleanroomBatchContent cleanroomBatchContent = crbc.get(0);
			updateCleanroomBatchContentOutscanColumn(scan, cleanroomBatchContent);
		}
		if (updateCleanroomBatchStatus)
		    updateCleanroomBatchStatus(cleanroomBatchId);
		createDeliveryScan(uniqueItem, timestamp, dipID, customerID, crbcust, cleanroombatchNumber);
	}

	/**
	 * Only the flags offered on the OutScan dialog are updated from scanFlags, and only the flag
	 * records are stored.
	 */
	public void updateFlagsForPoolOutscan(ArrayList scanFlags, UniqueItemPool uniqueItem)
			throws ServerArchipelException {
		//get all flags
		getFlagsForMultipleDialogs();
		String[] scanDialogs = { "OutScan"};
		//update flags according old outscan details dialog
	    updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get(scanDialogs[0]));
		//save only flags
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
	}

	public void createDeliveryScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID,
			CleanroomBatchCustomer cleanroomBatchCustomer, String cleanroombatchNumber) throws ServerArchipelException {
		DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		deliveryScan.setInternalProcessingBU(
				pdCustomerActivities.getInternalBUForProduct(customerID, uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
		deliveryScan.setTimestamp(timestamp);
		deliveryScan.setScanTimeStamp(timestamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		deliveryScan.setCustomerLink(new CustomerLink(customerID));
		deliveryScan.setWearerEmploymentLink(null);
		DistributionPoint distrPoint = new DistributionPoint(dipID);
		pdDistributionPoint.load(distrPoint);// set delivery_point
		deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
		deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		// The item must have a finishing method here; a null one fails at this point.
		deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
		deliveryScan.setPackingNote(null);
		deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
		deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock() ? null : uniqueItem.getStay());
		deliveryScan.setReasonCode(null);
		deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		deliveryScan.setScanStation(getSession().getWorkstation().getCode());
		deliveryScan.setChargeWashing(true);
		deliveryScan.setOutScanNoDelivery(0);
		deliveryScan.setBatchNumber(cleanroombatchNumber);
		Date deliveryDate = cleanroomBatchCustomer.getDeliveryDate();
		deliveryScan.setPlannedDeliveryDate(deliveryDate);

		// Delivery scans are tied to route control only when no plant process is set,
		// scan-by-route is on and the batch customer has a route.
		boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);
		if (scanByRoute) {
			Route outgoingRoute = cleanroomBatchCustomer.getDeliveryRoute();
			if (outgoingRoute != null) {
				deliveryScan.setRouteControl(
						pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), deliveryDate));
			}
		}

		pdDeliveryScan.create(deliveryScan);
	}
	
	public Scan createScan(UniqueItemPool uniqueItem, Timestamp timestamp, long dipID, long customerID, ArrayList scanFlags, String cleanroombatchNumber) throws ServerArchipelException {
		long transactionTypeID = getTransactionTypeIdForOutscan();
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
		scan.setAllFlags(scanFlags);
		scan.setBatchnumber(cleanroombatchNumber);
		pdScan.create(scan);
		return scan;
	}
	
	/**
	 * Outscans always use transaction type 2.
	 */
	public long getTransactionTypeIdForOutscan() throws ServerArchipelException {
		return 2L;
	}
	
	public void createCleanroombatchContentForPoolOutscan(CleanroomBatchCustomer cbCust, UniqueItemPool uniqueItem, long cleanroomBatchId, Scan scan, long dipID, 
			String customerContainer, double productWeight) throws ServerArchipelException {
		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
		CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
		cleanroomBatchContent.setCleanroomBatch(cb);
		cleanroomBatchContent.setUniqueItem(uniqueItem);
		cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
		cleanroomBatchContent.setInscanRecord(null);
		cleanroomBatchContent.setOutscanRecord(scan);
		cleanroomBatchContent.setProductWeight(productWeight);
		cleanroomBatchContent.setCleanroomBatchCustomer(cbCust);
		cleanroomBatchContent.setCustomerContainer(customerContainer);
		pdCleanroomBatchContent.create(cleanroomBatchContent);
	}
	
	/**
	 * Status 8 is written for the whole batch.
	 */
	public void updateCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException {
		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchID);
		cb.setBatchStatus(8);
		pdCleanroomBatch.changeCleanroomBatchStatus(cb);
	}
	/**
	 * Picks the batch customer line matching the item's product, finishing method, size and
	 * container. If none matches, the line with the earliest delivery date for the same batch and
	 * distribution point is used. With no line at all, a new one is created from the route and
	 * delivery date for the delivery point and customer.
	 */
	public CleanroomBatchCustomer getCleanroombatchCustomerForProcessPoolOutscan(long cleanroomBatchId, UniqueItemPool uniqueItem,
			long dipID, String container, long depId, long customerId) throws ServerArchipelException {
		
		CleanroomBatchCustomer cleanroomBatchCustomer = pdCleanroomBatchCust.getCleanroombatchCustomerForPoolItem(cleanroomBatchId, dipID,
				uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID(),uniqueItem.getSizeDefinition().getID(), container);
		
		if(cleanroomBatchCustomer == null) {
	    	List<CleanroomBatchCustomer> cleanroomBatchCustomerList = getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(cleanroomBatchId, dipID);
	    	if(cleanroomBatchCustomerList!=null && !cleanroomBatchCustomerList.isEmpty()) {
	    		cleanroomBatchCustomer = getCleanroombatchCustomerFromListWithClosestDeliveryDate(cleanroomBatchCustomerList);
	    	}
	    }
		
		//If no cleanroombatchcustomer line exists: create new one
		if (cleanroomBatchCustomer == null) {
			DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getDeliveryRouteAndDate(dipID, depId, customerId);
			cleanroomBatchCustomer = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId, 
					dtoRouteDeliveryDate.getDeliveryDate(), dtoRouteDeliveryDate.getID(), null);
		}
		return cleanroomBatchCustomer;
	}
    
   /**
    * Sorts the given list in place by delivery date, ascending, and returns the first entry. A
    * null delivery date in the list makes the sort fail.
    */
   public CleanroomBatchCustomer getCleanroombatchCustomerFromListWithClosestDeliveryDate(List<CleanroomBatchCustomer> cleanroomBatchCustomerList) {
	   if (cleanroomBatchCustomerList.isEmpty()) {
	        return null;
	    }
	    cleanroomBatchCustomerList.sort((c1, c2) -> c1.getDeliveryDate().compareTo(c2.getDeliveryDate()));
	    return cleanroomBatchCustomerList.get(0);
   }
   
   public List<CleanroomBatchCustomer> getAllCleanroomBatchCustomersForCleanroomBatchAndDistributionPoint(long cleanroomBatchId, long dipID) throws ServerArchipelException {
	   SelectionCriteria scCleanroomBatchCustomer = new SelectionCriteria();
	    scCleanroomBatchCustomer.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
	    scCleanroomBatchCustomer.addCondition("DISTRIBUTIONPOINT", 1, Long.valueOf(dipID), 9);
	    return pdCleanroomBatchCust.getCollection(scCleanroomBatchCustomer);
   }
}
