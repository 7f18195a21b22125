package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class  BookkeepingSystem implements MethodObject{
	 
	private ABSResourceBundle res;
	
	protected Session session = AppServer.getCurrentSession();	
	protected IPDARTransaction pdARTransaction;
	protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDCustomer pdCustomer;
	protected IPDCustomerBillingInfo pdCustomerBillingInfo;
	protected IPDClientBillingInfo pdClientBillingInfo;
	
	private boolean usePWB;
	private boolean isExactOnline;
	
	
	 
	/**
	 * 
	//exportAccount - Defines what account to be exported - +0 no, +1 - all debtors, +2- only for those exported invoices 
	 * @param pl
	 * @param arTransactions
	 * @param period
	 * @param exportAccount
	 * @throws ServerArchipelException
	 */
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions,  int period, int exportAccount) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		
		String exportDir = getStringSystemSetting("FINEXPORTDIRECTORY");
		String exportFile = getStringSystemSetting("FINEXPORTFILENAME");
		String exportAccFileName = getStringSystemSetting("FINEXPACCFILENAME");
		boolean exportLegacyCode = getBooleanSystemSetting("FINEXPORTLEGACYCODE");
		boolean bExportVat = getBooleanSystemSetting("EXPORTVAT");

		 
		 ProcessLogFile exportFileLog = new ProcessLogFile(exportDir, exportFile);
		 ProcessLogFile logFile = new ProcessLogFile("ExportInvoices");
		 ProcessLogFile exportAccFile = null;
		 boolean hasNotExportedChilds = false;
		 boolean hasConsolidatedInvoices = false;
		 ArrayList notExportedChilds = new ArrayList();
		 ArrayList notExportedConsTrans = new ArrayList();
		 logFile.addHeader();
		 
		 double totalGross = 0;
		 double totalVAT = 0;
		 double totalNet = 0;
		 boolean isConsolidated = false;
		 
		
		try{
			// bookkeeping system 9 is Exact Online
			isExactOnline = getIntSystemSetting("BOOKKEEPINGSYSTEM") == 9;
			 
			// The bar has one unit for the invoices, one more when accounts are exported, and one
			// more for PWB clients. Each unit is advanced by an incrementBar call below.
			if (exportAccount == 0)
				proxyPL.setNoOfUnitsBar(1);
			else if (usePWB)
				proxyPL.setNoOfUnitsBar(3);
			else
				proxyPL.setNoOfUnitsBar(2);
			
			ArrayList accounts = new ArrayList();
			ArrayList clients = new ArrayList();
			proxyPL.setNoOfSubunitsBar(arTransactions.size());
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString("Started_at") +
			ABSUtil.getDateTime());
			proxyPL.setMessage("----------------------------------------------------------------------");
			proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"),12) +
			ABSUtil.LeftPad(res.getString("Date"),12) +
			ABSUtil.LeftPad(res.getString("Customer_1"),12) +
			ABSUtil.LeftPad(res.getString("Gross_Amount"),12) +
			ABSUtil.LeftPad(res.getString("VAT_Amount"),12) +
			ABSUtil.LeftPad(res.getString("Net_amount"),12));

			exportFileLog.start();
		   	
			ArrayList allChilds = new ArrayList();
			for (Iterator it = arTransactions.iterator(); it.hasNext();){
				ARTransaction at = (ARTransaction)it.next();
				pdARTransaction.load(at);
				if (at.getInvoiceHeader() != null)
					pdInvoiceHeader.loadInfo(at.getInvoiceHeader());
				
				int decimals = 2;
				ArrayList lines = new ArrayList();
				ArrayList childs = null;
				isConsolidated = false;
				if (at.getParentARTransaction() != null) {
					isConsolidated = true;
					// A consolidated invoice is exported only through its parent, so a child is
					// never written on its own. Its ID is kept so the end of the run can report
					// children whose parent was not in this batch.
					if (at.getParentARTransaction().getID() != at.getID()) { //this is a child invoice
						notExportedChilds.add(Long.valueOf(at.getID()));
						continue;
					}
					// Argument -1 returns every child of the parent. Argument 0 returns the
					// children that still count as not processed. Both are turned into empty lists
					// when null, so the size checks below cannot fail.
					childs = pdARTransaction.getAllChildTransactions(at.getID(), -1);
					ArrayList notProcessedChilds = pdARTransaction.getAllChildTransactions(at.getID(), 0);
					if (notProcessedChilds == null ) notProcessedChilds = new ArrayList();
					if (childs == null) childs = new ArrayList();
					// The children are collected before the unprocessed check. A child whose
					// parent is held back is therefore still counted as "found" and is not
					// reported again as an orphan child.
					allChilds.addAll(childs);
					
					// If any child is still unprocessed, the parent is skipped: no lines are
					// written and its status stays unchanged. It is listed under
					// msgNotProcessedChilds after the totals.
					if (notProcessedChilds.size() > 0) {
						notExportedConsTrans.add(at);
						continue;
					}
					lines = pdARTransLedgerAccounts.loadAllForConsolidatedInvoice(at.getID());
					hasConsolidatedInvoices = true;
				}else {
					isConsolidated = false;
					lines = pdARTransLedgerAccounts.loadAll(at.getID());
				}
				
				boolean isCustTaxable = false;
				// Failing to load the delivery customer does not stop the export. The customer is
				// then treated as not taxable, which sets the header amount to 0 when VAT is not
				// exported.
				try {
					Customer cust = new Customer(at.getDelToCustomerLink().getID());
					pdCustomer.loadInfo(cust);
					isCustTaxable = cust.isTaxable();
				}catch(Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());};

				double amtLines = at.getAmount();
				// When VAT is exported, the header carries the full transaction amount. Otherwise
				// a taxable customer's header amount is rebuilt from the ledger lines, and a
				// non-taxable customer's header amount is 0.
				if (!bExportVat)  //we do not need the VAT otherwise
					if (isCustTaxable)
						amtLines = getHeaderAmountFromLines(lines, isConsolidated);
					else
						amtLines = 0;

				
				ExportExact exportLine = new ExportExact(isExactOnline);
				processHeader(at, exportLine, period, amtLines, isExactOnline);
				exportFileLog.addMessageLine(   isExactOnline?exportLine.writeLineOnline(bExportVat): exportLine.writeLine());
				
				if (exportAccount == 2){
					Debtor billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
					billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
					pdCustomer.loadInfo(billToCustomer);
					try {
						pdCustomerBillingInfo.loadInfo(billToCustomer.getCustomerBillingInfo());
					}catch (  NoDataFoundException  ee) {
						// Missing billing info is logged and handled, but the debtor is still
						// added and exported.
						showMessage(proxyPL, logFile, res.getString("Debtor") + " " + billToCustomer.getNumber() + " " + billToCustomer.getName() + " " + res.getString("msgNoBillingInfo") );
						ExceptionHandlerServer.handle(ee);
					}
					
					// Duplicate debtors are filtered with contains, so this depends on Debtor
					// equality. Without it, a debtor with several invoices would be written
					// several times.
					if (!accounts.contains(billToCustomer))
						accounts.add(billToCustomer);
					
					}
				
				if (usePWB && exportAccount == 2
						&& at.getClientLink() !=null){
						ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu( at.getClientLink().getID());
						// A client is added only when exactly one billing record comes back. No
						// match or several matches leave the client out of the account file.
						if (list != null && list.size()==1){
							Client client = (Client)list.get(0);
							if (client != null && !clients.contains(client))
								clients.add(client);
							}
					}
				
				//loop and write lines
				int lineNumber = 1;
				
				for (Iterator it1 = lines.iterator(); it1.hasNext();){
					ARTransLedgerAccounts atla = (ARTransLedgerAccounts)it1.next();
					exportLine = new ExportExact(isExactOnline);
					boolean isVatLine = false;
					ArrayList exportInfo = pdARTransaction.getTaxInfo( atla.getArtransaction().getID(), atla.getLedgerAccount().getID(), isConsolidated);
					// The third element of the tax info marks a VAT ledger line when it is greater
					// than 0. Such lines are dropped only when VAT is not exported, so line
					// numbers stay consecutive over the lines actually written.
					if (!bExportVat && (exportInfo != null) && (exportInfo.size() > 0) && ((Integer)exportInfo.get(2)).intValue() > 0) {
						isVatLine = true;
					}
					
					if (!isVatLine) {
						processLine(at, atla, exportLine, period, lineNumber, bExportVat, at.getCurrency(), exportInfo, isCustTaxable, isExactOnline);
						exportFileLog.addMessageLine(  isExactOnline?exportLine.writeLineOnline(bExportVat): exportLine.writeLine());
						lineNumber++;
					}
				}

				//finally set the status on the invoice (2 = exported)
				at.setExportStatus(2);
				pdARTransaction.store(at);
				if (at.getParentARTransaction() != null)
					if (at.getParentARTransaction().getID() == at.getID()) { //this is parent invoice. Set status on all invoices
							if (childs == null) childs = new ArrayList();
						for (Iterator itC = childs.iterator(); itC.hasNext();) {
							ARTransaction child = (ARTransaction)itC.next();
							child.setExportStatus(2);
							pdARTransaction.store(child);
						}
					}
				// This rounding is for the log and the totals. It happens after the store, so the
				// stored amounts keep their unrounded values.
				at.setAmount(ABSUtil.round(at.getAmount(), decimals));
				at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(at), decimals ));
				
				double gross = at.getAmount();
				double vat = at.getTaxAmount();
				// Net is gross minus VAT, rounded to 6 places to remove floating-point noise. For
				// example, 121.00 - 21.00 gives 100.0.
				double net =ABSUtil.round(gross - vat, 6);
				Date arTransactionDate = at.getArtransactionDate();
				// The log shows the invoice date from the header when one exists, and falls back
				// to the transaction date otherwise.
				if (at.getInvoiceHeader() != null)
					arTransactionDate = at.getInvoiceHeader().getInvoiceDate();  //set the new invoice date
					
				logFile.addLine(at.getInvoiceNumber(), arTransactionDate, at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
				
				proxyPL.setMessage(ABSUtil.LeftPad(at.getInvoiceNumber() + "",12) +
						ABSUtil.LeftPad(arTransactionDate.toString(),12) +
						ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "",12) +
						ABSUtil.LeftPad(gross + "",12) +
						ABSUtil.LeftPad(vat + "", 12) +
						ABSUtil.LeftPad(net + "", 12));
				
				totalGross += gross;
				totalVAT += vat;
				totalNet += net;
				
				proxyPL.incrementSubUnitsBar();
			} //for AR Transactions
			
			showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
			
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			
			showMessage(proxyPL, logFile, 
					ABSUtil.rightPad(res.getString("Total_"), 36, ' ') +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "" , 12)
					);
			
			proxyPL.incrementBar();
			
			
			//now print out all consolidated invoices that were not exported because of not processed childs
			
			if (notExportedConsTrans!= null && notExportedConsTrans.size() > 0) {
				showMessage(proxyPL, logFile, "\r\n" );
				showMessage(proxyPL, logFile, res.getString("msgNotProcessedChilds"), true);
				for (Iterator itC = notExportedConsTrans.iterator(); itC.hasNext();) {
					ARTransaction cons = (ARTransaction)itC.next();
					showMessage(proxyPL, logFile, "    " + cons.getInvoiceNumber(), true);
				}
			}
			
			
			//child invoices that were not exported
			for (Iterator itC = notExportedChilds.iterator(); itC.hasNext() && !hasNotExportedChilds;) {
				long childID = ((Long)itC.next()).longValue();
				boolean found = false;
				for (Iterator itC1 = allChilds.iterator(); itC1.hasNext() && !found;) {
					ARTransaction arT = (ARTransaction)itC1.next();
					if (arT.getID() == childID) found = true;
				}
				if (found) itC.remove();
			}
			hasNotExportedChilds = (notExportedChilds != null && notExportedChilds.size() > 0);
			
			if (hasNotExportedChilds) {
				showMessage(proxyPL, logFile, "\r\n");
				
				showMessage(proxyPL, logFile, res.getString("msgNotExportedChilds"), true);
				showMessage(proxyPL, logFile, "\r\n");
			}
			
		// Returning inside the try still runs the finally block, so the export file and the log
		// are closed even when no accounts are exported.
		if (exportAccount == 0) return;

		// Mode 1 replaces the debtors gathered per invoice with all debtors, and in PWB mode with
		// all PWB clients, using -1L. Mode 2 keeps only the accounts collected from the exported
		// invoices.
		if (exportAccount == 1) {
			accounts = pdCustomer.getAllDebtors();
			if (usePWB)
				clients = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu(-1L);
			}
		
		 exportAccFile = new ProcessLogFile(exportDir, exportAccFileName);
		exportAccFile.start();
		
		showMessage(proxyPL, logFile, "");
		showMessage(proxyPL, logFile, res.getString("Export_Accounts1"));
		showMessage(proxyPL, logFile, res.getString("Started_at") +
				ABSUtil.getDateTime());
	
		showMessage(proxyPL, logFile, "------------------------------------------------------------------------");
		showMessage(proxyPL, logFile, 	ABSUtil.LeftPad( res.getString("Number1_"),12) +"    " +
			res.getString("Debtor_Name") );
		showMessage(proxyPL, logFile, "------------------------------------------------------------------------");

		proxyPL.setNoOfSubunitsBar(accounts.size());
		for (Iterator it = accounts.iterator(); it.hasNext();){
			Debtor debtor = (Debtor)it.next();
			// Only mode 1 loads the debtor and billing data here. In mode 2 the same data was
			// already loaded while the invoices were processed.
			if (exportAccount == 1) {
				debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
				pdCustomer.loadInfo(debtor);
				try {
					pdCustomerBillingInfo.loadInfo(debtor.getCustomerBillingInfo());
				}catch (  NoDataFoundException  ee) {
					showMessage(proxyPL, logFile, res.getString("Debtor") + " " + debtor.getNumber() + " " + debtor.getName() + " " + res.getString("msgNoBillingInfo") );
					ExceptionHandlerServer.handle(ee);
				 }
			}
			
				String line =    getEXACTDebtorAsString(debtor, exportLegacyCode);
			
				exportAccFile.addMessageLine(line);
				showMessage(proxyPL, logFile, ABSUtil.LeftPad( debtor.getNumber() + "",12) +
					"    " 	+ debtor.getName());
			
			 
			proxyPL.incrementSubUnitsBar();
			// Each debtor is removed after it is written, so the list is empty by the end of the
			// loop.
			it.remove();
		}
	proxyPL.incrementBar();

	//for PWB
	if (usePWB){
		if (clients == null) clients = new ArrayList();
		Iterator it = clients.iterator();
		proxyPL.setNoOfSubunitsBar(clients.size());
		while (it.hasNext()){
			Client client = (Client)it.next();
			String line = getEXACTPwbDebtorAsString(client, exportLegacyCode);
			
			exportAccFile.addMessageLine(line);
			showMessage(proxyPL, logFile, ABSUtil.LeftPad( client.getBillingInfo().getDebtorNr() + "",12) +
					"    " + client.getName());
			proxyPL.incrementSubUnitsBar();
			it.remove();
		}
		proxyPL.incrementBar();
	}
	showMessage(proxyPL, logFile, res.getString("Finished_at_") +
										  ABSUtil.getDateTime());
			
		}catch(ProcessCancelledException ece ) {
			
		}catch(ServerArchipelException ex ) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getOriginalMessage()) ;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			
		}catch(Exception ex ) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			
		}finally {
			exportFileLog.end();
			if (exportAccFile != null)
				exportAccFile.end();
			proxyPL.endProcess(session);
			logFile.end();
			
		}
	}
	

	
	/**
	 * Each transaction is processed and then committed or rolled back on its own, so a failing
	 * invoice does not undo the ones before it.
	 */
	public void processTransactions(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions) throws Exception {
		ProcessLogFile log = new ProcessLogFile(res.getString("ProcessInvoices"));
		double totalValue;
		ARTransaction at;
		boolean processAR;
		String strLine = "";
		double totalGross = 0;
		double totalVAT = 0;
		double totalNet = 0;
		try {
			// proxyPL may be null; every use is guarded, so the method also runs without a
			// progress listener.
			if (proxyPL != null){
				proxyPL.setNoOfUnitsBar(arTransactions.size());
				proxyPL.setMessage(res.getString(" proxyPL_Message2"));
				proxyPL.setMessage(res.getString("Started_at") + ABSUtil.getDateTime());
				proxyPL.setMessage("----------------------------------------------------------------------");
				proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"),12) +
						ABSUtil.LeftPad(res.getString("Date"),12) +
						ABSUtil.LeftPad(res.getString("Customer_1"),12) +
						ABSUtil.LeftPad(res.getString("Gross_Amount"),12) +
						ABSUtil.LeftPad(res.getString("VAT_Amount"),12) +
						ABSUtil.LeftPad(res.getString("Net_amount"),12));
			}

			log.addHeader();
				
			for (Iterator it = arTransactions.iterator(); it.hasNext();){
					at = (ARTransaction)it.next();
					pdARTransaction.load(at);
					totalValue = pdARTransaction.processTransaction(at);
					processAR = true;
					// A consolidated parent is always accepted. Any other invoice is accepted only
					// when its processed total equals its amount after rounding to 6 places. For
					// example, 100.0000001 and 100.0 both round to 100.0 and match.
					if (at.getParentARTransaction() != null && at.getParentARTransaction().getID() == at.getID())
						processAR = true;
					else
						processAR = ABSUtil.round(totalValue, 6) ==  ABSUtil.round(at.getAmount(), 6);
					if (processAR) {
						// 1 = processed
						at.setExportStatus(1);
						pdARTransaction.store(at);
							Transaction.commit();
						// Gross and VAT are rounded to the currency's invoice decimals before they
						// go into the log and the totals.
						double gross = ABSUtil.round(at.getAmount(), at.getCurrency().getInvoiceAmountDecimals());
						double vat = ABSUtil.round(at.getTaxAmount(), at.getCurrency().getInvoiceAmountDecimals());
						double net =ABSUtil.round(gross - vat, 6) ;
						strLine = ABSUtil.LeftPad( at.getInvoiceNumber() +"",12) +
								ABSUtil.LeftPad(at.getArtransactionDate().toString(),12) +
								ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "",12) +
								ABSUtil.LeftPad(gross + "",12) +
								ABSUtil.LeftPad(vat + "",12) +
								ABSUtil.LeftPad(net + "",12);
						if (proxyPL != null) {	
							proxyPL.setMessage(strLine);
						}
						log.addLine(at.getInvoiceNumber(), at.getArtransactionDate(), at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
						totalGross += gross;
						totalVAT += vat;
						totalNet += net;
					}else {
						// The rollback undoes whatever processTransaction changed for an invoice
						// whose total does not match. The invoice keeps its previous status.
						Transaction.rollback();
						if (proxyPL != null) {
							proxyPL.setMessage(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
						}
						log.addMessageLine(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
					}
					
					if (proxyPL != null)
						proxyPL.incrementBar();
				}
			
			showMessage(proxyPL, log, "------------------------------------------------------------------------");
			
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			
			showMessage(proxyPL, log, ABSUtil.rightPad(res.getString("Total_"), 36, ' ') +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "" , 12)
					);
			
			
		}catch(ProcessCancelledException pce) {
			// On cancellation, only the uncommitted work of the current invoice is rolled back.
			// Invoices committed earlier stay processed.
			Transaction.rollback();
		}finally {
			// The totals line is written in finally, so the log gets it even after a cancel or an
			// error.
			log.addMessageLine(ABSUtil.LeftPad(res.getString("Total_"), 36) +
					ABSUtil.LeftPad(totalGross + "",12) +
					ABSUtil.LeftPad(totalVAT + "", 12) +
					ABSUtil.LeftPad(totalNet + "", 12)
					);
			log.end();
		}
		return ;
	}
	
}
