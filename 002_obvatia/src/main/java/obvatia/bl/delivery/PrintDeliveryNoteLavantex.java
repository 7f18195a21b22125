/*
 * Builds delivery notes as fixed-width text for a printer and hands the resulting file to a print
 * batch. The constructor reads four plant settings: export charset, container recording, weight
 * unit and print batch path. It reads them through the session captured at construction and falls
 * back to a default whenever a lookup fails. printDeliveryNotes loads the notes, writes each one
 * through printNote into a temporary file in the plant's print-jobs folder, renames it and passes
 * it on. printNote lays out pages of product lines, pack contents, totals and container rows, and
 * adds the footer and a fresh header each time its row counter reaches PN_LINES_PER_PAGE;
 * getHeader, getFooter, getLine and getContainer build these blocks from the format helpers. The
 * firstTime flag is shared between printDeliveryNotes and getHeader.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Language;
import obvatia.bl.product.PackContents;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means each lookup from the Spring container gets a new instance with its own
 * streams, file name and firstTime flag.
 */
@Service
@Scope("prototype")
public class PrintDeliveryNoteLavantex implements MethodObject
{
 	
    public final static String EMPTY = "";
	public final static String CRLF = "\r\n";
	public final static String CR = "\r";
	public final static String LF = "\n";
	private final static String TAB = "\t";
	private final static String BLANK = " ";
	/**
	 * These characters are written inline with the text, so they pass through the writer's charset
	 * like any other character; the header, footer, line and container builders place them at
	 * fixed points in each row.
	 */
	private final static char DEVCNTRL_DC2 = (char) 18;
	private final static char DEVCNTRL_ESC = (char) 27;
	private final static char DEVCNTRL_M = (char) 77;
	private final static char DEVCNTRL_W = (char) 87;
	private final static char DEVCNTRL_SOH = (char) 1;
	private final static char DEVCNTRL_C = (char) 67;
	private final static char DEVCNTRL_F = (char) 70;
	private final static char DEVCNTRL_NULL = (char) 0;
	/**
	 * Page budget for body rows. Every step in printNote adds exactly 2 to the counter (a row plus
	 * its extra CRLF, or a DC2 line plus a totals row), so the count stays even and the == tests
	 * meet 28 exactly; an odd step would jump past 28 and skip the page breaks.
	 */
	private final static int PN_LINES_PER_PAGE = 28;

	/**
	 * Temporary name from ABSUtil for this workstation; printDeliveryNotes rewrites it to the .TXT
	 * name after writing, and the field keeps that value.
	 */
	private String printFileName;
	private File directory = null;
	private Charset asciiCharset;
	protected String charsetName = EMPTY;
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	/**
	 * The session is taken once at construction; the plant, the workstation and the fallback
	 * language all come from it.
	 */
	private Session session = AppServer.getCurrentSession();
	private SimpleDateFormat df;
	private NumberFormat nf0;
	
	private IPDPackingNote pdPackingNote;	
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private boolean containerRecordingActive = false;
	/**
	 * Printed after each container's net weight; empty when the WEIGHTUNIT setting cannot be read.
	 */
	private String weighingUnit = "";

	ABSResourceBundle res;
	/**
	 * Passed to ABSUtil.printAsciiFile; null when the PRINTBATCHPATH setting cannot be read.
	 */
	private String printBatchPath = null;
	/**
	 * Set back to true at the start of each printDeliveryNotes call and set to false by the first
	 * getHeader, so only the first header in a batch uses the first-page order of control codes
	 * and blank line.
	 */
	private boolean firstTime = true;
	
	
	public PrintDeliveryNoteLavantex()
	{
		printFileName = ABSUtil.getReportFileNameTemp("DeliveryNote",session.getWorkstation().getCode());
		df = new SimpleDateFormat ("dd/MM/yyyy");
		
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0); 
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		
		res = ABSResourceBundle.getBundle("PrintDeliveryNote_Res"); 
		int chset = 0;
		
		/* charset voor printing bepalen */
		try	{
			// When the setting cannot be read, 0 is passed to ABSUtil.getCharsetForSystemSetting
			// like any other value; the resulting name must be one Charset.forName accepts, or the
			// constructor throws.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " EXPORTCHARSET");
			chset = 0;
		}		
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		
		/* containers ja of nee? */
		containerRecordingActive = false;
		try	{
			// Each setting is read in its own try block, so a failing lookup only logs and falls
			// back without stopping the others.
			containerRecordingActive = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CONTAINERRECORDINGACTIVE");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " CONTAINERRECORDINGACTIVE");
			containerRecordingActive = false;
		}
		
		/* eenheid van wegen bepalen */
		weighingUnit = "";
		try	{
			weighingUnit = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEIGHTUNIT");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " WEIGHTUNIT");
			weighingUnit = "";
		}

		try	{
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
			printBatchPath = null;
		}		
	}
	
	public void printDeliveryNotes(CallbackObject callback, ArrayList packingNoteIDs, int noOfCopies, boolean passNumbers) throws ServerArchipelException
	{	 		
		
		// Nothing happens for a null or empty ID list; firstTime is reset only after this check.
		if (packingNoteIDs == null || packingNoteIDs.size() == 0)return;
		firstTime = true;
		
		try	{
			
			// passNumbers is handed to the data layer with the IDs; a null or empty result ends
			// the call before any file is created.
			ArrayList notes = pdPackingNote.getDeliveryNotesForAsciiPrinting(packingNoteIDs, passNumbers);
			if(notes == null || notes.size() == 0) return;
			
			directory = new File(ABSFolders.getInstance().getPrintJobsFolder( session.getCurrentBusinessUnit().getPlant().getCode()));
	        
			File file = new File(directory, printFileName);
			file.createNewFile();
			
			// After createNewFile the file exists, so the stream opens in append mode; if the
			// temporary file was already there, new notes are added after its old content.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
	        // The writer encodes everything, including the control characters, in the charset
	        // chosen in the constructor.
	        osw = new OutputStreamWriter(fos, asciiCharset);
			
			int count = 0;
			
			Iterator it = notes.iterator();
			while(it.hasNext()){
				PackingNote pn = (PackingNote) it.next();
				// Null entries are skipped and not counted, so a list holding only nulls yields
				// count 0 and no print job.
				if(pn == null) continue;
				count++;
			
				String sbuff = "";
				sbuff = sbuff + printNote(pn);
			
				// Each note is written and flushed as soon as it is built, so only one note's text
				// is held at a time.
				osw.write(sbuff);				
				osw.flush();
			}
			
			
			// Streams are closed before the rename so all text is on disk when the file gets its
			// final name; the finally block closes them again.
			if(osw!=null){
				osw.close();
			}
			
			if(fos!=null) {
				fos.close();
			}
			
			// The temporary suffix becomes .TXT and the file is renamed; the new name is the one
			// handed to the print step.
			printFileName = printFileName.replaceAll(".~~~", ".TXT");
			File fdest = new File(directory, printFileName);
			file.renameTo(fdest); 	
			
			// The file goes to ABSUtil.printAsciiFile with the batch path, workstation code,
			// document type and plant code only when at least one note was written.
			if(count > 0)
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath, session.getWorkstation().getCode(), "DELIVERYNOTE", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			// A failure while closing, whether after the normal close or after an exception, is
			// only logged and not passed on.
			try{
				if(osw!=null){
					osw.close();
				}
				
				if(fos!=null) {
					fos.close();
				}
			}
			catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
	}
	
	/**
	 * Builds the whole text of one note, possibly over several pages. languageID selects product,
	 * unit and container descriptions, while the bundle for headings and footer labels is chosen
	 * separately from the distribution point's customer language.
	 */
	private String printNote(PackingNote pn) throws ServerArchipelException
	{
		ArrayList lines = null;
		ArrayList containers = null;
		
		// The note's customer language is preferred; without one the session language is used.
		long languageID = pn.getCustomer().getLanguage() != null ? pn.getCustomer().getLanguage().getID() : session.getCurrentLanguage().getID();
		
		try	{	
			// A loading failure goes to ExceptionHandlerServer.handle; if that returns, lines
			// stays null and the note prints with no product rows.
			lines = pdPackingNoteLine.getDeliveryNoteLinesForAsciiPrinting(pn.getID(), languageID);
			
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		try	{
			containers =pdPackingNoteContainer.getDeliveryNoteContainersForAsciiPrinting(pn.getID(), languageID);		
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		//bepaal hier welke language wordt gebruikt voor afdrukken	
		Language lang = pn.getDistributionPoint().getDepartment().getCustomer().getLanguage();
		ABSResourceBundle myResources = null;
		
		if (lang != null)
		{
			// The code needs at least five characters: positions 0-1 give the language and 3-4 the
			// country, so "nl_BE" gives Locale("nl", "BE"). A shorter code throws
			// StringIndexOutOfBoundsException.
			String langCode = lang.getCode().substring(0, 2).toLowerCase();
			String country = lang.getCode().substring(3, 5).toUpperCase();
			
			// When lang is null, myResources stays null and every builder falls back to the
			// default bundle res.
			myResources = ABSResourceBundle.getBundle("PrintDeliveryNote_Res", new Locale(langCode, country)); 	
		}	
		
		
		
		String sbuff = "";
		String pageHeader = this.getHeader(pn, myResources);
		// The footer depends only on the note, so it is built once and reused at every page end;
		// headers are rebuilt for each page because getHeader changes firstTime.
		String pageFooter = this.getFooter(pn, myResources);		
		sbuff = pageHeader;
		
		// Counts body rows on the current page; it is reset to 0 each time a footer and a new
		// header are added.
		int linesPrintedPerPage = 0;
		
		if (lines != null && lines.size() > 0)
		{
			long totalCounted = 0; 
			long totalOrdered = 0; 
			long totalDelivered = 0;			
			
			for (int k = 0; k < lines.size(); k++)
			{
				PackingNoteLine line = (PackingNoteLine) lines.get(k);
				// -999 marks a missing count and is turned into 0 on the line itself, so the
				// printed column and totalCounted both see 0.
				if (line.getReplacementQty() == -999)line.setReplacementQty(0);
	
				// getLine's text already ends with CRLF, so this row and the CRLF after it make
				// two physical lines, matching the two increments.
				sbuff = sbuff + getLine(line, languageID);				
				linesPrintedPerPage++;
				
				sbuff = sbuff + CRLF;
				linesPrintedPerPage++;
				
				// Only parent lines feed the totals; the pack-content rows added below are not
				// summed.
				totalCounted = totalCounted + line.getReplacementQty();
				totalOrdered = totalOrdered + line.getAutoReplacementQty();
				totalDelivered = totalDelivered + line.getDeliveredAmount(); 
				
				// At 2 per row, 14 product or content rows fill a page (14 × 2 = 28).
				if (linesPrintedPerPage == PN_LINES_PER_PAGE)
				{
					sbuff = sbuff + pageFooter;
					sbuff = sbuff + getHeader(pn, myResources);
					linesPrintedPerPage = 0;
				}
				
				//print pack contents
				if(line.getProduct().isPack()){					
					ArrayList contents = line.getProduct().getAllPackContents();
					if(contents != null && contents.size() > 0){
						Iterator it = contents.iterator();
						// The content rows are appended to a builder that starts from sbuff. sbuff
						// is replaced by the builder's text only when the list has entries, so the page
						// count and sbuff stay in step.
						StringBuilder sb = new StringBuilder(sbuff); 
						while(it.hasNext()){
							PackContents p = (PackContents) it.next();
							
							PackingNoteLine l = new PackingNoteLine();
							l.setProduct(p.getProduct());
							Double d = 0.0;
							
							// This test never fails, because -999 has already been changed to 0
							// above. Each content quantity is the parent quantity times the content
							// amount, cut to an int. For example, 3 packs with an amount of 2.5
							// give 7.
							if(line.getReplacementQty() != -999){
								d = (line.getReplacementQty() * p.getAmount()) * 1.0d;
								l.setReplacementQty(d.intValue());
							}
							else{
								l.setReplacementQty(0);
							}
							
							// Ordered and delivered are scaled the same way; for example 4
							// delivered with an amount of 0.3 gives 1.2, which intValue cuts to 1.
							d = (line.getAutoReplacementQty() * p.getAmount()) * 1.0d;
							l.setAutoReplacementQty(d.intValue());
							
							d = (line.getDeliveredAmount() * p.getAmount()) * 1.0d;
							l.setDeliveredAmount(d.intValue());
							
							sb.append(getLine(l, languageID));
							linesPrintedPerPage++;
							
							sb.append(CRLF);
							linesPrintedPerPage++;
							
							// Content rows share the page counter with product lines, so a page
							// break can fall in the middle of a pack's contents.
							if(linesPrintedPerPage == PN_LINES_PER_PAGE)
							{
								sb.append(pageFooter);
								sb.append(getHeader(pn, myResources));
								linesPrintedPerPage = 0;
							}							
						}
						sbuff = sb.toString();
					}
				}				
			}
			
			// The totals block is a DC2 line and a totals row, adding 2 to the counter like a
			// product line.
			sbuff = sbuff + DEVCNTRL_DC2 + CRLF;
			linesPrintedPerPage++;
			sbuff = sbuff + DEVCNTRL_ESC + DEVCNTRL_M;
			// 48 blanks, then the three totals in widths 9, 12 and 10; a total of 0 prints as
			// blanks because ifZeroReturnSpace is true.
			sbuff = sbuff + formatString(EMPTY, 48);
			sbuff = sbuff + formatNumber(totalCounted, 9, false , false, true); 
			sbuff = sbuff + BLANK;
			sbuff = sbuff + formatNumber(totalOrdered, 12, false , false, true); 
			sbuff = sbuff + BLANK;
			sbuff = sbuff + formatNumber(totalDelivered, 10, false , false, true); 
			sbuff = sbuff + CRLF;
		
			linesPrintedPerPage++;
			
			// The totals row adds 2 to the count, so it can land on 28 here. A new header is
			// started only if container rows follow. Otherwise the page ends with just this
			// footer, and the final check sees 28 and adds no blank lines or second footer.
			if (linesPrintedPerPage == PN_LINES_PER_PAGE)
			{
				sbuff = sbuff + pageFooter;
				if (containers != null && containers.size() > 0)	
				{
					sbuff = sbuff + getHeader(pn, myResources);
					linesPrintedPerPage = 0;					
				}
			}
		}
		
		if (containers != null && containers.size() > 0)	
		{
			// Holds the largest decimal count among the containers, so the total shows as many
			// decimals as the most precise single weight.
			int maxDecimals = 0;
			// Two blank lines separate the container rows from the product block and keep the
			// counter even.
			sbuff = sbuff + CRLF;
			linesPrintedPerPage++;
			
			sbuff = sbuff + CRLF;
			linesPrintedPerPage++;
			
			if (linesPrintedPerPage == PN_LINES_PER_PAGE)
			{
				sbuff = sbuff + pageFooter;
				sbuff = sbuff + getHeader(pn, myResources);
				linesPrintedPerPage = 0;
			}
			
			double totalQty = 0.0;
			
			for (int k = 0; k < containers.size(); k++)
			{
				PackingNoteContainer pnc = (PackingNoteContainer) containers.get(k);
	
				sbuff = sbuff + getContainer(pnc, languageID);				
				linesPrintedPerPage++;
				
				sbuff = sbuff + CRLF;
				linesPrintedPerPage++;
				
				// Only weighed containers count: the net is gross minus tare, rounded to that
				// container's decimals. For example, gross 12.34 and tare 2.1 with 1 decimal add
				// 10.2.
				if (pnc.getGrossWeight() != 0) totalQty = totalQty + ABSUtil.round(pnc.getGrossWeight() - pnc.getTareWeight(), pnc.getWeightDecimals());
				if (pnc.getWeightDecimals() > maxDecimals) maxDecimals = pnc.getWeightDecimals();
				
				if (linesPrintedPerPage == PN_LINES_PER_PAGE)
				{
					sbuff = sbuff + pageFooter;
					sbuff = sbuff + getHeader(pn,myResources);
					linesPrintedPerPage = 0;
				}
			}
			
			sbuff = sbuff + DEVCNTRL_DC2 + CRLF;
			linesPrintedPerPage++;
			sbuff = sbuff + DEVCNTRL_ESC + DEVCNTRL_M;
			// The 71 blanks match the width before the weight column in getContainer (3 + 13 + 1 +
			// 30 + 1 + 23 = 71), so the total sits under the net weights in a 9-wide field.
			sbuff = sbuff + formatString(EMPTY, 71);
			sbuff = sbuff + formatDouble(totalQty, maxDecimals, 9, true);			
			sbuff = sbuff + CRLF;
			
			linesPrintedPerPage++;
			
			// When the container total ends the page exactly, this footer closes it. The final
			// check then skips the padding and the extra footer.
			if (linesPrintedPerPage == PN_LINES_PER_PAGE)
			{
				sbuff = sbuff + pageFooter;
			}
		}
		
		// Fills the rest of the page with blank lines and closes it with the footer; a count of 10
		// adds 18 blank lines. A note with no lines and no containers gets 28 blank lines between
		// header and footer.
		if (linesPrintedPerPage != PN_LINES_PER_PAGE)
		{
			sbuff = sbuff + printExtraEmptyLines(linesPrintedPerPage);
			sbuff = sbuff + pageFooter;
		}
		
		return sbuff;
	}
	
	/**
	 * Builds one container row ending in CRLF: identifier, description, net weight and weight
	 * unit.
	 */
	private String getContainer(PackingNoteContainer pnc, long languageID)
	{
		String sbuff = "";
		
		sbuff = sbuff + DEVCNTRL_DC2 + DEVCNTRL_ESC + DEVCNTRL_M;			
		sbuff = sbuff + formatString(EMPTY, 3);
		String hlp = EMPTY;
		
		// with container recording the container's primary id is shown, otherwise the container type code
		if(containerRecordingActive && pnc.getContainer() != null)
			hlp = pnc.getContainer().getPrimaryID();
		else
			hlp = pnc.getContainerType() == null ? EMPTY : pnc.getContainerType().getCode();
		
		// formatString cuts the text to 13 characters and pads it; trim removes the padding and
		// LeftPad right-aligns the text, so "AB12" becomes nine blanks followed by "AB12".
		sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
		sbuff = sbuff + BLANK;
		                                                
		// If no description is found, hlp still holds the id or code from above, and that value
		// fills the description column.
		if (pnc.getContainerType() != null && pnc.getContainerType().getDescription(new Language(languageID)) != null)
			hlp = pnc.getContainerType().getDescription(new Language(languageID)).getDescription();
		
		sbuff = sbuff + formatString(hlp, 30);
		sbuff = sbuff + BLANK;
		sbuff = sbuff + formatString(EMPTY, 23);
			
		// Unweighed containers (gross 0) get a blank 9-wide weight field; weighed ones whose net
		// rounds to 0 also print blanks, through formatDouble.
		if (pnc.getGrossWeight() != 0)
		{
			sbuff = sbuff + formatDouble(pnc.getGrossWeight() - pnc.getTareWeight(), pnc.getWeightDecimals(), 9, true);
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;			
		}
		else
		{
			sbuff = sbuff + formatString(EMPTY, 9);
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
		}
		
		// The unit from the WEIGHTUNIT setting is printed on every container row, padded to 8.
		sbuff = sbuff + formatString(weighingUnit, 8);
		sbuff = sbuff + CRLF;
			
		return sbuff;
	}
	
	/**
	 * Builds one product row ending in CRLF, with columns 13, 29, 9, 10 and 10 wide, followed by
	 * the unit.
	 */
	private String getLine(PackingNoteLine line, long languageID)
	{
		String sbuff = "";
		
		sbuff = sbuff + DEVCNTRL_DC2 + DEVCNTRL_ESC + DEVCNTRL_M;			
		sbuff = sbuff + formatString(EMPTY, 3);
		String hlp = line.getProduct().getCode();
		
		sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
		sbuff = sbuff + BLANK;
		                                                
		// A missing description prints as blanks; the registration unit below is used without a
		// null check, so every product must have one.
		if (line.getProduct().getDescription(new Language(languageID)) != null)
			hlp = line.getProduct().getDescription(new Language(languageID)).getDescription();
		else
			hlp = EMPTY;
		
		sbuff = sbuff + formatString(hlp, 29);
		sbuff = sbuff + BLANK;
		
		// Quantities of 0 print as blanks.
		sbuff = sbuff + formatNumber(line.getReplacementQty(), 9, false , false, true); 
		sbuff = sbuff + BLANK;
		sbuff = sbuff + formatNumber(line.getAutoReplacementQty(), 10, false , false, true); 
		sbuff = sbuff + BLANK;
		sbuff = sbuff + BLANK;
		sbuff = sbuff + BLANK;
		sbuff = sbuff + formatNumber(line.getDeliveredAmount(), 10, false , false, true); 
		sbuff = sbuff + BLANK;
		sbuff = sbuff + BLANK;
		sbuff = sbuff + BLANK;
		
		if (line.getProduct().getRegistrationUnit().getDescription(new Language(languageID)) != null)
			hlp = line.getProduct().getRegistrationUnit().getDescription(new Language(languageID)).getDescription();
		else
			hlp = EMPTY;
		
		sbuff = sbuff + formatString(hlp, 8);
		sbuff = sbuff + CRLF;
			
		return sbuff;
	}

	/**
	 * Builds a page header containing control codes, the delivery address block, customer and note
	 * numbers with the delivery date, an optional remark and two heading rows. Labels come from
	 * myResources when it is present, otherwise from res.
	 */
	private String getHeader(PackingNote pn, ABSResourceBundle myResources) throws ServerArchipelException
	{
		 
		String sbuff = "";
		
		
		// Every header has one CRLF at this point: before DC2 and ESC C F on later headers, and
		// after them on the first header of the batch.
		if(!firstTime)sbuff = sbuff + CRLF;
		sbuff = sbuff + DEVCNTRL_DC2;
		sbuff = sbuff + DEVCNTRL_ESC + DEVCNTRL_C + DEVCNTRL_F;
		
		// The visit address of the distribution point's customer is used without a null check.
		Address delivAddress = pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress();
		String hlp;
		
		if(firstTime)sbuff = sbuff + CRLF;
		
//		ruimte voor header
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		
		//name
		sbuff = sbuff + formatString(EMPTY, 43);
		// Address rows are indented 43 and cut to 40 characters.
		sbuff = sbuff + formatString(pn.getDistributionPoint().getDepartment().getCustomer().getName(), 40);
		sbuff = sbuff + CRLF;
		
		//extrname1
		sbuff = sbuff + formatString(EMPTY, 43);
		sbuff = sbuff +formatString(pn.getDistributionPoint().getDepartment().getCustomer().getExtraname1(), 40);
		sbuff = sbuff + CRLF;
		
		//street
		sbuff = sbuff + formatString(EMPTY, 43);
		sbuff = sbuff + formatString(delivAddress.getStreet(), 40);
		sbuff = sbuff + CRLF;
		
		//zipcode and city
		sbuff = sbuff + formatString(EMPTY, 43);
		
		// Without a zip code only the city is printed; otherwise the trimmed zip, a blank and the
		// city (blank when null), so "1000 " and "Town" give "1000 Town".
		hlp = delivAddress.getZipCode() == null ? delivAddress.getCity(): delivAddress.getZipCode().trim() + " " + (delivAddress.getCity() == null ? EMPTY : delivAddress.getCity());
		
		sbuff = sbuff + formatString(hlp, 40);
		sbuff = sbuff + CRLF;
		
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;		
		
		sbuff = sbuff + formatString(EMPTY, 3);
		
		//customer number
		if (myResources != null)
			hlp = myResources.getString("CustomerNumber");
		else
			hlp = res.getString("CustomerNumber");	
			
	    // Label and number share one 53-wide field, so a long value is cut at 53 characters.
	    hlp = hlp + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber();			
		sbuff = sbuff + formatString(hlp, 53);
		sbuff = sbuff + CRLF; 
		sbuff = sbuff + CRLF; 

		//note number
		sbuff = sbuff + formatString(EMPTY, 3);
		if (myResources != null)
			hlp = myResources.getString("NoteNumber");
		else
			hlp = res.getString("NoteNumber");
		
		hlp = hlp + " " + pn.getNoteNumber();	
		// Note number (53 wide) and delivery date (30 wide, formatted by df as dd/MM/yyyy) share
		// one row.
		sbuff = sbuff + formatString(hlp, 53);

	//delivery date
		if (myResources != null)
			hlp = myResources.getString("DeliveryDate");
			else
				hlp = res.getString("DeliveryDate");
		
			hlp = hlp + " " + df.format( pn.getDeliveryDate());		
			
		sbuff = sbuff + formatString(hlp, 30);
		
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
				
		//remark
		sbuff = sbuff + DEVCNTRL_ESC + DEVCNTRL_M;
		sbuff = sbuff + formatString(EMPTY, 3);
		
		// Without a non-blank remark, only ESC M and 3 blanks are written and the row stays empty.
		if (pn.getRemark() !=null && !pn.getRemark().trim().equals(""))
		{	if (myResources != null)
				hlp = myResources.getString("Remark");
			else
				hlp = res.getString("Remark");
			
			hlp = hlp + " " + pn.getRemark();
			sbuff = sbuff + formatString(hlp, 80);
		}
		
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		
		//headers of table
		sbuff = sbuff + formatString(EMPTY, 3);
		
		// Both branches build the same headings and differ only in the bundle they read.
		if (myResources != null)
		{
			
			hlp = myResources.getString("Productcode");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("Productdescription");
			sbuff = sbuff + formatString(hlp, 29);
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("Countedin");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 9).trim(), 9, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("Ordered");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 12).trim(), 12, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("DeliveredPieces");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 10).trim(), 10, ' ');
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("RegistrationUnit");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 8).trim(), 8, ' ');
		}
		else
		{
			hlp = res.getString("Productcode");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("Productdescription");
			sbuff = sbuff + formatString(hlp, 29);
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("Countedin");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 9).trim(), 9, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("Ordered");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 12).trim(), 12, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("DeliveredPieces");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 10).trim(), 10, ' ');
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("RegistrationUnit");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 8).trim(), 8, ' ');
		}
		
		sbuff = sbuff + CRLF;
				
		//headers of container rows
		sbuff = sbuff + formatString(EMPTY, 3);
		if (myResources != null)
		{
			hlp = myResources.getString("ContainerCode");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = myResources.getString("ContainerDescription");
			sbuff = sbuff + formatString(hlp, 25);
		}
		else
		{
			hlp = res.getString("ContainerCode");
			sbuff = sbuff + ABSUtil.LeftPad(formatString(hlp, 13).trim(), 13, ' ');
			sbuff = sbuff + BLANK;
			
			hlp = res.getString("ContainerDescription");
			sbuff = sbuff + formatString(hlp, 25);
		}
		
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		
		// From here on, every header in this batch puts its CRLF before the control codes.
		firstTime = false;
		return sbuff;
	}
	
	/**
	 * Builds the page end: a label row, a value row between ESC W SOH and ESC W NULL, 13 blank
	 * lines and a closing DC2. Labels come from myResources or from res.
	 */
	private String getFooter(PackingNote pn, ABSResourceBundle myResources) throws ServerArchipelException
	{		
		String sbuff = "";
		sbuff = sbuff + formatString(EMPTY, 14);
		String hlp = EMPTY;
		if (myResources != null)
		{	hlp = myResources.getString("Driver");
			sbuff = sbuff + formatStringRightAlign(hlp, 10) + " ";
			hlp = myResources.getString("Day");
			sbuff = sbuff + formatString(hlp, 6) + " ";
			hlp = myResources.getString("Route");
			sbuff = sbuff + formatString(hlp, 7) + " ";
			hlp = myResources.getString("StopNumber");
			sbuff = sbuff + formatStringRightAlign(hlp, 10) + " ";
			hlp = myResources.getString("ID");
			sbuff = sbuff + " " + formatString(hlp, 20);
		}
		else
		{
			hlp = res.getString("Driver");
			sbuff = sbuff + formatStringRightAlign(hlp, 10) + " ";
			hlp = res.getString("Day");
			sbuff = sbuff + formatString(hlp, 6) + " ";
			hlp = res.getString("Route");
			sbuff = sbuff + formatString(hlp, 7) + " ";
			hlp = res.getString("StopNumber");
			sbuff = sbuff + formatStringRightAlign(hlp, 10) + " ";
			hlp = res.getString("ID");
			sbuff = sbuff + " " + formatString(hlp, 20);
		}
		sbuff = sbuff + CRLF;
		
		sbuff = sbuff + formatString(EMPTY,14) ;
		sbuff = sbuff + DEVCNTRL_ESC + DEVCNTRL_W + DEVCNTRL_SOH;
		
		// The driver's employee number is right-aligned in 5; a longer number keeps its first 5
		// digits, because truncLeft is false.
		if (pn.getRouteControl() != null && pn.getRouteControl().getDriver() != null)
			sbuff = sbuff + formatStringRightAlign(formatNumber(pn.getRouteControl().getDriver().getEmployeeNumber(), 5, false, false), 5);
		else
			sbuff = sbuff + formatString(EMPTY, 5);
		
		sbuff = sbuff + formatString(EMPTY, 1);				
		// The day number takes 2 characters; 123 would print as "12".
		sbuff = sbuff + formatString(formatNumber(pn.getDayNumber(), 2, false, false), 2);		
		sbuff = sbuff + formatString(EMPTY, 1);		
		
		if (pn.getRoute() != null && pn.getRoute().getDescription() != null)
			sbuff = sbuff + formatString(pn.getRoute().getDescription(), 5);
		else
			sbuff = sbuff + formatString(EMPTY, 5);
		
		sbuff = sbuff + formatString(EMPTY, 1);
		
		// -999 marks a missing stop number, which prints as 3 blanks.
		if (pn.getStopNumber() != -999)
			sbuff = sbuff + formatStringRightAlign(formatNumber(pn.getStopNumber(), 3, false, false), 3);
		else
			sbuff = sbuff + formatStringRightAlign(EMPTY, 3);
		
		sbuff = sbuff + formatString(EMPTY, 1);
		if (pn.getEmployee() != null)
			sbuff = sbuff + formatString(pn.getEmployee().getSearchName(),20).trim();
		
		sbuff = sbuff +DEVCNTRL_ESC + DEVCNTRL_W + DEVCNTRL_NULL ;		

		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		sbuff = sbuff + CRLF;
		
		sbuff = sbuff + DEVCNTRL_DC2; 
		
		return sbuff;
	}
	
	
	/**
	 * Left-aligns str in exactly strLen characters: null becomes empty, longer text is cut, then
	 * trimmed and padded with blanks on the right, so "  ab" in 4 gives "ab  ".
	 */
	private String formatString(String str, int strLen)
	{
		String hlp = str;
		if (hlp==null) hlp = "";
		if (hlp.length()>strLen) hlp = hlp.substring(0, strLen); 
		hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
		return hlp;
	}
	
	/**
	 * Same steps as formatString, but the padding goes on the left, which right-aligns the text.
	 */
	private String formatStringRightAlign(String str, int strLen)
	{
		String hlp = str;
		if (hlp==null) hlp = "";
		if (hlp.length()>strLen) hlp = hlp.substring(0, strLen); 
		hlp = ABSUtil.LeftPad(hlp.trim(), strLen, ' ');
		return hlp;
	}
	
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft)
	{
		return formatNumber(nr, strLen, leadZero, truncLeft, false);
	}
	
	/**
	 * Right-aligns nr in strLen characters. With ifZeroReturnSpace set, 0 becomes all blanks. For
	 * a number that is too long, truncLeft keeps the last digits (1234567 in 5 gives "34567"),
	 * otherwise the first ("12345"). Zero padding applies only to non-negative numbers, so a minus
	 * sign never follows zeros.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft, boolean ifZeroReturnSpace)
	{
		String hlp = String.valueOf(nr);
		if(nr == 0 && ifZeroReturnSpace){
			return ABSUtil.LeftPad("", strLen, ' ');
		}
		
		hlp = hlp.trim();
		if (hlp.length()>strLen) 
		{
			if (truncLeft) 
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			else 
				hlp = hlp.substring(0, strLen);
		}
		
		if (leadZero && nr >= 0)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
	
		return hlp;
	}
	
	private String formatDouble(double qty, int noOfDecimals, int strLen)
	{
		return formatDouble(qty, noOfDecimals, strLen, false);
	}
	
	/**
	 * Rounds with ABSUtil.round and returns strLen blanks when the result is 0.
	 * NumberFormat.getInstance() uses the default locale, so 10.2 with 2 decimals becomes "10.20"
	 * or "10,20", left-padded to strLen.
	 */
	private String formatDouble(double qty, int noOfDecimals, int strLen, boolean ifZeroThenSuppress)
	{
		double d = ABSUtil.round(qty, noOfDecimals);
		if(d == 0.0) return formatString(EMPTY, strLen);
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(noOfDecimals); 
		nf.setMaximumFractionDigits(noOfDecimals);
		nf.setParseIntegerOnly(false);
		nf.setGroupingUsed(false);
		String hlp = nf.format(d);
		
		return ABSUtil.LeftPad(hlp, strLen, ' ');	
	}
	
	/* PRINT LEGE REGELS */
	private String printExtraEmptyLines(int totalLinesPrintedPerPage)
	{
		// Appends PN_LINES_PER_PAGE minus n CRLFs, for example 20 when n is 8; an n of 28 or more
		// adds nothing.
		StringBuilder returnValue = new StringBuilder(EMPTY);
		for (int k = totalLinesPrintedPerPage + 1; k <= PN_LINES_PER_PAGE; k++)
		{
			returnValue.append(CRLF);
		}
		return returnValue.toString();
	}
}
