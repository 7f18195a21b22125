package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request its own instance, because the constructor reads the session,
 * plant and charset of the current user.
 */
@Service
@Scope("prototype")
public class ExportPOKardexShuttle implements MethodObject{
	
	/**
	 * Static, but assigned again by every constructor with the current session's language.
	 */
	protected static ABSResourceBundle res;
	private static final String CRLF = "\r\n"; 
	private static final String SEMICOLON = ";";
	private static final String SPACE = " ";
	private Charset asciiCharset;
	
	private String charsetName = "";
	private Session session;
	private Plant plant;
	
	private IPDReceiveInStockHistory pdReceiveInStockHistory;
	
	/**
	 * Constructor
	 * @throws ServerArchipelException
	 */
	public ExportPOKardexShuttle() throws ServerArchipelException {

		session = AppServer.getCurrentSession();
		plant = session.getCurrentBusinessUnit().getPlant();
		int chset = 0;
		
		res = ABSResourceBundle.getBundle("ExportPOKardexShuttle_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		
		try {
			// If the setting cannot be read, the error is only logged and chset falls back to 0,
			// so construction still completes.
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " "
					+"EXPORTCHARSET");
			chset = 0;
		}
		
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		
		// The encoding used for the export file is taken from the plant's EXPORTCHARSET setting,
		// not from the platform default.
		asciiCharset = Charset.forName(charsetName);
	}
	
	/**
	 * Exporteert de ontvangsten van een aankooporder naar het Kardex shuttle exportbestand
	 * @param purchaseOrderNo 
	 * @return 1 als geexporteerd, 0 als er niets te exporteren is, -2 bij een ongeldige exportdirectory
	 * @throws ServerArchipelException
	 * @throws IOException 
	 */
	public long exportPurchaseOrders(long purchaseOrderNo) throws ServerArchipelException, IOException{
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		String dirPath = "";
		String fileName = "SHUTTLE_PO.EXP";
		File directory = null;
		File file = null;
		
		try {
			dirPath = AppServer.getInstance().getStringSettingValue(plant,"EXPDIRSTOCKHANDLING");
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " "
					+"EXPDIRSTOCKHANDLING");
			dirPath = null;
			return -2;
		}
		
		// A blank or missing directory setting is reported with -2, the same code as a directory
		// that cannot be used.
		if (dirPath == null || dirPath.trim().equals(""))
			return -2;
		
		// maak de directories aan
		HelperTools.makeFolder(dirPath);
		
		// maak het exportbestand aan
		directory = new File(dirPath);
		file = new File(directory, fileName);
		
		try {
			// Only used to find out early whether the file can be created in the directory; an
			// existing file is kept.
			file.createNewFile();
		} catch (IOException ioe) {
			ExceptionHandlerServer.handleWithLogOnly(ioe, res.getString("msgDirectoryInvalid"));
			return -2;
		}
		
		// Opens in append mode whenever the file exists, which after createNewFile is always, so
		// each export adds lines after earlier ones instead of overwriting.
		fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
		osw = new OutputStreamWriter(fos, asciiCharset);
		
		try {
			
			ArrayList<ReceiveInStockHistory> rshList = this.pdReceiveInStockHistory.getCollectionForExportKardexShuttle(purchaseOrderNo);
			ReceiveInStockHistory rsh = null;
			PurchaseOrderHeader poh = null;
			String line = "";
			
			// Returning here still passes through the finally block, which closes the writer and
			// deletes the empty file.
			if (rshList==null || rshList.size() == 0)
				return 0; // no further actions needed
			
			Iterator<ReceiveInStockHistory> itRSH = rshList.iterator();
			
			while (itRSH.hasNext()) {
				
				rsh = itRSH.next();
				poh = rsh.getPurchaseOrderHeader();
				
				//	Write leverancierscode
				line = formatString(String.valueOf(poh.getSupplier().getSupplierNumber()), 6, true, '0');
				
				//	Write Brutofactor
				line += formatString(SPACE, 3);
								
				//	Write Nettofactor
				line += formatString(SPACE, 6);
				
				//	Write Ordernummer 
				line += formatString(String.valueOf(rsh.getPurchaseOrderNumber()), 6, true, '0');
				
				//	Journaal -> booking in kardex -> J -> leverancier stock
				line += formatString("J", 1);
				
				//	Write Artikelcode
				line += formatString(rsh.getProduct().getCode(), 6);
				
				//	Write Artikel Omschrijving
				line += formatString(rsh.getProduct().getDescription(session.getCurrentLanguage()).getDescription(), 30);
				
				//	Write Maatcode
				line += formatString(rsh.getSizeDefinition().getCode(), 3);
				
				//	Write Kwaliteitscode
				line += formatString(rsh.getQualityGrade().getCode(), 1);
				
				//	Write Partijnummer
				line += formatNumber(poh.getExportBatchnumber(), 6, true, false);
				
				//	Write Inkoopprijs
				line += formatString(SPACE, 12);
				
				//	Write Verkoopprijs
				line += formatString(SPACE, 12);
				
				// write opmerking van de aankooporder
				line += formatString(poh.getRemark(), 80);
				
				// write type = 3
				line += " 3";
				
				//	Einde regel
				line += CRLF;
				
				osw.write(line);
			}
			
			// Runs only after every line has been written, and the commit below follows it, so the
			// records are marked as exported only when the whole file was written.
			this.pdReceiveInStockHistory.updateForExportKardexShuttle(purchaseOrderNo);
			
			Transaction.commit();
			
			return 1;
		}
		catch (IOException ex){
			ExceptionHandlerServer.handle(ex);
			// An IOException while writing is handled and passed on to the caller, and the update
			// and commit are skipped.
			throw ex;
		}
		finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				// An empty file is removed, e.g. when nothing was to be exported and 0 was
				// returned, so no zero-byte export file is left behind.
				if (file != null && file.length() < 1){
					file.delete();
				}
			}
			catch (IOException ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}
	
	/**
	 * Returnt string met een bepaal aantal karakters 
	 * truncates als aantal te lang is
	 * @param str
	 * @param strLen
	 * @return
	 */
	private static String formatString(String str, int strLen, boolean rightAlign, char filler){
		String hlp = str;

		// A null value becomes all filler characters, so the fixed column layout of the line is
		// kept.
		if (hlp == null)
			hlp = ""; // empty string
		
		// Cuts the text before trimming, so a value that is too long keeps its first strLen
		// characters; padding then always gives exactly strLen characters.
		if (hlp.length() > strLen)
			hlp = hlp.substring(0, strLen);
		
		if (rightAlign)
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		else
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		
		return hlp;
	}
	
	/**
	 * Returnt string met een bepaal aantal karakters 
	 * truncates als aantal te lang is
	 * @param str
	 * @param strLen
	 * @return
	 */
	private static String formatString(String str, int strLen){
		return formatString(str, strLen, false, ' ');
	}

	private static String formatString(String str, int strLen, char filler){
		return formatString(str, strLen, false, filler);
	}
	

	/**
	 * Returns long formatted as String
	 * @param nr
	 * @param strLen
	 * @return
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft){
		
		String hlp = String.valueOf(nr);
		
		// A negative number is written as filler only, e.g. -5 with leadZero over 6 positions
		// gives "000000".
		if (nr < 0)
			hlp = "";
		
		hlp = hlp.trim();
		
		// if nr is longer than allowed, truncate it
		if (hlp.length() > strLen){
			// With truncLeft the last digits are kept: 1234567 over 6 positions gives "234567";
			// otherwise the first six, "123456".
			if (truncLeft)	// truncate left
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			else			// truncate right
				hlp = hlp.substring(0, strLen);
		}
		
		if (leadZero)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		
		return hlp;
	}
	
}
