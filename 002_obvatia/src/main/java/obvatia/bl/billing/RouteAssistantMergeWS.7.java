package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Imports route invoices and garment-ordering data sent from a mobile device and merges them into
 * the stored invoices. The bean has prototype scope, so each import gets its own instance. Fields
 * such as invoiceManualMaintenance are therefore set up once per run and are not shared between
 * runs.
 */
@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS { 


	private BillingService billingService;
	/**
	 * <p>
	 * Start method for import routes-invoices
	 * </p>
	 * 
	 * 
	 * @param safetyRoute
 	 * @param plant
	 * @param pdaCode
	 * @param garmentFlagsPerCust
	 * @param garmentToReplacePerCust
	 * @param invTransPerCust
	 * @param invTransContractPerCust
	 * @param invoiceList
	 * @throws Exception
	 */
	public RouteControl importNoTransaction(
			ArrayList safetyRoute,
 			Plant plant,
			String pdaCode,
			ArrayList garmentFlagsPerCust,
			ArrayList garmentToReplacePerCust,
			ArrayList invTransPerCust,
			ArrayList invTransContractPerCust,
			ArrayList invoiceList
 			) throws Exception
	
	{
		Timestamp today = new Timestamp(System.currentTimeMillis());
		
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.'); // decimal mark
		otherSymbols.setGroupingSeparator(',');
		// The pattern gives two or three decimals with a point and no grouping. With HALF_UP,
		// 1234.5 prints as "1234.50" and 1.23456 as "1.235". It is used only for log output.
		DecimalFormat floatFormat = new DecimalFormat("###0.00#", otherSymbols);
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
   		AppServer service = AppServer.getInstance();
	
		writeInLog(log, new StringBuilder("Start Import Transactions  ").
				append(sdftLog.format(today)).toString(), 1);
 			
		//invoice status settled
		long statusSettledInvoiceID = service.getStatusID("IN", "2", session.getLocale());
		Status statusSettledInvoice = new Status(statusSettledInvoiceID);

		writeInLog(log, "Import separate garment ordering part!", 5);
		ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
	    // Garment ordering runs only when the module is active. Each part that reports failure
	    // throws, so no safety check or invoice of this batch gets imported.
	    if (BKLModuleActive) {
 			importPDAGarmentOrdering = Main.getBean(ImportPDAGarmentOrdering.class);
			importPDAGarmentOrdering.initialize(null);
			importPDAGarmentOrdering.setPlantLogFile(plant, pdaCode, log, debugLevel);
 
			// import of GarmentFlags
			if (garmentFlagsPerCust != null && garmentFlagsPerCust.size() > 0) {
				if (!importPDAGarmentOrdering.importGarmFlags(null, garmentFlagsPerCust, "")) {
 					writeInLog(log, "Import Garment Flags aborted !", 3);
					throw new Exception("Import Garment Flags aborted!"); 
				}
			} else
				writeInLog(log, "No Garment Flags found to import !", 3);

			// import of GarmentToReplace
			if (garmentToReplacePerCust != null && garmentToReplacePerCust.size() > 0) {
				if (!importPDAGarmentOrdering.importGarmToReplace(null, garmentToReplacePerCust, null, "")) {
 					writeInLog(log, "Import Garments To Replace aborted!", 3);
					throw new Exception("Import Garments To Replace aborted!"); 
				}
			} else
				writeInLog(log, "No Garments To Replace found to import!", 3);
 
			// import of InventoryTransaction
			if (invTransPerCust != null && invTransPerCust.size() > 0) { 
				if (!importPDAGarmentOrdering.importInvTrans(null, invTransPerCust, null, "")) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!"); 
				}
			} else
				writeInLog(log, "No Inventory Transaction found to import!", 3);

			// import of InventoryTransactionContract
			if (invTransContractPerCust != null && invTransContractPerCust.size() > 0) {  
				if (!importPDAGarmentOrdering.importInvContractTrans(null, invTransContractPerCust, "")) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!"); 
				}
			} else
				writeInLog(log, "No Inventory Transaction found to import!", 3);
 
	    }
	    
	    // Safety check
 		boolean updateSTRAIGHTEVENRETURNSTATUS = false; 
		// The flag above is set only later, by straight even return matches on invoice lines. The
		// safety check itself does not change it.
		if ((safetyRoute != null) && (safetyRoute.size() > 0)) 
			importSafetyCheck20(safetyRoute);
		else	 
			writeInLog(log, "  No Safety per Routes info to import", 5);

		// import invoices 
		long prevRouteID = -1;
		// A single RouteControl object is reused for all routes. On each route change, loadInfo
		// overwrites it with the new route's data.
		RouteControl routeControl = new RouteControl(); 
		// With no invoices, the route control is returned as it is. No route totals are filled in
		// and no straight even return status is stored.
		if ( (invoiceList == null) || (invoiceList.size() == 0) ) {
			writeInLog(log, "  No invoices to import! ", 5);
			return routeControl;
		}
		
		Iterator itInvoice = invoiceList.iterator();
		while (itInvoice.hasNext()) { 
			// invoice values
			InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) itInvoice.next();  					 
			InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
			
			// Invoices of one route are expected to follow each other. On a route change, the
			// pending straight even return status is stored for the previous route before the
			// object is reloaded. -1 marks that no route has been handled yet.
			if (invoiceXML.getRouteID() != prevRouteID) {
				
				if (prevRouteID != -1) {
					if (updateSTRAIGHTEVENRETURNSTATUS) {
						routeControl.setStraightEvenReturnStatus(1);
						pdRouteControl.storeInfo(routeControl);
					 }
				}
				
				routeControl.setID(invoiceXML.getRouteID());
				pdRouteControl.loadInfo(routeControl);
				// The business unit is switched only when one is found. Otherwise the previous one
				// stays current, and it still gets this plant.
				BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID());
				if (bu != null)
					session.setBusinessUnit(bu);
				session.getCurrentBusinessUnit().setPlant(plant);
				prevRouteID = invoiceXML.getRouteID();
			}
			
			// Invoices of a route that may not be imported are skipped, but the route has already
			// been loaded above.
			if (!canBeRouteImported(routeControl))
				continue;
			// load invoice header info
			try {
				pdInvoiceHeader.loadInfo(invoice);
				pdInvoiceHeader.loadDetails(invoice);

 			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			// Settled invoices are never changed by the import.
			if ( invoice.getStatus().equals(statusSettledInvoice) ) {
				writeInLog(log, new StringBuilder("Invoice header is already settled, import is not done for it !! ").
						append(invoice.getInvoiceNumber()).toString(), 1);
				continue;
			}				
				 
			if (debugLevel >= 1)
				writeInLog(log, new StringBuilder("Start of Import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);

			double sumPayThisAmount = 0;
			double sumTotalPlusAdjustments = 0;
			double sumTotalMinusAdjustments = 0;
			
			// without an adjustment reason on the invoice, the adjustment data of the invoice and its lines are imported;
			// with one, the adjustments are reset
			boolean notAdjReasonCode = (invoiceXML.getAdjustmentReasonCode() == null)
					|| ("".equals(invoiceXML.getAdjustmentReasonCode()));

 						
			if (notAdjReasonCode) {
				// set values received from the device
				invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
				invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
				invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
				invoice.setCashCollected(invoiceXML.getCashCollected());	
			} else {
				invoice.setTotalPlusAdjustment(0);
				invoice.setTotalMinusAdjustment(0);
				invoice.setPayThisAmount(0);
				invoice.setCashCollected(0);
			}
			
			invoice.setAdjustmentReason( getAdjustmentReason(invoiceXML.getAdjustmentReasonCode()) );
			invoice.setCheckNumber( invoiceXML.getCheckNumber() );
 			
			// import all invoice lines
			Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
			// Fallback reason code, used when no line carries a reason code of its own.
			String invoicereasonCode = "B";
			
			// the last adjustment reason code found on the invoice lines
			while (itInvoiceLine.hasNext()) {
				InvoiceLineXML invoiceLineXML = (InvoiceLineXML) itInvoiceLine
						.next();

				// Blank codes, after trimming, count as absent. When several lines carry a code,
				// the last one wins.
				if (invoiceLineXML.getAdjustmentReasonCode() != null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim())
						){
					invoicereasonCode = invoiceLineXML.getAdjustmentReasonCode();
					
				}
			}

	        // The lines are walked a second time, now with the fallback code known.
	        itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
			
			while (itInvoiceLine.hasNext()) { 
				long prodID = -1;
				long finID = -1;
				long sizeID = -1;
				// invoice line data
				InvoiceLineXML invoiceLineXML = (InvoiceLineXML) itInvoiceLine.next();  

 
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("invoiceLine_id", 1, invoiceLineXML.getID(), 9);
				ArrayList result = pdInvoiceLine.getCollection(sc, false);
				// A line unknown to the database aborts the whole import, including the invoices
				// that are still left.
				if (result.size() == 0) {
					writeInLog(log, new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").
							append("not found. Import interrupted").toString(), 1);
			
					throw new Exception(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").
							append("not found.").toString());
				}
				InvoiceLine invoiceLine = (InvoiceLine) result.get(0);

				if (notAdjReasonCode){
					// write some values received from the device
					invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());
					if (invoiceLine instanceof InvoiceLineProduct)
						((InvoiceLineProduct) invoiceLine).setAdjustmentDeliveredQty(invoiceLineXML.getAdjustmentDeliveredQty( ));
					
					// an adjusted amount without reason code gets the reason code found on the invoice lines
					if (invoiceLineXML.getAdjustmentAmount() != 0 &&(invoiceLineXML.getAdjustmentReasonCode() == null
					|| "".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))){ 
						
						invoiceLine.setAdjustmentReason( getAdjustmentReason(invoicereasonCode) );
						invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode );
					}else{
						
					invoiceLine.setAdjustmentReason( getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode()) );
					}

					
					// The device sends a delta, and the stored adjustment amount is the line
					// amount plus that delta, rounded to 2 decimals. Example: amount 10.00 and
					// delta -2.50 give 7.50.
					if (invoiceLineXML.getAdjustmentReasonCode() != null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim())) {
						invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(invoiceLineXML.getAdjustmentAmount(), 2) );
						invoiceLine.setAdjustmentAmount(invoiceLine.getAmount()+invoiceLineXML.getAdjustmentAmount());
						invoiceLine.setAdjustmentAmount(ABSUtil.round(invoiceLine.getAdjustmentAmount(), 2) );
						
							if (useRouteCheckInScreen){
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Creating Invoice Line Adjustment Transaction with reasonCode ").
											append(invoiceLineXML.getAdjustmentReasonCode()).toString(), 1);
								ReasonCode reasonCode = getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode());
								
						   		// Stays -1 when the device code is not found for this plant. The
						   		// transaction is still created, with that ID.
						   		long mobileDeviceID = -1;
								try{
						            mobileDeviceID = HelperService.
											getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
														"PLANT_ID", plant.getID(), 
														"CODE", pdaCode);
								}catch (Exception ex){
									ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
								}					
								
								RouteTransaction rt = new RouteTransaction();
								
								rt.setRouteControl(routeControl);
								rt.setStop(invoice.getStop());
								rt.setInvoiceHeader(invoice);
								rt.setInvoiceLine(invoiceLine);
								rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
								Timestamp nowTS = new Timestamp(System.currentTimeMillis());
								rt.setPdaCreationTimestamp(nowTS);
								rt.setImportedTimestamp(nowTS);
								rt.setMobileDevice(new MobileDevice(mobileDeviceID));
								rt.setReasonCode(reasonCode);
								
								// The transaction type depends on whether the adjusted amount lies
								// below the original amount. Equal amounts count as an increase.
								if ( invoiceLine.getAdjustmentAmount() < invoiceLine.getAmount() )
									rt.setRouteTransactionType(new RouteTransactionType(701)); //Invoice Line - Adjustment Reduced Amount
								else
									rt.setRouteTransactionType(new RouteTransactionType(702)); //Invoice Line - Adjustment Increased Amount
								
								// set status to approve automatically
								rt.setApprovalStatus(1);
								rt.setApprovalTimestamp(nowTS);
								rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
								
								// The quantities are cast to int, which drops any fraction.
								rt.setNumberValue1((int) invoiceLine.getAdjustmentBilledQty());
								
								rt.setNumberValue2((int)((invoiceLine instanceof InvoiceLineProduct) ? 
																((InvoiceLineProduct)invoiceLine).getAdjustmentDeliveredQty() : 0));
								rt.setDoubleValue1(invoiceLineXML.getAdjustmentAmount());
								rt.setDoubleValue2(invoiceLineXML.getOverAmount());
								
								try {
									pdRouteTransaction.create(rt);
									if (debugLevel > 1) 
										writeInLog(log, new StringBuilder("Created Invoice Line Adjustment Transaction ").
												append(rt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
												append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1);	
	 
								} catch (Exception ex) {
									writeInLog(new StringBuilder("Error while creating INVOICE ADJUSTMENT Transaction  for invoice number  ").
											append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, ex);
								}
								
								try {
									pdReasoncode1.loadInfo(rt.getReasonCode( ));
								} catch (Exception ex) {
									writeInLog( ex.getMessage(), 3, ex);
								}
								int typeOfMerchandise = -1;
								if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getProduct() != null)
									typeOfMerchandise = ((InvoiceLineProduct)invoiceLine).getProduct().getTypeOfMerchandise();
								
								int reasonCodeInventoryTrigger = (rt.getReasonCode( ) != null) ? rt.getReasonCode( ).getInventoryTrigger( ) : -1;
								
								try {
									// An inventory transaction is created only when all of these
									// hold: the reason code's inventory trigger is 1 to 4 or 6,
									// the product's merchandise type is 1, the line has no wearer
									// employment, and the adjusted billed quantity is not zero.
									if (((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4) || (reasonCodeInventoryTrigger == 6)) 
												&& (typeOfMerchandise == 1)
												&& invoiceLine instanceof InvoiceLineProduct 
												&& ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null
												&& invoiceLine.getAdjustmentBilledQty() != 0){
										InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
										
										RouteTransaction rtt = new RouteTransaction();
										
										rtt.setRouteControl(routeControl);
										rtt.setStop(invoice.getStop());
										rtt.setInvoiceHeader(invoice);
										rtt.setInvoiceLine(invoiceLine);
										rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
										nowTS = new Timestamp(System.currentTimeMillis());
										rtt.setPdaCreationTimestamp(nowTS);
										rtt.setImportedTimestamp(nowTS);
										rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
										rtt.setReasonCode(reasonCode);
										// A negative billed quantity selects type 308, and any
										// other value selects 309.
										if(invoiceLine.getAdjustmentBilledQty() < 0){
											rtt.setRouteTransactionType(new RouteTransactionType(308));
										}else{
											rtt.setRouteTransactionType(new RouteTransactionType(309));
										}
										
										pdRouteTransactionType.load(rtt.getRouteTransactionType());
										// Transaction types that need manual approval are left
										// pending with status 0. All others are approved at once.
										if (rtt.getRouteTransactionType().isApproveManually_YN())
											rtt.setApprovalStatus(0);
										else {
											// set status to approve automatically
											rtt.setApprovalStatus(1);
											rtt.setApprovalTimestamp(nowTS);
											rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
										}
										// The product list entry is looked up only when the line
										// has none. It is then kept on the line, so later lookups
										// reuse it.
										if (ilp.getProductListPerCustomer() == null) {
											ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
													ilp.getInvoiceHeader().getInvoiceDate(),
													ilp.getInvoiceHeader().getCustomer().getID(),
													ilp.getProduct().getID(),
													ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
													ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
											ilp.setProductListPerCustomer(plpc);
											ilp.setPLPC(plpc);
										}
										rtt.setPlpc(ilp.getProductListPerCustomer());
										rtt.setNumberValue1((int)invoiceLine.getAdjustmentBilledQty());
									 
										rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
										rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
										rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);
										
										try {
											// The next delivery is searched from the day after the
											// invoice date. For trigger 3 an end date 7 days later
											// is set as well. If the customer has no delivery
											// scheme, the dates stay unset.
											Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
													invoice.getCustomer().getID(), -1, 0, false);
											rtt.setDateValue1(nextDeliveryDate);
											if (reasonCodeInventoryTrigger == 3)
												rtt.setDateValue2(ABSUtil.getDatePlusDays(nextDeliveryDate,7));
										} catch (ServerArchipelException ex) {
											writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
										}
										
										try {
											pdRouteTransaction.create(rtt);
											if (debugLevel > 1) 
												writeInLog(log, new StringBuilder("Created invoice line Inventory Transaction ").
														append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
														append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1); 
										} catch (Exception e) {
											writeInLog(new StringBuilder("Error while creating invoice line INVENTORY TRANSACTION for invoice number  ").
													append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
				 						}
									}
								} catch (Exception ex) {
									writeInLog(new StringBuilder("Error while Creating INVENTORY TRANSACTION/ONE TIME ORDER  for invoice number  ").
											append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, ex);
								}
							
							}

					}else {
							// A reason code is missing here, so any device delta on this line is
							// discarded.
							invoiceLine.setAdjustmentAmount( 0); 
							invoiceLine.setAdjustmentPDAAmount(0);
						}
				} else { 
					// With an invoice-level reason, all line adjustments are reset. Delivered
					// quantity and PDA amount are left as they are.
					invoiceLine.setAdjustmentBilledQty(0);
					
		 			invoiceLine.setAdjustmentAmount( 0); 
			  	}
				
				if (invoiceLine instanceof InvoiceLineVarious) {
					if (notAdjReasonCode) 
						((InvoiceLineVarious)invoiceLine).setOverAmount(invoiceLineXML.getOverAmount()); 
				}
				
				// Only extended lines add up to the totals. A line without a delta adds its
				// amount. A line with a delta adds its adjusted amount, and the delta goes into
				// the plus or the minus sum. Minus is kept positive: a delta of -3.00 adds 3.00 to
				// it.
				if (invoiceLine.isExtend()) { 
					if (notAdjReasonCode){
						if (invoiceLineXML.getAdjustmentAmount() == 0) {
							sumPayThisAmount += invoiceLine.getAmount();
						} else {
							sumPayThisAmount += invoiceLine.getAdjustmentAmount();
							if (invoiceLineXML.getAdjustmentAmount( ) >= 0)
								sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount( );
							else {
								sumTotalMinusAdjustments -=invoiceLineXML.getAdjustmentAmount( );
							}
						}
					}
				}

				// save the invoice line
				pdInvoiceLine.storeInfo(invoiceLine);
				
				//  determine product/sizedefinition/finishing method
				if (invoiceLine instanceof InvoiceLineProduct) {
					// These IDs feed the straight even return lookup below. -1 means unknown.
					prodID = -1;
					if (invoiceLineXML.getCode() != null 
							&& !invoiceLineXML.getCode().equals("")) {
						try {
							prodID =  HelperService.getIDByCode( "PRODUCT", 
									"CODE", "PRODUCT_ID",
									invoiceLineXML.getCode());
						} catch (Exception e) {
							if (debugLevel >= 6)
								writeInLog(log, new StringBuilder("Error when determine product ").append(invoiceLineXML.getCode()). 
										append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
	
						}
					}
					sizeID = -1;
					try {
						if (invoiceLineXML.getSizeCode() != null 
								&& !invoiceLineXML.getSizeCode().equals("")) {
							sizeID = HelperService.getIDByCode( "SIZEDEFINITION", 
								"CODE", "SIZEDEFINITION_ID",
										invoiceLineXML.getSizeCode());
						}
					} catch (Exception e) {
						writeInLog(log, new StringBuilder("Error when determine sizedefinition ").
								append(invoiceLineXML.getSizeCode()).append(" for invoice ").
								append(invoice.getInvoiceNumber()).toString(), 3);	
					}

					finID = -1;  
					try {
						if (invoiceLineXML.getFinCode() != null 
								&& !invoiceLineXML.getFinCode().equals("")) {
							finID = HelperService.getIDByCode("FINISHINGMETHOD", 
									"CODE", "FINISHINGMETHOD_ID",
									new String(invoiceLineXML.getFinCode()));
						}
					} catch (Exception e) {
						writeInLog(log, new StringBuilder("Error when determine finishing method ").
								append(invoiceLineXML.getFinCode()).append(" for invoice ").
								append(invoice.getInvoiceNumber()).toString(), 3);	
					}
				}

				// Ordering reason codes are handled only when there is no invoice-level adjustment
				// reason and the order quantity is not zero.
				if (invoiceLineXML.getOrderingReasonCode() != null 
						&& !"".equals(invoiceLineXML.getOrderingReasonCode().trim()) 
						&& invoiceLineXML.getOrderQty() != 0
						&& notAdjReasonCode) {
					// Without the route check-in screen, an invoice line adjust record is written.
					// With it, route transactions are created instead.
					if(!useRouteCheckInScreen){
						if (debugLevel >= 1) 
							writeInLog(log, new StringBuilder("Create invoiceline adjustment for ")
									.append(invoiceLine.getInvoiceHeader().getInvoiceNumber())
									.append(" ").append(invoiceLine.getLineNumber()).toString(), 5);
						InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invoiceLineXML.getID()); 
	 						
						invoiceLineAdjust.setID(invoiceLineXML.getID());
	
						invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty()); 
						ReasonCode reasoncode = null;
						try { 			
							long id = HelperService.getIDByCode("REASONCODE", 
									"CODE",  "REASONCODE_ID",
									invoiceLineXML.getOrderingReasonCode());
							
							reasoncode = new ReasonCode(id);
							reasoncode.setCode(invoiceLineXML.getOrderingReasonCode());
							invoiceLineAdjust.setReasonCode(reasoncode); 
							
							try {
								Date startdate = billingService.getDefaultStartDateForInvoiceLineAdjust(invoiceLineXML.getID());
							 
								invoiceLineAdjust.setStartDate(startdate);
								// Trigger 3 gives a fixed 7-day window from the default start
								// date.
								if (reasoncode.getInventoryTrigger() == 3)
									invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(startdate, 7));
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}
								
							// Attempt is made to insert, otherwise it may be updated
							try {
								
							// Create is tried first. If it fails, for example because a record for
							// this line already exists, the record is updated instead.
							pdInvoiceLineAdjust.create( invoiceLineAdjust, false);
							
							} catch (Exception e1) {
								try { 
									pdInvoiceLineAdjust.storeInfo(invoiceLineAdjust);
								} catch (Exception e2) {
									writeInLog(log, e2.getMessage(), 3, e2);
								}
							} 
						}  catch (Exception e) {
 							writeInLog(log,  e.getMessage(), 3, e);
						} 
					}else{
						ReasonCode orderingReasonCode = getAdjustmentReason(invoiceLineXML.getOrderingReasonCode()); 
						try {
							pdReasoncode1.loadInfo(orderingReasonCode);
						} catch (Exception ex) {
							writeInLog( ex.getMessage(), 3, ex);
						}
						int typeOfMerchandise = -1;
						if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getProduct() != null)
							typeOfMerchandise = ((InvoiceLineProduct)invoiceLine).getProduct().getTypeOfMerchandise();
						
						int reasonCodeInventoryTrigger = (orderingReasonCode != null) ? orderingReasonCode.getInventoryTrigger( ) : -1;

						if (((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4) || (reasonCodeInventoryTrigger == 6)) 
								&& (typeOfMerchandise == 1)
								&& invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null){
							long mobileDeviceID = -1;
							InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
							
							RouteTransaction rtt = new RouteTransaction();
							
							rtt.setRouteControl(routeControl);
							rtt.setStop(invoice.getStop());
							rtt.setInvoiceHeader(invoice);
							rtt.setInvoiceLine(invoiceLine);
							rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
							Timestamp nowTS = new Timestamp(System.currentTimeMillis());
							rtt.setPdaCreationTimestamp(nowTS);
							rtt.setImportedTimestamp(nowTS);
							
							try{
					            mobileDeviceID = HelperService.
										getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
													"PLANT_ID", plant.getID(), 
													"CODE", pdaCode);
							}catch (Exception ex){
								ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
							}	
							
							rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
							rtt.setReasonCode(orderingReasonCode);
							// The type is chosen by the sign of the adjusted billed quantity,
							// while the quantity stored below is the order quantity.
							if(invoiceLine.getAdjustmentBilledQty() < 0){
								rtt.setRouteTransactionType(new RouteTransactionType(308));
							}else{
								rtt.setRouteTransactionType(new RouteTransactionType(309));
							}
							
							pdRouteTransactionType.load(rtt.getRouteTransactionType());
							if (rtt.getRouteTransactionType().isApproveManually_YN())
								rtt.setApprovalStatus(0);
							else {
								// set status to approve automatically
								rtt.setApprovalStatus(1);
								rtt.setApprovalTimestamp(nowTS);
								rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
							}
							
							if (ilp.getProductListPerCustomer() == null) {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
										ilp.getInvoiceHeader().getInvoiceDate(),
										ilp.getInvoiceHeader().getCustomer().getID(),
										ilp.getProduct().getID(),
										ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
										ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
								ilp.setProductListPerCustomer(plpc);
								ilp.setPLPC(plpc);
							}
							rtt.setPlpc(ilp.getProductListPerCustomer());
							rtt.setNumberValue1((int)invoiceLineXML.getOrderQty());
							rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
							rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
							rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);

							try {
								Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
										invoice.getCustomer().getID(), -1, 0, false);
								rtt.setDateValue1(nextDeliveryDate);
								if (reasonCodeInventoryTrigger == 3)
									rtt.setDateValue2(ABSUtil.getDatePlusDays(nextDeliveryDate,7));
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}						

							try {
								pdRouteTransaction.create(rtt);
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Created invoice line Inventory Transaction ").
											append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
											append(invoiceLineXML.getOrderingReasonCode() ).toString(), 1);	
		
							} catch (Exception e) {
								writeInLog(new StringBuilder("Error while creating invoice line INVENTORY TRANSACTION for invoice number  ").
										append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
	 						}
	
						}else if (reasonCodeInventoryTrigger == 10
								&& (typeOfMerchandise == 1
										|| typeOfMerchandise == 3) 
								&& invoiceLine instanceof InvoiceLineProduct 
								&& ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null){
							long mobileDeviceID = -1;
							InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
							
							RouteTransaction rtt = new RouteTransaction();
							
							rtt.setRouteControl(routeControl);
							rtt.setStop(invoice.getStop());
							rtt.setInvoiceHeader(invoice);
							rtt.setInvoiceLine(invoiceLine);
							rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
							Timestamp nowTS = new Timestamp(System.currentTimeMillis());
							rtt.setPdaCreationTimestamp(nowTS);
							rtt.setImportedTimestamp(nowTS);
					   		
							try{
					            mobileDeviceID = HelperService.
										getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
													"PLANT_ID", plant.getID(), 
													"CODE", pdaCode);
							}catch (Exception ex){
								ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
							}	
							
							rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
							rtt.setReasonCode(orderingReasonCode);
							rtt.setRouteTransactionType(new RouteTransactionType(310)); //"Order One Time Order"

							pdRouteTransactionType.load(rtt.getRouteTransactionType());
							if (rtt.getRouteTransactionType().isApproveManually_YN())
								rtt.setApprovalStatus(0);
							else {
								// set status to approve automatically
								rtt.setApprovalStatus(1);
								rtt.setApprovalTimestamp(nowTS);
								rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
							}						
							if (ilp.getProductListPerCustomer() == null) {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
										ilp.getInvoiceHeader().getInvoiceDate(),
										ilp.getInvoiceHeader().getCustomer().getID(),
										ilp.getProduct().getID(),
										ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
										ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
								ilp.setProductListPerCustomer(plpc);
								ilp.setPLPC(plpc);
							}
							rtt.setPlpc(ilp.getProductListPerCustomer());
							rtt.setNumberValue1((int)invoiceLineXML.getOrderQty());
							rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
							rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
							rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);
							
							try {
								Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
										invoice.getCustomer().getID(), -1, 0, false);
								rtt.setDateValue1(nextDeliveryDate);
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}						

							try {
								pdRouteTransaction.create(rtt);
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Created invoice line ONE TIME ORDER transaction ").
											append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
											append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1);	
		
							} catch (Exception e) {
								writeInLog(new StringBuilder("Error while creating invoice line ONE TIME ORDER  for invoice number  ").
										append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
	 						}
	
						}
					}
				}

				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder(" import from PDA invoice line number ").
							append(invoiceLine.getLineNumber()).toString(), 5);
 
				// handle Straight even return
				try {
					// A straight even return is matched only when there is a pick-up quantity, the
					// SER value is 1 or 2, and no invoice-level reason exists. One match marks the
					// route for a status update.
					if ( (invoiceLineXML.getPickUpQty() != 0)
							&& ( (invoiceLineXML.getSER() == 1)
									|| (invoiceLineXML.getSER() == 2) )
							&& notAdjReasonCode) {
						ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(
								invoice.getCustomer().getID(),
								invoice.getStop().getID(),
								prodID, sizeID, finID, invoice.getInvoiceDate(),
								invoiceLineXML.getPickUpQty()); 
						if (aStraightEvenReturn != null
								&& aStraightEvenReturn.size() > 0 ) {
							pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
							updateSTRAIGHTEVENRETURNSTATUS = true;
						} 
					}
				} catch (Exception e) {
					writeInLog(log, e.getMessage(), 3, e);
				}
				
				// make sure all data of the corresponding invoice line from ih is updated
				Iterator it = invoice.getInvoiceLines().iterator();
				while (it.hasNext()) {
					InvoiceLine il = (InvoiceLine) it.next();
					if (il.getID() == invoiceLine.getID() ){
							il.setAdjustmentPDAAmount( invoiceLine.getAdjustmentPDAAmount() );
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

			// Set the DelTo and BillTo names (legal name or bill-to name) based on the system settings
			setInvoiceDelToNameAndBillToNameBasedOnSystemSettings(invoice, useLegalNameDelTo, useLegalNameBillTo);
			
			// We get the minimum invoice amount that corresponds to this header/plant/period
			double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);

			// Created lazily, once per bean instance.
			if (invoiceManualMaintenance == null) {
				invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
				invoiceManualMaintenance.refreshDBInfoForManualIH();
			}
			double invoiceAmountsNotSubjectToMinimum = 0;
			Iterator invLinesIt = invoice.getInvoiceLines().iterator();
			while(invLinesIt.hasNext()) {
				InvoiceLine invLine =(InvoiceLine)invLinesIt.next();
				// Type 17 lines are skipped here because they are the minimum invoice amount lines
				// themselves.
				if ( (!invLine.isIncludeInMinimumInvoiceAmountCalculation()) && invLine.isExtend()
						&& (invLine.getInvoiceLineType().getType() != 17))
					invoiceAmountsNotSubjectToMinimum += invLine.getAmount() + invLine.getAdjustmentPDAAmount();
			}
 
			boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
			
			sumPayThisAmount = ABSUtil.round(sumPayThisAmount, 2);
			invoiceAmountsNotSubjectToMinimum = ABSUtil.round(invoiceAmountsNotSubjectToMinimum, 2);
			minInvoiceAmountPerCustomer = ABSUtil.round(minInvoiceAmountPerCustomer, 2);
			// if the amounts are zero or less no MI should be created
			if ( sumPayThisAmount <= 0 || minInvoiceAmountPerCustomer <= 0)
				createMinInvAmount = false;
			if ((ABSUtil.round(sumPayThisAmount - invoiceAmountsNotSubjectToMinimum, 2)) >= minInvoiceAmountPerCustomer ) {
				// the amounts subject to minimum already reach the minimum amount
				createMinInvAmount = false;
			}
			
			// sum of the lines that are subject to minimum
			double invoiceAmountsSubjectToMinimum = 0;
			if (createMinInvAmount) {
				Iterator it = invoice.getInvoiceLines().iterator();
				while (it.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) it.next();
					if (invLine.isIncludeInMinimumInvoiceAmountCalculation())
						invoiceAmountsSubjectToMinimum += invLine.getAmount() + invLine.getAdjustmentPDAAmount();
				}
			}
			invoiceAmountsSubjectToMinimum = ABSUtil.round(invoiceAmountsSubjectToMinimum, 2);
			// For invoice type 2 the lines are updated only when the lines subject to the minimum
			// already reach it. All other types go ahead whenever creation is allowed.
			if (createMinInvAmount
					&& ((invoice.getInvoiceType() != 2)
					|| !(invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer))) { 
				
				// The customer's tax data is reloaded before the minimum lines are changed, so
				// that updateTaxes works on current data.
				invoiceManualMaintenance.refreshDBInfoForManualIH(invoice.getCustomer().getID());
				
				// Reload the State tax group
				if (invoice.getCustomer().getStates() != null){
					pdStates.load(invoice.getCustomer().getStates());
					invoiceManualMaintenance.loadStatesTaxGroup(invoice.getCustomer().getStates());
				}
				
				if (invoice.getCustomer().getCityTaxAuthority() != null)
					pdCityCounty.load(invoice.getCustomer().getCityTaxAuthority());

				if (invoice.getCustomer().getCountyTaxAuthority() != null)
					pdCityCounty.load(invoice.getCustomer().getCountyTaxAuthority());				

				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
  						invoice, createMinInvAmount, true, true);
				
				
				ReasonCode lastReasonCodeFromList = null;
				// minimum invoice amount lines get the last adjustment reason code of the lines before them
				for(InvoiceLine il: invoice.getInvoiceLines()){
					if( il.getAdjustmentReason() != null)
					 lastReasonCodeFromList = il.getAdjustmentReason();
					
				if(il.getInvoiceLineType().getType() == 17 && lastReasonCodeFromList != null)
					il.setAdjustmentReason(lastReasonCodeFromList);
				}
				// Taxes are recalculated after the minimum lines have been added and given their
				// reason codes.
				updateTaxes(invoice, invoiceManualMaintenance);
				
				double invoicePayThisAmount = 0;
				double amounts =0;
				double adjAmounts =0;
				Iterator it = invoice.getInvoiceLines().iterator();
				while( it.hasNext( ) ){
					InvoiceLine il = (InvoiceLine)it.next();
					// The minimum amount is kept as an adjustment, and its amount becomes 0.
					if ( il.getInvoiceLineType( ).getType( ) == 17 ) {
						// Move the amount from Amount to AdjustmentAmount.
						double minAmount = il.getAmount();
						il.setAdjustmentAmount( minAmount );
						il.setAmount( 0 );
						pdInvoiceLine.storeInfo(il);
					}
					// Extended lines with a reason count with their adjustment amount, and the
					// others with their amount. The result replaces the pay amount summed from the
					// lines.
					if (il.isExtend()) {
						if(il.getAdjustmentReason() != null)
							adjAmounts +=il.getAdjustmentAmount();
						else
							amounts +=il.getAmount();
					}
				}			
				 invoicePayThisAmount = ABSUtil.round(amounts +adjAmounts , 2);
				invoice.setPayThisAmount(invoicePayThisAmount);
				sumPayThisAmount = invoicePayThisAmount;
				pdInvoiceHeader.storeInfo( invoice );
			}
				

			sumTotalPlusAdjustments = ABSUtil.round(sumTotalPlusAdjustments, 2);
			sumTotalMinusAdjustments = ABSUtil.round(sumTotalMinusAdjustments, 2);
			//  check if sum of invoice lines payThisAmounts match invoice totalPayThisAmount
			if (debugLevel >= 1) {
				writeInLog(log, new StringBuilder("invoice  ").append(invoice.getInvoiceNumber()).append(" payThisAmount = ").
								append(" ").append(invoice.getPayThisAmount()).toString(), 5);
				writeInLog(log, new StringBuilder("sumPAyThisAmount=").append(floatFormat.format(sumPayThisAmount)).toString(), 5);
 			}
			if(notAdjReasonCode) {
				// The values are compared exactly, after both sides were rounded to 2 decimals.
				// Mismatches are only logged here and are recalculated further down.
				if (invoice.getPayThisAmount() != sumPayThisAmount) {
					writeInLog(log, new StringBuilder("Sum of invoicelines (=").append(sumPayThisAmount).
							append(") does not match payThisAmount invoice ").append(invoice.getPayThisAmount()).
							append(" for invoice ").append(invoice.getInvoiceNumber()).
							append(",Will be updated below based on adjusment lines.").toString(), 3);
				}
				
				if (invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) {
					writeInLog(log, new StringBuilder("Sum of invoiceline plus adjustments (=").
							append(sumTotalPlusAdjustments).append(") does not match total invoice plus adjustment ").
							append(invoice.getTotalPlusAdjustment()).append("for invoice ").
							append(invoice.getInvoiceNumber()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments) {
					writeInLog(log, new StringBuilder("Sum of invoiceline minus adjustments (=").append(sumTotalMinusAdjustments).
							append(") does not match total invoice minus adjustment ").append(invoice.getTotalMinusAdjustment()).
							append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				// The expected rule is prebilled = pay this amount - plus + minus. Example: pay
				// 95.00, plus 5.00 and minus 10.00 give a prebilled amount of 100.00.
				if (ABSUtil.round(invoice.getPreBilledAmount(), 2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(), 2)) {
 					writeInLog(log, new StringBuilder("Invoice ").append(invoice.getInvoiceNumber()).append(" ").
							append("pay this amount != prebilled + plus - minus").
							append(" invoice.getPayThisAmount()=").append(invoice.getPayThisAmount()).
							append(" invoice.getTotalPlusAdjustment() =").append(invoice.getTotalPlusAdjustment()).
							append(" invoice.getTotalMinusAdjustment() =").append(invoice.getTotalMinusAdjustment()).
							append(" invoice.getPreBilledAmount() = ").append(invoice.getPreBilledAmount()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				
			} 
			
			// Update the TotalAmountExcVAT
			SelectionCriteria sc = new SelectionCriteria();
			// The sum covers the extended lines of this header, filtered on line types 18 and 14
			// by the given operators.
			sc.addCondition("invoiceHeader", 
					1, invoice.getID(), 9);
			sc.addCondition("invoiceLineType_id", 
					2, 18L, 9);
			sc.addCondition("extend", 1,
							"Y", 9);
			sc.addCondition("invoiceLineType_id", 2, 
						14, 9);
			
 			double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.getSumOfAmountsOrAdjustments(sc), 2);
			invoice.setTotalAmountExclVAT(totalAmtExclVAT);
			
			pdInvoiceHeader.storeInfo(invoice);
			
			pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());

			// Update invoice header with the new correct value
			String oldValues = new StringBuilder("| old values plusAdj = ").append(invoice.getTotalPlusAdjustment()).
						append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString();
			// The header amounts are recalculated from the lines when any total or the prebilled
			// rule disagrees.
			if ((invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) || 
					(invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments)||
					(ABSUtil.round(invoice.getPreBilledAmount(), 2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(), 2)) ||
					invoice.getPayThisAmount() != sumPayThisAmount) {
				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder("invoiceHeader totalMinusAdjustment/ totalPlusAdjustment has been recalculated ").
						append(invoice.getInvoiceNumber()).append(oldValues).toString(), 5);
				pdInvoiceHeader.updateInvoiceHeaderAmounts(invoice, true, false, true, true);
			}
			if (debugLevel >= 1) 
				writeInLog(log, new StringBuilder("END of Import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);
			if (invoiceXML.getSignature() != null) {  
				String personIdentification = invoiceXML.getPersonIdentification();
				// The person identification is cut to its first 6 characters before it is stored.
				if (personIdentification != null && personIdentification.length() > 6)
					personIdentification = invoiceXML.getPersonIdentification().substring(0, 6);
				pdInvoiceHeader.createInvoiceSignature(invoice.getID(), personIdentification, invoiceXML.getSignature());
				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder("create signature for invoice ").append(invoice.getInvoiceNumber()).toString(), 5);
			} 
		}
		
		// The status is stored for the last route here, because the loop only stores it on a route
		// change. An ID of 0 or less means no route was loaded.
		if (updateSTRAIGHTEVENRETURNSTATUS && routeControl.getID() > 0) {
			routeControl.setStraightEvenReturnStatus(1);
			pdRouteControl.storeInfo(routeControl);
		}
		// Route totals are filled from the invoice headers of the last route control only.
		pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		today = new Timestamp(System.currentTimeMillis());
		writeInLog(log, new StringBuilder("Import invoices  successfully at ").
				append(sdftLog.format(today)).toString(), 1);
			
		return routeControl;
	}
	

}
