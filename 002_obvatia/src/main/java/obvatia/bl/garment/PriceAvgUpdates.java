/*
 * Applies a new average purchase price to stock through pdStockValueAvgpp and reports the run both
 * to a progress listener and to a timestamped log file. updatePrices writes a header describing
 * the user's selection, calls the data layer, and formats each returned line as a table row. It
 * then commits or rolls back the Transaction depending on canCommit, so a test run produces the
 * same report without keeping the changes. Messages come from a bundle localized to the session
 * language and the JVM's default country. The log writer is held in a field so that helpers such
 * as showUserSelection write to the same file; each updatePrices call opens it and closes it in
 * its finally block.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDStockValueAvgpp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class used for average price changes 
 */

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PriceAvgUpdates implements MethodObject {
	
	ABSResourceBundle res;
	public static final String LOG_DIRECTORY = "PRICEUPDATE";

	private static final String PROCESSING_FILE_NAME = "InventoryValueChange_AVGPP";
	private static final String SP = " ";
	private static final String NEWLINE = "\r\n";
	private static final String TAB = "\t";
	private static final String COLUMN = ":";
	/**
	 * sdf builds the timestamp in the log file name (date, underscore, hour, 'h', minutes); sdf2
	 * is the readable time in the report header.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	private static final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * Set by updatePrices and read by showUserSelection, so the field must be assigned before any
	 * header line is written.
	 */
	private FileWriter logProcessing = null;
	
	String msg = null;  
	Session session = AppServer.getCurrentSession();
	
	IPDCurrency  pdCurrency;
	IPDStockValueAvgpp  pdStockValueAvgpp;

	/**
	 * Loaded per run; currencyDecimals sets the number of decimals in the new price shown in the
	 * report.
	 */
	Currency currency = null;  
	int currencyDecimals = 0;
	
	/**
	 * Field initializers run before this body, so the session is already set. The language code is
	 * lowercased and combined with the JVM's default country.
	 */
	public PriceAvgUpdates() {
		String languageCode =  session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase(); 
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
	}

	   
	public void updatePrices(ProxyCallbackProgressListener proxyPL, long businessUnitID, boolean allSizes, boolean allGrades, 
    		String fromSizeCode, String toSizeCode, String fromGradeCode, String toGradeCode, 
    		String productCode, long productID, long currencyID, String actualValue, String actualQty, 
    		int stockType, String customer, long customerID, String oldPieceValue, double newPieceValue, 
    		long reasonCodeID, String remark, boolean canCommit) throws Exception {
        
		ArrayList fileLines;

		String productDesc;
		String priceUpdateModeName;
		String priceUpdateMode;
		String name = "Average purchase price";
		String fLine;
		String logname = "";
		priceUpdateMode = canCommit ? res.getString("Definitive_Run") : res.getString("Test_Run");
		priceUpdateModeName = canCommit ? "Definitive" : "TestRun";		
		// The log file and the currency are set up before the try, so failures here propagate to
		// the caller instead of going to ExceptionHandlerServer.
		logProcessing = new FileEncodingWriter( createLogFile(PROCESSING_FILE_NAME, logname, priceUpdateModeName));		
		this.currency = getCurrency(currencyID);		
		this.currencyDecimals = this.currency.getDecimals();
		
		String newPieceValueStr = ABSUtil.formatDoubleValue(newPieceValue, 7, this.currencyDecimals);
		
        try {
            msg =  res.getString("Price_update_done_at") + TAB + COLUMN + SP + sdf2.format(Calendar.getInstance().getTime());
	        showMessage(proxyPL, logProcessing, msg, false);

            msg =  res.getString("Price_update_from") + TAB + COLUMN + SP + session.getSysUserProfile().getFullName();
	        showMessage(proxyPL, logProcessing, msg, false);

            msg =  res.getString("Price_update_mode") + TAB + COLUMN + SP + priceUpdateMode;
	        showMessage(proxyPL, logProcessing, msg, false);

            msg =  res.getString("Price_update_for") + TAB + COLUMN + SP + name;
	        showMessage(proxyPL, logProcessing, msg, false);

	        addNewLineToLog(logProcessing); 
	    	
            msg =  res.getString("msgSPProduct") + TAB + COLUMN + SP + productCode;
	        showMessage(proxyPL, logProcessing, msg, false);
			
	        showUserSelection(proxyPL, res.getString("msgFromSize"), allSizes, fromSizeCode, toSizeCode);
	        showUserSelection(proxyPL, res.getString("msgFromGrade"), allGrades, fromGradeCode, toGradeCode);
	        
	        msg = res.getString("msgStocktype") + TAB + COLUMN + SP + getStocktype(stockType);
	        showMessage(proxyPL, logProcessing, msg, false);
	        msg = res.getString("msgOldAveragePrice") + TAB + COLUMN + SP + oldPieceValue;
	        showMessage(proxyPL, logProcessing, msg, false);
	        msg = res.getString("msgNewAveragePrice") + TAB + COLUMN + SP + newPieceValueStr;
	        showMessage(proxyPL, logProcessing, msg, false);

	        addNewLineToLog(logProcessing); 
	        msg = res.getString("msgCustomer1") + TAB + COLUMN + SP + customer;
	        showMessage(proxyPL, logProcessing, msg, false);
	        addNewLineToLog(logProcessing);
	        // Header row: each title is right-padded to 20 characters (30 for the description) and
	        // the titles are separated by tabs, to line up with the data rows below.
	        msg = ABSUtil.rightPad(res.getString("Product_Code"), 20, ' ') + TAB + 
	        		ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + TAB +
	        		ABSUtil.rightPad(res.getString("Size_Code"), 20, ' ') + TAB +
	        		ABSUtil.rightPad(res.getString("msgQualityGrade"), 20, ' ') + TAB +
	        		ABSUtil.rightPad(res.getString("msgOldPrice"), 20, ' ') + TAB +
	        		ABSUtil.rightPad(res.getString("msgNewPrice"), 20, ' ');	        			
	        showMessage(proxyPL, logProcessing, msg, false);

			fileLines = this.pdStockValueAvgpp.updateAvgPrices(allSizes, allGrades, productID, 
    				fromSizeCode, toSizeCode, fromGradeCode, toGradeCode, stockType, customerID, newPieceValue, 
    				this.currency, remark, reasonCodeID);
			// first line holds the product description, the others "size|grade|old price"
			fLine = (String)fileLines.get(0);
			// The description is padded once and reused in every row.
			productDesc = ABSUtil.rightPad(fLine, 30, ' ');
    		int pos1;
    		int pos2;
			for (int i=1; i<fileLines.size(); i++) {
				fLine = (String)fileLines.get(i); 
				// For a line such as "M|A|12.50", the first and last bars split it into size M,
				// grade A and old price 12.50. Each line needs at least two bars. With only one,
				// the middle substring's start passes its end, substring throws, and the general
				// catch handles it.
				pos1 = fLine.indexOf("|");
				pos2 = fLine.lastIndexOf("|");
		        msg = ABSUtil.rightPad(productCode, 20, ' ') + TAB + 
	        			productDesc + TAB +
	        			ABSUtil.rightPad(fLine.substring(0, pos1), 20, ' ') + TAB +
	        			ABSUtil.rightPad(fLine.substring(pos1+1, pos2), 20, ' ') + TAB +
	        			ABSUtil.rightPad(fLine.substring(pos2+1), 20, ' ') + TAB +
	        			ABSUtil.rightPad(newPieceValueStr, 20, ' ');
		        showMessage(proxyPL, logProcessing, msg, false);
		        addNewLineToLog(logProcessing);
			}
			// The report is complete before this point. canCommit then only decides whether the
			// changes in the current Transaction are kept.
			if (canCommit)
				Transaction.commit();
			else
				Transaction.rollback();
        	proxyPL = null;
        	currency = null;
        	logProcessing.close();
    	}
   	    catch(ProcessCancelledException pce)
		{
			if (proxyPL!=null)
				proxyPL.setCancelledMessage(pce.getMessage());
		}
	   	catch (Exception ex) {
	   		ExceptionHandlerServer.handle(ex);
	   	}
	   	
	   	finally {
	   		// Runs on every path, including after the close in the try, and clears the field for
	   		// the next call.
	   		closeLog(logProcessing);
	   		logProcessing = null;
	   	}
    }
	
	/**
	 * The name is fileName_priceTypeName_runTypeName_timestamp.log. The folder is PRICEUPDATE
	 * under the configured log folder, or the relative PRICEUPDATE when no log folder is set, and
	 * it is created if needed.
	 */
	private File createLogFile(String fileName, String priceTypeName, String runTypeName) {
		
		Calendar cal = Calendar.getInstance();
    	fileName = fileName +"_" + priceTypeName + "_" + runTypeName + "_" + sdf.format(cal.getTime()) + ".log";
		
		String folder = null;
    	if (ABSFolders.getInstance().getLogFolder().length() > 0 )
    		folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
    	else
    		folder = LOG_DIRECTORY;
    	HelperTools.makeFolder(folder);		

		return new File(folder,fileName);
	}

	/**
	 * Sends the message to the listener first, then to the log. A log IOException is logged and
	 * swallowed so the run continues; proxyPL must not be null. Every call in this class passes
	 * error as false.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
		try {
			if(error) {
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		} catch (IOException ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
		}
	}

	private void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + NEWLINE);
	}

	/**
	 * Writes a single space followed by CRLF, not an empty line.
	 */
	private void addNewLineToLog(FileWriter fw) throws IOException {
		addToLog(fw, SP);
	}
	
	private void closeLog(FileWriter logProcessing) {
		try {
			if (logProcessing!=null)
				logProcessing.close();
		} catch (Exception ex) {
	        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
		}		
	}

	/**
	 * Creates a Currency with the given ID and lets pdCurrency fill in its details, such as the
	 * decimals.
	 */
	private Currency getCurrency(long currencyID) throws Exception {
		Currency currency = new Currency(currencyID);
		this.pdCurrency.loadInfo(currency);
		
    	return currency;
    }       

    /**
     * Prints "All" when the flag is set, otherwise "From <from> To <to>" with the bundle's words.
     */
    private void showUserSelection(ProxyCallbackProgressListener proxyPL, String name, boolean all, String from, String to) {
        String msg = name + TAB + COLUMN + SP;
        if (all) 
        	msg = msg + res.getString("All");
        else
        	msg = msg + res.getString("From") + SP + from + SP + res.getString("To") + SP + to;

		showMessage(proxyPL, logProcessing, msg, false);
    }


    /**
     * Returns noDecimals zeros, for example "00" for 2, to build the number pattern's fraction
     * part.
     */
    private String decimals (int noDecimals) {

    	StringBuffer str = new StringBuffer(noDecimals);
    	
    	for (int i=0; i < noDecimals; i++)
    		str.append("0");
    	
    	return new String(str);
    }

    /**
     * Returns length spaces, or an empty string for zero or a negative length.
     */
    private String dupSP(int length) {

    	if (length <= 0)
    		return "";
    		
    	StringBuffer s = new StringBuffer(length);
    	
    	for (int i=0; i < length; i++)
    		s.append(SP);
    	
    	return new String(s);
    }

    /**
     * With 2 decimals the pattern is "#####0.00", so 12.5 becomes "12.50". The target width is the
     * number of characters in the integer part plus 1 plus the decimals, here 2+1+2=5, and shorter
     * results are right-padded with '0'.
     */
    private String formatPrice(double price, int noDecimals) {
    	Object[] arg1 = { price };
    	String s = ABSUtil.rightPad(MessageFormat.format("{0,number,#####0." + decimals(noDecimals) + "}", 
    			arg1), Long.valueOf(String.valueOf((long)price)).toString().length() + 1 + noDecimals, '0');
    	arg1 = null;
    	
    	return s;
    }
 
    private String getFormattedPricesPerMinutes(double oldPrice, double newPrice, int noDecimals) {
    	return getFormattedPrices(oldPrice, newPrice, noDecimals, TAB + TAB + TAB, TAB + TAB);
    }
    
    /**
     * The leading space counts toward the length check. For example, " 12.50" has 6 characters,
     * which is at most 7, so the wider sep1 is used and short prices line up with longer ones.
     */
    private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals, String sep1, String sep2) {
    	
    	String s = "";

    	s += SP + formatPrice(oldPrice, noDecimals);
    	if (s.length() <= 7)
    		s += sep1 + formatPrice(newPrice, noDecimals);
    	else
    		s += sep2 + formatPrice(newPrice, noDecimals);
    		
    	return s;
	}

    private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals) {
    	return getFormattedPrices(oldPrice, newPrice, noDecimals, TAB + TAB, TAB);
    }
    
    /**
     * Maps 1, 2 and 3 to general stock, customer-related stock, and both; any other value gives an
     * empty string.
     */
    private String getStocktype(int stockType) {
    	String mess = "";
		switch (stockType) {
		case 1 : mess = res.getString("msgGeneralStock"); break;
		case 2 : mess = res.getString("msgCustomerRelated"); break;
		case 3 : mess = res.getString("msgGeneralStockAndCustomerRelated"); break;
		default : mess = ""; break;
		}
		return mess;
    }
}
