package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {
	
	private int useBillToAddress;
	
	private ScheduledProcessLogFile logProcessing = null;
	
	private int testCount = 0;
	
	protected void createInvoiceHeaderAndLines(
			InvoiceHeader invoiceHeader,
			String spCode , ProxyCallbackProgressListener proxyPL) 
			throws ServerArchipelException {
		double amount=0;
		double amountNoVat = 0;

	    // The returned total is rounded to the currency's invoice decimals before it is used as
	    // the pre-billed and pay amount.
	    amount = updateLineNumbers(invoiceHeader.getInvoiceLines(),invoiceHeader.getCurrency().getInvoiceAmountDecimals(),spCode);
	    amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
	    
	    Iterator itLine=invoiceHeader.getInvoiceLines().iterator();
	    while(itLine.hasNext()){
	    	InvoiceLine invoiceLine=(InvoiceLine)itLine.next();
		    // Only lines with isExtend count toward the excl. VAT total, and line types 14 and 18
		    // are always left out.
		    if (invoiceLine.isExtend()
		    		&& (invoiceLine.getInvoiceLineType().getID()!= 14L)	
		    		&& invoiceLine.getInvoiceLineType().getID()!= 18L) {
		    	amountNoVat += invoiceLine.getAmount();
		    }
		}
	    // The sum is rounded once at the end, not per line. For example, with 2 decimals, 10.004 +
	    // 5.003 gives 15.007, which rounds to 15.01.
	    amountNoVat = ABSUtil.round(amountNoVat, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
	    invoiceHeader.setTotalAmountExclVAT(amountNoVat);
	    
	    // Placeholder number while header and lines are stored; updateInvoiceNumber replaces it
	    // only after the work order lines have been linked to this header.
	    invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		if (invoiceHeader.getCustomer().getPaymentMethod()==1)
			invoiceHeader.setCashCollected(amount);

		
		// EU rounding runs after the pay amounts are set, so it works on the final amounts; it
		// applies only when roundTotalAmntInvoice is positive.
		if (roundTotalAmntInvoice>0)
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
    	
		// The header is created before the loop so each line is stored against an existing header.
		pdInvoiceHeader.create(invoiceHeader);
		Iterator itInvLines=invoiceHeader.getInvoiceLines().iterator();
		String message=null;
		while (itInvLines.hasNext()){
			InvoiceLine invLine=(InvoiceLine)itInvLines.next();
			
			if (hasContractPO) {
				// if the line requires a PO, then check if there is one and in that case link it to the invoiceline
				if (invLine.getInvoiceLineType().isIncludePOCheck()) {
					int ret = getPurchaseOrder(invLine);
					switch (ret) {
					case 1:
						message = "Warning: Used up but continuing";
						break;
					case 2:
						message = "Error: no PO found";
						break;
					case 3:
						message = "Error: PO is expired";
						break;
					case 4:
						message = "Error: PO is used up";
						break;
					case 5:
						message = "Error: Others see log";
						break;
					}

					// Result 1 keeps the PO link and is not logged. Any higher result logs the
					// message and unlinks the PO, but the line is still stored.
					if (ret>1) {
						showDebugMessage(proxyPL,logProcessing,3,"Get PurchaseOrder for invoice line "+invLine.getCode()
								+ ((invLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invLine).getSizeDefinition()!=null && ((InvoiceLineProduct)invLine).getFinishingMethod()!=null) ? ", size = "+((InvoiceLineProduct)invLine).getSizeDefinition().getCode()+", FM = "+((InvoiceLineProduct)invLine).getFinishingMethod().getCode() : "")
								+", lineType = "+invLine.getInvoiceLineType().getFactoryDescription()+", lineSubType = "+invLine.getInvoiceLineSubType()+": "+message);
						invLine.setContractPO(null);
						invLine.setContractPOLine(null);
					}
					else {
					
						if (invLine.getContractPOLine()!=null) {
							loadContractPOLineFromList(invLine.getContractPOLine());
							// Prices are compared exactly, so any difference, however small,
							// unlinks the PO from the line.
							if (Double.valueOf(invLine.getContractPOLine().getPrice())!=null && invLine.getContractPOLine().getPrice() != invLine.getPrice()) {
								showDebugMessage(proxyPL,logProcessing,3,res.getString("msgErrorPricePOL")+" "+invLine.getCode()
										+ ((invLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invLine).getSizeDefinition()!=null && ((InvoiceLineProduct)invLine).getFinishingMethod()!=null) ? ", size = "+((InvoiceLineProduct)invLine).getSizeDefinition().getCode()+", FM = "+((InvoiceLineProduct)invLine).getFinishingMethod().getCode() : "")
										+", lineType = "+invLine.getInvoiceLineType().getFactoryDescription()+", lineSubType = "+invLine.getInvoiceLineSubType());
								invLine.setContractPO(null);
								invLine.setContractPOLine(null);
							}
						}
					}
				}
			}
			// Every line is persisted, whatever the PO outcome.
			pdInvoiceLine.create(invLine);
			
		}
	}

	public ArrayList generateSalesNotesDirectUSInvoices(CallbackObject pl, ArrayList workOrders, Date myDate,
			String calledFromDialog) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		long startTime = System.currentTimeMillis();
		// Counts customers for which an invoice was attempted in this run, including those that
		// end without an invoice.
		testCount=0;
		long absLogProcessJobID = -1;
		ArrayList invoices = new ArrayList();
		try {
			proxyPL.startProcess();

			absLogProcessJobID = createAbsLogProcessJob(calledFromDialog);
			logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME_SALES_NOTE, absLogProcessJobID);
			
			logProcessing.addMessageLine("Invoice Business Unit "+session.getCurrentBusinessUnit());
			
			plantLanguage = getPlantLanguage();
			
			// Early returns still run the finally block, which closes the log and ends the
			// progress listener.
			if (!retrievePlantInvoiceLineTypes(proxyPL)) return invoices;
			
			if (workOrders==null || workOrders.isEmpty()) {
				showErrorMessage(proxyPL,logProcessing,"No Sales note selected !");
				return invoices;
			}
			if (!isInvoiceLineTypeDefined(5)) {
				showErrorMessage(proxyPL,logProcessing,"Sales invoice line type not defined per plant!");
				return invoices;
			}
			
			statusInvoice = determineStatus("IN","1");
				
			HashMap workOrdersPerCustomerAndBU = new HashMap();
			Iterator itWO = workOrders.iterator();

			/* group the selected workorders per business unit and, within it, per customer */
			while(itWO.hasNext()){
				try {
					WorkOrder workOrder = (WorkOrder)itWO.next();

					// A failed timestamp check skips only this work order; it is logged, and
					// grouping continues with the rest.
					pdWorkOrder.checkTimestamp(workOrder);

					BusinessUnit bu = null;

					// Falls back to the session's current business unit when the work order has no
					// invoice business unit.
					if (workOrder.getInvoiceBusinessUnit()!=null)
						bu = workOrder.getInvoiceBusinessUnit();
					else
						bu = session.getCurrentBusinessUnit();

					HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU.get(bu);

					if (workOrdersPerCustomer == null) {
						workOrdersPerCustomer = new HashMap();
						// Business unit info is loaded only the first time that unit is seen.
						pdBusinessUnit.loadInfo(bu);
					}

					// A work order without a customer still registers its business unit, possibly
					// with an empty customer map, so that unit produces no invoice.
					if (workOrder.getCustomer() != null) {
						ArrayList custWorkOrders = (ArrayList) workOrdersPerCustomer.get(workOrder.getCustomer());
						if (custWorkOrders == null) custWorkOrders = new ArrayList();
						custWorkOrders.add(workOrder);
						workOrdersPerCustomer.put(workOrder.getCustomer(), custWorkOrders);
					}

					workOrdersPerCustomerAndBU.put(bu,workOrdersPerCustomer);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e,"Workorder timestamp already changed. Reload it again !"+e.getMessage());
				}
			}

			if (workOrdersPerCustomerAndBU == null || workOrdersPerCustomerAndBU.size() == 0) {
				showErrorMessage(proxyPL,logProcessing,"No Customer selected !");
				return invoices;
			}
			
			proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
			
			for (Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet().iterator(); itCustomerAndBU.hasNext();){ //iterates over every business unit
				BusinessUnit bu = (BusinessUnit)itCustomerAndBU.next(); //for every business unit
				HashMap workOrdersPerCustomer = (HashMap) workOrdersPerCustomerAndBU.get(bu);
				Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
				while (itCustomer.hasNext()) {
					Customer customer = (Customer)itCustomer.next(); //for every Customer
					ArrayList wos = (ArrayList) workOrdersPerCustomer.get(customer);
					// One invoice per customer and business unit. The list may receive null when
					// createSalesNoteInvoice stops early.
					invoices.add(createSalesNoteInvoice(proxyPL,customer,wos,myDate,bu)); //create one invoice per customer for its workorders
					
					proxyPL.incrementBar(); // next Bar, next customer 
				}
			}				


		} catch (SeqNextValFailure snvfe) { //thrown when a sequence value could not be retrieved
			// A sequence failure ends the run but returns the invoices built so far.
			showErrorMessage(proxyPL,logProcessing,snvfe.getMessage());
			return invoices;
		} catch (Exception ex) {
			showErrorMessage(proxyPL,logProcessing,"ERROR "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
		} finally {
			proxyPL.endProcess(session);
			// Cleared so the next run loads the plant line types again.
			plantInvoiceLineTypes=null;
			try {
				if(logProcessing!=null){
					logProcessing.addMessageLinePlusNewLine("No Of Customers processed: "+testCount);
					logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
			}
		}
		return invoices;
	}

	private InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, Customer customer,
			ArrayList workOrders, Date myDate, BusinessUnit bu) throws ServerArchipelException {
		InvoiceHeader invoiceHeader;
		Date invoiceDate = myDate;
		testCount++;

		// Customer, billing and payment term data must be loaded before
		// actionsAfterSwitchingCustomer and header creation use them.
		pdCustomer.loadInfo(customer);
		pdCustomer.loadCustomerInfoForInvoice(customer);
		if(customer.getDebtor().getCustomerBillingInfo()!=null){
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}

		actionsAfterSwitchingCustomer(proxyPL,logProcessing,customer);
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(),false,false,false,true));	

		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
		
		showDebugMessage(proxyPL,logProcessing,6,"Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
		showDebugMessage(proxyPL,logProcessing,6,"Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());

		SelectionCriteria sc = new SelectionCriteria();
		// Looks up the invoice frequency with number 0; when there are several, the first match is
		// used.
		sc.addCondition("invoiceFrequencyNumber", 1, Integer.valueOf(0), 9);
		ArrayList invFreq = pdInvoiceFrequency.getCollection(sc);

		if (invFreq==null || invFreq.size()==0) {
			showErrorMessage(proxyPL,logProcessing,"Direct invoice frequency not found !");
			return null;
		}
		InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency)invFreq.get(0);

		// The customer is locked here and released by the commit at the end of this method.
		pdCustomer.lockAndGetUpdateInfo(customer);

		if (customer.getStates()!=null) pdStates.loadInfo(customer.getStates());

		if (customer.getCityTaxAuthority()!=null)
			pdCityCounty.load(customer.getCityTaxAuthority());

		if (customer.getCountyTaxAuthority()!=null)
			pdCityCounty.load(customer.getCountyTaxAuthority());


		invoiceHeader = createInvoiceHeader(customer, 
				(useBillToAddress == 1)? customer.getVisitAddress():customer.getDebtor().getInvoiceAddress(), 
						directInvoiceFrequency,
						null,null,null,bu,
						4,
						invoiceDate,invoiceDate,invoiceDate,null,null,null);

		//check voor andere factuur deze week
		boolean existsAnotherInvoice=false;
		long existingIHNr=-1;
		// The same-week duplicate check is skipped when deliveryDaysUS is set. When another
		// invoice is found, null is returned before any lines are built.
		if (!deliveryDaysUS){
			existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),bu.getID(), 
					ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),
					ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
			existsAnotherInvoice = (existingIHNr>-1);
		}

		if(existsAnotherInvoice){
			showDebugMessage(proxyPL,logProcessing,2,"Another invoice ( "+existingIHNr+") found this week for customer "+customer.getNumber());
			return null;
		}

		// Replaces the special charges loaded earlier; they are cleared unless line type 16 is
		// defined for the plant.
		if(isInvoiceLineTypeDefined(16)){
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(),false,false,false,true));	
		} else {
			customer.setAllSpecialCharges(null);
		}

		Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());
		// Indexed by invoice line type id, so it holds up to 35 types; slot 5 feeds the sales
		// lines.
		ArrayList[] invLineTypeCustSpecCharges=new ArrayList[35];
		initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);
		ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(bu,
				customer,
				workOrders,
				settingEmblemsOnSalesNote==1);

		if (salesAndCreditNotesLines==null || salesAndCreditNotesLines.size()<=0) {
			
			showErrorMessage(proxyPL,logProcessing,"No invoice generated for customer "+customer.getNumber()+"; no proper sales/credit note line found among selected notes");
			return null;
		}

		int lastLineNumber=0;
		invoiceHeader.setInvoiceLines(new ArrayList());

		ArrayList salesAndCreditNotesInvoiced = new ArrayList();
		
		// create invoicelines for sales and credit notes
		lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, customer, invoiceHeader, salesAndCreditNotesLines, 
				invLineTypeCustSpecCharges[5], 
				custSpecChargeAmounts, lastLineNumber, salesAndCreditNotesInvoiced,false);

		// Relinking must happen before stock transactions and setLinesToInvoiced, which work on
		// the invoiced list.
		relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
		createStockTransactionsForSalesNotes(salesAndCreditNotesInvoiced, myDate);

		lastLineNumber = addTaxGroupLines(customer, invoiceHeader, lastLineNumber);

		// Tax group lines count toward this size, so the header is created whenever any line
		// exists.
		if (invoiceHeader.getInvoiceLines().size()>0) {
			createInvoiceHeaderAndLines(invoiceHeader,null,proxyPL);
			
			pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
			
			pdInvoiceHeader.updateInvoiceNumber(invoiceHeader,"SEQ_CONSIGNMENT_");

			showMessage(proxyPL,logProcessing,"Generated invoice: "+invoiceHeader.getInvoiceNumber()+" Customer "+customer.getNumber());
			Iterator it = workOrders.iterator();
			while(it.hasNext()){  // all workorders will be listed
				WorkOrder wo = (WorkOrder)it.next();
				showMessage(proxyPL,logProcessing,(wo.getOrigin() == 6 ? "Sales note: " : "Credit note: ")+wo.getWorkOrderNumber());
			}
			// Lines are dropped after persistence, so the returned header carries none.
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}else {
			showWarningMessage(proxyPL,logProcessing,"\tNothing found to invoice");
		}
		// Commits even when nothing was invoiced.
		Transaction.commit();
		return invoiceHeader;
	}

}
