package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service()
public class GarmentService extends GenericService
{

	
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDProductConversionSize pdProductConversionSize;
	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductConversion pdProductConversion;
	private IPDProductConvWrInventory pdProductConvWrInventory;
	private IPDProductConversionCPL pdProductConversionCPL;
	private IPDFlag pdFlag;
	

	private void updatePurchaseOrdersHeaderStatus(ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
	{
		long statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
		Status status = new Status(statusID);
		if (proxyPL != null)
		{
			// The progress bar gets one unit per order, including orders that a resend skips.
			proxyPL.setNoOfSubunitsBar(purchaseorders.size());
		}
		for (Iterator<PurchaseOrderHeader> iterator = purchaseorders.iterator(); iterator.hasNext();)
		{
			PurchaseOrderHeader po = iterator.next();
			if (isResend)
			{
				// On resend, only orders with status "10" that were never exported are sent again.
				// "Never exported" means the export date is null or still the max date.
				if (!po.getStatus().getCode().equals("10"))
					continue;
				if ((po.getExportDate() != null) && ABSUtil.compareSQLDates(po.getExportDate(), ABSUtil.getABSMaxDate()) != 0)
					continue;
			}
			if (proxyPL != null)
				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
			po.setStatus(status);
			po.setExportDate(new java.sql.Date(System.currentTimeMillis()));
			po.setExportUser_id(getSession().getSysUserProfile().getID());
			try
			{
				pdPurchaseOrderHeader.storeInfo(po);
			} catch (Exception e)
			{
				if (proxyPL != null)
				{
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
				}
				// A failure on one order is logged and reported to the listener, and the loop goes
				// on with the next order.
				ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
			}
		}
	}

	/**
	 * Exports the purchase order to the Kardex Shuttle.
	 * 
	 * @param po the purchase order to export
	 */
	public void exportKardexShuttle(PurchaseOrderHeader po) throws ServerArchipelException
	{
		Main.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
	}

	public void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		try
		{
			QualityGrade qualityGradeNew = new QualityGrade();
			// The plant company is captured before the reload at 126 because the load overwrites
			// the header's fields. It is put back at 169.
			PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
			pdPurchaseOrderHeader.load(purchaseOrderHeader);
			// The header was reloaded just above, so this checks the stored state. A real approval
			// date (not the max date) together with an approval user above 0 means someone already
			// approved it, and the exception reports who and when.
			if (ABSUtil.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSUtil.getABSMaxDate().getTime())) != 0
					&& purchaseOrderHeader.getApprovalUser_id() > 0)
			{
				POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
				throw new RecordChangedException(poUpdateInfo);
			}
			if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
			{
				qualityGradeNew = getQualityGradeForNewGarment();
			}
			int useAutomProcIntPO = 0;
			try
			{
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			} catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
			pdBusinessUnit.load(poBu);
			String buCode = poBu.getCode();
			try
			{
				// Each business unit code has its own number sequence, named SEQ_PURCHASEORDER_
				// plus that code. If fetching the number fails, the error is handled and approval
				// continues.
				purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal("SEQ_PURCHASEORDER_" + buCode));
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}

			long statusID = -1;
			// Only setting AUTOMPROCINTPO = 1 combined with purchase order type 1 moves the order
			// straight to status "20" and stamps the export date and user. If the setting cannot
			// be read it stays 0, and the order gets status "10".
			if ((useAutomProcIntPO == 1) && (purchaseOrderHeader.getPurchaseorderType() == 1))
			{
				statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
				purchaseOrderHeader.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
			} else
			{
				statusID = AppServer.getInstance().getStatusID("PO", "10", getSession().getLocale());
			}
			purchaseOrderHeader.setStatus(new Status(statusID));
			purchaseOrderHeader.setApprovalDate(new java.sql.Date(System.currentTimeMillis()));
			purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
			purchaseOrderHeader.setPlantCompany(plantCompany);
			// The creation business unit falls back to the order's business unit when it is
			// missing or its ID is 0 or below.
			if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0))
				purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
			pdPurchaseOrderHeader.store(purchaseOrderHeader);
			// An order without lines is stored as approved but returns here without replenishment
			// processing.
			if (purchaseOrderHeader.getAllPurchaseOrderLines() != null)
			{
				for (Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator(); it.hasNext();)
				{
					PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) it.next();

					if (purchaseOrderLine.getProduct().isRecordPassiveStock())
					{
						long customerID = -1;
						boolean customerOwned = false;
						// Stock is marked customer-owned only when the order has a customer;
						// otherwise the customer ID stays -1.
						if (purchaseOrderHeader.getCustomer() != null)
						{
							customerID = purchaseOrderHeader.getCustomer().getID();
							customerOwned = true;
						}

						long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(purchaseOrderHeader.getStockRoom().getID(), purchaseOrderLine.getProduct().getID(),
								purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());

						long stockReservationPerGradeID = 0;
						try
						{
							long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
							// Supplier type 0 books stock under the new-garment quality grade
							// instead of the line's own grade. The same rule is applied again at
							// 209, so the lookup and the stored record agree.
							if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
								qualityGradeID = qualityGradeNew.getID();

							stockReservationPerGradeID = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE", "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID", Long
									.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID", Long.valueOf(qualityGradeID));

						} catch (ExhaustedResultSetException e)
						{
							// If no reservation row exists for this item and grade, the ID stays
							// 0. Line 214 then starts from zeroed reserved quantities, and line
							// 234 creates the row instead of storing it.
							stockReservationPerGradeID = 0;
						}
						StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);

						stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
						if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
							stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
						else
							stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));

						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.loadInfo(stockReservationPerGrade);
						else
						{
							stockReservationPerGrade.setQtyUniqueReserved(0);
							stockReservationPerGrade.setQtyNonUniqueReserved(0);
							stockReservationPerGrade.setQtyUniqueWithModifReserved(0);
							stockReservationPerGrade.setQtyNonUnique(0);

						}

						// Ordered quantities accumulate on the reservation. For example, 5 already
						// ordered plus a line of 3 gives 8. Unique and non-unique items are
						// counted in separate fields.
						if (purchaseOrderLine.isUniqueitem())
						{
							stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						} else
						{
							stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						}
						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.store(stockReservationPerGrade);
						else
							pdStockReservationPerGrade.create(stockReservationPerGrade);
					}

					// This runs for every line, whether or not the product records passive stock.
					pdWorkOrder.updateForPurchaseOrderApproval(purchaseOrderLine.getID());
				}
			}else{
				return;
			}
			// Replenishment processing runs only when the ADVANCEDPURCHASING module is present.
			if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
				processReplenishmentWO(purchaseOrderHeader);
		} catch (ServerArchipelException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	private void processReplenishmentWO(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		// this method is called only if the module ADVANCEDPURCHASING is on

		// puts the generated difference of the purchase order quantity on
		// the replenishment
		PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
		purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(purchaseOrderHeader.getID());
		// moves the replenishment work order lines to the ship-to stockroom
		// of the purchase order
		if (purchaseOrderHeader.getShipTo() == 1 && purchaseOrderHeader.getShipToStockroom() != null)
		{
			List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(purchaseOrderHeader.getID());
			WorkOrderReplenismentProcessing workorderReplenismentProcessing = Main.getBean(WorkOrderReplenismentProcessing.class);
			workorderReplenismentProcessing.moveReplenishmentToPOShipToStockroom(purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
		}

	}

	public void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException
	{
		try
		{
			// The confirm date is kept before approvePurchaseOrder, which reloads the header from
			// storage. It is restored at 286 so confirmPurchaseOrder sees the caller's value.
			Date confirmationDate = purchaseOrderHeader.getConfirmDate();
			approvePurchaseOrder(purchaseOrderHeader);

			ArrayList poList = new ArrayList();
			poList.add(purchaseOrderHeader);
			sendPurchaseOrdersByFile(null, poList, false, null);

			/*
			 * The export to KARDEX is done only if the module KARDEXSHUTTLE is on
			 */
			purchaseOrderHeader.setConfirmDate(confirmationDate);
			try
			{
				if (hasModuleKARDEXSHUTTLE())
				{
					exportKardexShuttle(purchaseOrderHeader);
				}
			} catch (Exception e)
			{
				// A failed Kardex export is only logged, so the order is still confirmed at 297.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			confirmPurchaseOrder(purchaseOrderHeader);
			
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean hasModuleKARDEXSHUTTLE()
	{
		boolean hasKARDEXSHUTTLE = false;
		try
		{
			// Check if the module is set on
			hasKARDEXSHUTTLE = AppServer.getInstance().hasModule("KARDEXSHUTTLE");
		} catch (Exception e)
		{
			// Any failure while checking the module counts as the module being off.
			hasKARDEXSHUTTLE = false;
		}
		return hasKARDEXSHUTTLE;
	}

	private boolean hasModuleAdvancedPurchasing()
	{
		boolean hasModuleAdvancedPurchasing = false;
		try
		{
			hasModuleAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception e)
		{
			// Any failure while checking the module counts as the module being off.
			hasModuleAdvancedPurchasing = false;
		}
		return hasModuleAdvancedPurchasing;
	}

	/**
	 * Return codes: 3 means outstanding work orders block the delete. 1 means wearer inventory
	 * changes exist. 2 means deleted and committed. Other non-zero codes come from
	 * checksForPhaseInProductsThatAreNotGarments. 0 means nothing blocked, without a commit here.
	 */
	public int deleteProductConversion(long productConversionId) throws ServerArchipelException
	{
		ProductConversion pc = new ProductConversion(productConversionId);
		pdProductConversion.loadInfo(pc);
		// A conversion with status 0 is removed directly and returns 0.
		if (pc.getStatus() == 0)
		{
			pdProductConversion.remove(productConversionId);
		}
		if (pc.getStatus() == 1)
		{
			// Case 1: product category 0
			if (pc.getProductCategory() == 0)
			{
				// Check if there are any outstanding work orders for the
				// phase-in product
				boolean hasOutstandingWorkOrders = pdProductConvWrInventory.hasOutstandingWorkOrdersForPhaseInProduct(pc);

				// case 1 q1: if yes -> delete impossible
				if (hasOutstandingWorkOrders)
					return 3;
				// case 1 q2: if there are wearer inventory changes for the
				// phase-in products -> delete impossible
				boolean hasWiInCirc = pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(productConversionId);
				if (hasWiInCirc)
				{
					return 1;
				}

				boolean allPowiProcessed = false;
				// case 1 q3: remove the phase-in wearer inventories
				ArrayList<Long> wearerInventoryds = pdProductConvWrInventory.getAllPhaseInWearerInventoriesForProductConversion(productConversionId);
				// When the lookup gives null, the conversion is still removed but not committed
				// here, and the method returns 0.
				if (wearerInventoryds != null)
				{
					for (Long id : wearerInventoryds)
					{
						pdWearerInventory.remove(id.longValue());
					}
					allPowiProcessed = true;
				}

				// case 1 q4: delete product conversion
				pdProductConversion.remove(productConversionId);

				if (allPowiProcessed)
				{
					Transaction.commit();
					return 2;
				}
			}
			// Case 2: products that are not garments
			else
			{
				int deleteStatus = checksForPhaseInProductsThatAreNotGarments(productConversionId);
				if (deleteStatus != 0)
					return deleteStatus;

				boolean allSDLProcessed = false;
				Date currentDate = new Date(System.currentTimeMillis());
				// deactivate the phase-in standard delivery lines
				ArrayList<Long> standardDeliveryLineIds = pdProductConversionCPL.getAllPhaseInPLDPsForProductConversion(productConversionId);
				// Phase-in standard delivery lines are deactivated by setting DATEINACTIVE to
				// today rather than being deleted.
				if (standardDeliveryLineIds != null)
				{
					String tableName = "STANDARDDELIVERYLINE";
					String columnName = "DATEINACTIVE";
					for (Long id : standardDeliveryLineIds)
					{
						pdStandardDeliveryLine.updateColumn(tableName, columnName, id.longValue(), currentDate);
					}
					allSDLProcessed = true;
				}

				// case 2 q4: delete product conversion
				pdProductConversion.remove(productConversionId);

				// case 2 q5: check if all sdl was processed
				if (allSDLProcessed)
				{
					Transaction.commit();
					return 2;
				}
			}
		}

		return 0;
	}

	public void createWIConversion(WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE,
			ArrayList newWearerInventories) throws ServerArchipelException
	{

		try
		{
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), newCustomerID, wi.getProduct().getID(), wi.getSizeDefinition()
					.getID(), wi.getFinishingMethod().getID());

			ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), pc_to.getID());
			// The converted inventory starts as a copy of the source, with all quantities reset to
			// 0 and active from today.
			WearerInventory wiConv = (WearerInventory) wi.makeCopy();
			wiConv.setProduct(pc_to.getDestinationProduct());
			wiConv.setWearerEmployment(newWE);
			wiConv.setSizeDefinition(destSize);
			wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
			wiConv.setMaxInventory(0);
			wiConv.setMaxFreeOfCharge(0);
			wiConv.setCircInventory(0);
			wiConv.setFreeOfChargerQty(0);
			wiConv.setChangesPerWeek(0);
			wiConv.setReturnedQty(0);
			wiConv.setDateActive(new Date(System.currentTimeMillis()));
			// The caller's emblem template takes precedence, and the conversion's destination
			// template is used only when none is passed.
			wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());

			long idWICOnv = -1;
			try
			{
				wiConv.setID(pdWearerInventory.create(wiConv));
			} catch (Exception e)
			{
				// On a duplicate, the existing inventory's ID for this employment, product and
				// size goes into idWICOnv. wiConv keeps its own ID and is still added to the
				// result list.
				if (e instanceof UniqueConstrainedException)
				{
					idWICOnv = pdWearerInventory.getWearerInventoryID(newWE.getID(), pc_to.getDestinationProduct().getID(), destSize.getID());

				}
			}
			newWearerInventories.add(wiConv);

			ProductConversionSize newPcs = null;
			if (pc_to != null)
			{
				ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(pc_to.getID(), wi.getSizeDefinition().getID());
				// The size mapping is attached only when its destination size equals the source
				// inventory's size; otherwise the phase-out record gets null.
				if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID())
					newPcs = pcs;
			}
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
			phaseOutWearerInventory.setProductConversionSize(newPcs);
			try
			{
				pdPhaseOutWearerInventory.create(phaseOutWearerInventory);
			} catch (Exception e)
			{
				// If a phase-out record already exists for this wearer inventory, it is reloaded
				// and relinked to the new inventory and size mapping instead of being created.
				if (e instanceof UniqueConstrainedException)
				{
					pdPhaseOutWearerInventory.load(phaseOutWearerInventory);
					phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
					phaseOutWearerInventory.setProductConversionSize(newPcs);
					pdPhaseOutWearerInventory.store(phaseOutWearerInventory);

				}
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
	}

	public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException
	{
		return pdFlag.getFlagForAutomaticFlagID(autoFlagID);
	}
	
	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesWeight(woID);
	}
	
	public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderTransportCosts(woID, plantID);
	}
	
	public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date date) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(woID, weight, date);
	}
	
	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesTotalAmount(woID);
	}
	
	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesTotalDiscount(woID);
	}
	
	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(woID);
	}
	
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException
	{
		return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(woID, plantID);
	}
	
}
