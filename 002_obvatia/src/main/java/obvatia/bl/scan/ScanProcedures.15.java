package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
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
public class ScanProcedures extends ScanProcesses
{
	/**
	 * Undoes an Outscan on a sort batch or a treatments outscan
	 * 
	 * @param idCode
	 * @param scanTime timestamp of original scan
	 * @param outScanNoDelivery indicates whether the outscan was before or on the presentation date for non pool customers,
	 *  	   or was on one of the dates in the period selection for pool customers
	 *            -1 = outscan was on presentation date or later
	 *             1 = outscan was before presentation date
	 *             0 = no action needed
	 * @return   0 = successfully undone, or nothing to undo because the delivery date has passed
	 *           1 = nothing has been done because uniqueitem isn't at this location or wasn't found
	 *           2 = uniqueitem is on a packing note (BNL only)
	 * @throws ServerArchipelException
	 */
	public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException
	{
		// Passes -1 as scan type, which selects the replacement wording and still keeps the
		// from-stock flag.
		return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1);
	}
	
	/**
	 *  Undoes an Outscan on a sort batch or a treatments outscan
	 * 
	 * @param idCode
	 * @param scanTime timestamp of original scan
	 * @param outScanNoDelivery indicates whether the outscan was before or on the presentation date for non pool customers,
	 *  	   or was on one of the dates in the period selection for pool customers
	 *            -1 = outscan was on presentation date or later
	 *             1 = outscan was before presentation date
	 *             0 = no action needed
	 * @param scanType 3 = repair, 4 = rewash, 25 = treatment
	 * @return   0 = successfully undone, or nothing to undo because the delivery date has passed
	 *           1 = nothing has been done because uniqueitem isn't at this location or wasn't found
	 *           2 = uniqueitem is on a packing note (BNL only)
	 * @throws ServerArchipelException
	 */
	public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType) throws ServerArchipelException
	{
		UniqueItem currentUniqueItem = getCurrentUniqueItem(idCode);
		int retVal = 0;
		if ( currentUniqueItem == null )
		{
			// Without a current business unit the lookup uses -1 and always searches over all
			// unique garment IDs.
			if ( getSession().getCurrentBusinessUnit() != null )
				currentUniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
			else
				currentUniqueItem = getUniqueItemByIDCode(-1L, idCode, true, true);
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		currentUniqueItem.setUniqueItemFixedInfo(uif);
		// The route is loaded only when there is no plant process and scanning is by route; a
		// failed load leaves an empty route with ID 0.
		boolean scanByRoute = (plantProcess == null && isScanByRoute());
		if ( scanByRoute )
		{
			UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
			try
			{
				pdUniqueItemRoute.loadInfo(uir, false);
				currentUniqueItem.setUniqueItemRoute(uir);
			}
			catch (Exception e)
			{
				currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
			}
		}


		if ((currentUniqueItem instanceof UniqueItemNonPool) && ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null)
		{
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
		}
		long stayID = getStayIdForOutscanGarment();
		// Only an item whose current stay is the outscan stay can be undone; anything else returns
		// 1 without touching delivery scans.
		if ( currentUniqueItem.getStay().getID() != stayID )
		{
			return 1;
		}
		Date today = new Date(System.currentTimeMillis());
		Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
		if ( deliveryDate != null )
		{
			// A delivery date before today means the delivery has already passed, so there is
			// nothing left to undo and the call counts as success.
			if ( ABSUtil.compareSQLDates(deliveryDate, today) < 0 )
				return 0;
			else
			{
				String scanAction = null;
				switch (scanType)
				{
					case 3:
						scanAction = res.getString("msgTypeRepair");
						break;
	
					case 4:
						scanAction = res.getString("msgTypeRewash");
						break;
						
					case 25:
						scanAction = res.getString("msgTypeTreatment");
						break;
						
					default:
						scanAction = res.getString("msgTypeReplacement");
						break;
				}
				boolean bnl = false;
				try
				{
					// A failure to read the database code is logged and treated as non-BNL, which
					// makes the call throw instead of returning 2.
					bnl = AppServer.getInstance().getDatabaseCode().equals(CustomerCode.BNL.getCode());
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					bnl = false;
				}
				if (bnl)
					return 2;
				else
				{
					throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") +
							" " + scanAction + " " + res.getString("msgOutscanItemOnPackingNote2"));	
				}
			}
		}
		else
		{
			// Delivery scans are cleared first, then the item is restored to its previous stay,
			// outscan date and planned delivery date before being stored.
			deleteOrUpdateDeliveryScansOutscanSortBatch(scanTime, outScanNoDelivery, fromOSB, scanType,
					currentUniqueItem);
			pdProduct.loadInfo(currentUniqueItem.getProduct());
			createOptimaHistory(currentUniqueItem.getProduct(), 1.0, false);
			currentUniqueItem.setStay(currentUniqueItem.getPrevStay());
			currentUniqueItem.setLastOutScanDate((m_lastoutscandate == null) ? currentUniqueItem.getLastOutScanDate() : m_lastoutscandate);
			currentUniqueItem.setPlannedDeliveryDate(m_planneddeliverydate);
			
			// The outscan counted one wash; undoing it takes one off both the total and the
			// current issue count, and only then is the non-pool record stored.
			if (m_increaseWashes)
			{
				currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
				((UniqueItemNonPool) currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool) currentUniqueItem).getWashesThisIssue() - 1);
			}
			pdUniqueItem.storeInfo(currentUniqueItem);
			// Reloads the stored item so the replayed scan below works on the persisted state.
			pdUniqueItem.load(currentUniqueItem);
			if (m_increaseWashes)
				pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) currentUniqueItem);
				
			try
			{
				// Without an original scan time the replay is stamped one second in the past.
				if ( scanTime == null )
				{
					processOutScan(currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0, 22);
				}
				else
				{
					processOutScan(currentUniqueItem, null, false, true, null, scanTime, 0, 22);
				}
			}
			catch (NoDataFoundException e)
			{
				return 1;
			}
			addUI(currentUniqueItem);
		}
		if ( retVal != 0 )
			return retVal;
		return 0;
	}
	
	/**
	 * Deletes or updates delivery scans for latest outscan sort batch or repair
	 * 
	 * @param scanTime
	 * @param outScanNoDelivery
	 * @param fromOSB: true from sort batch - false from check scan
	 * @param scanType
	 * @param currentUniqueItem
	 * @throws ServerArchipelException
	 */
	private void deleteOrUpdateDeliveryScansOutscanSortBatch(Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType,
			UniqueItem currentUniqueItem) throws ServerArchipelException
	{
		boolean isFromStock = pdDeliveryScan.isFromStock(currentUniqueItem.getID());
		if ( fromOSB )
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(currentUniqueItem.getID(), scanTime, outScanNoDelivery);
		else
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(currentUniqueItem.getID(), outScanNoDelivery, currentUniqueItem.getBusinessUnit().getID());

		// Repair, rewash, type 6 and the -1 default keep the from-stock flag; it is read before
		// the delivery scans are deleted, because deleting them could change the answer.
		if (( scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock)
		{
			currentUniqueItem.setDeliveryFromStock(true);
		}
	}
	
	/**
	 * Clears active stock locations because of an alternative procedure
	 * 
	 * @param routeControlID
	 * @throws ServerArchipelException
	 */
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException
	{
		ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(routeControlID);
		// A null or empty list leaves the route control untouched, so ACTIVESTOCKCOMPLETED is set
		// only after at least one detail has been outscanned.
		if ( aSDDForAlternativeProcedures != null && aSDDForAlternativeProcedures.size() != 0 )
		{
			Iterator it = aSDDForAlternativeProcedures.iterator();
			while (it.hasNext())
			{
				ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
				pdActiveStockDelivery.load(asdd.getActiveStockDelivery());

				UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
				// Fill UniqueItemFixedInfo
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				// Fill status and stay
				pdStatus.loadInfo(uniqueItem.getStatus());
				pdStay.loadInfo(uniqueItem.getStay());
				// Fill UniqueItemRoute
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try
				{
					pdUniqueItemRoute.loadInfo(uir, false);
					uniqueItem.setUniqueItemRoute(uir);
				}
				catch (Exception e)
				{
					uniqueItem.setUniqueItemRoute(null);
				}
				// A failed route load leaves null, which is replaced here by an empty route with
				// ID 0 before the outscan.
				if ( uniqueItem.getUniqueItemRoute() == null )
				{
					uir = new UniqueItemRoute(0);
					uniqueItem.setUniqueItemRoute(uir);
				}
				setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
				// The cast assumes every detail refers to a pool item.
				processActiveStockOutScan((UniqueItemPool) uniqueItem, null, true, true, true);
			}
			pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y",  java.sql.Types.VARCHAR);
		}
	}

	public void undoStockReceptionUnique(long stockRoomID, UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException
	{
		long			purchaseOrderLineID = purchaseOrderLine.getID();
		long			time = System.currentTimeMillis();
		long			ragReasonDefaultID = -1;
		long			rcDefaultID = -1;
		try
		{
			// Both default reasons must exist before anything is changed; a missing one aborts the
			// undo with a message.
			ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
		} catch (Exception sae)
		{
			throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
		}
		try
		{
			rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
		} catch (Exception re)
		{
			throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
		}
		// The stockroom is always taken from the purchase order header
		stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
		RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
		rag.setReasonCode(new ReasonCode(rcDefaultID));
		long transactionTypeID = 102;
		Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

		// The unique item is removed and replaced by a ragged item, and the scan links to the
		// ragged item's ID, so the rag must be created before the scan.
		pdUniqueItem.remove(uniqueitem.getID());
		pdRaggedItem.create(rag);
		// Create a scan entry
		scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", getSession().getLocale())));
		scan.setReasonCode(rag.getReasonCode());
		pdScan.create(scan);

		OutOfStockHistory history = null;
		StockReservationPerGrade srg = null;
		long srlID = -1;
		// Determine the stock room location
		if(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
		{
			srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}
		else
		{
			String[] fieldNames = {"STOCKROOM_ID","ROWCODE","LOCATIONCODE"};
			Object[] values = {receiveInStockHistory.getStockRoom().getID(),receiveInStockHistory.getRowCode(),receiveInStockHistory.getLocationCode()};
			srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
			StockRoomLocation srl = new StockRoomLocation(srlID);
			pdStockRoomLocation.loadInfo(srl);
		}
		history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), rag.getRagReason());
		// This reason code is overwritten by the ragged item's reason code on the next line.
		history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		history.setReasoncode(rag.getReasonCode());
		history.setStockroom(new StockRoom(stockRoomID));
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
				uniqueitem.getProduct().getID(),
				uniqueitem.getSizeDefinition().getID(),
				uniqueitem.getRelatedCustomer() == null ? -1: uniqueitem.getRelatedCustomer().getID(),
				uniqueitem.isCustomerOwned(),
				true);
		long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID,
				uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(),
				true);

		srg = new StockReservationPerGrade(srgID);

		long stockQuantityID = -1;
		long stockTransactionID = -1;

		// Decrease stock quantity
		stockRoomService.createOrStoreStockQuantity(srg.getID(), srlID, -1, true);
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new java.sql.Date(time),
				new Timestamp(time), srlID, -1, 0, 0, null, 0, 0, rag.getID(), -1,"");
		pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(),
				purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
				(purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0) ? 2 : 1);

		long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived()
				- purchaseOrderLine.getQuantityCancelled();
		try
		{
			m_pol_RemainingQty = HelperService.getIDByCode("PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
		} catch (ExhaustedResultSetException ndfe)
		{
			ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" + ABSUtil.getPrintStackTrace(0, -1));
			m_pol_RemainingQty = 0;
		}
		// The purchase-order link and the received quantity are changed only for a real order line
		// and a created transaction.
		if (purchaseOrderLineID > 0 && stockTransactionID != -1)
		{			
			stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, -1, 
				(String)HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber", 1, 
				new String[]{"receiveInStockHistory_id"}, new Object[]{Long.valueOf(receiveInStockHistory.getID())}));

			pdPurchaseOrderLine.updateQuantity(purchaseOrderLineID, "quantityReceived", -1);
		}
		// FIFO value is reduced only for company-owned new garments and only when the FIFO
		// valuation module is active.
		if (stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
			stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);            
		// Decrease qty ordered (if there was one)
		if (m_pol_RemainingQty >= 0)
		{
			boolean polUnique = "Y".equals(HelperService.getObjectByCode("PURCHASEORDERLINE", "UNIQUEITEM", 1, new String[]{"PURCHASEORDERLINE_ID"}, new Object[]{Long.valueOf(purchaseOrderLineID)}));
			pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -1, polUnique);
		}
		// The out-of-stock history is written and the reception history removed last, after all
		// stock changes.
		pdOutOfStockHistory.create(history);
		pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
	}


}
