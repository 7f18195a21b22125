/*
 * Computes a weekly internal value percentage for each unique and non-unique item of one plant and
 * writes the run as a fixed-width text log. Call initialize first: it loads the message bundle,
 * the three item statuses and the plant settings that runProcess relies on. runProcess clears this
 * week's history, opens the log, and passes this object, together with the writer and the active
 * cost price lists, to the data-access item calls. The public per-item methods take that same
 * writer and price lists, count processed and failed items in fields, and cache the last unique
 * item's cost price detail. runProcess then commits, purges old history and writes the totals.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDCostPriceListPerPlant;
import obvatia.dal.scan.IPDInternalValueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection a fresh instance, so the date fields, counters and
 * last-item cache below belong to a single run.
 */
@Service
@Scope("prototype")
public class InternalValueCalculationProcess implements MethodObject {

	/**
	 * Stays null until initialize runs; every message lookup in the run depends on it.
	 */
	private ABSResourceBundle res = null;
	
	protected static final String NEWLINE = "\r\n";
	protected static final char SPACE = ' ';
	protected static final String LOG_DIRECTORY = "processes";
	protected static final String PROCESSING_FILE_NAME = "InternalValueCalculation";
	/**
	 * Static, so it is shared by all instances; createLogFile compares against it so that two runs
	 * started in the same minute in this JVM still get different file names.
	 */
	private static String lastLogMask = "";
	/**
	 * Minute resolution only (year, month, day, underscore, hour, 'h', minute), which is why
	 * createLogFile needs lastLogMask to avoid name clashes.
	 */
	protected static final String sdfMask = "yyyyMMdd'_'HH'h'mm";
	/**
	 * Matched as a substring of the create failure's original message; a match makes
	 * processUniqueItem ignore that failure.
	 */
	protected static final String DUP_VAL_ON_INDEX_ORA = "0001";	
	
	protected Logger logger = Logger.getLogger(this.getClass());
	
	private PlantProcess plantProcess;
	
	private IPDCustomer pdCustomer;
	private IPDCostPriceListPerPlant pdCostPriceListPerPlant;
	private IPDInternalValueHistory pdInternalValueHistory;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDResidualValueScheme pdResidualValueScheme;
	private IPDStatus pdStatus;
	private IPDUniqueItem pdUniqueItem;

	/**
	 * Fixed when the instance is built: every week count and every history row uses this date,
	 * even if the run crosses midnight.
	 */
	private Date today = new Date(System.currentTimeMillis());
	private int todayYear = ABSUtil.getYearNumberOfWeek(today); 
	private int todayWeek = ABSUtil.getWeekNumber(today);
	/**
	 * Created with IDs only in initialize; runProcess loads their details before any item is
	 * processed.
	 */
	private Status statusInCirc = null;
	private Status statusAssigned = null;
	private Status statusStock = null;
	/**
	 * Number of weeks of history kept; 0 turns the purge at the end of runProcess off.
	 */
	private int noOfWeeksHistory = 0;
	private int noProcessedUnique = 0;
	private int noErrorsUnique = 0;
	private int noProcessedNotUnique = 0;
	private int noErrorsNotUnique = 0;
	/**
	 * At 6 or more, every unique item gets a log line; below that, only items that fail with a
	 * message do.
	 */
	private int debugLevel = 0;
	/**
	 * Cache of the previous unique item and its cost price detail; the next item reuses the detail
	 * when product, size and finishing method match, so runs of similar items need one lookup.
	 */
	private UniqueItemPool lastUniqueItem;
	private CostPriceListDetail lastCostPriceListDetail = null;
	
	/**
	 * Captured at construction and used only for its locale.
	 */
	private Session session = AppServer.getCurrentSession();
		
	public InternalValueCalculationProcess() {
	}

	/**
	 * Must run before runProcess. A failure reading PURGEINTERNALVALUEHISTORY propagates, but a
	 * failure reading DEBUG_LEVEL is only handled, leaving debugLevel at 0.
	 */
	public void initialize (PlantProcess plantProcess_) throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("Scan_Res", session.getLocale());
		plantProcess = plantProcess_;
		statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
		statusAssigned = new Status(AppServer.getInstance().getStatusID("UI", "30", session.getLocale()));
		statusStock = new Status(AppServer.getInstance().getStatusID("UI", "10", session.getLocale()));
		noOfWeeksHistory = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "PURGEINTERNALVALUEHISTORY");
		try {
			debugLevel = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "DEBUG_LEVEL");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void runProcess() throws ServerArchipelException, IOException {
		OutputStreamWriter logProcessing = null;
		try {
			// Removes any rows already written for the current year and week, so a second run in
			// the same week replaces them instead of clashing with them.
			pdInternalValueHistory.deleteHistory(todayYear, todayWeek, plantProcess.getPlant().getID());
			pdStatus.loadInfo(statusInCirc);
			pdStatus.loadInfo(statusAssigned);
			pdStatus.loadInfo(statusStock);
			// If the charset setting cannot be read, the error is only logged and setting value 0
			// is used to pick the log's charset.
			int chset = 0;
			try {
				chset = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
				chset = 0;
			}
			String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
			
			logProcessing = new OutputStreamWriter(new FileOutputStream(createLogFile(PROCESSING_FILE_NAME)), charsetName);
			addToLog(logProcessing, res.getString("Process_Internal"));
			addToLog(logProcessing, res.getString("Start_Date_") + SPACE + DateFormat.getDateTimeInstance().format( new java.util.Date(System.currentTimeMillis())));
			addToLog(logProcessing, res.getString("Year") + SPACE + todayYear + SPACE + res.getString("Week") + SPACE + todayWeek);
			addToLog(logProcessing, String.valueOf(SPACE));
			addToLog(logProcessing, res.getString("Processing_unique") );
			addToLog(logProcessing, String.valueOf(SPACE));
			addToUniqueLog(logProcessing, res.getString("ID_Code1"), res.getString("Product"), res.getString("Size"), res.getString("Status"), res.getString("Customer"), res.getString("Message"));
			addHeaderLine(logProcessing);
			// Fetched once and shared by every item; the per-item lookups choose a detail from
			// this list.
			ArrayList<CostPriceListPerPlant> priceLists = pdCostPriceListPerPlant.getActiveCostPriceLists(plantProcess.getPlant().getID(), today, 1);
			// Each status group has its own try, so a failure in one still lets the other groups
			// run; the plant process is then marked with status 3 and the run continues.
			try {
				processUniqueItems(logProcessing, statusInCirc, priceLists);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				plantProcess.setStatus(3);
			}
			try {
				processUniqueItems(logProcessing, statusAssigned, priceLists);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				plantProcess.setStatus(3);
			}
			try {
				processUniqueItems(logProcessing, statusStock, priceLists);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				plantProcess.setStatus(3);
			}
			
			// messages
			addToLog(logProcessing, String.valueOf(SPACE));
			addToLog(logProcessing, res.getString("Unique_items") + SPACE + noProcessedUnique);
			addToLog(logProcessing, res.getString("Number_of_errors_") + SPACE + noErrorsUnique);
			addToLog(logProcessing, String.valueOf(SPACE));
			addToNonUniqueLog(logProcessing, res.getString("Product"), res.getString("Size"), res.getString("Customer"), res.getString("Wearer"), res.getString("Message"));
			addHeaderLine(logProcessing);	
			// Not wrapped like the unique groups: an exception here skips the commit, the purge
			// and the closing lines.
			processNonUniqueItems(logProcessing, priceLists);
	
			// Commits unique and non-unique history in a single step, only after both passes have
			// finished.
			Transaction.commit();
			addToLog(logProcessing, String.valueOf(SPACE));
			addToLog(logProcessing, res.getString("Non_Unique_items") + SPACE + noProcessedNotUnique);
			addToLog(logProcessing, res.getString("Number_of_errors_1") + SPACE + noErrorsNotUnique);			
			addToLog(logProcessing, String.valueOf(SPACE));
			if (noOfWeeksHistory != 0) {				
				// Counts back from today; with a setting of 8, history up to the year and week
				// eight weeks earlier is deleted.
				Date untilDate = ABSUtil.getDatePlusWeeks(today, -noOfWeeksHistory);
				int untilYear = ABSUtil.getYearNumberOfWeek(untilDate); 
				int untilWeek = ABSUtil.getWeekNumber(untilDate);
				addToLog(logProcessing, res.getString("Purge_history_up") + SPACE + untilYear + SPACE + res.getString("week") + SPACE + untilWeek);
				pdInternalValueHistory.deleteHistoryUntil(untilYear, untilWeek, plantProcess.getPlant().getID());				
			}			
			addToLog(logProcessing, res.getString("End_Date_") + SPACE + DateFormat.getDateTimeInstance().format( new java.util.Date(System.currentTimeMillis())));
		} finally {
			if (logProcessing != null)
				logProcessing.close();
		}
	}

	private void processNonUniqueItems(OutputStreamWriter logProcessing, ArrayList<CostPriceListPerPlant> priceLists) throws ServerArchipelException, IOException {
		pdNonUniqueItem.processAllNonUniqueItemsForInternalValue(logProcessing, plantProcess.getPlant().getID(), priceLists, this);				
	}

	public void setNoProcessedNotUnique(int noProcessedNotUnique) {
		this.noProcessedNotUnique = noProcessedNotUnique;
	}

	public int getNoProcessedNotUnique() {
		return noProcessedNotUnique;
	}

	public void setNoErrorsNotUnique(int noErrorsNotUnique) {
		this.noErrorsNotUnique = noErrorsNotUnique;
	}

	public int getNoErrorsNotUnique() {
		return noErrorsNotUnique;
	}

	/**
	 * The customer is loaded before the try, so a failure there propagates without being counted.
	 * Inside the try, a ServerArchipelException is counted and rethrown, with no log line and no
	 * processed count. Any other exception becomes the log message and processing continues.
	 * Unlike unique items, every non-unique item gets a log line.
	 */
	public void processNonUniqueItem(OutputStreamWriter logProcessing, NonUniqueItem nonUniqueItem, ArrayList priceLists) throws ServerArchipelException, IOException {
		nonUniqueItem.setCustomer(new Customer(nonUniqueItem.getCustID()));
		pdCustomer.loadInfo(nonUniqueItem.getCustomer());
		String message = "";
		ProductListPerCustomer plpc = null;
		CostPriceListDetail cpld = null;
		try {
			long productID = nonUniqueItem.getWearerInventory().getProduct().getID();
			long sizeDefinitionID = nonUniqueItem.getWearerInventory().getSizeDefinition().getID();
			long finishingMethodID = nonUniqueItem.getWearerInventory().getFinishingMethod().getID();
			// Finds the customer's product list entry for today; when none exists, a null scheme
			// is passed on and the calculation fails for any item that has circulation weeks.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(today, nonUniqueItem.getCustomer().getID(), productID, sizeDefinitionID, finishingMethodID);
			if (plpc != null)
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			cpld = pdCostPriceListPerPlant.getCostPriceListDetail(priceLists, productID, sizeDefinitionID, finishingMethodID, today);
			processNonUniqueItem(cpld, plpc == null ? null : plpc.getResidualValueScheme(), nonUniqueItem);
		} catch (ServerArchipelException sae) {
			setNoErrorsNotUnique(getNoErrorsNotUnique() + 1);
			throw sae;
			} catch (Exception ex) {
			message = ex.getMessage();
			setNoErrorsNotUnique(getNoErrorsNotUnique() + 1);
		}
		
		addToNonUniqueLog(logProcessing, nonUniqueItem.getWearerInventory().getProduct().getCode(), nonUniqueItem.getWearerInventory().getSizeDefinition().getCode(),
									String.valueOf(nonUniqueItem.getCustomer().getNumber()), String.valueOf(nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getWearerNumber()), 
									message);
		setNoProcessedNotUnique(getNoProcessedNotUnique() + 1);
	}

	private void processUniqueItems(OutputStreamWriter logProcessing, Status statusType, ArrayList<CostPriceListPerPlant> priceLists) throws ServerArchipelException, IOException {
		pdUniqueItem.processAllUniqueItemsForInternalValue(logProcessing, statusType, plantProcess.getPlant().getID(), priceLists, this);		
	}
	
	public void setNoProcessedUnique(int noProcessedUnique) {
		this.noProcessedUnique = noProcessedUnique;
	}

	public int getNoProcessedUnique() {
		return noProcessedUnique;
	}

	public void setNoErrorsUnique(int noErrorsUnique) {
		this.noErrorsUnique = noErrorsUnique;
	}

	public int getNoErrorsUnique() {
		return noErrorsUnique;
	}

	public void setLastUniqueItem(UniqueItemPool lastUniqueItem) {
		this.lastUniqueItem = lastUniqueItem;
	}

	public UniqueItemPool getLastUniqueItem() {
		return lastUniqueItem;
	}

	public void setLastCostPriceListDetail(
			CostPriceListDetail lastCostPriceListDetail) {
		this.lastCostPriceListDetail = lastCostPriceListDetail;
	}

	public CostPriceListDetail getLastCostPriceListDetail() {
		return lastCostPriceListDetail;
	}
	
	/**
	 * Uses the previous item's cached cost price detail when product, size and finishing method
	 * match; otherwise it looks the detail up. Error handling and counting work as in
	 * processNonUniqueItem, but a log line is written only on a failure message or at a high debug
	 * level.
	 */
	public void processUniqueItem(OutputStreamWriter logProcessing, UniqueItemPool uniqueItem, ArrayList<CostPriceListPerPlant> priceLists) throws ServerArchipelException, IOException {
		long customerID = uniqueItem.getDebtOrMasterAccntRelatedCustID();
		Customer customer = new Customer(customerID);
		UniqueItemPool lastUI = getLastUniqueItem();
		CostPriceListDetail lastCpld = getLastCostPriceListDetail();
		CostPriceListDetail cpld = null;
		// isSameCustomer only returns true when both IDs are equal and not -1, so the customer
		// rebuilt below has the same ID as the one built above.
		boolean sameCustomer = isSameCustomer(lastUI, uniqueItem);
		if (sameCustomer && lastUI != null) {		
			customer = new Customer(lastUI.getDebtOrMasterAccntRelatedCustID());
		}

		boolean samePSFM = isSamePSFM(lastUI, uniqueItem);
		String message = "";
		try {
			long productID = uniqueItem.getDTOProd().getID();
			long sizeDefinitionID = uniqueItem.getDTOSize().getID();
			// A missing finishing method is looked up as -1.
			long finishingMethodID = uniqueItem.getDTOFM() == null ? -1 : uniqueItem.getDTOFM().getID();
			if (!samePSFM) {
				cpld = pdCostPriceListPerPlant.getCostPriceListDetail(priceLists, productID, sizeDefinitionID, finishingMethodID, today);
			}else
				cpld = lastCpld;
			// The cache is updated before the calculation, so an item whose calculation then fails
			// still becomes the reference for the next item.
			setLastUniqueItem(uniqueItem);
			setLastCostPriceListDetail(cpld);
			// The residual value scheme is used only when the item has a customer ID above 0;
			// otherwise the cost price list's pool percentage applies.
			processUniqueItem(cpld, uniqueItem.getResidualValueScheme(), uniqueItem, customer != null && customer.getID() > 0);
		} catch (ServerArchipelException sae) {
			setNoErrorsUnique(getNoErrorsUnique() + 1);
			throw sae;
		} catch (Exception ex) {
			message = ex.getMessage();
			setNoErrorsUnique(getNoErrorsUnique() + 1);
		}
		String customerText = "";
		if (uniqueItem.getDebtOrMasterAccntRelatedCustNumber() > 0)
			customerText = String.valueOf(uniqueItem.getDebtOrMasterAccntRelatedCustNumber());
		// A null exception message counts as an error but writes no line unless debugLevel is 6 or
		// more.
		if (debugLevel >= 6 || (message != null && message.length() > 0))
			addToUniqueLog(logProcessing, uniqueItem.getPrimaryID(), uniqueItem.getDTOProd().getCode(), uniqueItem.getDTOSize().getCode(), uniqueItem.getStatus().getCode(), customerText, message);
		setNoProcessedUnique(getNoProcessedUnique() + 1);
	}

	/**
	 * -1 means no customer, and two items without a customer never match. The casts require both
	 * arguments to be UniqueItemPool instances.
	 */
	private boolean isSameCustomer(UniqueItem ui1, UniqueItem ui2) {
		if (ui1 == null || ui2 == null)
			return false;
			long c1 = ((UniqueItemPool)ui1).getDebtOrMasterAccntRelatedCustID();
			long c2 = ((UniqueItemPool)ui2).getDebtOrMasterAccntRelatedCustID();
			if (c1 == -1 || c2 == -1)
				return false;
			if (c1 == c2)
				return true;
			else
				return false;
	}

	/**
	 * Two null finishing methods match each other; a null one never matches a non-null one.
	 */
	private boolean isSamePSFM(UniqueItemPool ui1, UniqueItemPool ui2) {
		if (ui1 == null || ui2 == null)
			return false;
			if (ui1.getDTOProd().getID() != ui2.getDTOProd().getID())
				return false;
			if (ui1.getDTOSize().getID() != ui2.getDTOSize().getID())
				return false;
			if (ui1.getDTOFM() == null && ui2.getDTOFM() == null)
				return true;
			else if (ui1.getDTOFM() == null && ui2.getDTOFM() != null)
				return false;
			else if (ui1.getDTOFM() != null && ui2.getDTOFM() == null)
				return false;
			else if (ui1.getDTOFM().getID() == ui2.getDTOFM().getID())
				return true;
			else
				return false;
	}

	/**
	 * Starts from the item's latest history percentage, or its initial value, and subtracts
	 * circulation and stock depreciation. With calculation basis 1 and 50 max weeks, the rate is 2
	 * per week, so a previous 80 with 3 circulation weeks and no stock weeks gives 74.0. With
	 * basis 2, 200 max washes and washes rising from 110 to 130, the rate is 0.5 per wash, so 90
	 * becomes 80.0.
	 */
	private void processUniqueItem(CostPriceListDetail cpld, ResidualValueScheme rvs, UniqueItem ui, boolean useResVal) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("uniqueItem", ui.getID());
		InternalValueHistory lastIVH = pdInternalValueHistory.getLastInternalValueHistory(sc);

		double prevPercentage = calculatePrevPrecentage(lastIVH, ui);
		// An item whose previous percentage is 0 fails here instead of getting another row.
		if (prevPercentage == 0)
			throw new RuntimeException(res.getString("Previous_percentage"));
		
		int weeksCirc = calculateWeeksInCirc(lastIVH, ui);
		// Also fails the item when no cost price detail was found, even if it has no stock weeks.
		int weeksStock = calculateWeeksInStock(lastIVH, ui, cpld, prevPercentage);
		int noWashes = lastIVH == null ? 0 : lastIVH.getNumberOfWashes();
		double deprecPercCirc = 0;
		double deprecPercStock = 0;
		if (weeksCirc != 0) {
			// An item with a batch number fails when it is not on stock, and the batch number
			// becomes the log message.
			if (ui.getBatchNumber() != null && ui.getStatus().getID() != statusStock.getID())
				throw new RuntimeException(ui.getBatchNumber());
			if (useResVal) {
				if (rvs == null)
					throw new RuntimeException(res.getString("No_residual_value"));
				if (rvs.getCalculationBasis() == 1) {
					if (rvs.getInternalValueMaxWeeks() == 0)
						throw new RuntimeException(res.getString("Internal_Value_Max"));
					// Under basis 1 the wash count is cleared, because the formula below
					// multiplies by weeks instead.
					noWashes = 0;
					deprecPercCirc = 100.0 / rvs.getInternalValueMaxWeeks();
				} else if (rvs.getCalculationBasis() == 2) {
					if (rvs.getInternalValueMaxWashes() == 0)
						throw new RuntimeException(res.getString("Internal_Value_Max1"));
					// Only the washes added since the last history row count; that row stored the
					// item's total then.
					noWashes = ui.getWashesTotal() - noWashes;
					deprecPercCirc = 100.0 / rvs.getInternalValueMaxWashes();
				}
			} else {
				if (cpld != null)
					deprecPercCirc = cpld.getDepreciationPercentagePool();
			}
		}
		// Zero or negative stock weeks (still inside the depreciation start period) give no stock
		// depreciation.
		if (weeksStock > 0) {
			if (cpld == null)
				throw new RuntimeException(res.getString("Merchandize_cost"));
			deprecPercStock = cpld.getDepreciationPercentageStock();
		}
		InternalValueHistory ivh = new InternalValueHistory();
		ivh.setUniqueItem(ui);
		ivh.setNonUniqueItem(null);
		ivh.setYear(todayYear);
		ivh.setWeek(todayWeek);
		double newPerc = 0;
		if (rvs == null || rvs.getCalculationBasis() != 1)
			newPerc = prevPercentage - deprecPercCirc * noWashes - deprecPercStock * weeksStock;
		else
			newPerc = prevPercentage - deprecPercCirc * weeksCirc - deprecPercStock * weeksStock;
		// Rounded to one decimal with ABSUtil.round and floored at 0, so over-depreciation such as
		// -3.2 is stored as 0.
		ivh.setPercentage(Math.max(0, ABSUtil.round(newPerc, 1)));
		// Stores the running wash total that the next run subtracts from.
		ivh.setNumberOfWashes(ui.getWashesTotal());
		try {
			pdInternalValueHistory.create(ivh);
		} catch (ServerArchipelException exc) {
			if (logger.isDebugEnabled()){
				logger.debug(" InternalValueCalculationProcess.pdInternalValueHistory.create() " + exc.getMessage());
			}
			// Integrity constraint violations and duplicate index values are ignored
			if (exc.getMessage() == null || exc.getMessage().contains(String.valueOf(ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT)) || exc.getOriginalMessage() == null || exc.getOriginalMessage().contains(String.valueOf(DUP_VAL_ON_INDEX_ORA)) )
				;
			else
				throw exc;
		}
	}

	/**
	 * Only weeks since the last history row (or since the issue date) count. Basis 1 with 40 max
	 * weeks gives 2.5 per week, so 100 after 4 weeks becomes 90.0. Basis 2 still requires max
	 * washes but gives no depreciation, and the wash count is always stored as 0.
	 */
	private void processNonUniqueItem(CostPriceListDetail cpld, ResidualValueScheme rvs, NonUniqueItem nui) throws ServerArchipelException, IOException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("nonUniqueItem", nui.getID());
		InternalValueHistory lastIVH = pdInternalValueHistory.getLastInternalValueHistory(sc);

		double prevPercentage = lastIVH != null ? lastIVH.getPercentage() : 100;
		if (prevPercentage == 0)
			throw new RuntimeException(res.getString("Previous_percentage"));
		
		// Without any history, weeks are counted from the issue date rounded up, so 8 days give 2
		// weeks.
		int weeksCirc = lastIVH != null ? getNoOfWeeks(lastIVH.getYear(), lastIVH.getWeek()) : getNoOfWeeks(nui.getIssueDate());
		double deprecPercCirc = 0;
		if (weeksCirc != 0) {
			if (rvs == null)
				throw new RuntimeException(res.getString("No_residual_value"));
			if (rvs.getCalculationBasis() == 1) {
				if (rvs.getInternalValueMaxWeeks() == 0)
					throw new RuntimeException(res.getString("Internal_Value_Max"));
				deprecPercCirc = 100.0 / rvs.getInternalValueMaxWeeks();
			} else if (rvs.getCalculationBasis() == 2) {
				if (rvs.getInternalValueMaxWashes() == 0)
					throw new RuntimeException(res.getString("Internal_Value_Max1"));
				deprecPercCirc = 0;
			}
		}
		InternalValueHistory ivh = new InternalValueHistory();
		ivh.setUniqueItem(null);
		ivh.setNonUniqueItem(nui);
		ivh.setYear(todayYear);
		ivh.setWeek(todayWeek);
		double newPerc = 0;
		newPerc = prevPercentage - deprecPercCirc * weeksCirc;
		ivh.setPercentage(Math.max(0, ABSUtil.round(newPerc, 1)));
		ivh.setNumberOfWashes(0);
		// Unlike the unique path, no create failure is swallowed here.
		pdInternalValueHistory.create(ivh);
	}

	/**
	 * A stock item that has never been issued takes its quality grade's percentage, or 100 for a
	 * new garment, and fails when it has no grade. All other items without history start at 100.
	 */
	private double calculatePrevPrecentage(InternalValueHistory lastIVH,
			UniqueItem ui) {
		if (lastIVH != null)
			return lastIVH.getPercentage();
		// Is UI on stock?
		if (ui.getStatus().getID() == statusStock.getID()) {
			// Has UI never been issued?
			if (ui.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
				if (ui.getUniqueItemFixedInfo().getQualityGrade() == null)
					throw new RuntimeException(res.getString("Quality_Grade_not"));
				if (ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
					return 100;
				else
					return ui.getUniqueItemFixedInfo().getQualityGrade().getInternalValuePercentage();	
			}else
				return 100;
		} else
			return 100;
	}

	/**
	 * With history, only stock items depreciate: an item still at 100 whose total stock weeks are
	 * within the depreciation start week gets 0, otherwise it gets the weeks since the last row.
	 * Without history, the start week is subtracted, so 10 weeks since the last on-stock date with
	 * start week 4 gives 6.
	 */
	private int calculateWeeksInStock(InternalValueHistory lastIVH, UniqueItem ui, CostPriceListDetail cpld, double prevPercentage) {
		if (cpld == null)
			throw new RuntimeException(res.getString("Merchandize_cost"));
		if (lastIVH != null) {
			if (ui.getStatus().getID() == statusStock.getID()) {
				if (prevPercentage == 100 && getTotalWeeksInStock(ui) <= cpld.getDepreciationStartWeek())
					return 0;
				else
					return getNoOfWeeks(lastIVH.getYear(), lastIVH.getWeek());
			} else
				return 0;
		} else {
			if (ui.getStatus().getID() == statusStock.getID()) {
				// Math.max applies before the subtraction, so the result can be negative and then
				// causes no stock depreciation.
				if (ui.getUniqueItemFixedInfo().getFirstIssueDate() == null)
					return Math.max(0, getNoOfWeeks(ui.getUniqueItemFixedInfo().getLastOnStockDate())) - cpld.getDepreciationStartWeek();
				else
					return getNoOfWeeks(ui.getUniqueItemFixedInfo().getDaysInStockPrevious(),
															ui.getUniqueItemFixedInfo().getLastOnStockDate()) - cpld.getDepreciationStartWeek();
			} else
				return getNoOfWeeks(ui.getUniqueItemFixedInfo().getDaysInStockPrevious()) - cpld.getDepreciationStartWeek();
		}
	}

	/**
	 * With history, stock items get 0 and other items get the weeks since the last row. Without
	 * history, a stock item counts only its previous circulation days (0 if never issued), while
	 * an issued item adds the days since its last issue.
	 */
	private int calculateWeeksInCirc(InternalValueHistory lastIVH, UniqueItem ui) {
		if (lastIVH != null) {
			if (ui.getStatus().getID() == statusStock.getID())
				return 0;
			else
				return getNoOfWeeks(lastIVH.getYear(), lastIVH.getWeek());
		} else {
			if (ui.getStatus().getID() == statusStock.getID()) {
				if (ui.getUniqueItemFixedInfo().getFirstIssueDate() == null)
					return 0;
				else
					return getNoOfWeeks(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue());
			} else
				return getNoOfWeeks(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate());
		}
	}

	/**
	 * One less than ABSUtil.getNoWeeksInBetween between the row's year and week and the current
	 * year and week.
	 */
	private int getNoOfWeeks(int year, int week) {
		return ABSUtil.getNoWeeksInBetween(year, week, todayYear, todayWeek) - 1;
	}
	
	private int getNoOfWeeks(Date date) {
		return getNoOfWeeks(ABSUtil.getNoDaysInBetween(date, today));
	}
	
	/**
	 * Ceiling division of days into weeks: 0 gives 0, 1 to 7 give 1, and 8 gives 2.
	 */
	private int getNoOfWeeks(int noDays) {
		return (noDays + 6)/7;
	}

	/**
	 * Adds days accumulated in earlier periods before rounding up, so 5 earlier days plus 3 days
	 * now give 8 days and 2 weeks.
	 */
	private int getNoOfWeeks(int noDaysPrevious, Date dateFrom) {
		return getNoOfWeeks(noDaysPrevious + ABSUtil.getNoDaysInBetween(dateFrom, today));
	}

	/**
	 * Fails the item when there is no last on-stock date; otherwise it rounds earlier stock days
	 * plus the days since that date up to whole weeks.
	 */
	private int getTotalWeeksInStock(UniqueItem ui) {
		if (ui.getUniqueItemFixedInfo().getLastOnStockDate() == null)
			throw new RuntimeException(res.getString("Last_on_stock_date"));
		int totalDays = ui.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSUtil.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastOnStockDate(), today);
		return getNoOfWeeks(totalDays);
	}

	private void addToLog(OutputStreamWriter fw, String message) throws IOException {
		fw.write(message + NEWLINE);
	}

	/**
	 * The column widths 25, 15, 15, 7, 12 and 40 add up to 114, the length of the dashed header
	 * line.
	 */
	private void addToUniqueLog(OutputStreamWriter fw, String idCode, String product, String size, String status, String customer, String message) throws IOException {
		fw.write(ABSUtil.rightPad(idCode, 25, SPACE));
		fw.write(ABSUtil.rightPad(product, 15, SPACE));
		fw.write(ABSUtil.rightPad(size, 15, SPACE));
		fw.write(ABSUtil.rightPad(status, 7, SPACE));
		fw.write(ABSUtil.rightPad(customer, 12, SPACE));
		fw.write(ABSUtil.rightPad(message, 40, SPACE));
		fw.write(NEWLINE);
	}

	/**
	 * The columns here add up to 94, so rows are shorter than the 114-character dash line.
	 */
	private void addToNonUniqueLog(OutputStreamWriter fw, String product, String size, String customer, String wearer, String message) throws IOException {
		fw.write(ABSUtil.rightPad(product, 15, SPACE));
		fw.write(ABSUtil.rightPad(size, 15, SPACE));
		fw.write(ABSUtil.rightPad(customer, 12, SPACE));
		fw.write(ABSUtil.rightPad(wearer, 12, SPACE));
		fw.write(ABSUtil.rightPad(message, 40, SPACE));
		fw.write(NEWLINE);
	}

	private void addHeaderLine(OutputStreamWriter fw) throws IOException {
		fw.write(ABSUtil.rightPad("", 114, '-'));
		fw.write(NEWLINE);
	}

	/**
	 * Synchronized and static because it reads and updates the shared lastLogMask. If a file was
	 * already made in the current minute, the stamp moves forward a minute at a time until it is
	 * new.
	 */
	private static synchronized File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(sdfMask);
		// skip ahead by minutes until the mask differs from the last file created
		String logMask = sdf.format(cal.getTime());
		while (logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		} 
		lastLogMask = logMask;
		fileName += '_' + logMask + ".log";
		String folder = null;
		// With no log folder configured, the processes folder is relative to the working
		// directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + InternalValueCalculationProcess.LOG_DIRECTORY;
		else
			folder = InternalValueCalculationProcess.LOG_DIRECTORY;
		// Creates the folder if needed; the file itself is created when runProcess opens the
		// stream.
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
}
