/*
 * Computes expected delivery dates and internal shipping dates for work orders and their lines,
 * and writes them back through the data access objects. The core calculation starts from a minimum
 * date and adds the stock room's service days, prewash days and logistical days, each stretched by
 * non-business days. For customer type 0 it then asks the contract or delivery service for the
 * next delivery date, and otherwise it falls back to the start date plus the summed days. The
 * internal shipping date calculation follows the same pattern but has no logistical or contract
 * step. The public entry points gather inputs from a work order, a work order line, a wearer
 * inventory or a purchase order line and run the core calculation for each line. They write each
 * line's date and then set the work order header, either to the latest line date or through the
 * data layer's own header update.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so the
 * session field holds the session that was current when that instance was created.
 */
@Service
@Scope(value = "prototype")
public class ExpectedDeliveryDateHelper implements MethodObject {

	/**
	 * Captured once at construction. It supplies the current business unit's plant for plant-level
	 * setting lookups and is printed in the debug logs.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Writes the debug lines that list every input and intermediate day count of the two core date
	 * calculations.
	 */
	protected final Logger logger = Logger.getLogger(getClass());

	
	/**
	 * These data access objects read stock rooms, stock room to business unit links, business
	 * units, non-business days, wearer inventory and product lists per customer, and they write
	 * the computed dates onto work orders and lines.
	 */
	private IPDStockRoom pdStockRoom;
	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrder pdWorkOrder;
	private IPDWearerInventory pdWearerInventory;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDNonBusinessDay pdNonBusinessDay;


	/**
	 * contractService is reached in the core calculation when includePODeliveryTerms is false, and
	 * deliveryService only when it is true. Every call made inside this class passes false.
	 */
	private ContractService contractService;
	private DeliveryService deliveryService;

	
	/**
	 * updates the expected delivery date of the work order (extended customer service module only)
	 * @param wo
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
		// Returns before computing anything when the module is absent, when the status code is
		// "05", or when the work order type is 2, 91 or 7. Type 4 then copies the stored date, and
		// every other type is recomputed line by line.
		boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
		// work order types 2, 91 and 7 are not updated
		if (!hasExtendedCustomerService || "05".equals(wo.getStatus().getCode()) || wo.getWorkOrderType() == 2 ||
				wo.getWorkOrderType() == 91 || wo.getWorkOrderType() == 7){
			return;
		}
		
		// For type 4 nothing is computed here: the work order's current expected complete date is
		// copied onto all its lines.
		if (wo.getWorkOrderType() == 4) {
			storeWorkOrderExpectedDeliveryDateForSales(wo);
		} else {
			// Works on the lines already attached to wo and does not load them, unlike
			// computeWorkOrderExpectedDeliveryDate. With update true, each line is written and
			// then the header gets the latest line date.
			computeWorkOrderExpectedDeliveryDateForNotSales(wo, true);
		}
	}

	/**
	 * computes the expected delivery date of the work order
	 * @param wo
	 * @return
	 * @throws ServerArchipelException
	 */
	public Date computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
		// Reloads the header and all lines from storage before calculating, so the result reflects
		// stored data rather than unsaved changes on wo. Update is false on both paths, so this
		// method only returns a date and writes nothing.
		pdWorkOrder.loadInfo(wo);
		wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
		
		// Unlike the update path, type 4 here recomputes a date from today instead of returning
		// the stored expected complete date. The module, status and type checks are not applied.
		if (wo.getWorkOrderType() == 4) {
			return computeWorkOrderExpectedDeliveryDateForSales(wo, false);
		} else {
			return computeWorkOrderExpectedDeliveryDateForNotSales(wo, false);
		}
		
	}

	/**
	 * stores the expected delivery date for sales work order
	 * @param wo
	 * @throws ServerArchipelException
	 */
	private void storeWorkOrderExpectedDeliveryDateForSales(WorkOrder wo) throws ServerArchipelException {
		// Sets every line of the work order to the header's expected complete date as it is
		// currently held on wo.
		pdWorkOrderLine.updateExpectedDateForWorkOrder(wo.getID(), wo.getExpectedCompleteDate());	
	}
	
	/**
	 * computes the expected delivery date for sales work order
	 * @param wo
	 * @param update -> if TRUE the computed date is also stored
	 * @return
	 * @throws ServerArchipelException
	 */
	private Date computeWorkOrderExpectedDeliveryDateForSales(WorkOrder wo, boolean update) throws ServerArchipelException {
		// A sales order is calculated as one unit. Wearer and processing business unit are -1,
		// prewash is 0, merchandise type is 1 and customer type is 0, so the contract step runs.
		// With prewash 0 the core calculation never reads the processing business unit, so -1 has
		// no effect.
		DTOWorkOrderDelivery dto = null;
		long processingStockRoomId = wo.getProcessingStockRoom().getID();
		long customerId = wo.getCustomer() != null? wo.getCustomer().getID() : -1;
		long wearerId = -1L;
		long businessUnitId = wo.getBusinessUnit().getID();
		// The start date is the current moment, converted to the long form that the core
		// calculation expects.
		long lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
		long processingBusinessUnitID = -1;
		long departmentID = (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) ? 
				wo.getDistributionPoint().getDepartment().getID() : -1;
		int prewash = 0;
		
		dto = calculateExpectedDeliveryDateForExtendedCustomerService(processingStockRoomId, 
				customerId, wearerId, businessUnitId, lminimumFutureDate, false, processingBusinessUnitID, prewash, departmentID, 
				1, 0);
		
		Date edd = dto.getDefaultDeliveryDate();
		
		// When storing, the header column is written before the lines, and all lines get the same
		// date.
		if (update) {
			pdWorkOrder.updateColumn("WORKORDER", "EXPECTEDCOMPLETEDATE", wo.getID(), edd);
			pdWorkOrderLine.updateExpectedDateForWorkOrder(wo.getID(), edd);
		}
		
		return edd;
	
	}
	
	/**
	 * computes the expected delivery date for work order not of type sales
	 * @param wo
	 * @param update -> if TRUE the computed dates are also stored
	 * @return
	 * @throws ServerArchipelException
	 */

	private Date computeWorkOrderExpectedDeliveryDateForNotSales(WorkOrder wo, boolean update) 
			throws ServerArchipelException {
		// With no lines this returns null and writes nothing, so the header keeps its previous
		// expected complete date.
		if (ABSUtil.isEmpty(wo.getAllWorkOrderLines()))
			return null;
		
		// Starts from the ABS minimum date so that the first real line date always replaces it.
		// After the loop this holds the latest date of any line.
		Date maxEDD = ABSUtil.getABSMinDate();
		// Header values such as stock room, customer, wearer and department are the same on every
		// pass. Only the processing business unit, prewash and merchandise type come from the
		// line.
		for ( Iterator<WorkOrderLine> iterator = wo.getAllWorkOrderLines().iterator(); iterator.hasNext(); ) {
			WorkOrderLine wol = iterator.next();
			DTOWorkOrderDelivery dto = null;
			long processingStockRoomId = wo.getProcessingStockRoom().getID();
			long customerId = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;
			long wearerId = (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) ?
					wo.getWearerEmployment().getWearer().getID() : -1;
			long businessUnitId = wo.getBusinessUnit().getID();
			long lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
			// Looks up the business unit that processes this product for the customer. A result of
			// -1 means none was found, and the work order's own business unit is used instead.
			long processingBusinessUnitId = pdWearerInventory.getProcessingBUForWI(wol.getProduct().getID(), customerId);
			if (processingBusinessUnitId == -1)
				processingBusinessUnitId = businessUnitId;
			long departmentID = (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) ? 
					wo.getDistributionPoint().getDepartment().getID() : -1;
			int prewash = wol.getPrewash();
			
			// Origin 8 gives customer type 1, which makes the core calculation skip the contract
			// and PO step. The date is then simply the start date plus the summed days.
			int customerType = ( wo.getOrigin() == 8) ? 1 : 0; 
			
			dto = calculateExpectedDeliveryDateForExtendedCustomerService(processingStockRoomId, 
					customerId, wearerId, businessUnitId, lminimumFutureDate, false, processingBusinessUnitId, prewash, departmentID, 
					wol.getProduct().getTypeOfMerchandise(), customerType);
			
			// Each line is written as soon as it is computed, so a failure partway through leaves
			// the earlier lines already updated.
			if (update)
				pdWorkOrderLine.updateExpectedDate(wol.getID(), dto.getDefaultDeliveryDate());
			
			// A negative comparison means maxEDD is earlier than this line's date, so it is
			// replaced. For example, lines dated the 10th and the 14th leave the 14th as the
			// result.
			if (ABSUtil.compareSQLDates(maxEDD, dto.getDefaultDeliveryDate()) < 0)
				maxEDD = dto.getDefaultDeliveryDate();
		}
		
		if (update)
			pdWorkOrder.updateColumn("WORKORDER", "EXPECTEDCOMPLETEDATE", wo.getID(), maxEDD);
		
		return maxEDD;
	}
	
	
	/**
	 * updates the internal shipping date of the work order (extended customer service module only)
	 * @param wo
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderInternalShippingDate(WorkOrder wo) throws ServerArchipelException {
		// Same early-exit rules as the expected delivery date update. CALCMETHODWOISD is read
		// first and can throw before the module check runs.
		boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
		int calcMethodWOISD = AppServer.getIntSettingValue("CALCMETHODWOISD");
		
		// work order types 2, 91 and 7 are not updated
		if (!hasExtendedCustomerService || "05".equals(wo.getStatus().getCode()) || wo.getWorkOrderType() == 2 ||
				wo.getWorkOrderType() == 91 || wo.getWorkOrderType() == 7){
			return;
		}
		
		// A CALCMETHODWOISD value of 1 sends even non-sales orders down the copy path, so the
		// header's internal shipping date is copied to the lines and nothing is computed.
		if (wo.getWorkOrderType() == 4 || calcMethodWOISD == 1)
			storeWorkOrderInternalShippingDateForSales(wo);
		else 
			updateWorkOrderInternalShippingDateForNotSales(wo);		
			
	}

	/**
	 * stores the internal shipping date for sales work order
	 * @param wo
	 * @throws ServerArchipelException
	 */
	private void storeWorkOrderInternalShippingDateForSales(WorkOrder wo) throws ServerArchipelException {
		// Copies the internal shipping date already held on wo onto every line of the work order.
		pdWorkOrderLine.updateInternalShippingDateForWorkOrder(wo.getID(), wo.getInternalShippingDate());	
	}	
	
	/**
	 * computes and stores the internal shipping date for work order not of type sales
	 * @param wo
	 * @throws ServerArchipelException
	 */
	private void updateWorkOrderInternalShippingDateForNotSales(
			WorkOrder wo) throws ServerArchipelException {
		
		// With no lines this returns without writing, so the header keeps its previous internal
		// shipping date.
		if (ABSUtil.isEmpty(wo.getAllWorkOrderLines()))
			return;
		
		Date maxISD = ABSUtil.getABSMinDate();	
		for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
			DTOWorkOrderDelivery dto = null;
			long processingStockRoomId = wo.getProcessingStockRoom().getID();
			long customerId = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;
			long businessUnitId = wo.getBusinessUnit().getID();
			long lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
			// The processing business unit falls back to the work order's business unit when the
			// lookup returns -1, matching the expected delivery date path.
			long processingBusinessUnitId = pdWearerInventory.getProcessingBUForWI(wol.getProduct().getID(), customerId);
			if (processingBusinessUnitId == -1)
				processingBusinessUnitId = businessUnitId;
			int prewash = wol.getPrewash();
		
			// No wearer, department, merchandise type or customer type is passed, because the
			// internal shipping calculation has no contract step.
			dto = calculateInternalShippingDateForExtendedCustomerService(processingStockRoomId, customerId, 
				businessUnitId, lminimumFutureDate, prewash, processingBusinessUnitId);

			// There is no update flag here: each line's internal shipping date is always written,
			// and the latest date is then written to the header.
			pdWorkOrderLine.updateInternalShippingDate(wol.getID(), dto.getDefaultDeliveryDate());
			
			if (ABSUtil.compareSQLDates(maxISD, dto.getDefaultDeliveryDate()) < 0)
				maxISD = dto.getDefaultDeliveryDate();
		}
		
		pdWorkOrder.updateColumn("WORKORDER", "INTERNALSHIPPINGDATE", wo.getID(), maxISD);
	}



	/**
	 * calculeaza expectedDeliveryDate pentru workorderline-ul specificat
	 * @param stockRoomID -> receiving stock room
	 * @param customerID -> customer
	 * @param wearerID
	 * @param businessUnitID
	 * @param lminimumFutureDate -> min future date on which the calculation to be based on
	 * @param includePODeliveryTerms -> not used, the PO delivery terms are never included
	 * @param workOrderLineID-> the work order line id
	 * @param departmentID
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForWOL(
			long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate, 
			boolean includePODeliveryTerms, long workOrderLineID, long departmentID) throws ServerArchipelException {
		
		// Variant for one work order line. The processing business unit comes from the line's own
		// record, and prewash is read from the line's PREWASH column with 0 as the fallback value.
		// Merchandise type is fixed at 2 and customer type at 0.
		long processingBusinessUnitID = -1;
		int wolPreWashForGarments = 0;
		
		// calculate the BU who will process the work order line
		processingBusinessUnitID = pdWorkOrderLine.getProcessingBusinessUnitForWOL(workOrderLineID);
		
		// calculate the prewash status (for parameter as int) 
		wolPreWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode("WORKORDERLINE",
				"PREWASH", 1, new String[] { "WORKORDERLINE_ID" }, new Long[] { workOrderLineID }), 0);
		
		return calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, 
				businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, wolPreWashForGarments, departmentID, 
				2, 0);
	}
	

	/**
	 * calculeaza expectedDeliveryDate pentru wearer inventory-ul specificat
	 * @param stockRoomID -> receiving stock room
	 * @param customerID -> customer to get the prewash info
	 * @param wearerID
	 * @param businessUnitID
	 * @param lminimumFutureDate -> min future date on which the calculation to be based on
	 * @param includePODeliveryTerms -> not used, the PO delivery terms are never included
	 * @param wearerInventoryID-> the wearer inventory id
	 * @param departmentID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForWI(
			long stockRoomID, 
			long customerID, 
			long wearerID, 
			long businessUnitID, 
			long lminimumFutureDate, 
			boolean includePODeliveryTerms, 
			long wearerInventoryID, long departmentID) throws ServerArchipelException {
		
		// Variant for a wearer inventory item. Prewash stays 0 unless the PREWASHFORGARMENTS
		// setting is nonzero or is used as the default for the current business unit's plant.
		int settingPrewashForGarments = 0;
		boolean isPrewashForGarmentsDefault = false;
		int wolPreWashForGarments = 0;
		long processingBusinessUnitID = -1;
		
		// Loads the item so that its product, size definition and finishing method are available
		// for the business unit and product list lookups.
		WearerInventory wi = new WearerInventory(wearerInventoryID);
		pdWearerInventory.loadInfo(wi);
		
		// calculate the BU who will process the wearer inventory 
		processingBusinessUnitID = pdWearerInventory.getProcessingBUForWI(wi.getProduct().getID(), customerID);
		
		// calculate the prewash status 
		settingPrewashForGarments = AppServer.getIntSettingValue("PREWASHFORGARMENTS");
		isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(
				session.getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
		
		ProductListPerCustomer plpc = null;
		if (settingPrewashForGarments != 0 || isPrewashForGarmentsDefault) {  

			// determine plpc 
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()),
					customerID, wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(),
					-1,
					false, 
					true
					);

			// Prewash takes the allowPreWash value of today's product list entry for this
			// customer, product, size and finishing method, or 0 when there is no entry.
			wolPreWashForGarments = (plpc != null ? plpc.getAllowPreWash() : 0); 

		} 
			
		// Unlike the other variants, the processing business unit from the lookup is passed on as
		// is, with no fallback to businessUnitID when it is -1.
		return calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, businessUnitID, 
				lminimumFutureDate, false, processingBusinessUnitID, wolPreWashForGarments, departmentID,
				2, 0);

	}	

	
	


	/**
	 * calculates the expected delivery date for PSFM without specified work order line
	 * @param stockRoomID
	 * @param customerID
	 * @param wearerID
	 * @param productID
	 * @param businessUnitID
	 * @param lminimumFutureDate
	 * @param includePODeliveryTerms
	 * @param prewash
	 * @param departmentID
	 * @param typeOfMerchandise
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(
			long stockRoomID, long customerID, long wearerID, long productID, long businessUnitID, long lminimumFutureDate, 
			boolean includePODeliveryTerms, int prewash, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		
		// Variant for when only a product is known. The processing business unit is looked up by
		// product and customer and falls back to businessUnitID when the result is -1.
		long processingBusinessUnitID = pdWearerInventory.getProcessingBUForWI(productID, customerID);
		if (processingBusinessUnitID == -1)
			processingBusinessUnitID = businessUnitID;
		
		// The merchandise type given by the caller is passed through, and the core calculation
		// turns any value other than 2 into 1.
		return calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, 
			businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, prewash, departmentID,
			typeOfMerchandise, 0);
		
	}
		
		
	/**
	 * calculeaza expectedDeliveryDate plecand de la lminimumFutureDate:
	 * service days of the stock room + prewash days + logistical days (with non business days),
	 * then the contract / PO delivery terms for customer type 0
	 * @param stockRoomID -> receiving stock room
	 * @param customerID
	 * @param wearerID 
	 * @param businessUnitID
	 * @param lminimumFutureDate -> min future date on which the calculation to be based on
	 * @param includePODeliveryTerms -> if TRUE the PO delivery terms are used instead of the contract
	 * @param processingBusinessUnitID -> the business unit processing the garments
	 * @param preWash -> 1 if prewash is set
	 * @param departmentID
	 * @param typeOfMerchandise
	 * @param customerType
	 * @return
	 * @throws ServerArchipelException 
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(
			long stockRoomID, 
			long customerID,
			long wearerID,
			long businessUnitID,
			long lminimumFutureDate, 
			boolean includePODeliveryTerms, 
			long processingBusinessUnitID, 
			int preWash,
			long departmentID,
			int typeOfMerchandise,
			int customerType) throws ServerArchipelException {

		// indicates the zero - method or one - method for deduction of prewash days
		int calcMethodWOEDD;

		// When the long value does not convert to a date, today is used as the start. That start
		// is the base for every date step below and for the fallback result.
		Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		minimumFutureDate = (minimumFutureDate != null ? minimumFutureDate : today);
		// Only two merchandise types reach the contract lookup. For example, 0 or 3 become 1, and
		// 2 stays 2.
		if (typeOfMerchandise != 2)
			typeOfMerchandise = 1;

		// If CALCMETHODWOEDD cannot be read, the error is logged and method 0 is used.
		calcMethodWOEDD = 0;
		try {
			calcMethodWOEDD = AppServer.getIntSettingValue("CALCMETHODWOEDD");
		} catch (ServerArchipelException sae) {
			ExceptionHandlerServer.handleWithLogOnly(sae, "");
		}

		Date defaultDeliveryDate = null;

		int addDays = 0;
		int serviceDays = 0;
		int numberPrewashDaysPerBU = 0;
		int dayNo = 0;
		int logisticalDays = 0;


		try { 

			// Service days come from the link between this stock room and business unit. Without
			// such a link they are 0.
			StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);

			serviceDays = ((srbu != null) ? srbu.getServiceDays() : 0);
			addDays = serviceDays ;
			// The count returned by the stock room's non-business-day lookup over the service span
			// starting at minimumFutureDate is added, which pushes the end of service past those
			// days.
			addDays += pdNonBusinessDay.addNonBusinessDaysForStockroom(addDays, stockRoomID, minimumFutureDate);
			// dateTemp is the end of the service span. Its ABS weekday number picks the
			// weekday-dependent prewash or logistical days in the next step.
			Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, addDays);
			dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

			// Method 0 adds prewash before logistics and takes prewash days from the business unit
			// that manages the stock room. Any other value adds logistics first and takes prewash
			// days from the processing business unit.
			if (calcMethodWOEDD == 0) {

				// startDate + service days of Stock Room + prewash days BU + logisticDays BU

				// 1. RS 
				if (preWash == 1) {	
					// prewash => we search for the manager of the RS to find the PLANT, to display prewash days 
					DTOBusinessUnit managingBUForStockRoom = pdStockRoom.getManagedByBUForStockRoom(stockRoomID);

					// Prewash days depend on the weekday on which service ends. Their non-business
					// days are counted on the managing business unit's plant, starting at
					// dateTemp.
					numberPrewashDaysPerBU = pdBusinessUnit.getPrewashDays(managingBUForStockRoom.getID(), dayNo);

					addDays += numberPrewashDaysPerBU;
					addDays += pdNonBusinessDay.addNonBusinessDaysForProcessingBU(numberPrewashDaysPerBU,
							managingBUForStockRoom.getPlantId(), dateTemp);
				}
				
				// Recomputed after prewash so that logistical days are looked up for the weekday
				// on which prewash ends. Without prewash, this is the same date as before.
				dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, addDays);
				dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

				// 2. SR => BU
				logisticalDays = pdStockRoomServicingBU.getLogisticalDays(srbu, dayNo);
				// Logistical days are stretched by the stock room's non-business days starting at
				// the new dateTemp. Example: with 2 service days, 1 prewash day, 1 logistical day
				// and no non-business days, addDays ends at 4.
				addDays += logisticalDays;
				addDays += pdNonBusinessDay.addNonBusinessDaysForStockroom(logisticalDays, stockRoomID, dateTemp);


			} else {
					
				// In this method logistical days use the weekday at the end of service, and
				// dateTemp is still the date from the service step.
				logisticalDays = pdStockRoomServicingBU.getLogisticalDays(srbu, dayNo);
				addDays += logisticalDays;
				addDays += pdNonBusinessDay.addNonBusinessDaysForStockroom(logisticalDays, stockRoomID, dateTemp);

				// The weekday after logistics selects the prewash days of the processing business
				// unit. Non-business days are counted on that business unit's plant.
				dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, addDays);
				dayNo = ABSUtil.getABSDayOfWeek(dateTemp);
				if (preWash == 1) {
	
					// prewash => prewash days of the processing BU and non business days of its plant
					long plantID= pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
	
					numberPrewashDaysPerBU = pdBusinessUnit.getPrewashDays(processingBusinessUnitID, dayNo);
	
					addDays += numberPrewashDaysPerBU;
					addDays += pdNonBusinessDay.addNonBusinessDaysForProcessingBU(numberPrewashDaysPerBU,
							plantID, dateTemp);					
				}				
			}

		} catch (ServerArchipelException e) {
			// A failure while adding up days is only logged. The days collected before the failure
			// are kept, and the calculation goes on to the contract step and the fallback.
			ExceptionHandlerServer.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + 
					ABSUtil.getPrintStackTrace(0, -1));
		}
		
		// contract & PO delivery terms calculation here
		if (customerType == 0) {
			// Runs only for customer type 0. The start is moved forward by addDays, and the
			// contract's next delivery date on or after that date becomes the result.
			// lminimumFutureDate is overwritten here, so the debug log shows the shifted value.
			try {
				lminimumFutureDate = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumFutureDate), addDays));
				DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
				if (!includePODeliveryTerms)
					defaultDeliveryDate = contractService.getNextDeliveryDate(
							deliverySchemeProcedures, wearerID, 
							ABSUtil.fromLongToDate(lminimumFutureDate), customerID, departmentID, 
							typeOfMerchandise, true);
				else 
					defaultDeliveryDate = deliveryService.getNeededDateForWOrkOrderGeneration(lminimumFutureDate, customerID, 
							departmentID, typeOfMerchandise, true, wearerID, stockRoomID, addDays);
			} catch (Exception e) {
				// Any exception from the contract or delivery lookup is logged, and
				// defaultDeliveryDate stays null so that the fallback below applies.
				ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			}
		}
		// Applies to customer type 1, to a failed or empty contract lookup, and to any other
		// non-zero type: the result is the start date plus all the days added.
		if (defaultDeliveryDate == null)
			defaultDeliveryDate = ABSUtil.getDatePlusDays(minimumFutureDate, addDays);

		logger.debug("calculateDefaultDeliveryDate: crt BU = " + session.getCurrentBusinessUnit() + 
			", input params: stockRoomID / customerID / wearerID /  businessUnitID / lminimumFutureDate / departmentID =" + 
				stockRoomID + " / " + customerID + " / " + wearerID + " / " + businessUnitID + " / " + lminimumFutureDate + " / " + departmentID + "/n" +
				" defaultDeliveryDate, serviceDays, wolPreWash, numberPrewashDaysPerBU, dayNo, logisticalDays =  " + 
			defaultDeliveryDate + " / " +  serviceDays + " / " + preWash + " / " + numberPrewashDaysPerBU + " / " + dayNo + 
			" / " + logisticalDays);

		// The DTO carries the date together with the service days, prewash flag, prewash days,
		// last weekday number and logistical days that produced it.
		return new DTOWorkOrderDelivery(-1, defaultDeliveryDate, 0, serviceDays, preWash,	numberPrewashDaysPerBU, dayNo, logisticalDays);
	}


	/**
	 * actualizeaza expectedDate pentru WO-urile create de POL respectiv dupa confirmarea PO
	 * @param purchaseOrderLineID
	 * @param confirmDate
	 * @param ssUpdateEddOnConfirmPO
	 * @throws ServerArchipelException 
	 */
	public void updateWOLExpectedDateAfterPOConfirmationForAdvancedPurchasing(long purchaseOrderLineID,
			Date confirmDate, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {

		// After a PO confirmation, recalculates each affected line from the confirm date. Errors
		// on one line are logged and the loop continues, and any other exception goes to the
		// general handler.
		List<WorkOrderLine> woLines = new ArrayList<>();
		try{
			
			boolean hasEXTENDEDCUSTOMERSERVICE = false;
			try {
				// If the module check itself fails, the failure is logged and the module is
				// treated as absent, so the lines get the plain confirm-date update.
				hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			
			// The affected lines are selected from the purchase order line and the
			// UPDATEEDDONCONFIRMPO setting value.
			woLines = pdWorkOrderLine
					.getWOLInfoForPOConfirmationForAdvancedPurchasing(purchaseOrderLineID, ssUpdateEddOnConfirmPO);
			if (woLines != null && !woLines.isEmpty()) {

				for (WorkOrderLine wol : woLines) {
					
					long processingBusinessUnitID = pdWorkOrderLine.getProcessingBusinessUnitForWOL(wol.getID());
					
					long processingStockroomID = -1;
					if (wol.getWorkOrder().getProcessingStockRoom() != null)
						processingStockroomID = wol.getWorkOrder().getProcessingStockRoom().getID();
					
					long customerID = -1;
					if (wol.getWorkOrder().getCustomer() != null)
						customerID = wol.getWorkOrder().getCustomer().getID();
					
					long wearerID = -1;
					if (wol.getWorkOrder().getWearerEmployment() != null && wol.getWorkOrder().getWearerEmployment().getWearer() != null)
						wearerID = wol.getWorkOrder().getWearerEmployment().getWearer().getID();
					
					long businessUnitID = -1;
					if (wol.getWorkOrder().getBusinessUnit() != null)
						businessUnitID = wol.getWorkOrder().getBusinessUnit().getID();
					
					// Unlike the work-order-based methods, the department here comes from the
					// wearer employment's distribution point and not from the work order's
					// distribution point.
					long departmentID = -1;
					if (wol.getWorkOrder().getWearerEmployment() != null && wol.getWorkOrder().getWearerEmployment().getDistributionPoint() != null
							&& wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment() != null)
						departmentID = wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().getID();
					
					DTOWorkOrderDelivery dto = null;
					try {
						
						if (hasEXTENDEDCUSTOMERSERVICE) {
							// Customer type is always 0 here, so the contract step runs. The start
							// date is the confirm date rather than today.
							dto = calculateExpectedDeliveryDateForExtendedCustomerService(processingStockroomID, customerID, wearerID,
									businessUnitID, ABSUtil.fromDateToLong(confirmDate), false, processingBusinessUnitID, 
									wol.getPrewash(), departmentID, wol.getProduct().getTypeOfMerchandise(), 0);
							Date edd = dto.getDefaultDeliveryDate();							
							if (edd == null) {
								// When no date came back, the result is the later of the confirm
								// date and today. For example, a confirm date of yesterday gives
								// today, and one of next week gives next week.
								edd = (ABSUtil.compareSQLDates(confirmDate, Date.valueOf(LocalDate.now())) >= 0 ? confirmDate : Date.valueOf(LocalDate.now()));
							}
							
							// The internal shipping date is computed from the same confirm date
							// with the line's prewash. Its result is not checked for null.
							dto = calculateInternalShippingDateForExtendedCustomerService(
										processingStockroomID, 
										customerID,
										businessUnitID, 
										ABSUtil.fromDateToLong(confirmDate), 
										wol.getPrewash(),
										processingBusinessUnitID);

							Date isd = dto.getDefaultDeliveryDate();	
							
							// Both dates are written to the line in one call.
							pdWorkOrderLine.updateInternalShippingDateAndExpectedDeliveryDate(wol.getID(), isd, edd);
							
						} else {
							// Without the module, the line's expected date is set from the confirm
							// date with no day calculation here.
							pdWorkOrderLine.updateExpectedDateForAdvancedPurchasing(wol.getID(), confirmDate);
						}

					} catch (ServerArchipelException sae) {
						ExceptionHandlerServer.addToLogOnly("Error on getExpectedDateForAdvancedPurchasing" + sae.getMessage());
					}

				} // for

			} //if
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	/** 
	 * determina data maxima de livrare estimata a liniilor de WO pentru POL / WO specificat
	 * @param purchaseOrderLineID
	 * @param workorderID
	 * @param lconfirmDate
	 * @return
	 * @throws ServerArchipelException
	 */

	public Date getWOExpectedDateForCustomerService(long purchaseOrderLineID, long workorderID, long lconfirmDate) throws ServerArchipelException {
		
		// Returns the latest expected delivery date among the lines selected by PO line and work
		// order. It returns null when no lines are found or when an error outside the per-line
		// handling occurs.
		List<WorkOrderLine> woLines = new ArrayList<>(); 
		Date crtExpectedWOLDate;
		Date expectedWODate = null;
		
		try{
			woLines = pdWorkOrderLine.getWOLInfoForExpectedDateForCustomerService(purchaseOrderLineID, workorderID);
			if (woLines != null && !woLines.isEmpty()) {
				for (WorkOrderLine wol : woLines) {
					
					// Defaults to now, so a line whose DTO is null still contributes the current
					// moment. A line that fails contributes null.
					crtExpectedWOLDate = new Date(System.currentTimeMillis());

					long processingStockroomID = -1;
					if (wol.getWorkOrder().getProcessingStockRoom() != null)
						processingStockroomID = wol.getWorkOrder().getProcessingStockRoom().getID();
					
					long customerID = -1;
					if (wol.getWorkOrder().getCustomer() != null)
						customerID = wol.getWorkOrder().getCustomer().getID();
					
					long wearerID = -1;
					if (wol.getWorkOrder().getWearerEmployment() != null && wol.getWorkOrder().getWearerEmployment().getWearer() != null)
						wearerID = wol.getWorkOrder().getWearerEmployment().getWearer().getID();
					
					long businessUnitID = -1;
					if (wol.getWorkOrder().getBusinessUnit() != null)
						businessUnitID = wol.getWorkOrder().getBusinessUnit().getID();
					
					long departmentID = -1;
					if (wol.getWorkOrder().getWearerEmployment() != null && wol.getWorkOrder().getWearerEmployment().getDistributionPoint() != null
							&& wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment() != null)
						departmentID = wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().getID();
					
					DTOWorkOrderDelivery dto = null;
					try {
						// Each line is calculated from lconfirmDate, with the processing business
						// unit and prewash read from the line's own record.
						dto = calculateExpectedDeliveryDateForExtendedCustomerServiceForWOL(processingStockroomID, customerID, wearerID,
								businessUnitID, lconfirmDate, false, wol.getID(), departmentID);

						if (dto!= null ) {
							crtExpectedWOLDate = dto.getDefaultDeliveryDate();
						}
					} catch (ServerArchipelException sae) {
						crtExpectedWOLDate = null;
						ExceptionHandlerServer.addToLogOnly("Error on getWOExpectedDateForCustomerService" + sae.getMessage());
					}

					// The running maximum is taken through getMaxDateAcceptNull, so null values
					// from failed lines go through that helper instead of being compared directly.
					expectedWODate = ABSUtil.getMaxDateAcceptNull(expectedWODate, crtExpectedWOLDate);
				}
				
				
			}
		} 	catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		return expectedWODate;
		
	}
	
	
	/**
	 * actualizeaza expectedCompleteDate pentru WO-urile create de POL respectiv dupa confirmarea PO
	 * @param purchaseOrderLineID
	 * @param lconfirmDate
	 * @param ssUpdateEddOnConfirmPO
	 * @throws ServerArchipelException
	 */
	public void updateWOExpectedCompleteDate(long purchaseOrderLineID, long lconfirmDate, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {

		// Path used without the extended module. It shifts each selected work order's stored
		// expected complete date by plant settings, and any exception is passed to the general
		// handler.
		Date dateExpected = null;
		Plant woPlant = null;
		List<WorkOrder> workOrders = new ArrayList<>();
		try{
			workOrders = pdWorkOrder.getWOInfoForUpdateExpectedCompleteDate(purchaseOrderLineID, ssUpdateEddOnConfirmPO);

			if (!workOrders.isEmpty()) {

				for (WorkOrder wo:workOrders){

					// Settings come from the plant of the work order's processing stock room, or
					// from the current business unit's plant when there is none.
					woPlant = pdWorkOrder.getPlantForWOProcessingStockroom(wo.getID()); 
					Plant plant = woPlant == null ?
							session.getCurrentBusinessUnit().getPlant() : woPlant;
									
					// The base is the expected complete date as loaded with the work order; the
					// lconfirmDate argument is not added here.
					dateExpected = wo.getExpectedCompleteDate();

					int defaultServiceDays = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTSERVICEDAYS");
					int numberOfDaysForPrewash = 0;
					// Prewash days are added only when the customer's prewash-for-garments flag is
					// 1.
					if (wo.getCustomer() != null && wo.getCustomer().getPreWashForGarments() == 1) {
						numberOfDaysForPrewash = AppServer.getInstance().getIntSettingValue(plant, "NUMBEROFDAYSFORPREWASH");
					}

					// Example: 3 default service days and 2 prewash days move the date forward by
					// 5 days.
					dateExpected = ABSUtil.getDatePlusDays(dateExpected, defaultServiceDays + numberOfDaysForPrewash);

					pdWorkOrder.updateExpectedDate(wo.getID(), dateExpected);

				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	}

	/**
	 * When productID is 0 or less, the processing business unit stays -1. Otherwise it falls back
	 * to businessUnitID when the lookup finds none.
	 */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerServiceForProduct(
			long stockRoomID,
			long customerID,
			long productID,
			long businessUnitID,
			long lminimumFutureDate,
			int prewash) throws ServerArchipelException {
		
		long processingBusinessUnitID = -1;
		
		if (productID > 0) {
			processingBusinessUnitID = pdWearerInventory.getProcessingBUForWI(productID, customerID);
			if (processingBusinessUnitID == -1)
				processingBusinessUnitID = businessUnitID;
		}
				
		return calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID,
				businessUnitID, lminimumFutureDate, prewash, processingBusinessUnitID);
	}	
	
	/**
	 * Internal shipping date: the start date plus the stock room's service days and, under method
	 * 0, prewash days. Non-business days stretch both, and there is no logistical or contract
	 * step.
	 */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(
			long stockRoomID, 
			long customerID, 
			long businessUnitID,  
			long lminimumInternalShippingDate,
			int wolPreWash,
			long processingBusinessUnitID) throws ServerArchipelException {
		
		int addDays = 0;
		int serviceDays = 0;
		int numberPrewashDaysPerBU = 0;
		int dayNo = 0;
		int calcMethodWOISD = 0;
		// Falls back to today when the long value does not convert, but this fallback is used only
		// for the intermediate date steps.
		Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumInternalShippingDate);
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		minimumFutureDate = (minimumFutureDate != null ? minimumFutureDate : today);

		DTOWorkOrderDelivery dto = null;

		try {

			try {
				// If the setting cannot be read, the error is logged and method 0 applies, which
				// includes prewash days.
				calcMethodWOISD = AppServer.getIntSettingValue("CALCMETHODWOISD");
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, "");
			}

			StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);

			serviceDays = ((srbu != null) ? srbu.getServiceDays() : 0);
			addDays = serviceDays;
			addDays += pdNonBusinessDay.addNonBusinessDaysForStockroom(addDays, stockRoomID, minimumFutureDate);	
			
			// Any non-zero method keeps only the service days and their non-business days.
			if (calcMethodWOISD == 0) {
				
				Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, addDays);
				dayNo = ABSUtil.getABSDayOfWeek(dateTemp);				

				if (wolPreWash == 1) {
					// prewash => we search for the manager of the RS to find the PLANT, to display prewash days 
					DTOBusinessUnit managingBUForStockRoom = pdStockRoom.getManagedByBUForStockRoom(stockRoomID);

					// Prewash days for the weekday on which service ends, taken from the business
					// unit that manages the stock room. Its plant supplies the non-business days.
					numberPrewashDaysPerBU = pdBusinessUnit.getPrewashDays(managingBUForStockRoom.getID(), dayNo);
					addDays += numberPrewashDaysPerBU;
					addDays += pdNonBusinessDay.addNonBusinessDaysForProcessingBU(numberPrewashDaysPerBU,
							managingBUForStockRoom.getPlantId(), dateTemp);					
				}
			}
			
		} catch (ServerArchipelException e) {
			// A failure is only logged, and the days added so far still make up the result.
			ExceptionHandlerServer.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + 
					ABSUtil.getPrintStackTrace(0, -1));
		}
		
		// The result is built from the original long argument plus addDays. For example, 2 service
		// days and 1 prewash day with no non-business days give the start plus 3 days.
		lminimumInternalShippingDate = ABSUtil.fromDateToLong(
				 ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumInternalShippingDate), addDays));
		
		logger.debug("calculateInternalShippingDate: crt BU = " + session.getCurrentBusinessUnit() + 
			", input params: stockRoomID / customerID / businessUnitID / lminimumInternalShippingDate=" + 
				stockRoomID + " / " + customerID + " / " + businessUnitID + " / " + lminimumInternalShippingDate + "/n" +
				" serviceDays, wolPreWash, numberPrewashDaysPerBU, dayNo =  " + 
			serviceDays + " / " + wolPreWash + " / " + numberPrewashDaysPerBU + " / " + dayNo + 
			" / ");
		
		// The shipping date goes in the same slot that delivery calculations use for their date.
		// Logistical days are reported as 0.
		dto = new DTOWorkOrderDelivery(-1, ABSUtil.fromLongToDate(lminimumInternalShippingDate), 
				0, serviceDays, wolPreWash, numberPrewashDaysPerBU, dayNo, 0);
		
		return dto;
	}

	/**
	 * actualizeaza expectedCompleteDate pentru WO-urile create de POL respectiv dupa confirmarea PO
	 * @param purchaseOrderLineID
	 * @param confirmedDate
	 * @param ssUpdateEddOnConfirmPO
	 * @throws ServerArchipelException
	 */
	public void updateWOExpectedCompleteDateForExtendedCustomerService(
			long purchaseOrderLineID, 
			java.sql.Date confirmedDate, 
			int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		
		// There is no try block, so an exception stops processing of the remaining work orders and
		// reaches the caller.
		List<WorkOrder> workOrders = pdWorkOrder.getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(
				purchaseOrderLineID, ssUpdateEddOnConfirmPO);
		
		for (WorkOrder wo : workOrders ) {
			
			long processingStockRoomId = wo.getProcessingStockRoom().getID();
			long customerId = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;
			long lminimumFutureDate = ABSUtil.fromDateToLong(confirmedDate);
			long departmentID = (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) ? 
					wo.getDistributionPoint().getDepartment().getID() : -1;
			long businessUnitId = wo.getBusinessUnit().getID();
			
			DTOWorkOrderDelivery dto = null;
			
			// Origin 6 work orders are calculated once for the whole order with no wearer, no
			// prewash, merchandise type 1 and customer type 0. Every line then gets the same pair
			// of dates.
			if (wo.getOrigin() == 6) {
				
				long wearerId = -1;
				long processingBusinessUnitId = -1;
				int prewash = 0;
				
				dto = calculateExpectedDeliveryDateForExtendedCustomerService(processingStockRoomId, 
						customerId, wearerId, businessUnitId, lminimumFutureDate, false, processingBusinessUnitId, 
						prewash, departmentID, 
						1, 
						0);
				
				Date edd = dto.getDefaultDeliveryDate();							
				// Same fallback as the advanced purchasing path: the later of the confirmed date
				// and today.
				if (edd == null) {
					edd = (ABSUtil.compareSQLDates(confirmedDate, Date.valueOf(LocalDate.now())) >= 0 ? confirmedDate : Date.valueOf(LocalDate.now()));
				}
				
				dto = calculateInternalShippingDateForExtendedCustomerService(
							processingStockRoomId, 
							customerId,
							businessUnitId, 
							lminimumFutureDate, 
							prewash,
							processingBusinessUnitId);

				Date isd = dto.getDefaultDeliveryDate();	

				for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
					pdWorkOrderLine.updateInternalShippingDateAndExpectedDeliveryDate(wol.getID(), isd, edd);
				}

			} else {
				
				// Other origins are calculated per line, with the wearer from the wearer
				// employment and origin 8 giving customer type 1.
				long wearerId = (wo.getWearerEmployment() != null && 
						wo.getWearerEmployment().getWearer() != null) ? wo.getWearerEmployment().getWearer().getID() : -1;				
				int customerType = ( wo.getOrigin() == 8) ? 1 : 0; 
				
				for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
	
					// Same processing business unit lookup and fallback as the non-sales expected
					// delivery date path.
					long processingBusinessUnitId = pdWearerInventory.getProcessingBUForWI(wol.getProduct().getID(), customerId);
					if (processingBusinessUnitId == -1)
						processingBusinessUnitId = businessUnitId;
					int prewash = wol.getPrewash();
					
					dto = calculateExpectedDeliveryDateForExtendedCustomerService(processingStockRoomId, 
							customerId, wearerId, businessUnitId, lminimumFutureDate, false, processingBusinessUnitId, 
							prewash, departmentID, 
							wol.getProduct().getTypeOfMerchandise(), 
							customerType);
					
					Date edd = dto.getDefaultDeliveryDate();							
					if (edd == null) {
						edd = (ABSUtil.compareSQLDates(confirmedDate, Date.valueOf(LocalDate.now())) >= 0 ? confirmedDate : Date.valueOf(LocalDate.now()));
					}
					
					dto = calculateInternalShippingDateForExtendedCustomerService(
							processingStockRoomId, 
							customerId,
							businessUnitId, 
							lminimumFutureDate, 
							prewash,
							processingBusinessUnitId);
	
					Date isd = dto.getDefaultDeliveryDate();	
					
					// Both dates are written per line, using the line's own prewash and processing
					// business unit.
					pdWorkOrderLine.updateInternalShippingDateAndExpectedDeliveryDate(wol.getID(), isd, edd);
				}
			}
			
			// Runs only after all of this work order's lines have been written, so the header
			// updates see the new line dates.
			pdWorkOrder.updateWOExpectedCompleteDate(wo.getID(), false);
			pdWorkOrder.updateWOInternalShippingDate(wo.getID(), false);
			
		}

	}
	
	
	
	public void updateExpectedDateForPOLConfirmation(PurchaseOrderLine pol) throws ServerArchipelException {
		
		// A setting value of 1 disables the update, and a PO line without a confirmed date is
		// skipped.
		int ssUpdateEddOnConfirmPO = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "UPDATEEDDONCONFIRMPO");
		
		if (ssUpdateEddOnConfirmPO != 1 && pol.getConfirmedDate() != null) {
	    
			boolean hasExtendedCustomerService= AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
	    
			if (hasExtendedCustomerService) {
			    
				updateWOExpectedCompleteDateForExtendedCustomerService(
			 			   pol.getID(), 
			 			   pol.getConfirmedDate(), 
			 			   ssUpdateEddOnConfirmPO);
			    
			} else {

				// Without the module, the lines are set from the confirmed date first and then
				// each work order header is shifted by plant settings.
				pdWorkOrderLine.updateExpectedDate(pol.getID(), pol.getConfirmedDate(), ssUpdateEddOnConfirmPO);
			    
				updateWOExpectedCompleteDate(pol.getID(), ABSUtil.fromDateToLong(pol.getConfirmedDate()), ssUpdateEddOnConfirmPO);
			    
			}
		    }
		

	}
	
	
	public void updateExpectedDateForPOLConfirmationAdvancedPurchasing(PurchaseOrderLine pol) 
			throws ServerArchipelException {
    
		int ssUpdateEddOnConfirmPO = AppServer.getInstance().getIntSettingValue(
		    session.getCurrentBusinessUnit().getPlant(), "UPDATEEDDONCONFIRMPO");
    
		// Same guard as above. The lines are recalculated or set from the confirm date first, and
		// the work order headers are updated by the data layer afterwards.
		if (ssUpdateEddOnConfirmPO != 1 && pol.getConfirmedDate() != null) {
			
			updateWOLExpectedDateAfterPOConfirmationForAdvancedPurchasing(pol.getID(), pol.getConfirmedDate(), ssUpdateEddOnConfirmPO);
			
			pdWorkOrder.updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(pol.getID(), ssUpdateEddOnConfirmPO);
			
		}
	    
	}
	
	
	
}
