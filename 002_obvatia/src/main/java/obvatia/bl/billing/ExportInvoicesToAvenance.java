/*
 * Writes a master account's invoices from a date range to a fixed-width text file of three record
 * lines per invoice, and echoes progress to a listener and to a log file. exportInvoicesToAvenance
 * opens the log and export writers, reading the target folder and file name from plant settings,
 * then hands both writers to exportToAvenance. exportToAvenance loads the invoices and builds each
 * invoice's text with getAvenanceInvoice. The constructor must run first, because it sets the
 * charset and the integer number format that every step shares.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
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
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the session, formatters
 * and charset taken at construction belong to that caller.
 */
@Service
@Scope(value = "prototype")
@SuppressWarnings("serial")
public class ExportInvoicesToAvenance implements MethodObject {

	private ABSResourceBundle resourceBundle;
	
    protected static final char DECIMAL_SEPARATOR = '.';
    protected static final char SPACE = ' ';
    protected static final char REPLACE_SEPARATOR = ',';
    protected static final char SEPARATOR = ';';
    
    private static final String UNDERSCORE = "_";
    private static final String LOG_NAME = "ExportInvoicesToAvenance";
    private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	public static final int COL1 = 12;
	public static final int COL2 = 10;
	public static final int COL3 = 12;
	public static final int COL4 = 30;
	public static final int COL5 = 14;
    
    /**
     * Field initializers run before the constructor body, so the session is already set when the
     * constructor reads its language and business unit.
     */
    protected Session session = AppServer.getCurrentSession();
    protected IPDCustomer pdCustomer;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDPlant pdPlant;
    protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("ddMMyy");
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("ddMMyyyy");
    protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * The quoted literals put a leading underscore before the date, so log names get two
     * underscores between the search name and the timestamp.
     */
    protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");
    protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
    private NumberFormat numberFormat;
    protected String charsetName = "";
    
    /**
     * Falls back to charset setting 0 after logging when EXPORTCHARSET cannot be read, so a
     * missing setting does not stop construction.
     */
    public ExportInvoicesToAvenance() throws ServerArchipelException{
    	super();
    	resourceBundle = ABSResourceBundle.getBundle("ExportToAvenance_Res", 
    			new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
    	Plant plant = session.getCurrentBusinessUnit().getPlant();
    	int chset = 0;
    	try {
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
			        resourceBundle.getString("msgErrSysSetting") + SPACE + "EXPORTCHARSET");
			chset = 0;
		}
    	charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        // Zero fraction digits and no grouping keep invoice numbers and cent amounts as plain
        // digit runs, so the fixed-width fields hold no separators.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setParseIntegerOnly(true);
        numberFormat.setGroupingUsed(false);
    }

    /**
     * Opens the log first, so failures in the later steps can still be written to it. If either
     * export setting is missing, the method reports through the listener and returns, and the
     * finally block closes the log already opened.
     */
    public void exportInvoicesToAvenance(ProxyCallbackProgressListener progressListener, long masterAccountID, 
    		Date fromDate, Date toDate) throws ServerArchipelException {

        FileOutputStream fileStream = null;
        OutputStreamWriter fileWriter = null;
        FileOutputStream logStream = null;
        OutputStreamWriter logWriter = null;

        try {
            Customer masterAccount = new Customer(masterAccountID);
            pdCustomer.load(masterAccount);

            Date cDate = new Date(Calendar.getInstance().getTime().getTime());

            // Creating the log FileOutputStream
            File logDir = new File(ABSFolders.getInstance().getLogFolder());
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            File logFile = new File(ABSFolders.getInstance().getLogFolder(),
            		LOG_NAME + UNDERSCORE + masterAccount.getSearchName() + UNDERSCORE + dateTimeFormat.format(cDate) + ".log");
            // Appends when a log of the same name exists, which happens when the same account is
            // exported twice within one minute.
            logStream = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());          
            logWriter = new OutputStreamWriter(logStream, charsetName);

            BusinessUnit businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
            pdBusinessUnit.loadInfo(businessUnit);
            pdPlant.loadInfo(businessUnit.getPlant());

            String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(),
            		"EXPDIRAVENANCE");
            if (exportDirName == null) {                
                progressListener.setErrorMessage(resourceBundle.getString("msgErrSysSetting") + SPACE
                        + "EXPDIRAVENANCE");
                return;
            }

            String exportFileName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(),
            		"EXPFILENAMEAVENANCE");
            if (exportFileName == null) {                
                progressListener.setErrorMessage(resourceBundle.getString("msgErrSysSetting") + SPACE
                        + "EXPFILENAMEAVENANCE");
                return;
            }
            // With a daily date suffix, a second run on the same day writes to the same file name.
            exportFileName = exportFileName + UNDERSCORE + dateFormat2.format(cDate) + ".txt";

            // Creating the FileOutputStream
            File dir = new File(exportDirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(exportDirName, exportFileName);

            // Append is false, so a same-day rerun replaces the earlier file rather than adding to
            // it.
            fileStream = new FileOutputStream(file.getAbsolutePath(), false);            
			fileWriter = new OutputStreamWriter(fileStream, charsetName);

            exportToAvenance(progressListener, fileWriter, logWriter, masterAccount, fromDate, toDate);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            try {
                // logWriter is still null if the failure came before the log was opened;
                // showErrorMessage then skips the log and only tells the listener.
                showErrorMessage(progressListener, logWriter, 
                		resourceBundle.getString("msgError") + SPACE + ex.getMessage());
            } catch (IOException ioe) {
                ExceptionHandlerServer.handle(ioe);
            }

        } finally {

            // Each writer is closed before its stream so buffered characters are flushed. If one
            // close throws, the remaining closes in this block are skipped.
            try {
                if (fileWriter != null) {fileWriter.close();}
                if (fileStream != null) {fileStream.close();}
                if (logWriter != null) {logWriter.close();}
                if (logStream != null) {logStream.close();}
            } catch (Exception ex) {
                try {
                    ExceptionHandlerServer.handle(ex, "", "", false, true);
                } catch (Exception e) {/*nothing to do*/}
            }
        }
    }

    /**
     * Writes a header block of user, time and selection to listener and log, then one three-line
     * record per invoice. When no invoices are found it returns, leaving the export file empty.
     */
    public void exportToAvenance(ProxyCallbackProgressListener progressListener, OutputStreamWriter exportFile, 
    		OutputStreamWriter logFile, Customer masterAccount, Date fromDate, Date toDate)
            throws ServerArchipelException, IOException {

        Date cDate = new Date(System.currentTimeMillis());

        showMessage(progressListener, logFile, resourceBundle.getString("titleExportInvoicesToAvenance"));
        showMessage(progressListener, logFile, resourceBundle.getString("user") + SPACE
                + session.getSysUserProfile().getName());
        showMessage(progressListener, logFile, resourceBundle.getString("date-time") + SPACE
                + dateTimeFormat1.format(cDate));
        showMessage(progressListener, logFile, " ");
        showMessage(progressListener, logFile, resourceBundle.getString("selection"));
        showMessage(progressListener, logFile, resourceBundle.getString("masterAccount") + ": "
                + masterAccount.getNumber() + SPACE + masterAccount.getName());
        
        showMessage(progressListener, logFile, resourceBundle.getString("fromInvDate") + SPACE 
                + dateFormat3.format(fromDate) + SPACE + resourceBundle.getString("to") + SPACE
                + dateFormat3.format(toDate));
        showMessage(progressListener, logFile, " ");

        ArrayList invoices = pdInvoiceHeader.getInvoicesForAvenanceExport(masterAccount.getID(), fromDate, toDate);
        if (invoices == null || invoices.size() == 0) {           
            showErrorMessage(progressListener, logFile, 
            				resourceBundle.getString("No_invoice_found_to"));
            return;
        }

        // The bar gets one unit per invoice, advanced after each record is written.
        progressListener.setNoOfUnitsBar(invoices.size());

        String sbuf = "";
        InvoiceHeader ih;
        
        for (Iterator itInvoices = invoices.iterator(); itInvoices.hasNext();) {
        	
            ih = (InvoiceHeader) itInvoices.next();            
            showMessage(progressListener, logFile, resourceBundle.getString("Invoice") + SPACE
                            + numberFormat.format(ih.getInvoiceNumber()) + SPACE 
                            + resourceBundle.getString("exportedOk"));

            sbuf = getAvenanceInvoice(ih);

            exportFile.write(sbuf);
            // Flushing per invoice means that, if a later invoice throws, the file already holds
            // every complete record before it.
            exportFile.flush();
            progressListener.incrementBar();
        }
        showMessage(progressListener, logFile, " ");
        showMessage(progressListener, logFile, resourceBundle.getString("totalInvoices")
                + SPACE + numberFormat.format(invoices.size()));        
        showMessage(progressListener, logFile, " ");
    }
    
    /**
     * Builds three CRLF-ended lines that share one layout: a fixed 9-character code, the ddMMyy
     * date, the invoice number right-aligned in 20, the plant name left-aligned in 20, "0" plus
     * the 4-digit name number, "E", a D/C flag and a 13-digit zero-padded amount in cents. For net
     * 100.00 and pay 121.00 the lines end D0000000010000, D0000000002100 and C0000000012100.
     */
    private String getAvenanceInvoice(InvoiceHeader ih) {
    	String sbuf = "";
    	
    	//output row 1-----------------------------
    	sbuf = "000004611";
    	//formaat DDMMJJ (ddmmjj)
    	sbuf = sbuf + dateFormat1.format(ih.getInvoiceDate());
    	sbuf = sbuf + formatString(numberFormat.format(ih.getInvoiceNumber()), 20, true);
    	sbuf = sbuf + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 20);
    	// Computed once and reused in all three lines.
    	String billStr = getBillToNameAsNumber(ih.getDebtor().getName());
    	//de posities 2 t/m 5 van de naam worden als getal opgenomen
    	sbuf = sbuf + "0" + formatString(billStr, 4);
    	sbuf = sbuf + "E";
    	//Indien de amount negatief is, is er sprake van een creditfactuur. 
    	//Dat wordt in deze string dan verwerkt aan de hand van de D of C. De amount zelf blijft dan positief.
    	if (ih.getTotalAmountExclVAT() < 0) {
    		sbuf = sbuf + "C";
    	}
    	else {
    		sbuf = sbuf + "D";
    	}
    	// Multiplying by 100 can leave float noise such as 114.99999999999999. numberFormat, with
    	// zero fraction digits, rounds it back to 115 when formatting.
    	double amtExclVat = ABSUtil.round(ih.getTotalAmountExclVAT(), 2) * 100;
    	if (amtExclVat < 0) {
    		amtExclVat = -1 * amtExclVat;
    	}
    	//bedragen: zonder decimale punt of komma. De laatste twee posities zijn automatisch de decimalen.
    	sbuf = sbuf + formatString(numberFormat.format(amtExclVat), 13, true, '0');
    	sbuf = sbuf + CRLF;
    	//output row 2-----------------------------
    	sbuf = sbuf + "000001900";
    	sbuf = sbuf + dateFormat1.format(ih.getInvoiceDate());
    	sbuf = sbuf + formatString(numberFormat.format(ih.getInvoiceNumber()), 20, true);
    	sbuf = sbuf + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 20);
    	sbuf = sbuf + "0" + formatString(billStr, 4);
    	sbuf = sbuf + "E";
    	// The VAT line is the difference of the two rounded totals. For net -50.00 and pay -60.50
    	// the difference is -10.50, giving C and 0000000001050.
    	if (ABSUtil.round(ih.getPayThisAmount(), 2) - ABSUtil.round(ih.getTotalAmountExclVAT(), 2) < 0) {
    		sbuf = sbuf + "C";
    	}
    	else {
    		sbuf = sbuf + "D";
    	}
    	double vatAmt = (ABSUtil.round(ih.getPayThisAmount(), 2) - ABSUtil.round(ih.getTotalAmountExclVAT(), 2)) * 100;
    	if (vatAmt < 0) {
    		vatAmt = -1 * vatAmt;
    	}
    	sbuf = sbuf + formatString(numberFormat.format(vatAmt), 13, true, '0');
    	sbuf = sbuf + CRLF;
    	//output row 3-----------------------------
    	sbuf = sbuf + "656012463";
    	sbuf = sbuf + dateFormat1.format(ih.getInvoiceDate());
    	sbuf = sbuf + formatString(numberFormat.format(ih.getInvoiceNumber()), 20, true);
    	sbuf = sbuf + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 20);
    	sbuf = sbuf + "0" + formatString(billStr, 4);
    	sbuf = sbuf + "E";
    	// The flag is inverted against the other two lines: a positive pay amount gets C, and a
    	// negative one gets D.
    	if (ABSUtil.round(ih.getPayThisAmount(), 2) < 0) {
    		sbuf = sbuf + "D";
    	}
    	else {
    		sbuf = sbuf + "C";
    	}
    	double payAmt = ABSUtil.round(ih.getPayThisAmount(), 2) * 100;
    	if (payAmt < 0) {
    		payAmt = -1 * payAmt;
    	}
    	sbuf = sbuf + formatString(numberFormat.format(payAmt), 13, true, '0');
    	sbuf = sbuf + CRLF;
    	return sbuf;
    }
    
    /**
     * Parses characters 2 to 5 of the trimmed name into a zero-padded 4-digit string. For "A1234X"
     * the tail "1234X" is cut to "1234" and returned as "1234". Names of one character or fewer
     * give "0000".
     */
    private String getBillToNameAsNumber(String name)
	{
		String str = "";
		long number = 0;
		String hlp = trimString(name);
		if (hlp == null || hlp.length() <= 1) {
			return formatString("0", 4,true, '0');
		} 
		else {
			str = hlp.substring(1, hlp.length());
			// Only a tail of more than four characters is kept. For "A123" the tail becomes empty,
			// so parsing fails and the result is "0000".
			if (str != null && str.length() > 4) {
				str = str.substring(0, 4);
			} 
			else {
				str = "";
			}
			try {
				// Non-digits in the four characters, as in "12XY", also drop to 0. Parsing drops
				// leading zeros, and the padding below restores them.
				number = Long.parseLong(str);
			} 
			catch (NumberFormatException ex) {
				number = 0;
			}
			str = String.valueOf(number);
			return formatString(str, 4, true, '0');
		}
	}
    
    private String trimString(String str)
	{
	  if (str == null) return "";
	  return str.trim();
	}
	  
	private String formatString(String str, int strLen, boolean rightAlign)
	{
	  return formatString(str, strLen, rightAlign, SPACE);
	}
	 
	/**
	 * Cuts the string to strLen, trims it, then pads it with filler via ABSUtil: on the left when
	 * rightAlign is set, otherwise on the right. Null is treated as empty. Because the trim comes
	 * after the cut, a value with trailing blanks inside the limit still gets padded back to
	 * width.
	 */
	private String formatString(String str, int strLen, boolean rightAlign, char filler)
	{
	   String hlp = str;
	   if (hlp == null) hlp = "";
	   if (hlp.length() > strLen) 
	   {
		 hlp = hlp.substring(0, strLen);
	   }
	  if (rightAlign) {
		  hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
	  }
		 else {
			 hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		 }
	  return hlp;
	 }
	 
	 private String formatString(String str, int strLen)
	{
	  return formatString(str, strLen, false, SPACE);
	}
	 
    /**
     * Either target may be null and is then skipped. Log lines end in CRLF, the same as the export
     * records.
     */
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, 
    		OutputStreamWriter log, String message) throws ProcessCancelledException, IOException {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (log != null) {
            log.write(message + CRLF);
        }
    }

    /**
     * Same dual output as showErrorMessage, but it sets the listener's normal message rather than
     * its error message.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, 
    		OutputStreamWriter log, String message) throws ProcessCancelledException, IOException{
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (log != null) {
            log.write(message + CRLF);
        }
    }
}
