package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Receive credit items by work order. 
	 * @param uniqueItem garment
	 * @param workorderID is work order id
	 * @param updateStatusToInProgress is true if method must update work order status to in progress
	 * @param updateStatusToCompleted is true if method must update work order status to completed
	 * @param workorderLineID is work order line id
	 * @param qtyReturned is credited quantity
	 * @param unique if true uniqueitem is unique else non unique
	 * @param srl is stock room location
	 * @param customerRelated is true if credit must be done to customer related stockroom else to distribution company stockroom
	 * @param sizeID is size id
	 * @param grade is quality grade of credit item
	 * @param rag is true if item receiving item is ragged
	 * @param ragReason is rag reason
	 * @throws ServerArchipelException
	 */ 
	public void returnCreditItems(UniqueItem uniqueItem ,
			long workorderID ,
			boolean updateStatusToInProgress,
			boolean updateStatusToCompleted ,
			long workorderLineID ,
			int qtyReturned , boolean unique , 
			StockRoomLocation srl, boolean customerRelated,
			long sizeID , QualityGrade grade , boolean rag , RagReason ragReason) throws ServerArchipelException{

		RaggedItem ragitem = null;
		long statusID;
		// Transaction type used for every scan and stock movement of a credit return.
		long transactionTypeID = 53;
		Date today = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		// ophalen van wo obv id
		WorkOrder wo = new WorkOrder(workorderID);
		pdWorkOrder.load(wo);
		pdCustomer.loadInfo(wo.getCustomer());
		pdCurrency.loadInfo(wo.getCustomer().getCurrency());

		//controle op wo status
		if (updateStatusToCompleted){
			//wo afsluiten
			statusID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			wo.setStatus(new Status(statusID));
			wo.setCompletionDate(today);
			pdWorkOrder.store(wo);
		} else if (updateStatusToInProgress){
			statusID = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
			// wo in progress 
			wo.setStatus(new Status(statusID));
			pdWorkOrder.store(wo);
		}

		//ophalen van wol obv id
		WorkOrderLine wol = new WorkOrderLine(workorderLineID);
		pdWorkOrderLine.load(wol);
		//creditquantity + no credits
		wol.setQuantityReturned( wol.getQuantityReturned() + qtyReturned );
		// The line counts as complete only when the returned total equals the quantity to be
		// credited exactly; a total that goes past it never sets the completion date.
		if (wol.getQuantityReturned() == wol.getQuantityToBeCredited()){
			//alle items binnen dus wol reads "COMPLETED"
			wol.setCompletionDate(today);
		}
		pdWorkOrderLine.store(wol);
		long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(), 
				wol.getProduct().getID(),
				getSession().getCurrentBusinessUnit().getID());

		// The invoice business unit is looked up first for the current business unit, then for any
		// business unit (-1), and finally falls back to the customer's default.
		if (invoiceBU == -1) {
			invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
					wol.getProduct().getID(),
					-1);
		}

		if (invoiceBU == -1) {
			invoiceBU = wo.getCustomer().getDefaultBU().getID();
		}
		//store negative line in garmentsaleshistory

		GarmentSalesHistory gsh = new GarmentSalesHistory();
		gsh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));
		gsh.setCustomer(wo.getCustomer());
		gsh.setDepartment(wo.getDistributionPoint().getDepartment());
		gsh.setDistributionPoint(wo.getDistributionPoint());
		gsh.setProduct(wol.getProduct());
		gsh.setSizeDefinition(wol.getSizeDefinition());
		// A unique item is booked as a single piece with quantity -1, while non-unique items are
		// booked as minus the returned quantity.
		if(unique){
			gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
			gsh.setUniqueItem(uniqueItem);
			gsh.setQuantity(-1);
			gsh.setPrimaryID(uniqueItem.getPrimaryID());
		} else {
			gsh.setQualityGrade(wol.getRequestedGrade());
			gsh.setQuantity(-qtyReturned);
		}
		if(srl != null)
			gsh.setStockRoom(srl.getStockRoom());
		gsh.setSalesdate(timestamp);
		gsh.setCustomerRelated(customerRelated);
		gsh.setResValPercentage(100.00);
		gsh.setSalesPrice(wol.getSalesPrice());
		gsh.setStatus(1);
		gsh.setYear(ABSUtil.getYearNumber(today));
		gsh.setWeek(ABSUtil.getWeekNumber(today));
		gsh.setDay(ABSUtil.getABSDayOfWeek(today));
		gsh.setCurrency(wo.getCustomer().getCurrency());
		// The amount is positive even though the quantity is negative; for example 3 items at
		// 2.505 with 2 invoice decimals gives round(7.515, 2).
		gsh.setAmount(ABSUtil.round((qtyReturned * wol.getSalesPrice()), wo.getCustomer().getCurrency().getInvoiceAmountDecimals()));
		gsh.setWorkOrderLine(wol);
		gsh.setReasonCode(wol.getReasonCode());
		pdGarmentSalesHistory.create(gsh);

		// For a ragged item the ragged record is built here, before the item's stay is read for
		// the scan, and it is only stored after the item itself has been removed.
		if (rag && uniqueItem != null) {
			ragitem = uniqueItem.makeRaggedItem(ragReason);
			if (uniqueItem instanceof UniqueItemPool){

				// The current distribution point of a pool item is carried over to the ragged
				// record before the item is removed.
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
					ragitem.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
				}
				if (uniqueItem.getLastDistributionPoint() != null){
					ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
				}
			}
			ragitem.setReasonCode(wol.getReasonCode());
		}
		// An item that is not ragged goes back to stock: it is no longer customer owned, its
		// status becomes "10", and its current status and stay are saved as the previous ones.
		if (uniqueItem != null && !rag){
			uniqueItem.setCustomerOwned(false);
			if (customerRelated) {
				uniqueItem.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(wo.getCustomer().getID()));
			} else {
				uniqueItem.setRelatedCustomer(null);
			}
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			uniqueItem.setStatus(getStatus("10"));
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStayChangeDate(timestamp);
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, this.getSession().getLocale())));
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setPoolItem(0);
			if (uniqueItem instanceof UniqueItemPool){
				UniqueItemPool uinp = (UniqueItemPool) uniqueItem;
				if (uinp.getDistributionPoint() != null){
					uinp.setLastDistributionPointLink(new DistributionPointLink(uinp.getDistributionPoint().getID()));
				}
				// The current distribution point is saved as the last one, then cleared.
				uinp.setDistributionPoint(null);
			}
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));

			uniqueItem.setItemInfoUpdateDate(today);

			uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());

			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
			pdUniqueItem.store(uniqueItem);
		} 
		if (uniqueItem != null){
			Scan scan = new Scan();
			scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
			scan.setPrimaryID(uniqueItem.getPrimaryID());
			scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			scan.setScanTimestamp(timestamp);
			scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
			scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
			scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			// A ragged item is scanned with status "40", and its current stay is recorded as the
			// previous stay, because the item itself was not updated.
			if (!rag){
				scan.setStay(uniqueItem.getStay());
				scan.setStatus(uniqueItem.getStatus());
				scan.setPrevStay(uniqueItem.getPrevStay());
			} else {
				scan.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, this.getSession().getLocale())));
				scan.setStatus(this.getStatus("40"));
				scan.setPrevStay(uniqueItem.getStay());
			}
			scan.setScanStation(getSession().getWorkstationCode());
			scan.setTransactionType(new TransactionType(transactionTypeID));
			scan.setReasonCode(wol.getReasonCode());
			scan.setCustomerOwned(false);
			scan.setQualityGrade(grade);
			scan.setYear(ABSUtil.getYearNumber(today));
			scan.setWeek(ABSUtil.getWeekNumber(today));
			scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
			pdScan.create(scan);
		}
		if (rag && uniqueItem != null){
			pdUniqueItem.remove(uniqueItem.getID());
			pdRaggedItem.create(ragitem);
		}
		// Non-unique stock is booked on srl alone, so srl must be non-null on this path.
		if (!rag && wol.getProduct().isRecordPassiveStock()){
			if(uniqueItem != null)
				updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID, workorderLineID);
			else{
				ArrayList locations=new ArrayList();
				locations.add(srl);
				updateStockQuantityForReturnToStockNonUnique(customerRelated, wo.getCustomer().getID(), 
						srl.getStockRoom().getID(),wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						grade.getID(), wol.getID(), transactionTypeID, qtyReturned, 
						wol.getReasonCode(), null, locations,-1, "");
			}
		}
	}

	/**
	 * @param uniqueItemID gives unique item values in unique item property
	 * @param customerID new customerID
	 * @param temporary true if it is a temporary movement, false if final unmounted for example
	 * @throws ServerArchipelException
	 */
	public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary) throws ServerArchipelException {
		UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
		this.pdUniqueItem.loadInfo(uinp);
		this.pdUniqueItemNonPool.loadInfo(uinp);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
		this.pdUniqueItemFixedInfo.loadInfo(uif);
		if (uif.getQualityGrade() != null) {
			this.pdQualityGrade.loadInfo(uif.getQualityGrade());
		}
		uinp.setUniqueItemFixedInfo(uif);
		// The target wearer is looked up from the highest active wearer number of the new
		// customer; no match stops the move with a "no wearer" message.
		long wearernr = this.pdWearer.getMaxWearerActive(customerID);
		long wearerID = 0;
		try {
			wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "WEARERNUMBER", wearernr);
		} catch (ExhaustedResultSetException e2) {
			throw new ServerArchipelException(res.getString("msgNoWearer"));
		}
		WearerInventory wi = this.pdWearerInventory.getFirstWearerInventory(wearerID, uinp.getProduct().getID(), uinp.getSizeDefinition().getID());
		// Without an inventory line for this product and size, one is created holding just this
		// garment, counted as free of charge or as circulating.
		if (wi == null){
			ArrayList employments = this.pdWearerEmployment.loadAll(wearerID);
			wi = new WearerInventory();
			// A new inventory line is attached to the first employment of the wearer, so the
			// wearer needs at least one employment.
			wi.setWearerEmployment((WearerEmployment)employments.get(0));
			wi.setProduct(uinp.getProduct());
			wi.setSizeDefinition(uinp.getSizeDefinition());
			wi.setFinishingMethod(uinp.getFinishingMethod());
			wi.setChangesPerWeek(1);
			if (uinp.isFreeExtraGarment()) {
				wi.setFreeOfChargerQty(1);
				wi.setMaxFreeOfCharge(1);
			} else {
				wi.setCircInventory(1);
				wi.setMaxInventory(1);
			}
			wi.setDateActive(new java.sql.Date(System.currentTimeMillis()));
			wi.setDateInActive(ABSUtil.getABSMaxDate());
			wi.setPersonalizedGarment(true);
			this.pdWearerInventory.create(wi);
		} else {
			if (uinp.isFreeExtraGarment()){
				wi.setFreeOfChargerQty(wi.getFreeOfChargerQty() + 1);
				wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() + 1);
			} else {
				wi.setCircInventory(wi.getCircInventory() + 1);
				wi.setMaxInventory(wi.getMaxInventory() + 1);
			}
			this.pdWearerInventory.store(wi);
		}
		this.pdWearerInventory.loadInfo(uinp.getWearerInventory());
		// The item's old wearer inventory loses one circulating and one maximum unit, floored at
		// zero; for example a circulating count of 0 stays 0 instead of becoming -1.
		uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
		if (uinp.getWearerInventory().getCircInventory() < 0){
			uinp.getWearerInventory().setCircInventory(0);
		}
		uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
		if (uinp.getWearerInventory().getMaxInventory() < 0){
			uinp.getWearerInventory().setMaxInventory(0);
		}
		this.pdWearerInventory.store(uinp.getWearerInventory());
		
		// A temporary move keeps the original employment and inventory so the item can be traced
		// back; a final move clears them and the moved date.
		if (temporary){
			// This must run before the wearer employment and inventory are replaced below, or the
			// new values would be saved as the originals.
			uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
			uinp.setOriginalWearerInventory(uinp.getWearerInventory());
			uinp.setMovedDate(new Date(System.currentTimeMillis()));
		} else {
			uinp.setOriginalWearerEmployment(null);
			uinp.setOriginalWearerInventory(null);
			uinp.setMovedDate(null);
		}
		uinp.setWearerEmployment(wi.getWearerEmployment());
		this.pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
		uinp.setWearerInventory(wi);
		this.pdUniqueItemNonPool.storeInfo(uinp);
		uinp.getWearerEmployment().getWearer().setCustomer(pdCustomer.getCustomerMinimalInfo(customerID));
		// The scan needs the wearer's customer to be set to the new customer first.
		Scan scan = uinp.makeScan(this.getSession().toUserSession(), 88); //improve transactiontype handling
		pdScan.create(scan);
	}

	public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException, ScanException {
		Date currentDate = new Date(System.currentTimeMillis());

		BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

		//determine transaction type
		long transactionTypeID = 0;
		if (uniqueitem.getPrevStatus() != null){
			this.pdStatus.loadInfo(uniqueitem.getPrevStatus());
			if (uniqueitem.getPrevStatus().getCode().equals("30")){
				// Transaction type stays 0 when a previous status is present but its code is not
				// "30"; only a missing previous status gives 15, a previous status "30" gives 16.
				transactionTypeID = 16;
			}   		}else{
				transactionTypeID = 15;
			}   	
			//fill uniqueitem  
			fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);
			QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
			uniqueitem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
			uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
			uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
			uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

			UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
			// Any failure while loading the route is taken to mean there is no route to remove.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueitem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueitem.setUniqueItemRoute(null);
			}
			if (uniqueitem.getUniqueItemRoute() != null){
				pdUniqueItemRoute.remove(uniqueitem.getID());
			}

			ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);		
			if (flags != null) {
				Iterator it = flags.iterator();
				while (it.hasNext()) {
					UniqueItemFlag flag = (UniqueItemFlag)it.next();
					// Every flag is marked 'D' so that storing the item deletes it.
					flag.setDbFlag('D');
				}
				uniqueitem.setAllUniqueItemFlags(flags);
			}
			pdUniqueItem.store(uniqueitem);

			//create a 'receiving' scan for the unique item
			Scan scan = fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);
			pdScan.create(scan);

			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID());

			//create an out of circulation entry
			OutOfCirculationHistory history = fillOutOfCirculationHistoryForDismounting(uniqueitem, workOrder, oldBusinessUnit, normLifeTime);
			if(history != null){
				pdOutOfCirculationHistory.create(history);
				//create the restocking cost entry
				history.setChargeType(2);
				// The second history row reuses the same object with charge type 2, so it must be
				// created after the first row is stored; it gets status 0 only when both the
				// reason code and the customer ask for a restocking fee, otherwise status 1.
				boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
				if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer)
					history.setStatus(0);
				else
					history.setStatus(1);
				pdOutOfCirculationHistory.create(history);
			}

			long stockTransactionID = -1;

			// Stock is only updated when the module check returns 0; a return of 1 means the stock
			// room licence has expired and is only logged.
			int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			if(value == 0){
				if(pdProduct.isRecordPassiveStock(uniqueitem.getProduct().getID()))
					stockTransactionID = updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
			}else if(value == 1 )
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),"Licence stockroom");

			WorkOrderLine wol = new WorkOrderLine(wolID);
			pdWorkOrderLine.loadInfo(wol);
			wol.setQuantityReturned(wol.getQuantityReturned() + 1);
			pdWorkOrderLine.store(wol);

			WorkOrder wo = wol.getWorkOrder();
			pdWorkOrder.loadInfo(wo);
			long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", this.getSession().getLocale());
			// An order that is already completed keeps its status; any other status is moved to in
			// progress.
			if (wo.getStatus().getID() != statusMOCompleted){
				long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", this.getSession().getLocale());
				wo.setStatus(new Status(statusMoInProgress));
				pdWorkOrder.store(wo);
			}
			//update stockwhenreceiving table
			if (stockTransactionID > 0){
				this.stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), 1);
			}
		}

		public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime,  boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException, ScanException {
			OutOfCirculationHistory history=null;
			StockRoomLocation srl=null;
			long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", this.getSession().getLocale());
			//receive non-unique items
			if(stockRoomLocations !=null && stockRoomLocations.size()>0){
				srl=(StockRoomLocation)stockRoomLocations.get(0);
			}

			history = fillOutOfCirculationHistoryForDismountingNU(workOrder, workOrderLine, normLifeTime, reasonCode, qualityGradeID, srl, quantity);
			if(history != null){
				pdOutOfCirculationHistory.create(history);
				//create the restocking cost entry
				history.setChargeType(2);
				boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
				if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer)
					history.setStatus(0);
				else
					history.setStatus(1);
				pdOutOfCirculationHistory.create(history);
			}

			int value = ServerMgr.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
			if(value == 0){
				// The returned quantity on the line is only raised when passive stock is recorded
				// and a stock room exists, so without a first location the line count is not
				// updated.
				if(pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID()) && srl!=null && srl.getStockRoom() !=null){
					pdWorkOrderLine.loadInfo(workOrderLine);
					workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
					pdWorkOrderLine.store(workOrderLine);
					
					// Stock transactions are delayed while the movement order is not yet completed
					// ("MO" status "30").
					boolean stockTransactionDelayed = statusMOCompleted != workOrder.getStatus().getID();
					updateStockQuantityForReturnToStockNonUnique(customerRelated, workOrder.getCustomer().getID(), srl.getStockRoom().getID(),workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
							qualityGradeID, workOrderLine.getID(),15L, quantity, reasonCode, stockTransactionDelayed,stockRoomLocations,-1, "");
				}
			}else if(value == 1 )
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),"Licence stockroom");
			pdWorkOrder.loadInfo(workOrder);
			if (workOrder.getStatus().getID() != statusMOCompleted){
				long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", this.getSession().getLocale());
				workOrder.setStatus(new Status(statusMoInProgress));
				pdWorkOrder.store(workOrder);
			}
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode)throws ServerArchipelException {
			return this.undoOutscanSortBatch(idCode, null, 0);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp, boolean isOverAllUniqueGarmentID) throws ServerArchipelException{
			return this.undoOutscanSortBatch(idCode, scanTimestamp, isOverAllUniqueGarmentID, 0);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param outScanNoDelivery outscan type
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode,int outScanNoDelivery) throws ServerArchipelException{
			return this.undoOutscanSortBatch(idCode,null,outScanNoDelivery);
		}

		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp,int outScanNoDelivery)throws ServerArchipelException {
			return this.undoOutscanSortBatch(idCode, scanTimestamp, false, outScanNoDelivery);
		}


		/**
		 * Undo the out scan in case of sort, for one item
		 * 
		 * @param idCode Barcode/RFID code
		 * @param scanTimestamp time of the scan
		 * @param isOverAllUniqueGarmentID 
		 * @param outScanNoDelivery outscan type
		 * @return result code
		 * @throws ServerArchipelException {@link ServerArchipelException} defining error
		 */
		public int undoOutscanSortBatch(String idCode, Timestamp scanTimestamp, boolean isOverAllUniqueGarmentID,int outScanNoDelivery) throws ServerArchipelException  {
			// The remaining overloads all lead here, using false for the garment ID flag and 0 for
			// the out-scan type when these are not given.
			return this.undoOutscanSortBatch(idCode, scanTimestamp, isOverAllUniqueGarmentID, outScanNoDelivery, true);
	}

	
}
