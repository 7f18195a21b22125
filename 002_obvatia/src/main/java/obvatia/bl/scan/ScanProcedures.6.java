package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Issues one item into circulation as a pool item and returns a list. The list always holds
	 * the unique item first, then the print queue record when a code label was queued. With
	 * isDirectIssue or uniqueItemID == -1 a new item is created; otherwise the existing item
	 * uniqueItemID is loaded and reissued. wol is dereferenced unconditionally for the emblem
	 * update, so it must not be null.
	 */
	public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID,
			long productID, long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID,
			long issuedQualityGradeID, String primaryID, long codeLabelLayoutID, long nameLabelLayoutID,
			ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated,
			BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID, long uniqueItemID,
			boolean calledFromReceiveItemsFromPO, PurchaseOrderLine pol, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date flagDate, String flagRemark, int qtyToIssue,
			WorkOrderLine wol, DistributionPoint dip, boolean chargeable, String secondaryID, long[] fabricChargeIDs)
			throws Exception {

		UniqueItem uniqueItem;
		GDTransaction gdt;
		Scan scan = null;
		StockReservationPerGrade srg;
		QualityGrade originalQualityGrade, newQualityGrade;

		Timestamp sysTimeStamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());

		// UI['20']; ST['10'] - default status and stay for issued unique items
		Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()));
		Stay stayInStock = new Stay(AppServer.getInstance().getStayID(1, 10, getSession().getLocale()));

		long prevQualityGradeID = -1L;
		long prevStockRoomLocationID = -1L;
		long prevStockRoomID = -1L;

		long webServiceTransactionID = -1;
		// For a new item this holds the requested owned flag. For a reissue it is overwritten with
		// the owned flag the item had before this issue, which later drives the sales history
		// status.
		boolean saveCoGUnique = isCustomerOwned;
		// Direct issue always creates a new item, even when uniqueItemID is set. Later branches on
		// isDirectIssue and uniqueItemID rely on this split.
		if (isDirectIssue || uniqueItemID == -1l) {
			// new unique item
			uniqueItem = new UniqueItemPool(-1);
			uniqueItem.setBusinessUnit(bu);
			uniqueItem.setPrimaryID(primaryID);
			// assign primary ID also as secondary ID when configured for the business unit
			if (scanService.isAssignIDCodeToSecondary(uniqueItem.getBusinessUnit().getID(), 1,
					uniqueItem.getPrimaryID())) {
				uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
			}
			// a secondary ID received with the request takes precedence
			if (secondaryID != null) {
				uniqueItem.setSecondaryID(secondaryID);
			}
			uniqueItem.setIdCodeSequenceNumber(1);
			// update status and statusChangeDate
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(sysTimeStamp);
			// update stay and stayChangeDate
			uniqueItem.setStay(stayInStock);
			uniqueItem.setStayChangeDate(sysTimeStamp);
			// update last scan date
			uniqueItem.setLastScanDate(sysTimeStamp);
			// update item info update date
			uniqueItem.setItemInfoUpdateDate(todayDate);
			// product
			uniqueItem.setProduct(new Product(productID));
			// size
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefID));
			// finishing method
			uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
			// update pool item
			uniqueItem.setPoolItem(1); // '1': unique item that was made 'into' a pool item
			// update customer owned status
			uniqueItem.setCustomerOwned(isCustomerOwned);
			// update related customer
			if (customerID != -1) {
				// relate to the master account when the customer belongs to one
				long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id",
						customerID);
				int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated",
						customerID);
				// The item is related to the master account only when the customer has a different
				// master account and customerrelated is 3. Otherwise the customer itself is the
				// related customer.
				if (masterAccount_id != customerID && customerRelatedType == 3) {
					uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
				} else {
					uniqueItem.setRelatedCustomer(new Customer(customerID));
				}

			} else {
				// no customer: reset related customer
				uniqueItem.setRelatedCustomer(null);
			}
			// update delivery from stock
			uniqueItem.setDeliveryFromStock(false);
			// update start rent when
			uniqueItem.setStartRentFrom(1);

			// -- UNIQUE ITEM FIXED INFO --
			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			uniqueItemFixedInfo.setPurchaseDate(todayDate);
			uniqueItemFixedInfo.setFirstIssueDate(todayDate);
			uniqueItemFixedInfo.setLastIssueDate(todayDate);
			uniqueItemFixedInfo.setNumberOfIssues(1);
			uniqueItemFixedInfo.setEndDateFullRent(endDateFullRent);
			uniqueItemFixedInfo.setQualityGrade(new QualityGrade(issuedQualityGradeID));

			// currency of the supplier, otherwise of the business unit's country
			Currency currency = null;
			if (supplier != null) {
				currency = supplier.getCurrency();
			} else {
				// Without a supplier the currency comes from the business unit's country, so bu
				// must not be null here.
				currency = new Currency(pdCountry.getCurrencyIdForCountry(pdBusinessUnit.getCountryIDFromBU(bu.getID())));
			}

			// Outside PO receipt, purchase info is looked up. Lookup failures are only handled and
			// logged, so the item is still created with whatever price the fixed info holds.
			if (!calledFromReceiveItemsFromPO) {
				// valuation for FIFO
				if (AppServer.getInstance().hasModule("FIFOVALUATION")
						&& uniqueItem.getProduct().isRecordPassiveStock()
						&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

					try {
						if (isDirectIssue) {
							pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo, -1,
									uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
									new Date(System.currentTimeMillis()));
						} else {
							// getIssuedByWorkOrder is read before setIssuedByWorkOrder further
							// down, so on a fresh fixed info this work order comes from the
							// object's own state, not from workOrderID.
							WorkOrder workOrder = uniqueItemFixedInfo.getIssuedByWorkOrder();
							pdWorkOrder.loadInfo(workOrder);
							pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo,
									workOrder.getProcessingStockRoom().getID(), uniqueItem.getProduct().getID(),
									uniqueItem.getSizeDefinition().getID(),
									uniqueItemFixedInfo.getQualityGrade().getID(), new Date(System.currentTimeMillis()));
						}
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}

				} else {

					// Falls back to the work order line price only when no price is set yet. This
					// needs a non-null wol.
					if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

						try {
							pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, wol.getID(),
									new Date(System.currentTimeMillis()));
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
					}
				}
			} else {
				// purchase info from the purchase order
				uniqueItemFixedInfo.setSupplier(pol != null && pol.getPurchaseOrderHeader() != null
						? pol.getPurchaseOrderHeader().getSupplier()
						: supplier);
				uniqueItemFixedInfo.setCurrency(pol != null && pol.getPurchaseOrderHeader() != null
						? pol.getPurchaseOrderHeader().getCurrency()
						: currency);
				// Without a purchase order line the price is 0.0; supplier and currency then fall
				// back to the arguments.
				uniqueItemFixedInfo.setPurchasePrice(pol != null ? pol.getPurchasePrice() : 0.0);
			}
			// update WorkOrder
			uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
			// update Reason Code
			uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

			// update LeaseWeeks and Residual Value
			if (issueAsLeaseItem) {
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100.0); // 100%
			} else {
				uniqueItem.setResidualValue(0.0);
			}
			// update unique item pool. Set distributionPointID
			((UniqueItemPool) uniqueItem).setDistributionPoint(dip);

			// add the new unique item
			long newID = pdUniqueItem.create(uniqueItem);

			// An empty secondary ID is not registered, only a non-empty one.
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals("")) {
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(),
						uniqueItem.getBusinessUnit().getID());
			}
			// INSERT TRANSACTION
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);

			// 20 marks a new item and 22 a reissue; the scan record is typed from these.
			long transactionTypeID = 20; // inventory transaction type '20': new item

			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

		} else {
			// -----------------------------------------------------
			// Issue unique item from the pool
			// -----------------------------------------------------
			uniqueItem = new UniqueItemPool(uniqueItemID);
			// Loading replaces the object's fields, so every update below must come after this
			// call.
			pdUniqueItem.load(uniqueItem);

			if (pol != null && pol.getID() > 0) {
				pdPurchaseOrderLine.load(pol);
			}

			// before update
			Stay previousUniqueItemStay = uniqueItem.getStay();

			// update prev status and prev stay
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			uniqueItem.setPrevStay(uniqueItem.getStay());
			// update status and statusChangeDate
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(sysTimeStamp);
			// update secondaryID
			if (secondaryID != null) {
				uniqueItem.setSecondaryID(secondaryID);
			}
			// update stay change date
			if (uniqueItem.getStay() == null || uniqueItem.getStay().getID() != stayInStock.getID())
				uniqueItem.setStayChangeDate(sysTimeStamp);
			// update stay
			uniqueItem.setStay(stayInStock);
			// update finishing method
			uniqueItem.setFinishingMethod(new FinishingMethod(finMethodID));
			// update pool item
			uniqueItem.setPoolItem(1); // '1': unique item that was made 'into' a pool item

			// keep the previous customer owned status
			saveCoGUnique = uniqueItem.isCustomerOwned();
			// update customer owned status
			uniqueItem.setCustomerOwned(isCustomerOwned);
			// update related customer
			if (customerID != -1) {
				// relate to the master account when the customer belongs to one
				long masterAccount_id = HelperService.getIDByCode("customer", "customer_id", "masteraccount_id",
						customerID);
				int customerRelatedType = (int) HelperService.getIDByCode("customer", "customer_id", "customerrelated",
						customerID);
				if (masterAccount_id != customerID && customerRelatedType == 3) {
					uniqueItem.setRelatedCustomer(new MasterAccount(masterAccount_id));
				} else {
					uniqueItem.setRelatedCustomer(new Customer(customerID));
				}

			} else {
				// no customer: reset related customer
				uniqueItem.setRelatedCustomer(null);
			}
			// update delivery from stock
			uniqueItem.setDeliveryFromStock(false);
			// update start rent when
			uniqueItem.setStartRentFrom(1);

			// -- UNIQUE ITEM FIXED INFO --
			// update first issue date if not set yet
			if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null)
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(todayDate);
			// update last issue date
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(todayDate);
			// update number of issues
			uniqueItem.getUniqueItemFixedInfo()
					.setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
			// update end date full rent
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
			// remember the previous quality grade and set the issued one
			originalQualityGrade = uniqueItem.getUniqueItemFixedInfo().getQualityGrade();
			// Captured before the grade is replaced, so issue history can record the grade the
			// item had in stock. originalQualityGrade must not be null.
			prevQualityGradeID = originalQualityGrade.getID();
			newQualityGrade = new QualityGrade(issuedQualityGradeID);
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(newQualityGrade);
			// update WorkOrder
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
			// update Reason Code
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));

			// update days in stock reset
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious( //
					uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween( //
							uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), todayDate));

			// if was a temporary ID code assigned, reset now
			uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);

			// remember the previous stock room location and its stock room
			prevStockRoomLocationID = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null
					? uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID()
					: 0;
			if (prevStockRoomLocationID > 0) {
				prevStockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID",
						prevStockRoomLocationID);
			}
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);

			// reset billing status
			uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
			uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

			// update LeaseWeeks and Residual Value
			if (issueAsLeaseItem) {
				// On reissue, lease values are initialised only once; an item that already has
				// lease weeks keeps its lease state.
				if (uniqueItem.getLeaseWeeks() == null) {
					uniqueItem.setLeaseWeeks(0);
					uniqueItem.setReplacementPrice(replacementPrice);
					uniqueItem.setResidualValueAmount(replacementPrice);
					uniqueItem.setResidualValue(100.0); // 100%
				}
			} else {
				uniqueItem.setResidualValue(0.0);
			}
			// update unique item pool. Set distributionPointID
			((UniqueItemPool) uniqueItem).setDistributionPoint(dip);
			// PO
			if (pol != null && pol.getID() > 0 && !isDirectIssue) {
				uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(pol.getPurchasePrice());
				if (pol.getQuantityReceived() < pol.getQuantityOrdered()) {
					pol.setQuantityReceived(pol.getQuantityReceived() + 1);
					pdPurchaseOrderLine.store(pol);
				}
			}
			// valuation for FIFO
			UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();

			if (AppServer.getInstance().hasModule("FIFOVALUATION") && uniqueItem.getProduct().isRecordPassiveStock()
					&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {

				// The FIFO price is looked up only when no price came from the purchase order
				// line.
				if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

					try {
						pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, -1,
								uniqueItemFixedInfo.getIssuedByWorkOrder().getID(), uniqueItem.getProduct().getID(),
								uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(),
								new Date(System.currentTimeMillis()));
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}

			} else {

				if (uniqueItemFixedInfo.getPurchasePrice() <= 0) {

					try {
						pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, wol.getID(),
								new Date(System.currentTimeMillis()));
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}
			}

			// store pool item
			pdUniqueItem.store(uniqueItem);

			// INSERT TRANSACTION
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

			long transactionTypeID = 22; // inventory transaction type '22': issued item updated

			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
			// The scan keeps the stay from before this update. The item itself now holds the
			// in-stock stay.
			scan.setPrevStay(previousUniqueItemStay);
		}

		// put or not put missing-flag on issued item
		if (putMissingFlag) {
			// 11 selects the automatic flag used for a missing emblem. When no such flag is
			// configured, nothing is stored.
			Flag flagMissingEmblem = getAutomaticFlag(11);
			if (flagMissingEmblem != null) {
				UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, flagDate, flagRemark);
				// 'I' makes storeAll insert this flag. The other flags in the list are passed
				// along as they stand.
				uniqueItemFlag.setDbFlag('I'); // insert
				if (uniqueItem.getAllUniqueItemFlags() == null)
					uniqueItem.setAllUniqueItemFlags(new ArrayList());
				uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
			}
		}

		// CREATE SCAN RECORD
		pdScan.create(scan);
		// link the web service transaction to the scan
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

		// create issue history
		IssueHistory issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), todayDate,
				requestedQualityGradeID, uniqueItem.getRelatedCustomer() == null);

		// For PO receipts the issue history takes the PO's stock room. The direct issue branch
		// below may overwrite it.
		if (calledFromReceiveItemsFromPO && pol != null) {
			issueHistory.setStockRoom(pol.getPurchaseOrderHeader().getStockRoom());
		}

		// STORE ISSUE HISTORY
		issueHistory.setDistributionPoint(dip);
		issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
		if (issueHistory.getCustomer() != null) {
			// billing business unit
			issueHistory.setInvoicedBusinessUnit( //
					pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), //
							issueHistory.getProduct().getID(), true, false));
		}

		// For a direct issue, the work order's processing stock room overrides any earlier stock
		// room. Without one, the stock room is cleared.
		if (isDirectIssue && workOrderID != -1) {
			// stock room of the work order
			long stockroomID = pdWorkOrder.getProcessingStockroom(workOrderID);
			if (stockroomID > 0)
				issueHistory.setStockRoom(new StockRoom(stockroomID));
			else
				issueHistory.setStockRoom(null);
		}
		if (isDirectIssue) {
			issueHistory.setOriginalGrade(uniqueItem.getUniqueItemFixedInfo() != null
					? uniqueItem.getUniqueItemFixedInfo().getQualityGrade()
					: null);
			issueHistory.setStockRoomLocation(null);
			// A direct issue counts as taken from non-unique stock only when no existing item ID
			// was given.
			issueHistory.setFromNonUniqueStock(uniqueItemID == -1);
		} else if (uniqueItemID != -1) {

			// stock reservation in the previous stock room
			srg = null;
			try {
				// A failed reservation lookup is only logged, and the issue goes on.
				srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(prevStockRoomID,
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItem.isCustomerOwned(), isCustomerRelated ? customerID : -1,
						uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae,
						(new StringBuilder()).append("ERR-issueNonPoolUniqueItem-srg:").append(sae.getMessage()).toString());
			}
			// This value is overwritten with null two lines below, so issue history never keeps
			// the reservation's stock definition.
			issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
			issueHistory.setOriginalGrade(prevQualityGradeID > 0 ? new QualityGrade(prevQualityGradeID) : null);
			issueHistory.setOriginalStockDefPerItem(null);
			issueHistory.setStockRoomLocation(
					prevStockRoomLocationID > 0 ? new StockRoomLocation(prevStockRoomLocationID) : null);
			issueHistory.setFromNonUniqueStock(false);
		}
		pdIssueHistory.create(issueHistory);

		// update emblems of the unique item
		updateUIEmblems(emblemTemplateLines, uniqueItem, new Product(productID), issueHistory,
				customerID == -1 ? null : new Customer(customerID), null, null, new ReasonCode(reasonCodeID),
				issueHistory.getIssueStatus(), qtyToIssue, 1, wol.getID());

		// garment sales history only for items that will be sold
		if (chargeable) {
			// A chargeable issue without a distribution point falls back to the customer's first
			// one. This needs uniqueItem.getCustomer() to be non-null.
			if (dip == null) {
				dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uniqueItem.getCustomer().getID());
			}
			// Status 1 marks a sale of an item that was customer owned before this issue; 0 marks
			// any other sale.
			int status = 0;
			if (saveCoGUnique)
				status = 1;
			createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(),
					dip != null ? dip.getDepartment() : null, dip, null, uniqueItem.getProduct(),
					uniqueItem.getSizeDefinition(), new QualityGrade(requestedQualityGradeID),
					customerID != -1, 1, 0.0, calledFromReceiveItemsFromPO ? pol.getPurchaseOrderHeader().getStockRoom()
							: isDirectIssue ? issueHistory.getStockRoom() : null,
					wol, status, new ReasonCode(reasonCodeID));
		}

		// fabric charges
		stockRoomService.createUniqueItemFabricCharges(fabricChargeIDs, uniqueItem.getID());

		// The caller reads the item at index 0 and, when present, the print queue record at index
		// 1.
		ArrayList uniqueItemAndPo = new ArrayList();
		uniqueItemAndPo.add(uniqueItem);

		// add the code label to the print queue
		if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
			IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1,
					codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
			uniqueItemAndPo.add(printQueue);
		}

		// A garment dispenser transaction is created only for a real customer with a dispenser
		// mapping for this product, size and grade. If the customer has no dispenser code, a log
		// entry is written and nothing is created.
		if (customerID > 0) {
			// ================================================
			// *** GARMENT DISPENSER mechanism ***
			// check if customer has relation to GD Transaction (via product, size and grade)
			// if so, check if customer has a garment dispenser
			// if so then create new transaction
			// ================================================
			gdt = pdGDTransaction.loadCodesForGDTransaction(customerID, productID, sizeDefID, issuedQualityGradeID);
			if (gdt != null) {
				// check garment dispenser record customer
				String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, true);
				if (gdCode == null) {
					ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
					ExceptionHandlerServer.addToLog(
							res.getString("msgNoGarmentDispenser") + " " + gdt.getCustomer().getNumber());
				} else {
					// create new GDTransaction record
					GDTransaction gdTransaction = contractService.createGDTransaction(20, //
							new Customer(customerID), //
							gdt.getProductCode(), //
							gdt.getSizeCode(), //
							null, //
							null //
					);
					gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
					gdTransaction.setGarmentDispenserCode(gdCode);
					gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
					gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
					gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
					gdTransaction.setGradeCode(gdt.getGradeCode());
					gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
					gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
					pdGDTransaction.create(gdTransaction);
				}
			}
		}

		return uniqueItemAndPo;
	}

}
