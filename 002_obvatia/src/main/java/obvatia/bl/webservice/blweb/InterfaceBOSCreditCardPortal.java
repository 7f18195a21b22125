package obvatia.bl.webservice.blweb;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessCreditCardPortal;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.creditcardportalrequest.CreditCardPortalRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * InterfaceService for Web services concerning CreditCard Portal plugin.
 * 
 *
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InterfaceBOSCreditCardPortal extends InterfaceBOSGenericWebSrv{
    
    /**
     * RemitBatch persistence-dal.
     */
    private IPDRemitBatch pdRemitBatch;
    /**
     * ARTransactionType persistence-dal.
     */
    private IPDARTransactionType pdARTransactionType;
    /**
     * ARTransaction persistence-dal.
     */
    private IPDARTransaction pdARTransaction;
    /**
     * CashApplication persistence-dal.
     */
    private IPDCashApplication pdCashApplication;

    /**
     * Indicates whether the client has module CREDIT_CARD_PORTAL sold.
     */
    protected boolean hasCREDIT_CARD_PORTAL = false;
    
    /**
     * Indicates if the client has module paymentterm early payment discount sold
     */
    private int cashApplyEarlyPayDiscount;

    /**
     * Indicates what is the maximum discount to be given when cash applying
     */
    private double settingMaxDiscountCashAppl;

    private static final String LOG_NAME = "CreditCardPortal";

    private static final String UNDERSCORE = "_";
    
    /**
     * SimpleDateFormat to format the date.
     */
    private SimpleDateFormat dateTimeFormat = null;
    
    private File logFile = null;

    private static final String NEWLINE = "\r\n";

    private static final int NO_DEBIT_ARTRANS_FOUND = 1;

    private static final int NO_CREDIT_ARTRANS_FOUND = 2;

    
    /**Initialize the objects and inject the necessary ones.
     * 
     */
    @PostConstruct
    private void initialize(){
        logger = Logger.getLogger(getClass());
        // Gives log file name suffixes such as "_20240131_14h05", one file per minute.
        dateTimeFormat = new SimpleDateFormat("'" + UNDERSCORE +"'yyyyMMdd'" + UNDERSCORE + "'HH'h'mm");
        
      //Check what modules are sold
        try {
        	// If the module check fails, the service is treated as not sold.
        	hasCREDIT_CARD_PORTAL = AppServer.getInstance().hasModule(this.session.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDPORTAL");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error when reading module " + "CREDITCARDPORTAL" );
			hasCREDIT_CARD_PORTAL = false;
		}
        try {
            // If reading either setting fails, both keep their defaults of 0, so the early payment
            // discount is off.
            this.cashApplyEarlyPayDiscount = (Integer)AppServer.getInstance().getSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "CASHAPPLEARLYPAYDISCOUNT");
            this.settingMaxDiscountCashAppl = ((Float) AppServer.getInstance().getSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "MAXDISCOUNTCASHAPPL")).doubleValue();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system settings CASHAPPLEARLYPAYDISCOUNT and MAXDISCOUNTCASHAPPL");
        }
    }

	/**Processing Web service request message from the CreditCard Portal client.
	 * @param session Session object.
	 * @param objType The CreditCardPortalRequest-javabindings object.
	 * @param header The ABSServiceHeader-javabindings object.
	 * @return Response of this service for the content of the request.
	 * @throws ServerArchipelException Runtime exception when errors occur.
	 * @throws ABSWebServiceException Webservice exception catched.
	 */
	@AbsTransactional (doCommit=true)
	public String processCreditCardPortal(Session session, Object objType, ABSServiceHeader header)
			throws ServerArchipelException, ABSWebServiceException {
		// Stops the call here when the CREDITCARDPORTAL module is not sold.
		initializeWebServiceForUsage(hasCREDIT_CARD_PORTAL, "CREDITCARDPORTAL");
		
		//Creating the log directory if it does not exist
		File theDir = new File(ABSFolders.getInstance().getLogFolder() + File.separatorChar + "Credit Card Portal");
		boolean isCreated = false;
		// if the directory does not exist, create it
		if (!theDir.exists() && !theDir.isDirectory()){
			 isCreated = theDir.mkdir();
			 if (!isCreated){
				 throw new ServerArchipelException("Error creating folder: " + theDir.getName());
			 }
			
		}
		logFile = new File(ABSFolders.getInstance().getLogFolder() + File.separatorChar + "Credit Card Portal",
	             LOG_NAME + UNDERSCORE + dateTimeFormat.format(new Date()) + ".log");
		FileOutputStream los = null;
		OutputStreamWriter oswlog = null;
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		boolean notAllInvoicesProcessed = false;
		int noDebitCreditArtransFound = 0;
		try{
			try {
				//Make open the file linked to this import
				int chset = this.helperService.getExportCharset(this.session, this.session.getCurrentBusinessUnit().getPlant());
				String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
				//If the log file already exists, new info is appended to the file 
				los = new FileOutputStream(logFile.getAbsolutePath(),logFile.exists());
				oswlog = new OutputStreamWriter(los, charsetName); 
	        	//check if DELETE transaction
				boolean addMode = isAddModeOnly(header);
				// Only add transactions are accepted. Anything else ends with ABS008 and an ERROR
				// return code.
				if(!addMode){
					throw new ABSWebServiceException("ABS008", 
							"Transaction " + header.getTransactionType() + " " + "not allowed!");
				}
				CreditCardPortalRequest creditCardPortalRequest = (CreditCardPortalRequest) objType;	
				List<CreditCardPortalRequest.CreditCardInfo> creditCardInfoTypeList = creditCardPortalRequest.getCreditCardInfo();
				ArrayList<CashApplication> cashAppList = new ArrayList<CashApplication>();
				//For every Credit CardInfo element in the incoming creditCardPortalRequest
				// we retrieve its fields and validate them
				for (Iterator iterator = creditCardInfoTypeList.iterator(); iterator
						.hasNext();) {

					CreditCardPortalRequest.CreditCardInfo creditCardInfoType = (CreditCardPortalRequest.CreditCardInfo) iterator.next();
		        	try{
		        		long custId = -1;
		        		//Validate the given Business Unit ID
		        		BusinessUnit bu =validateBusinessUnitByID(String.valueOf(creditCardInfoType.getBusinessUnitID()), true);
		        		//Check if given Customer Number exists and is not blocked
		        		validateCustomer(creditCardInfoType.getCustomerNumber(), new java.sql.Date(System.currentTimeMillis()), false);
		        		//Check if given Invoice Number exists
		        		InvoiceHeader ih = validateInvoiceHeader(creditCardInfoType.getInvoiceNumber());
		        		//reload the debtor
		        		this.pdCustomer.load(ih.getDebtor());
		        		// The debtor of the invoice is used as the customer, not the number sent
		        		// in the request.
		        		custId = ih.getDebtor().getID();
		        		//Get or create the RemitBatch for the payment date
		        		RemitBatch rb = getRemitBatch(creditCardInfoType, bu);
		        		//Search for the credit AR Transaction for the business unit, date and debtor
		        		ARTransaction creditARTrans = getARTransaction(creditCardInfoType, rb, ih, bu);
		        		// An already-paid entry must match an existing credit transaction, because
		        		// none is created for it. When the credit is not found, the flag makes the
		        		// summary report INV002 unless an earlier failure already set SYSW002.
		        		if(creditCardInfoType.isSetAlreadyPaid() && creditARTrans == null){
		        			noDebitCreditArtransFound = NO_CREDIT_ARTRANS_FOUND;
		        			throw new Exception("No open credit AR transaction found for given data.");
		        		}
		        		// An existing credit is detached from any single invoice, since it can
		        		// cover several invoices. Its own remit batch is used, so the amounts are
		        		// added to the batch that holds it.
		        		if(creditARTrans.getID() > 0){
		        			if(creditARTrans.getInvoiceHeader() != null){
		        				creditARTrans.setInvoiceHeader(null);
		        			}
		        			//Use the remit batch of the existing credit AR transaction
		        			if(creditARTrans.getRemitBatch().getID() != rb.getID()){
		        				rb = creditARTrans.getRemitBatch();
		        				this.pdRemitBatch.load(rb);
		        			}
		        		}
		        		//Search for the open debit ArTransaction which is linked to the found InvoiceHeader
		        		ARTransaction debitArTrans = getDebitARTransForInvoiceHeader(ih, custId);
		        		if(debitArTrans == null){
		        			noDebitCreditArtransFound = NO_DEBIT_ARTRANS_FOUND;
		        			throw new Exception("No open debit AR transaction found.");
		        		}
		        		//Copy of the debit AR transaction, used for the discount credit
		        		ARTransaction copyDebitArTrans = (ARTransaction) debitArTrans.makeCopy();
		        		
		        		CashApplication cashApp = getCashApplication(creditARTrans, creditCardInfoType,	debitArTrans, -1);
		        		cashAppList.clear();
		        		cashAppList.add(cashApp);
		        		// The paid amount is added to the credit transaction and the batch only
		        		// for a new payment, or when the batch found is a payment type 8 batch.
		        		// For an already-paid entry in a closed batch, the amounts stay as they
		        		// are and only the cash application is recorded.
		        		if(!creditCardInfoType.isSetAlreadyPaid() || rb.getPaymentType() == 8){
		        			creditARTrans.setAmount(creditARTrans.getAmount() + creditCardInfoType.getPaidAmount());
		        			rb.setTotalAmount(rb.getTotalAmount() + creditCardInfoType.getPaidAmount());
		        			rb.setComputedAmount(rb.getComputedAmount() + creditCardInfoType.getPaidAmount());
		        		}
		        		InvoiceHeader invoiceHeaderCopy = debitArTrans.getInvoiceHeader();
		        		//Store new modifications to RemitBatch and ArTransactions
		        		createOrStoreRemitBatchAndArTransactions(rb, debitArTrans, creditARTrans);
		        		//Create or update cash application and its linked invoice
		        		createOrUpdateCashApplicationList(cashAppList);	
		        		// The invoice header read before storing is put back on the debit
		        		// transaction, so the early payment discount check below still sees the
		        		// invoice after the store.
		        		debitArTrans.setInvoiceHeader(invoiceHeaderCopy);
		        		/* autodiscount future payment */
		        		if (cashApplyEarlyPayDiscount == 1 && debitArTrans.getInvoiceHeader()!= null){
		        			if(debitArTrans.getInvoiceHeader().getPaymentDiscountDays() > 0 && debitArTrans.getInvoiceHeader().getPaymentDiscount() > 0 && debitArTrans.isInvoiceInEarlyPaymentTerm()){
		        				double discountAmount = ABSUtil.round(debitArTrans.getAmount()*debitArTrans.getInvoiceHeader().getPaymentDiscount()/100, debitArTrans.getCurrency().getInvoiceAmountDecimals());
		        				// The discount is capped by the MAXDISCOUNTCASHAPPL setting.
		        				if(discountAmount > settingMaxDiscountCashAppl)
		        					discountAmount = settingMaxDiscountCashAppl;
		        				
		        				// The discount applies only if the amount already applied plus the
		        				// capped discount reaches the rounded invoice amount. Example with
		        				// 2 decimals: amount 100.00, applied 97.00 and discount 2.00 gives
		        				// 99.00, which is less than 100.00, so no discount.
		        				if (debitArTrans.getTotalAppliedAmount() + discountAmount < ABSUtil.round(debitArTrans.getAmount(),debitArTrans.getCurrency().getInvoiceAmountDecimals() )){
		        					/*no discount*/
		        					debitArTrans.setDiscount(0);
		        				}else{
		        					/* discount */
		        					debitArTrans.setDiscount(debitArTrans.getAmount() - debitArTrans.getTotalAppliedAmount());
		        					if (!debitArTrans.isDiscounted()){
		        						debitArTrans.setDiscounted(true);
		        					}
		        				}
		        				pdARTransaction.store(debitArTrans);

		        				if (debitArTrans.getDiscount() > 0){
		        					// The copy made before any change is reused, so the discount
		        					// credit inherits the debit's business unit, customer and
		        					// currency. It is then turned into an open credit of type
		        					// "C"/4 with origin 6.
		        					ARTransaction discountArTrans = copyDebitArTrans;
		        					discountArTrans.setDebitCredit("C");
		        					
		        					discountArTrans.setTotalAppliedAmount(0L);
		        					
		        					discountArTrans.setRemitIdentification(creditARTrans.getRemitIdentification());

		        					ARTransactionType arTrType = (ARTransactionType) this.pdARTransactionType.getARTransactionType("C", 4);
		        					discountArTrans.setARTransactionType(arTrType);
		        					discountArTrans.setAmount(debitArTrans.getDiscount());
		        					discountArTrans.setOrigin(6);
		        					// The discount credit points back to the debit it settles.
		        					discountArTrans.setOriginalArtransaction(debitArTrans.getID());

		        					discountArTrans.setIsOpen_YN(true);
		        					pdARTransaction.create(discountArTrans);
		        					
		        					// No request info is passed here, so getCashApplication uses
		        					// the given discount amount as the applied amount.
		        					CashApplication discountCashApp = getCashApplication(discountArTrans, null,
		        							debitArTrans, debitArTrans.getDiscount());
		        					pdCashApplication.create(discountCashApp);
		        				}
		        				
		        			}
		        		}
		        		 
		        		
		        		// Each invoice is committed on its own. A failure rolls back only that
		        		// invoice, and the loop goes on with the next one.
		        		Transaction.commit();
		        	}catch (ABSWebServiceException wex) {
		        		ExceptionHandlerServer.handleWithLogOnly(wex, "");
		        		oswlog.write("Error in processing invoice number: " + creditCardInfoType.getInvoiceNumber() + ". Error "
		        				+ wex.getMessage() + " - " + ErrorMessages.getInstance().getMessage(wex.getMessage()) + NEWLINE);
		        		
		        		notAllInvoicesProcessed = true;
		        		//Rollback current transaction and continue
		        		Transaction.rollback();
		        	}catch (Exception ex) {
		        		ExceptionHandlerServer.handleWithLogOnly(ex, "");
		        		// A missing debit or any other error marks the run as not fully processed. A missing
		        		// credit is written to the log and reported later as INV002.
		        		oswlog.write("Error in processing invoice number: " + creditCardInfoType.getInvoiceNumber() + ". "
		        				+ ex.getMessage() + NEWLINE);
		        		if(noDebitCreditArtransFound != NO_CREDIT_ARTRANS_FOUND){
		        			notAllInvoicesProcessed = true;
		        		}
		        		
		        		//Rollback current transaction and continue
		        		Transaction.rollback();
		        	}	
				}
				// SYSW002 takes precedence over INV002. The flag is not reset between invoices, so
				// a failure on any earlier invoice still counts here.
				if(notAllInvoicesProcessed){
					errorCode = "SYSW002";
					returnCode = "WARNING";
					errorMessageDetailed = (errorMessageDetailed != null ? errorMessageDetailed : "")  + "Please check log file " + logFile.getAbsoluteFile();
				} else if(noDebitCreditArtransFound == NO_CREDIT_ARTRANS_FOUND){
					errorCode = "INV002";
					returnCode = "WARNING";
					errorMessageDetailed = (errorMessageDetailed != null ? errorMessageDetailed : "")  + "Please check log file " + logFile.getAbsoluteFile();
				}
				// A successful run returns an XML response built without content. Warnings travel
				// through the web service log fields.
				response = ProcessCreditCardPortal.convertToXML(null);
			} catch (ABSWebServiceException wex) {
				ExceptionHandlerServer.handleWithLogOnly(wex, "Error! " + wex.getMessage());
				// Failures outside the invoice loop roll back the open transaction and return
				// ERROR with the exception's code.
				Transaction.rollback();
				errorCode = wex.getMessage();
				errorMessageDetailed = wex.getAditionalErrorMessage();
				returnCode = "ERROR";
			} catch (Exception ex) {
				Transaction.rollback();
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
				errorCode = "Error";
				errorMessageDetailed = "Error in processing: " + ex.getMessage();
				returnCode = "ERROR";
			}        	
		}finally{
			try {
				// The writer is closed before the stream so that buffered log text is flushed.
				if(oswlog != null){
					oswlog.close();
				}
				if(los != null){
					los.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// A response body is still built after an early failure when the web service log is
			// kept, so the log always has a message to store.
			if(createWebServiceLog && (response == null || "".equals(response))){
				try {
					response = ProcessCreditCardPortal.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			} 
			try {
				setWebServiceLogAndMessageResponse(header, errorCode,
						errorMessageDetailed, returnCode, response);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}


		}

		return response;
	}

	/**
	 * Gets the Remit Batch for the day of the invoice's paymentDateTime or the day after if its hour was higher than
	 * remitBatch.timeLimit setting at the business unit
	 * @param creditCardInfoType 
	 * @param bu
	 * @return
	 * @throws ServerArchipelException 
	 */
	private RemitBatch getRemitBatch(CreditCardPortalRequest.CreditCardInfo creditCardInfoType,
			BusinessUnit bu) throws ServerArchipelException {
		Calendar calBatchDate = Calendar.getInstance();
		calBatchDate.setTime(creditCardInfoType.getPaymentDateTime().toGregorianCalendar().getTime());
		
		Timestamp tstamp = pdPlant.getRemitBatchTimeLimitForBusinessUnitID(creditCardInfoType.getBusinessUnitID());
		Time t1 = new Time(calBatchDate.getTimeInMillis());
		Time t2 = new Time(tstamp.getTime());
		// A payment made after the business unit's time limit of day belongs to the next day's
		// batch. With a 16:00 limit, a payment at 17:30 on the 3rd goes into the batch of the 4th.
		if(ABSUtil.compareTimes(t1, t2) > 0){
			calBatchDate.add(Calendar.DATE, 1);
		}

		RemitBatch rb = null;
		// Already-paid entries are matched against a closed batch. New payments go into an open
		// batch of payment type 8.
		if(creditCardInfoType.isSetAlreadyPaid()){
			//Search for the closed RemitBatch of the business unit whose batchDate is the computed date.
			rb = this.pdRemitBatch.getClosedRemitBatchForBUAndDate(creditCardInfoType.getBusinessUnitID(), 
					new java.sql.Date(calBatchDate.getTimeInMillis()));
			
		}else{
			rb = this.pdRemitBatch.getOpenRemitBatchForBUDateAndPaymentType(creditCardInfoType.getBusinessUnitID(), new java.sql.Date(calBatchDate.getTimeInMillis()),
					8);
			
		}
		//If no remit batch exists for the given invoice's date, then create a new one.
		if(rb == null){
			rb = new RemitBatch();
			rb.setBusinessUnit(bu);
			rb.setPaymentType(8);
			// Status code "1" of type "RB" is looked up for the session locale and used as the
			// in-progress status.
			long statusInProgressID = AppServer.getInstance().getStatusID("RB", "1", this.session.getLocale());		    				
			rb.setStatus(new Status(statusInProgressID));
			rb.setBatchDate(new java.sql.Date(calBatchDate.getTimeInMillis()));
			rb.setTotalAmount(0.0);
			rb.setComputedAmount(0.0);
		}
		return rb;
	}

	private ARTransaction getARTransaction(CreditCardPortalRequest.CreditCardInfo creditCardInfoType, RemitBatch rb, InvoiceHeader ih, BusinessUnit bu) throws ServerArchipelException {
		ARTransaction arTrans = null;
		//Take the credit ARTransaction Type
		ARTransactionType arTransType = (ARTransactionType) this.pdARTransactionType.getARTransactionType("C", 5);

		java.sql.Date arTransDate = null;
		// Already-paid entries are dated by the given AR transaction date. New payments are dated
		// by the payment time.
		if(creditCardInfoType.isSetAlreadyPaid())
			arTransDate = new java.sql.Date(creditCardInfoType.getAlreadyPaid().getArTransactionDate().toGregorianCalendar().getTimeInMillis());
		else
			arTransDate = new java.sql.Date(creditCardInfoType.getPaymentDateTime().toGregorianCalendar().getTimeInMillis());
		
		
		DateFormat formatter = new SimpleDateFormat("ddMMyy"); 
		String remitIdentification = null;
		if(creditCardInfoType.isSetAlreadyPaid()){
			//Add RemittanceIdentification
			if(creditCardInfoType.isSetAlreadyPaid()){
				// An empty remittance identification is passed as null.
				if(!creditCardInfoType.getAlreadyPaid().getRemitIdentification().equals(""))
					remitIdentification = creditCardInfoType.getAlreadyPaid().getRemitIdentification();
			}
		}else{
			// New payments share one credit per business unit, debtor and day, identified as
			// "Portal ddMMyy" of the batch date. For example, a batch date of 4 March 2021 gives
			// "Portal 040321".
			remitIdentification = "Portal" + " " + formatter.format(rb.getBatchDate()) ;
		}
		arTrans = this.pdARTransaction.getArTransactionForCreditCardPortal(creditCardInfoType.getBusinessUnitID(), ih.getDebtor().getID(), arTransDate, 
				"C",  arTransType.getID(), remitIdentification, creditCardInfoType.isSetAlreadyPaid());
		// A missing credit is created only for new payments. For already-paid entries, null is
		// returned and the caller reports it.
		if(arTrans == null && !creditCardInfoType.isSetAlreadyPaid()){
			arTrans = new ARTransaction();
			arTrans.setBusinessUnit(bu);
			arTrans.setProcessBusinessUnitID(this.session.getCurrentBusinessUnit());
			arTrans.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
			arTrans.setDelToCustomerLink(null);
			arTrans.setArtransactionDate(arTransDate);
			arTrans.setDebitCredit("C");
			arTrans.setARTransactionType(arTransType);
			arTrans.setCurrency(ih.getDebtor().getCurrency());
			arTrans.setAmount(0.0);
			arTrans.setRoute(null);				
			arTrans.setRemitIdentification(remitIdentification);
			//set paymentType; this cannot be NULL
			arTrans.setPaymenttype(8);
			arTrans.setInvoiceHeader(ih);	
			arTrans.setInvoiceNumber(0);	
			arTrans.setRemark(null);
			arTrans.setRemitBatch(rb);
			arTrans.setARBalance(null);
			arTrans.setExportStatus(0);
			// The ID is not yet assigned at this point, so the value read here is the unsaved ID.
			arTrans.setOriginalArtransaction(arTrans.getID());
			arTrans.setOrigin(11);
			arTrans.setIsOpen_YN(false);
		}
		return arTrans;
	}

	private CashApplication getCashApplication(ARTransaction arTrans,
			CreditCardPortalRequest.CreditCardInfo creditCardInfoType, ARTransaction debitArTrans, double amount) throws ServerArchipelException {
		CashApplication cashApp = new CashApplication();
		cashApp.setCreditARTransaction(arTrans);
		cashApp.setDebitARTransaction(debitArTrans);
		if(creditCardInfoType != null){
			if(creditCardInfoType.isSetAlreadyPaid()){
				double appliedAmount = 0;
				//se aplica un maximo de lo que resta del valor del credit arTrans y lo que resta del valor del debit arTrans.
				if(arTrans.getAmount() > 0){
					appliedAmount = ABSUtil.round(
							Math.min(
									ABSUtil.round(arTrans.getAmount() - arTrans.getTotalAppliedAmount(), debitArTrans.getCurrency().getInvoiceAmountDecimals()),
									ABSUtil.round(debitArTrans.getAmount() - debitArTrans.getTotalAppliedAmount(), debitArTrans.getCurrency().getInvoiceAmountDecimals()))
									, debitArTrans.getCurrency().getInvoiceAmountDecimals());
				}else{
					appliedAmount = ABSUtil.round(debitArTrans.getAmount() - debitArTrans.getTotalAppliedAmount(), debitArTrans.getCurrency().getInvoiceAmountDecimals());
				}
				cashApp.setAmount(appliedAmount);
			}else{
				cashApp.setAmount(creditCardInfoType.getPaidAmount());
			}
		}else{
			cashApp.setAmount(amount);
		}
		cashApp.setApplyDate(new java.sql.Date(System.currentTimeMillis()));
		cashApp.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
		cashApp.setApplySystemUserID(AppServer.getCurrentSysUserID());
		cashApp.setUnapplyDate(null);
		cashApp.setUnapplyTimestamp(null);
		cashApp.setUnapplySystemUserID(-1L);
		cashApp.setUnapplied_YN(false);
		cashApp.setOrigin((byte) 5);
		return cashApp;
	}

	/**This method will allow the creation or either store of CashApplications inside the database for the given list of CashApplications.
	 * @param cashApplications List of CashApplications to be created or store.
	 * @throws ServerArchipelException
	 */
	public void createOrUpdateCashApplicationList(ArrayList<CashApplication> cashApplications) throws ServerArchipelException {
		for (CashApplication cashApp : cashApplications) {
			// IDs of 0 or below mean the object is not yet in the database.
			if(cashApp.getID() <= 0){
				this.pdCashApplication.create(cashApp);	
			}else{
				this.pdCashApplication.store(cashApp);	
			}
		}

	}

	/**
	 * Get Debit ArTrans which corresponds to the given Invoice Header, to apply over it the payment from the portal
	 * @param ih InvoiceHeader
	 * @param custID Customer ID
	 * @return open debit ARTransaction linked to the given invoice header, or null if none is found
	 * @throws ServerArchipelException
	 */
	public ARTransaction getDebitARTransForInvoiceHeader(InvoiceHeader ih, long custID) throws ServerArchipelException {
		ARTransactionType arTransType = (ARTransactionType) this.pdARTransactionType.getARTransactionType("D", 1);
		SelectionCriteria sc = new SelectionCriteria();
		// The filter is the portal invoice header ID and the debtor to apply to. Only the first
		// open charge of debit type "D"/1 is taken.
		sc.addCondition("creditCardPortalInvHeaderID", 1, ih.getID(), 9);
		sc.addCondition("custToApply", 1, custID, 9);
		ArrayList arTransactions = this.pdARTransaction.getARTransactionsForOpenChargesInApplyCash(sc);
		ARTransaction arTrans;
		for (Iterator it = arTransactions.iterator(); it.hasNext();) {
			arTrans = (ARTransaction) it.next();
			if(arTrans.getARTransactionType().getID() == arTransType.getID())
				return arTrans;
		}
		return null;
	}
	
	/**This method will allow the creation or either store of RemitBatch and ArTransactions inside the database.
	 * @param rb RemitBatch to be created or store.
	 * @param debitArTrans Already modified debitArtrans to be store.
	 * @param creditARTrans Already created creditARTrans.
	 * @throws ServerArchipelException
	 */
	public void createOrStoreRemitBatchAndArTransactions(RemitBatch rb, ARTransaction debitArTrans,
			ARTransaction creditARTrans) throws ServerArchipelException {
		if(rb != null){
			if(rb.getID() > 0){
				this.pdRemitBatch.store(rb);	
			}else{
				this.pdRemitBatch.create(rb);
			}	
		}
		if(debitArTrans != null){
			if(debitArTrans.getID() > 0){
				this.pdARTransaction.store(debitArTrans);	
			}else{
				this.pdARTransaction.create(debitArTrans);
			}	
		}
		if(creditARTrans != null){
			if(creditARTrans.getID() > 0){
				this.pdARTransaction.store(creditARTrans);	
			}else{
				this.pdARTransaction.create(creditARTrans);
			}	
		}
	}

}
