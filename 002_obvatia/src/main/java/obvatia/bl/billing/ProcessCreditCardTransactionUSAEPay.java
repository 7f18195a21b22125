/*
 * Settles and refunds credit card transactions through a USAePay web-service client and records
 * each outcome in credit card transaction, AR transaction, remit batch and cash application
 * records. A scheduled run selects transactions matching the unSettled and originNotRefund
 * conditions, settles them one at a time through settleTransactions under a single remit batch,
 * and ends with a totals summary in a log file. Each settlement sends one transaction to the
 * gateway and commits the response in its own transaction. It then either links the AR transaction
 * to the remit batch and applies the payment, or unlinks it. Refunds run per transaction ID: an
 * approved gateway refund leads to a new refund credit card record, a debit AR transaction,
 * unapplied earlier cash applications and new refund cash applications. The gateway client is
 * built once after injection from the current plant's credit card settings and is shared by both
 * paths.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.ws.usaepay.USAEpayService;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a new instance, so the gateway client is built from whatever
 * plant is current for the session when that instance is created.
 */
@Service
@Scope("prototype")
public class ProcessCreditCardTransactionUSAEPay extends ProcessCreditCardTransactionCommon {

	/**
	 * Gateway client shared by settlement, refund and the scheduled run; it is null when
	 * initWebServiceClient could not build it.
	 */
	USAEpayService wsClient;

	public ProcessCreditCardTransactionUSAEPay() throws ServerArchipelException {
		super();
	}

	/**
	 * Runs after Spring injection, so billingService and session are already set when the client
	 * is built; the resource bundle supplies every log and error message used below.
	 */
	@PostConstruct
	public void initialize() throws ServerArchipelException {
		initWebServiceClient();

		res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
	}

	/**
	 * Loads the plant's credit card settings through the current business unit and builds the
	 * client with the server version.
	 */
	public void initWebServiceClient() {
		try {

			PlantCreditCardEBC creditCardDto = billingService.genericLoad(session.getCurrentBusinessUnit().getPlant().getID(), PlantCreditCardEBC.class);
			wsClient = new USAEpayService(creditCardDto, AppServer.getInstance().getServerVersion());
		} catch (Exception e) {
			// Any failure, whether loading the settings or constructing the client, leaves the
			// client null; processCreditCardTransactions checks for this and stops with an error
			// line instead of settling.
			wsClient = null;
		}
	}

	@Override
	public void resendBatch(CallbackObject pl, ArrayList<Long> transactions, long buID, RemitBatch remitBatch, PlantProcess pp, String dialogCode)
			throws ServerArchipelException, ProcessCancelledException {

	}

	/**
	 * Writes the customer and transaction line to the log and advances the progress bar one unit,
	 * so proxyPL must not be null here.
	 */
	protected void writeLineInLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer cust,
			CreditCardTransaction cct) throws IOException {

		String lineForLog;
		lineForLog = createLineInLogFile(cust, cct);
		addToLog(logProcessing, proxyPL, lineForLog, -1);
		proxyPL.incrementBar();
	}

	/**
	 * Scheduled settlement: each selected transaction is settled in its own settleTransactions
	 * call, and all of them share the remit batch resolved for the first one.
	 */
	public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {

		ScheduledProcessLogFile logProcessing = null;

		try {
			logProcessing = createScheduledProcessLogFile(plantprocess);

			// Without a client there is nothing to send, so the run logs the configuration error,
			// ends the log and marks the process with status 3 before returning.
			if (wsClient == null) {
				if (logProcessing != null) {
					logProcessing.addMessageLinePlusNewLine(res.getString("msgErrorPlantNotConfiguredForUsingCreditCard"), 3);
					logProcessing.end();
					plantprocess.setStatus(3);
				}
				return;
			}
			
			// No progress listener is passed, so the header goes only to the log file.
			createHeaderLog(res.getString("settleCreditCard1"), null, logProcessing, Date.valueOf(LocalDate.now()), null);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("unSettled", 1, "", 9);
			sc.addCondition("originNotRefund", 2, Integer.valueOf(2), 9);
			
			// Each selected transaction becomes a one-entry map of remit batch to transaction
			// list, which is the shape settleTransactions expects.
			ArrayList<CreditCardTransaction> ccTransactions = billingService.genericGetAll(sc, CreditCardTransaction.class);
			int authorized = 0;
			RemitBatch remit = null;
			double totalBatchAmount = 0;
			double totalBatchAuthorizedAmount = 0;
			for (CreditCardTransaction c : ccTransactions) {
				ArrayList<CreditCardTransaction> trans = new ArrayList<>();
				trans.add(c);
				HashMap cctsPerRB = buildTransactionsHashMap(trans);
				pdBusinessUnit.loadInfo(c.getBusinessUnit());
				// The remit batch is resolved once, from the first transaction and its business
				// unit; later transactions reuse it even if their business unit differs.
				if(remit == null)
					remit = getRemitBatch(cctsPerRB, getBUDetails(c.getBusinessUnit().getID()), c);
				// The running total is written to the batch after every transaction, so the stored
				// total includes every transaction tried so far, whether or not it is later
				// approved. For amounts 100 and 50, the batch reads 100 and then 150.
				totalBatchAmount = totalBatchAmount + c.getArtransaction().getAmount();
				pdRemitBatch.updateRBTotalAmount(remit.getID(),totalBatchAmount);

				// Takes the list stored under the map's first key and stores it again under the
				// resolved batch, so settleTransactions and getRemitBatch see that batch rather
				// than the placeholder key.
				ArrayList art = (ArrayList) cctsPerRB.remove(cctsPerRB.keySet().iterator().next());
				cctsPerRB.put(remit, art);
				int result = this.settleTransactions(null, cctsPerRB, c.getBusinessUnit().getID(), plantprocess, null, logProcessing);
				// Result 3 is what settleTransactions returns when it gets no gateway response or
				// fails before one arrives; any other value counts toward the authorized figures.
				// With amounts 100 and 50 where only the second returns 3, the summary shows 1
				// authorized for 100 and 1 failed for 50.
				if(result != 3) {
					authorized++;
					totalBatchAuthorizedAmount = totalBatchAuthorizedAmount + c.getArtransaction().getAmount();
				}
					
			}
			
			// no remit batch exists when there was nothing to settle
			if (remit != null) {
				this.addBatchInfoToLog(logProcessing,ccTransactions , authorized, remit, totalBatchAmount, totalBatchAuthorizedAmount);
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged. Checked ones are logged, mark the process
			// with status 3 and go to the server exception handler.
			throw e;
		} catch (Exception e) {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage(), 3);
				plantprocess.setStatus(3);
			}
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
		} finally {
			if (logProcessing != null) {

				// The log is closed on every path, including the early return when the client is
				// missing.
				logProcessing.end();
			}
		}
	}

	/**
	 * Writes four fixed-width summary lines: labels are right-padded to 42 characters and the
	 * count and amount columns to 10. Failed figures come from subtraction, so a count of 5 with 3
	 * authorized logs 2 failed, and totals of 150 and 100 log 50 failed.
	 */
	public void addBatchInfoToLog(ScheduledProcessLogFile logProcessing, ArrayList<CreditCardTransaction> ccTransactions , int authorized, RemitBatch remit, double totalBatchAmount, double totalBatchAuthorizedAmount ) throws ServerArchipelException
	{
	
			String batchLine = ABSUtil.RightPad(res.getString("RemitBatchNumber"), 42, ' ') + " "
					+ ABSUtil.RightPad(String.valueOf(remit.getBatchNumber()), 20, ' ');
			String totalLine  =  ABSUtil.RightPad(res.getString("TotalNumber"), 42, ' ') + " " + ABSUtil.RightPad(String.valueOf(ccTransactions.size()), 10, ' ')
					+ " " + ABSUtil.RightPad(res.getString("TotalAmount"), 30, ' ') + " " + ABSUtil.RightPad(String.valueOf(totalBatchAmount), 10, ' ') ;
			String authorizedLine =  ABSUtil.RightPad(res.getString("AuthorizedNumber"), 42, ' ') + " " + ABSUtil.RightPad(String.valueOf(authorized), 10, ' ') + " "
					+ ABSUtil.RightPad(res.getString("TotalAuthorizedAmount"), 30, ' ') + " " + ABSUtil.RightPad(String.valueOf(totalBatchAuthorizedAmount), 10, ' ');
			String failedLine =  ABSUtil.RightPad(res.getString("FailedNumber"), 42, ' ') +  " " + ABSUtil.RightPad(String.valueOf(ccTransactions.size()-authorized), 10, ' ') + " " + ABSUtil.RightPad(res.getString("TotalFailedAmount"), 30, ' ') + " " + ABSUtil.RightPad(String.valueOf(totalBatchAmount -totalBatchAuthorizedAmount), 10, ' ');

			logProcessing.addMessageLinePlusNewLine(batchLine);
			logProcessing.addMessageLinePlusNewLine(totalLine);
			logProcessing.addMessageLinePlusNewLine(authorizedLine);
			logProcessing.addMessageLinePlusNewLine(failedLine);
	}
	
	/**
	 * Builds the run's log file, named by the process's log file name and stamped with its last
	 * run time.
	 */
	public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());

		// The log job ID is passed only when the plant's log destination setting is neither
		// negative nor 1; otherwise it stays -1.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 0,
				absLogProcessJobID, settingLogDestination);

		// Starts the file with an empty line before any header is written.
		logProcessing.addMessageLinePlusNewLine("");
		return logProcessing;
	}

	/**
	 * Refunds each listed transaction through the gateway; an exception that reaches the outer
	 * catch stops the loop, so later IDs are not refunded.
	 */
	@Override
	public void refundTransactions(CallbackObject pl, ArrayList<Long> transactions, long buID, ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount,
			String remark, PlantProcess pp, String dialogCode) throws ServerArchipelException, ProcessCancelledException {

		ProxyCallbackProgressListener proxyPL = null;
		proxyPL = new ProxyCallbackProgressListener(pl);
		ScheduledProcessLogFile logProcessing = null;

		try {
			proxyPL.startProcess();
			// The progress bar is sized to one unit, whatever the number of transactions.
			proxyPL.setNoOfUnitsBar(1);
			BusinessUnit bu = getBUDetails(buID);
			java.sql.Date currentDate = Date.valueOf(LocalDate.now());
			// The business unit's plant is used when the unit is found; otherwise the process's
			// plant is used.
			Plant plant = bu != null ? bu.getPlant() : pp.getPlant();
			logProcessing = createLogFile(dialogCode, currentDate, bu, plant, pp, "Refund");
			createHeaderLog(res.getString("settleCreditCard26"), proxyPL, logProcessing, currentDate, null);

			addToLog(logProcessing, null, res.getString("msgTransTypeR"), 5);

			Customer cust = null;
			for (Long transactionID : transactions) {
				CreditCardTransaction creditCardTransaction = new CreditCardTransaction(transactionID.longValue());
				pdCreditCardTransaction.loadInfo(creditCardTransaction);

				// The customer is loaded through the AR transaction's bill-to customer link and
				// attached to the credit card transaction so the log line can show it.
				cust = pdCustomer.loadCustInfoForCCT(creditCardTransaction.getArtransaction().getBillToCustomerLinK().getID());
				creditCardTransaction.setCustomer(cust);

				writeLineInLog(proxyPL, logProcessing, cust, creditCardTransaction);

				addToLog(logProcessing, proxyPL, res.getString("msgSendToEBiz"), 1);

				// The stored gateway reference number must be numeric; a value that is not throws
				// NumberFormatException, which reaches the outer catch and ends the run.
				BigInteger refNum = new BigInteger(creditCardTransaction.getTxRefNum());
				CreditCardTransaction response = null;
				try {
					// For a full refund 0.0 is sent as the amount; the amount recorded afterwards
					// comes from the AR transaction instead.
					response = wsClient.runRefundTransaction(refNum, fullRefund ? 0.0 : refundAmount);
				} catch (Exception wsEx) {

					if (proxyPL != null) {
						proxyPL.setErrorMessage(res.getString("msgError") + " " + wsEx.getMessage());
					}
					// A gateway failure leaves response null, so the transaction falls through to
					// the status 4 update below instead of aborting the loop.
					creditCardTransaction.setRespCodeMessage(wsEx.getMessage());
					if (logProcessing != null) {
						logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + wsEx.getMessage(), 3);
					}
				}

				if (response != null) {
					if (fullRefund) {
						// The refund amount is written onto the response because
						// buildRefundCreditCardTransaction copies it from there.
						response.setRefundAmount(creditCardTransaction.getArtransaction().getAmount());
					} else {
						response.setRefundAmount(refundAmount);
					}
					try {
						// The status update goes through self(this), so its REQUIRES_NEW
						// transaction applies and the status is committed even if the later AR
						// processing fails. Status 5 marks an approved full refund and 6 an
						// approved partial one.
						if (response.getApprovalStatus() == 1) {
							self(this).updateCreditCardTransactionStatus(creditCardTransaction.getID(),
									fullRefund ? 5 : 6);
						}

						// Runs even when the gateway did not approve; in that case
						// processARTransactionsAfterRefundRun only stores a rejected refund
						// record.
						processARTransactionsAfterRefundRun(proxyPL, creditCardTransaction, bu, logProcessing, response, remark);
					} catch (Exception ex) {

						// The approved-but-not-processed message is logged before rethrowing, so
						// the outer catch reports the error and stops processing of remaining IDs.
						addToLog(logProcessing, proxyPL, res.getString("msgCreditCardApprovedNotProcessed"), -1);
						throw ex;
					}
				} else {
					// No gateway response: the original transaction is stored with status 4.
					this.updateCreditCardTransaction(creditCardTransaction, 4);
				}

			}

		} catch (Exception ex) {
			proxyPL.setErrorMessage(res.getString("msgError") + ex.getMessage());
			ExceptionHandlerServer.handle(ex, res.getString("msgError"));
		} finally {
			// endProcess and the log close run even after an exception.
			proxyPL.endProcess(session);
			if (logProcessing != null) {
				logProcessing.end();
			}
		}
	}

	/**
	 * Runs in its own committed transaction and settles only one transaction per call: the first
	 * ID in the list stored under the map's first key.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public int settleTransactions(CallbackObject pl, HashMap cctsPerRB, long buID, PlantProcess pp, String dialogCode, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		// Stays 3 when the map is empty, when the gateway call fails, or when an exception is
		// thrown before a response is read.
		int result = 3;
		CreditCardTransaction creditCardTransaction = null;
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(cctsPerRB.size());
			}
			BusinessUnit bu = getBUDetails(buID);
			java.sql.Date currentDate = Date.valueOf(LocalDate.now());
			Plant plant = bu != null ? bu.getPlant() : (pp != null ? pp.getPlant() : null);

			if (!cctsPerRB.isEmpty()) {
				// A header is written to the listener only for interactive calls; scheduled calls
				// pass a log file that already has its header.
				if (logProcessing == null && proxyPL != null) {
					createHeaderLog(res.getString("settleCreditCard1"), proxyPL, null, currentDate, null);
				}
				ArrayList<Long> values = (ArrayList<Long>) ((Map.Entry) cctsPerRB.entrySet().iterator().next()).getValue();
				creditCardTransaction = new CreditCardTransaction(values.get(0).longValue());
				// Loads the full transaction, including the customer used for the log line below.
				loadInfoCreditCardTransaction(bu, creditCardTransaction);

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}

				if (logProcessing != null || proxyPL != null) {
					addToLog(logProcessing, proxyPL, createLineInLogFile(creditCardTransaction.getCustomer(), creditCardTransaction), -1);
				}

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				CreditCardTransaction response = null;
				addToLog(logProcessing, proxyPL, res.getString("msgSendToEBiz"), 1);
				try {
					response = wsClient.runCustomerTransaction(creditCardTransaction);
				} catch (Exception wsEx) {

					if (proxyPL != null) {
						proxyPL.setErrorMessage(res.getString("msgError") + " " + wsEx.getMessage());
					}
					creditCardTransaction.setRespCodeMessage(wsEx.getMessage());
					if (logProcessing != null) {
						logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + wsEx.getMessage(), 3);
					}
				}

				if (response != null) {
					// Copies the stored ID onto the response so
					// updateCreditCardTransactionAferEPayRun can reload and update the right
					// record.
					response.setID(creditCardTransaction.getID());
					result = response.getApprovalStatus();
					processARTransactionsAfterSettleRun(response, bu, logProcessing, proxyPL, cctsPerRB);

				} else {
					// Without a response the transaction is stored with status 3 and its AR
					// transaction is unlinked from any remit batch by passing -1.
					this.updateCreditCardTransaction(creditCardTransaction, 3);
					pdARTransaction.updateRemitBatchForARTrans(creditCardTransaction.getArtransaction().getID(), -1);
				}
			} else {

				// The empty-map message carries the current time so repeated empty runs can be
				// told apart in the log.
				addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + new Timestamp(System.currentTimeMillis()), -1);
			}
		}

		catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgError") + " " + ex.getMessage());
			}
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + ex.getMessage(), 3);
			}
			// Exceptions are reported here, not rethrown, so the caller still receives a result,
			// which may already hold the approval status.
			ExceptionHandlerServer.handle(ex, res.getString("msgError"));
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}

		return result;
	}

	/**
	 * Takes the map's first key as the batch; a negative ID marks one not yet stored, which is
	 * created and linked to the transaction's AR transaction, while a stored one is reloaded so
	 * its fields are current.
	 */
	public RemitBatch getRemitBatch(HashMap cctsPerRB, BusinessUnit bu,  CreditCardTransaction creditCardTransaction) throws ServerArchipelException {
		// check if it is new batch
		RemitBatch remit = (RemitBatch) cctsPerRB.keySet().iterator().next();
		if (remit.getID() < 0) {
			remit = processNewRemitBatch(creditCardTransaction.getArtransaction().getID(), creditCardTransaction.getArtransaction().getAmount(), bu);
		} else // load the existing remit batch
		{
			pdRemitBatch.load(remit);
		}
		return remit;
	}

	/**
	 * Stores the credential settings and, when no stored row exists, creates them instead.
	 */
	@Override
	public <T extends PersistentObject> void resetPassword(T creditCardDto) throws ServerArchipelException {

		try {
			billingService.genericStore(creditCardDto);
		} catch (NoDataFoundException e) {
			billingService.genericCreate(creditCardDto);
		}
	}

	/**
	 * Creates a batch with remit status code "2" whose total is this one transaction's amount, and
	 * links the AR transaction to the new batch's ID.
	 */
	protected RemitBatch processNewRemitBatch(long arTransactionID, double amount, BusinessUnit bu) throws ServerArchipelException {
		RemitBatch remitb = buildNewRemitBatch(bu, amount, "2");
		long remitBatchID = pdRemitBatch.create(remitb);
		pdARTransaction.updateRemitBatchForARTrans(arTransactionID, remitBatchID);
		return remitb;
	}

	/**
	 * Dated today; the status code is looked up through getRemitStatus before being wrapped in a
	 * Status.
	 */
	protected RemitBatch buildNewRemitBatch(BusinessUnit bu, double amount, String remitStatusCode) throws ServerArchipelException {
		RemitBatch remitb = new RemitBatch();
		remitb.setBusinessUnit(bu);
		remitb.setBatchDate(Date.valueOf(LocalDate.now()));
		remitb.setTotalAmount(amount);
		remitb.setStatus(new Status(getRemitStatus(remitStatusCode)));
		return remitb;
	}

	/**
	 * Commits the gateway response in a separate transaction so it survives a failure in the
	 * payment steps that follow. Approval status 1 sets record status 2; any other value sets 3.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public CreditCardTransaction updateCreditCardTransactionAferEPayRun(CreditCardTransaction responseTransaction) throws ServerArchipelException {

		CreditCardTransaction originalCreditCardTransaction = new CreditCardTransaction(responseTransaction.getID());

		pdCreditCardTransaction.load(originalCreditCardTransaction);

		originalCreditCardTransaction.setProfileNumber(responseTransaction.getProfileNumber());
		originalCreditCardTransaction.setMerchantID(responseTransaction.getMerchantID());
		// The export timestamp is the time of this update, not a value from the response.
		originalCreditCardTransaction.setLastExportTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		originalCreditCardTransaction.setRespDateTime(responseTransaction.getRespDateTime());
		originalCreditCardTransaction.setTxRefNum(responseTransaction.getTxRefNum());
		originalCreditCardTransaction.setTxRefldx(responseTransaction.getTxRefldx());
		originalCreditCardTransaction.setAuthorizationCode(responseTransaction.getAuthorizationCode());
		originalCreditCardTransaction.setApprovalStatus(responseTransaction.getApprovalStatus());

		if (originalCreditCardTransaction.getApprovalStatus() == 1) {
			originalCreditCardTransaction.setStatus(2);
		} else {
			originalCreditCardTransaction.setStatus(3);
		}

		originalCreditCardTransaction.setRespCodeMessage(responseTransaction.getRespCodeMessage());
		originalCreditCardTransaction.setProcStatusMessage(responseTransaction.getProcStatusMessage());

		pdCreditCardTransaction.store(originalCreditCardTransaction);

		return originalCreditCardTransaction;
	}

	public int processARTransactionsAfterSettleRun(CreditCardTransaction creditCardTransaction, BusinessUnit bu, ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL,
			HashMap cctsPerRB) throws ServerArchipelException, IOException {

		// Called through self(this) so the separate transaction applies; the returned record is
		// the reloaded stored one, not the response.
		CreditCardTransaction originalCreditCardTransaction = self(this).updateCreditCardTransactionAferEPayRun(creditCardTransaction);

		if (originalCreditCardTransaction.getApprovalStatus() == 1) {
			addToLog(logProcessing, proxyPL, res.getString("msgEBizApproved"), 1);

			try {
				// The batch is resolved again from the map; after the key swap in
				// processCreditCardTransactions it is the stored batch, so it is reloaded rather
				// than created.
				RemitBatch remit = getRemitBatch(cctsPerRB, bu, originalCreditCardTransaction);
				pdARTransaction.updateRemitBatchForARTrans(originalCreditCardTransaction.getArtransaction().getID(), remit.getID());

				applyPayment(originalCreditCardTransaction, logProcessing, proxyPL);
			} catch (ServerArchipelException ex) {
				// Logged before rethrowing so the log shows that the gateway approved but the
				// payment was not applied; the updated record stays committed.
				addToLog(logProcessing, proxyPL, res.getString("msgCreditCardApprovedNotProcessed"), 3);
				throw ex;
			}
		} else {
			addToLog(logProcessing, proxyPL, res.getString("msgEBizRejected") + " " + creditCardTransaction.getRespCodeMessage(), 3);
			// A rejected transaction is detached from its remit batch by setting it to -1.
			pdARTransaction.updateRemitBatchForARTrans(originalCreditCardTransaction.getArtransaction().getID(), -1);
		}

		if (proxyPL != null) {
			proxyPL.incrementBar();
		}

		return originalCreditCardTransaction.getApprovalStatus();
	}

	/**
	 * Applies an approved payment to its invoice. Document type 1 goes straight to invoice cash
	 * application; type 2 first checks the amount against the discounted statement total; any
	 * other type, or no invoice, does nothing.
	 */
	protected void applyPayment(CreditCardTransaction creditCardTransaction, ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException, IOException {

		if (creditCardTransaction.getInvoiceHeader() == null)
			return;

		double appliedAmount = 0;

		if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1) {

			this.applyCashForInvoice(logProcessing, proxyPL, creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount());

		} else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2) {

			pdInvoiceHeader.getDiscountInfoFromIHEI(creditCardTransaction.getInvoiceHeader());

			// The discount is rounded to the currency's invoice decimals. For a prebilled amount
			// of 200 with a 2 percent discount it is 4.00, so a payment below 196.00 is logged and
			// not applied.
			double invoiceDiscount = ABSUtil.round(creditCardTransaction.getInvoiceHeader().getPreBilledAmount() * creditCardTransaction.getInvoiceHeader().getPaymentDiscount() / 100,
					creditCardTransaction.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());

			if (creditCardTransaction.getArtransaction().getAmount() < (creditCardTransaction.getInvoiceHeader().getPreBilledAmount() - invoiceDiscount)) {
				addToLog(logProcessing, proxyPL,
						res.getString("msgErrPaymentAmounLesThanStatement") + " " + getCCTStatusDescription(creditCardTransaction.getStatus()) + " " + res.getString("msgErrResponseNotProcessed"),
						3);
				return;
			}

			applyCashForStatement(creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount());
		}
	}

	/**
	 * Builds an unsaved refund record that points to the original and shares its invoice and AR
	 * transaction. Origin 2 is the same value the settlement query passes to its originNotRefund
	 * condition.
	 */
	protected CreditCardTransaction buildRefundCreditCardTransaction(CreditCardTransaction originalCreditCardTransaction, CreditCardTransaction responseTransaction) {

		CreditCardTransaction refundCreditCardTransaction = new CreditCardTransaction();

		refundCreditCardTransaction.setBusinessUnit(session.getCurrentBusinessUnit());
		refundCreditCardTransaction.setCreationDate(Date.valueOf(LocalDate.now()));
		refundCreditCardTransaction.setOrigin(2);
		refundCreditCardTransaction.setInvoiceHeader(originalCreditCardTransaction.getInvoiceHeader());
		refundCreditCardTransaction.setArtransaction(originalCreditCardTransaction.getArtransaction());
		refundCreditCardTransaction.setProfileNumber("0");
		refundCreditCardTransaction.setMerchantID(responseTransaction.getMerchantID());
		refundCreditCardTransaction.setLastExportTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		refundCreditCardTransaction.setRetryTrace(0L);
		refundCreditCardTransaction.setRefundAmount(responseTransaction.getRefundAmount());
		refundCreditCardTransaction.setOriginalTransaction(originalCreditCardTransaction);
		refundCreditCardTransaction.setTxRefNum(responseTransaction.getTxRefNum());
		refundCreditCardTransaction.setTxRefldx(responseTransaction.getTxRefldx());
		// Only the first six characters of the gateway authorization code are kept.
		refundCreditCardTransaction.setAuthorizationCode(responseTransaction.getAuthorizationCode().substring(0, 6));
		// Approval 1 sets status 2; any other approval sets 4.
		if (responseTransaction.getApprovalStatus() == 1) {
			refundCreditCardTransaction.setStatus(2);
		} else {
			refundCreditCardTransaction.setStatus(4);
		}
		refundCreditCardTransaction.setRespCodeMessage(responseTransaction.getRespCodeMessage());
		refundCreditCardTransaction.setProcStatusMessage(responseTransaction.getProcStatusMessage());

		return refundCreditCardTransaction;
	}

	/**
	 * Builds a separate client from the given settings only to test the security token; the shared
	 * client is unchanged. Null is returned when the exception handler returns instead of
	 * throwing.
	 */
	@Override
	public <T extends PersistentObject> String testCredentials(T creditCardDto) throws ServerArchipelException {

		try {
			return new USAEpayService(creditCardDto, AppServer.getInstance().getServerVersion()).testSecurityToken();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
		}
		return null;
	}

	/**
	 * Only an approved refund changes cash applications and AR transactions; a rejected one is
	 * just stored as a refund record with its response message.
	 */
	protected void processARTransactionsAfterRefundRun(ProxyCallbackProgressListener proxyPL, CreditCardTransaction originalCreditCardTransaction, BusinessUnit bu,
			ScheduledProcessLogFile logProcessing, CreditCardTransaction responseTransaction, String remark) throws ServerArchipelException, ProcessCancelledException, IOException {

		CreditCardTransaction refundCreditCardTransaction = buildRefundCreditCardTransaction(originalCreditCardTransaction, responseTransaction);

		boolean fullRefund = false;

		if (responseTransaction.getApprovalStatus() == 1) {
			addToLog(logProcessing, proxyPL, res.getString("msgEBizApproved"), 1);

			addToLog(logProcessing, proxyPL, res.getString("msgProcessRefund_As_UnappliedCredit"), 1);

			// A partial refund on a payment with no invoice, or with an invoice of document type
			// 1, unapplies only the cash applications returned by the NoRefund query. For example,
			// 40 refunded against 100 with no invoice takes this branch.
			if (refundCreditCardTransaction.getRefundAmount() < originalCreditCardTransaction.getArtransaction().getAmount() && (originalCreditCardTransaction.getArtransaction().getInvoiceHeader() == null
					|| originalCreditCardTransaction.getArtransaction().getInvoiceHeader().getDocumentType() == 1)) {

				// if refundCreditCardTransaction.getRefundAmount() < ARTransaction.getAmount
				// unapply cash application with no refund

				unapplyForPartialRefund(originalCreditCardTransaction.getArtransaction().getID());
			}

			else if ((refundCreditCardTransaction.getRefundAmount() == originalCreditCardTransaction.getArtransaction().getAmount()) || (originalCreditCardTransaction.getArtransaction().getInvoiceHeader() != null
					&& originalCreditCardTransaction.getArtransaction().getInvoiceHeader().getDocumentType() == 2)) {
				// full refund of invoice no matter of amount
				fullUnapply(originalCreditCardTransaction.getArtransaction().getID());
				// An equal amount or a document type 2 invoice unapplies everything and counts as
				// full, so 40 refunded against 100 on a type 2 invoice is full. A refund above the
				// amount with no invoice or a type 1 invoice matches neither branch, leaving
				// everything applied, and is processed as partial.
				fullRefund = true;
			}

			processRefund(originalCreditCardTransaction, remark, refundCreditCardTransaction, fullRefund);
		} else {
			pdCreditCardTransaction.create(refundCreditCardTransaction);
			addToLog(logProcessing, proxyPL, res.getString("msgEBizRejected") + refundCreditCardTransaction.getRespCodeMessage(), 1);

		}
	}

	/**
	 * Order matters: the debit AR transaction must exist before the refund record is created with
	 * it attached, and the refund is applied against the original credit before any discount
	 * reversal.
	 */
	protected void processRefund(CreditCardTransaction originalCreditCardTransaction, String remark, CreditCardTransaction refundCreditCardTransaction, boolean fullRefund)
			throws ServerArchipelException {

		// Usage 2 selects the full-refund transaction type and usage 3 the partial one.
		ARTransactionType transactionType = fullRefund ? pdARTransactionType.getARTransactionTypeForUsage(2, false)
				: pdARTransactionType.getARTransactionTypeForUsage(3, false);

		ARTransaction refundTransaction = createRefundARTransaction(refundCreditCardTransaction, remark, transactionType);

		refundCreditCardTransaction.setArtransaction(refundTransaction);
		pdCreditCardTransaction.create(refundCreditCardTransaction);
		applyRefund(originalCreditCardTransaction.getArtransaction(), refundTransaction);

		applyRefundDiscounts(originalCreditCardTransaction);
	}

	/**
	 * Marks every currently applied cash application of the credit AR transaction as unapplied.
	 */
	protected void fullUnapply(long creditARTransactionID) throws ServerArchipelException {
		List<CashApplication> cashApplicationList = pdCashApplication.getAppliedCashApplications(creditARTransactionID);

		for (CashApplication cashApplication : cashApplicationList) {
			storeUnnapliedCashApplication(cashApplication);
		}

	}

	/**
	 * Creates a debit AR transaction for the refund record's amount, copying its business unit,
	 * customer and currency. Origin is 9, payment type 9, and there is no original AR transaction
	 * (-1).
	 */
	protected ARTransaction createRefundARTransaction(CreditCardTransaction creditCardTransaction, String remark, ARTransactionType transactionType) throws ServerArchipelException {

		ARTransaction refundTransaction = new ARTransaction();

		refundTransaction.setARTransactionType(transactionType);
		refundTransaction.setBusinessUnit(creditCardTransaction.getBusinessUnit());
		refundTransaction.setBillToCustomerLinK(creditCardTransaction.getArtransaction().getBillToCustomerLinK());
		refundTransaction.setArtransactionDate(Date.valueOf(LocalDate.now()));
		refundTransaction.setDebitCredit("D");
		refundTransaction.setCurrency(creditCardTransaction.getArtransaction().getCurrency());
		refundTransaction.setAmount(creditCardTransaction.getRefundAmount());
		refundTransaction.setPaymenttype(9);
		refundTransaction.setRemark(remark);
		refundTransaction.setProcessBusinessUnitID(creditCardTransaction.getBusinessUnit());
		refundTransaction.setOriginalArtransaction(-1L);
		refundTransaction.setOrigin(9);

		// now create refundtransaction
		refundTransaction.setID(pdARTransaction.create(refundTransaction));

		return refundTransaction;
	}

	/**
	 * Links the original credit to the refund debit for the full refund amount, stamped now by the
	 * session user and marked as applied.
	 */
	protected void applyRefund(ARTransaction creditARTransaction, ARTransaction refundARTransaction) throws ServerArchipelException {

		CashApplication caRefund = new CashApplication();
		caRefund.setCreditARTransaction(creditARTransaction);
		caRefund.setDebitARTransaction(refundARTransaction);
		caRefund.setApplyDate(Date.valueOf(LocalDate.now()));
		caRefund.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		caRefund.setApplySystemUserID(session.getSysUserProfile().getID());
		caRefund.setAmount(refundARTransaction.getAmount());
		caRefund.setUnapplyDate(null);
		caRefund.setUnapplyTimestamp(null);
		caRefund.setUnapplySystemUserID(-1L);
		caRefund.setUnapplied_YN(false);
		caRefund.setOrigin((byte) 5);

		pdCashApplication.create(caRefund);
	}

	/**
	 * Like fullUnapply, but only for the cash applications the NoRefund query returns.
	 */
	protected void unapplyForPartialRefund(long creditARTransactionID) throws ServerArchipelException {

		List<CashApplication> cashApplicationList = pdCashApplication.getAppliedCashApplicationsNoRefund(creditARTransactionID);
		for (CashApplication cashApplication : cashApplicationList) {
			storeUnnapliedCashApplication(cashApplication);
		}
	}

	/**
	 * Reverses each discount cash application of an invoiced payment: unapply it, then create a
	 * debit for its amount and apply that debit to the discount's credit.
	 */
	protected void applyRefundDiscounts(CreditCardTransaction originalCreditCardTransaction) throws ServerArchipelException {

		ARTransactionType transactionType = pdARTransactionType.getARTransactionType("D", 4, "N");

		ARTransaction originalDebitTransaction = originalCreditCardTransaction.getArtransaction();

		if (originalDebitTransaction.getInvoiceHeader() != null) {
			List<CashApplication> discountCashApplicationList = pdCashApplication.getDiscountCreditList(originalDebitTransaction.getID());
			for (CashApplication discountCashApplication : discountCashApplicationList) {
				storeUnnapliedCashApplication(discountCashApplication);

				// now create debit refund transaction and apply to credit transaction
				originalCreditCardTransaction.setRefundAmount(discountCashApplication.getAmount());
				ARTransaction refundDebitTransaction = createRefundARTransaction(originalCreditCardTransaction, res.getString("Refund"), transactionType);
				applyRefund(discountCashApplication.getCreditARTransaction(), refundDebitTransaction);
			}
		}
	}

	/**
	 * Marks the application unapplied with today's date, the current time and the session user,
	 * then stores it.
	 */
	protected void storeUnnapliedCashApplication(CashApplication cashApplication) throws ServerArchipelException {
		cashApplication.setUnapplied_YN(true);
		cashApplication.setUnapplyDate(Date.valueOf(LocalDate.now()));
		cashApplication.setUnapplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cashApplication.setUnapplySystemUserID(session.getSysUserProfile().getID());

		pdCashApplication.store(cashApplication);
	}

	/**
	 * Has its own committed transaction only when called through self(this), as refundTransactions
	 * does.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateCreditCardTransactionStatus(long creditCardTransactionID, int statusCode) throws ServerArchipelException {
		pdCreditCardTransaction.updateCreditCardTransactionStatus(creditCardTransactionID, statusCode);
	}
}
