/*
 * Holds the shared steps for processing credit-card payments. It loads a transaction with its
 * document lines and customer data, groups transaction IDs by remit batch, and writes progress and
 * log lines. It applies a payment's cash to open debit AR transactions, with optional
 * early-payment discounts. Cancellation locks the transaction, checks that it is unchanged, marks
 * it cancelled, and then reverses the payment, leaves it as unapplied credit, or closes it with a
 * remark. Initialization must run first, because it sets the amount format, the discount settings
 * and the message bundle that the other methods read.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection or lookup a new instance, so the session, settings and date
 * formats held in its fields belong to that one instance.
 */
@Service
@Scope("prototype")
public class ProcessCreditCardTransactionCommon implements MethodObject, ProcessCreditCardTransactionsInterface {

	/**
	 * Captured once when the instance is built, so every method uses the session that was current
	 * at that time, not the one current at call time.
	 */
	Session	session		= AppServer.getCurrentSession();
	
	/**
	 * Performs the final cash application for both applyCashForInvoice and applyCashForStatement.
	 */
	protected BillingService	billingService;
    
	/**
	 * Set in initialize; every log line and status text comes from it, so calling those methods
	 * before initialization throws NullPointerException.
	 */
	ABSResourceBundle	res;

	IPDCustomer			pdCustomer;

	IPDCreditCardTransaction pdCreditCardTransaction;
	
	IPDRemitBatch 		pdRemitBatch;
	IPDARTransaction	pdARTransaction;
	IPDARTransactionType pdARTransactionType;

	IPDInvoiceHeader	pdInvoiceHeader;
	IPDCashApplication	pdCashApplication;

	IPDBusinessUnit		pdBusinessUnit;

	private IPDInvoiceLine	pdInvoiceLine;

	private IPDStatementLine	pdStatementLine;

	/**
	 * sdf formats start times in log headers, and sdfSimple formats dates without a time part.
	 */
	SimpleDateFormat	sdf			= new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	SimpleDateFormat	sdfCompact	= new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat	sdfSimple	= new SimpleDateFormat("dd-MM-yyyy");
	
	static final String	CRLF		= "\r\n";
	static final String	CR			= "\r";
	static final String	LF			= "\n";
	static final String	SPACE		= " ";
	static final char	DASH		= '-';
	static final String	TAB			= "\t";
	static final String	COMMA		= ";";
	static final char	QUOTE		= '"';

	/**
	 * Early-payment discount switch read from the plant setting; fillARTransactionDiscount
	 * computes a discount only when it equals 1.
	 */
	int					cashApplEarlyPayDiscount;

	/**
	 * Upper limit on one item's discount: a computed discount above it is reduced to this value,
	 * and if it stays 0 every discount becomes 0.
	 */
	double				settingMaxDiscountCashAppl;
	/**
	 * Formats amounts with exactly two decimals for log lines; for example, 1234.5 is written as
	 * 1,234.50 in an English default locale.
	 */
	NumberFormat		format;

	boolean isStatusFailed = false;
	
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		
		initializeFormat();
		
        getSystemSettings();

        // The bundle locale follows the session user's language code, so log and progress text
        // appear in that user's language.
        res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	}

	protected void initializeFormat() {
		format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
	}

	/**
	 * Both settings come from the plant of the current business unit. Each read has its own catch,
	 * so a failed read leaves its field at the default 0, and the second read still runs unless
	 * the handler rethrows.
	 */
	protected void getSystemSettings() throws ServerArchipelException {
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		try {
			cashApplEarlyPayDiscount = AppServer.getInstance().getIntSettingValue(plant, "CASHAPPLEARLYPAYDISCOUNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			settingMaxDiscountCashAppl = AppServer.getInstance().getFloatSettingValue(plant, "MAXDISCOUNTCASHAPPL");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Maps status codes 0 to 6 to localized text; code 4 is the cancelled state that
	 * updateCreditCardTransactionStatus writes, and any other code gives an empty string.
	 */
	protected String getCCTStatusDescription(int status) {
		switch (status) {
		case 0:
			return	res.getString("descStatus_NEW");
		case 1:
			return	res.getString("descStatus_EXPORTED_FOR_AUTHORIZATION");
		case 2:
			return res.getString("descStatus_AUTHORIZED");
		case 3:
			return res.getString("descStatus_AUTHORIZATION_REJECTED");
		case 4:
			return res.getString("descStatus_CANCELED");
		case 5:
			return res.getString("descStatus_REFUNDED");
		case 6:
			return	res.getString("descStatus_PARTLY_REFUNDED");
		default:
			return "";
	}

	}

	/**
	 * Groups credit-card transaction IDs by the remit batch of each transaction's AR transaction.
	 * For example, transactions 11 and 12 in batch A and transaction 13 with no batch give {A:
	 * [11, 12], placeholder: [13]}. An empty list gives an empty map, and every element must be a
	 * CreditCardTransaction.
	 */
	protected HashMap buildTransactionsHashMap(ArrayList transactions)  {
		HashMap cctsPerRB = new HashMap();
		// One new RemitBatch serves as the shared key for every transaction without a batch, so
		// those IDs land in a single list; the grouping relies on RemitBatch equality and hashing.
		RemitBatch rb = new RemitBatch();
		Iterator it = transactions.iterator();
		ArrayList art = null;
		while (it.hasNext()) {
			art = null;
			CreditCardTransaction cct = (CreditCardTransaction) it.next();
			if (cct.getArtransaction().getRemitBatch() != null){
				if(cctsPerRB.containsKey(cct.getArtransaction().getRemitBatch())){
					art = (ArrayList) cctsPerRB.get(cct.getArtransaction().getRemitBatch());
					art.add(cct.getID());
					cctsPerRB.put(cct.getArtransaction().getRemitBatch(),art);
				}else{
					art = new ArrayList();
					art.add(cct.getID());
					cctsPerRB.put(cct.getArtransaction().getRemitBatch(),art);
				}
			}else{
				if(cctsPerRB.containsKey(rb)){
					art = (ArrayList) cctsPerRB.get(rb);
					art.add(cct.getID());
					cctsPerRB.put(rb,art);
				}else{
					art = new ArrayList();
					art.add(cct.getID());
					cctsPerRB.put(rb,art);
				}
			}
		}

		return cctsPerRB;

	}

	/**
	 * Stamps the export time as now and stores it in the same store call as the new status.
	 */
	public void updateCreditCardTransaction(CreditCardTransaction cct, int statusAuthorization) throws ServerArchipelException {
		cct.setLastExportTimestamp(new Timestamp(System.currentTimeMillis()));
		cct.setStatus(statusAuthorization);
		pdCreditCardTransaction.store(cct);
	}

	/**
	 * Picks the log job and the destination. With a plant process, its job's ID is reused and the
	 * destination is 2 when the job also writes to a file, else 0; with no job, the values stay -1
	 * and 1. Without a plant process, the plant setting decides, and a new job record is created
	 * only for a setting above -1 other than 1. Any exception is logged and null is returned,
	 * which addToLog and cancelTransaction's finally block both tolerate.
	 */
	public ScheduledProcessLogFile createLogFile(String dialogCode, Date currentDate, BusinessUnit bu, Plant plant,
			PlantProcess plantprocess, String logName) {
		try {
			long absLogProcessJobID = -1;
			int settingLogDestination = 1;
			if (plantprocess != null) {
				AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
					settingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
				}
			} else {
				settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
				absLogProcessJobID = -1;
				if (settingLogDestination > -1 && settingLogDestination != 1) {
					LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
					ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
					contextAbsLogprocess.setPlantID(plant.getID());
					AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
					if (absLogProcessJob != null) {
						absLogProcessJobID = absLogProcessJob.getID();
					}
				}

			}
			// The date given to the log is formatted as dd-MM-yyyy, with no time part.
			ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(logName, sdfSimple.format(currentDate),
					absLogProcessJobID, settingLogDestination);
			return logProcessing;
		} catch (Exception exc) {
			ExceptionHandlerServer.handleWithLogOnly(exc, res.getString("msgErrWhileInitLogFile"));
		}
		return null;
	}

	/**
	 * Writes, in order, the title, the start time, the user name, the batch number and date when a
	 * batch is given, the column header, and a rule of 143 dashes; each line goes to both the file
	 * and the progress listener.
	 */
	public void createHeaderLog(String processTitle, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Date currentDate,
			RemitBatch remit) throws IOException {
		addToLog(logProcessing, proxyPL, processTitle, -1);

		addToLog(logProcessing, proxyPL, res.getString("settleCreditCard0") + " " + sdf.format(currentDate), -1);

		addToLog(logProcessing, proxyPL, res.getString("settleCreditCard2") + " " + session.getSysUserProfile().getFullName(), -1);

		if(remit != null){
			addToLog(logProcessing, proxyPL, res.getString("BatchNo") + " " + remit.getBatchNumber(), -1);
			addToLog(logProcessing, proxyPL, res.getString("BatchDate") + " " + sdfSimple.format(remit.getBatchDate()), -1);

		}
		
		String lineForLog = createHeaderLineForLogFile();
		addToLog(logProcessing, proxyPL, lineForLog, -1);
		addToLog(logProcessing, proxyPL, ABSUtil.rightPad("", 143, '-'), -1);
	}

	/**
	 * The column order matches createLineInLogFile: customer (number and name), reference, amount,
	 * and retry trace.
	 */
	public String createHeaderLineForLogFile() {
		String lineForLog = ABSUtil.RightPad(res.getString("Customer"), 42, ' ') + " "
				+ ABSUtil.RightPad(res.getString("ReferenceNumber"), 20, ' ') + " " + ABSUtil.RightPad(res.getString("Amount"), 10, ' ') + " "
				+ ABSUtil.RightPad(res.getString("RetryTrace"), 10, ' ');
		return lineForLog;
	}

	/**
	 * Takes the customer from the argument and the reference and amount from the transaction's AR
	 * transaction; the amount uses the two-decimal format, so 75 is written as 75.00.
	 */
	public String createLineInLogFile(Customer cust, CreditCardTransaction cct) {
		String lineInlogFile = ABSUtil.RightPad(String.valueOf(cust.getNumber()), 12, ' ') + " " + ABSUtil.RightPad(cust.getName(), 30, ' ') + " "
				+ ABSUtil.RightPad(cct.getArtransaction().getRemitIdentification(), 20, ' ') + " "
				+ ABSUtil.RightPad(format.format(cct.getArtransaction().getAmount()), 10, ' ') + " "
				+ ABSUtil.RightPad(String.valueOf(cct.getRetryTrace()), 4, ' ');
		return lineInlogFile;
	}

	/**
	 * Either target may be null and is then skipped. A ServerArchipelException from the file write
	 * is logged and swallowed, so one failed line does not stop the calling process.
	 */
	public void addToLog(ScheduledProcessLogFile fw, ProxyCallbackProgressListener proxyPL, String message, int priority) throws IOException {
		if (fw != null) {
			try {
				fw.addMessageLinePlusNewLine(message, priority);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
		if (proxyPL != null)
			proxyPL.setMessage(message);
	}

	/**
	 * Applies one payment to the invoice's open debit AR transactions; m_appliedAmount is the
	 * amount already applied and paymentARTransAmount is the payment total. For each item, the
	 * discount is worked out, the item's applied amount is added to the running total, and a
	 * discount credit is booked when the item is discounted. The rounded remainder then goes to
	 * billingService.applyCash together with the full list; with no open items, nothing is
	 * applied.
	 */
	protected void applyCashForInvoice(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL,
			CreditCardTransaction cct, double m_appliedAmount, double paymentARTransAmount) throws ServerArchipelException, IOException{
		long paymentARTrans_ID = cct.getArtransaction().getID();
		List<ARTransaction> openDebitArTrans =  pdARTransaction.getOpenDebitArtransForCCTAcceptPayment(cct.getInvoiceHeader().getID());//invoice
		if (openDebitArTrans != null && openDebitArTrans.size() > 0) {
			Iterator<ARTransaction> itt=openDebitArTrans.iterator();
			double diff= paymentARTransAmount;
			while (itt.hasNext()) {
				ARTransaction att = itt.next();
				// Payment still left before this item; an item larger than it triggers a warning.
				// For example, a 50.00 payment with nothing applied yet against an open 80.00 logs
				// "not fully applied".
				diff = paymentARTransAmount - m_appliedAmount;
				if(att.getAmount() > diff && att.getAmount() != 0 ){
					// warn that the invoice is not applied fully
					addToLog(logProcessing, null, res.getString("txtInvoice")+" "+ cct.getInvoiceHeader() +" "+ res.getString("msgNotFullyApplied"), 2);
				}
				// cash application for the invoice
				fillARTransactionDiscount(att);
				m_appliedAmount += att.getAppliedAmount();
				if(att.isDiscounted())
					createAndApplyDiscountTransaction(att, att.getDiscount(), cct.getArtransaction().getRemitIdentification());
	
			}
			// Rounded to the currency's invoice decimals, so floating-point sums do not leave a
			// tiny false remainder.
			double difference = ABSUtil.round(paymentARTransAmount - m_appliedAmount, cct.getArtransaction().getCurrency().getInvoiceAmountDecimals());
			billingService.applyCash(openDebitArTrans, paymentARTrans_ID, difference, false);
		}
	}

	/**
	 * Sets an item's early-payment discount only when the setting is 1, the invoice has positive
	 * discount days and a positive percentage, and the item is still within the early term;
	 * otherwise the item is left unchanged. The discount is amount × percentage / 100, rounded and
	 * then capped at settingMaxDiscountCashAppl.
	 */
	protected void fillARTransactionDiscount(ARTransaction att) {
		if (cashApplEarlyPayDiscount == 1 &&
				att.getInvoiceHeader() != null &&
				att.getInvoiceHeader().getPaymentDiscountDays() > 0 &&
				att.getInvoiceHeader().getPaymentDiscount() > 0 &&
				att.isInvoiceInEarlyPaymentTerm()) {
			double discountAmount = ABSUtil.round(att.getAmount() * att.getInvoiceHeader().getPaymentDiscount() / 100,
					att.getCurrency().getInvoiceAmountDecimals());
			if (discountAmount > settingMaxDiscountCashAppl) {
				discountAmount = settingMaxDiscountCashAppl;
			}
			// The discount is granted only when applied cash plus discount covers the rounded open
			// amount. For example, 100.00 at 2% gives 2.00: applied 98.00 qualifies, while applied
			// 90.00 (total 92.00) gets no discount.
			if (att.getAppliedAmount() + discountAmount < ABSUtil.round(att.getAmount(), att.getCurrency().getInvoiceAmountDecimals()) ) {
				// Discount not allowed, payment without discount
				att.setDiscount(0.0);
			} else {
				att.setDiscount(discountAmount);
				if (!att.isDiscounted()) {
					att.setDiscounted(true);
				}
			}
			if (att.getDiscount() > 0) {
				// The applied cash is capped so that cash plus the discount credit does not exceed
				// the open amount; e.g. applied 100.00 with discount 2.00 leaves
				// 98.00 as cash.
				att.setAppliedAmount(Math.min(att.getAppliedAmount(), ABSUtil.round(att.getAmount() - att.getTotalAppliedAmount(), att.getCurrency().getInvoiceAmountDecimals()) - att.getDiscount()));
			}
		}
	
	}

	/**
	 * Applies a payment to a statement. Statement items are filled first, each trimmed to the
	 * payment still left; if cash remains, positive items from the header's non-statement query
	 * are added. applyCash then runs with the combined list and the rounded remainder whenever
	 * either pass found items.
	 */
	protected void applyCashForStatement(CreditCardTransaction cct, double m_appliedAmount, double paymentARTransAmount) throws ServerArchipelException{
		long paymentARTrans_ID = cct.getArtransaction().getID();
		
		boolean isStatement = true;
		boolean existsARTransToApply = false;
		List<ARTransaction> openDebitArTrans =  pdARTransaction.getOpenDebitArtransForCCTAcceptPayment(cct.getInvoiceHeader().getID(), isStatement);
		double diff= paymentARTransAmount;
		if (openDebitArTrans != null && openDebitArTrans.size() > 0) {
			Iterator<ARTransaction> itt=openDebitArTrans.iterator();
			// Stops as soon as the applied total reaches the payment, leaving later items
			// untouched.
			while (itt.hasNext() && m_appliedAmount < paymentARTransAmount) {
				
				// diff tracks the payment not yet assigned. For example, a 100.00 payment with
				// items applied at 60.00 and 70.00: the first keeps 60.00 and leaves 40.00, the
				// second is cut to 40.00, diff becomes 0, and the loop ends at 100.00.
				ARTransaction att = itt.next();
				
				// cash application for the statement
				if(att.getAppliedAmount() > diff ){
					att.setAppliedAmount(diff);
					diff = 0 ;
				}else{
					diff = diff - att.getAppliedAmount();
				}
				fillARTransactionDiscount(att);
				m_appliedAmount += att.getAppliedAmount();
				if(att.isDiscounted())
					createAndApplyDiscountTransaction(att, att.getDiscount(), cct.getArtransaction().getRemitIdentification());
			}
			// Set even when the loop body did not run, so applyCash is still called for a
			// non-empty statement list.
			existsARTransToApply = true;
		}
		
		if(m_appliedAmount < paymentARTransAmount){
			List<ARTransaction> financeCharges = pdARTransaction.getOpenDebitArtransForCCTAcceptPayment(cct.getInvoiceHeader().getID());
			if (financeCharges != null && financeCharges.size() > 0) {
				Iterator<ARTransaction> itt=financeCharges.iterator();
				while (itt.hasNext() && m_appliedAmount < paymentARTransAmount) {
					ARTransaction atF =itt.next();
					// Only items with a positive amount are appended to the list passed to
					// applyCash; their applied amount is not trimmed to the remaining payment.
					if(atF.getAmount() > 0){
						diff = paymentARTransAmount - m_appliedAmount;
						fillARTransactionDiscount(atF);
						openDebitArTrans.add(atF);
						m_appliedAmount += atF.getAppliedAmount();
						if(atF.isDiscounted())
							createAndApplyDiscountTransaction(atF, atF.getDiscount(), cct.getArtransaction().getRemitIdentification());
						existsARTransToApply = true;
					}
					
				}
			}
		}
		if(existsARTransToApply){
			double difference = ABSUtil.round(paymentARTransAmount - m_appliedAmount, cct.getArtransaction().getCurrency().getInvoiceAmountDecimals());
			billingService.applyCash(openDebitArTrans, paymentARTrans_ID, difference, false);
		}
	}

	/**
	 * Prepares a credit-card transaction for processing: reloads it, loads its document lines,
	 * business unit info and bill-to customer, and copies the customer's profile number and the
	 * business unit's merchant ID onto it (-1 when bu is null).
	 */
	public void loadInfoCreditCardTransaction(BusinessUnit bu, CreditCardTransaction cct) throws ServerArchipelException {
		pdCreditCardTransaction.load(cct);
		if (cct.getInvoiceHeader() != null) {
			SelectionCriteria sc1 = new SelectionCriteria();
			// Document type 1 loads invoice lines and type 2 loads statement lines, both into the
			// header's invoice-lines property; other types keep whatever lines were loaded.
			if (cct.getInvoiceHeader().getDocumentType() == 1) {
				sc1.addCondition("invoiceHeader", 1, cct.getInvoiceHeader().getID(), 9);
				cct.getInvoiceHeader().setInvoiceLines(pdInvoiceLine.getCollection(sc1, false, false, false, false));
			}
			if (cct.getInvoiceHeader().getDocumentType() == 2) {
				sc1.addCondition("statementHeader", 1, cct.getInvoiceHeader().getID(), 9);
				cct.getInvoiceHeader().setInvoiceLines(pdStatementLine.getCollection(sc1));
			}
		}
		pdBusinessUnit.loadInfo(cct.getBusinessUnit());
		Customer cust = pdCustomer.loadCustInfoForCCT(cct.getArtransaction().getBillToCustomerLinK().getID());
		cct.setProfileNumber(cust.getCustomerBillingInfo().getProfileNumber());
		cct.setMerchantID(bu != null ? bu.getMerchantId() : -1);
		cct.setCustomer(cust);
	}
	
	/**
	 * Progress uses one bar unit, incremented once on each path. Exceptions are reported to the
	 * listener and logged rather than thrown, and the finally block ends the progress and closes
	 * the log whatever happened.
	 */
	@Override
	public void cancelTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText, int action,
									boolean cancelStatement, long buID, String dialogCode) throws ServerArchipelException, ProcessCancelledException {
		ProxyCallbackProgressListener proxyPL = null;
		proxyPL = new ProxyCallbackProgressListener(pl);
		ScheduledProcessLogFile logProcessing = null;
		try{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			// Locks the row without waiting; a different timestamp or last user means the record
			// changed since it was read, which raises RecordChangedException and skips every
			// update.
			POUpdateInfo poUpdateInfo = pdCreditCardTransaction.lockAndGetUpdateInfo(parentCreditCardTrans, "NOWAIT");
			if(!poUpdateInfo.getTimestamp().equals(parentCreditCardTrans.getTimestamp()) ||
					poUpdateInfo.getSystemUserID() != parentCreditCardTrans.getSystemUserID()) {
				throw new RecordChangedException(poUpdateInfo);
			}
			BusinessUnit bu = this.getBUDetails(buID);
			Date currentDate = new Date(System.currentTimeMillis());
			logProcessing = createLogFile(dialogCode, currentDate, bu, bu.getPlant(), null, "CancelTransaction");
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCard"), -1);
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardStart") + " " + sdf.format(currentDate), -1);
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardRunBy") + " " + session.getSysUserProfile().getFullName(), -1);

			// isRefund (origin 2) decides the direction of the reversing entry below and blocks
			// statement cancellation.
			boolean isRefund = parentCreditCardTrans.getOrigin() == 2;
			long currentSystemUserID = session.getSysUserProfile().getID();
			
			// Any action other than 0 first sets the status to cancelled. Action 0 skips that step
			// but, like every action other than 1 and 2, still closes the parent AR transaction
			// with the remark.
			if(action != 0){
				//update status of CCT to cancelled
				updateCreditCardTransactionStatus(parentCreditCardTrans, proxyPL, logProcessing);
			}

			if(action == 1) {
				addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardReversePaym"), -1);
				proxyPL.incrementBar();
	
				// The parent AR transaction is reloaded so its debit/credit flag and amount are
				// current; a requested statement cancel then sets the header to the "ST" status
				// with code "3", but only for non-refund transactions that have a header.
				pdARTransaction.load(parentCreditCardTrans.getArtransaction());
				
				//if cancellation of statement is demanded, the statement is also cancelled
				if(!isRefund && cancelStatement && parentCreditCardTrans.getInvoiceHeader() != null) {
					addToLog(logProcessing, proxyPL, res.getString("cancelStatement"), -1);
					long cancelStatusID = AppServer.getInstance().getStatusID("ST", "3", session.getLocale());
					pdInvoiceHeader.updateStatus(parentCreditCardTrans.getInvoiceHeader().getID(), cancelStatusID);
				}
				
				// A refunded debit is reversed by a new credit applied against it. Otherwise, a
				// new debit is created and the parent is applied as the credit against it, so
				// either way the parent ends with an offsetting entry of the same amount.
				if(isRefund && parentCreditCardTrans.getArtransaction().getDebitCredit().equals("D")) {
	
					ARTransaction newArtrans = createCreditOrDebitARTransaction(parentCreditCardTrans, arTransType, remarkText, proxyPL, logProcessing, true);
					
					createCashApplication(newArtrans, currentDate, new Timestamp(System.currentTimeMillis()), 
							currentSystemUserID, parentCreditCardTrans.getArtransaction());
					
				}else{
					ARTransaction newArtrans = createCreditOrDebitARTransaction(parentCreditCardTrans,arTransType, remarkText, proxyPL, logProcessing, false);
					
					createCashApplication(parentCreditCardTrans.getArtransaction(), currentDate, new Timestamp(System.currentTimeMillis()), 
							currentSystemUserID, newArtrans);
	
				}
	
				updateParentARTransaction(parentCreditCardTrans, remarkText, proxyPL, logProcessing);
			} else if(action == 2) {
				proxyPL.incrementBar();
				leavePaymentAsUnappliedCredit(parentCreditCardTrans, remarkText, proxyPL, logProcessing);
			} else {
				proxyPL.incrementBar();
				updateParentARTransaction(parentCreditCardTrans, remarkText, proxyPL, logProcessing);
			}
			
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardEnd") + " " + new Timestamp(System.currentTimeMillis()), -1);
			
		}catch(RecordChangedException rce){
			// The message names the user and the time taken from the lock info, so the caller can
			// see who changed the record.
			String errorMessage = res.getString("msgCannotSave") + " " + res.getString("msgRecordChangedBy") + " "
			+ AppServer.getInstance().getSysUserName(rce.getPOUpdateInfo().getSystemUserID())
			+ " " + res.getString("at") + " " + rce.getPOUpdateInfo().getTimestamp();
			proxyPL.setMessage(errorMessage);
			proxyPL.incrementBar();
			ExceptionHandlerServer.handleWithLogOnly(rce, errorMessage);
		}catch(Exception ex){
			proxyPL.setMessage(res.getString("msgError") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError"));
		}finally{
			if (proxyPL != null) 
				proxyPL.endProcess(session);
			if (logProcessing != null)
				logProcessing.end();
		}
	}

	/**
	 * Status 4 is the code that getCCTStatusDescription shows as cancelled. A failure is logged
	 * and written to the log rather than thrown, so cancelTransaction goes on with the reversal.
	 */
	public void updateCreditCardTransactionStatus(CreditCardTransaction parentCreditCardTrans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing)
			throws IOException {
		try {
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardChangeStatus"), -1);
			pdCreditCardTransaction.updateCreditCardTransactionStatus(parentCreditCardTrans.getID(), 4);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardChangeStatusError"), -1);
		}
	}

	/**
	 * A null remark skips this step entirely, with no log line. Otherwise, the parent AR
	 * transaction is closed with the remark, using the same data call as
	 * updateParentARTransaction.
	 */
	public void leavePaymentAsUnappliedCredit(CreditCardTransaction parentCreditCardTrans, String remarkText, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing)
			throws IOException {
		if(remarkText != null){
			try {
				addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardLeavePaym"), -1);
				pdARTransaction.updateARTransWithClosingInfo(parentCreditCardTrans.getArtransaction().getID(), remarkText);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardLeavePaymError"), -1);
			}
		}
		
	}

	/**
	 * Builds the reversing AR transaction dated today, copying the parent's customer, business
	 * unit, amount, invoice number, remit identification and currency. The credit flag chooses "C"
	 * or "D"; for example, a 120.00 parent yields a 120.00 entry marked "C" when credit is true.
	 */
	public ARTransaction createCreditOrDebitARTransaction(CreditCardTransaction parentCreditCardTrans,
															ARTransactionType arTransType, String remarkText, 
															ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean credit) throws IOException {
		// Insert new AR Transaction
		ARTransaction newArtrans = new ARTransaction();

		newArtrans.setBusinessUnit(parentCreditCardTrans.getBusinessUnit());
		newArtrans.setBillToCustomerLinK(parentCreditCardTrans.getArtransaction().getBillToCustomerLinK());

		newArtrans.setDebitCredit(credit ? "C" : "D");
		newArtrans.setArtransactionDate(new Date(System.currentTimeMillis()));
		newArtrans.setARTransactionType(arTransType);
		newArtrans.setAmount(parentCreditCardTrans.getArtransaction().getAmount());
		newArtrans.setPaymenttype(9);
		newArtrans.setInvoiceNumber(parentCreditCardTrans.getArtransaction().getInvoiceNumber());
		newArtrans.setRemitIdentification(parentCreditCardTrans.getArtransaction().getRemitIdentification());
		newArtrans.setRemark(remarkText);
		newArtrans.setOrigin(9);
		newArtrans.setCurrency(parentCreditCardTrans.getArtransaction().getCurrency());
		// A failure to persist is logged and then passed on to the caller, so no unsaved
		// transaction is returned.
		try {
			addToLog(logProcessing, proxyPL, credit ? res.getString("cancelCreditCardChangeCreateAR2") : res.getString("cancelCreditCardChangeCreateAR"), -1);
			newArtrans.setID(pdARTransaction.create(newArtrans));
			// A credit-card transaction is created only if one is attached to the new entry.
			if (newArtrans.getCreditCardTransaction() != null){
				pdCreditCardTransaction.create(newArtrans.getCreditCardTransaction());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			addToLog(logProcessing, proxyPL, credit ? res.getString("cancelCreditCardChangeCreateARerror2") : res.getString("cancelCreditCardChangeCreateARerror"), -1);
			throw new IOException(e);
		}
		return newArtrans;
	}

	/**
	 * Closes the parent AR transaction with the remark; failures are logged and reported but not
	 * thrown.
	 */
	public void updateParentARTransaction(CreditCardTransaction parentCreditCardTrans, String remarkText, 
											ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws IOException {
		try {
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardChangeUpdate"), -1);
			pdARTransaction.updateARTransWithClosingInfo(parentCreditCardTrans.getArtransaction().getID(), remarkText);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			addToLog(logProcessing, proxyPL, res.getString("cancelCreditCardChangeUpdateError"), -1);
		}
	}

	/**
	 * Records a cash application linking a credit to a debit, with the date, time and user given
	 * by the caller, the unapply fields cleared (-1 user, not unapplied), and origin 3. For
	 * example, a 2.00 discount credit against a 100.00 debit records 2.00.
	 */
	public void createCashApplication(ARTransaction creditARTransaction, Date dateToday, Timestamp timestampToday, long currentSystemUserID, ARTransaction debitARTransaction) throws ServerArchipelException {
		CashApplication caPayment = new CashApplication();
		caPayment.setCreditARTransaction(creditARTransaction);
		caPayment.setDebitARTransaction(debitARTransaction);
		caPayment.setApplyDate(dateToday);
		caPayment.setApplyTimestamp(timestampToday);
		caPayment.setApplySystemUserID(currentSystemUserID);
        // The applied amount is the smaller of the credit and debit amounts.
        caPayment.setAmount(Math.min(creditARTransaction.getAmount(), debitARTransaction.getAmount()));
		caPayment.setUnapplyDate(null);
		caPayment.setUnapplyTimestamp(null);
		caPayment.setUnapplySystemUserID(-1);
		caPayment.setUnapplied_YN(false);
		caPayment.setOrigin((byte) 3);
		pdCashApplication.create(caPayment);
		
	}
	
	/**
	 * These interface methods do nothing in this class: refund, resend and password reset return
	 * without effect, settleTransactions returns 0, and testCredentials below returns an empty
	 * string.
	 */
	@Override
	public void refundTransactions(CallbackObject pl, ArrayList<Long> transactions, long buID, ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, PlantProcess pp, String dialogCode) throws ServerArchipelException, ProcessCancelledException{}

	@Override
	public int settleTransactions(CallbackObject pl, HashMap cctsPerRB, long buID, PlantProcess pp, String dialogCode, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {return 0;}

	@Override
	public void resendBatch(CallbackObject pl, ArrayList<Long> transactions, long buID, RemitBatch remitBatch, PlantProcess pp, String dialogCode) throws ServerArchipelException, ProcessCancelledException {}

	@Override
	public <T extends PersistentObject> void resetPassword(T creditcardResObj) throws ServerArchipelException{}

	/**
	 * Looks up the remit-batch status ID of type "RB" for the given code, in the session locale.
	 */
	protected long getRemitStatus(String RemitBatchStatusCode) throws ServerArchipelException {
		return AppServer.getInstance().getStatusID("RB", RemitBatchStatusCode, session.getLocale());
	}
	
	/**
	 * Annotated to run in its own committed transaction. It acts only on the batch found for this
	 * number and business unit whose status has code "2" and whose total equals its computed
	 * amount. If credit-card transactions exist for that batch and the total from pdRemitBatch is
	 * positive, the batch is reloaded, given that total, and stored again with the same status.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void closeRemitBatch(BusinessUnit bu, int batchNumber) throws ServerArchipelException{
		long statusRB_Completed = this.getRemitStatus("2");
		RemitBatch remitb = pdRemitBatch.findRemitBatch(batchNumber, bu.getID());
		if (remitb != null && remitb.getStatus().getID() == statusRB_Completed &&
				remitb.getTotalAmount() == remitb.getComputedAmount()) {
			boolean _hasOpenCCTransactionForBatch = pdCreditCardTransaction
					.existsCollectionForRemitBatch(remitb.getID());
			if (_hasOpenCCTransactionForBatch) {
				double totalBatchAmount = pdRemitBatch.getTotalAmountOfRemitBatch(remitb.getID());
				if (totalBatchAmount > 0) {
					pdRemitBatch.loadInfo(remitb);
					remitb.setTotalAmount(totalBatchAmount);
					remitb.setStatus(new Status(statusRB_Completed));
					pdRemitBatch.storeInfo(remitb);
				}
			}
		}

	}

	/**
	 * Loads the business unit together with its plant; cancelTransaction needs the plant to create
	 * its log file.
	 */
	public BusinessUnit getBUDetails(long buID) throws ServerArchipelException {
        BusinessUnit bu = new BusinessUnit(buID);
        pdBusinessUnit.loadInfoAndPlant(bu);
        return bu;
	}

    @Override
    public <T extends PersistentObject> String testCredentials(T creditCardDto) throws ServerArchipelException {
        return "";
    }

	/**
	 * Books a discount as a credit AR transaction and applies it to the discounted item, dated
	 * today and attributed to the session user; the applied amount is the smaller of the discount
	 * and the item's amount.
	 */
	protected void createAndApplyDiscountTransaction(ARTransaction parentARTransaction, double discount,
			String remitIdentification) throws ServerArchipelException {
		ARTransaction discountTransaction = createDiscountARTransaction(parentARTransaction, discount, remitIdentification);
		
		createCashApplication(discountTransaction, Date.valueOf(LocalDate.now()), Timestamp.valueOf(LocalDateTime.now()), 
				session.getSysUserProfile().getID(), parentARTransaction);
		
	}


	/**
	 * The discount entry is created closed, with nothing applied, origin 10, invoice number 0, and
	 * the type found for "C" and 4. It copies the business unit, customer, payment type, remark,
	 * currency and credit-card transaction from the parent, and is persisted at once so its ID is
	 * available for the cash application.
	 */
	protected ARTransaction createDiscountARTransaction(ARTransaction parentARTransaction, double discount,
																	  String remitIdentification) throws ServerArchipelException {
		ARTransactionType dicountType = (ARTransactionType) pdARTransactionType.getARTransactionType("C", 4);
		ARTransaction discountTransaction = new ARTransaction();
		discountTransaction.setDebitCredit("C");
		discountTransaction.setAmount(discount);
		discountTransaction.setTotalAppliedAmount(0);
		discountTransaction.setIsOpen_YN(false);
		discountTransaction.setARTransactionType(dicountType);
		discountTransaction.setOrigin(10);
		discountTransaction.setRemitIdentification(remitIdentification);
		discountTransaction.setArtransactionDate(Date.valueOf(LocalDate.now()));
		discountTransaction.setInvoiceNumber(0);
		discountTransaction.setBusinessUnit(parentARTransaction.getBusinessUnit());
		discountTransaction.setBillToCustomerLinK(parentARTransaction.getBillToCustomerLinK());
		discountTransaction.setPaymenttype(parentARTransaction.getPaymenttype());
		discountTransaction.setRemark(parentARTransaction.getRemark());
		discountTransaction.setCurrency(parentARTransaction.getCurrency());
		discountTransaction.setCreditCardTransaction(parentARTransaction.getCreditCardTransaction());
		
		discountTransaction.setID(pdARTransaction.create(discountTransaction));
		return discountTransaction;
	}

}
