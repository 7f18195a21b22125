package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.product.Product;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Holds logic for price updates processing.
 * 
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {	
	ABSResourceBundle res;
	/** log file in log folder */
	private ScheduledProcessLogFile logProcessing = null;
	/** show info about process working in GUI */
	ProxyCallbackProgressListener proxyPL;
	/** value in DB setting. Which has been done from GUI setting for logging of PriceUpdate for more CustomerPriceList*/
	boolean updateMoreCustomerPriceListType;	
	int priceUpdateListType;
	boolean applyCurrency;
	long currencyID;
	/**
	 * date before when undo is done should be it less then some price revision date
	 */
	Date undoPriceUpdateDate;
	String logFileName="";
	String msg = null;
	IPDCurrency pdCurrency;
	/** currency last used for formatting new prices */
	Currency currency = null;
	int currencyDecimals = 0;
	Language language;

	private static final ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		}
	};
	
	/**
	 * Creates new ScheduledProcessLogFile
	 * 
	 * @param fileName					File name
	 * @param priceTypeName				Price type name
	 * @param runTypeName				Run type name
	 * @param absLogProcessJobID		Job Id
	 * @param settingLogDestination
	 * @return the created log file
	 * @throws ServerArchipelException
	 */
	private ScheduledProcessLogFile createLogFile(String fileName, 
			String priceTypeName, String runTypeName, long absLogProcessJobID, int settingLogDestination)
			throws ServerArchipelException {

		Calendar cal = Calendar.getInstance();
		// Each thread gets its own SimpleDateFormat from the ThreadLocal, because one shared
		// instance is not safe to use from several threads at once.
		String timestamp = sdf.get().format(cal.getTime());
		String processName = fileName + "_" + priceTypeName + "_" + runTypeName;
		// Example: fileName "PU", price type "A", run type "B" at 14:05 on the 3rd of March 2024
		// gives "PU_A_B_20240303_14h05.log"; the folder is chosen separately and not joined into
		// this name.
		fileName = processName + "_" + timestamp + ".log";
		String folder = null;
		// With no log folder configured, the PRICEUPDATE folder is a relative path and resolves
		// against the process working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder()
					+ File.separatorChar + "PRICEUPDATE";
		} else {
			folder = "PRICEUPDATE";
		}
		HelperTools.makeFolder(folder);
		// The generated name is kept in logFileName, while the log file object only receives the
		// process name, timestamp and folder.
		logFileName = fileName;
		return new ScheduledProcessLogFile(processName, timestamp,
				absLogProcessJobID, settingLogDestination, folder);
	}

	/**
	 * Shows the message in the GUI and then writes it to the log. A failed log write is logged and
	 * swallowed, so the caller goes on running.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
		try {
			if (error) {
				// proxyPL is dereferenced without a null check, so a null listener throws a
				// NullPointerException here, and the catch below does not handle it.
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
			// priority 3 = error, 1 = information
			addToLog(fw, message, error ? 3 : 1);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
		}
	}

	private void addToLog(ScheduledProcessLogFile fw, String message) throws ServerArchipelException {
		addToLog(fw, message, 1);
	}
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws ServerArchipelException {
		fw.addMessageLinePlusNewLine(message, priority);
	}
	private void addNewLineToLog(ScheduledProcessLogFile fw) throws ServerArchipelException {
		addToLog(fw, " ");
	}

	/**
	 * Any exception from ending the log is logged and swallowed. A null log is skipped, so this
	 * may be called whether or not the log was ever created.
	 */
	private void closeLog(ScheduledProcessLogFile logProcessing) {
		try {
			if (logProcessing != null) {
				logProcessing.end();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
		}
	}

	// notify if there is different currency
	private int getCurrencyForNewPrice(ScheduledProcessLogFile logProcessing, long dbCurrencyID) throws Exception {
		// Picks the currency for the new price. The chosen currencyID is used only when
		// applyCurrency is set and the id is positive; otherwise the price's own dbCurrencyID is
		// used.
		long localCurrencyID = 0;
		if (applyCurrency && currencyID>0) {
    		localCurrencyID = currencyID;
		} else {
			localCurrencyID = dbCurrencyID;
		}
		// The loaded currency is cached and reloaded only when the id changes. The header line is
		// printed only when the currency changes, so consecutive prices in the same currency share
		// one header.
		if (currency == null || currency.getID() != localCurrencyID) {
			currency = getCurrency(localCurrencyID);
			currencyDecimals = currency.getDecimals();
			// The currency header is left out when updateMoreCustomerPriceListType is set, the
			// same way the per-row "no price" lines are suppressed in that mode.
			if (!updateMoreCustomerPriceListType) {
				addNewLineToLog(logProcessing);
				msg = res.getString("The_Following_Prices") + " " + currency.getCode() + " " + res.getString("with") + " " + currencyDecimals + " " + res.getString("decimals");
				showMessage(proxyPL, logProcessing, msg, false);
				addNewLineToLog(logProcessing);
			}
		}
		// Returns the decimals of the cached currency, which later formatting of this price uses.
		return currencyDecimals;
	}
	
	/**
	 * Builds a Currency from its id and fills in its details through pdCurrency. pdCurrency must
	 * be set before the first call.
	 */
	private Currency getCurrency(long currencyID) throws Exception {	
		Currency currency = new Currency(currencyID);
		pdCurrency.loadInfo(currency);
		return currency;
	}
	
	/**
	 * Writes one selection line. When all is true, "from" and "to" are ignored.
	 */
	private void showUserSelection(String name, boolean all, String from, String to) {
		String msg = name + "    " + ":" + " ";
		if (all) {
			msg += res.getString("All");
		} else {
			msg += res.getString("From") + " " + from + " " + res.getString("To") + " " + to;
		}
		showMessage(proxyPL, logProcessing, msg, false);
	}
	
	private void showGeneralPriceList(long generalPriceListID, String  code, String priceIndexCode) {
		// In debug mode the internal id is added in brackets after the code.
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = res.getString("General_Price_List") 
				+ "    " + ":" + " " + code + "(" + generalPriceListID + ")" + " " + (priceIndexCode==null ? "" : priceIndexCode);
		} else {			
			msg = res.getString("General_Price_List") + "    " + ":" + " " + code + " " + (priceIndexCode==null ? "" : priceIndexCode);
		}
		showMessage(proxyPL, logProcessing, msg, false);
	}
		
	/**
	 * Writes one rental price line. The reason code selects the text: 0 shows old and new prices,
	 * 1 and 3 mean no price, 2 and 4 mean a price already exists.
	 */
	private void showProductRent(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, long finishingMethodID, String finMethodCode, int changesPerWeek, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			// dupSP pads the columns to fixed widths. A code longer than the width gives a
			// negative count. In debug mode the id text is appended but not counted in the width,
			// so the columns shift.
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length())
				+ " " + finMethodCode + "(" + finishingMethodID + ")" + dupSP(6 - finMethodCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + dupSP(12 - finMethodCode.length());
		}
		// Only list types 3 and 4 have a changes-per-week column.
		if (priceUpdateListType == 3 || priceUpdateListType == 4) {
			msg += "        " +changesPerWeek + " " + " ";
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "        " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		// When updateMoreCustomerPriceListType is set, only rows with an actual price change
		// (reason 0) are written. Skip and no-price rows are dropped.
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	private void showProduct(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, long finishingMethodID, String finMethodCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + "(" + finishingMethodID + ")" + dupSP(6 - finMethodCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + dupSP(12 - finMethodCode.length());
		}
		// In undo mode (undoPriceUpdateDate set), reasons 1 and 4 use their own texts. The other
		// overloads do not check this.
		if (reason == 1) {
			if (undoPriceUpdateDate!=null) {
				msg += " " + res.getString("has_no_price1");	
			} else {
				msg += " " + res.getString("has_no_price");
			}
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			if (undoPriceUpdateDate!=null) {
				msg += " " + res.getString("has_already_a_price2");
			} else {
				msg += " " + res.getString("has_already_a_price1");
			}
		} else {
			msg += "        " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * This overload has no finishing method, so the size column is padded to 20 instead of 12 to
	 * keep the price column lined up.
	 */
	private void showProduct(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(20 - sizeCode.length());
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "            " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Wearer rows use rightPad for fixed columns and are always written, even when
	 * updateMoreCustomerPriceListType is set.
	 */
	private void showWearerEmployment(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String wearerNumber, String wearerName, String employmentSequence, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = ABSUtil.rightPad(wearerNumber, 9, ' ') + ABSUtil.rightPad(wearerName, 35, ' ') + ABSUtil.rightPad(employmentSequence, 11, ' ');
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "            " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}
	
	private void showWearerInventory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String wearerNumber, String wearerName, Product product, String sizeCode, String finMethodCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";

		// Column widths are 9, 35, 13, 31, 13 and 17. Prices follow with no extra separator.
		String msg = ABSUtil.rightPad(wearerNumber, 9, ' ') + ABSUtil.rightPad(wearerName, 35, ' ')
				+ ABSUtil.rightPad(productCode, 13, ' ') + ABSUtil.rightPad(productDescription, 31, ' ') + ABSUtil.rightPad(sizeCode, 13, ' ') + ABSUtil.rightPad(finMethodCode, 17, ' ');
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}
	
	/**
	 * Padding is to a width of 6. The non-debug branch adds four spaces so its column lines up
	 * roughly with the debug form that includes the id.
	 */
	private void showWeighingCategory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long weighingCategoryID, String weighingCategoryCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = weighingCategoryCode + "(" + weighingCategoryID + ")" + dupSP(6 - weighingCategoryCode.length());
		} else {
			msg = weighingCategoryCode + dupSP(6 - weighingCategoryCode.length()) + "    ";
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Repair type rows show two price pairs, the total price and the price per minute, both with
	 * the same number of decimals. They are always written.
	 */
	private void showRepairType(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long repairTypeID, String repairTypeCode, double oldPrice, double newPrice, double oldPricePerMinute, double newPricePerMinute, int noDecimals, int reason) {
		String msg = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = repairTypeCode + "(" + repairTypeID + ")" + dupSP(6 - repairTypeCode.length());
		} else {
			msg = repairTypeCode + dupSP(6 - repairTypeCode.length());
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "                " + getFormattedPrices(oldPrice, newPrice, noDecimals) + "        " + getFormattedPricesPerMinutes(oldPricePerMinute, newPricePerMinute, noDecimals);
		}

		showMessage(proxyPL, fw, msg, false);
	}

	
	/**
	 * Pads the customer number as text to 12 characters. For example, 4711 has 4 digits and gets
	 * dupSP(8). Writes into the shared msg field rather than a local variable.
	 */
	private void showCustomer(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long customerID, long customerNumber, String customerDescription) {
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = res.getString("Customer_") + " " + customerNumber + "(" + customerID + ")" + dupSP(12 - (new StringBuilder().append(customerNumber).toString()).length()) + " " + customerDescription;
		} else {
			msg = res.getString("Customer_") + " " + customerNumber + dupSP(12 - (new StringBuilder().append(customerNumber).toString()).length()) + " " + customerDescription;
		}
		showMessage(proxyPL, fw, msg, false);
	}

}
