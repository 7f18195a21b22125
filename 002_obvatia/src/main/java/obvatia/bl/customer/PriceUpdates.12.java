package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each run its own instance, because every run keeps its filters, counters
 * and collected lists in instance fields.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject
{
	ABSResourceBundle res;
	
	private ScheduledProcessLogFile logProcessing = null;
	
	ProxyCallbackProgressListener proxyPL;
	long businessUnitID;
	boolean updateChainPriceList;
	boolean updateMoreCustomerPriceListType;
	int priceUpdateListType;
	boolean allPriceIndexCodes;
	String fromPriceIndexCode;
	String toPriceIndexCode;
	String priceIndexCode;
	boolean allPriceList;
	boolean allMarketSegments;
	boolean allCustomers;
	long minCustomerNumber;
	long maxCustomerNumber;
	boolean allChains;
	String fromChainCode;
	String toChainCode;
	boolean allProductGroups;
	boolean allProducts;
	boolean allSizes;
	boolean allFinishingMethods;
	boolean allWeighingCategories;
	boolean allRepairTypes;
	boolean allChanges;
	boolean allSpecialCharges;
	boolean allWearerFunction;
	long fromChanges;
	long toChanges;
	long fromFrequency;
	long toFrequency;
	boolean applyPercentage;
	double percentage;
	boolean applyCurrency;
	long currencyID;
	Date startDate;
	Date undoPriceUpdateDate;
	Date undoPriceUpdateDateMinusOne;
	boolean skipProduct;
	boolean includeInactive;
	boolean canCommit;
	
	int priceType = 0;
	int totalRecords = 0;
	int totalRecordsUpdated = 0;
	int totalRecordsGPLUpdated = 0;
	int totalRecordsCSPLUpdated = 0;
	int totalGPLUpdated = 0;
	int totalPLCUpdated = 0;
	
	String msg = null;
	String msgProductTitle = null;
	String msgPriceTypeCode = null;
	
	Session session = AppServer.getCurrentSession();
	
	IPDCurrency pdCurrency;
	IPricesPDHelper pdPrices;
	IPDCustomer pdCustomer;
	IPDGeneralPriceList pdGeneralPriceList;
	IPDPriceListPerCustomer pdPriceListPerCustomer;
	
	Currency currency = null;
	int currencyDecimals = 0;
	
	ArrayList gplList = new ArrayList();
	ArrayList customerList = new ArrayList();
	
	private boolean hasEasyCare;
	private boolean hasCustomerInsurancePriceProduct;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf2 = new ThreadLocal<SimpleDateFormat>() {
		@Override protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm");
		}
	};
	private static final ThreadLocal<SimpleDateFormat> sdf3 = new ThreadLocal<SimpleDateFormat>() {
		@Override protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy");
		}
	};
	
	/**
	 * Runs one price update over the given price list types, writing a log of every step. When
	 * canCommit is false the log marks it as a test run and the closing totals report 0 of N as
	 * committed.
	 */
	public void updatePricePerChain(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID,
			long businessUnitID, boolean updateChainPriceList,
			boolean allChains, String fromChainCode, String toChainCode,
			long currencyID,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber,
			ArrayList<GeneralPriceList> priceUpdateListTypes, ArrayList<GeneralPriceList> availablePriceTypes,
			boolean allPriceIndexCodes, String priceIndexCode, boolean applyPercentage,
			double percentage, Date startDate, String newPriceIndexCode,
			Date newLockDate, Date undoPriceUpdateDate, boolean skipProduct,
			boolean includeInactive, boolean canCommit)
			throws Exception {
		
		this.proxyPL = proxyPL;
		this.businessUnitID = businessUnitID;
		this.updateChainPriceList = updateChainPriceList;
		this.allChains = allChains;
		this.fromChainCode = fromChainCode;
		this.toChainCode = toChainCode;
		// A currency filter applies only for a positive currencyID; 0 or a negative value means
		// all currencies.
		this.applyCurrency = currencyID > 0;
		this.currencyID = currencyID;
		this.allPriceIndexCodes = allPriceIndexCodes;
		this.priceIndexCode = priceIndexCode;
		this.allCustomers = allCustomers;
		this.minCustomerNumber = minCustomerNumber;
		this.maxCustomerNumber = maxCustomerNumber;
		this.applyPercentage = applyPercentage;
		this.percentage = percentage;
		this.startDate = startDate;
		this.undoPriceUpdateDate = undoPriceUpdateDate;
		this.undoPriceUpdateDateMinusOne = ABSUtil.getDatePlusDays(undoPriceUpdateDate, -1);
		this.skipProduct = skipProduct;
		this.includeInactive = includeInactive;
		this.canCommit = canCommit;
		updateMoreCustomerPriceListType = true;
				
		String name = "";
		String logname = "";
		String priceUpdateMode;
		String priceUpdateModeName;
		if (priceUpdateListTypes == null || priceUpdateListTypes.size()==0){ 
			name = "All";			
		}else{

			StringBuilder nameBuilder = new StringBuilder();
			for (GeneralPriceList gpl : priceUpdateListTypes){
				if (nameBuilder.length() == 0)
					nameBuilder.append(gpl.getCode());
				else
					nameBuilder.append(", ").append(gpl.getCode());
			}
			name = nameBuilder.toString();
		}
		
		if (canCommit){
			priceUpdateMode = res.getString("Definitive_Run");
			priceUpdateModeName = "Definitive";
		}else{
			priceUpdateMode = res.getString("Test_Run");
			priceUpdateModeName = "TestRun";			
		}
		// logname is still empty here, so the log name comes only from the fixed prefix, the mode
		// name and the job ID.
		logProcessing = createLogFile("Priceupdate", logname, priceUpdateModeName, absLogProcessJobID, settingLogDestination);
		
		currency = null;
		currencyDecimals = 0;
				
		try {
			this.msg = res.getString("Price_update_done_at") + "    " + ":" + " " + sdf2.get().format(Calendar.getInstance().getTime());
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("Price_update_mode") + "    " + ":" + " " + priceUpdateMode;
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("Price_update_for") + "    " + ":" + " " + name;
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			this.msg = res.getString("Price_update") + "    " + ":" + " " +
			(updateChainPriceList ? res.getString("Chain_Code") + " " + (allChains ? res.getString("All") : (fromChainCode + " " + res.getString("to") + " " + toChainCode)) : res.getString("Customer_Related"));
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			this.msg = res.getString("Only_for_priceindexcode") + "    " + ":" + " " +  (allPriceIndexCodes ? res.getString("All") : priceIndexCode);
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			this.msg = res.getString("Price_update_currency") + "    " + ":" + " " + (applyCurrency ? pdCurrency.getCurrencyCode(currencyID) : res.getString("All"));
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			addNewLineToLog(logProcessing);

			if (applyPercentage){
				this.msg = res.getString("Price_update_percentage") + "    " + ":" + " " +
				percentage + res.getString("KEY2");
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			if (startDate != null) {
				java.util.Date sd = new java.util.Date(startDate.getTime());
				this.msg = res.getString("Price_update_start") + "    " + ":" + " " + sdf3.get().format(sd);
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			this.msg = res.getString("New_Priceindexcode") + "    " + ":" + " " +
			(newPriceIndexCode == null ? "" : newPriceIndexCode);
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("New_prices_Lockdate") + "    " + ":" + " " +
			(newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
			showMessage(proxyPL, logProcessing, this.msg, false);

			if (undoPriceUpdateDate != null) {
				this.msg = res.getString("Undo_price_update") + "    " + ":" + " " +
				sdf3.get().format(new java.util.Date(undoPriceUpdateDate.getTime()));
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			if (includeInactive) {
				this.msg = res.getString("Include_Inactive");
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			addNewLineToLog(logProcessing);
			totalRecords = 0;
			totalRecordsUpdated = 0;
			totalGPLUpdated = 0;
			addNewLineToLog(logProcessing);

			// Filters this method does not take are forced to "all" so the shared update routines
			// run unrestricted on them.
			allProductGroups = true;
			allProducts = true;
			allSizes = true;
			allFinishingMethods = true;
			allWeighingCategories = true;
			allRepairTypes = true;
			allChanges = true;
			// The bounds -1..999 for changes and 1..53 for frequency are wide enough to act as
			// "any value".
			fromChanges = -1;
			toChanges = 999;
			allSpecialCharges = true;
			allPriceList = true;
			allMarketSegments = true;
			allWearerFunction = true;
			fromFrequency = 1;
			toFrequency = 53;

			int totalCSPLUpdated = 0;

			// When allPriceIndexCodes is false, priceIndexCode must not be null, because equals is
			// called on it. A single code becomes both ends of the from/to range.
			if (!allPriceIndexCodes && !priceIndexCode.equals("")) {
				fromPriceIndexCode = priceIndexCode;
				toPriceIndexCode = priceIndexCode;
			}
			// Only a null list falls back to all available types. An empty list stays empty, so
			// nothing is updated even though the header says "All".
			if(priceUpdateListTypes == null && availablePriceTypes != null){
				priceUpdateListTypes = availablePriceTypes;
			}

			ArrayList priceTypes = new ArrayList();
			if (priceUpdateListTypes != null) {
				// The progress bar has one unit per price list type and advances before that type
				// is processed.
				proxyPL.setNoOfUnitsBar(priceUpdateListTypes.size());				
				Iterator<GeneralPriceList> itr = priceUpdateListTypes.iterator();
				while (itr.hasNext()){
					proxyPL.incrementBar();
					
					GeneralPriceList gpl = (GeneralPriceList)itr.next();
					priceUpdateListType = gpl.getPriceType();
					// group the price list types into price types
					switch (priceUpdateListType) {
					case 1:
					case 13:
					case 15:
					case 24:
						priceType = 1;
						break;
					case 2:
					case 3:
					case 4:
					case 11:
					case 12:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
						priceType = 2;
						break;
					case 5:
					case 6:
						priceType = 5;
						break;
					case 7:
						priceType = 4;
						break;
					case 8:
						priceType = 3;
						break;
					case 9:
						priceType = 6;
						break;
					case 10:
						priceType = 7;
						break;
					case 18:
					case 19:
					case 26:
					case 27:
						priceType = 9;
						break;
					case 20:
						priceType = 10;
						break;
					case 25:
						priceType = 11;
						break;
					}
					// updateMoreCustomerPriceListType is always true in this method, so every
					// distinct price type is collected once. contains works because the int is
					// autoboxed to Integer.
					if (updateMoreCustomerPriceListType && !priceTypes.contains(priceType)) {
						priceTypes.add(priceType);
					}

					addNewLineToLog(logProcessing);
					msgPriceTypeCode = gpl.getCode();
					// These types share the product, description and size column layout. Types 7
					// and 8 pad the finishing method column with blanks instead.
					if (priceUpdateListType == 1 || priceUpdateListType == 2
							|| priceUpdateListType == 7
							|| priceUpdateListType == 8
							|| priceUpdateListType == 13
							|| priceUpdateListType == 14
							|| priceUpdateListType == 17
							|| priceUpdateListType == 15
							|| priceUpdateListType == 16
							|| priceUpdateListType == 18
							|| priceUpdateListType == 26
							|| priceUpdateListType == 27
							|| priceUpdateListType == 19
							|| priceUpdateListType == 22
							|| priceUpdateListType == 23
							|| priceUpdateListType == 24) {
						this.msg = res.getString("Product_Code") +"    ";
						// Debug mode shifts the padding so the header columns stay aligned with
						// the detail lines.
						if (ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						this.msg += res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    ";
						if (priceUpdateListType != 7 && priceUpdateListType != 8) {
							this.msg += res.getString("Finishing_Method_Code") + "    ";
							if (!ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						} else {
							this.msg += "    " + "    " + "    ";
						}

						this.msg +=
							res.getString("Old_Price") + "    " +
							res.getString("New_Price");
					} else if (priceUpdateListType == 3) {
						this.msg = res.getString("Product_Code") + "    " +
						res.getString("Product_Description") + "    " + "    " +
						res.getString("Size_Code") + "    " +
						res.getString("Finishing_Method_Code") + "    " +
						res.getString("Changes_Per_Week") + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 4) {
						this.msg = res.getString("Product_Code") + "    " +
						res.getString("Product_Description") + "    " + "    " +
						res.getString("Size_Code") + "    " +
						res.getString("Finishing_Method_Code") + "    " +
						res.getString("Frequency") + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 10) {
						this.msg = res.getString("Emblem_Code") + "    " +
						"    " + "    " + "    " + "    ";
						if (ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						this.msg += res.getString("Size_Code") + "    " +
						"    " + "    " + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 5 ||
							priceUpdateListType == 6) {
						this.msg = res.getString("Weighing_Category") + "    " +
						"    " + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 9) {
						this.msg = res.getString("Repair_Type_Code") + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price") + "    " +
						"    " +
						res.getString("Old_Price_Per_Minute") + " " +
						res.getString("New_Price_Per_Minute");
					} else if (priceUpdateListType == 11) {
						// Wearer headers are padded to fixed widths (9, 35, 11) so they line up
						// with the padded detail rows.
						this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') +
						ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') +
						ABSUtil.rightPad(res.getString("Employment"), 11, ' ') +
						res.getString("Old_Price") + "    " +
						"    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 12) {
						this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') +
						ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') +
						ABSUtil.rightPad(res.getString("Product"),13, ' ') +
						ABSUtil.rightPad("", 31, ' ') +
						ABSUtil.rightPad(res.getString("Size1"), 13, ' ') +
						ABSUtil.rightPad(res.getString("Finishing_Method"), 17, ' ') +
						res.getString("Old_Price") + "    " +
						"    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 20) {
						this.msg = res.getString("SpecialCharges") + "    " + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 25) {
						this.msg = res.getString("WearerFunctionSpecial") + "    " + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					}
					// The header is kept so the update routines can print it above each type's
					// detail lines.
					msgProductTitle = this.msg;

					// General price lists per chain are updated only in chain mode. Customer price
					// lists are handled below in both modes.
					if (updateChainPriceList) {
						updatePricesGPL();
					}
					
					// Type 15 never updates customer price lists. Type 19 updates them only when
					// hasCustomerInsurancePriceProduct is set.
					if (!(priceUpdateListType == 19 && !hasCustomerInsurancePriceProduct
							|| priceUpdateListType == 15)){ 
						updatePricesPLPC();
					}
				} // while (itr.hasNext() ...)
			}

			// Index code and lock date changes run only when at least one of them is given and the
			// loops above collected some price lists or customers.
			if ((gplList.size() > 0 || customerList.size() > 0) && (newPriceIndexCode != null || newLockDate != null)) {
				int noOfPriceLists = gplList.size();
				for (int i = 0; i < noOfPriceLists; i++) {
					GeneralPriceList gpl = (GeneralPriceList)gplList.get(i);
					 pdGeneralPriceList.updatePerChain(gpl.getID(), newPriceIndexCode, newLockDate);
					this.msg = res.getString("General_Price_List") + "    " + ":" + " " + gpl.getCode() + " " +
					gpl.getDescription() + " " +
					res.getString("oldPriceIndexCode") + "=" + (gpl.getPriceIndexCode() == null ? "" : gpl.getPriceIndexCode()) + ", " +
					res.getString("oldPriceLockedDate") + "=" + (gpl.getPriceUpdateLockDate() == null ? "" : gpl.getPriceUpdateLockDate()) + ", " +
					res.getString("New_Priceindexcode") + "=" + (newPriceIndexCode == null ? "" : newPriceIndexCode) + ", " +
					res.getString("New_prices_Lockdate")+ "=" + (newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
					totalGPLUpdated++;
					showMessage(proxyPL, logProcessing, this.msg, false);
				}

				// Customers are reduced to a "*"-joined key so the HashSet drops duplicates. Null
				// loading programs and lost dates become a single space, because StringTokenizer
				// skips empty tokens and would shift every later field.
				HashSet priceListPerCustomerToUpdate_HS = new HashSet();
				int noOfCustomerLists = customerList.size();
				for (int i = 0; i < noOfCustomerLists; i++) {
					Customer customer = (Customer)customerList.get(i);
					// With a percentage update, a customer is kept only if it has no lost date or
					// compareSQLDates(startDate, lostDate) is positive. Without a percentage,
					// every customer is kept.
					if (!applyPercentage || (applyPercentage && ((customer.getLostDate() == null) || (ABSUtil.compareSQLDates(startDate, customer.getLostDate()) > 0)))) {
						priceListPerCustomerToUpdate_HS.add("" + customer.getNumber() + "*" + customer.getTransferId() + "*" +
								customer.getAssociationType() + "*" + (customer.getLoadingProgram() == null ? " " : customer.getLoadingProgram()) + "*" +
								(customer.getLostDate() == null ? " " : customer.getLostDate()) + "*" + customer.getSicCodeId()+"*");
					}
				}
				// From here on customerList holds the key strings, not Customer objects, and its
				// order follows the HashSet.
				customerList.clear();
				customerList.addAll(priceListPerCustomerToUpdate_HS);

				int noOfPriceListPerCustomerToUpdate 	= customerList.size();
				long priceListPerCutomer_id				= -1;
				for (int i = 0; i < noOfPriceListPerCustomerToUpdate; i++) {
					long lCustNumber = -1;
					String oldPriceIndexCode = null;
					Date oldPriceLockedDate = null;
					StringTokenizer st = new StringTokenizer((String)customerList.get(i), "*");
					this.msg = res.getString("PriceListPerCustomer") + "    " + ":" + " ";
					// j counts tokens, so each case reads the field at that position of the key
					// built above.
					for (byte j = 0; st.hasMoreTokens();) {
						switch (j++) {
						case 0:		String sCustNumber = st.nextToken();
									lCustNumber = Long.parseLong(sCustNumber);this.msg += sCustNumber + " ";	break;
						case 1: 	priceListPerCutomer_id 	= Long.parseLong(st.nextToken());																									break;
						// The price list type code is looked up with hasEasyCare and the session
						// locale, so the label follows the user's language.
						case 2:		this.msg += res.getString("PriceType") + " " + getPriceListTypeCode(Integer.parseInt(st.nextToken()), hasEasyCare, session.getLocale()) + " " + res.getString("oldPriceIndexCode") + "=";		break;
						case 3: 	oldPriceIndexCode = st.nextToken();this.msg += oldPriceIndexCode + ", ";	break;
						case 4:		String sOldPriceLockedDate = st.nextToken(); oldPriceLockedDate = new Date(sdf3.get().parse(st.nextToken()).getTime());
									this.msg += res.getString("oldPriceLockedDate") + "=" + sOldPriceLockedDate;									break;
						case 5:		long lastUsed = Long.parseLong(st.nextToken());
						if (lastUsed <= 0) {
							totalCSPLUpdated++;
						}
						break;
						}
					}
					this.msg += ", " + res.getString("New_Priceindexcode") + "=" + (newPriceIndexCode == null ? "" : newPriceIndexCode);
					this.msg += ", " + res.getString("New_prices_Lockdate") + "=" + (newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
					showMessage(proxyPL, logProcessing, this.msg, false);
					pdPriceListPerCustomer.updatePriceListPerCustomer(priceListPerCutomer_id, newPriceIndexCode, newLockDate);					
					// The customer is reloaded by number because only the key string is left, and
					// the history entry needs its chain.
					Customer customer = pdCustomer.getCustomerInfoByNumber(lCustNumber);
					createPriceUpdateHistory(logProcessing, customer.getChain(), customer, null, null, null, null, 
							null, null, 0.0, 0.0, percentage, 1, 
							ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
							oldPriceIndexCode, newPriceIndexCode, oldPriceLockedDate, newLockDate, null);  
					
					totalPLCUpdated++;
				}
				// The commit is reached only through this block, after every general and customer
				// price list has been changed.
				Transaction.commit();
			}
			addNewLineToLog(logProcessing);
			// The overall total is the sum of general price list prices and customer specific
			// prices.
			totalRecordsUpdated = totalRecordsCSPLUpdated + totalRecordsGPLUpdated;			
			
			String msg2 = (canCommit ? "" : res.getString("_Test_Run_"));
			this.msg = res.getString("Total_products1") + " " + (canCommit? totalRecordsUpdated : 0 ) + " " +
			res.getString("from2") + " " + totalRecordsUpdated + " " + msg2 +
			" : " + totalRecordsGPLUpdated + " " + res.getString("generalpricelistprices") + " + " + totalRecordsCSPLUpdated + " " +
			res.getString("customerspecificprices");

			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("TotalGPLUpdated") + " " + (canCommit ? totalGPLUpdated : 0) + " " + res.getString("from2") + " " +
			totalGPLUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("TotalCSPLUpdated") + " " + (canCommit ? totalCSPLUpdated : 0) + " " + res.getString("from2") + " " +
			totalCSPLUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);
			this.msg = res.getString("TotalPLCUpdated") + " " + (canCommit ? totalPLCUpdated : 0) + " " + res.getString("from2") + " " +
			totalPLCUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			// These references are cleared only on normal completion. On cancellation the listener
			// gets the message, and other exceptions go to the server handler.
			proxyPL = null;
			currency = null;
			pdPrices = null;
						
		}catch (ProcessCancelledException pce) {
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(pce.getMessage());
			} 			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
			
		} finally {
			// The log is closed on every path, including cancellation and errors.
			closeLog(logProcessing);
			logProcessing = null;
		}
	}
}
