/*
 * Builds container sticker print jobs as plain printer-command text, writes them to a
 * per-workstation file in the plant's print-jobs folder, and hands that file to
 * ABSUtil.printAsciiFile with the bin folder and the "CONTAINERSTICKER" job name. Each public
 * printStickers overload first stores the number of colli (on a packing note line, on one packing
 * note, or on several notes), then calls doPrint to write one header followed by one sticker per
 * colli. doPrint builds each sticker with getStickerDetail, which uses the formatString helpers to
 * cut fields to fixed widths. Errors in any public method are only logged, so callers get no
 * exception and no result.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the session, charset and
 * file name captured in the constructor belong to the request that obtained the bean.
 */
@Service
@Scope(value = "prototype")
public class PrintASCIIContainerStickerLST  implements MethodObject 
{
	private static final boolean DEBUG = false;
	
	private static final String EMPTY = "";
	private static final String CRLF           = "\r\n";
	private static final String CR             = "\r";
	private static final String LF             = "\n";
	private static final String TAB            = "\t";
	private static final String BLANK          = " ";
	private static final String BDE_SEPARATOR  = ";";
	
	private static final String SPACE          = " ";
	private static final char ESC_CHAR 		= 94;
	private static final char LINE_FEED_CHAR 	= 16;
	private static final char NULL_CHAR 		= 0;
	private static final char DOUBLE_QUOTES 	= 34;
	private static final String QUO = "'";
	private static final int LEFT_MARGIN  				= 0; 
	private static final int LEFT_MARGIN_DETAIL  		= 0;   
	private static final int LINES_PER_PAGE  			= 28;
	
	/**
	 * Taken once when the object is built; every later plant, workstation and business unit lookup
	 * reads this same session.
	 */
	private Session session = AppServer.getCurrentSession();
	
	private IPDPackingNote pdPackingNote;
	
	private IPDCustomer pdCustomer; 
	
	/**
	 * Used by every OutputStreamWriter here, so the sticker text is encoded with the charset
	 * chosen from the EXPORTCHARSET plant setting.
	 */
	private Charset asciiCharset;
	
	protected String charsetName = "";

	ABSResourceBundle res;
	private String strPrintJobsFolder = null;
	private String printFileName = "Sticker";
	private String binPath = null;

	/**
	 * Resolves the encoding, bin folder and reports folder once, so the print methods only open
	 * the file and write to it.
	 */
	public PrintASCIIContainerStickerLST() 
	{
		res = ABSResourceBundle.getBundle("PrintASCIIContainerStickerLST_Res");
		
		int chset = 0;
		
		try 
		{
			// The setting is read for the plant of the current business unit; if it cannot be
			// read, the error is logged and setting value 0 is used.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), 
					"EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting")+ " "+ "EXPORTCHARSET"); 
			chset = 0;
		};
		
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		asciiCharset = Charset.forName(charsetName);
		
		binPath = ABSFolders.getInstance().getBinFolder();

		strPrintJobsFolder = ABSFolders.getInstance().getUserReportsFolder();
		
		HelperTools.makeFolder(strPrintJobsFolder);
		
		// Naming the file after the workstation code gives each workstation its own sticker file.
		printFileName = "Sticker_"+session.getWorkstationCode()+".txt";		
	}
	// ***********************************************************************
	private FileOutputStream createFileOutputStream() throws IOException {
		
		// The folder depends on the plant code and is created on demand, so printing works on the
		// first call even if the folder does not yet exist.
		File printJobsFolder = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		
		if (printJobsFolder.isDirectory() == false)
		{
			printJobsFolder.mkdirs();
		}
			
		String printFileName = "Sticker_"+session.getWorkstationCode()+".txt"; 
		
		File file = new File(printJobsFolder,printFileName);
		// createNewFile has no effect when the file already exists; the stream below then
		// truncates it.
		file.createNewFile();
		
		// Opening without append means each print job replaces the previous job's content for this
		// workstation instead of adding to it.
		return new FileOutputStream(file.getAbsolutePath(), false); // false=start leeg, true=append
	}
	
	
	// ***********************************************************************
	// Writes the sticker header followed by one sticker per colli
	// ***********************************************************************
	private void doPrint(OutputStreamWriter osw, String regionCode, int routeNumber, int stopNumber,
				String customerName, String customerExtraName1, long customerNumber, String customerStreet, String customerStreet2,
				String customerCity, long departmentNumber, int noOfColli) throws IOException 
	{
		// The header is written once per call, even when several packing notes share one file in
		// the list overload.
		String sbuff = getStickerHeader();
		osw.write(sbuff);
		osw.flush();

		// Stickers are numbered from 1, so with noOfColli 3 they show 1/3, 2/3 and 3/3.
		for (int i = 0; i < noOfColli; i++)
		{
			sbuff = getStickerDetail(customerName, 
					customerExtraName1,
					customerStreet, 
					customerStreet2, 
					customerCity, 
					customerNumber, 
					departmentNumber, 
					i + 1, 
					noOfColli, 
					routeNumber, 
					stopNumber, 
					regionCode);

			osw.write(sbuff);
			osw.flush();
		};
	}	
	// ***********************************************************************
	// Printer setup commands sent once before the stickers
	// ***********************************************************************
	private String getStickerHeader() 
	{
		String sbuff         = "";
		sbuff += "\r\n";
		sbuff += "ON" +"\r\n";
		sbuff += "q480" +"\r\n";
		
		return sbuff;
	}	
	// ***********************************************************************
	// Printer commands for a single sticker
	// ***********************************************************************
	private String getStickerDetail(String customerName
			, String customerExtraName1
			, String street
			, String street2
			, String city
			, long customerNumber
			, long departmentNumber
			, int coliNr
			, int totalColli
			, int routeNumber
			, int stopNumber
			, String regionCode) {
		
		String sbuff         = "";

		// Begin Label
			sbuff += "\r\n";
			// Each sticker starts with this command and ends with "P1" below; the lines between
			// differ only in their leading numbers and their quoted text.
			sbuff += "N" +"\r\n";
		
			// Short names are joined on one line: "ACME" plus "Trading" is 11 characters, below
			// 45, so "ACMETrading" is printed with no separator. From 45 characters on, each part
			// goes on its own line, cut to 30 characters.
			if (customerExtraName1 != null)
			{
				if (customerName.trim().length() + customerExtraName1.trim().length() < 45) 
				{
					sbuff += "A440,60,1,4,2,1,N,"+DOUBLE_QUOTES + customerName.trim()+customerExtraName1.trim() +DOUBLE_QUOTES + CRLF; 
				}
				else 
				{
					sbuff += "A440,60,1,4,2,1,N,"+DOUBLE_QUOTES + formatString(customerName, 30).trim() +DOUBLE_QUOTES + CRLF;
					sbuff += "A385,60,1,4,2,1,N,"+DOUBLE_QUOTES + formatString(customerExtraName1, 30).trim() +DOUBLE_QUOTES + CRLF;
				}			
			}	
			else 
			{
				sbuff += "A440,60,1,4,2,1,N,"+DOUBLE_QUOTES + formatString(customerName, 30).trim() +DOUBLE_QUOTES + CRLF;				
			}
			// The street is cut to 25 characters; the city is only trimmed, with null giving an
			// empty string, so a long city is not shortened.
			sbuff += "A340,60,1,4,2,1,N,"+DOUBLE_QUOTES + formatString(street,25).trim()+", "+formatString(city).trim() + DOUBLE_QUOTES + CRLF;
			sbuff += "A295,60,1,4,2,1,N,"+DOUBLE_QUOTES + formatString(street2,30).trim() +DOUBLE_QUOTES + CRLF; 
			sbuff += "A250,80,1,3,1,1,N,"+DOUBLE_QUOTES + res.getString("Customer") +DOUBLE_QUOTES + CRLF; 
			sbuff += "A220,80,1,5,1,1,N,"+DOUBLE_QUOTES + customerNumber +DOUBLE_QUOTES + CRLF; 
			sbuff += "A250,400,1,3,1,1,N,"+DOUBLE_QUOTES + res.getString("Department") +DOUBLE_QUOTES + CRLF;
			// The department number is cut to its first 4 digits, so 12345 prints as "1234".
			sbuff += "A220,400,1,5,1,1,N,"+DOUBLE_QUOTES +  formatString(new StringBuilder().append(departmentNumber).toString(),4).trim() +DOUBLE_QUOTES + CRLF; 
			sbuff += "A220,560,1,5,1,1,N,"+DOUBLE_QUOTES + coliNr + "/" + totalColli +DOUBLE_QUOTES + CRLF; 
			sbuff += "A150,80,1,3,1,1,N,"+DOUBLE_QUOTES + res.getString("Route") +DOUBLE_QUOTES + CRLF;
			// A negative route or stop number prints as empty quotes; the packing note overloads
			// pass -1 when a note has no route.
			sbuff += "A110,80,1,5,1,1,N,"+DOUBLE_QUOTES + (routeNumber >= 0 ? new StringBuilder().append(routeNumber).toString(): "")  + DOUBLE_QUOTES + CRLF; 
			sbuff += "A150,400,1,3,1,1,N,"+DOUBLE_QUOTES + res.getString("Stop") +DOUBLE_QUOTES + CRLF;
			sbuff += "A110,400,1,5,1,1,N,"+DOUBLE_QUOTES + (stopNumber >= 0 ? new StringBuilder().append(stopNumber).toString() : "") +DOUBLE_QUOTES + CRLF; 		
			// The region code is cut to 3 characters and kept between two spaces.
			sbuff += "A110,560,1,5,1,1,N,"+DOUBLE_QUOTES + SPACE+ formatString(regionCode,3).trim()+ SPACE + DOUBLE_QUOTES + CRLF;
		
		// Closing Label
			sbuff += "P1"+CRLF;
			
		return sbuff;
	}

	// ===================================
	// PUBLIC FUNCTIONS
	// ===================================
	// ===================================
	public void printStickers(String regionCode
			, int routeNumber
			, int stopNumber
			, String customerName
			, String customerExtraName1
			, long customerNumber
			, String customerStreet
			, String customerStreet2
			, String customerCity
			, long departmentNumber
			, int noOfColli
			, long pnlID) {
		
		// A zero or negative colli count returns before any file is opened or any count is stored.
		if (noOfColli <= 0) return;
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try
		{
			fos = createFileOutputStream();
			osw = new OutputStreamWriter( fos, asciiCharset);
			
			// The count is stored only for a positive line ID; with 0 the stickers are still
			// printed but nothing is stored.
			if (pnlID > 0)
			{
				// Store noOfColli for that PackingNoteline 
				pdPackingNote.storeNumberOfColliGivenPNL(noOfColli, pnlID);
			}
			
			doPrint(osw, regionCode, 
					routeNumber, 
					stopNumber, 
					customerName, 
					customerExtraName1, 
					customerNumber, 
					customerStreet, 
					customerStreet2,
					customerCity,
					departmentNumber,					 
					noOfColli);
			
			// The file has been fully written and flushed by doPrint before it is handed to the
			// printer.
			ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), binPath, session.getWorkstationCode(), "CONTAINERSTICKER", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrPrintingStickers"));
		}
		finally
		{
			// The writer is closed before the file stream; closing the writer also closes the
			// stream it wraps, so the second close has nothing left to release.
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}		
		
	}

	// ===================================
	public void printStickers(long pnID, int noOfColli) {
		if(noOfColli <= 0) return;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;		
		
		try
		{
			fos = createFileOutputStream();
			osw = new OutputStreamWriter( fos, asciiCharset);
			
			// Store noOfColli for this Packingnote
			PackingNote pn = pdPackingNote.getPackingNoteForContainerStickerLST(pnID);
			pn.setNumberOfColli(noOfColli);
			
			pdPackingNote.storeNumberOfColli(pn);
			
			// Committing before printing keeps the stored colli count even if a later step throws
			// and the print is only logged.
			Transaction.commit();
			
			String extraname1 = pdCustomer.getExtraname1ByCustomerId(pn.getCustomer().getID());
			pn.getCustomer().setExtraname1(extraname1);
			
			Address address = pn.getCustomer().getVisitAddress();
			// A customer without a visit address gets an empty Address, so the address fields
			// reach formatString as whatever an empty Address returns instead of failing on null.
			if(address==null)
				address = new Address();
			
			doPrint(osw, 
					pn.getProcessBU().getRegion().getCode(),
					pn.getRoute() != null ? pn.getRoute().getRouteNumber():-1, 
					pn.getStopNumber(),
					pn.getCustomer().getName(),
					pn.getCustomer().getExtraname1(), 
					pn.getCustomer().getNumber(), 
					address.getStreet(), 
					address.getStreet2(),
					address.getCity(),
					pn.getDepartment().getNumber(),					 
					noOfColli);
			
			ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), binPath, session.getWorkstationCode(), "CONTAINERSTICKER", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrPrintingStickers"));
		}
		finally
		{
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}
	// ===================================
	public void printStickers(ArrayList packingNoteIDs, int noOfColli) {
		if (noOfColli <= 0)
			return;
		
		// A null or empty ID list returns before any database access or file creation.
		if (packingNoteIDs == null || packingNoteIDs.size() == 0)
			return;
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;	
		
		try
		{
			ArrayList packingNotes = pdPackingNote.getPackingNotesForContainerStickerLST(packingNoteIDs);
			// No file is created or printed when none of the IDs yields a packing note.
			if (packingNotes != null && packingNotes.size() != 0)
			{
				fos = createFileOutputStream();
				osw = new OutputStreamWriter( fos, asciiCharset);
				
				PackingNote pn = null;			
				Iterator it = packingNotes.iterator();
				// Every packing note is appended to the same open file with the same colli count,
				// and the file is printed once after the loop.
				while(it.hasNext())
				{
					pn = (PackingNote)it.next();
					
					String extraname1 = pdCustomer.getExtraname1ByCustomerId(pn.getCustomer().getID());
					pn.getCustomer().setExtraname1(extraname1);
					
					// Store noOfColli for this Packingnote
					pn.setNumberOfColli(noOfColli);
					
					// Unlike the single-note overload, no commit is made in this method after
					// storing the counts.
					pdPackingNote.storeNumberOfColli(pn);			
					
					Address address = pn.getCustomer().getVisitAddress();
					if(address==null)
						address = new Address();
					
					doPrint(osw, 
							pn.getProcessBU().getRegion().getCode(),
							pn.getRoute() != null ? pn.getRoute().getRouteNumber():-1, 
							pn.getStopNumber(),
							pn.getCustomer().getName(),
							pn.getCustomer().getExtraname1(), 
							pn.getCustomer().getNumber(), 
							address.getStreet(), 
							address.getStreet2(),
							address.getCity(),
							pn.getDepartment().getNumber(),					 
							noOfColli);
				}   
				
				
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), binPath, session.getWorkstationCode(), "CONTAINERSTICKER", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
			}			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrPrintingStickers"));
		}
		finally
		{
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}		
	}

	//======================================================================================================
	// Helper functions
	//======================================================================================================
	private String formatString(String hlp) 
	{
		// Null becomes an empty string; otherwise leading and trailing blanks are removed, with no
		// length limit.
		if(hlp == null)
			return "";
		
		return hlp.trim();
	}
	
	// **********************************************************
	private String formatString(String str, int strLen) 
	{
		// The string is cut to strLen and then padded with blanks: "Main Street 12" with 5 becomes
		// "Main", padded back to "Main ". Null gives a field of blanks, and 0 gives an empty
		// string.
		if(strLen == 0)
			return "";
		
		String hlp = str;
		
		if(hlp == null)
			hlp = "";
		
		if(hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
		
		return hlp;
	}
	// **********************************************************
	private String formatString(String str, int strLen, char charToFill) 
	{
		if(strLen == 0)
			return "";
		
		String hlp = str;
		
		if(hlp == null)
			hlp = "";
		
		if(hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.rightPad(hlp.trim(), strLen, charToFill);
		
		return hlp;
	}
	// ---------------------------------------------------------
	private String formatStringRightAlign(String str, int strLen) 
	{
		String hlp = str;
		if(hlp == null)
			hlp = "";
		
		if(hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.LeftPad(hlp.trim(), strLen, ' ');
		
		return hlp;
	}
	// ***********************************************************************
	// Format a long, so that its stringlength is equal to strLen.
	//	the 4 parameter indicates if we wants to truncate from the left if input string is bigger than strLen 
	//	the 5 parameter indicates if we want to return a blank if the long = 0 
	// ***********************************************************************
	private String formatNumber(long nr, int strLen,boolean leadZero,boolean truncLeft) 
	{
		return formatNumber(nr, strLen, leadZero, truncLeft, false);
	}	
	/**
	 * Converts the number to a string, cuts it to strLen and then pads it on the left.
	 */
	private String formatNumber(long nr, int strLen,boolean leadZero,boolean truncLeft, boolean ifZeroReturnSpace) 
	{		    
		String hlp = String.valueOf(nr);
		
		// in case this number is zero and we don't want zero's to be printed 
		if(nr == 0 && ifZeroReturnSpace == true) 
			return ABSUtil.LeftPad("", strLen, ' ');
		
		hlp = hlp.trim();		
		
		// With strLen 3, 12345 becomes "345" when truncLeft is true and "123" when it is false.
		if(hlp.length() > strLen) 
		{
			if(truncLeft) {
				// truncate from the left
				hlp = hlp.substring(hlp.length()-strLen, hlp.length());
			}
			else {
				// truncate from the right
				hlp = hlp.substring(0, strLen);
			}
		}		
		
		// Zero padding applies only to non-negative numbers: 42 with width 5 and leadZero gives
		// "00042", while -42 is padded with blanks.
		if(leadZero && nr >= 0)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		
		return hlp;
	}
	// ***********************************************************************
	// Format a double, so that its stringlength is equal to strLen.
	// Output string will have noOfDecimals decimal digits
	// ***********************************************************************	
	private String formatDouble(double qty, int noOfDecimals, int strLen) 
	{
		return formatDouble(qty, noOfDecimals, strLen, false);
	}
	/**
	 * The value is rounded to noOfDecimals before the zero test, so 0.004 with 2 decimals is
	 * treated as zero and returns a blank field.
	 */
	private String formatDouble(double qty, int noOfDecimals, int strLen, boolean ifZeroThenSuppress) 
	{
		double d = ABSUtil.round(qty, noOfDecimals);
		
		if(d == 0)
			return formatString("",strLen);
		
		// NumberFormat.getInstance follows the default locale, so the decimal separator depends on
		// the server locale. Grouping is switched off, so 1234.5 with 2 decimals becomes "1234.50"
		// in a locale that uses a point, before left padding.
		NumberFormat nf     = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(noOfDecimals);
		nf.setMaximumFractionDigits(noOfDecimals);
		nf.setParseIntegerOnly(false);
		nf.setGroupingUsed(false);
		String hlp = nf.format(d);
		
		return ABSUtil.LeftPad(hlp, strLen, ' ');
	}	
	

}
