package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDPOHeaderConfirmation;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDDepartment pdDepartment;
	private IPDPOLineConfirmation pdPOLineConfirmation;
	private IPDPOHeaderConfirmation pdPOHeaderConfirmation;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDWearerInventory pdWearerInventory;
	private IPDWearer pdWearer;
	
	/**
	 * Approves one work order 
	 * 
	 * @return true if the work order was approved
	 * @throws ServerArchipelException
	 */
	private boolean approveOneWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrder wo, long deliverFrom, int startRentFrom, ReasonCode reasonCode, boolean salesPriceDefined, double discount,
			boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status, ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO,
			IPricesPDHelper pdPrices, boolean hasExtendedCustomerService)
	throws ServerArchipelException {
		
		boolean woApproved = true;
		boolean hasADVANCEDPURCHASING = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		
			try {
				// Read before locking and loading, because loadInfo overwrites it with the stored
				// value; it is written back below when there is no extended customer service.
				Date expectedCompleteDate = wo.getExpectedCompleteDate(); // remember expected complete date which is overwritten by loading the work order
				pdWorkOrder.lockAndGetUpdateInfo(wo);
				pdWorkOrder.loadInfo(wo);
				
				// only work orders with status 5 can be approved
				if (wo.getStatus().getID()!= AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale())) {
					
					proxyPL.setErrorMessage(wo.getWorkOrderNumber()+" "+getResourceBundle().getString("msgAlreadyApproved"));
					proxyPL.incrementBar();
					return false;
				}
				
				// deliverFrom 8 closes the order directly: it is stored as 2 with today as
				// completion date, and the rent, price and reason code settings are not applied.
				if (deliverFrom==8) {
					wo.setDeliverFrom(2);// order is moved to completed without changing the inventory
					wo.setCompletionDate(new Date(System.currentTimeMillis()));
				} else {
					wo.setDeliverFrom(deliverFrom);
					wo.setStartRentFrom(startRentFrom);
					wo.setStartRentDate(startRentDate);
					wo.setSalesPriceDefined(salesPriceDefined);
					if (!skipReasonCode && reasonCode!=null)
						wo.setReasonCode(reasonCode);
				}
				wo.setStatus(status);
				wo.setApprovalUser(getSession().getSysUserProfile());
				wo.setApprovalTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				// if the customer does not have extended customer service the expected complete date on the work order
				// may have been changed from the expected complete date
				// it was set at creation time
				// This change does not apply to the extended customer service
				if (!hasExtendedCustomerService && expectedCompleteDate!=null)
					wo.setExpectedCompleteDate(expectedCompleteDate);
				pdWorkOrder.store(wo);
				
				/* load all work order lines, if a work order must be delivered from purchase
				 * also load the grade to make a reservation on grade level if the work order
				 * is managed per grade
				 */
				if (generatePO) 
					wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), true, true, false, false, true));
				else
					wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), false, false, false, false, true));	
				
				if (deliverFrom!=8 && startRentDate!=null) {
					int determineStartRent = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");
					wo.getAllWorkOrderLines().stream().forEach(wol -> {
						// Only settings 1 and 2 fill the start rent date, and only on lines that
						// have none of their own.
						if ((determineStartRent==1||determineStartRent==2) && wol.getStartRentDate()==null)
							wol.setStartRentDate(startRentDate);
					});	
				}
				
				
				// Origin 8 orders first release the backorder allocations softly reserved for
				// them.
				if (hasADVANCEDPURCHASING && wo.getOrigin() == 8) {
					//delete allocations for backorders
					BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
					backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(wo.getID());
				}
				if (wo.getAllWorkOrderLines()!=null) {
					// productlistpercustomer is used to calculate the sales price
					ProductListPerCustomer plpc = null;
					/// the price list as it is defined for a certain bu, country and so
					GenericPrice gPrice = null;
					ArrayList sPriceLists = null;						
						
					/*
					 * work order - price, needed date and discount is the same for all lines
					*/							
					if (deliverFrom!=8&&salesPriceDefined) {
						plpc = new ProductListPerCustomer();
						sPriceLists = pdPrices.getAllActivePriceLists(wo.getCustomer(), 4, wo.getNeededDate(), true);									
						
						if (sPriceLists!=null) {
							plpc.setBillingMethod(4);
							plpc.setCustomerID(wo.getCustomer().getID());
						}								
					}
					
					//gegevens voor extended customer service					
					long stockRoomID=-1, customerID=-1, wearerID=-1, businessUnitID=-1;
					long departmentID = -1;
					long lminimumFutureDate = -999;
					int customerType = 0;
					
					boolean woChanged = false;
					
					if (hasExtendedCustomerService) {
						stockRoomID = wo.getProcessingStockRoom().getID();
						customerID = wo.getCustomer()!=null?wo.getCustomer().getID():-1;
						
						if (wo.getWearerEmployment() != null) {
							Wearer wearer = pdWearer.getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID());
							if (wearer!=null)
								wearerID= wearer.getID();
						}
						
						businessUnitID = wo.getBusinessUnit().getID();
						if (wo.getDistributionPoint()!=null) {
							Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(customerID, wo.getDistributionPoint().getID(), false);
							if (department!=null)
								departmentID = department.getID();
						} else if (wo.getWearerEmployment()!=null) {
							departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wo.getWearerEmployment().getID());
						}							
						lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
						
						//for the moment, for backorder the delivery date needs to be calculated per line
						customerType=wo.getOrigin()==8?1:0;
					} 
					
					for (WorkOrderLine wol: wo.getAllWorkOrderLines()) {
						if (deliverFrom==2) {
							try {
								// any warning on empty stock is already given
								reserve.makeWorkOrderLineReservation(wol, wo);
							} catch (OutOfServiceException ex) {															
								proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder1")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
								woApproved=false;
								// The line is left without approval status; the order as a whole
								// is reported as not approved.
								continue;
							}
						}
						// if workorderline is not reserved -> skip to the next workorderline
						if (woApproved) {
							if (!skipReasonCode && reasonCode!=null)
								wol.setReasonCode(reasonCode);
							if (deliverFrom==8) {
								// lines are hereby also complete
								wol.setQuantityFilled(wol.getQuantityOrdered()-wol.getQuantityCancelled());
								wol.setCompletionDate(wo.getCompletionDate());
							}
							// plpc and sPriceLists were built above under the same condition, so
							// they are set here. If no active price lists were found, findPrice
							// gets null lists and the existing sales price stays when no price is
							// returned; the discount is set regardless.
							if (deliverFrom!=8&&salesPriceDefined) {
										plpc.setProduct(wol.getProduct());
										plpc.setSizeDefinition(wol.getSizeDefinition());
										gPrice = pdPrices.findPrice(4, sPriceLists, plpc, wo.getNeededDate());									
				
										if (gPrice!=null)
											wol.setSalesPrice(gPrice.getPrice());
										wol.setDiscount(discount);
							}
							if (hasExtendedCustomerService) {
								long productID = wol.getProduct().getID();
								int prewash = wol.getPrewash();
								// service contracts and restlines are handled in their respective generatepickticket methodes
								// a fytting is also handled in its own way
								// only for autokits there is a aditional useless calculation for each and every element in the kit, but sufficient good
								int typeOfMerchandise = wo.getOrigin() == 6?1:wol.getProduct().getTypeOfMerchandise();
								
								long processingBusinessUnitID = -1;
								if (prewash==1) {
									// Prewash lines need a processing business unit; origin 9 uses
									// the order's own business unit, other origins look it up from
									// wearer inventory.
									processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID :
										pdWearerInventory.getProcessingBUForWI(productID, customerID);
								}
		
								ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
								DTOWorkOrderDelivery dto = null;
								try {
									dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, businessUnitID, 
											lminimumFutureDate, false , processingBusinessUnitID, prewash, departmentID, typeOfMerchandise, customerType);
									// A date calculation failure is handled per call and does not
									// stop the approval; the line keeps its previous dates.
									if (dto.getDefaultDeliveryDate()!=null)
										wol.setExpectedDate(dto.getDefaultDeliveryDate());
								} catch (ServerArchipelException ex) {
									ExceptionHandlerServer.handle(ex);
								}
								
								try {
									dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, 
										businessUnitID, lminimumFutureDate, prewash, processingBusinessUnitID);
									wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
								} catch (ServerArchipelException ex) {
									ExceptionHandlerServer.handle(ex);
								}
								
								// The order's expected complete date only moves later: a line date
								// replaces it when the line date is later, or when the order still
								// holds the max date placeholder. A line whose date is the max
								// date never changes the order.
								if ((ABSUtil.compareSQLDates(wol.getExpectedDate(), ABSUtil.getABSMaxDate()) != 0) && 
										(ABSUtil.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate())>0 ||
												ABSUtil.compareSQLDates(wo.getExpectedCompleteDate(), ABSUtil.getABSMaxDate()) == 0)) {
									wo.setExpectedCompleteDate(wol.getExpectedDate());
									woChanged=true;
								}
								// Same rule for the internal shipping date: the order keeps the
								// latest real line date, and a max date on the order counts as not
								// yet set.
								if ((ABSUtil.compareSQLDates(wol.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0) && 
										(ABSUtil.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate())>0 ||
												ABSUtil.compareSQLDates(wo.getInternalShippingDate(), ABSUtil.getABSMaxDate()) == 0)) {
									wo.setInternalShippingDate(wol.getInternalShippingDate());							
									woChanged=true;
								}
							}
							
							// line is approved
							wol.setApprovalStatus(1);
							// A failure to store one line is only logged, so the order can still
							// be reported as approved.
							try {
								pdWorkOrderLine.storeInfo(wol);
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex,"");
							}
						}
					}
					if (hasADVANCEDPURCHASING) {
						// deliver from stock when any line reservation has a quantity
						long dlvfrom = pdWorkOrderLineReservation.existWorkOrderlineReservationWithQty(wo.getID()) ? 2l : 1l;
						
						pdWorkOrder.updateWorkOrderDeliverFromToStock(wo.getID(), dlvfrom);
					}
					// The header is stored again only if a line pushed its expected complete or
					// internal shipping date later.
					if (woChanged)
						pdWorkOrder.storeInfo(wo);
				}
				// Only for deliver-from 1, backorders are allocated to the new lines.
				if (wo.getAllWorkOrderLines()!=null && deliverFrom == 1l && hasADVANCEDPURCHASING) {
					processBackOrdersForDirectPO(wo);
				}
				ArrayList<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
				if (emblems !=null && emblems.size()>0) {
					for	(WorkOrderLineEmblem embl : emblems) {
						try {
							reserve.makeWorkOrderLineEmblemReservation(embl);
						} catch (OutOfServiceException ex) {
							proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
							// Emblem reservation failures mark the order not approved but continue
							// with the remaining emblems.
							woApproved=false;
						}	
					}						
				}
			} catch (Exception ex) {
				proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder")+" "+wo.getWorkOrderNumber()+" "+ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex,"");				
			}										
			proxyPL.incrementBar();	
			
			// For origin 8 with automatic processing of internal purchase orders, the linked
			// purchase order is confirmed with the work order's confirmed delivery date.
			if (woApproved && wo.getOrigin()==8 && useAutomProcIntPO > 0) {
				PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
				pdPurchaseOrderHeader.load(po);
				po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
				confirmPurchaseOrder(po);
			}
		
		return woApproved;
	}
	
	/**
	 * 
	 * @param wo the work order
	 * @throws ServerArchipelException
	 */
	public void processBackOrdersForDirectPO(WorkOrder wo) throws ServerArchipelException {
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		Iterator it;
		WorkOrderLine wol;
		try{
			// The stock room priority setting is read per line; origins 8 and 9 always ignore it.
			for (it = wo.getAllWorkOrderLines().iterator(); it.hasNext();) {
				wol = (WorkOrderLine)it.next();
				boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
				if (wo.getOrigin()==8 || wo.getOrigin()==9)
					useStockRoomPriority=false;
				processBackOrdersForDirectPOPerWoLine(wo,reserve,wol, useStockRoomPriority);
			}								

		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}			
	}

	
	/**
	 * This method will pick up all possible backorders if possible and allocate them to a work order line
	 * Without further allocations there cannot be any auto allocates of incoming products
	 * @param wo
	 * @param reserve
	 * @param wol
	 * @throws ServerArchipelException
	 */
	public void processBackOrdersForDirectPOPerWoLine(WorkOrder wo, ReserveProductSizeGradeOnStock reserve,  WorkOrderLine wol,  boolean useStockRoomPriority) throws ServerArchipelException {
		

		long buID = -1;
		// Falls back to the session's business unit when the order has none.
		if(wo != null && wo.getBusinessUnit() != null)
			buID = wo.getBusinessUnit().getID();
		else
			buID = getSession().getCurrentBusinessUnit().getID();
		
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo,wol);
		StockRoom purchaseStockroom=reserve.getPurchaseStockroomForReservation(stockrooms,false,wo.getProcessingStockRoom()!=null?wo.getProcessingStockRoom().getID():-1,useStockRoomPriority,buID);
		
		StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), 
				wol.getProduct().getID(), 
				wol.getSizeDefinition().getID(), 
				false, 
				-1, 
				wol.getRequestedGrade().getID());
		
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		// The backorder quantity is ordered minus cancelled.
		backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(),wol.getRequestedGrade());
	}
	

	/**
	 * 
	 * @param po
	 * @throws ServerArchipelException
	 */
	public void confirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		boolean updateLines = false;
		// Status 20 moves to 25 only with a real confirm date; the max date means not confirmed.
		if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())
				&& ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0) { // if maxdate than not confirmed to be backward compat.
					
			long statusID=AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
			po.setStatus(new Status(statusID));
			po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
			updateLines=true;
		}			
		// Read before storing, so lines that were confirmed together with the previous header date
		// can be told apart below.
		Date oldConfirmDate = pdPurchaseOrderHeader.getConfirmDateForPurchaseOrder(po.getID());
		pdPurchaseOrderHeader.storeInfo(po);

		if (hasModuleAdvancedPurchasing()) {
			// Advanced PO - create a confirmation entry for this complete confirmation if it not already exists
			// else modify than existing confirmation for the PO
			// this is the default for advancedPurchasing
			POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(po.getID());
			if (pohc != null) {
				pohc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
				pohc.setConfirmationUserID(getSession().getSysUserProfile().getID());
				pohc.setConfirmedDeliveryDate(po.getConfirmDate());
				pdPOHeaderConfirmation.store(pohc);
			} else {
				pdPOHeaderConfirmation.createConfirmationForPO(po);
			}
		}
		
		// Lines are also updated when the status did not change but a real confirm date is
		// present.
		updateLines=updateLines || ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0;
		if (updateLines) {
			ArrayList lines = po.getAllPurchaseOrderLines();
			if (lines != null) {
				PurchaseOrderLine pol;
				ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
				for (Iterator it = lines.iterator(); it.hasNext();) {
					pol = (PurchaseOrderLine) it.next();
					
					// if the line was confirmed it has a confirmationdate. If this differs from the previous P.O. confirmationdate, or the P.O. was not yet confirmed -> skip it.	
					if (ABSUtil.compareSQLDates(pol.getConfirmedDate(), ABSUtil.getABSMaxDate()) != 0 &&
							(ABSUtil.compareSQLDates(pol.getConfirmedDate(), oldConfirmDate)!=0 || ABSUtil.compareSQLDates(oldConfirmDate, ABSUtil.getABSMaxDate())==0))
						continue;
					
					if (!hasModuleAdvancedPurchasing()) {
						pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
					}
					else {
						// Advanced Purchasing is available
						// if this order line was not completely confirmed create a confirmation entry sufficient to bring the total qty confirmed for this line to the
						// quantity ordered
						if ((pol.getQuantityOrdered() - pol.getQuantityCancelled()-pol.getQuantityConfirmed())>0) {
							pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled()-pol.getQuantityConfirmed());
							pdPOLineConfirmation.createConfirmationForPOL(pol);
						}
						
					}
					
					pol.setConfirmationUser_id(getSession().getSysUserProfile().getID());
					pol.setConfirmedDate(po.getConfirmDate());
					
					expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(pol);
					
					pdPurchaseOrderLine.store(pol);
				}
			}

		}		
	}
	/**
	 * This method is used to confirm a purchase order
	 * @param po
	 * @param completeConfirmation
	 * @throws ServerArchipelException
	 */
	public void confirmPurchaseOrderAdvancedPurchasing(PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
		
		if (completeConfirmation) { 
			
			// a complete confirmation is given to the P.O.
			confirmPurchaseOrder(po);
			
		} else {
			Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(po.getID());
			// Partial confirmation uses the latest line confirmation date as the header date, and
			// only changes an order still in status 20.
			if (maxConfirmationDate != null) { // at least one pol confirmation exists for the current po
				if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())) {
					
					long statusID=AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
					po.setStatus(new Status(statusID));
					po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
					po.setConfirmDate(maxConfirmationDate);
					pdPurchaseOrderHeader.storeInfo(po);
					ArrayList lines = po.getAllPurchaseOrderLines();
					if (lines != null) {
						PurchaseOrderLine pol;
						ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
						for (Iterator it = lines.iterator(); it.hasNext();) {
							pol = (PurchaseOrderLine) it.next();
							expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmationAdvancedPurchasing(pol);
						}
					}
				}
			} else { // cannot set the expecteddate if P.Order is already confirmed and no POLConfirmation records exist
				// Without any line confirmations, an order in status 25 is unconfirmed.
				if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale())) {
					PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
					purchaseOrderProcessing.unconfirmPurchaseOrder(po);
				}
			}
		}
	}
	
	public boolean isWearerInventoryWFComplete(long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
		return pdWearerInventory.isWearerInventoryWFComplete(wearerEmpID, wearerFunctionID);
	}
	
}
