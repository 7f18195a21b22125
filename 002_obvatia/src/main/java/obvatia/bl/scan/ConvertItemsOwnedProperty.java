/*
 * Converts a batch of unique garment items between laundry-owned and customer-owned and writes a
 * fixed-width report of every converted item to the GUI progress listener and to a timestamped log
 * file. convertItems loads the customer, currency and reason code, turns range bounds into "select
 * all" switches, fetches the matching items and, for each one, creates a scan, sets ownership,
 * related customer, end date full rent, reason code and flags, and stores the item and the scan.
 * Personalized items converted from laundry to customer also get an out-of-circulation history
 * with residual value and price. A test run never commits, a final run commits only when at least
 * one item was converted, and cancellation or any exception rolls back. The format helpers pad or
 * truncate each report column so lines stay aligned.
 */
package obvatia.bl.scan;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ConvertItemsOwnedProperty implements MethodObject {

	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	/**
	 * Appended by MyLogFile.write after every log line, so the log uses CRLF line ends on any
	 * platform.
	 */
	protected static final String NEWLINE = "\r\n";
	
	private ScanService scanService;
	
	/**
	 * Captured once at construction; language, user profile and business unit are all read from
	 * this session later in the run.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Report texts in the session language, loaded in the constructor and used for every header,
	 * message and column title.
	 */
	ABSResourceBundle res;

	private IPDCustomer pdCustomer;
	private IPDReasonCode pdReasonCode;
	private IPDCurrency pdCurrency;
	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;
	private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	private IPricesPDHelper pdPrices;
	
	
	/**
	 * Month-day-year with dashes; a formatted date is always 10 characters, the width formatDate
	 * uses for blanks.
	 */
	private static final String dateFormatStr = "MM-dd-yyyy";
	/**
	 * Used only for the processing time in the report header; hh is the 12-hour clock form of the
	 * hour.
	 */
	private static final String dateTimeFormatStr = "MM:dd:yyyy hh:mm:ss";
	private SimpleDateFormat dateFormat = null;
	private SimpleDateFormat dateTimeFormat = null;
	/**
	 * Set at construction and reset just before the item loop, so the header time and the dates
	 * stored on items can differ slightly.
	 */
	private Date today = null;
	/**
	 * Price formatter uses the currency's decimals and the amount formatter its invoice amount
	 * decimals; convertItems configures both once the customer is loaded, and formatAmount creates
	 * them only if they are null.
	 */
	private NumberFormat numberFormatPrice;
	private NumberFormat numberFormatAmount;
	/**
	 * Integer-only formatter with no fraction digits and no grouping.
	 */
	private NumberFormat nf0;

	public ConvertItemsOwnedProperty() {
		res = ABSResourceBundle.getBundle("ConvertItemsOwnedProperty_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		pdPrices = Main.getBean(PricesPDHelper.class);
		
		dateFormat = new SimpleDateFormat(dateFormatStr);
		dateTimeFormat = new SimpleDateFormat(dateTimeFormatStr);
		today = new Date(System.currentTimeMillis());
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		numberFormatPrice = NumberFormat.getInstance();
		numberFormatAmount = NumberFormat.getInstance();
	}

	// Message to GUI and Logfile
	private void showMessage(ProxyCallbackProgressListener proxyPL, MyLogFile lg, String message){
		// Plain progress message, not an error.
		showMessage(proxyPL, lg, message, false);
	}

	/**
	 * Sends one message to the GUI (as error or normal text) and as one line to the log; either
	 * target may be null. A failed log write is only logged and does not stop the conversion.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, MyLogFile lg, String message, boolean errorMsg) {
		if (proxyPL != null) {
			if (errorMsg) proxyPL.setErrorMessage(message);
			else proxyPL.setMessage(message);
		}
		if (lg != null) {
			try {
				lg.write(message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgCannotWriteToLog"));
				
			}
		}
	}

	/**
	 * convertFrom 1 means laundry to customer, otherwise customer to laundry; action 1 is a test
	 * run, otherwise final; convertItems 1 means personalized items, otherwise customer-related.
	 * customerRelated 1 clears the related customer when converting back. Exceptions are caught
	 * here, logged and answered with a rollback.
	 */
	public void convertItems(CallbackObject pl, int convertFrom, int action, int convertItems, 
			int customerRelated, long customerID, long minWearerNr, 
			long maxWearerNr, String minFunction, String maxFunction, String minProduct, 
			String maxProduct, String minSize, String maxSize, String minFinMeth, String maxFinMeth, 
			boolean convertInactiveWearers, boolean putFlag, long reasonCodeID, long flagID) throws ServerArchipelException {

		/** notification mechanism for GUI Elements **/
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		/** Inner Objects and Variables **/
		// open log file
		MyLogFile log = null;
		String msg = "";
		String hlp = "";
		// Holds the primary ID of the item being processed so an error message can name it.
		String idCode = null;
		
		try {
			// Started before the item count is known; the bar size is set after retrieval.
			proxyPL.startProcess(); // bar no. of units is set after the UniqueItems are retrieved
			// The timestamp in the file name gives each run its own log file.
			log = new MyLogFile("ConvertItemsOwnedProperty_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));

			// write headers of report
			msg = res.getString("titleConvertItemsOwnedProperty");
			showMessage(proxyPL, log, msg);
			msg = res.getString("msgProcessingTime") + " " + dateTimeFormat.format(today);
			showMessage(proxyPL, log, msg);
			msg = res.getString("msgSystemUser") + " " + session.getSysUserProfile().getFullName();
			showMessage(proxyPL, log, msg);
			showMessage(proxyPL, log, " ");
			
			// write parameters to log
			// from ...
			if (convertFrom == 1) msg = res.getString("rbLaundryToCustomer");
			else msg = res.getString("rbCustomerToLaundry");
			msg = res.getString("msgConvert") + " " + msg;
			showMessage(proxyPL, log, msg);
			
			// test or final...
			if (action == 1) msg = res.getString("rbTestRun");
			else msg = res.getString("rbFinalRun");
			msg = res.getString("msgAction") + " " + msg;
			showMessage(proxyPL, log, msg);
			
			// customer or personalized
			if (convertItems == 1) msg = res.getString("rbPersonalized");
			else msg = res.getString("rbCustomerRelated");
			msg = res.getString("msgConvertItems") + " " + msg;
			showMessage(proxyPL, log, msg);
			showMessage(proxyPL, log, " ");
			
			// Customer Name
			Customer customer = new Customer(customerID);
			// The customer's currency must be loaded before its decimals can be applied to the two
			// formatters.
			pdCustomer.loadInfo(customer);
			pdCurrency.loadInfo(customer.getCurrency());
			// With two currency decimals, a price of 12.5 is printed with two fraction digits, for
			// example 12.50 in a locale using a dot.
			numberFormatPrice.setMinimumFractionDigits(customer.getCurrency().getDecimals());
			numberFormatPrice.setMaximumFractionDigits(customer.getCurrency().getDecimals());
			numberFormatAmount.setMinimumFractionDigits(customer.getCurrency().getInvoiceAmountDecimals());
			numberFormatAmount.setMaximumFractionDigits(customer.getCurrency().getInvoiceAmountDecimals());
			
			msg = res.getString("msgCustomerText") + " " + customer.getNumber() + " " + customer.getName();
			showMessage(proxyPL, log, msg);

			// Reason Code Name
			ReasonCode reasonCode = new ReasonCode(reasonCodeID);
			pdReasonCode.loadInfo(reasonCode);
			// The reason code may lack a description in the current language; then only its code
			// is printed.
			if (reasonCode.getDescription(session.getCurrentLanguage()) == null)
				msg = "";
			else msg = " " + reasonCode.getDescription(session.getCurrentLanguage()).getDescription();
			msg = res.getString("msgReasonCodeText") + " " + reasonCode.getCode() + msg;
			showMessage(proxyPL, log, msg);
			showMessage(proxyPL, log, " ");
			
			// get a ScanProcedures instance
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			// This instance is used later to build out-of-circulation histories.
			scanProcedures.initialize(null);

			
			writeColumnHeaders(proxyPL, log, convertItems);
			
			// all products are selected if the range covers every product code
			boolean allProducts = true;
			// A range from " " to twelve Z characters counts as all products; if either bound is
			// null the flag stays true. For example minProduct "A" with maxProduct of twelve Z
			// characters gives false, so the range is applied.
			if (minProduct != null && maxProduct != null) {
				allProducts = minProduct.equals(" ") && maxProduct.equals("ZZZZZZZZZZZZ");	
			}
			// all sizes are selected if the range covers every size code
			boolean allSizes = true;
			if (minSize != null && maxSize != null) {
				// Same rule as products, with twelve Z characters as the upper bound.
				allSizes = minSize.equals(" ") && maxSize.equals("ZZZZZZZZZZZZ");	
			}
			// all finishing methods are selected if the range covers every finishing method code
			boolean allFinMethods = true;
			if (minFinMeth != null && maxFinMeth != null) {
				// Finishing methods and wearer functions use six Z characters as the upper bound
				// instead of twelve.
				allFinMethods = minFinMeth.equals(" ") && maxFinMeth.equals("ZZZZZZ");	
			}

			// Only the exact pair 0 and 999999999999 selects all wearers; 1 to 999999999999 gives
			// false and the range is used.
			boolean allWearers = (minWearerNr == 0 && maxWearerNr == 999999999999L);
			boolean allWearerFunctions = true;
			if (minFunction != null && maxFunction != null) {
				allWearerFunctions = minFunction.equals(" ") && maxFunction.equals("ZZZZZZ");	
			}
			
			// Unique Item Flag to be assigned to affected Items
			UniqueItemFlag uif = null;
			// One UniqueItemFlag instance is built per run and added to every converted item's
			// flag list, unless an equal flag is already there.
			if (flagID > 0) {
				uif = new UniqueItemFlag(new Flag(flagID), this.today, null);
				uif.setDbFlag('I');
			}
			
			// The transaction ID given to every scan of this run, chosen by conversion direction.
			long transID = -1;
			// if convertFrom == 1 --> Test or Final run of 'From Laundry to Customer'
			// else Test or Final run of 'From Customer to Laundry'
			if (convertFrom == 1) transID = 85;
			else transID = 86;
			
			// retrieve all items according to parameters
			ArrayList allUniqueItems = pdUniqueItem.getAllUniqueItemsForConversionItemsOwned(customerID,
					session.getCurrentBusinessUnit().getID(), 
					convertItems, convertFrom == 1 ? "N" : "Y",
					minProduct, maxProduct, allProducts, 
					minSize, maxSize, allSizes,
					minFinMeth, maxFinMeth, allFinMethods, 
					minWearerNr, maxWearerNr, allWearers, 
					minFunction, maxFunction, allWearerFunctions, !convertInactiveWearers);
			
			// number of converted items, written in the report footer
			int noOfConvertedUniqueItems = 0;
			
			// Sums history amounts, so it stays zero unless histories are created.
			double totalCustomerAmount = 0;
			
			// if personalized items are converted from laundry to customer --> create a history
			boolean createHistory = ((convertFrom == 1) && (convertItems == 1));
			
			// With null or no items, no item is touched, the footer reports 0 items and a final
			// run does not commit.
			if (allUniqueItems != null && allUniqueItems.size() > 0) {
				// -1 forces a wearer line before the first personalized item; after that a line is
				// printed whenever the wearer number changes, so grouping follows the order the
				// query returns.
				long lastWearer = -1;
				ArrayList<UniqueItemFlag> allFlags = null;
				UniqueItem ui = null;
				UniqueItemFixedInfo uifx = null;
				ResidualValueScheme rvs = null;
				// Reset so every stored date in this run uses the time the loop starts.
				today = new Date(System.currentTimeMillis());
				Date endDateFullRent = today;
				ProductListPerCustomer dummyPlpc = null;
				GenericPrice price = null;
				ArrayList prices = null;
				ArrayList normValueAndResValue = null;
				ArrayList resSchemeAndEndDate = null;
				Scan scan = null;
				OutOfCirculationHistory history = null;
				int normLifeTime = 0;
				double calculatedPercentage = 0;

				
				String percStr="";
				String priceStr="";
				String amtStr="";
				
				
				// set the number of units to the resultSet size
				proxyPL.setNoOfUnitsBar(allUniqueItems.size()+1);
				// The bar was sized to item count plus one: one unit per item and one for the
				// final step after commit or test message, so 10 items give 11 units.
				Iterator it = allUniqueItems.iterator();
				while (it.hasNext()) {
					
					// For personalized runs each item is cast to UniqueItemNonPool to reach its
					// wearer.
					ui = ((UniqueItem) it.next());
					idCode = ui.getPrimaryID();
					
					// if Personalized --> write Wearer names to log file, if the wearer hasn't changed no output
					if (convertItems == 1){
						// write wearer name in logfile
						if(lastWearer != ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber()){
							writeWearerLine(proxyPL, log, (UniqueItemNonPool) ui);
							lastWearer = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber();
						}
					}
						
					// attach a new Scan with the transaction ID
					scan = ui.makeScan(session.toUserSession(), transID);
					// set Customer to Owner or to Related Customer
					ui.setCustomerOwned(convertFrom == 1);
					// if from laundry to customer, determine related customer
					if (convertFrom == 1) {
						// Related customer by the customer's setting: 1 the customer itself, 2 its
						// debtor, 3 or any other value its master account.
						switch(customer.getCustomerRelated()) {
							case 1 :	ui.setRelatedCustomer(customer);
										break;
							case 2 : 	ui.setRelatedCustomer(customer.getDebtor());
										break;
							case 3 :	
							default :	ui.setRelatedCustomer(customer.getMasterAccount());
										break;
						}
					}
					else if(customerRelated == 1) 
						ui.setRelatedCustomer(null);
					// The fixed info is changed in place and saved through pdUniqueItem.store(ui)
					// below.
					uifx = ui.getUniqueItemFixedInfo();

					// determine endDateFullRent and residual value scheme
					resSchemeAndEndDate = scanService.getEndDateFullRent(customer.getID(), ui.getUniqueItemFixedInfo().getFirstIssueDate(), ui);
					// A result of any size other than two falls back to the maximum date and no
					// residual value scheme. A null first element also ends up as the maximum date below.
					if (resSchemeAndEndDate != null && resSchemeAndEndDate.size() == 2) {
						// Element 0 is the end date full rent and element 1 the residual value
						// scheme; the scheme feeds the residual value calculation for histories.
						endDateFullRent = (Date) resSchemeAndEndDate.get(0);
						rvs = (ResidualValueScheme) resSchemeAndEndDate.get(1);
					} else {
						// Any result other than two elements falls back to the maximum date with
						// no scheme, so no residual value is computed.
						endDateFullRent = ABSUtil.getABSMaxDate();
						rvs = null;
					}
					
					// set end date full rent. If converting to customer, set end date full rent to today
					if(convertFrom == 1) 
						uifx.setEndDateFullRent(today);
					else {
						// When converting back to laundry, a null end date becomes the maximum
						// date before it is stored.
						if(endDateFullRent == null) endDateFullRent = ABSUtil.getABSMaxDate();
						uifx.setEndDateFullRent(endDateFullRent);
					}
					
					// The fixed info gets a fresh ReasonCode by ID, while the scan below gets the
					// loaded reasonCode object.
					uifx.setReasonCode(new ReasonCode(reasonCodeID));
					// assign Flag to the affected items, if selected in the parameter
					// get all assigned Flags
					allFlags = ui.getAllUniqueItemFlags();
					if (uif != null)
						allFlags = addUniqueItemFlag(uif, allFlags);
					// assign Reason Code to Scan & item
					scan.setReasonCode(reasonCode);
					// delete route
					scan.setRoute(null);
					// Written back because addUniqueItemFlag may return a new list when the item
					// had none.
					ui.setAllUniqueItemFlags(allFlags);
					// execute SQL's
					pdUniqueItem.store(ui);
					// Item and scan are written in the current transaction and are committed or
					// rolled back together at the end of the run.
					pdScan.create(scan);

					// Histories are made only for personalized items going from laundry to
					// customer.
					if (createHistory) {
						normLifeTime = 0;
						calculatedPercentage = 0;
						if (rvs != null) {
							// The returned list holds the norm lifetime as an Integer at index 0
							// and the residual percentage as a Double at index 1; without a scheme
							// both stay 0.
							normValueAndResValue = rvs.determineResidualValue(
									today, ui.getUniqueItemFixedInfo()
											.getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getWashesTotal());
							normLifeTime = (Integer) normValueAndResValue.get(0);
							calculatedPercentage = (Double) normValueAndResValue.get(1);
						}
						else
							normValueAndResValue = null;
						
						// fetch the active price lists
						prices = pdPrices.getAllActivePriceLists(ui.getCustomer(), 3, today, true);

						// A throwaway product list entry carrying customer, product and size, used
						// only as the key for findPrice with the same price mode 3 as the price
						// list lookup.
						dummyPlpc = new ProductListPerCustomer();
						dummyPlpc.setCustomerID(ui.getCustomer().getID());
						dummyPlpc.setProduct(ui.getProduct());
						dummyPlpc.setSizeDefinition(ui.getSizeDefinition());

						// then find price
						price = pdPrices.findPrice(3, prices, dummyPlpc, today);
						// The item's customer is given the selected customer's currency before the
						// history is built.
						ui.getCustomer().setCurrency(customer.getCurrency());
						history = scanProcedures.makeOutOfCirculationHistory(
								session, ui, null, calculatedPercentage,
										calculatedPercentage, normLifeTime,
										price, ui.getSizeDefinition(), false,
										ui.getPoolItem() == 1, 0, null, null);
						// History status is 0 when the reason code charges the residual value,
						// otherwise 1.
						history.setCustomerOwned(false);
						history.setReasonCode(reasonCode);
						history.setStatus(reasonCode.isChargeResidualValue() ? 0 : 1);
						totalCustomerAmount += history.getAmount();
						pdOutOfCirculationHistory.create(history);
						// Width 6 can cut long values from the right: a formatted 1,234.56 becomes
						// 1,234.
						amtStr = formatAmount(history.getAmount(), 6, customer.getCurrency());
						// -999.0 is treated as no residual value and printed as zero.
						if  ( history.getResidualValue() != -999.0 )
							priceStr = formatPrice(history.getResidualValue(),6, customer.getCurrency());
						else
							priceStr = formatPrice(0,6, customer.getCurrency());
						// The percentage is truncated to a whole number, so 37.8 prints as 37 in
						// four positions; a negative value prints as blanks.
						percStr = formatNumber(new Double(history.getToBeChargePercentage()).longValue(), 4, false, false);
					} else {
						// Non-history lines get blank value columns; a null percentage makes
						// writeProductLine leave out the % sign.
						amtStr = formatString(" ", 6);
						priceStr = formatString(" ", 6);
						percStr = null;
					}

					writeProductLine(proxyPL, log, ui, percStr, priceStr, amtStr);
					proxyPL.incrementBar();
					noOfConvertedUniqueItems++;
				}
			}
			else {
				// if nothing is found no progress is visible, so a fake for 100% is needed
				proxyPL.setNoOfUnitsBar(1);
			}
			
			// Formatted even without histories, but the footer prints it only when histories were
			// created.
			hlp = formatAmount(totalCustomerAmount, 6, customer.getCurrency());
			
			// write report footer line
			writeReportFooter(proxyPL, log, convertItems, 
					customer.getCurrency().getCode(), 
					noOfConvertedUniqueItems, hlp, 
					createHistory);

			// commit all changes made if final run
			if (action == 1) // if Test Run show message and close file
			{
				// A test run shows this as an error message and never calls commit.
				msg = res.getString("msgTestRun");
				showMessage(proxyPL, log, msg, true);
			}
			else {
				// A final run with no converted item skips the commit.
				if (noOfConvertedUniqueItems > 0)
					Transaction.commit();
			}
			// Uses up the extra bar unit reserved for this final step.
			proxyPL.incrementBar();
		} catch (ProcessCancelledException pce){
			// Cancellation writes only to the log (null listener) and rolls back every change of
			// the run.
			msg = res.getString("msgProcessCancelled");
			showMessage(null, log, msg);
			Transaction.rollback();
			return;
		} catch (Exception ex) {
			// write log
			if (idCode != null)
				hlp = res.getString("colIDCode") + ":" + " " + idCode + " ";
			else hlp = ""; 
			// idCode keeps the last item's ID after the loop, so an error during the footer or
			// commit also names the last processed item.
			proxyPL.setErrorMessage(hlp + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("titleConvertItemsOwnedProperty"));
			Transaction.rollback();
			return;
		} finally {
			// Runs on every exit, including the early returns, so the log is closed and the GUI
			// process always ends.
			try {
				if (log != null)
					log.close();
			}
			catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);
		}
	}

	/**
	 * A null or empty list is replaced by a new list holding only the flag; otherwise the flag is
	 * appended unless an equal one is present. The caller must store the returned list.
	 */
	private ArrayList<UniqueItemFlag> addUniqueItemFlag(UniqueItemFlag uif, ArrayList<UniqueItemFlag> allFlags) {
		if (allFlags == null || allFlags.size() <= 0) {
			allFlags = new ArrayList<UniqueItemFlag>();
			allFlags.add(uif);
		}
		else {
			if (!flagAlreadyAssigned(uif, allFlags))
				allFlags.add(uif);
		}
		return allFlags;
	}
	
	/**
	 * Compares with UniqueItemFlag.equals while iterating over a copy of the list.
	 */
	private boolean flagAlreadyAssigned(UniqueItemFlag uif, ArrayList<UniqueItemFlag> allFlags) {
		List<UniqueItemFlag> allFlagsCopy = new ArrayList<UniqueItemFlag>(allFlags);
		for (UniqueItemFlag uniqueItemFlag : allFlagsCopy) {
			if (uif.equals(uniqueItemFlag)) 
				return true;
		}
		return false;
	}

	/**
	 * A negative number becomes an empty string padded to strLen; a longer one is cut: 12345 with
	 * strLen 4 gives 1234, or 2345 when truncLeft is true.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
		String hlp = "" + nr;
		if ( nr < 0 ) 
			hlp="";
		hlp = hlp.trim();
		if (hlp.length() > strLen) { // truncate the string if it is longer than strLen
			if (truncLeft)
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			else 
				hlp = hlp.substring(0, strLen);
		}
		if (leadZero)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		return hlp;
	}
		
	/**
	 * Uses the price formatter, so the currency decimals apply.
	 */
	private String formatPrice(double price, int noOfChars, Currency c) {
		return formatAmount(price, noOfChars, false, c, true);
	}
	
	/**
	 * Uses the amount formatter, so the invoice amount decimals apply.
	 */
	private String formatAmount(double amount, int noOfChars, Currency c) {
		return formatAmount(amount, noOfChars, false, c, false);
	}
	
	/**
	 * The currency is used only when the formatter is still null; convertItems already configures
	 * both, so here c mostly just picks the decimals of a new formatter.
	 */
	private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces, 
			Currency c, boolean isPrice) {
		
		String hlp = "";
		if (isPrice) {
			if (numberFormatPrice == null) {
				numberFormatPrice = NumberFormat.getInstance();
				if(c != null){
					numberFormatPrice.setMinimumFractionDigits(c.getDecimals());
					numberFormatPrice.setMaximumFractionDigits(c.getDecimals());
				}
				else {
					numberFormatPrice.setMinimumFractionDigits(0);
					numberFormatPrice.setMaximumFractionDigits(0);
				}
			}
		} else {
			if (numberFormatAmount == null) {
				numberFormatAmount = NumberFormat.getInstance();
				if(c != null){
					numberFormatAmount.setMinimumFractionDigits(c.getInvoiceAmountDecimals());
					numberFormatAmount.setMaximumFractionDigits(c.getInvoiceAmountDecimals());
				}
				else {
					numberFormatAmount.setMinimumFractionDigits(0);
					numberFormatAmount.setMaximumFractionDigits(0);
				}
			}
		}
		// With ifZeroReturnSpaces a zero becomes an empty string that the padding below turns into
		// blanks.
		if (amount == 0 && ifZeroReturnSpaces)
			hlp = "";
		else if (isPrice)
			hlp = numberFormatPrice.format(amount);
		else 
			hlp = numberFormatAmount.format(amount); 

		
		// A shorter result is trimmed and padded to noOfChars; a longer one is cut to its first
		// noOfChars characters.
		if (hlp.trim().length() < noOfChars)
			hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
		if (hlp.length() > noOfChars) { // cut some characters forward if it is longer than max ...
			hlp = hlp.substring(0, noOfChars);
		}
		return hlp;
	}
	
	/**
	 * Wearer line: number in 12, name in 39, active and inactive dates in 10 positions each,
	 * separated by two spaces.
	 */
	private void writeWearerLine(ProxyCallbackProgressListener proxyPL, MyLogFile log, UniqueItemNonPool uinp) {
		String hlp = "";
		long wearerNr = 0;
		String wearerName="";
		Date dateActive = null;
		Date dateInActive = null;

		wearerNr = uinp.getWearerEmployment().getWearer().getWearerNumber();
		wearerName = uinp.getWearerEmployment().getWearer().getFullName();
		dateActive = uinp.getWearerEmployment().getWearer().getDateActive();
		dateInActive = uinp.getWearerEmployment().getWearer().getDateInactive();

		hlp =
			formatString("" + wearerNr, 12) + " " + " " +
			formatString(wearerName, 39) + " " + " " + 
			formatDate(dateActive) + " " + " " +
			formatDate(dateInActive);
		
		showMessage(proxyPL, log, hlp);
	}
	
	/**
	 * Personalized items start with 7 blanks to indent them under their wearer line; any object
	 * that is not a UniqueItemNonPool is cast to UniqueItemPool.
	 */
	private void writeProductLine(ProxyCallbackProgressListener proxyPL, MyLogFile log, 
			PersistentObject po, String residValuePercStr, String residValuePriceStr, 
			String residValueAmountStr) {
		String hlp = "";
		String productCode="";
		String sizeCode="";
		String finMethCode="";
		String idCode="";

		if(po instanceof UniqueItemNonPool) {
			hlp = formatString("", 7);
			productCode = ((UniqueItemNonPool) po).getProduct().getCode();
			sizeCode = ((UniqueItemNonPool) po).getSizeDefinition().getCode();
			if (((UniqueItemNonPool) po).getFinishingMethod() != null)
				finMethCode = ((UniqueItemNonPool) po).getFinishingMethod().getCode();
			idCode = ((UniqueItemNonPool) po).getPrimaryID();
		}
		else {
			productCode = ((UniqueItemPool) po).getProduct().getCode();
			sizeCode = ((UniqueItemPool) po).getSizeDefinition().getCode();
			if (((UniqueItemPool) po).getFinishingMethod() != null)
				finMethCode = ((UniqueItemPool) po).getFinishingMethod().getCode();
			idCode = ((UniqueItemPool) po).getPrimaryID();
		}
		
		hlp = hlp +
			formatString(productCode, 12) + " " + " " +
			formatString(sizeCode, 12) + " " + " " + 
			formatString(finMethCode, 6) + " " + " " +
			formatString(idCode, 24) + " ";
		// Percentage right-aligned in 4 positions followed by " %", or blanks of the same width
		// when no percentage is given.
		hlp = hlp +
			(residValuePercStr != null 
					? formatString(residValuePercStr, false, 4) + " " + "%"
							: formatString(" ", false, 4) + " " + " ") + " " + " ";
		hlp = hlp + formatString(residValuePriceStr, false, 7) + " ";
		hlp = hlp + formatString(residValueAmountStr, false, 7);
		
		showMessage(proxyPL, log, hlp);
	}
	
	/**
	 * First line draws a separator above the total only when histories exist; second line puts the
	 * item count in 60 positions and the currency code with the total right-aligned in 24.
	 */
	private void writeReportFooter(ProxyCallbackProgressListener proxyPL, MyLogFile log, int convertItems, 
			String currencyCode, int numberOfItems, String totalAmountFormatted, boolean createHistory) {
		String hlp = "";
		hlp = (convertItems == 1 ? formatString(" ", 7) : "") +
			(createHistory ? formatString(" ", 75) + "+ -------" : formatString(" ", 84)); 
		showMessage(proxyPL, log, hlp);
		hlp = res.getString("msgTotalItemsFound") + " " + numberOfItems;
		hlp = formatString(hlp, 60) +
		(convertItems == 1 ? formatString(" ", 7) : "") +
		(createHistory ? formatString(currencyCode + " " + totalAmountFormatted, false,24) : formatString(" ", 24));
		showMessage(proxyPL, log, hlp);
	}
	
	/**
	 * Personalized runs get an extra wearer header; the product header is indented by 7 in that
	 * case, and a line of 91 dashes closes the header.
	 */
	private void writeColumnHeaders(ProxyCallbackProgressListener proxyPL, MyLogFile log, int convertItems) {
		String hlp = "";
		if (convertItems == 1) {
			hlp = formatString(res.getString("colWearer"), 12) + " " + " " +
					formatString(res.getString("colWearerName"), 39) + " " + " " +
					formatString(res.getString("colDateActiveInactive"), 36);
			showMessage(proxyPL, log, hlp);
		}
		hlp = (convertItems == 1 ? formatString(" ", 7) : "") +
			formatString(res.getString("colProduct"), 12) + " " + " " + 
			formatString(res.getString("colSize"), 12) + " " + " " +
			formatString(res.getString("colFin1"), 6) + " " + " " +
			formatString(res.getString("colIDCode"), 24) + " " +
			formatString(res.getString("colResidValue"), 23);
		showMessage(proxyPL, log, hlp);
		hlp = (convertItems == 1 ? formatString(" ", 7) : "") +
			formatString(" ", 28) + 
			formatString(res.getString("colFin2"), 6) +
			formatString(" ", 27) + 
			formatString(res.getString("colResidPerc"), 7) + " " +
			formatString(res.getString("colResidPrice"), 7) + " " +
			formatString(res.getString("colResidAmt"), 7);
		showMessage(proxyPL, log, hlp);
		hlp = ABSUtil.rightPad("", 91, '-');
		showMessage(proxyPL, log, hlp);
	}

	
	/**
	 * Null dates and the maximum date both print as 10 blanks, so an open-ended wearer shows no
	 * inactive date.
	 */
	private String formatDate(Date date) {
		if (date == null)
			return formatString(" ", 10);
		if(ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), date)!=0) {
			if (dateFormat == null) 
				dateFormat = new SimpleDateFormat(dateFormatStr);
			return dateFormat.format(date);
		} else
			return formatString(" ", 10);
	}
	
	private String formatString(String hlp, int positions) {
		return formatString(hlp, true, positions);
	}
	
	private String formatString(String hlp, boolean leftAlign, int positions) {
		return formatString(hlp, leftAlign, positions, false);
	}
	
	/**
	 * Trims the input, a null becoming empty, then cuts it to positions and pads it: ABCDEFG in 5
	 * positions gives ABCDE, or CDEFG when trimRight is true.
	 */
	private String formatString(String hlp, boolean leftAlign, int positions, boolean trimRight) {
		String hlpStr ="";
		if (hlp!=null)
			hlpStr = hlp.trim();
		if (hlpStr.length() > positions) {
			if (trimRight)		
				hlpStr = hlpStr.substring( hlpStr.length() - positions, hlpStr.length());
			else 
				hlpStr = hlpStr.substring(0, positions); // cut characters from right side if longer than position
		}
		if (leftAlign)
			hlpStr = ABSUtil.rightPad(hlpStr, positions, ' ');
		else 
			hlpStr = ABSUtil.LeftPad(hlpStr, positions, ' ');
		return hlpStr;
	}
	
	/**
	 * Creates the log folder if it is not a directory, then opens the file in overwrite mode with
	 * UTF-8.
	 */
	private static class MyLogFile {

		OutputStreamWriter log;

		public MyLogFile(String fileName) throws Exception {
			String path2 = "";
			File dir2;
			path2 = ABSFolders.getInstance().getLogFolder();
			dir2 = new File(path2);
			if (!dir2.isDirectory()) {
				dir2.mkdir();
			}
			path2 = dir2.getPath();
	        log = new OutputStreamWriter(new FileOutputStream(path2
					+ File.separatorChar + fileName + ".log", false), StandardCharsets.UTF_8);
			log.flush();
		}

		/**
		 * Flushes after every line so the log is complete up to the point where a run stops.
		 */
		public void write(String s) throws IOException {
			log.write(s);
			log.write(NEWLINE);
			log.flush();
		}

		public void close() throws IOException {
			log.close();
		}

		public OutputStreamWriter getLogFile() {
			return log;
		}
	
	}
	
}
