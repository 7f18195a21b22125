package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses{

	/**
	 * @throws ScanException */
	public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, Date refDate,
			long depID, long dipID, ArrayList scanFlags) throws ServerArchipelException, ScanException{
		Date currentDate = new Date(System.currentTimeMillis());
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		// A null item after a session reconnect asks the user to scan again. Without a reconnect,
		// the null goes on to the pool check below.
		if (currentUniqueItem ==null && getSession().isReconnected()){
			throw new ScanException(res.getString("msgReconnectedTo")+" "+
					AppServer.getInstance().getHostName()+":"+AppServer.getInstance().getPortNumber()+
					"."+" "+res.getString("msgScanAgain"));
		}
		DeliverySchemeProcedures deliverySchemeProcedures=Main.getBean(DeliverySchemeProcedures.class);

		// instanceof is false for null, so a missing item without a reconnect ends here too.
		if(!(currentUniqueItem instanceof UniqueItemPool)) { // Unique_item is not a pool item
			throw new ScanException(res.getString("msgUnique_item_is_not"));
		}
		
		// When a plant process is set, route lookup is always skipped.
		boolean scanByRoute = (plantProcess==null ? isScanByRoute() : false);
		UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
		pdUniqueItem.loadInfo(uniqueItem);
		DistributionPoint dp = uniqueItem.getDistributionPoint();

		// A GD transaction is only queued for items with no related customer whose current
		// distribution point has a garment dispenser.
		if (uniqueItem.getRelatedCustomer()==null && dp != null) {
			pdDistributionPoint.loadRelatedInfo(dp);
			GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(),dp.getDeliveryPoint().getID());
			if (gd != null ){
				if (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID())) {
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
					pdCustomerGarmentDispenser.loadInfo(cgd);
					
					if (cgd.getInterfaceI()!=6) {
						long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale());
						Timestamp now = new Timestamp(System.currentTimeMillis());
						GDTransaction gdTransaction = new GDTransaction();
						gdTransaction.setCustomer(dp.getDepartment().getCustomer());
						gdTransaction.setGdTransactionType(21);
						gdTransaction.setCreationDate(now);
						gdTransaction.setStatus(new Status(gdTransactionStatusID));
						gdTransaction.setGarmentDispenserCode(gd.getCode());
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						// The last issue date falls back to now when the item has never been
						// out-scanned.
						gdTransaction.setLastIssueDate((uniqueItem.getLastOutScanDate()==null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate())));
						gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
						gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
						gdTransaction.setNumberOfWashings(0L);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setChangesPerWeek(0);
						gdTransaction.setPersonalizedItem(false);
						gdTransaction.setCredit(0);
						gdTransaction.setCustomerOwned(false);
						pdGDTransaction.create(gdTransaction);
					}
				}
			}
		}

		// One timestamp is shared by the item's scan dates, the stay change and the delivery scan,
		// so they match exactly.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setActiveStockLocation(null);
		// The previous stay must be saved before the stay is replaced. The "no change in stay"
		// check further down compares these two.
		uniqueItem.setPrevStay(uniqueItem.getStay());

		uniqueItem.setStayChangeDate(timestamp);
		long stayID = getStayIdForOutscanGarment();
		uniqueItem.setStay(new Stay(stayID));
		setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		if (uniqueItem.getDistributionPoint() != null){
			// The old distribution point is kept as the last link before dipID overwrites it. The
			// on-site inventory and variation logic below depends on it.
			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}		
		uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
		uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
		// An open unrelated loan counts this item as returned and is then detached from the item.
		if (uniqueItem.getUnrelatedLoan()!=null){
			UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
			pdUnrelatedLoan.loadInfo(unrelatedLoan);
			unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
			unrelatedLoan.setReturnDate(currentDate);
			pdUnrelatedLoan.storeInfo(unrelatedLoan);
			uniqueItem.setUnrelatedLoan(null);
		}

		DeliveryScan deliveryScan = new DeliveryScan();																			
		
		deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		
		deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(
				customerID, uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
		deliveryScan.setTimestamp(timestamp);
		deliveryScan.setScanTimeStamp(timestamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		deliveryScan.setCustomerLink(new CustomerLink(customerID));
		deliveryScan.setWearerEmploymentLink(null);
		DistributionPoint distrPoint = new DistributionPoint(dipID);
		pdDistributionPoint.load(distrPoint);
		deliveryScan.setDistributionPointLink(new DistributionPointLink(dipID));
		deliveryScan.setDeliveryPointLink(new DeliveryPointLink(distrPoint.getDeliveryPoint().getID()));
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
		deliveryScan.setPackingNote(null);
		// Delivery from stock was cleared above, so this is always false and the previous stay is
		// always the new out-scan stay.
		deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
		deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock()?null:uniqueItem.getStay());
		deliveryScan.setReasonCode(null);

		deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		deliveryScan.setChargeWashing(true);
		deliveryScan.setOutScanNoDelivery(0);
		deliveryScan.setPlannedDeliveryDate(refDate);
		
		
		if (scanByRoute){
			Route outgoingRoute = null; //null indicates no route is related to this delivery
			Date routeDate = currentDate;
			try {
				DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
				// The loop only runs if the customer has at least one route stop at this delivery
				// point in the relevant plant.
				boolean hasStops = (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), (plantProcess==null ? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID())) !=0); 
				// Searches up to 365 candidate dates for a delivery date with a matching route
				// stop. If no stop is found on a date, the search moves one day past it before
				// asking for the next delivery date.
				for (int count =0; hasStops && count<365 && outgoingRoute==null; count++) {
					routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L, 2, false);
					RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), (plantProcess==null ? null : plantProcess.getPlant()), 0L);
					if (routeStop!=null) {
						outgoingRoute = routeStop.getRoute();
						ArrayList rs = new ArrayList();
						rs.add(routeStop);
						// The route carries only the matching stop.
						outgoingRoute.setAllRouteStops(rs);
					} else {
						routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			if (outgoingRoute != null) {
				deliveryScan.setRouteControl(
						pdRouteControl.getRouteControlForRouteAndDate(
								outgoingRoute.getID(),
								routeDate
								));
			}
		}


		long transactionTypeID = getTransactionTypeIdForOutscan();
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
		pdUniqueItem.storeInfo(uniqueItem);

		// Since this is an out-scan, set the returned date of the unique item loss
		pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(),new java.sql.Date(System.currentTimeMillis()));

		updateFlagsForPoolOutscan(scanFlags, uniqueItem);

		pdDeliveryScan.create(deliveryScan);
		// Flags are updated before being attached to the scan, so the scan stores the pool
		// out-scan flags.
		scan.setAllFlags(scanFlags);
		pdScan.create(scan);

		// Update on-site inventory
		boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		
		// This lookup is for the scanning customer. It is reassigned below for the customer of the
		// last distribution point.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
		// For Label printers
		if (uniqueItem.getPoolItem() == 3){
			if (plpc!=null && plpc.getDeliveryLabelLayout() != null && getSession().getWorkstation().getWorkstationLabelPrinters()!=null && getSession().getWorkstation().getWorkstationLabelPrinters().size()>0) {
				try {
					long labelLayoutID = -1L;
					if (plpc.getDeliveryLabelLayout()!=null) {
						labelLayoutID = plpc.getDeliveryLabelLayout().getID();
					}

					long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
					if (labelPrinterID!=-1 && labelLayoutID!=-1) {
						// Sets the related customer and loads the reference data a label needs.
						// This is done only when both printer and layout IDs are valid.
						uniqueItem.setRelatedCustomer(new Customer(customerID));
						pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
						pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
						pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
						pdProduct.load(uniqueItem.getProduct());
						if (uniqueItem.getBusinessUnit().getPlant() != null){
							pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
						}

					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}

		// This branch runs only when the stay ID did not change and the item had a previous
		// distribution point.
		if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() &&
				uniqueItem.getLastDistributionPointLink() != null){ // no change in stay
			DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
			// The customer is that of the previous distribution point, not customerID.
			Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
			
			if (recOnSiteInv) {
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), dip.getID(),
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
						5, null, -1);
			}
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
			if (plpc != null && plpc.getDelayedEvenExchange() > 0){ // log variation
				DistributionPoint packingNoteDistributionPoint = new DistributionPoint(dipID);
				// A variation is logged only when the item moves to a different distribution
				// point. packingNoteDistributionPoint is newly constructed and never null here.
				if (packingNoteDistributionPoint!=null && packingNoteDistributionPoint.getID() != uniqueItem.getLastDistributionPointLink().getID()) {
					DeliveryVariations delVars = new DeliveryVariations(-1);
					delVars.setDistributionPoint(dip);
					delVars.setProduct(uniqueItem.getProduct());
					delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
					delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
					delVars.setDeliveryDate(currentDate);
					delVars.setAmount(1);
					delVars.setFixedAmount(false);
					delVars.setProcessed(false);
					delVars.setOrigin(1);
					delVars.setUpdateRentQty(false);
					try {
						
						pdDeliveryVariations.create(delVars);
						
					} catch (Exception e) {
						// A duplicate on the variation's unique index is turned into an update:
						// the existing row's amount is raised by one instead. Any other failure,
						// or a duplicate whose row cannot be found, is passed to the handler.
						if (e instanceof UniqueConstrainedException ||
								(e instanceof SQLException && 
										(((SQLException)e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
										 ((SQLException)e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
								) {
							//update
							DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
									delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),-1,false, delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote().getID(), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), ( delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID()), -1,-1, -1);
							if (delVar !=null) {
								delVar.setAmount(delVar.getAmount()+1);
								pdDeliveryVariations.store(delVar);
							} else {
								ExceptionHandlerServer.handle(e);
							}
						} else {
							ExceptionHandlerServer.handle(e);
						}

					}
				}
			}
		}
		
		// In batch-job mode, one unit of this product is recorded for the workstation's plant
		// department.
		if (useBatchJob){
			pdProduct.loadInfo(uniqueItem.getProduct());
			PlantDepartment plantDepartment = new PlantDepartment(getSession().getWorkstation().getPlantDepartment().getID());
			pdPlantDepartment.load(plantDepartment);
			
			createOptimaHistory(uniqueItem.getProduct(),1.0,true, plantDepartment);
			
		}		
	}

}
