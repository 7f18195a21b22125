/*
 * Imports fixed-width soil count lines from files in a folder named by a plant setting. Each file
 * whose name starts with "adsoil" and ends in ".txt" (any case) is first renamed to SOIL plus a
 * date stamp, a suffix and ".txt". The suffix continues past the highest one already used for
 * today. Each line is then validated, matched to an existing soil ticket line, added to that
 * line's light-frame or abused count, and committed on its own. The current line, the per-file and
 * per-ticket counters, the reused ticket object and the log are instance state shared by all the
 * helpers, so one instance handles one run at a time.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportSoilCount implements MethodObject
{

	/**
	 * One-based field positions, used as indexes into the width array field through getField.
	 */
	private static final int SOILTICKETNUMBER = 1;
	private static final int SOILCOUNTDATE = 2;
	private static final int INVOICELINENUMBER = 3;
	private static final int PRODUCTCODE = 4;
	private static final int MARKER = 5;
	private static final int QUANTITY = 6;
	private static final String SP = " ";	
	String folderImport;
	private String currentFileName;
	private String newFileName = "SOIL03100801.txt";
	private static final String FOLDER_DONE = "done";
	/**
	 * Set by retrieveLastFileSufix; when true, each imported file is moved into the "done"
	 * subfolder afterwards.
	 */
	private boolean existsFolderDone;
	/**
	 * Suffix text and its numeric value; setLastFileSufixFromNumber derives the text from the
	 * number.
	 */
	private String lastFileSufix = "1";
	private int lastFileSufixNumber = 1;
	/**
	 * Suffix numbers of 100 or more are written as (number + adjustment) in base 36, e.g. 100 →
	 * 360 → "A0".
	 */
	private static final int radix = 36;
	private static final int adjustment = 260;
	private final int[] field = new int[]{12, 10, 3, 20, 1, 6};
	private int recordLength = 0;
	private String line;
	/**
	 * Per-file totals; totalLinesReaded also counts the final readLine that returns null.
	 */
	int totalLinesReaded = 0;
	int totalLinesImported = 0;

	/**
	 * Per-ticket counters, restarted when the ticket number changes.
	 */
	int linesImported = 0;
	int linesFound = 0;
	/**
	 * Text of the field checked last, quoted in validation error messages.
	 */
	String lastField = null;
	private Session session = AppServer.getCurrentSession();
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDSoilTicket pdSoilTicket;
	private IPDRouteControl pdRouteControl;
	/**
	 * A single ticket object reused for every line; its ID is reset and looked up again on each
	 * line.
	 */
	SoilTicket st = new SoilTicket(-1l) ;
	/**
	 * -1 means no ticket seen yet. It is not reset between files in the same run.
	 */
	long lastSoilTicketNumber = -1l;
	ScheduledProcessLogFile log = null;

	/**
	 * Imports the soil count files found in the configured import folder.
	 * @param plantProcess
	 * @throws ServerArchipelException
	 */
	public void importSoilCountFiles(PlantProcess plantProcess) throws ServerArchipelException
	{
		/* Check for folder name */
		String folderImport = null;
		String settingName="IMPDIRSOILCOUNT";
		long absLogProcessJobID;
		int systemSettingLogDestination;

		try
		{
			// If the setting can't be read, the error is handled and the method returns before any
			// log file exists.
			folderImport  = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(),settingName);
			absLogProcessJobID = -1L;
			systemSettingLogDestination = 1;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex, "Import Soil Count", "Error getting "+settingName+" system setting", true, true);
			return;
		}

		try
		{
			/* Log destination taken from the process job */
			if (plantProcess.getAbsLogProcessJob()!=null)
			{
				absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
				// A process job overrides the defaults set above: its ID is used, and the
				// destination becomes 2 or 0 depending on isWriteAlsoInFile.
				systemSettingLogDestination = plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()?2:0;
			}
			log = new ScheduledProcessLogFile("ImportSoilCount", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination);
			try
			{
				// The trailing separator lets later code build paths by plain concatenation, as in
				// folderImport + fileName.
				if (!folderImport.endsWith(File.separator))
				{
					folderImport += File.separator;
				}
				// Stored in the field because retrieveLastFileSufix reads this.folderImport rather
				// than the local variable.
				this.folderImport = folderImport;
				ABSUtil.checkFolderExists(folderImport);
			}
			catch (Exception e)
			{
				addToLog("Folder "+folderImport+" "+"does not exist.");
				return;
			}

			File files = new File(folderImport);		
			File[] soilCountFiles = files.listFiles(new FilenameFilter()
								  {
									  public boolean accept(File dir, String name)
									  {
										  try
										  {
											  name = name.toLowerCase();
											  if (!name.startsWith("adsoil") || ! name.endsWith(".txt"))
											  {
												  return false;
											  }
										  }
										  catch (Exception e)
										  {
											  ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
										  }
										  return true;
									  };
								  });
			// Both must run before the loop: importLine needs recordLength, and
			// retrieveLastFileSufix sets existsFolderDone and the starting suffix.
			recordLength = getRecordLength();
			retrieveLastFileSufix();
			String soilCountFileName = null;
			try
			{
				if (soilCountFiles.length == 0)
				{
					log.addMessageLine("No files to import from.");
				}

				/* Import files */
				for (int f=0; f<soilCountFiles.length; f++)
				{
					soilCountFileName = soilCountFiles[f].getName();
					// Advanced before each file, so the first file gets the number one above the
					// highest suffix found today.
					setNextFileSufix();
					linesImported = 0;
					linesFound = 0;
					importFile(folderImport, soilCountFileName);
				}
			}
			catch (Exception ex)
			{
				// An exception that escapes importFile ends the loop, so the remaining files are
				// not imported in this run.
				String msg = "Error while importing "+soilCountFileName+".";
				addToLog(msg);
				ExceptionHandlerServer.handle(ex, msg);
			}
		}
		catch (Exception exc)
		{
			ExceptionHandlerServer.handle(exc);
		}
		finally
		{
			try
			{
				// Closing the log in finally covers every path after the log was created.
				log.end();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot close log file for ImportSoilCount.");
			}
			log = null;
		}

	}

	private void importFile(String folderImport, String fileName)
	{
		try
		{
			// Renaming first claims the file. Any failure, including an existing destination, is
			// logged as a lock and the file is skipped.
			newFileName = getSoilCountNewFileName();
			currentFileName = folderImport + newFileName;
			renameFile(folderImport + fileName, currentFileName);
		}
		catch (Exception e)
		{
			addToLog("File "+folderImport+fileName+" "+"is locked"+"!");
			return;
		}

		try
		{
			File file = new File(folderImport + newFileName);
			if (!file.canRead())
			{
				file = null;
				throw new Exception("Cannot read new file "+currentFileName);
			}
			addToLog("Import file "+folderImport+fileName+" "+"renamed to"+" "+currentFileName+".");
		}
		catch (Exception ex)
		{
			String msg = "Cannot read file "+folderImport+fileName + "!";
			addToLog(msg);
			ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			return;
		}

		BufferedReader fis = null;
		totalLinesReaded = 0;
		totalLinesImported = 0;
		
		String msg = "Error importing file "+currentFileName+".";
		try
		{
			fis = new BufferedReader(new InputStreamReader(new FileInputStream(currentFileName), StandardCharsets.UTF_8));
			// totalLinesReaded equals the current line's number while that line is processed,
			// which getErrorMsgLine reports.
			line = fis.readLine();
			totalLinesReaded++;

			while (line != null)
			{
				try
				{
					importLine();
					// Each line is committed on its own; a line that throws is logged and reading
					// goes on with the next line.
					Transaction.commit();
				}
				catch (Exception exImportLine)
				{
					addToLog(getErrorMsgLine());
					ExceptionHandlerServer.handleWithLogOnly(exImportLine, getErrorMsgLine());
				}
				line = fis.readLine();
				totalLinesReaded++;
			}
			// Logs the file's last ticket and adds its imported count to totalLinesImported.
			addToLogLastSoilTicketNumber();
		}
		catch (Exception ex)
		{
			addToLog(msg);
			ExceptionHandlerServer.handleWithLogOnly(ex, msg);
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{}
			fis = null;
			// For a 3-line file with 2 lines imported, totalLinesReaded is 4, so this logs 3 lines
			// read and 1 error.
			addToLog("File "+currentFileName+" "+"number of lines read"+" "+(totalLinesReaded-1)+", "+"errors encountered"+" "+(totalLinesReaded-1-totalLinesImported)+" "+".");
		}

		if (existsFolderDone)
		{
			moveFile(folderImport, newFileName);
		}
	}

	private String getErrorMsgLine()
	{
		return "File "+currentFileName+" "+"has error on line"+" "+totalLinesReaded+" "+"\""+line+"\", "+"length"+" "+(line==null?"null":(line.length()+""))+" "+".";
	}

	/**
	 * Importa o singura linie din fisier
	 * @throws Exception
	 */
	private void importLine() throws Exception
	{

		linesFound++;
		// Lines shorter than 52 characters are rejected. Longer lines are accepted, and anything
		// past column 52 is ignored.
		if (line.length() < recordLength)
		{
			addToLog(getErrorMsgLine()+"It does not contain enough fields"+"!");
			return;
		}

		if (!checkFields())
		{
			return;
		}

		SoilTicketLine stl = new SoilTicketLine();
		
		long soilTicketNumber = Long.parseLong(getField(SOILTICKETNUMBER));
		/* New soil ticket: log the previous one and reset the line counters */
		if (lastSoilTicketNumber != soilTicketNumber)
		{
			linesFound--; // the line counted above is the new ticket's first
			addToLogLastSoilTicketNumber();
			linesImported = 0;
			linesFound = 1;
			lastSoilTicketNumber = soilTicketNumber;
		}
		try
		{
			// The ID is cleared first, so a lookup that throws leaves -1 rather than the previous
			// line's ticket ID.
			st.setID(-1l);
			st.setID(HelperService.getIDByCode("SOILTICKET", "SOILTICKETNUMBER", "SOILTICKET_ID", soilTicketNumber));
			stl.setSoilTicket(st);
		}
		catch (ExhaustedResultSetException ers)
		{
			addToLog(getErrorMsgLine()+"Soil Ticket Number"+" "+soilTicketNumber+" "+"does not exist!");
			return;
		}

		String productSizeCode = getField(PRODUCTCODE);
		// Splits at the first '.', which checkFields requires. "ABC.12" padded to 20 gives product
		// "ABC" and size "12".
		String productCode = productSizeCode.substring(0, productSizeCode.indexOf(".")).trim();
		String sizeCode = productSizeCode.substring(productSizeCode.indexOf(".")+1, productSizeCode.length()).trim();
		try
		{
			// These lookups only prove that the codes exist; the returned IDs are not used.
			HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
		}
		catch (Exception ex)
		{
			addToLog(getErrorMsgLine()+"Product Code"+" "+productCode+" "+"does not exist!");
			return;
		}

		try
		{
			HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
		}
		catch (Exception ex)
		{
			addToLog(getErrorMsgLine()+"Size Definition code"+" "+sizeCode+" "+"does not exist!");
			return;
		}
		long invoiceLineNumber = Long.parseLong(getField(INVOICELINENUMBER));

		stl.setID(-1l);
		try
		{
			// The ticket line is found by ticket ID and invoice line number, and loadInfo fills in
			// its current counts.
			stl.setID(HelperService.getIDByCode("SOILTICKETLINE",
							"SOILTICKETLINE_ID",
							"SOILTICKET_ID", st.getID(),
							"INVOICELINENUMBER", invoiceLineNumber));
			pdSoilTicketLine.loadInfo(stl);
		}
		catch (ExhaustedResultSetException ers)
		{
			addToLog(getErrorMsgLine()+"A combination of Soil Ticket Number"+" "+soilTicketNumber+" "+"and Invoice Line Number"+" "+invoiceLineNumber+" "+"does not exist!");
			return;
		}
		int qty = Integer.parseInt(getField(QUANTITY));
		// Negative quantities are clamped to 0, so a count is never decreased.
		if (qty < 0)
		{
			qty = 0;
		}
		
		if (getField(MARKER).equals("S"))
		{
			// When the stored light-frame count is -999, the quantity replaces it instead of being
			// added to it.
			if (stl.getCountLightFrame() != -999)
			{
				stl.setCountLightFrame(qty + stl.getCountLightFrame());
			}
			else
			{
				stl.setCountLightFrame(qty);
			}
		}
		else if (getField(MARKER).equals("A"))
		{
			stl.setCountAbused(qty + stl.getCountAbused());
		}
				
		try
		{
			// A failed line update is logged, but the ticket update below still runs.
			pdSoilTicketLine.storeInfo(stl);
		}
		catch (Exception ex)
		{
			String msg = "Cannot update a Soil Ticket Line of  "+st.getSoilTicketNumber()+"!";
			addToLog(msg);
			ExceptionHandlerServer.handleWithLogOnly(ex, msg);
		}
		
		try
		{
			pdSoilTicket.loadInfo(st);
			// The ticket is reloaded, then gets the line's count date and today's date as its
			// import date.
			Date soilCountDate = getDateField(SOILCOUNTDATE);
			st.setCountDate(soilCountDate);
			st.setImportDate(new Date(System.currentTimeMillis()));
			pdSoilTicket.storeInfo(st);

			// Soil count status of the route control goes from 1 to 2 (imported)
			if (st.getRouteControl() != null)
			{
				stl.setSoilTicket(st);
				pdRouteControl.loadInfo(st.getRouteControl());

				// Reasonability is updated whenever a route control is present; the status change
				// below happens only from 1.
				pdSoilTicketLine.updateSoilReasonability(stl);
				if (st.getRouteControl().getSoilcountstatus() == 1)
				{
					st.getRouteControl().setSoilcountstatus(2);
					pdRouteControl.storeInfo(st.getRouteControl());
				}
			}
		}
		catch (Exception ex)
		{
			String msg = "Cannot update Soil Ticket "+st.getSoilTicketNumber()+"!";
			addToLog(msg);
			ExceptionHandlerServer.handleWithLogOnly(ex, msg);
		}
		
		// Also reached when one of the stores above failed, because those failures are caught and
		// only logged.
		linesImported++;
	}

	/**
	 * Intoarce valoare unui camp
	 * @param fieldNo, campul dorit (index de la 1)
	 */
	private String getField(int fieldNo)
	{
		if (fieldNo < 1 || fieldNo > field.length)
		{
			throw new RuntimeException("fieldNo invalid value "+fieldNo);
		}
		int beginField = 0;
		int endField = 0;
		int f = 0 ;
		// The start offset is the sum of the widths of the earlier fields. For field 3, 12 + 10
		// gives 22, and it ends at 25.
		for (f = 0; f < fieldNo-1; f++)
		{
			beginField += field[f];
		}
		endField = beginField + field[f];
		return line.substring(beginField, endField);
	}

	Date getDateField(int fieldNo) throws ParseException
	{
		// The date pattern and locale come from the session's current language, so the file's
		// dates must match that language's pattern.
		Locale locale = session.getCurrentLanguage().getLocale();
		String datePattern = ABSUtil.getDatePattern(locale);
		String s = this.getField(fieldNo);
		SimpleDateFormat df = new SimpleDateFormat(datePattern, locale);
		return new Date(df.parse(s).getTime());
	}

	private boolean checkFields()
	{
		// Checked in this order: ticket number, invoice line, date, product dot, marker. Quantity
		// is not checked here; a non-numeric one makes Integer.parseInt throw in importLine, and
		// importFile logs that.
		if (!checkNumericField(SOILTICKETNUMBER))
		{
			addToLog(getErrorMsgLine()+"Invalid Soil Ticket Number value"+" "+lastField+"!");
			return false;
		}
		if (!checkNumericField(INVOICELINENUMBER))
		{
			addToLog(getErrorMsgLine()+"Invalid Invoice Line Number value"+" "+lastField+"!");
			return false;
		}
		if (!checkDateField(SOILCOUNTDATE))
		{
			addToLog(getErrorMsgLine()+"Invalid value format of Soil Count Date"+" "+lastField+"!");
			return false;
		}
		lastField = getField(PRODUCTCODE);
		if (lastField.indexOf(".") == -1)
		{
			addToLog(getErrorMsgLine()+"Invalid value format of Product Code"+" "+lastField+"!");
			return false;
		}
		lastField = getField(MARKER);
		if (!lastField.equals("S") && !lastField.equals("A"))// S - light frame, A - abused
		{
			addToLog(getErrorMsgLine()+"Marker contains unknown value"+" "+lastField+"!");
			return false;
		}
		return true;
	}

	private boolean checkNumericField(int fieldNo)
	{
		lastField = getField(fieldNo);
		try
		{
			// Long.parseLong rejects spaces, so numeric fields must be all digits, e.g.
			// "000000012345"; negative values are rejected too.
			long nValue = Long.parseLong(lastField);
			if (nValue < 0)
			{
				throw new Exception("Invalid numeric field");
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;

	}

	private boolean checkDateField(int fieldNo)
	{
		lastField = getField(fieldNo);
		try
		{
			getDateField(fieldNo);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	private String getRootSoilCountNewFileName()
	{
		final Calendar cal = Calendar.getInstance();

		// Uses today's date: the last two digits of the year, then month (Calendar months start at
		// 0, hence +1) and day, each passed through fill2chars.
		return "SOIL"+String.valueOf(cal.get(Calendar.YEAR)).substring(2)+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
	}
	private String getSoilCountNewFileName()
	{
		String newFileName = "";
		newFileName = getRootSoilCountNewFileName()+ABSUtil.fill2chars(String.valueOf(lastFileSufix))+".txt";
		return newFileName;
	}

	private void retrieveLastFileSufix()
	{
		// Suffixes are searched in "done" when that folder exists, otherwise in the import folder
		// itself.
		File dir = new File(folderImport+FOLDER_DONE);
		existsFolderDone = true;

		if (!dir.exists() || !dir.isDirectory())
		{
			// Nu exista director "arhiva" si importul se face in directorul curent
			existsFolderDone = false;
			dir = new File(folderImport);
		}
		final String rootFileName = getRootSoilCountNewFileName().toLowerCase();

		File newSoilCountFiles[] = dir.listFiles(new FilenameFilter()
		 {
			 public boolean accept(File dir, String name)
			 {
				 try
				 {
					 if (!name.toLowerCase().startsWith(rootFileName) || ! name.toLowerCase().endsWith(".txt"))
					 {
						 return false;
					 }
				 }
				 catch (Exception e)
				 {
					 ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				 }
				 return true;
			 };
		 });
		
		/* Compute lastFileSufix */
		lastFileSufix = "01";
		lastFileSufixNumber = 1;
		long sufixValue = 0;
		
		// The highest suffix among today's files wins; lastFileSufixNumber starts at 1, so it
		// never goes below 1.
		for (int f=0; f<newSoilCountFiles.length; f++)
		{
			String fileName = newSoilCountFiles[f].getName().toLowerCase();
			// Renamed files are named SOIL<yymmdd><sufix>.txt; the sufix is decimal below 100, otherwise base 36 shifted by adjustment
			lastFileSufix = fileName.substring(rootFileName.length(), fileName.indexOf(".txt"));
			sufixValue = 0;
			try
			{
				// Suffixes that are not decimal are read as base 36 minus adjustment: "a0" gives
				// 10×36 + 0 = 360, and 360 − 260 = 100.
				sufixValue = Long.parseLong(lastFileSufix);
			}
			catch (Exception e)
			{
				long radixPowered = 1;
				for (int i=lastFileSufix.length()-1; i>=0; i--)
				{
					char c = lastFileSufix.substring(i, i+1).charAt(0);
					long val = Character.digit(c,radix);
					sufixValue += val * radixPowered;
					radixPowered *= radix;
				}
				sufixValue -= adjustment;
			}
			if (lastFileSufixNumber < sufixValue)
			{
				lastFileSufixNumber = (int)sufixValue;				
			}
		}
		
		newSoilCountFiles = null;
		dir = null;
		
		setLastFileSufixFromNumber();
	}

	/**
	 * Advances the file sufix to the next number.
	 */
	private void setNextFileSufix()
	{
		if (lastFileSufix == null)
		{
			lastFileSufix = "01";
			lastFileSufixNumber = 1;
		}
		lastFileSufix = lastFileSufix.toLowerCase();
		if (lastFileSufix.endsWith("zz"))
		{
			lastFileSufix = lastFileSufix.substring(0, lastFileSufix.indexOf("zz"))+"001";
		}

		// The suffix text is then rebuilt from the incremented number: 99 → 100 → "A0".
		lastFileSufixNumber++;
		setLastFileSufixFromNumber();
	}

	private void setLastFileSufixFromNumber()
	{
		// Numbers below 100 stay decimal and are padded to two characters (7 → "07"); larger ones
		// go through base 36 and are upper-cased.
		if (lastFileSufixNumber < 100)
		{
			lastFileSufix = ""+lastFileSufixNumber;
		}
		else
		{
			lastFileSufix = Long.toString(lastFileSufixNumber+adjustment, radix);
		}

		if (lastFileSufix.length() == 0)
		{
			lastFileSufix = "01";
		}
		if (lastFileSufix.length() < 2)
		{
			lastFileSufix = "0"+lastFileSufix;
		}
		lastFileSufix = lastFileSufix.toUpperCase();
	}

	/**
	 * Returneaza lungimea unei inregistrari totale
	 */
	private int getRecordLength()
	{
		int length = 0;
		for (int i=0; i<field.length; i++)
		{
			length += field[i];
		}

		return length;
	}

	/**
	 * Daca fiserul destinatie exista nu se face rename.
	 * @throws Exception
	 */
	void renameFile(String oldFileName, String newFileName) throws Exception
	{
		File fold = new File(oldFileName);
		File fnew = new File(newFileName);

		// An existing destination is never overwritten. The rename is refused with an exception,
		// as it is when File.renameTo returns false.
		if (fnew.exists())
		{
			throw new Exception(
			"Failed to rename file "+oldFileName+" "+"to"+" "+newFileName+"!"      +
			"Destination file already exists"+"."
			);
		}

		boolean success = fold.renameTo(fnew);

		fnew = null;
		fold = null;
		if (!success)
		{
			throw new Exception("Failed to rename file "+oldFileName+" "+"to"+" "+newFileName+"!");
		}
	}

	void moveFile(String folderImport, String fileName)
	{
		// The file keeps its new name inside the "done" subfolder. A failed move is only logged,
		// and the file stays in the import folder.
		String newFileName = folderImport+FOLDER_DONE+File.separator+fileName;
		try
		{
			renameFile(folderImport+fileName, newFileName);
		}
		catch (Exception ex)
		{
			addToLog("Cannot rename file "+folderImport+fileName+" "+"to"+" "+newFileName);
		}
	}

	private void addToLog(String s)
	{
		try
		{
			// Any exception here, including one raised before a log has been created, is handled
			// with logging only and does not reach the import.
			log.addMessageLine(s);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error writting to log of ImportSoilCount.");
		}
	}

	void addToLogLastSoilTicketNumber()
	{
		// Skipped until a ticket has been seen. Failed lines are those found minus those imported,
		// e.g. 5 − 3 logs "Failed 2.".
		if (lastSoilTicketNumber >= 0)
		{
			String errors = (linesFound-linesImported)>0?("Failed "+(linesFound-linesImported)+"."):"";
			addToLog("Ticket "+lastSoilTicketNumber+" "+"imported number of lines"+" "+linesImported+"."+errors);
			totalLinesImported += linesImported;
		}
	}
}
