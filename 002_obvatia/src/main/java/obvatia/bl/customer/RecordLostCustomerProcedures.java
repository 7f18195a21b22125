/*
 * Records a customer as lost in two server calls. The first call works out the residual value of
 * each garment the customer still has in circulation and the weekly revenue lost over the
 * remaining contract weeks, and stores both. It writes everything to a log file per customer. For
 * action 2 it also creates an unfinalized invoice with a residual-value line and a lost-revenue
 * line. The first call returns the log file name and the generated invoice header, and the caller
 * must pass these back, with a reason code and a rag reason, to the second call. The second call
 * finalizes that invoice, appends to the same log and rags every garment that has a residual value
 * record. Step 1 saves the customer's lost date, weeks left and weekly lost revenue, which action
 * 2 then reads to price its two invoice lines.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFinalization;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.InvoiceManualMaintenance;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDResidualValueLostCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each bean lookup, so the today date and
 * the cached specialSize belong to the instance that one caller obtained.
 */
@Service
@Scope("prototype")
public class RecordLostCustomerProcedures extends AbstractTransferProcedures {
	/**
	 * Formats the processing timestamp written as the first log line: day-month-year, then hours,
	 * minutes and seconds.
	 */
	protected static final SimpleDateFormat sdf_DateTime = new SimpleDateFormat(
			"dd-MM-yyyy' 'HH':'mm':'ss");

	
	/**
	 * Set when the instance is created, not when a method runs. It serves as the logged processing
	 * time, the query date for the S & Q rent lines, and the invoice, start and end date of the
	 * generated invoice.
	 */
	protected java.sql.Date today = new java.sql.Date(System
			.currentTimeMillis());

	/**
	 * Step 1 deletes and creates the per-item residual value records through this field. Action 2
	 * sums them to price the invoice, and ragGarments reads them back to find the garments to rag.
	 */
	protected IPDResidualValueLostCustomer pdResidualValueLostCustomer;

	/**
	 * Loads the residual value scheme selected by plant setting; the loaded scheme computes each
	 * item's residual percentage in step 1.
	 */
	protected IPDResidualValueScheme pdResidualValueScheme;

	/**
	 * Supplies the distribution-point inventory lines that step 1 prices as lost rent.
	 */
	protected IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	/**
	 * Fallback size for price lookups. It is filled on first use in step 1 from
	 * pdSizeDefinition.getSizeStarID and kept for later runs on this instance.
	 */
	protected SizeDefinition specialSize;

	/**
	 * Used by ragGarments to load the non-pool details of each item before it is ragged.
	 */
	protected IPDUniqueItemNonPool pdUniqueItemNonPool;

	/**
	 * Used by ragGarments to load the fixed info of each item, which supplies the full-rent end
	 * date, the quality grade and the reason code carrier.
	 */
	protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	protected IPDFinishingMethod pdFinishingMethod;

	/**
	 * Default-locale number format, used only for the amount column of the washings section in the
	 * log.
	 */
	protected NumberFormat nFormat = NumberFormat.getInstance();

	/**
	 * Runs after Spring builds the bean and hands the inherited initialize the resource bundle
	 * that every res.getString call in this class reads from.
	 */
	@PostConstruct
	public void initialize() throws ServerArchipelException {
		initialize(ABSResourceBundle.getBundle("RecordLostCustomer_Res"),
				"RecordLostCustomer");
	}

	/**
	 * First phase. It reads customer, action, contractEndDate, lostDate, weeksLeft,
	 * contractspercust and selectedAnswer from sc; contractEndDate is only logged. It returns null
	 * when the residual value scheme cannot be resolved, or when action 2 finds the plant's
	 * invoice line types unusable. Otherwise it returns criteria holding logFileName and
	 * generatedInvoiceHeader, the header being null unless action is 2. Any other exception is
	 * reported to the listener, logged and rethrown. The log is closed and the process ended in
	 * every case.
	 */
	public SelectionCriteria recordLostCustomer_calcResValAndCreateInvoice(
			CallbackObject pl, SelectionCriteria sc) throws Exception {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		FileWriter logProcessing = null;
		// Result criteria; filled only at the end of a successful run, so an early return yields
		// null rather than a partial result.
		SelectionCriteria scToReturn = new SelectionCriteria();
		try {
			proxyPL.startProcess();
			// Search Criterias
			Customer customer = (Customer) sc
					.getConditionForField("customer").value;
			// Action 1 writes the indication report, action 2 also creates the invoice, and any
			// other value only reprints. Actions 1 and 2 both run step 1 and update the customer.
			int action = ((Integer) sc.getConditionForField("action").value)
					.intValue();
			Date contractEndDate = (Date) sc.getConditionForField(
					"contractEndDate").value;
			Date lostDate = (Date) sc.getConditionForField("lostDate").value;
			// Held as a long although it arrives as an Integer, because step 1 multiplies it into
			// rent amounts and stores it on the customer.
			long weeksLeft = ((Integer) sc.getConditionForField("weeksLeft").value)
					.intValue();
			// Ten units in total; the comment further down explains how every path adds up to ten.
			proxyPL.setNoOfUnitsBar(10);

			ContractsPerCustomer contractspercust = (ContractsPerCustomer) sc.getConditionForField("contractspercust").value;
			int selectedAnswer = (Integer) sc.getConditionForField(
					"selectedAnswer").value;


			// The customer is loaded, given its invoice info and locked before any write. The lock
			// is taken before step 1 deletes records and updates this customer.
			pdCustomer.load(customer);
			pdCustomer.loadCustomerInfoForInvoice(customer);
			pdCustomer.lockAndGetUpdateInfo(customer);

			proxyPL.incrementBar();

			// Each run gets its own log file named after the customer number. The second phase
			// reopens it by the name returned in scToReturn.
			File file = createLogFile(new StringBuilder("RecordLostCustomer_")
					.append(customer.getNumber()).toString());
			logProcessing = new FileEncodingWriter(file);

			// The log header records the processing time, the user, the customer, the contract end
			// date, the lost date and the weeks left, in that order. Each line is shown on the
			// listener too.
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String
							.valueOf(res.getString("msgProcDateTime"))).append(
							":").append(" ").append(
							sdf_DateTime.format(today)).toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res.getString("msgUser")))
							.append(":").append(" ").append(
									session.getSysUserProfile().getName())
							.toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("lblCustomer_Text"))).append(":")
							.append(" ").append(customer.getNumber()).append(
									" ").append(customer.getName()).toString());

			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("msgEndContractEndDate"))).append(":")
							.append(" ").append(contractEndDate).toString());

			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(res.getString("dfLostDate"))).append(":").append(
					" ").append(lostDate).append(" ").append(
					res.getString("msgWeeksLeft")).append(" ").append(":")
					.append(weeksLeft).toString());


			//use for revenuePerc
			Date firstOfJune2003 = ABSUtil.getDateFromYearMonthDay(2003, 5, 2);
			// Defaults used if the lookups below throw. residualValueCode may still be empty when
			// it is printed in the error message.
			String residualValueCode = "";
			double revenuePerc = 0;
			long residualValueSchemeID = -1;
			try {
				// A contract whose active date compares earlier than the fixed cutoff takes the
				// BEFORE settings; any later or equal date takes the AFTER settings. Both the
				// scheme code and the lost revenue percentage are plant-level settings of the
				// current business unit.
				if(ABSUtil.compareSQLDates(contractspercust.getDateActive(), firstOfJune2003)<0)
				{
					residualValueCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"RESVALUEBEFORE");
					// Read as an int setting, so the percentage is always a whole number, widened
					// to double. Step 1 later divides it by 100.
					revenuePerc	 = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"LOSTREVENUEPERCBEFORE");
				}
				else
				{
					residualValueCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "RESVALUEAFTER");
					revenuePerc	 = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "LOSTREVENUEPERCAFTER");
				}
				// Turns the configured scheme code into the RESIDUALVALUESCHEME_ID that step 1
				// loads.
				residualValueSchemeID = HelperService.getIDByCode( "RESIDUALVALUESCHEME","CODE","RESIDUALVALUESCHEME_ID",residualValueCode);
			} catch (Exception e) {
				// A missing setting or scheme ends the run here with null. The finally block still
				// closes the log and ends the listener process, and no customer data has been
				// changed yet.
				showErrorMessage(proxyPL, logProcessing,
						new StringBuilder(String.valueOf(res
								.getString("msgNotDefRvs"))).append(" ")
						.append(residualValueCode).append(" ").append(
								res.getString("msgForLostCust")).toString());
				ExceptionHandlerServer.handle(e);
				return null;
			}

			//use only for action = 2
			if (action == 2) {

				// Restricts the plant invoice line types to the current business unit's plant.
				SelectionCriteria scILT = new SelectionCriteria();
				scILT.addCondition("plant",
						1, session
								.getCurrentBusinessUnit().getPlant().getID(), 9);
				ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType
						.getCollection(scILT);
				// Step 2 writes one line of type 24 and one of type 25, so both must be configured
				// for the plant. The check runs before step 1 deletes or creates anything. A
				// failure therefore leaves the customer's records untouched, but the run returns
				// null.
				if ((plantInvoiceLineTypes == null)
						|| (plantInvoiceLineTypes.size() == 0)) {
					showErrorMessage(proxyPL, logProcessing, res
							.getString("msgWrongILT"));
					return null;
				} else if (!plantInvoiceLineTypes
						.contains(new PlantInvoiceLineType(
								24L))
						|| !plantInvoiceLineTypes
								.contains(new PlantInvoiceLineType(
										25L))) {
					showErrorMessage(proxyPL, logProcessing, res
							.getString("msgWrongILT"));
					return null;
				}

			}

			// Picks the resource text that names the chosen action in the log, and treats every
			// value other than 1 and 2 as reprint.
			String msgStr = "";
			if (action == 1) {
				msgStr = res.getString("rbGenerateIndicationReport");
			} else if (action == 2) {
				msgStr = res.getString("rbGenerateInvAndRagGarments");
			} else {
				msgStr = res.getString("rbReprintReport");
			}

			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("lblAction"))).append(":")
							.append(" ").append(msgStr).toString());
			proxyPL.incrementBar();

			//action = 1 or 2
			if (action == 1 || action == 2) {

				// When true, no residual values or lost revenue are recalculated and the customer
				// is not updated. Action 2 then prices the invoice from the records and amounts
				// already stored.
				boolean skipStep1 = false;

				// The choice only applies to a customer whose lost date is already recorded. For a
				// first-time record, selectedAnswer is ignored and step 1 always runs.
				if (customer.getLostDate() != null) {
					if (selectedAnswer == 2) {
						/*
						 * The customer has already been lost without recuperating it.
						 * A recalculation of the residual value is not needed this time
						 * we simply skip the creation of the ResidualValueLostCustomer records
						 */
						lostDate = customer.getLostDate();
						weeksLeft = customer.getContractWeeksLeft();

						skipStep1 = true; //no residual value calculation needed here
					} else {
						/*
						 * The user chose to re-calculate the current residual values:
						 * we will delete the existing ResidualValueLostCustomer records, and recalculate
						 */

						/*
						 * Delete existing ResidualValueLostCustomer records
						 */
						pdResidualValueLostCustomer
								.deleteRecordsForCustomer(customer.getID());
					}
				}
				// Counts the branch decision for actions 1 and 2. The reprint branch never reaches
				// this line.
				proxyPL.incrementBar();

				// The progress bar holds 10 units and every path advances it the same number of
				// times: two before this point, five in step 1 or in the skip branch, and three
				// after. The reprint branch adds six to make up for the increment just above,
				// which it never reaches.
				if (!skipStep1) {
					// Recreates the residual value records and writes the new lost date, weeks
					// left and weekly lost revenue onto the customer object and into the database.
					step1_recordLostCustomer(proxyPL, logProcessing, customer,
							lostDate, weeksLeft, selectedAnswer,
							residualValueSchemeID, revenuePerc);
				} else {
					//skip step 1, no residual value calculation needed
					proxyPL.incrementBar();
					proxyPL.incrementBar();
					proxyPL.incrementBar();
					proxyPL.incrementBar();
					proxyPL.incrementBar();
				}
			} else {
				// reprint only: advance the bar past the skipped steps
				proxyPL.incrementBar();
				proxyPL.incrementBar();
				proxyPL.incrementBar();
				proxyPL.incrementBar();
				proxyPL.incrementBar();
				proxyPL.incrementBar();
			}
			// Stays null for action 1 and for reprint, and is returned as such.
			InvoiceHeader ih = null;
			// Action 2
			if (action == 2) {
				// Sums the stored residual value records, rounded to the currency decimals. In the
				// skip branch these are the records of the earlier run.
				double il_CustResValPrice = pdResidualValueLostCustomer
						.getCustomerResidualValue(customer.getID(), customer
								.getCurrency().getDecimals());

				// The stored amount is per week, so it is scaled by the weeks left held on the
				// customer. For example, 23.75 per week with 8 weeks left gives 190.00. No further
				// rounding is applied here.
				double il_LostRevenuePrice = customer.getLostRevenueAmount()
						* customer.getContractWeeksLeft();

				ih = step2_GenerateTestInvoice(proxyPL, logProcessing,
						customer, il_CustResValPrice, il_LostRevenuePrice);
			}

			proxyPL.incrementBar();

			// Only the bare file name is returned; the second phase rebuilds the file from it.
			String logFileName = file.getName();
			scToReturn.addCondition("logFileName",
					1, logFileName, 9);
			scToReturn.addCondition("generatedInvoiceHeader",
					1, ih, 9);

			proxyPL.incrementBar();

		} catch (Exception ex) {

			// The listener gets the message, the exception is logged, and then rethrown to the
			// caller. The finally block still runs.
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res
					.getString("msgErrorRecL")))
					.append(ex.getMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res
					.getString("msgErrorRecL"));
			throw ex;
		} finally {
			// Flushes and closes the log whether the run returned, returned null or threw. A
			// failure to close is only logged, so it cannot hide the original exception.
			try {
				if (logProcessing != null) {
					logProcessing.flush();
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);

		}

		return scToReturn;
	}

	/**
	 * Deletes nothing itself; it assumes the caller has already removed old records when
	 * recalculating. It creates one residual value record per circulating item that has a first
	 * issue date. It then lists three rent sources and past wash invoicing, accumulating weekly
	 * lost revenue. Finally it saves the lost revenue amount, weeks left and lost date on the
	 * customer. The listener bar is advanced exactly five times, whatever weeksLeft is.
	 */
	protected void step1_recordLostCustomer(ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, Customer customer, Date lostDate,
			long weeksLeft, int selectedAnswer, long residualValueSchemeID, double revenuePerc)
			throws ServerArchipelException {
		/*
		 * Create all ResidualValueLostCustomer records
		 */
		ProductListPerCustomer plpc;
		double residualValue;
		double resValuePercentage;
		double lostRevenueRent = 0;
		double lostRevenueWash = 0;
		int noOfItemsInCirculation = 0;
		UniqueItemNonPool uinp;
		ResidualValueLostCustomer rvspc;

		double totalResidualValue = 0;

		// Loads the scheme chosen by the contract date; its determineResidualValue drives every
		// item percentage below.
		ResidualValueScheme rvs = new ResidualValueScheme(residualValueSchemeID);
		pdResidualValueScheme.load(rvs);
		// Filled once per instance and reused. It keys price lookups for items without a size and
		// for all S & Q lines.
		if (specialSize == null) {
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			specialSize = new SizeDefinition(sizeStarID);
		}
		
		IPricesPDHelper pdPrices = (IPricesPDHelper) Main
				.getBean(PricesPDHelper.class);
		// Price lists active on the lost date; type 3 is used for replacement prices and type 2
		// for rent prices. Both lists are fetched once and reused for every lookup below.
		ArrayList priceListsREPLACEMENT = pdPrices.getAllActivePriceLists(
				customer, 3, lostDate, true);// replacement

		ArrayList priceListsRENT =  pdPrices.getAllActivePriceLists(
				customer, 2, lostDate, true);// rent

		// The customer's items that step 1 values; each becomes one record unless it lacks an
		// issue date.
		ArrayList outOfCircRecords = 
			pdUniqueItem.getItemsForRecordLostCustomer(customer.getID());

		Iterator it = outOfCircRecords.iterator();
		while (it.hasNext()) {
			uinp = (UniqueItemNonPool) it.next();
			// Without a first issue date an item gets an error line, is not counted and gets no
			// record, so ragGarments will not rag it later.
			if (uinp.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
				showErrorMessage(proxyPL, logProcessing,
						new StringBuilder(String.valueOf(res
								.getString("msgUniqueItem"))).append(" ")
								.append(uinp.getPrimaryID()).append(" ")
								.append(res.getString("msgHAsNoIssueDate"))
								.toString());
				continue;
			}
			// Counts only items that produce a record; the log's garments-in-circulation total
			// shows this count.
			noOfItemsInCirculation++;
			rvspc = uinp
					.makeResidualValueLostCustomer();
			rvspc.setCustomer(customer);
			// The effective date is the lost date, not today. Index 1 of the result holds the
			// residual percentage as a Double.
			ArrayList normValueAndResValue = rvs.determineResidualValue(lostDate,//effective date
					uinp.getUniqueItemFixedInfo()
					.getDaysInCircPrevIssue(), uinp
					.getUniqueItemFixedInfo()
					.getLastIssueDate(), uinp
					.getWashesTotal());

			resValuePercentage = ((Double) normValueAndResValue.get(1))
					.doubleValue();
			rvspc.setResidualValuePercentage(resValuePercentage);

			// A throwaway customer product entry used only as the key for price lookup.
			plpc = new ProductListPerCustomer();
			plpc.setCustomerID(customer.getID());
			plpc.setProduct(uinp.getProduct());
			//without a size of its own, the special size is used for price selection
			plpc.setSizeDefinition(uinp.getSizeDefinition() != null ? uinp
					.getSizeDefinition() : specialSize);
			GenericPrice price = pdPrices.findPrice(3, priceListsREPLACEMENT,
					plpc, lostDate);// replacement
			//It is possible that there is no replacement price.
			//	raise a warning message if this is the case
			if (price != null) {
				rvspc.setPrice(price.getPrice());
				residualValue = price.getPrice()
				* resValuePercentage / 100;
				residualValue = ABSUtil.round(residualValue, customer
						.getCurrency().getDecimals());
				totalResidualValue += residualValue;
			} else {
				// A missing replacement price only warns. The record is still created, with its
				// price left unset.
				showWarningMessage(proxyPL, logProcessing,
						new StringBuilder(String.valueOf(res
								.getString("msgNoPriceRepl")))
								.append(" ").append(
										uinp.getProduct().getCode())
								.toString());
			}
			// Written inside the loop, so records already created stay even if a later item
			// throws.
			pdResidualValueLostCustomer.create(rvspc);
		}
		proxyPL.incrementBar();
		showMessage(proxyPL, logProcessing,
				new StringBuilder(String.valueOf(res
						.getString("msgResidualvalue"))).append(":")
						.toString());
		showMessage(proxyPL, logProcessing,
				new StringBuilder(String.valueOf(res.getString("msgTotal")))
						.append(" ").append(noOfItemsInCirculation).append(" ")
						.append(res.getString("msggarmentsincirc")).toString());
		// The total is rounded again for display; it is only logged, and action 2 reads the stored
		// records instead.
		showMessage(proxyPL, logProcessing,
				new StringBuilder(String.valueOf(res
						.getString("msgTotalResidualV"))).append(":").append(
						" ").append(
								ABSUtil.round(totalResidualValue,
										customer.getCurrency()
												.getDecimals())).toString());

		SQItemInCirculation sqItemInCirculation;
		long items = 0;

		// The three rent sections and the washings section run only with weeks left. With zero
		// weeks nothing is listed, and the customer's lost revenue is set to 0 below.
		if (weeksLeft > 0) {
			// S & Q Items Rent
			showMessage(proxyPL, logProcessing, new StringBuilder()
			.append("\r\n").toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("msgLostRev")))
							.append(" ").append("-").append(" ").append(
									res.getString("msgRent")).append(" ")
									.append("-").append(" ").append(
											res.getString("msggarmentsincirc"))
											.toString());
			// The header spacing matches the row widths used below: product 12, items 8, price 9,
			// weeks 14, amount 12.
			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(res.getString("msgProduct"))).append(
							ABSUtil.rightPad("", 8, ' ')).append(
							res.getString("msgItems")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgPrice")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgLeftweeks")).append(
							ABSUtil.rightPad("", 7, ' ')).append(
							res.getString("msgAmount")).toString());
			showMessage(proxyPL, logProcessing, ABSUtil
					.rightPad("_", 80, '_'));

			// S & Q lines are selected with today, while the two other rent sections use the lost
			// date.
			ArrayList sqItemsInCirculation = pdSQItemInCirculation
					.getLinesToRecordLostCustomer(customer.getID(),	today);

			Iterator itx = sqItemsInCirculation.iterator();
			while (itx.hasNext()) {
				sqItemInCirculation = (SQItemInCirculation) itx.next();
				// The quantity rented per piece is the item count for this product line.
				items = sqItemInCirculation.getQtyRentedPerPiece();

				double price = 0;
				plpc = new ProductListPerCustomer();
				plpc.setCustomerID(customer.getID());
				plpc.setProduct(sqItemInCirculation.getProduct());
				// S & Q lines are always priced with the special size.
				plpc.setSizeDefinition(specialSize);
				GenericPrice gPrice = pdPrices.findPrice(
						2, priceListsRENT, plpc,
						lostDate);// rent
				if (gPrice != null)
					price = gPrice.getPrice();
				// The amount covers all weeks left and is only logged. For example, 3 items at
				// 2.50 with 8 weeks left show 60.00.
				double amount = ABSUtil.round(weeksLeft * price
						* items, customer.getCurrency()
						.getDecimals());
				// A missing price is shown as NULL but counts as 0 in the amount and the total.
				String str = new StringBuilder(
						String.valueOf(ABSUtil.rightPad(
								sqItemInCirculation.getProduct().getCode(),
								12, ' '))).append(" ").append(
										ABSUtil.LeftPad(new StringBuilder().append(items)
												.toString(), 8, ' '))
												.append(" ").append(
														ABSUtil.LeftPad(
																gPrice != null ? new StringBuilder()
																		.append(
																				gPrice
																				.getPrice())
																				.toString()
																				: "NULL",
																				9, ' ')).append(" ").append(
																						ABSUtil.LeftPad(new StringBuilder()
																								.append(weeksLeft)
																								.toString(), 14, ' ')).append(" ").append(
																										ABSUtil.LeftPad(new StringBuilder().append(amount).toString(),
																												12, ' ')).toString();

				showMessage(proxyPL, logProcessing, str);
				// Only the weekly value, items times price, is added: 7.50 in the example above.
				// Action 2 scales the stored weekly amount by the weeks left.
				lostRevenueRent += items * price;
			}
		}
		proxyPL.incrementBar();

		//Find and list all standard delivery items
		StandardDeliveryLine standardDeliveryLine;

		if (weeksLeft > 0) {
			showMessage(proxyPL, logProcessing, new StringBuilder()
			.append("\r\n").toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("msgLostRev")))
							.append(" ").append("-").append(" ").append(
									res.getString("msgRent")).append(" ")
									.append("-").append(" ").append(
											res.getString("msgFixedQuantities")) .toString());

			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(res.getString("msgProduct"))).append(
							ABSUtil.rightPad("", 8, ' ')).append(
							res.getString("msgItems")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgPrice")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgLeftweeks")).append(
							ABSUtil.rightPad("", 7, ' ')).append(
							res.getString("msgAmount")).toString());

			showMessage(proxyPL, logProcessing, ABSUtil
					.rightPad("_", 80, '_'));

			// Standard delivery lines of the customer that are selected for the lost date.
			ArrayList standardDeliveryLines = pdStandardDeliveryLine
					.getLinesToRecordLostCustomer(customer.getID(), lostDate);

			Iterator itx = standardDeliveryLines.iterator();
			int items1=0;
			while (itx.hasNext()) {
				standardDeliveryLine = (StandardDeliveryLine) itx.next();
				// The fixed rent quantity is the item count for this delivery line.
				items1 = standardDeliveryLine.getFixedRentQuantity();
				double price = 0;
				plpc = new ProductListPerCustomer();
				plpc.setCustomerID(customer.getID());
				plpc.setProduct(standardDeliveryLine
						.getProductListPerDistrPoint().getProduct());
				// Unlike S & Q lines, these use the size of their distribution point entry for the
				// price lookup.
				plpc.setSizeDefinition(standardDeliveryLine
						.getProductListPerDistrPoint().getSizeDefinition());

				GenericPrice gPrice = pdPrices.findPrice(
						2, priceListsRENT, plpc,
						lostDate);// rent
				if (gPrice != null)
					price = gPrice.getPrice();

				double amount = ABSUtil.round
				(weeksLeft * price * items1, customer.getCurrency().getDecimals());

				String str = new StringBuilder(String
						.valueOf(ABSUtil.rightPad(standardDeliveryLine
								.getProductListPerDistrPoint().getProduct()
								.getCode(), 12, ' ')))
								.append(" ")
								.append(ABSUtil.LeftPad(new StringBuilder().append(
										items1).toString(), 8, ' '))
										.append(" ")
										.append(ABSUtil.LeftPad(gPrice != null ? new StringBuilder()
												.append(gPrice.getPrice()).toString()
												: "NULL", 9, ' '))
												.append(" ")
												.append(ABSUtil.LeftPad(new StringBuilder()
														.append(weeksLeft)
														.toString(), 14,
														' ')).append(
														" ").append(
																ABSUtil.LeftPad(new StringBuilder().append(amount)
																		.toString(),
																		12, ' ')).toString();

				showMessage(proxyPL, logProcessing, str);
				// Adds the weekly rent of this delivery line, without the weeks multiplier.
				lostRevenueRent += items1 * price;
			}
		}

		proxyPL.incrementBar();

		// Find all products in the ProductListPerDistributionPoint table

		ProductListPerDistributionPoint plpdp;

		if (weeksLeft > 0) {

			showMessage(proxyPL, logProcessing, new StringBuilder()
			.append("\r\n").toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("msgLostRev")))
							.append(" ").append("-").append(" ").append(
									res.getString("msgRent")).append(" ").append(
											"-").append(" ").append(
													res.getString("msgCirculatingInventory"))
													.toString());

			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(res.getString("msgProduct"))).append(
							ABSUtil.rightPad("", 8, ' ')).append(
							res.getString("msgItems")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgPrice")).append(
							ABSUtil.rightPad("", 5, ' ')).append(
							res.getString("msgLeftweeks")).append(
							ABSUtil.rightPad("", 7, ' ')).append(
							res.getString("msgAmount")).toString());

			showMessage(proxyPL, logProcessing, ABSUtil
					.rightPad("_", 80, '_'));

			// Distribution-point inventory lines of the customer that are selected for the lost
			// date.
			ArrayList productListPerDistributionPoints = pdProductListPerDistributionPoint
					.getLinesToRecordLostCustomer(customer.getID(), lostDate);

			Iterator itx = productListPerDistributionPoints.iterator();
			int items1=0;
			while (itx.hasNext()) {
				plpdp = (ProductListPerDistributionPoint) itx.next();
				// The on-site quantity is the item count for this inventory line.
				items1 = plpdp.getOnSiteQuantity();
				double price = 0;
				plpc = new ProductListPerCustomer();
				plpc.setCustomerID(customer.getID());
				plpc.setProduct(plpdp.getProduct());
				plpc.setSizeDefinition(plpdp.getSizeDefinition());

				GenericPrice gPrice = pdPrices.findPrice(
						2, priceListsRENT, plpc,
						lostDate);// rent
				if (gPrice != null)
					price = gPrice.getPrice();

				double amount = ABSUtil.round
				(weeksLeft * price * items1, customer.getCurrency().getDecimals());

				String str = new StringBuilder(String.valueOf(ABSUtil
						.rightPad(plpdp.getProduct().getCode(), 12, ' ')))
						.append(" ").append(
								ABSUtil.LeftPad(new StringBuilder().append(items1).toString(),
										8, ' ')).append(" ").append(
												ABSUtil.LeftPad(gPrice != null ? new StringBuilder()
														.append(gPrice
																.getPrice()).toString()
																: "NULL", 9, ' '))
																.append(" ").append(
																		ABSUtil.LeftPad(new StringBuilder().append(
																				weeksLeft).toString(),
																				14, ' ')).append(" ").append(
																						ABSUtil.LeftPad(new StringBuilder().append(amount).toString(),
																								12, ' ')).toString();

				showMessage(proxyPL, logProcessing, str);
				// Adds the weekly rent of this inventory line, without the weeks multiplier.
				lostRevenueRent += items1 * price;
			}
		}
		proxyPL.incrementBar();

		// Washings => InvoiceLines

		if (weeksLeft > 0) {
			// The washings section has a two-line header whose spacing is set by hand, and its
			// rows are laid out as 12/16/10/12/10/20.
			showMessage(proxyPL, logProcessing, new StringBuilder()
			.append("\r\n").toString());
			showMessage(proxyPL, logProcessing,
					new StringBuilder(String.valueOf(res
							.getString("msgLostRev")))
							.append(" ").append("-").append(" ").append(res.getString("msgWashings")).toString());

			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(res.getString("msgProduct")))
					.append(ABSUtil.LeftPad("", 17, ' '))
					.append(res.getString("msgTotal"))
					.append(ABSUtil.rightPad("", 6, ' '))
					.append(res.getString("msgTotal"))
					.append(ABSUtil.rightPad("", 6, ' '))
					.append(res.getString("msgAverage"))
					.append(ABSUtil.rightPad("", 6, ' '))
					.append(res.getString("msgLeft"))
					.append(ABSUtil.LeftPad("", 16, ' '))
					.append(res.getString("msgAmount")).toString());

			showMessage(proxyPL, logProcessing, new StringBuilder(String
					.valueOf(ABSUtil.rightPad("", 6, ' ')))
					.append(ABSUtil.LeftPad("", 15, ' '))
					.append(res.getString("msgInvoiced"))
					.append(ABSUtil.rightPad("", 6, ' '))
					.append(res.getString("msgweeks"))
					.append(ABSUtil.rightPad("", 5, ' '))
					.append(res.getString("msgPerWeek"))
					.append(ABSUtil.rightPad("", 5, ' '))
					.append(res.getString("msgweeks")).toString());

			showMessage(proxyPL, logProcessing, ABSUtil.rightPad(
					"_", 90, '_'));


			InvoiceLineProduct invoiceLine;
			// Product invoice lines of the customer that are used to estimate the weekly wash
			// revenue.
			ArrayList invoiceLines = pdInvoiceLine
					.getLinesToRecordLostCustomer(customer.getID());

			Iterator itx = invoiceLines.iterator();
			while (itx.hasNext()) {
				invoiceLine = (InvoiceLineProduct) itx.next();
				double totalInvoiced = ABSUtil.round(invoiceLine
						.getAmount(), customer.getCurrency()
						.getInvoiceAmountDecimals());
				// These two values are used as year-week numbers. Dividing by 100 gives the year
				// part and the remainder gives the two-digit week, which are passed to
				// getNoWeeksInBetween.
				long minYearWeek = invoiceLine.getAbusedQuantity();
				long maxYearWeek = invoiceLine.getBillingMethod();
				int weeksTotal = ABSUtil.getNoWeeksInBetween
				((int) (minYearWeek / 100), (int) minYearWeek % 100,
						(int) (maxYearWeek / 100), (int) maxYearWeek % 100);

				// If the span is zero or negative, the whole invoiced amount counts as one week's
				// average instead of dividing by zero.
				double averagePerWeek = totalInvoiced;
				if (weeksTotal > 0) {
					averagePerWeek = ABSUtil.round(totalInvoiced
							/ weeksTotal, customer.getCurrency()
							.getInvoiceAmountDecimals());
				}
				// For example, 260.00 invoiced over 13 weeks gives 20.00 per week, and with 8
				// weeks left the logged amount is 160.00. Invoice amount decimals are used here,
				// not currency decimals.
				double amount = ABSUtil.round(averagePerWeek
						* weeksLeft, customer.getCurrency()
						.getInvoiceAmountDecimals());

				String str = new StringBuilder(String.valueOf(ABSUtil
						.rightPad(invoiceLine.getProduct().getCode(), 12,
								' '))).append(" ").append(ABSUtil.LeftPad(
										new StringBuilder().append(
												totalInvoiced).toString(), 16, ' ')).append(
												" ").append(
														ABSUtil.LeftPad(new StringBuilder().append(weeksTotal).toString(), 10,
																' ')).append(" ").append(
																		ABSUtil.LeftPad(new StringBuilder().append(averagePerWeek).toString(), 12, ' ')).append(
																				" ").append(ABSUtil.LeftPad(new StringBuilder().append(weeksLeft).toString(),
																						10, ' ')).append(" ").append(
																								ABSUtil.LeftPad(nFormat.format(amount), 20, ' ')).toString();

				showMessage(proxyPL, logProcessing, str);
				// Adds the per-week average of each line, 20.00 in the example above.
				lostRevenueWash += averagePerWeek;
			}
		}

		proxyPL.incrementBar();

		// Update Customer
		if (weeksLeft == 0) {
			// Zero weeks left clears any lost revenue stored by an earlier run.
			customer.setLostRevenueAmount(0);
		} else {
			// Only the rent part is scaled by the configured percentage. For example, rent 7.50
			// per week at 50 percent plus wash 20.00 gives 23.75 per week.
			double lostRevAmt = ABSUtil.round(
					(lostRevenueRent * revenuePerc) / 100
					+ lostRevenueWash, customer.getCurrency()
					.getDecimals());
			customer.setLostRevenueAmount(lostRevAmt);
		}
		// The weeks left and lost date are saved even when zero, and a rerun with selectedAnswer 2
		// reuses them.
		customer.setContractWeeksLeft(weeksLeft);
		customer.setLostDate(lostDate);
		pdCustomer.updateCustomerForRecordLost(customer);

	}

	/**
	 * Builds a manual invoice for the customer with exactly two lines: residual value (type 24)
	 * and lost revenue (type 25). It saves the invoice, updates tax lines if the plant has a tax
	 * line type, and recalculates the header totals. It returns the header as re-read through
	 * billingService. The invoice is not finalized; the second phase does that.
	 */
	protected InvoiceHeader step2_GenerateTestInvoice
	(ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, Customer customer,
			double il_CustResValPrice, double il_LostRevenuePrice)
			throws ServerArchipelException {
		/*
		 * Test invoicing (no finalization yet)
		 */
		InvoiceHeader invoiceHeader;

		invoiceHeader = new InvoiceHeader();
		invoiceHeader.setCustomer(customer);
		InvoiceManualMaintenance invoiceManualMaintenance =
			Main
			.getBean(InvoiceManualMaintenance.class);
		// Refreshes the maintenance bean's database info before it fills the header, so the filled
		// values come from current data.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		invoiceManualMaintenance.fillManualInvoiceHeaderInfo(invoiceHeader);
		// The document type, invoice type and one-day period are fixed for this invoice. The
		// header starts with an empty line list that the two lines below are added to.
		invoiceHeader.setDocumentType(1);
		invoiceHeader.setInvoiceDate(today);
		invoiceHeader.setInvoiceType(5);
		invoiceHeader.setStartDate(today);
		invoiceHeader.setEndDate(today);
		invoiceHeader.setRouteControl(null);
		invoiceHeader.setInvoiceLines(new ArrayList());

		// The header is saved first so its generated ID exists before the lines that point to it
		// are saved.
		invoiceHeader.setID(pdInvoiceHeader.create(invoiceHeader));

		// create Residual Price Invoice Line
		InvoiceLineVarious il_CustomerResidualValue = new InvoiceLineVarious();

		// Marks the line as an insert.
		il_CustomerResidualValue.setDbFlag('I');
		il_CustomerResidualValue.setInvoiceHeader(invoiceHeader);
		il_CustomerResidualValue.setInvoiceLineType
		(new InvoiceLineType(24L));

		// One unit at the given price, so the amount equals the price.
		il_CustomerResidualValue.setPrice(il_CustResValPrice);
		il_CustomerResidualValue.setBilledQty(1);
		il_CustomerResidualValue.setAmount(il_CustResValPrice);

		// Fills in the remaining line details for the invoice's business unit. This must follow
		// setting the line type and price, and precede the flags and line number set below.
		invoiceManualMaintenance
		.fillManualMiscellaneousInvoiceLineInfo(il_CustomerResidualValue,
				invoiceHeader.getInvoiceBusinessUnit());

		il_CustomerResidualValue.setSubjectToMinimum(false);
		il_CustomerResidualValue.setExtend(true);
		il_CustomerResidualValue.setLineNumber(1);
		invoiceHeader.getInvoiceLines().add(il_CustomerResidualValue);

		// create Lost revenue capital Invoice Line

		InvoiceLineVarious il_LostRevenueCharge = 
			new InvoiceLineVarious();
		il_LostRevenueCharge.setDbFlag('I');
		il_LostRevenueCharge.setInvoiceHeader(invoiceHeader);
		il_LostRevenueCharge.setInvoiceLineType
		(new InvoiceLineType(25L));
		il_LostRevenueCharge.setPrice(il_LostRevenuePrice);
		il_LostRevenueCharge.setBilledQty(1);
		il_LostRevenueCharge.setAmount(il_LostRevenuePrice);

		invoiceManualMaintenance.fillManualMiscellaneousInvoiceLineInfo(
				il_LostRevenueCharge, invoiceHeader.getInvoiceBusinessUnit());
		il_LostRevenueCharge.setSubjectToMinimum(false);
		il_LostRevenueCharge.setExtend(true);
		il_LostRevenueCharge.setLineNumber(2);

		invoiceHeader.getInvoiceLines().add(il_LostRevenueCharge);

		// Both lines are saved only after both are built and attached to the header.
		pdInvoiceLine.create(il_CustomerResidualValue);
		pdInvoiceLine.create(il_LostRevenueCharge);

		//Tax calculation and/or credit squeeze calculation
		boolean updateCreditSqueeze = true;
		// Tax group lines are updated only when the plant defines a tax invoice line type. Credit
		// squeeze is always requested in the header update below.
		boolean updateTaxLines = invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
		if (updateTaxLines) {

			invoiceManualMaintenance.updateTaxGroupLines(il_CustomerResidualValue,
					true, true);
			invoiceManualMaintenance.updateTaxGroupLines(il_LostRevenueCharge,
					true, true);
		}

		// Recomputes the header totals from the saved lines, tax lines included.
		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, true, true,
				updateCreditSqueeze);

		// Reloads the header so the caller sees the stored amounts rather than the object built
		// here.
		invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(invoiceHeader.getID());
		return invoiceHeader;
	}

	/**
	 * Second phase. It expects generatedInvoiceHeader, logFileName, reasonCode and ragReason in
	 * sc; the first two come from the first phase's result. It finalizes that single invoice and,
	 * if finalization yields a header, rags the customer's recorded garments against it and
	 * appends to the log. It returns the finalized header, or null when finalization returns
	 * nothing. Errors are logged, shown and rethrown.
	 */
	public InvoiceHeader recordLostCust_FinalizeInvAndRagGarments(
			CallbackObject pl, SelectionCriteria sc)
	throws Exception {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		FileWriter logProcessing = null;

		try {
			SelectionCriteria.ConditionObject co = sc
					.getConditionForField("generatedInvoiceHeader");
			InvoiceHeader invoiceHeader = (InvoiceHeader) co.value;

			co = sc.getConditionForField("logFileName");
			String logFileName = (String) co.value;

			co = sc.getConditionForField("reasonCode");
			ReasonCode reasonCode = (ReasonCode) co.value;

			co = sc.getConditionForField("ragReason");
			RagReason ragReason = (RagReason) co.value;

			// finalize invoice
			ArrayList oneInvoice = new ArrayList();
			oneInvoice.add(invoiceHeader.getID());

			InvoiceFinalization invoiceFinalization =
				Main.getBean(InvoiceFinalization.class);
			// One bar unit, advanced once the finalized header is available.
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			// The invoice is finalized as of its own invoice date, which step 2 set to the date
			// the first phase instance was created.
			ArrayList result = invoiceFinalization.finalizeInvoices(proxyPL, oneInvoice,
					(long) -1, (long) -1, (long) -1, (long) -1, invoiceHeader.getInvoiceDate(), true, true);

			// Only a non-empty result leads to ragging; otherwise the log is never reopened and no
			// garment is ragged.
			if ((result != null) && (result.size() > 0)) {
				// The log is reopened in append mode, so the second phase adds to the first
				// phase's report instead of replacing it.
				File file = createLogFile(logFileName, false);
				logProcessing = new FileEncodingWriter(file, true);// APPEND
				proxyPL.incrementBar();

				InvoiceHeader finalizedInvoiceHeader = (InvoiceHeader) result.get(0);
				// Loads the finalized header's details, from which the log reads the invoice
				// number and pay amount.
				pdInvoiceHeader.loadInfo(finalizedInvoiceHeader);

				showMessage(proxyPL, logProcessing, new StringBuilder()
				.append("\r\n").toString()); //empty line

				// after the invoice the garments are ragged automatically
				ragGarments(proxyPL, logProcessing, finalizedInvoiceHeader,
						reasonCode, ragReason);

				showMessage(proxyPL, logProcessing, new StringBuilder()
				.append("\r\n").toString()); //empty line
				// The invoice number and pay amount are logged after the ragged garments.
				showMessage(proxyPL, logProcessing,
						new StringBuilder(String.valueOf(res
								.getString("msgCreatedInvoice"))).append(":")
								.append(" ").append(
										finalizedInvoiceHeader.getInvoiceNumber()).toString());
				
				showMessage(proxyPL, logProcessing,
						new StringBuilder(String.valueOf(res
								.getString("msgTotal")))
								.append(" ").append(res.getString("msgAmount")).append(":")
								.append(" ").append(
										finalizedInvoiceHeader.getPayThisAmount()).toString());
				
				return finalizedInvoiceHeader;
			} else {
				return null;
			}
		} catch (Exception ex) {
			// The log file may not be open yet here, since it is only opened after finalization
			// succeeds.
			ExceptionHandlerServer.handleWithLogOnly
			(ex, res.getString("msgErrorRecL"));
			showErrorMessage(proxyPL, logProcessing,
					new StringBuilder(String
							.valueOf(res.getString("msgErrorRecL"))).append(": ")
							.append(ex.getMessage()).toString());
			throw ex;
		}

		finally {
			// Closes the appended log if it was opened and ends the listener process on every
			// path.
			try {
				if (logProcessing != null) {
					logProcessing.flush();
					logProcessing.close();
				}

			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly
				(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);

		}

	}

	/**
	 * Rags every garment that has a residual value record for the invoice's customer. It reloads
	 * each item with its product, size, wearer employment and fixed info, and logs one line per
	 * item. It then recomputes the residual value as of now and rags the item with the given
	 * reason code, rag reason and invoice header ID. Records come from step 1 of the first phase,
	 * so items skipped there are not ragged.
	 */
	protected void ragGarments(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, InvoiceHeader finalizedInvoiceHeader, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException,IOException {
		/* 1) Read the Residual Value records (for this customer) from db and also read the linked UniqueItem
		* 		- Product, SizeDefinition
		* 		- WearerEmployment
		* 		- UniqueItemFixedInfo
		*
		* 2) ScanProcedures.ragUniqueItem() for each item
		*/

		SelectionCriteria sc = new SelectionCriteria();
		// Selects records by customer only, so records left by any earlier first-phase run of this
		// customer are included.
		sc.addCondition("customer", 1, finalizedInvoiceHeader.getCustomer().getID(), 9);
		ArrayList resValueLostCustomers = pdResidualValueLostCustomer.getCollection(sc);

		ResidualValueLostCustomer residualValueLostCustomer;
		UniqueItemNonPool uniqueItem;

		Iterator it = resValueLostCustomers.iterator();
		// The section title is logged only if there is at least one record.
		if ((resValueLostCustomers != null) && (resValueLostCustomers.size()>0)) {
			showMessage(proxyPL, logProcessing,
					res.getString("msgRagGarments"));
		}

		// ScanProcedures is initialized with null before its residual and rag calls are used.
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		while (it.hasNext()) {

			residualValueLostCustomer = (ResidualValueLostCustomer) it.next();
			// A fresh item is built from the record's ID and fully reloaded, because the record
			// holds only a reference to it.
			uniqueItem = new UniqueItemNonPool(residualValueLostCustomer.getUniqueItem().getID());
			pdUniqueItem.loadInfo(uniqueItem);
			pdProduct.loadInfo(uniqueItem.getProduct());
			pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
			pdUniqueItemNonPool.loadInfo(uniqueItem);
			pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
			// The fixed info is attached and loaded separately, because the log line, the reason
			// code and the quality grade below read from it.
			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
			uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
			pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

			// Falls back to an empty description when the product has none in the session
			// language.
			String productDesc = "";
			if (uniqueItem.getProduct().getDescription(session.getCurrentLanguage()) != null) {
				productDesc = uniqueItem.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
			}

			// Row layout: ID 20, product code 8, description 30, size 8, then the full-rent end
			// date.
			showMessage(proxyPL, logProcessing,
					new StringBuilder("    ").append(ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')).append(" ")
					.append(ABSUtil.rightPad(uniqueItem.getProduct().getCode(), 8, ' ')).append(" ")
					.append(ABSUtil.rightPad(productDesc, 30, ' ')).append(" ")
					.append(ABSUtil.rightPad(uniqueItem.getSizeDefinition().getCode(), 8, ' ')).append(" ")
					.append(ABSUtil.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent())).toString());

			ArrayList normValueAndResValue;

			int normLifeTime;

			double calculatedPercentage;

			// The value is recomputed as of the current time, not the lost date that step 1 used.
			normValueAndResValue = scanProcedures
			.determineResidualValue
			(uniqueItem, new java.sql.Date(System.currentTimeMillis()));


			// Index 0 holds the norm lifetime as an Integer and index 1 the residual percentage as
			// a Double.
			normLifeTime = ((Integer) normValueAndResValue.get(0)).intValue();
			calculatedPercentage = ((Double) normValueAndResValue.get(1)).doubleValue();//resValuePercentage

			// The reason code is set on the fixed info before ragging and is also passed to
			// ragUniqueItem.
			uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
			// The same recomputed percentage is passed as both the old and the new residual
			// percentage. No garment plan is given, and the finalized invoice ID links the rag to
			// the invoice.
			scanProcedures.ragUniqueItem(true,
					uniqueItem, //uniqueItem
					uniqueItem.getSizeDefinition(),
					calculatedPercentage,	// resValuePercentage
					calculatedPercentage,	// resValuePercentageNew
					normLifeTime, //lifetimeNorm
					ragReason,
					uniqueItem.getUniqueItemFixedInfo().getQualityGrade(),
					null, //garmentPlan
					reasonCode,					
					finalizedInvoiceHeader.getID()
			);
		}

	}
}
