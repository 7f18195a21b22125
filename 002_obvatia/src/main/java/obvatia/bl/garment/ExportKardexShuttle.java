/*
 * Exports a purchase order's lines as fixed-width records to SHUTTLE_PO.EXP in the plant's stock
 * handling export directory, and writes a processing log under the processes log folder. The
 * constructor resolves the session, the resource bundle and the output charset.
 * exportPurchaseOrder opens the log and the export file, and exportToFile writes one record per
 * order line. The finally block closes the streams, deletes the export file if it is still empty
 * and closes the log. Failures reading settings and writing records are logged rather than thrown.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ExportKardexShuttle implements MethodObject {

	// Session
	private Session session;
	private ABSResourceBundle res;
	private Charset         asciiCharset;

	/**
	 * Every log message and export record ends with CR LF on every platform.
	 */
	private final static String CRLF = "\r\n"; 

	// possible collaborators 
	private IPDSupplier pdSupplier;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;    


	public ExportKardexShuttle() throws ServerArchipelException {
		session = AppServer.getCurrentSession();
		res = ABSResourceBundle.getBundle("ExportKardexShuttle_Res");

		// read the export charset from the system settings
		int chset = 0;
		try {
			// If the setting cannot be read, value 0 is used. The value is then mapped to a
			// charset name by ABSUtil, and Charset.forName throws if that name is not supported.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}
		String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
	}

	/**
	 * RuntimeExceptions are rethrown unchanged; checked exceptions go to
	 * ExceptionHandlerServer.handle, and the finally block still runs in both cases.
	 */
	public void exportPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException{
		FileWriter logProcessing = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		String printFileName = "SHUTTLE_PO.EXP";
		File directory = null;
		File file = null;
		try {

			//Create log to write the processing log
			try {
				// Opened first so every later step can write to it. If it cannot be opened,
				// logProcessing stays null and showMessage silently skips each message.
				logProcessing = new FileEncodingWriter( createLogFile("ExportKardexShuttlePurchaseOrder") );
			}
			catch(FileNotFoundException fe) {
				ExceptionHandlerServer.handle(fe);
			}

			//read directory
			String dirPath = "";
			try {
				dirPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRSTOCKHANDLING");
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPDIRSTOCKHANDLING");
				// A null path skips building the directory and file below.
				dirPath = null;
			}

			//check if directory is empty and if it exists 
			if (dirPath != null && "".equals(dirPath.trim())) {
				showMessage(logProcessing, res.getString("msgNoExpDirectory"));
			}
			try {
				ABSUtil.checkFolderExists(dirPath);
			}
			catch (FileNotFoundException e) {
				showMessage(logProcessing, res.getString("msgNoExpDirectory"));
				ExceptionHandlerServer.handle(e);
			}

			if(dirPath != null) {

				//append File separator at the end of the directory if not currently available
				if(! dirPath.substring(dirPath.length()-1,dirPath.length()).equals(File.separator)) {
					dirPath = dirPath + File.separator;
				}
				directory = new File(dirPath);
				//the shuttle export file
				file = new File(directory, printFileName);
			}
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
			}catch (Exception ex) {
				showMessage(logProcessing, res.getString("msgCannotCreate") + " " + printFileName + " " + ex.getMessage());
				ExceptionHandlerServer.handle(ex);
			}
			// Opened in append mode, so repeated exports add their records after those already in
			// the file.
			fos = new FileOutputStream(file.getAbsolutePath(), true);
			osw = new OutputStreamWriter(fos, asciiCharset);

			exportToFile(osw, logProcessing, po, file.getAbsolutePath());
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally {
			try { 
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				// If no record was written, for example because the order had no lines, the empty
				// file is deleted.
				if (file != null && file.length() < 1) {//delete empty file
					file.delete();
				}
				closeLog(logProcessing);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

	/**
	 * Field widths per record are: supplier number 6, blanks 3 and 6, the last six digits of the
	 * PO number (12345678 gives 345678), "J" 1, product code 6, description 30 in the session
	 * language, size code 3, "N" 1, quantity ordered 6, two 12-character blanks, remark 80 and "
	 * 3" 2, which add up to 174.
	 */
	private void exportToFile(OutputStreamWriter osw, FileWriter log, PurchaseOrderHeader po, String dirPath) {
		String line="";
		showMessage(log, res.getString("logStartExport"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());
		showMessage(log, res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logdirPath") + dirPath);
		showMessage(log, res.getString("logExportPo") + " " + po.getPurchaseOrderNumber());
		try {
			//supplier
			pdSupplier.loadInfo(po.getSupplier());
			ArrayList lines = pdPurchaseOrderLine.getPurchaseOrderLinesForExportKardexShuttle(po.getID());
			if (lines != null) {
				Iterator it = lines.iterator();
				int counter = 0;
				while (it.hasNext()) {
					line = "";
					PurchaseOrderLine pol = (PurchaseOrderLine) it.next();
					line = line + ABSUtil.rightPadAndTrim(String.valueOf(po.getSupplier().getSupplierNumber()),6,' ');
					line = line + ABSUtil.rightPadAndTrim(" ",3,' ');
					line = line + ABSUtil.rightPadAndTrim(" ",6,' ');
					String poNumber = String.valueOf(po.getPurchaseOrderNumber());
					poNumber = poNumber.length() > 6 ? poNumber.substring(poNumber.length() - 6,poNumber.length()) : poNumber;
					line = line + ABSUtil.rightPadAndTrim(poNumber,6,' ');
					line = line + ABSUtil.LeftPadAndTrim("J",1,' ');
					line = line + ABSUtil.LeftPadAndTrim(pol.getProduct().getCode(),6,' ');
					line = line + ABSUtil.LeftPadAndTrim(pol.getProduct().getDescription(session.getCurrentLanguage()).getDescription(),30,' ');
					line = line + ABSUtil.LeftPadAndTrim(pol.getSizeDefinition().getCode(),3,' ');
					line = line + ABSUtil.LeftPadAndTrim("N",1,' ');
					line = line + ABSUtil.rightPadAndTrim(String.valueOf(pol.getQuantityOrdered()),6,' ');
					line = line + ABSUtil.rightPadAndTrim(" ",12,' ');
					line = line + ABSUtil.rightPadAndTrim(" ",12,' ');
					line = line + ABSUtil.LeftPadAndTrim(po.getRemark(),80,' ');
					line = line + ABSUtil.rightPadAndTrim(" 3",2,' ');
					osw.write(line + CRLF);
					// Flushing after each record means records written before a later failure are
					// already in the file.
					osw.flush();
					showMessage(log, res.getString("logExportPol") + " " + pol.getProduct().getCode());
					counter++;
				}
				showMessage(log, res.getString("Exported") + " " + String.valueOf(counter));
				showMessage(log,"");
			} else {
				//has no lines
				showMessage(log,res.getString("noPOL") + " " + po.getPurchaseOrderNumber() );
			}

		}	catch (ServerArchipelException ser) {
			ExceptionHandlerServer.handleWithLogOnly(ser, "Error in reading purchase order lines");
		}
		catch (IOException ie) {
			ExceptionHandlerServer.handleWithLogOnly(ie, "Error in writing to  SHUTTLE file");
		}
	}
	/**
	 * Names the file as the given name plus _yyyyMMdd_HHhmm.txt, so two runs started in the same
	 * minute get the same name. The processes folder is created through HelperTools.makeFolder
	 * before the File is returned.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		// log directory is the "processes" folder in the log folder
		String folder = ABSFolders.getInstance().getLogFolder()+ "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Ignores a null writer and only logs write failures, so logging never stops the export.
	 */
	protected static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			}
			catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Can not wirte");
			}
		}
	}

	protected static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
	}

	/**
	 * Accepts null and only logs close failures, so the cleanup in the finally block is not
	 * interrupted.
	 */
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
		}
	}
}
