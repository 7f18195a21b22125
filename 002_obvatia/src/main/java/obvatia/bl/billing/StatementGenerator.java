/*
 * Produces two kinds of billing records for the current business unit's plant: finance charge
 * records computed from customers' overdue open receivables, and statements that gather each
 * customer's open receivable transactions into a statement header with lines. Plant settings and
 * module flags are read once after construction and then steer both generators. The finance charge
 * pass stores charges that a later statement run picks up, stamps as processed, and turns into
 * statement lines plus new debit receivable transactions. The statement pass can also create a
 * card payment credit transaction and card transaction for eligible debtors. Both passes report
 * progress and per-customer outcomes through the given progress listener and continue with the
 * next customer after most failures.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped Spring service, so each lookup yields a fresh instance tied to the session that
 * was current when it was built; the mutable fields below (custList, the settings) are therefore
 * not shared between runs.
 */
@Service
@Scope(org.springframework.beans.factory.config.BeanDefinition.SCOPE_PROTOTYPE)
public class StatementGenerator implements MethodObject {
	/**
	 * Message bundle for the progress and error texts; keys are passed exactly as written,
	 * including their leading spaces.
	 */
	ABSResourceBundle                    res                    = ABSResourceBundle.getBundle("ServerMessages_Res");
	/**
	 * Captured once in the constructor; every setting, module check and business unit used by this
	 * object comes from this session's current business unit.
	 */
	private Session                      session = null;
	/**
	 * Data-access objects for the billing, customer, contract, delivery and plant tables; the
	 * shown code only reads these references, so they must be populated before either generate
	 * method runs.
	 */
	private IPDStatus                    pdStatus = null;
	private IPDRouteStop                 pdRouteStop = null;
	private IPDInvoiceLineType           pdInvoiceLineType = null;
	private IPDInvoiceFrequency          pdInvoiceFrequency = null;
	private IPDStatementLine             pdStatementLine = null;
	private IPDStatement                 pdStatementHeader = null;
	private IPDCustomer                  pdCustomer = null;
	private IPDARTransaction             pdARTransaction = null;
	private IPDARTransactionType         pdARTransactionType = null;
	private IPDContractsPerCustomer      pdContractsPerCustomer = null;
	private IPDBusinessUnit              pdBusinessUnit = null;
	private IPDFinanceCharge             pdFinanceCharge = null;
	private IPDPlant                     pdPlant = null;
	private IPDCreditCardTransaction     pdCreditCardTransaction = null;
	private IPDPaymentTerms              pdPaymentTerms = null;
	private IPDInvoiceHeader             pdInvoiceHeader = null;
	private IPDCustomerBillingInfo       pdCustomerBillingInfo = null;
	private IPDContractCustomer          pdContractCustomer = null;
	/**
	 * Shared working list reused by both generators: the finance charge pass fills it with
	 * Customer objects, while the statement pass fills it with customer IDs that it unboxes as
	 * Long.
	 */
	private ArrayList                    custList = null;
	/**
	 * Padding character used by formatCustomer and to join message fragments.
	 */
	private static final String          SPACE                  = " ";

	/**
	 * Chooses how an open transaction's due point is derived in the finance charge pass: 1 adds
	 * financeChargeDays as days, 2 adds them as months, 3 uses the invoice payment-terms due date
	 * or the transaction date.
	 */
	private int 						 settingAragingMethod;

	/**
	 * When set, statement generation refuses to run unless the finance charge invoice line type
	 * has a turnover group, and each finance charge receivable gets a turnover-group detail.
	 */
	private boolean 					 useTurnoverGroup = false;
	/**
	 * When false, the customer's legal name is overwritten with its plain name while a statement
	 * is being built.
	 */
	private boolean 					 useLegalNameDelToStateM;
	/**
	 * When false, the debtor's legal name is overwritten with its plain name before it is placed
	 * on the statement.
	 */
	private boolean 					 useLegalNameBillToStateM = false;
	
	/**
	 * Value 2 makes the finance charge pass expand debtors with their child customers; value 1
	 * makes every customer's charge use all open transactions of its debtor.
	 */
	private int						 	 financeChargeAppliesTo;

	/**
	 * Enables the master-account contract branch when filling contract data on a statement.
	 */
	private boolean 					 hasModuleMasterAccountManagement = false;
	
	/**
	 * Runs before dependency injection and the post-construct hook, so only the session is
	 * available here.
	 */
	public StatementGenerator() {
		session = AppServer.getCurrentSession();
	}

	/**
	 * Called by the container after construction; reads the plant-level settings and the module
	 * flag from the session's current plant, so the session must already have a current business
	 * unit with a plant.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		
		settingAragingMethod = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ARAGINGMETHOD");

		useTurnoverGroup = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USETURNOVERGROUP");

		useLegalNameDelToStateM = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEDELTOSTATEM");

		useLegalNameBillToStateM = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEBILLTOSTATEM");

		financeChargeAppliesTo = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FINANCECHARGEAPPLIESTO");
		
		hasModuleMasterAccountManagement = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MASTERACCOUNTMANAGEMENT"); 
	}
	
	/**
	 * Convenience entry that runs the finance charge pass over every business unit returned for
	 * the current plant by the business unit data-access object.
	 */
	public void generateFinanceChargesOnTrans(ProxyCallbackProgressListener proxyPL,Date cutOffDateFinance) throws ServerArchipelException {
		ArrayList bus = pdBusinessUnit.getCollectionPerSystemUserAndPlant(session.getCurrentBusinessUnit().getPlant().getID());
		generateFinanceChargesOnTrans(proxyPL,cutOffDateFinance,bus);
	}

	
	/**
	 * For each business unit, picks debtors (and possibly their children), skips those charged
	 * within the last 25 days, totals their overdue open balance as of cutOffDateFinance, and
	 * stores one finance charge record per customer with a positive total. Progress has one unit
	 * per business unit and one subunit per customer.
	 */
	public void generateFinanceChargesOnTrans(ProxyCallbackProgressListener proxyPL,Date cutOffDateFinance, List<BusinessUnit> bus) throws ServerArchipelException {
		
		// The finance charge percentage copied onto each created charge is read from this same
		// current plant.
		pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
		
		proxyPL.setMessage(res.getString(" proxyPL_WarningMessage"));
		// A null or empty business unit list produces only the initial warning message and no
		// charges.
		if(bus!=null && bus.size()>0) {
			proxyPL.setNoOfUnitsBar(bus.size());
			Iterator itb = bus.iterator();
			while (itb.hasNext()) {
				BusinessUnit bu = (BusinessUnit) itb.next();
				proxyPL.setMessage("Process customers of Business Unit " + bu.getCode() + " " + bu.getDescription());
				proxyPL.setMessage(".");
				
				// Builds the list from a debtor-to-children map; a debtor is added once, and its
				// children are added only under the put-on rule checked below.
				if(financeChargeAppliesTo == 2) {
					custList = new ArrayList<>();
					HashMap<Customer, ArrayList<Customer>> customersMap = pdCustomer.getDebtorsForFinanceChargeGenerationMap(bu.getID(), true);
					for(Customer debtor : customersMap.keySet()) {
						// Guards against a debtor appearing twice when the same Customer is
						// already in the list, for example as another debtor's child.
						if( custList.contains(debtor) == false ) {
							custList.add(debtor);
						}
						// Children are included when the debtor's finance charge put-on value is
						// 1, or when it is 2 and statements are made per customer; otherwise only
						// the debtor itself is charged.
						if( 
							( debtor.getCustomerBillingInfo().getFinanceChargePutOn() == 1 ) ||
							( debtor.getCustomerBillingInfo().getFinanceChargePutOn() == 2 && debtor.getCustomerBillingInfo().isStatementPerCustomer() )  
							) {
							ArrayList children = customersMap.get(debtor);
							if(children != null && children.size() > 0) {
								custList.addAll(children);
							}
						}
					}
				}
				else {
					custList = pdCustomer.getDebtorsForFinanceChargeGeneration(bu.getID(), true);
				}
				
				// When the list is null or empty no customer is processed, but the business unit
				// still advances the bar below.
				if(custList!=null && custList.size()>0){
					proxyPL.setNoOfSubunitsBar(custList.size());
					int financeChargeDays = 0;
					ARTransaction arTrans = null;
					Iterator itc = custList.iterator();

					while(itc.hasNext()){
						Customer customer = (Customer)itc.next();
						proxyPL.incrementSubUnitsBar();
						proxyPL.setMessage(res.getString(" proxyPL_Message59") + " " + customer.getNumber() + " "+customer.getName());

						// A customer with no earlier finance charge is always processed; otherwise
						// it is processed only if its last cut-off date plus 25 days falls before
						// the new cut-off. Example: a last cut-off 20 days earlier is skipped with
						// message 63, one 30 days earlier is processed.
						Date lastDate = pdFinanceCharge.getMaxCutOffDateForCustomer(customer.getID());
						boolean generate = false;
						if(lastDate == null) {
							generate = true;
						}
						
						if(generate == false) {
							if(ABSUtil.getDatePlusDays(lastDate, 25).compareTo(cutOffDateFinance) < 0) {
								generate = true;
							}
						}
						
						if(generate) {
							// Reloads the full customer with debtor and billing info; a null
							// result is reported and skipped.
							customer = (Customer)pdCustomer.getCustomerForStatement(customer.getID());
							if(customer != null){
								financeChargeDays = customer.getDebtor().getCustomerBillingInfo().getFinanceChargeDays();
								// Debtors with zero (or negative) finance charge days are reported
								// and get no charge.
								if(financeChargeDays > 0){
									
									// Operator precedence makes this condition read: applies-to is
									// 1, or (the customer is its own debtor and put-on is not 1
									// and not the per-customer case of put-on 2). In those cases
									// custID becomes -1 so all open transactions of the debtor are
									// summed; otherwise only this customer's own transactions are.
									long custID = customer.getID();
									// -1 takes the open transactions of the whole debtor
									if(	financeChargeAppliesTo == 1 || 
										customer.getDebtor().getID() == custID && 
										customer.getDebtor().getCustomerBillingInfo().getFinanceChargePutOn() != 1 &&
										( customer.getDebtor().getCustomerBillingInfo().getFinanceChargePutOn() != 2 || !customer.getDebtor().getCustomerBillingInfo().isStatementPerCustomer() )
									) {
										custID = -1;
									}
									
									ArrayList transactions = pdARTransaction.getAllOpenTransactions(customer.getDebtor().getID(), custID, null, false);
									
									if(transactions!=null && transactions.size()>0){
										double amount = 0.00;
										Iterator itt = transactions.iterator();
										
											while(itt.hasNext()){
												arTrans = (ARTransaction)itt.next();
												
												// Fully applied transactions (amount equal to
												// applied amount) add nothing to the total.
												if((arTrans.getAmount()- arTrans.getTotalAppliedAmount()) != 0){
													Date transaDate = null;
													// With method 3 the due point is the invoice's
													// payment-terms due date when the transaction has an
													// invoice header, else its own transaction date.
													if(settingAragingMethod == 3){
														if(arTrans.getInvoiceHeader() != null){
															transaDate = arTrans.getInvoiceHeader().getPaymentTermsDueDate();
														}
														else{
															transaDate = arTrans.getArtransactionDate();
														}
														
														// Only transactions whose due point lies strictly
														// before the cut-off count; credits reduce the total
														// and every other debit/credit value increases it.
														if(ABSUtil.compareSQLDates(cutOffDateFinance, transaDate)>0){
															if(arTrans.getDebitCredit().equals("C")){
																amount -= (arTrans.getAmount() - arTrans.getTotalAppliedAmount());
															}
															else{
																amount += (arTrans.getAmount()- arTrans.getTotalAppliedAmount()); 
															}
														}
													}
													else{
														// Methods 1 and 2 push the transaction date forward
														// by financeChargeDays days or months; for example,
														// 30 days on method 1 means a transaction counts
														// once the cut-off is more than 30 days after its
														// date.
														if(settingAragingMethod == 1){ 
															transaDate = ABSUtil.getDatePlusDays(arTrans.getArtransactionDate(), financeChargeDays);
														}
														else if(settingAragingMethod == 2){  
															transaDate = ABSUtil.getDatePlusMonths(arTrans.getArtransactionDate(), financeChargeDays);
														}
														
														if(ABSUtil.compareSQLDates(cutOffDateFinance, transaDate)>0){
															if(arTrans.getDebitCredit().equals("C")){
																amount -= (arTrans.getAmount() - arTrans.getTotalAppliedAmount());
															}
															else{
																amount += (arTrans.getAmount() - arTrans.getTotalAppliedAmount());
															}
														}
													}
												}
										}
										
										// Example: a debit of 100 with 40 applied and an overdue
										// credit of 30 give 60 - 30 = 30, so a charge with amount
										// due 30 is stored; a total of zero or below stores
										// nothing.
										if(amount > 0.00){
											FinanceCharge fc = new FinanceCharge();
											
											fc.setCustomerLink(new CustomerLink(customer.getID()));
											fc.setCutOffDate(cutOffDateFinance);
											fc.setAmountDue(amount);
											fc.setPercentage(session.getCurrentBusinessUnit().getPlant().getFinanceChargePercentage());
											// The maximum date marks the charge as not yet
											// processed; the statement pass replaces it with the
											// run date when it puts the charge on a statement.
											fc.setDateProcessed(ABSUtil.getABSMaxDate());
											// Each charge is committed on its own, so one
											// customer's failure is rolled back without undoing
											// earlier customers; the exception is discarded and
											// the loop continues.
											try{
												pdFinanceCharge.create(fc);
												Transaction.commit();
											}
											catch(Exception e){
												Transaction.rollback();
											}
										}
									}
									else{
										proxyPL.setMessage("\t" + res.getString(" proxyPL_Message61"));
									}
								}
								else{
									proxyPL.setMessage("\t"+ res.getString("proxyPL_Message13722"));
								}
							}
							else{
								proxyPL.setMessage("\t" + res.getString(" proxyPL_Message62"));
							}
						}
						else {
							proxyPL.setMessage("\t" + res.getString(" proxyPL_Message63"));
						}
					}
				}
				// Advances the business unit bar even when the unit had no customers.
				proxyPL.incrementBar();
			}
		}
	}
	
	
	/**
	 * Builds one statement per selected customer ID. Each candidate needs a statement-frequency
	 * invoice header for statementDate and open transactions up to cutOffDate; lines come from
	 * unapplied balances plus outstanding finance charges when the debtor puts charges on the
	 * statement. A statement is stored only if its net prebilled amount is non-zero, and the whole
	 * run aborts early when period statements are active and any selected customer has an
	 * unsettled invoice before the cut-off.
	 */
	public void generateStatementsOnTrans(ProxyCallbackProgressListener proxyPL, int sortOn, Date cutOffDate, Date statementDate, long minCustNo, long maxCustNo,
			  										 long frequencyID, boolean includeZeroAmount, String minChainCode, String maxChainCode, long layoutID, long defaultBUId, int calledFromProcess) throws ServerArchipelException{
		
		String companyName = AppServer.getInstance().getCompanyShortName();

		proxyPL.setMessage(res.getString(" proxyPL_WarningMessage1"));
		proxyPL.setMessage(".");

		// Module flags and settings read per run; the maximum discount caps each line's
		// preferential discount in the card payment step.
		boolean hasCreditCardInterface = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDINTERFACE");
		boolean hasPeriodStatment = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PERIODSTATEMENT");

		double settingMaxDiscountCashAppl = AppServer.getInstance().getFloatSettingValue(session.getCurrentBusinessUnit().getPlant(), "MAXDISCOUNTCASHAPPL").floatValue();
		int creditCardGateway = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CREDITCARDGATEWAY");

		// Unlike the finance charge pass, this list holds customer IDs, unboxed as Long in the
		// loop below.
		custList = pdCustomer.getSelectedCustomersForStatement(sortOn, minCustNo, maxCustNo, frequencyID, minChainCode, maxChainCode, layoutID, defaultBUId);

		// Transaction type IDs used for the new finance charge debits (D, 3) and the card payment
		// credit (C, 5).
		long arTransactionTypeD3 = pdARTransactionType.getARTransactionType("D", 3).getID();
		long arTransactionTypeC5 = pdARTransactionType.getARTransactionType("C", 5).getID();
		
		// Turnover group of invoice line type 13; required only when turnover groups are in use.
		TurnoverGroup chargeTurnoverGroup = pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(13); // FINANCECHARGE

		if(chargeTurnoverGroup == null && useTurnoverGroup) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage"));
			proxyPL.setMessage("\t"+res.getString(" proxyPL_Message64"));
		}
		else 
		{
			if(custList!=null && custList.size()>0){

				//Check if in period statement there is some not settled invoice before cutOffDate,
				//in this case is not possible to generate a new statement. 

				if( hasPeriodStatment )
				{
					// Period-statement check: a positive customer number means some customer in
					// the list still has an unsettled invoice before the cut-off, and the run
					// stops without creating any statement.
					long custNumber = pdInvoiceHeader.getCustomerWithNotSettledInvoice( custList, cutOffDate);
					if( custNumber > 0 )
					{
						proxyPL.setErrorMessage(res.getString("msgErrorUnsettled") + " " + custNumber + " " + res.getString("msgErrorUnsettled2"));
						return;
					}
				}
				
				proxyPL.setNoOfUnitsBar(custList.size());
				
				// Holds the current loop customer ID; it is also the ID whose statement cut-off
				// date is updated after a period statement is saved.
				long custID = -1;
				
					
				boolean financeChargeOnStatement = false;
				int financeChargeDays = 0;
					
				ARTransaction arTrans = null;
				ArrayList arTransactionDetails = null;
				Iterator it = custList.iterator();
				Customer cust = null;
				
				// Status record looked up once by its unique index (type ST, code 2) and assigned
				// to every statement of this run.
				Status status = new Status();
				status.setStatusType("ST");
				status.setCode("2");
				pdStatus.loadByUniqueIndex(status);
				// Run date stamped as the processed date on each finance charge placed on a
				// statement.
				Date currentDate = new Date(java.util.Calendar.getInstance().getTime().getTime());
				
				RouteStop routeStop = null;
				
				while(it.hasNext()){
				
					custID = (Long)it.next();
					Long debtorID = null;
					cust = (Customer)pdCustomer.getCustomerForStatement(custID);
					
					// True only for process code 147 and a debtor that receives statements by
					// email; it selects email status 3 instead of 0 on the header.
					boolean setStatementEmailStatusOnNeedsToCreatePDF = calledFromProcess == 147 && cust.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
				
					// check first for each customer/debtor already exist statement for cut off date
					// if already exist a statement for cut off date
					// then proceed to next customer in the list
					
					if( hasCreditCardInterface && creditCardGateway == 1 )
					{
						// With the credit card interface on gateway 1, a customer who already has
						// a statement for this cut-off is reported with that statement number and
						// skipped, without advancing the bar.
						long existingStatement = getAlreadyStatement( cust, cutOffDate );
						if( existingStatement > 0 )
						{
							String messageStatementExists = prepareMessageStatementExists(existingStatement);
							
							proxyPL.setMessage( messageStatementExists );
							continue;
						}
					}
						
					// A null result means no statement is due for this date; the customer is
					// reported with message 69 and skipped.
					InvoiceHeader ihForStatementFreq = pdInvoiceFrequency.getInvoiceHeaderStatementFreq(cust.getID(), statementDate, debtorID);
					if(ihForStatementFreq != null){
						
						ArrayList chargeLines = null;
						ArrayList arTransFinance = null;
						arTransactionDetails = null;
							
						// Put-on value 2 means finance charges go on the statement; otherwise
						// charge days are reset to 0 for this customer.
						financeChargeOnStatement = cust.getDebtor().getCustomerBillingInfo().getFinanceChargePutOn() == 2;
							
						if(financeChargeOnStatement)
						{
							financeChargeDays = cust.getDebtor().getCustomerBillingInfo().getFinanceChargeDays();
						}
						else{
							financeChargeDays = 0;
						}
						ArrayList transactions = null;
							
						// Per-debtor statements read the debtor's open transactions; per-customer
						// statements read the customer's own, passing true to select that mode.
						// Period statements with a previous cut-off date pass an extra true flag.
						if( ! cust.getDebtor().getCustomerBillingInfo().isStatementPerCustomer() ) {
							transactions = pdARTransaction.getAllOpenTransactions(cust.getDebtor().getID(), -1, cutOffDate, false, hasPeriodStatment && cust.getDebtor().getCustomerBillingInfo().getStatementCutOffDate() != null);  
						}
						else{
							transactions = pdARTransaction.getAllOpenTransactions(cust.getID(), -1, cutOffDate, true, hasPeriodStatment && cust.getDebtor().getCustomerBillingInfo().getStatementCutOffDate() != null);
						}
						
						boolean statementAdded = false;
							
						if(transactions!=null && transactions.size()>0){
								
							// Header built in memory; nothing is stored until the prebilled total
							// is known to be non-zero.
							InvoiceHeader statement = new InvoiceHeader();
								
							statement.setInvoiceDate(statementDate);
							statement.setDocumentType(2);
							statement.setInvoiceBusinessUnit(session.getCurrentBusinessUnit());
							
							pdCustomer.loadCustomerInfoForInvoice(cust);
							if(useLegalNameBillToStateM == false) {
								cust.getDebtor().setLegalName(cust.getDebtor().getName());
							}
							statement.setDebtor(cust.getDebtor());
							// The delivery customer is set only when it differs from the debtor,
							// so a debtor's own statement has a null customer.
							if(cust.getDebtor().getID()!=cust.getID()){
								statement.setCustomer(cust);
							}
							else{
								statement.setCustomer(null);
							}

							statement.setAddress(cust.getMailAddress());
							statement.setRouteControl(null);
							// Route stop is the debtor's first stop for the statement date.
							statement.setRouteStop(pdRouteStop.getFirstRouteStopForCustomer(statement.getDebtor().getID(),statementDate  ));
							
							// Route number is looked up only when the company short name matches
							// the AMM customer code, case-insensitively.
							if(CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
								statement.setRouteNumber(pdStatementHeader.getRouteNumberForCustomer(cust.getDebtor().getID()));
							}

							statement.setEmailStatus(setStatementEmailStatusOnNeedsToCreatePDF ? 3 : 0);
							statement.setContactPerson(cust.getDebtor().getCustomerBillingInfo().getContactPerson());

							statement.setRealCollectionType(cust.getPaymentMethod());
							statement.setOriginalCollectionType(cust.getPaymentMethod());
							statement.setInvoiceType(1);

							statement.setAdjustmentReason(null);

							statement.setExported(false);

							// With master account management and contract usage 1, contract data
							// comes from the active contract customer record; otherwise from the
							// active contract per customer. Missing records leave purchase order
							// and contract code null.
							ContractsPerCustomer cpc = pdContractsPerCustomer.getActiveContract(statement.getDebtor().getID(), statementDate);
							
							ContractCustomer custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(statement.getDebtor().getID(), statementDate);
							if( hasModuleMasterAccountManagement && statement.getDebtor().getContractUsage() == 1 )
							{

								
								if( custContractMasterAcc != null)
								{
									statement.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
									statement.setContractCode(custContractMasterAcc.getCode());
									statement.setContractStartDate(custContractMasterAcc.getStartDate());
									if(cpc != null)
									{
										// The contract end date is the earlier of the master
										// contract's end date and the customer contract's inactive
										// date.
										statement.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(),cpc.getDateInactive())<=0?custContractMasterAcc.getEndDate():cpc.getDateInactive());
									}
									else
									{
										statement.setContractEndDate(custContractMasterAcc.getEndDate());
									}
								}
								else
								{
									statement.setPurchaseOrder(null);
									statement.setContractCode(null);
									statement.setContractStartDate(null);
									statement.setContractEndDate(null);
								}
							}
							else
							{
								if(cpc == null) 			
								{
									statement.setPurchaseOrder(null);
									statement.setContractCode(null);
								}
								else 
								{
									statement.setPurchaseOrder(cpc.getPurchaseOrder());
									statement.setContractCode(cpc.getCode());
								}
							}

							if(cust.getDebtor().getStatementComment() == null)
							{
								statement.setInvoiceComments(null);
							}
							else
							{
								statement.setInvoiceComments(cust.getDebtor().getStatementComment().getDescription());
							}
	
							// Totals start at zero; the prebilled amount is then accumulated from
							// the lines and finance charges.
							statement.setTotalMinusAdjustment(0);
							statement.setTotalPlusAdjustment(0);
							statement.setCashCollected(0);
							statement.setPayThisAmount(0);
							statement.setPreBilledAmount(0); 
							statement.setInvoiceFrequency(cust.getDebtor().getCustomerBillingInfo().getStatementFrequency());
							statement.setCurrency(cust.getDebtor().getCurrency());
							statement.setStatus(status);
	
							// starts the day after the previous statement cut off date, if any
							statement.setStartDate(	cust.getDebtor().getCustomerBillingInfo().getStatementCutOffDate() != null 
													? ABSUtil.getDatePlusDays(cust.getDebtor().getCustomerBillingInfo().getStatementCutOffDate(), 1)
													: null );
	
							statement.setEndDate(cutOffDate);
	
							// Year, week and month bounds are copied from the frequency header
							// found for this statement date.
							statement.setStartYear(ihForStatementFreq.getStartYear());
							statement.setEndYear(ihForStatementFreq.getEndYear());
	
							statement.setStartWeek(ihForStatementFreq.getStartWeek());
							statement.setEndWeek(ihForStatementFreq.getEndWeek());
								
							statement.setStartMonth(ihForStatementFreq.getStartMonth());
							statement.setEndMonth(ihForStatementFreq.getEndMonth());
							
							statement.setDeliveryAddress(cust.getVisitAddress());
							if(useLegalNameDelToStateM == false) {
								cust.setLegalName(cust.getName());
							}
							// Payment terms are loaded before their net days are copied onto the
							// header.
							if(cust.getDebtor().getCustomerBillingInfo()!=null){
								pdPaymentTerms.loadInfo(cust.getDebtor().getCustomerBillingInfo().getPaymentTerms());
								statement.setNetPaymentDays(cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
							}
							
							ArrayList statementLines = new ArrayList();
							StatementLine sl;
							
								Iterator it1 = transactions.iterator();
								while(it1.hasNext()){
									arTrans = (ARTransaction)it1.next();
									
									// A transaction becomes a line when its unapplied balance is
									// non-zero, or when it is zero and includeZeroAmount is set.
									if(((arTrans.getAmount()- arTrans.getTotalAppliedAmount()) != 0) || (((arTrans.getAmount()- arTrans.getTotalAppliedAmount()) == 0) && includeZeroAmount)){
										
										sl = new StatementLine();
										
										sl.setInvoiceLineType(new InvoiceLineType(14));
										// The line amount is the unapplied balance rounded to the
										// debtor currency's invoice decimals.
										sl.setAmount(ABSUtil.round((arTrans.getAmount()- arTrans.getTotalAppliedAmount()), statement.getDebtor().getCurrency().getInvoiceAmountDecimals()));
										sl.setPercentage(0);							
										sl.setDebitCredit(arTrans.getDebitCredit());
										sl.setTransaction(arTrans.getARTransactionType());
										
										sl.setTransactionDate(arTrans.getArtransactionDate());
										// Credits use the remit identification as reference and
										// reduce the prebilled amount; other entries use the
										// invoice number and increase it.
										if(arTrans.getDebitCredit().equals("C")){
											sl.setTransactionReference(arTrans.getRemitIdentification());
											statement.setPreBilledAmount(statement.getPreBilledAmount() - sl.getAmount());
										}
										else{
											sl.setTransactionReference(Long.toString(arTrans.getInvoiceNumber()));
											statement.setPreBilledAmount(statement.getPreBilledAmount() + sl.getAmount());
										}
										
										sl.setDelToCustomer(arTrans.getDelToCustomerLink());
										sl.setStatementHeader(statement);
										sl.setARTransaction(arTrans);
	
										statementLines.add(sl);
									}
	
								}
								
								arTransFinance = null;
								chargeLines = null;
								double amountFinance = 0.00;
								if(financeChargeOnStatement){
	
									try{
										// A failure while reading outstanding charges is discarded
										// and treated as having no charges.
										chargeLines = pdFinanceCharge.getOutstandingFinanceChargesForCustomer(cust.getID(), cust.getDebtor().getCustomerBillingInfo().isStatementPerCustomer());
									}
									catch(Exception e){
										chargeLines = null;
									}
									
									if(chargeLines!=null && chargeLines.size() > 0 ){
										Iterator itc = chargeLines.iterator();
										arTransFinance = new ArrayList();
											
											ARTransaction ar = null;
											while(itc.hasNext()){
												FinanceCharge fc = (FinanceCharge)itc.next();
																							
												// Each outstanding charge is stamped with the run
												// date and stored immediately, before the statement
												// itself is created.
												fc.setDateProcessed(currentDate);
												pdFinanceCharge.store(fc);
												
												// Example: amount due 250 at 1.5 percent gives 250 *
												// 1.5 / 100 = 3.75, then rounded to the currency's
												// invoice decimals and added to the finance total.
												double amount = (fc.getAmountDue() * fc.getPercentage()) / 100;												
												amount = ABSUtil.round(amount, statement.getDebtor().getCurrency().getInvoiceAmountDecimals());
												amountFinance += amount;
												
												sl = new StatementLine();
											
												sl.setInvoiceLineType(new InvoiceLineType(13)); // FINANCECHARGE
												sl.setAmount(amount);
												sl.setPercentage(fc.getPercentage());							
												sl.setDebitCredit("D");
												sl.setTransaction(new ARTransactionType(arTransactionTypeD3));
												
												sl.setTransactionDate(fc.getCutOffDate());
												sl.setTransactionReference(res.getString(" sl_TransactionReference"));
												
												sl.setDelToCustomer(fc.getCustomerLink());
												sl.setStatementHeader(statement);
												
												// Each charge also yields a new open debit
												// receivable for the debtor, dated on the statement
												// date and linked to the statement; its invoice
												// number is filled in once the statement is stored.
												ar = new ARTransaction();
												ar.setBusinessUnit(session.getCurrentBusinessUnit());
												ar.setBillToCustomerLinK(new CustomerLink(statement.getDebtor().getID()));
												if(statement.getCustomer()==null){
													ar.setDelToCustomerLink(null);
												}
												else{
													ar.setDelToCustomerLink(new CustomerLink(statement.getCustomer().getID()));
												}
												ar.setArtransactionDate(statementDate);
												ar.setDebitCredit("D");
												ar.setARTransactionType(new ARTransactionType(arTransactionTypeD3));
												ar.setCurrency(statement.getCurrency());
												ar.setAmount(amount);
												ar.setRoute(null);
												// Real collection type 1 gives payment type 0; any
												// other value gives 1.
												if(statement.getRealCollectionType() == 1) {
													ar.setPaymenttype(0);
												}
												else {
													ar.setPaymenttype(1);
												}
												ar.setRemitIdentification(null);
												ar.setInvoiceNumber(0);
												ar.setRemark(null);
												ar.setRemitBatch(null);
												ar.setInvoiceHeader(statement);
												ar.setTotalAppliedAmount(0.0);
												ar.setIsOpen_YN(true);
												ar.setOrigin(4);
												sl.setARTransaction(ar);
												statementLines.add(sl);
												// With turnover groups on, the debit receives one
												// inserted detail in the finance charge turnover
												// group for its full amount.
												if( useTurnoverGroup ) {
													ARTransactionDetail ad = new ARTransactionDetail();
													ad.setArtransaction(ar);
													ad.setTurnoverGroup(chargeTurnoverGroup);
													ad.setBusinessUnit(session.getCurrentBusinessUnit());
													ad.setAmount(ABSUtil.round(ar.getAmount() ,statement.getDebtor().getCurrency().getInvoiceAmountDecimals()));
													ad.setDbFlag('I');
													ar.addARTransactionDetail(ad);
												}
												
	
												arTransFinance.add(ar);
											}
									}
									
									// The finance total is added to the prebilled amount only when
									// charges go on the statement.
									statement.setPreBilledAmount(statement.getPreBilledAmount() + amountFinance);
								}
								
									// Statements netting to zero are not stored; the message
									// differs for active and inactive customers.
									if(statement.getPreBilledAmount() != 0){
										// add this statement to DB
										try{
											
											long idStatement = -1;
											// Creating the header assigns its ID; idStatement
											// stays -1 otherwise, which suppresses the period
											// due-date update and the success message below.
											if(!statementAdded){
												idStatement = pdStatementHeader.create(statement);
												statement.setID(idStatement);
												statementAdded=true;
											}
											if(arTransFinance!=null && arTransFinance.size() > 0){
												
												Iterator itar = arTransFinance.iterator();
												
												while(itar.hasNext()){
													ARTransaction ar = (ARTransaction)itar.next();
													// The statement now has an invoice number, so each
													// finance debit takes it before it is created.
													ar.setInvoiceHeader(statement);
													ar.setInvoiceNumber(statement.getInvoiceNumber());
													
													ArrayList ar1 = ar.getAllARTransactionDetails();
													if(ar1 != null && ar1.size() > 0 ){
														Iterator itar1 = ar1.iterator();
														while(itar1.hasNext()){
															ARTransactionDetail artd = (ARTransactionDetail)itar1.next();
															// Details are kept equal to their receivable's
															// amount.
															artd.setAmount(ar.getAmount());
														}
													}

													try{
														ar.setID(pdARTransaction.create(ar));
													}
													catch(UniqueConstrainedException uce){
														SelectionCriteria sc = new SelectionCriteria();
														sc.addCondition("open", 1, "null", 9, 0);
														sc.addCondition("remit_null", 1, "null", 9);
														sc.addCondition("BusinessUnit", 1, Long.valueOf(ar.getBusinessUnit().getID()), 9);
														sc.addCondition("BillToCustomerLinK", 1, Long.valueOf(ar.getBillToCustomerLinK().getID()), 9);
														sc.addCondition("ArtransactionDate", 1, ar.getArtransactionDate(), 9);
														sc.addCondition("DebitCredit", 1, ar.getDebitCredit(), 9);
														sc.addCondition("ARTransactionType", 1, Long.valueOf(ar.getARTransactionType().getID()), 9);
														sc.addCondition("InvoiceNumber", 1, Long.valueOf(ar.getInvoiceNumber()), 9);
														
														ArrayList existingTransactions = pdARTransaction.getCollection(sc);
														if(existingTransactions != null && existingTransactions.size() > 0){
															ARTransaction artrans = (ARTransaction)existingTransactions.get(0);
															ar.setID(artrans.getID());
															// Example: a new charge of 3.75 merged with an
															// existing one of 5.00 with 1.00 applied stores 3.75
															// + 4.00 = 7.75.
															ar.setAmount(ABSUtil.round( (ar.getAmount() + (artrans.getAmount()-artrans.getTotalAppliedAmount())), statement.getDebtor().getCurrency().getInvoiceAmountDecimals()));
															
															if(ar1 != null && ar1.size() > 0 ){
																Iterator itar1 = ar1.iterator();
																while(itar1.hasNext()){
																	ARTransactionDetail artd = (ARTransactionDetail)itar1.next();
																	artd.setAmount(ar.getAmount());
																	artd.setDbFlag('U');
																}
															}
															pdARTransaction.store(ar);
														}
													}
													
												}
											}
											
											// Lines are created only after the header has its ID
											// and the finance debits exist, since lines reference
											// both.
											Iterator its = statementLines.iterator();
											while(its.hasNext()){
												sl = (StatementLine)its.next();
												pdStatementLine.create(sl);
											}
											
											// A card payment is generated only when the module is
											// present, the debtor pays by payment type 2, its
											// billing info has generate-payment 1, and the
											// statement total is positive.
											if(hasCreditCardInterface)
											if(cust.getDebtor()!=null)
											if(cust.getDebtor().getPaymentType() == 2)
											if(cust.getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1)
											if(statement.getPreBilledAmount() > 0){
												// add to ART & to CCT
												ARTransaction ar = new ARTransaction();
												ar.setBusinessUnit(session.getCurrentBusinessUnit());
												ar.setBillToCustomerLinK(new CustomerLink(statement.getDebtor().getID()));
												ar.setDelToCustomerLink(null);
												ar.setArtransactionDate(statementDate);
												ar.setDebitCredit("C");
												ar.setARTransactionType(new ARTransactionType(arTransactionTypeC5));
												ar.setCurrency(statement.getCurrency());
												ar.setRoute(null);
												ar.setPaymenttype(cust.getDebtor().getPaymentMethod());
												ar.setRemitIdentification(String.valueOf(statement.getInvoiceNumber()));
												ar.setInvoiceNumber(0);
												ar.setRemark(null);
												ar.setRemitBatch(null);
												ar.setInvoiceHeader(null);
												ar.setTotalAppliedAmount(0.0);
												ar.setIsOpen_YN(true);
												ar.setOrigin(4);
												
												// calculate Preferential Discount
												double statementDiscountAmount = 0.00;
												double invoiceDiscountAmount = 0.00;
												if(statementLines!=null && statementLines.size()>0){
													Iterator itr = statementLines.iterator();
													
													Date dueDate = null;
													double percentage = 0.0;
													while(itr.hasNext()) {
														sl = (StatementLine)itr.next();
														if(sl.getStatementHeader().getID()==statement.getID()) {
															
															// Lines backed by an invoice take due date and
															// percentage from that invoice; others use the
															// transaction date plus the statement's second
															// discount days and the statement's percentage.
															// Lookup failures are only logged.
															if(sl.getARTransaction().getInvoiceHeader()!=null) {
																try {
																	pdInvoiceHeader.getDiscountInfoFromIHEI(sl.getARTransaction().getInvoiceHeader());
																}
																catch(Exception e) {
																	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
																}
																dueDate = sl.getARTransaction().getInvoiceHeader().getPaymentTermsDueDate();
																percentage = sl.getARTransaction().getInvoiceHeader().getPaymentDiscount();
															}
															else{
																try {
																	pdInvoiceHeader.getDiscountInfoFromIHEI(statement);
																}
																catch(Exception e) {
																	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
																}
																dueDate = ABSUtil.getDatePlusDays(sl.getARTransaction().getArtransactionDate(),statement.getDiscountdays2());
																percentage = statement.getPaymentDiscount();
															}
															if(ABSUtil.compareSQLDates(dueDate, statementDate)>0){
																invoiceDiscountAmount = ABSUtil.round(sl.getARTransaction().getAmount() * percentage/100 , statement.getCurrency().getInvoiceAmountDecimals());
																if(invoiceDiscountAmount > settingMaxDiscountCashAppl) {
																	invoiceDiscountAmount = settingMaxDiscountCashAppl;
																}
																statementDiscountAmount += invoiceDiscountAmount; 
															}
														}
													}
												}
												// The card credit equals the statement total minus
												// the summed discounts, and is referenced by the
												// statement number.
												ar.setAmount(statement.getPreBilledAmount() - statementDiscountAmount);												
												
												long ar_ID = pdARTransaction.create(ar);
												ar.setID(ar_ID);
												
												// Card transaction with status 0 and no export
												// timestamp, tied to the statement and the new
												// credit.
												CreditCardTransaction cct = new CreditCardTransaction();
												cct.setCreationDate(new java.sql.Date(System.currentTimeMillis()));;
												cct.setBusinessUnit(session.getCurrentBusinessUnit());
												cct.setOrigin(4);
												cct.setInvoiceHeader(statement);
												cct.setArtransaction(ar);
												cct.setProfileNumber(cust.getDebtor().getCustomerBillingInfo().getProfileNumber());
												cct.setMerchantID(session.getCurrentBusinessUnit().getMerchantId());
												cct.setStatus(0);
												cct.setLastExportTimestamp(null);
												pdCreditCardTransaction.create(cct);
												
											}
											// Period statements move the billing cut-off date
											// forward, so the next statement starts the day after
											// this cut-off.
											if(hasPeriodStatment) {	
												pdCustomerBillingInfo.updateStatementCutOffDate(custID, cutOffDate);
											}
													
											if(hasPeriodStatment && idStatement > 0) {
												pdInvoiceHeader.updateDueDateForInvoicesAfterGenerateStatement(cutOffDate, cust, idStatement);
											}
											
											// Success is reported and the statement number
											// recorded as processed only when a new header was
											// created here.
											if(idStatement > 0){
												String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
												proxyPL.setMessage(res.getString(" proxyPL_Message65")+ " " + msg + " "+ res.getString(" proxyPL_Message66") + " " + statement.getInvoiceNumber());
												proxyPL.addProcessedObject(statement.getInvoiceNumber());
											}
											
										} catch (SeqNextValFailure  snvfe){ 
											Transaction.rollback();
											String msg = res.getString("msgSequence_for_statements");
											proxyPL.setErrorMessage(msg + SPACE + ":" + SPACE + snvfe.getMessage());
											ExceptionHandlerServer.handleWithLogOnly(snvfe, res.getString("msgGenerate_Statements"));
										} catch (SequenceNotFound sequenceNotFound) {
											Transaction.rollback();
											String msg = res.getString("msgSequence_for_statement");
											proxyPL.setErrorMessage(msg + SPACE +  sequenceNotFound.getMessage());
											ExceptionHandlerServer.handleWithLogOnly(sequenceNotFound, res.getString("msgGenerate_Statements"));
										} catch (Exception e) {
											Transaction.rollback();
											String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
											proxyPL.setErrorMessage(res.getString(" proxyPL_Message65") + " " + msg + ": " +e.getMessage());
										}
									}
									else{
										String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
										if(cust.isActive()){
											proxyPL.setMessage(res.getString(" proxyPL_Message65")+ " " + msg +  " "+ res.getString(" proxyPL_Message67"));
										}
										else{
											proxyPL.setMessage(res.getString(" proxyPL_Message65")+ " " + msg +  " "+ res.getString(" proxyPL_Message800"));
										}
									}
							}
							else{
								// No open transactions for this customer up to the cut-off.
								String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
								proxyPL.setMessage(res.getString(" proxyPL_Message65")+ " " + msg + " "+ res.getString(" proxyPL_Message68"));
							}
					}
					else{
						String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
						proxyPL.setMessage(res.getString(" proxyPL_Message65")+ " " + msg + " "+ res.getString(" proxyPL_Message69"));
					}
						
					// The bar advances once per customer handled, except those skipped for an
					// existing statement.
					proxyPL.incrementBar();
				}
			}
			else {
				// Reached when the selection returns no customers.
				proxyPL.setMessage(res.getString(" proxyPL_Message70"));
			}
		}
	}
	
	
	/**
	 * Builds the existing-statement message by filling the bundle pattern's first argument with
	 * the statement number as plain digits, with no number grouping.
	 */
	protected String prepareMessageStatementExists(long existingStatement)
	{
		String pattern = res.getString("msgStatementExists");
		MessageFormat messageFormat = new MessageFormat("");
		messageFormat.applyPattern(pattern);
		String messageStatementExists = messageFormat.format(new String[] {String.valueOf(existingStatement)});
		return messageStatementExists;
	}


	/**
	 * Right-pads the text with spaces to 53 characters so messages line up; longer text is
	 * returned unchanged.
	 */
	private String formatCustomer(String msg) {
		StringBuilder sb = new StringBuilder(msg);
		while( sb.length() < 53 ) {
			sb.append(SPACE);
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the number of a statement that already exists for this cut-off, or 0 when none is
	 * found. Per-customer statements search by the debtor ID and the customer ID; otherwise the
	 * customer ID is passed with 0 as the second ID.
	 */
	protected long getAlreadyStatement(Customer cust, Date cutOffDate) throws ServerArchipelException
	{
		long statementNumber = 0;
		if( cust.getDebtor().getCustomerBillingInfo().isStatementPerCustomer())
		{
			statementNumber = pdStatementHeader.getDelToCustomerExistingStatement(cust.getDebtor().getID(), cust.getID(), cutOffDate);
		}
		else
		{
			statementNumber = pdStatementHeader.getDelToCustomerExistingStatement(cust.getID(), 0, cutOffDate);
		}
		return statementNumber;
	}

}
