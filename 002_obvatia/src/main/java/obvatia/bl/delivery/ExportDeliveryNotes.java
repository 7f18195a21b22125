/*
 * Exports a plant's pending packing notes into a semicolon-separated text file in the directory
 * named by the plant's EXPDIRTVN setting, and writes a readable log under the log folder's
 * "processes" subfolder. initialize must run first: it stores the plant, loads the resource bundle
 * for the session language and resolves the export charset from the EXPORTCHARSET setting.
 * exportDeliveryNote then opens the log and the export file and hands the writer and log to
 * pdPackingNote. It marks the notes exported and commits, rolling back on failure. writeLineinLogs
 * turns one note into a file record and a matching log row, and an export file left empty is
 * deleted.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportDeliveryNotes implements MethodObject {
	/**
	 * Static, so it is shared by every instance; initialize sets it, and the static helpers
	 * showMessage and writeLineinLogs read it, so some instance must have been initialized before
	 * they are called.
	 */
	protected  static ABSResourceBundle res;
	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String SEMICOLON = ";";

	private Charset asciiCharset;
	
	private String charsetName="";

	private Plant plant;
	
	private IPDPlant pdPlant;
	private IPDPackingNote pdPackingNote;
	
	/**
	 * Read once when the instance is built; prototype scope gives each lookup a new instance and
	 * so the session current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();

	public void initialize(Plant plant) throws ServerArchipelException {
		this.plant = plant;
		res = ABSResourceBundle.getBundle("ExportDeliveryNote_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		pdPlant.loadInfo(plant);
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			// An unreadable setting falls back to 0, which getCharsetForSystemSetting still maps
			// to a charset name.
			chset = 0;
		}


		charsetName =  ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws an unchecked exception for an unknown or unsupported name, and
		// that exception leaves initialize uncaught.
		asciiCharset = Charset.forName(charsetName);

	}
	
	/**
	 * Exports the plant's packing notes to a file in the configured export directory.
	 * 
	 * @throws ServerArchipelException
	 * 
	 */
	public void exportDeliveryNote() throws ServerArchipelException {

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File directory = null;
		FileWriter logProcessing = null;
		File file=null;
		try {
			// -------------------------------------------------------------------------------------------------------
			// ----------------------------------- check param -------------------------------------------------------
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar cal = Calendar.getInstance();
			// Fourteen digits from year to second on a 24-hour clock, so two exports in the same
			// second target the same file name.
			String logMask = sdf.format(cal.getTime());
			String fileName = logMask + ".txt";


			File logF = createLogFile();

			logProcessing = new FileEncodingWriter(logF);
			String dirPath = "";
			try{
				dirPath = AppServer.getInstance().getStringSettingValue(plant, "EXPDIRTVN");
			} catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting") + " " + "EXPDIRTVN");
				// A failed lookup is turned into null so it takes the same "no directory" path as
				// a blank setting.
				dirPath = null;
			}

			if ( dirPath == null || dirPath.trim().equals("") )
			{
				ExceptionHandlerServer.addToLog(res.getString("msgNoDirectory"));
				showMessage(logProcessing, res.getString("msgNoDirectory"));
				// The finally block still runs and closes the log; file is still null, so nothing
				// is deleted.
				return;
			} else{
			
				// -------------------------------------------------------------------------------------------------------
				// --------------------------------------- do the job ----------------------------------------------------
	
				HelperTools.makeFolder(dirPath);
				directory = new File(dirPath);
				file = new File(directory, fileName);
		    	
		    	try {
					// createNewFile returns false rather than throwing when the file already
					// exists, so an existing file is reused.
					file.createNewFile();
				} catch (IOException ioe) {
		    		ExceptionHandlerServer.handleWithLogOnly(ioe, res.getString("msgDirectoryInvalid"));
					showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
	    			throw ioe;
				}
				
				// The second argument makes the stream append when the file already exists, so a
				// second run in the same second adds to the earlier file instead of truncating it.
				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				osw = new OutputStreamWriter(fos,asciiCharset);
				exportDeliveryNote(plant,osw, logProcessing);
			}
		} catch (Exception ex) {
			// Every failure is reported and rolled back here, and the method returns normally
			// without rethrowing to the caller.
			ExceptionHandlerServer.handle(ex);
			Transaction.rollback();
			return;
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				closeLog(logProcessing);
				// an empty export file is removed
				if(file != null && file.length() < 1){
					file.delete(); 
				}
				

			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

	}
	
	
	/**
	 * create log file in the process folder.
	 */
	protected File createLogFile() {

		Calendar cal = Calendar.getInstance();
		// Uses hh, a 12-hour clock with no AM/PM marker, unlike the HH in the export file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String logMask = "ExportDeliveryNotes_" + sdf.format(cal.getTime());
		String fileName = logMask + ".log";

		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToDeliveryNotes"));
		}
	}
	
	protected static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
	}
	
	/**
	 * A null log is ignored and write errors are only logged, so logging problems never abort the
	 * export.
	 */
	protected static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to") );
			}
		}
	}

	

	/**
	 * Write line of the file template: DeliveryDate;CustomerNumber;Reference;TotalAmount;NoteNumber;
	 * 
	 * @param sdf
	 * @param pn
	 * @param osw
	 * @param log
	 */
	public static void writeLineinLogs(SimpleDateFormat sdf, PackingNote pn, OutputStreamWriter osw, FileWriter log)
	{
		String line = "";
		String lineLog = "";
		try {
			String strTmp = sdf.format(pn.getDeliveryDate());
			line = fmt(strTmp) + SEMICOLON;
			lineLog = fmt(strTmp) + SPACE + SPACE;
			// The legacy customer number is preferred; the numeric customer number is used only
			// when the legacy one is null.
			strTmp = pn.getDeliveryPoint().getCustomer().getLegacyCustomerNumber() != null ? pn.getDeliveryPoint().getCustomer().getLegacyCustomerNumber() : String.valueOf(pn.getDeliveryPoint().getCustomer().getNumber());
			line = line + fmt(strTmp) + SEMICOLON;
			// The log row pads columns to widths 13, 16 and 9 so rows line up under the header,
			// while the file record uses only separators.
			lineLog = lineLog + ABSUtil.rightPad(fmt(strTmp), 13, ' ');
			
			// The reference falls back to the remark when it is null; fmt turns a null remark into
			// an empty field.
			strTmp = pn.getReferenceNumber() != null ? pn.getReferenceNumber() :  pn.getRemark();
			line = line + fmt(strTmp) + SEMICOLON;
			lineLog = lineLog + ABSUtil.rightPad(fmt(strTmp), 16, ' ');
			
			strTmp = String.valueOf(pn.getTotalAmount());
			line = line + fmt(strTmp) + SEMICOLON;
			lineLog = lineLog + ABSUtil.rightPad(fmt(strTmp), 9, ' ');
			
			// Number of package note
			strTmp = String.valueOf(pn.getNoteNumber());
			line = line + fmt(strTmp) + SEMICOLON;
			lineLog = lineLog + fmt(strTmp) + SEMICOLON;
			showMessage(log, lineLog);
			
			// Each record is flushed at once, so records already written stay in the file if a
			// later note fails.
			osw.write(line + CRLF);
			osw.flush();
		}
		catch (Exception e)
		{
			// A failing note is logged and skipped, so the caller can go on with the next one.
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Cannot_write_to"));
			showMessage(log, res.getString("Cannot_write_to"));
		}
	}

	
	
	/**
	 * Writes the log header, exports the packing notes and marks them as exported.
	 * 
	 * @param plant
	 * @param osw
	 * @param log
	 * @throws ServerArchipelException
	 * @throws IOException 
	 */
	private void exportDeliveryNote(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
		showMessage(log, res.getString("logProcess"));
		SimpleDateFormat sdfHeader = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		Calendar cal = Calendar.getInstance();

		showMessage(log, "");
		showMessage(log, res.getString("logProcessDate") + sdfHeader.format(cal.getTime()));
		showMessage(log, res.getString("colDelivery") + SPACE + SPACE + res.getString("colCustomer") + 
				SPACE + SPACE +SPACE +SPACE + res.getString("colProduct") + SPACE +
				res.getString("colCode") + SPACE + SPACE +SPACE + SPACE + 
				res.getString("colQuantity") + SPACE  + 
				res.getString("colDelivery") + SPACE +
				res.getString("colNote"));
		showMessage(log, res.getString("colDate") +  "                  " +
				res.getString("colLegancyCode"));
		showMessage(log, "");
		showMessage(log, "");
		String sHeader = "-";
		sHeader = ABSUtil.rightPad(sHeader, 70, '-');
		showMessage(log, sHeader);
		try{
			
			// The DAO gets the export writer and log directly and returns how many notes it
			// exported.
			long recCount = pdPackingNote.getPackingNotesForExportToDelNote(plant, osw, log);
			// Notes are marked exported only after writing succeeds, and commit comes only after
			// both steps; on an exception the rollback undoes the marking.
			pdPackingNote.updateExportedPackingNotes(plant);
			
			showMessage(log, sHeader);
			// Post-increment, so the printed total is the returned count itself.
			showMessage(log, res.getString("logTotal" )+ " " + recCount++);  
			Transaction.commit();
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrUpdate"));
			showMessage(log, res.getString("msgErrUpdate"));
			Transaction.rollback();
		}
	}
		
		
	
	private static String removeCrLF(String input)
	{
		String sbuf = "";
		if (input == null)
			return "";
		// Every line feed and carriage return is removed so a value cannot split a record across
		// lines; for example "A\r\nB" becomes "AB".
		sbuf = input.replaceAll(LF, "");
		sbuf = sbuf.replaceAll(CR, "");
		sbuf = sbuf.replaceAll(CRLF, "");
		return sbuf;
	}
	
	private static String fmt(String input)
	{
		if (input == null) return "";
		String out = removeCrLF(input);
		// Semicolons are stripped because they separate the fields; for example "AB;1" becomes
		// "AB1", which keeps each record at exactly five fields.
		out = out.replaceAll(SEMICOLON,"");
		return out;
	}
}
