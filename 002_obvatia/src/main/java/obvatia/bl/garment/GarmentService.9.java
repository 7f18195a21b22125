package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDBackOrderPurchaseOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDMUAWearerProfile;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
    
    private IPDWearer                          pdWearer;
    private IPDWearerEmployment                pdWearerEmployment;
    private IPDWearerInventory                 pdWearerInventory;
    private IPDWorkOrderLine                   pdWorkOrderLine;
    private IPDBackOrderWOL                    pdBackOrderWOL;
    private IPDMUAWearerProfile                pdMUAWearerProfile;
    private IPDWearerEmpPrice                  pdWearerEmpPrice;
    private IPDWearerInvPrice                  pdWearerInvPrice;
    private IPDBackOrderPurchaseOrderWOL       pdBackOrderPurchaseOrderWOL;

	/**
	 * Returns the approval lines from the data layer with pickable quantities filled in per line;
	 * the loop makes two stock queries per line.
	 */
	public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty)
    	throws ServerArchipelException {
		// 0 means no preferred stockroom; the condition value must be a Long or the cast throws.
		long preferredStockroom = 0;
		SelectionCriteria.ConditionObject co = conditions.getConditionForField("processingstockroom_id"); 
		if (co != null) {
			preferredStockroom = (Long)co.value;
		}
		
		List<DTOWorkOrderLineApproval> collectionForApproval = pdWorkOrderLine.getCollectionForApproval(conditions, loadAvailableQty);
		
		for (DTOWorkOrderLineApproval wo : collectionForApproval) {
			// -1 marks "no customer" for the stock query; it stays -1 when the line has no
			// customer id above 0.
			long customerID = -1;
			long relatedCustomerID = -1;
			if (wo.getCustomerId() > 0){
				customerID = wo.getCustomerId();
				Customer cust = new Customer(wo.getCustomerId());
				cust.setCommonCustomer(new Customer(wo.getCommonCustomerId()));
				cust.setOtherCustomer(new Customer(wo.getOtherCustomerId()));
				
				relatedCustomerID = customerService.getWOCustomerRelatedID(cust, wo.getProductID(), wo.getSizeID(), wo.getProductFinishingMethodId());
			}
			
			// A related customer only counts when the lookup returned a positive id.
			boolean custRelated = (relatedCustomerID > 0);
			boolean customerOwned = wo.getCustomerOwned().equals("Y");
			boolean woForWearers = wo.getWearerEmploymentLinkId() > 0;
			boolean onlyNonUnique = !wo.isWolCodeUniquely(); // if the code has been used on this wol, then we must get also unique
			try {
				boolean includeModifications = true;
				long qtyPickableTotal = stockRoomService.getQuantityPickableForWOL(wo.getWolID(),  customerID, customerOwned, wo.getProductID(), wo.getSizeID(),
						wo.getQualityGradePriority(),
						onlyNonUnique,
						includeModifications,
						relatedCustomerID,
						custRelated,
						preferredStockroom,
						wo.getOrigin(),
						woForWearers);
				
				// Same query as above with modifications excluded; only this flag differs, so the
				// two results can be subtracted.
				long qtyPickableNoModifications = stockRoomService.getQuantityPickableForWOL(wo.getWolID(),  customerID, customerOwned, wo.getProductID(), wo.getSizeID(),
						wo.getQualityGradePriority(),
						onlyNonUnique,
						!includeModifications,
						relatedCustomerID,
						custRelated,
						preferredStockroom,
						wo.getOrigin(),
						woForWearers);
	
				// A negative total is shown as 0, and the long is narrowed to int for the DTO.
				wo.setPickableQty((int)(qtyPickableTotal > 0 ? qtyPickableTotal : 0));
				// Difference between the two pickable quantities, e.g. 12 with modifications and 9
				// without gives 3 pickable only through modifications. Not clamped, so it can be
				// negative when the total is below the plain count.
				wo.setPickableQtyWithModifications((int)(qtyPickableTotal - qtyPickableNoModifications));
			}catch( ServerArchipelException e ) {
				ExceptionHandlerServer.handle(e);
			} 
		}
		return collectionForApproval;
	}

	public void updateWearerLite(Wearer wearer)
	throws ServerArchipelException {
		pdWearer.storeInfo(wearer);
	}

	public void updateWearerProfile(MUAWearerProfile wearerProfile)
	throws ServerArchipelException {
		pdMUAWearerProfile.storeInfo(wearerProfile);
	}

	/**
	 * Applies each default price to every wearer employment of the function for this customer.
	 * Rows with the same start date are overwritten and others are created. A null list returns at
	 * once with nothing changed.
	 */
	public void updateWearerFunctionPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, ArrayList<DefaultWearerPrice> al) throws ServerArchipelException {
		SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdf.format( Calendar.getInstance().getTime() );
		if (al == null)
			return; // no rows changed
		try {
			ArrayList<WearerEmployment> alWearerEmployments = pdWearerEmployment.getWearerEmploymentsForWearerFunction(wearerFunctionId, customerId);
			for (WearerEmployment we : alWearerEmployments) {
				Wearer wearer = we.getWearer();
				pdWearer.loadInfo(wearer);
				
				proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + ' ' + wearer.getWearerNumber() + ' ' + wearer.getFullName());
				for (DefaultWearerPrice dwp : al) {
					// One price per employment and start date: an existing row is updated in place
					// instead of adding a duplicate.
					WearerEmpPrice wearerempprice = pdWearerEmpPrice.getWearerEmpPrice(we.getID(), dwp.getStartDate());
					if (wearerempprice != null) { // then is modified at same date
						proxyPL.setMessage( getResourceBundle().getString("lmsgUpdatePrice") + ' ' + wearerempprice.getPrice() + ' ' + getResourceBundle().getString("lmsgWith") + ' ' + dwp.getPrice());
						wearerempprice.setPrice( dwp.getPrice() );
						pdWearerEmpPrice.store(wearerempprice);
					} else {
						proxyPL.setMessage( getResourceBundle().getString("lmsgCreateWePrice") + ' ' + dwp.getPrice());
						wearerempprice = new WearerEmpPrice();
						wearerempprice.setWearerEmployment(we);
						wearerempprice.setStartDate(dwp.getStartDate());
						wearerempprice.setPrice(dwp.getPrice());
						pdWearerEmpPrice.create(wearerempprice);
					}
				}
			}	
		}catch( ProcessCancelledException pce ) {
			Transaction.rollback();
		} catch (Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage( getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Same upsert as for function prices, applied to each matching wearer inventory for this
	 * customer, function, product and fm id. A null list does nothing.
	 */
	public void updateStandardInventoryPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, long productId, long fmId, ArrayList<DefaultWearerInvPrice> al) throws ServerArchipelException {
		SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdf.format( Calendar.getInstance().getTime() );
		if (al == null)
			return; // no rows changed
		try {
			ArrayList<WearerInventory> alWearerInventories = pdWearerInventory.getWearerInventoriesForPriceUpdate(customerId, wearerFunctionId, productId, fmId);
			for (WearerInventory wi : alWearerInventories) {
				Wearer wearer = wi.getWearerEmployment().getWearer();
				pdWearer.loadInfo(wearer);
				
				proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + ' ' + wearer.getWearerNumber() + ' ' + wearer.getFullName());
				for (DefaultWearerInvPrice dwip : al) {
					// Matched on inventory and start date, so a second price on the same date
					// replaces the first.
					WearerInvPrice wearerinvprice = pdWearerInvPrice.getWearerInvPrice(wi.getID(), dwip.getStartDate());
					if (wearerinvprice != null) { // then is modified at same date
						proxyPL.setMessage( getResourceBundle().getString("lmsgUpdatePrice") + ' ' + wearerinvprice.getPrice() + ' ' + getResourceBundle().getString("lmsgWith") + ' ' + dwip.getPrice());
						wearerinvprice.setPrice( dwip.getPrice() );
						pdWearerInvPrice.store(wearerinvprice);
					} else {
						proxyPL.setMessage( getResourceBundle().getString("lmsgCreateWePrice") + ' ' + dwip.getPrice());
						wearerinvprice = new WearerInvPrice();
						wearerinvprice.setWearerInventory(wi);
						wearerinvprice.setStartDate(dwip.getStartDate());
						wearerinvprice.setPrice(dwip.getPrice());
						pdWearerInvPrice.create(wearerinvprice);
					}
				}
			}	
		}catch( ProcessCancelledException pce ) {
			Transaction.rollback();
		} catch (Exception e) {
			Transaction.rollback();
			proxyPL.setErrorMessage( getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Loads every line of each work order into that order and returns the orders that have at
	 * least one line failing the recalculation check.
	 */
	public ArrayList<WorkOrder> getInvalidWoForRecalculation(ArrayList<WorkOrder> woList) throws ServerArchipelException
	{
		ArrayList<WorkOrder> invalidWo = new ArrayList<WorkOrder>();
		for(WorkOrder workOrder:woList){
			workOrder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrder.getID()));
			if(!validateWOForRecalc(workOrder.getAllWorkOrderLines()))
				invalidWo.add(workOrder);
		}

		return invalidWo;
	}

	private  boolean validateWOForRecalc(ArrayList<WorkOrderLine> allWorkOrderLines) throws ServerArchipelException
	{
		// Stops at the first failing line; an order with no lines is valid.
		for(WorkOrderLine workOrderLine:allWorkOrderLines){
			if(!validateWOLForRecalc(workOrderLine.getID()))
				return false;
		}
		return true;
	}

	
	/**
	 * A line is valid when it has no back order, or when its back order is neither on a purchase
	 * order line nor linked to a purchase requisition.
	 */
	private boolean validateWOLForRecalc(long workorderLineID) throws ServerArchipelException
	{
		BackOrderWOL bol = pdBackOrderWOL.getBackOrderWOL(workorderLineID);
		if(bol == null)
		{
			return true;
		}

		boolean exists1 = pdBackOrderPurchaseOrderWOL.existsBackOrderPurchaseOrderWOLForWorkOrderLine(workorderLineID);
		boolean exists2 = pdBackOrderWOL.isBOWOLLinkedToPurchaseRequisition(bol.getID());

		if ((!exists1) && (!exists2)) {
			return true;
		}

		return false;
	}

}
