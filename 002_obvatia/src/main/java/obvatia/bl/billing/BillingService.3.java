package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactWav;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService{

	private IPDStates pdStates;
	private IPDCityCounty pdCityCounty;
	private IPDRouteControl pdRouteControl;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
	private IPDCustomer pdCustomer;
	private IPDStop pdStop;
	private IPDPlant pdPlant;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	private IPDContactWav pdContactWav;
	private IPDContact pdContact;
	private IPDSafetyCheckHistory pdSafetyCheckHistory;
	private IPDReasonCode pdReasonCode;
	private IPDContactPerson pdContactPerson; 
	private IPDBusinessUnit pdBusinessUnit;

	/**
	 * Imports one route's PDA data (stops, invoices, invoice lines, calls, safety checks) into the
	 * route control and returns it. Returns it unchanged when the plant cannot be found, the
	 * route's settlement status is above 1, or its pocket PC status is already 2.
	 */
	public RouteControl importRouteControl(ProxyCallbackProgressListener proxyPL, RouteControlXML routeControlXML, ArrayList safety, 
			String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, 
			ArrayList invTransPerCust, ArrayList invTransContractPerCust, String directory, RALogFile log, 
			String plantCode, String pdaCode)  throws Exception 		
	{
		Timestamp today = new Timestamp(System.currentTimeMillis());
		DecimalFormat floatFormat = new DecimalFormat("###0.00#");
	    floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		String msgError = ""; 
		RouteControl routeControl = new RouteControl(routeControlXML.getID());		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		pdRouteControl.load(routeControl);	
		
		int debugLevel = 0;
		Plant plant = super.getSession().getCurrentBusinessUnit().getPlant();
		if (plantCode != null && !plantCode.equals("")){
			SelectionCriteria sc = new SelectionCriteria();
			ArrayList plants = null;
			try {
				sc.resetConditions();
				sc.addCondition("code", 1, plantCode, 9);
				plants = pdPlant.getCollection(sc);
				plant = (Plant)plants.get(0);
				pdPlant.load(plant);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				return routeControl;
			}
		
			try{
				debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
			} catch (Exception e){
				ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
			}
		}
		AppServer appServer = AppServer.getInstance(); 
		SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");
		writeInLog(log, new StringBuilder("Start Import Route  ").append(routeControl.getRoute().getRouteNumber()).append(" ").append(sdftLog.format(today)).toString(), 1);
		long statusSettledInvoiceID = appServer.getStatusID("IN", "2", super.getSession().getLocale()); 
		Status statusSettledInvoice = new Status(statusSettledInvoiceID);

		if (routeControl.getSettlementstatus() > 1){
			// test if route is still to be closed
			
			if (routeControl.getSettlementstatus() == 2){
				// the route is still under settlement
				writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is in progress!").toString(), 1);
				if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is in progress!").toString());
				return routeControl;
			}
			else{
				writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported.Settlement in complete!").toString(), 1);
				if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is completed!").toString());
				return routeControl;
			}
		}
		if (routeControl.getSettlementstatus() == 3){
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already completed!").toString());
			writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already completed!").toString(), 1);
			return routeControl;
		}
		
		if(routeControl.getPocketPCStatus() == 2){ 
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already imported!").toString());
			writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already imported!").toString(), 1);
			return routeControl;
		}
		//update the voucher amount!//update the start, end times from PDA 
		routeControl.setPocketPCStatus(2); 
		if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Import Route ").append(routeControl.getRoute().getRouteNumber()).toString()); 
		
		routeControl.setVoucherAmount(routeControlXML.getVoucherAmount());
		routeControl.setStartTime(routeControlXML.getStartTime());
		routeControl.setReturnTime(routeControlXML.getEndTime());
		
		routeControl.setStartMileage(routeControlXML.getStartMileage());
		routeControl.setEndMileage(routeControlXML.getEndMileage());
			
		if (routeControlXML.getSafetyRemarks() != null){
			routeControl.setSafetyRemarks(routeControlXML.getSafetyRemarks());
		}
	
		if (debugLevel >= 1) writeInLog(log, "Import separate garment ordering part!", 5);
		ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
    	boolean BKLModuleActive = false;
    	try{
    		BKLModuleActive = AppServer.getInstance().hasModule(plant.getCode(), "BKLBASIS");
    	} catch(Exception ex){
    		BKLModuleActive = false;
    	}
		// configVersion must parse as a number, or this throws NumberFormatException. Garment
		// ordering only runs from version 6.0 with the BKLBASIS module. Product, size and
		// finishing lookups need 4.0, and straight-even-return needs 7.0.
		double vers = Double.parseDouble(configVersion);		
		if (vers >= 6.0 && BKLModuleActive) {
			importPDAGarmentOrdering = Main.getBean(ImportPDAGarmentOrdering.class);
			importPDAGarmentOrdering.initialize(routeControl.getDrivingDate());
			importPDAGarmentOrdering.setPlantLogFile(plant, pdaCode, log, debugLevel);
			if (garmentFlagsPerCust != null && garmentFlagsPerCust.size() > 0)
				if (importPDAGarmentOrdering.importGarmFlags(proxyPL, garmentFlagsPerCust, directory) == false) {
					writeInLog(log, "Import Garment Flags aborted !", 3);
					throw new Exception("Import Garment Flags aborted!");
				}
			if (garmToReplacePerCust != null && garmToReplacePerCust.size() > 0)
				if (importPDAGarmentOrdering.importGarmToReplace(proxyPL, garmToReplacePerCust, routeControl.getDrivingDate(), directory) == false) {
					writeInLog(log, "Import Garments To Replace aborted!", 3);
					throw new Exception("Import Garments To Replace aborted!");
				}
			if (invTransPerCust != null && invTransPerCust.size() > 0)
				if (importPDAGarmentOrdering.importInvTrans(proxyPL, invTransPerCust, routeControl.getDrivingDate(), directory) == false) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!");
				}
			if (invTransContractPerCust != null && invTransContractPerCust.size() > 0)
				if (importPDAGarmentOrdering.importInvContractTrans(proxyPL, invTransContractPerCust, directory) == false) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!");
				}
		}
		
		boolean updateSTRAIGHTEVENRETURNSTATUS = false;
		Iterator itStop = routeControlXML.getAllStops().iterator();
		if (proxyPL != null) proxyPL.setNoOfSubunitsBar(routeControlXML.getAllStops().size());
		while (itStop.hasNext()){
			StopXML stopXML = (StopXML)itStop.next();			
			Stop stop = new Stop(stopXML.getID());
			pdStop.loadInfo(stop);	


			/* Load business unit for customer */
			if (proxyPL == null && stop.getCustomer() != null){
				try {
					Customer cust = pdCustomer.getCustomerMinimalInfo(stop.getCustomer().getID());
					if (cust != null && cust.getDefaultBU() != null && !super.getSession().getCurrentBusinessUnit().equals(cust.getDefaultBU())){
						pdBusinessUnit.loadInfo(cust.getDefaultBU());
						pdPlant.loadInfo(cust.getDefaultBU().getPlant());
						super.getSession().setBusinessUnit(cust.getDefaultBU());
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error BusinessUnit can not be set !");
				}
			}
			
			
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("\tImport Stop ").append(stop.getStopNumber()).toString());
			
			if (debugLevel >= 1) writeInLog(log, new StringBuilder("Start import stop ").append(stop.getStopNumber()).toString(), 5); 
			
			stop.setArrivalTime(stopXML.getArrivalTime());
			stop.setDepartureTime(stopXML.getDepartureTime());
			stop.setTravelMinutes(stopXML.getTravelMinutes());
			stop.setVisitMinutes(stopXML.getVisitMinutes());
			stop.setReasonCode(getAdjustmentReasonForStop(stopXML.getAllInvoices()));
			pdStop.storeInfo(stop);
			
			Iterator itInvoice = stopXML.getAllInvoices().iterator();
			while (itInvoice.hasNext()){
				InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML)itInvoice.next();
				
				InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
				try {
					pdInvoiceHeader.loadInfo(invoice);
					pdInvoiceHeader.loadDetails(invoice);
				
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}
				
				// An invoice that fails to load is only logged, and is then still checked against
				// the settled status.
				if (invoice.getStatus().equals(statusSettledInvoice)){
					// settled invoices are skipped
					if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Invoice header is already settled, import is not done for it !! ").append(invoice.getInvoiceNumber()).toString());
					writeInLog(log, new StringBuilder("Invoice header is already settled, import is not done for it !! ").append(invoice.getInvoiceNumber()).toString(), 1);
					
					continue;
				}
				
								
				invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
				invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
				
				boolean notadjreasoncode = invoiceXML.getAdjustmentReasonCode() == null || "".equals(invoiceXML.getAdjustmentReasonCode());
				// With a header reason code, the pay amount and cash collected are forced to 0.0.
				if (notadjreasoncode) {
					invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
					invoice.setCashCollected(invoiceXML.getCashCollected());
				} else {
					invoice.setPayThisAmount(0.0);
					invoice.setCashCollected(0.0);
				}
	
				
				invoice.setAdjustmentReason(getAdjustmentReason(invoiceXML.getAdjustmentReasonCode()));
				invoice.setCheckNumber(invoiceXML.getCheckNumber());
				Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
				double sumPayThisAmount = 0.0;
				double sumTotalPlusAdjustments = 0.0;
				double sumTotalMinusAdjustments = 0.0;
				// After the scan below, invoicereasonCode holds the last non-blank line reason
				// code in XML order, not the first.
				String invoicereasonCode="B"; // default when no invoice line has a reason code
				while (itInvoiceLine.hasNext()){
					InvoiceLineXML invoiceLineXML = (InvoiceLineXML)itInvoiceLine.next();
					if (invoiceLineXML.getAdjustmentReasonCode()!=null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))
                      invoicereasonCode=invoiceLineXML.getAdjustmentReasonCode();
				}
				itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
				while (itInvoiceLine.hasNext()){
					
					// The IDs stay -1 when the version is below 4.0, the line is not a product, or
					// a lookup fails. Those -1 values are then passed to the straight-even-return
					// search.
					long prodID = -1;
		    		long finID = -1;
		    		long sizeID = -1;		
		    		
					InvoiceLineXML invoiceLineXML = (InvoiceLineXML)itInvoiceLine.next();
					
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceLineXML.getID()), 9);
					ArrayList result = pdInvoiceLine.getCollection(sc, false);
					// A missing invoice line throws and aborts the import. Stops and invoices
					// stored before it stay stored.
					if (result.size() == 0) {
						writeInLog(log, new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found. Import interrupted").toString(), 1);
						if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found. Import interrupted").toString());
						throw new Exception(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found.").toString());
					}
					
					InvoiceLine invoiceLine = (InvoiceLine)result.get(0);
					invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());	
					if (invoiceLine instanceof InvoiceLineProduct){
						((InvoiceLineProduct)invoiceLine).setAdjustmentDeliveredQty(invoiceLineXML.getAdjustmentDeliveredQty());
					}
					
					// A line keeps its own reason code when its adjustment amount is zero or it
					// carries a non-blank code. Otherwise a nonzero adjustment without a code
					// takes the invoice-level code, and the XML line is updated too, so the null
					// test below treats it as adjusted.
					if(invoiceLineXML.getAdjustmentAmount()==0 || !(invoiceLineXML.getAdjustmentReasonCode()==null||"".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))){
					  invoiceLine.setAdjustmentReason(getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode()));
					} else {
					  invoiceLine.setAdjustmentReason(getAdjustmentReason(invoicereasonCode));
					  invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode);
					}
				    
					if (invoiceLineXML.getAdjustmentReasonCode() != null){
					  invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(invoiceLineXML.getAdjustmentAmount(),2));
					  // The stored adjustment amount is the resulting line total, not the delta.
					  // For example, amount 40.00 with PDA adjustment -5.00 stores 35.00, while
					  // the raw -5.00 goes into the PDA amount.
					  invoiceLine.setAdjustmentAmount(invoiceLine.getAmount() +invoiceLineXML.getAdjustmentAmount());//adjustment amount are calculated
					  invoiceLine.setAdjustmentAmount(ABSUtil.round(invoiceLine.getAdjustmentAmount(),2));
					} else {
						invoiceLine.setAdjustmentAmount(0.0);
						invoiceLine.setAdjustmentPDAAmount(0.0);
					}
					
					if (invoiceLine instanceof InvoiceLineVarious)
						((InvoiceLineVarious)invoiceLine).setOverAmount(invoiceLineXML.getOverAmount());
						
					//calculate the total amount to be payed 
					if (invoiceLine.isExtend() && notadjreasoncode){
						if (invoiceLineXML.getAdjustmentAmount() == 0)
							sumPayThisAmount += invoiceLine.getAmount();
						else{
							sumPayThisAmount += invoiceLine.getAdjustmentAmount();
						
							if (invoiceLineXML.getAdjustmentAmount() >= 0)
								sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount();
							else
								sumTotalMinusAdjustments -=  invoiceLineXML.getAdjustmentAmount();
						}
					}
					pdInvoiceLine.storeInfo(invoiceLine);
					
					vers = Double.parseDouble(configVersion);
					if (vers >= 4.0) {
						if (invoiceLine instanceof InvoiceLineProduct) {
							prodID = -1;
							if (invoiceLineXML.getCode() != null && !invoiceLineXML.getCode().equals("")){
								try{
									prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", invoiceLineXML.getCode());
								}
								catch(Exception e){
									if (debugLevel >= 6) writeInLog(log, new StringBuilder("Error when determine product ").append(invoiceLineXML.getCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);

								}
							}
							sizeID = -1;
							try{
								if (invoiceLineXML.getSizeCode() != null && !invoiceLineXML.getSizeCode().equals("")){
									sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", invoiceLineXML.getSizeCode());
								}
							}
							catch(Exception e){
								writeInLog(log, new StringBuilder("Error when determine sizedefinition ").append(invoiceLineXML.getSizeCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
							}
							finID = -1;
							try{
								if (invoiceLineXML.getFinCode() != null && !invoiceLineXML.getFinCode().equals("")){
									finID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", invoiceLineXML.getFinCode());
								}
							}
							catch(Exception e){
								writeInLog(log, new StringBuilder("Error when determine finishing method ").append(invoiceLineXML.getFinCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);

							}
						}				
					}
					
					if (invoiceLineXML.getOrderingReasonCode() != null && !"".equals(invoiceLineXML.getOrderingReasonCode().trim()) && invoiceLineXML.getOrderQty() != 0){
						if (debugLevel >= 1){
							if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Create invoiceline adjustment for ").append(invoiceLine.getInvoiceHeader().getInvoiceNumber()).append(" ").append(invoiceLine.getLineNumber()).toString());
							writeInLog(log, new StringBuilder("Create invoiceline adjustment for ").append(invoiceLine.getInvoiceHeader().getInvoiceNumber()).append(" ").append(invoiceLine.getLineNumber()).toString(), 5);
						}						
						InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invoiceLineXML.getID());
						invoiceLineAdjust.setID(invoiceLineXML.getID());
						invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty());
						ReasonCode reasoncode = null;
						try {
							long id = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", invoiceLineXML.getOrderingReasonCode());
							reasoncode = new ReasonCode(id);
							pdReasonCode.loadInfo(reasoncode);
							invoiceLineAdjust.setReasonCode(reasoncode); 
							try {
								// The start date falls back to invoice date plus 7 days when no
								// default is found. Trigger 3 sets the end date to start plus 7
								// days, only when the default date succeeded.
								invoiceLineAdjust.setStartDate(this.getDefaultStartDateForInvoiceLineAdjust(invoiceLineAdjust.getID())); 
								if (reasoncode.getInventoryTrigger() == 3) invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(invoiceLineAdjust.getStartDate(), 7));
							} catch (ServerArchipelException ex) {
								if (log != null)
									writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1);
								else
									ExceptionHandlerServer.handleWithLogOnly(ex, "Error customer has no visit days or No delivery scheme found for customer!");
							}
							try {
								if (invoiceLineAdjust.getStartDate() == null){
									Date nextSQLWeek = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);
									invoiceLineAdjust.setStartDate(nextSQLWeek);
								}
								// If create fails, for example because the row already exists, the
								// adjust record is stored instead.
								pdInvoiceLineAdjust.create(invoiceLineAdjust, false);
							} catch (Exception e1) {
								try {
									pdInvoiceLineAdjust.store(invoiceLineAdjust);
								} catch (Exception e2) {
									writeInLog(log, e2.getMessage(), 3);
									ExceptionHandlerServer.handleWithLogOnly(e2, e2.getMessage());
								}
							}
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						
					}
					if (debugLevel >= 1){
						writeInLog(log, new StringBuilder(" import from PDA invoice line number ").append(invoiceLine.getLineNumber()).toString(), 5);
					}
					
					vers = Double.parseDouble(configVersion);
					if (vers >= 7.0) {										
						try {
							if (invoiceLineXML.getPickUpQty() != 0 && (invoiceLineXML.getSER() == 1 || invoiceLineXML.getSER() == 2)){
								ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(stop.getCustomer().getID(), stop.getID(), prodID, sizeID, finID, invoice.getInvoiceDate(), invoiceLineXML.getPickUpQty());								
								if(aStraightEvenReturn != null && aStraightEvenReturn.size() > 0){
									pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
									updateSTRAIGHTEVENRETURNSTATUS = true;
								}
							}
						} catch (Exception e1) {
							writeInLog(log, e1.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e1, e1.getMessage());
						}
					}
					
					// Copies the stored line values onto the matching line in the invoice's loaded
					// list, so the tax and minimum-amount steps see the imported values.
					Iterator it = invoice.getInvoiceLines().iterator();	
					while (it.hasNext()){
						InvoiceLine il = (InvoiceLine)it.next();
						if (il.getID() == invoiceLine.getID()){
							il.setAdjustmentPDAAmount(invoiceLine.getAdjustmentPDAAmount()); 
							il.setTaxType(invoiceLine.getTaxType());
							il.setTaxGroup(invoiceLine.getTaxGroup());
							il.setAmount(invoiceLine.getAmount()); 						
							il.setAdjustmentReason(invoiceLine.getAdjustmentReason());
							il.setExtend(invoiceLine.isExtend());
							il.setInvoiceLineType(invoiceLine.getInvoiceLineType());
							il.setAdjustmentAmount(invoiceLine.getAdjustmentAmount());
						}
					}		
				}
 
				pdCustomer.loadInfo(invoice.getCustomer());
				double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);
				boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
				// A minimum-amount line is only created when the plant defines that line type and
				// 0 < sumPayThisAmount < the customer minimum. For example, lines summing 12.00
				// against a 25.00 minimum qualify, but 0.00 does not.
				if (sumPayThisAmount > 0 && minInvoiceAmountPerCustomer > 0 && sumPayThisAmount < minInvoiceAmountPerCustomer){
					//creating invoice line type 17 minimum invoice amount
				} else createMinInvAmount = false;
				if (createMinInvAmount){ 
					invoiceManualMaintenance.refreshDBInfoForManualIH(invoice.getCustomer().getID());
					if (invoice.getCustomer().getStates() != null){
						pdStates.load(invoice.getCustomer().getStates());
						invoiceManualMaintenance.loadStatesTaxGroup(invoice.getCustomer().getStates());
					}
					if (invoice.getCustomer().getCityTaxAuthority() != null)
						pdCityCounty.load(invoice.getCustomer().getCityTaxAuthority());
					if (invoice.getCustomer().getCountyTaxAuthority() != null)
						pdCityCounty.load(invoice.getCustomer().getCountyTaxAuthority());
					invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoice, createMinInvAmount, true, true);
					RouteAssistantMergeWS ra = Main.getBean(RouteAssistantMergeWS.class);
					ra.initPD();
					ra.updateTaxes(invoice, invoiceManualMaintenance);
					double invoicePayThisAmount = 0.0; 
					double amounts = 0.0;
					double adjAmounts = 0.0;
					Iterator it = invoice.getInvoiceLines().iterator();	
					ReasonCode lastReasonCodeFromList = null;
					// lastReasonCodeFromList carries the most recent reason seen in list order. A
					// type 17 line found before any reasoned line keeps its amount as a plain
					// amount.
					while (it.hasNext()){
						InvoiceLine il = (InvoiceLine)it.next();
						if (il.getAdjustmentReason() != null) lastReasonCodeFromList = il.getAdjustmentReason();
						if (il.getInvoiceLineType().getType() == 17 && lastReasonCodeFromList != null){
							// move the minimum invoice amount into the adjustment
							double minAmount = il.getAmount();
							il.setAdjustmentAmount(minAmount);
							il.setAdjustmentReason(lastReasonCodeFromList);
							il.setAmount(0.0);
							pdInvoiceLine.storeInfo(il);
						} 						
						if (il.getAdjustmentReason() != null) {
							adjAmounts += il.getAdjustmentAmount();
						}	else {
							amounts += il.getAmount();						
						} 
					}
					// The recomputed total replaces both the header pay amount and
					// sumPayThisAmount, so the mismatch checks below compare it against itself.
					invoicePayThisAmount = amounts + adjAmounts;
					invoice.setPayThisAmount(invoicePayThisAmount);
					sumPayThisAmount = invoicePayThisAmount;
					pdInvoiceHeader.storeInfo(invoice);
				}
				
				//one more correction. Round all values to two decimal floats because we've compaired them with == operator even for Double fields.
				sumPayThisAmount = ABSUtil.round(sumPayThisAmount,2);
				sumTotalPlusAdjustments = ABSUtil.round(sumTotalPlusAdjustments,2);
				sumTotalMinusAdjustments = ABSUtil.round(sumTotalMinusAdjustments,2);
				if (debugLevel >= 6){ 
					
					writeInLog(log, new StringBuilder("invoice  ").append(invoice.getInvoiceNumber()).append(" payThisAmount = ").append(" ").append(invoice.getPayThisAmount()).toString(), 5);
					writeInLog(log, new StringBuilder("sumPAyThisAmount=").append(floatFormat.format(sumPayThisAmount)).toString(), 5);
				}
				/* value of sumPayThisAmount and invoice.getPayThisAmount() can be different at this point */
				
				if (notadjreasoncode){
					if (invoice.getPayThisAmount() != sumPayThisAmount)
						writeInLog(log, new StringBuilder("Sum of invoicelines (=").append(sumPayThisAmount).append(") does not match payThisAmount invoice ").append(invoice.getPayThisAmount()).append(" for invoice ").append(invoice.getInvoiceNumber()).append(", please solve this problem in settlement form.").toString(), 3);
				    if (invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) 
					    writeInLog(log, new StringBuilder("Sum of invoiceline plus adjustments (=").append(sumTotalPlusAdjustments).append(") does not match total invoice plus adjustment ").append(invoice.getTotalPlusAdjustment()).append("for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
				    if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments)
					    writeInLog(log, new StringBuilder("Sum of invoiceline minus adjustments (=").append(sumTotalMinusAdjustments).append(") does not match total invoice minus adjustment ").append(invoice.getTotalMinusAdjustment()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);				    
					// The check is prebilled = pay - plus + minus, after rounding to 2 places. For
					// example, pay 110.00, plus 15.00, minus 5.00 expects prebilled 100.00.
					if (ABSUtil.round(invoice.getPreBilledAmount(),2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(),2)){					
						writeInLog(log, new StringBuilder("Invoice ").append(invoice.getInvoiceNumber()).append(" ").append("pay this amount != prebilled + plus - minus").append(" invoice.getPayThisAmount()=").append(invoice.getPayThisAmount()).append(" invoice.getTotalPlusAdjustment() =").append(invoice.getTotalPlusAdjustment()).append(" invoice.getTotalMinusAdjustment() =").append(invoice.getTotalMinusAdjustment()).append(" invoice.getPreBilledAmount() = ").append(invoice.getPreBilledAmount()).toString(), 3);
						writeInLog(log, "Please solve this problem in settlement form!", 3);				
					}
				}

				

				// This sums the lines of this invoice with extend set to Y, excluding line types
				// 18 and 14. The result is stored as the total excluding VAT.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
				sc.addCondition("invoiceLineType_id", 2, Long.valueOf(18L), 9);
				sc.addCondition("extend", 1, "Y", 9); 
				sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 9);
				double totalAmtExclVAT = pdInvoiceLine.getSumOfAmountsOrAdjustments(sc);
				
				
				totalAmtExclVAT = ABSUtil.round(totalAmtExclVAT, 2);
				invoice.setTotalAmountExclVAT(totalAmtExclVAT);
				
				pdInvoiceHeader.storeInfo(invoice);
				pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());
				
				// The old values are captured before updateTotalPlusTotalMinusAdj, which may
				// change them on the invoice, so the log can show both.
				String oldValues = new StringBuilder("| old values plusAdj = ").append(invoice.getTotalPlusAdjustment()).append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString();
				boolean updated = pdInvoiceHeader.updateTotalPlusTotalMinusAdj(invoice);
				
				if (updated){ 		
					if (debugLevel >= 1){
						writeInLog(log, new StringBuilder("invoiceHeader totalMinusAdjustment/ totalPlusAdjustment has been recalculated ").append(invoice.getInvoiceNumber()).append(oldValues).append(" | new values plusAdj = ").append(invoice.getTotalPlusAdjustment()).append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString(), 5);
					}
				}				
				
				if (debugLevel >= 1)
					writeInLog(log, new StringBuilder("import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);
				
				if (invoiceXML.getSignature() != null){
					String personIdentification = invoiceXML.getPersonIdentification();
					// The person identification is cut to its first 6 characters before the
					// signature is stored.
					if (personIdentification != null && personIdentification.length() > 6)
						personIdentification = invoiceXML.getPersonIdentification().substring(0, 6);
					pdInvoiceHeader.createInvoiceSignature(invoice.getID(), 
							personIdentification,
							invoiceXML.getSignature());
					if (debugLevel >= 1) writeInLog(log, new StringBuilder("create signature for invoice ").append(invoice.getInvoiceNumber()).toString(), 5);
				}
				
			}
			if (stopXML.getAllCalls() != null){
				if (debugLevel >= 1) writeInLog(log, "start process cals", 5);
				
				Iterator itCall = stopXML.getAllCalls().iterator();
				while (itCall.hasNext()){
					CallXML callXML = (CallXML)itCall.next();
					// A null entry stops processing of all remaining calls for this stop, not just
					// this one.
					if (callXML == null) break;
					
					int status = callXML.getStatus();
					String contactCategory = callXML.getContactCategory();
					int cp = callXML.getContactPerson();
					
					ContactCategory ccateg = null;
					try{
						long id = HelperService.getIDByCode("CONTACTCATEGORY", "CODE", "CONTACTCATEGORY_ID", contactCategory);
						ccateg = new ContactCategory(id);
					} catch (Exception e){
						writeInLog(log, new StringBuilder("Contact Category with code ").append(contactCategory).append(" ").append("not found !").toString(), 5);
			
					}
					
					ContactPerson cpers = null;
					try{
						msgError = new StringBuilder("Fail to find contact person number = ").append(cp).toString();
						// Contact persons are found by customer and person number. msgError is set
						// before each step so the log names whichever step failed.
						long contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID", "CUSTOMER_ID", Long.valueOf(stop.getCustomer().getID()), "CONTACTPERSONNUMBER", Integer.valueOf(cp));
						msgError = new StringBuilder("Fail to load contact personID = ").append(contactPersonID).toString();
						cpers = new ContactPerson(contactPersonID);
						pdContactPerson.loadInfo(cpers);
					}
					catch(Exception e){
						writeInLog(log, msgError, 5);
					}
					// a call number of 20 or more characters marks a call created on the PDA
					if (callXML.getCallNumber().length() >= 20) { 
						Contact call = new Contact();
						long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + super.getSession().getCurrentBusinessUnit().getCode());
						call.setCallNumber(callNumber);				
						call.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
						call.setNewDate(routeControl.getDrivingDate());
						call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
						call.setInprogressDate(status == 3 ? routeControl.getDrivingDate() : ABSUtil.getABSMaxDate());
						call.setCloseDate(status == 4 ? routeControl.getDrivingDate() : ABSUtil.getABSMaxDate());
						call.setStatus(status);
						call.setContactCategory(ccateg);
						if (cpers != null) {
							call.setContactPerson(cpers);
							call.setContactPersonName(cpers.getName());
						}
						call.setCreatedByUser(super.getSession().getSysUserProfile());
						call.setCreatedByUserName(routeControl.getDriver().getName());
						call.setBusinessUnit(super.getSession().getCurrentBusinessUnit());
						String notes = callXML.getNotes();
						// Notes and follow-up notes are cut to 500 characters.
						if (notes != null && notes.length() > 500){
							notes = notes.substring(0, 500);
						}
						String followupNotes = callXML.getFollowUpNotes();
						if (followupNotes != null && followupNotes.length() > 500){
							followupNotes = followupNotes.substring(0, 500);
						}
						call.setContactNotes(notes);
						call.setFollowUpNotes(followupNotes);
						call.setShowOnRouteList(true);
						call.setStop(new Stop(stop.getID())); 
						long id = pdContact.create(call);
						
						if (callXML.getVoiceMessage() != null){
							ContactWav wav = new ContactWav(id);
							wav.setContactWav(callXML.getVoiceMessage());
							pdContactWav.create(wav);
							
							if (debugLevel >= 1) writeInLog(log, new StringBuilder("create wav contact for  contact wav ID ").append(id).toString(), 5);
						}
						
						
						if (debugLevel >= 1) writeInLog(log, new StringBuilder("create call ").append(callNumber).toString(), 5);
					}
					else {
						long id = 0;
						try {
							id = HelperService.getIDByCode("CONTACT", "CALLNUMBER", "CONTACT_ID",Long.valueOf(callXML.getCallNumber()));
						} catch (Exception e) {
							writeInLog(log, new StringBuilder("Contact with call number ").append(callXML.getCallNumber()).append(" ").append("not found !").toString(), 5);
							writeInLog(log, "Import Contact not finished!", 5);
							if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Contact with call number ").append(callXML.getCallNumber()).append(" ").append("not found, please check it can not be imported!").toString());
						}
						if (id > 0){
							Contact call = new Contact(id);					
							pdContact.load(call);							
							// Dates are only set when the status actually changes, so re-importing
							// the same status keeps the original follow-up, in-progress or close
							// date.
							if (status == 2 && call.getStatus() != 2){
								call.setFollowUpdate(ABSUtil.getSQLTimestamp(routeControl.getDrivingDate(), ABSUtil.fromLongToTime(0L)));
								call.setFollowUpByUser(super.getSession().getSysUserProfile());
								call.setFollowUpByUserName(super.getSession().getSysUserProfile().getName());
							}
							if (status == 3 && call.getStatus() != 3){
								call.setInprogressDate(routeControl.getDrivingDate());
							}
							if (status == 4 && call.getStatus() != 4)
								call.setCloseDate(routeControl.getDrivingDate());
							call.setStatus(status);
							
							call.setContactCategory(ccateg);
							if (cpers != null) {
								call.setContactPerson(cpers);
								call.setContactPersonName(cpers.getName());
							}
							String notes = callXML.getNotes();
							if (notes != null && notes.length() > 500){
								notes = notes.substring(0, 500);
							}
							String followupNotes = callXML.getFollowUpNotes();
							if (followupNotes != null && followupNotes.length() > 500){
								followupNotes = followupNotes.substring(0, 500);
							}					
							call.setContactNotes(notes);
							call.setFollowUpNotes(followupNotes);
							if (call.getStop() == null) call.setStop(new Stop(stop.getID()));
							pdContact.store(call);
							if (callXML.getVoiceMessage() != null){
								ContactWav wav = call.getContactWav();
								if (wav == null) wav = new ContactWav(call.getID());
								wav.setContactWav(callXML.getVoiceMessage());
								if (call.getContactWav() == null)
									pdContactWav.create(wav);
								else pdContactWav.store(wav);
								if (debugLevel >= 1) writeInLog(log, new StringBuilder("create/store wav contact for  contact wav ID ").append(call.getID()).toString(), 5);
							}
							
						}
						if (debugLevel >= 1) writeInLog(log, new StringBuilder("store call ").append(callXML.getCallNumber()).toString(), 5);
					}
					
				}
				if (debugLevel >= 1) writeInLog(log, "end start process cals", 5);
			}
			if (proxyPL != null) proxyPL.incrementSubUnitsBar();	
			
		}
		if (routeControl.getTruck().getCode() != null && !routeControl.getTruck().getCode().equals("") && safety != null){
			if (debugLevel >= 1) writeInLog(log, "  import safety ", 5);
			Iterator it = safety.iterator();
			while (it.hasNext()){
				SafetyXML safetyXML = (SafetyXML)it.next();
				// Only checks marked ok or needing maintenance are recorded. Each matching truck
				// check gets a new last check date and a history row.
				if (!safetyXML.isOk() && !safetyXML.isNeedsMaintenance()) continue;
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("safetycheck_code", 1, safetyXML.getCode(), 9);			
				sc.addCondition("plant", 1, Long.valueOf(routeControl.getPlant().getID()), 9);
				sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
				
				ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);
				if (safetyChecks != null && safetyChecks.size() > 0){
					Iterator it2 = safetyChecks.iterator(); //actually this would be one safety check!
					while (it2.hasNext()){
						SafetyCheckPerTruck sct = (SafetyCheckPerTruck)it2.next();
						sct.setLastCheckDate(routeControl.getDrivingDate());
						pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);
						SafetyCheckHistory sch = new SafetyCheckHistory(); 
						sch.setCheckDate(routeControl.getDrivingDate());
						sch.setTruck(sct.getTruck());
						sch.setSafetyCheck(sct.getSafetyCheck());
						sch.setNeedsMaintenance(safetyXML.isNeedsMaintenance());
						pdSafetyCheckHistory.create(sch);
					}
				}
				
			}
		}
		// The straight-even-return status is set to 1 only when at least one update happened on
		// this route.
		if (updateSTRAIGHTEVENRETURNSTATUS){
			routeControl.setStraightEvenReturnStatus(1);
		}
		
		// Route totals are refilled from the stored invoice headers before the route control is
		// saved.
		pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		pdRouteControl.storeInfo(routeControl);
		
		today = new Timestamp(System.currentTimeMillis());
		writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" for ").append(sdftLog.format(today)).append(" is successfully imported!").toString(), 1);
		
		return routeControl;
	}

	
}
