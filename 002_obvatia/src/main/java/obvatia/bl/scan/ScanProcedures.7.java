package obvatia.bl.scan;

import obvatia.bl.ServerMgr;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Closes out a batch of non-unique items that all belong to the first item's wearer inventory.
	 * Writes two out-of-circulation history records, deletes the items, and updates stock, budget
	 * and wearer inventory. Returns at once on an empty list.
	 */
	public void returnToStockNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long quality_id, boolean customerRelated, int normLifeTime, long stockRoom_id, ArrayList locations, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        int weeksGracePeriod = getWeeksLossGracePeriod();

		int items = nonUniqueItems.size();
	
		// Guard needed because the first item is read next; with nothing to return, no history,
		// stock or inventory change is made.
		if (items < 1) return;

		// Wearer inventory, issue date and charged-for-loss state are taken from the first item
		// only and applied to the whole batch.
		NonUniqueItem nonunique = (NonUniqueItem) nonUniqueItems.get(0);
			
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);

		// A failure reading the setting is only logged, and the value falls back to 0, so the
		// return still goes through.
		int settingOutOfCircHistOpn = 0;
		try {
			settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant() , "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		Date invoiceDate = null;

		// The invoice date is only looked up for a positive line ID; otherwise it stays null.
		if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}

		// Count the free and the replaced items
		// One decrease max item marks the whole return as decrease max
		int freeItems = 0;
		// A replacement or decrease flag counts only once its start date is today or earlier.
		int replaced = 0;
		boolean returnDecreaseMax = false;
		for (Iterator it5 = nonUniqueItems.iterator(); it5.hasNext();) {
			NonUniqueItem nui = (NonUniqueItem) it5.next();
			if (nui.isFreeItem()) freeItems++;

			if (flagReplacement != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagReplacement.getID()) {
						if (ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0) replaced++;
					}
				}
			}
			
			if (flagDecrease != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagDecrease.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) returnDecreaseMax = true;
					}
				}
			}
		}
		
		// based on nonunique.isChargedForLoss() ,  add credit in wearerinventory screen
		boolean incrementReturn = false; 
		if (nonunique.isChargedForLoss()) {

			// A credit is given only when a grace period is set and a loss-charge invoice line
			// exists. The window runs from the loss-charge date if set, else from the invoice
			// date. Example: 2 weeks of grace on a charge dated the 1st covers returns up to the
			// 15th.
			if (weeksGracePeriod > 0  && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0) {

				// If the loss-charge date is null and the line ID is negative, invoiceDate is
				// still null when it reaches the date addition.
				if (	(lossChargeDate == null 
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, (7 * weeksGracePeriod)), currentDate) >= 0))
					||	
						 (lossChargeDate != null
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, (7 * weeksGracePeriod)), currentDate) >= 0))){

					// This flag also goes to the final wearer inventory update, so the return
					// count is kept in step with the credit created here.
					incrementReturn = true;
					createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);
				}
			}
		}

		disconnectLocker(new WearerEmployment(weareremployment_id));

		// Create history record for the returned items
		OutOfCirculationHistory history  = new OutOfCirculationHistory();
		history.setProcessBusinessUnit( getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
		history.setUniqueItem( null);
		history.setOutOfCircDate( timestamp);
		history.setInCircDate( nonunique.getIssueDate());
		history.setReasonCode(reasonCode);
		
		history.setQuantity(items);

		Calendar calendar = Calendar.getInstance();
		history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Weeks in use are rounded to whole weeks. Example: 10 days gives 10 / 7.0 = 1.43, which
		// rounds to 1.
		history.setWeeksInUseThisIssue((int) ABSUtil.round( (ABSUtil.getDaysBetween( nonunique.getIssueDate(), currentDate) / 7.0),0));
		history.setNormLifeTime(normLifeTime);

		history.setTheoreticalPercentage(calculatedPercentage);
		history.setEnteredPercentage(enteredPercentage);
		history.setToBeChargePercentage(enteredPercentage); // to be charged percentage equals the entered percentage

		history.setCustomer( new Customer(customer_id));
		// Status 1 is written when the reason code has no residual-value charge; status 0 when it
		// has one.
		if (!reasonCode.isChargeResidualValue()) {
			history.setStatus(1);
		} else {
			history.setStatus(0);
		}
		history.setWearerEmployment( new WearerEmployment(weareremployment_id));
		history.setDistributionPoint( new DistributionPoint(dpoint_id));
		history.setProduct( new Product(product_id));
		history.setSizeDefinition( new SizeDefinition(size_id));
		history.setWorkstationCode( getSession().getWorkstationCode());
		history.setCustomerOwned(false);
		history.setCustomerRelated(customerRelated);

		history.setQualityGrade( new QualityGrade(quality_id));
		if (stockRoom_id > 0) {	
			history.setStockRoom( new StockRoom(stockRoom_id));	
		}

		// Charge type 1 is the residual-value record. The same history object is reused below as
		// charge type 2, so this first record must be created before the fields change.
		history.setChargeType(1);
		// Only the first location is recorded on the history.
		if (locations != null && locations.size() > 0) {
			StockRoomLocation srl = (StockRoomLocation) locations.get(0);
			history.setRowCode(srl.getRowCode());
			history.setLocationCode(srl.getLocationCode());
			history.setAreaCode(srl.getAreaCode());
		}
		
		pdOutOfCirculationHistory.create(history);	

		Customer cust = pdCustomer.getCustomerInfo(customer_id);
		
		// second history record for the restocking fee
		boolean chargeCustomer = cust.isChargeRestockingFee();
		// Charge type 2 is the restocking-fee record. It has status 0 only when both the reason
		// code and the customer ask for the fee.
		history.setChargeType(2);
		if (reasonCode.isChargeRestockingFee() && chargeCustomer) {
			history.setStatus(0); 
		} else {
			history.setStatus(1); 
		}

		// no restocking fee to check when a loss charge date is already set
		if (lossChargeDate != null) {
			history.setStatus(1); 
		}

		// Packing note ID -999 is used when the plant setting is 1 or the customer's
		// scans-on-delivery-note value is 8 or more; otherwise -1.
		if (settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8) {
			history.setPackingNoteID(-999L); 
		} else {
			history.setPackingNoteID(-1L); 
		}

		pdOutOfCirculationHistory.create(history);	

		// The repair history for variable services is built from the second, restocking-fee
		// record, because that is the state the object is in here.
		boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		if (hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(false, history, history.isCustomerOwned());
		}

		// Each item carrying a substitute work order line adds 1 to that line's substitute
		// quantity before the item is removed.
		for (Iterator it = nonUniqueItems.iterator(); it.hasNext();) {
			NonUniqueItem nu = (NonUniqueItem) it.next();

			if (nu.getSubstituteWorkOrderLine() != null) {
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			}
			pdNonUniqueItem.remove(nu.getID());
		}

		// Module result 1 only logs an expired-licence message and skips the stock update. Result
		// 2 does nothing. Only result 0 updates passive stock, and only for products that record
		// it.
		int value = ServerMgr.getInstance().hasModule( getSession().getCurrentBusinessUnit().getPlant().getCode(), "MAG");
		switch (value) {
		case 1: 
			Exception e = new Exception("Licence for stockroom has expired !");
			ExceptionHandlerServer.handleWithLogOnly(e, "Licence stockroom");
			break;
		case 2: break;
		case 0: if (pdProduct.isRecordPassiveStock( product_id)) {	
					updateStockQuantityForReturnToStockNonUnique(customerRelated, customer_id, stockRoom_id, product_id, size_id, quality_id, 15, items, reasonCode, locations, -1, "");	
				}
				break;
		}

		// create budget transaction for the returned items
		if (createWearerGarmBudgetTrans) {
			// wi.getFinishingMethod() is dereferenced here, so a budget transaction needs a
			// finishing method on the wearer inventory.
			createWearerBudgetTransaction( null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items);
		}

		// at the end : update wearerinventory for data fields
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));

}

	/**
	 * Shorthand that rags outside a batch, with no action code.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime, boolean createWearerGarmBudgetTrans) throws ServerArchipelException {

		ragNonUniqueItem(nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, createWearerGarmBudgetTrans, -1);
	}

	/**
	 * Shorthand that rags outside a batch, with no budget transaction and no action code.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime) throws ServerArchipelException {

		ragNonUniqueItem(nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, false, -1);
	}

	/**
	 * Rags a batch of non-unique items from one wearer inventory. Writes a single charge-type-1
	 * history priced at the replacement value. Unlike the return path, it reads the first item
	 * without checking the list size, so an empty list fails here.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long product_id, long size_id, long customer_id, long customerDefBU_id, long weareremployment_id, long dpoint_id, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragreason, boolean customerRelated, int normLifeTime, boolean ragInBatch, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {

		Date currentDate = new Date(System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		int items = nonUniqueItems.size();

		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		NonUniqueItem nonunique = (NonUniqueItem) nonUniqueItems.get(0);

		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);

		int settingOutOfCircHistOpn = 0;
		try {
			settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant() , "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}

		WearerInventory wi = nonunique.getWearerInventory();
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		// If the wearer inventory has no loss-charge invoice line, the one on the first item is
		// used instead.
		if (lossChargeInvoiceLine == null) {
			lossChargeInvoiceLine = nonunique.getLossChargeInvoiceLine();
		}

		Date invoiceDate = null;

		if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}

		// Count the free and the replaced items
		// One decrease max item marks the whole return as decrease max
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		for (Iterator it2 = nonUniqueItems.iterator(); it2.hasNext();) {
			NonUniqueItem nui = (NonUniqueItem) it2.next();
			if (nui.isFreeItem()) freeItems++;

			if (flagReplacement != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagReplacement.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) replaced++;
					}
				}
			}

			if (flagDecrease != null) {
				if (nui.getFlag() != null) {
					if (nui.getFlag().getID() == flagDecrease.getID()) {
						if (ABSUtil.compareSQLDates( currentDate, nui.getFlagStartDate()) >= 0) returnDecreaseMax = true;
					}
				}
			}
		}

		// based on nonunique.isChargedForLoss() ,  add credit in wearerinventory screen
		boolean incrementReturn = false; 
		if (nonunique.isChargedForLoss()) {

			if (weeksGracePeriod > 0  && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0) {

				if (	(lossChargeDate == null 
						&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, (7 * weeksGracePeriod)), currentDate) >= 0))
						||	
						(lossChargeDate != null
								&& (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, (7 * weeksGracePeriod)), currentDate) >= 0))){

					incrementReturn = true;
					createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);
				}
			}
		}

		disconnectLocker(new WearerEmployment(weareremployment_id));

		// Create history record for the ragged items
		OutOfCirculationHistory history  = new OutOfCirculationHistory();
		// Without a current business unit, the customer's default unit is recorded as the process
		// unit.
		history.setProcessBusinessUnit( getSession().getCurrentBusinessUnit() == null ? new BusinessUnit(customerDefBU_id) :  getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
		history.setUniqueItem( null);
		history.setOutOfCircDate( timestamp);
		history.setInCircDate( nonunique.getIssueDate());
		history.setReasonCode(reasonCode);

		history.setQuantity(items);

		Calendar calendar = Calendar.getInstance();
		history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		history.setWeeksInUseThisIssue((int) ABSUtil.round( (ABSUtil.getDaysBetween( nonunique.getIssueDate(), currentDate) / 7.0),0));
		history.setNormLifeTime(normLifeTime);

		history.setTheoreticalPercentage(calculatedPercentage);
		history.setEnteredPercentage(enteredPercentage);
		history.setToBeChargePercentage(enteredPercentage); // to be charged percentage equals the entered percentage

		history.setRagReason( ragreason);
		history.setCustomer( new Customer(customer_id));
		// Status 0 is written if either the reason code or the rag reason asks for a
		// residual-value charge. The rag reason must not be null here.
		if (!history.getReasonCode().isChargeResidualValue() && !history.getRagReason().isChargeResidualValue()) {
			history.setStatus(1);
		} else {
			history.setStatus(0);
		}
		history.setWearerEmployment( new WearerEmployment(weareremployment_id));

		history.setDistributionPoint( new DistributionPoint(dpoint_id));
		history.setProduct( new Product(product_id));
		history.setSizeDefinition( new SizeDefinition(size_id));
		history.setWorkstationCode( getSession().getWorkstationCode());
		// A blank workstation code is replaced by the plant's first workstation, but only when a
		// plant process is present.
		if ((history.getWorkstationCode() == null || "".equalsIgnoreCase(history.getWorkstationCode().trim())) &&
				plantProcess != null) {
			history.setWorkstationCode(pdWorkstation.getFirstWorkstationCode( plantProcess.getPlant().getID()));
		}
	
		history.setCustomerOwned(false);
		history.setCustomerRelated(customerRelated);
		// Ragged items are recorded without a quality grade.
		history.setQualityGrade( null);
		history.setChargeType(1);

		double replacePrice = 0.0;
		// This temporary product-list entry (billing method 1) exists only to look up price type 3
		// for this customer, product and size at today's date. If no price is found, both the
		// residual value and the amount stay 0.
		ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
		dummyPLPC.setBillingMethod(1);
		dummyPLPC.setCustomer(history.getCustomer());
		dummyPLPC.setProduct(history.getProduct());
		dummyPLPC.setSizeDefinition(history.getSizeDefinition());
		GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate);
		if (price != null) {
			replacePrice = price.getPrice();
		}
		
		history.setResidualValue(replacePrice);
		// replacement value multiplied by quantity and entered percentage
		history.setAmount(replacePrice * items * enteredPercentage / 100);

		Customer cust = pdCustomer.getCustomerInfo(customer_id);

		if (settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8) {
			history.setPackingNoteID(-999L); 
		} else {
			history.setPackingNoteID(-1L); 
		}

		pdOutOfCirculationHistory.create(history);	   


		// getSession().getCurrentBusinessUnit() is dereferenced here even though it was allowed to
		// be null above.
		boolean hasVariableServices = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		if (hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(true, history, history.isCustomerOwned());
		}


		for (Iterator it = nonUniqueItems.iterator(); it.hasNext();) {
			NonUniqueItem nu = (NonUniqueItem) it.next();

			if (nu.getSubstituteWorkOrderLine() != null) {
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			}
			pdNonUniqueItem.remove(nu.getID());
		}

		// create budget transaction for the ragged items
		if (createWearerGarmBudgetTrans) {
			createWearerBudgetTransaction( null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items);
		}

		// The same inventory update as a return to stock is used, with the counts gathered above.
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));
	}

	/**
	 * Passes the call on to the fuller overload, filling the extra arguments with false, null and
	 * a trailing null.
	 */
	public ArrayList issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment,
			long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate, Route route,int startRentFrom , Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode,
			Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade,
			int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
			boolean issueFromUniqueStock, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag,
			Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned, boolean updateUniqueItemsProductSize,boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, List<QualityGrade> cachedQG) throws ServerArchipelException {
			
		return issueNonPoolUniqueItem(issueDirect, wearerInventory, product, sizeDef, finishingMethod, wearerEmployment, workOrderID, processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode,
			flagStartDate, supplier, currency, customerRelated, itemWillBeSold,itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, issueFromStock, uniqueItem, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			issueFromUniqueStock, false, null, issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, putMissingFlag,
			missingFlagDate, missingFlagRemark, substProduct, substSize,
			qtyToIssue, workOrderLine, issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue, uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty, null, cachedQG);
	}
	
}
