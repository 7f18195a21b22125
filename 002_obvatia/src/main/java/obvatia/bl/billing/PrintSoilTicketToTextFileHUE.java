/*
 * Writes soil tickets as comma-separated, quoted text lines into a temporary file in the plant's
 * print-jobs folder, then renames it and hands it to the print batch. The constructor reads plant
 * settings (export charset, split mode, print batch path) and builds the temporary file name.
 * printSoilTicket loads each ticket with its route control, route and customer, sorts them with
 * ComparatorSoilTickets, works out a copy count per ticket and writes getLine's output that many
 * times. The pd* data objects are dereferenced without checks, so they must be set before
 * printSoilTicket runs; progress goes through a proxy listener only when a callback is given.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PrintSoilTicketToTextFileHUE implements MethodObject {
	private static final String SP = " ";
	
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	private static final String SEPARATOR = ",";
	private static final char QUOTE = '"';
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	/**
	 * Captured once at construction; supplies the workstation, the plant and the session passed to
	 * endProcess.
	 */
	private Session session = AppServer.getCurrentSession();
	// Necessary data objects:
	IPDSoilTicket pdSoilTicket;
	IPDDay pdDay;
	IPDRouteControl pdRouteControl;
	IPDRoute pdRoute;
	IPDRouteStop pdRouteStop;
	IPDCustomer pdCustomer;
	/**
	 * Base name only; the constructor turns it into a temporary report name, and printSoilTicket
	 * later rewrites its ".~~~" part to ".TXT" before renaming the file.
	 */
	String fileName = "SOILTICKET";
	/**
	 * Counts lines written in the current call; it is reset at the start of printSoilTicket, and
	 * the file is sent to print only when it is above zero.
	 */
	int reportsPrinted=0;
	
	SimpleDateFormat fmt;

	protected String charsetName = "";
	
	/**
	 * When true, the copy count comes from pdSoilTicket.getNoOfCopiesToPrint; when false, it comes
	 * from the matching route stop.
	 */
	boolean splitSoilTickets = false;
	
	/**
	 * Passed straight to ABSUtil.printAsciiFile; it stays null when the setting lookup fails.
	 */
	private String printBatchPath = null;
	
	public PrintSoilTicketToTextFileHUE() throws ServerArchipelException {
		String ws = null;
		// The same "localhost" fallback is used again when the finished file is sent to print.
		if (session.getWorkstation() == null)
			ws = "localhost";
		else
			ws = session.getWorkstation().getCode();
				
		fileName = ABSUtil.getReportFileNameTemp(fileName,ws);

		fmt = new SimpleDateFormat("MM/dd/yyyy");

		int chset = 0;
		try {
			// On any failure chset stays 0, and that 0 is still mapped to a charset name below.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		
		// Unlike the other two settings, this lookup is not wrapped in try, so a failure here
		// escapes the constructor.
		splitSoilTickets = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS");
		try {
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			printBatchPath = null;
		}		
	}
	
	/**
	 * soilTicketIDList must hold Long values, because each element is cast to Long; dialogCode and
	 * fileName label the progress log.
	 */
	public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode)
			throws ServerArchipelException
	{
		if (pl!=null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, fileName, session, true);
		}
		else {
			proxyPL = null;
		}
		if (proxyPL != null)
			proxyPL.startProcess();
		
		Charset asciiCharset = Charset.forName(charsetName);
		File dir = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		ArrayList soilTicketList = null;
		
		reportsPrinted = 0;
		try {
			File file = new File(dir, fileName);
			// The false flag truncates any temporary file left by an earlier run.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);
			soilTicketList = new ArrayList();
			SoilTicket st = null;
			RouteStop rs = null;
			for (int i=0; i< soilTicketIDList.size(); i++) {
				long soilTicketID = (Long)soilTicketIDList.get(i);
				// IDs of zero or below are skipped silently and never reach the list or the
				// progress bar.
				if (soilTicketID>0) {
					st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " " + "Not Found");
						// Rethrowing aborts the whole run: the generic catch reports it, and the
						// file is neither renamed nor printed.
						throw e;
					}
					// Route and customer details are loaded here because the comparator and
					// getLine read the route number and customer fields.
					if (st.getRouteControl() != null) {
						pdRouteControl.loadInfo(st.getRouteControl());
						pdRoute.loadInfo(st.getRouteControl().getRoute());
					}
					if (st.getCustomer() != null) {
						pdCustomer.loadInfo(st.getCustomer());
					}
					
					soilTicketList.add(st);
				}					
			}
			if (proxyPL!=null)
				proxyPL.setNoOfUnitsBar(soilTicketList.size());
			// Sorting happens before any writing, so the output file follows the comparator's
			// order rather than the order of the incoming IDs.
			Collections.sort(soilTicketList, new ComparatorSoilTickets()) ;
			int reportNo = 0;
			int cou = 0;
			int numberOfSoilTickets = 0; 
			while (reportNo < soilTicketList.size()) {
				st = (SoilTicket)soilTicketList.get(reportNo);
				// Counts every ticket visited, including those with zero copies, so the final
				// total can exceed the number of tickets actually written.
				cou++;
				if (proxyPL != null) {
					proxyPL.setMessage("Printing Soil Ticket: " + ABSUtil.LeftPad(String.valueOf(st.getSoilTicketNumber()),12, ' '));
				}
				numberOfSoilTickets = 0;
				if (splitSoilTickets) { 
					numberOfSoilTickets = pdSoilTicket.getNoOfCopiesToPrint(st.getID());
				}
				else {
					// Without a route control or a customer, the count stays 0 and the ticket is
					// skipped below.
					rs = null;
					if ((st.getRouteControl() != null) && (st.getCustomer() != null)) {
						long routeStopID = 0;
						try {
							// Finds the route stop by customer, route and stop number; when no row
							// matches, the catch below falls back to a single copy.
							routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", st.getCustomer().getID(), 
								"ROUTE_ID", st.getRouteControl().getRoute().getID(), "STOPNUMBER", st.getRouteStopNumber());
							rs = new RouteStop(routeStopID);
							pdRouteStop.loadInfo(rs);
							numberOfSoilTickets = rs.getSoilTickets();
						} catch (ExhaustedResultSetException e) {
							numberOfSoilTickets = 1;
						}
					}
				}
				// Zero copies still advances the progress bar, so the bar reaches the ticket
				// count.
				if (numberOfSoilTickets == 0) {
					if (proxyPL!=null)
						proxyPL.incrementBar();
				}
				else {
					String day_desc = "";
					// The day name comes from the weekday of the invoice date in the plant's
					// language, and it stays empty when the language or its description is
					// missing.
					Day d = new Day(ABSUtil.getABSDayOfWeek(st.getInvoiceDate()));
					pdDay.loadInfo(d);
					if (session.getCurrentBusinessUnit().getPlant().getLanguage() != null) {
						if (d.getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage()) != null)
							day_desc = d.getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage()).getDescription();
					}
					String line = "";
					int soilTicketNoBag = 0;
					if (numberOfSoilTickets > 0) {
						// The line is built once, with copyNr set to the total copy count, so
						// every copy is identical; for example, 3 copies gives three lines each
						// ending its sixth field with "3".
						line = getLine(st, numberOfSoilTickets, day_desc);
						for (soilTicketNoBag=1; soilTicketNoBag<=numberOfSoilTickets; soilTicketNoBag++) {
							osw.write(line);
							reportsPrinted++;
						}
					}
					if (proxyPL!=null)
						proxyPL.incrementBar();
				}
				reportNo++;
			}
			// The streams are closed before the rename so all data is flushed; nulling them stops
			// the finally block from closing them again.
			if (osw != null) {
				osw.close();
				osw = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}
			if (proxyPL != null) {
				String msgTotal = "Total Soil Tickets printed: " + ABSUtil.LeftPad(String.valueOf(cou),12, ' ');
				proxyPL.setMessage(msgTotal);
			}
			fileName = fileName.replaceAll(".~~~", ".TXT");
			File fdest = new File(dir, fileName);
			file.renameTo(fdest);
			// When nothing was written, the renamed, empty file stays in the folder but is not
			// printed.
			if (reportsPrinted > 0) {
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath, (session.getWorkstation() == null) ? "localhost" : session.getWorkstation().getCode(), "SOILTICKET", fileName, session.getCurrentBusinessUnit().getPlant().getCode());
			}
		}
		catch (ProcessCancelledException pce) {
			// Cancellation is only logged and sets no error message on the progress listener.
			ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of Soil Tickets has been canceled by the user!");
		}
		catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("Error " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Closes whatever is still open after an exception; endProcess runs in every case once
			// a listener exists.
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception logex) {
				ExceptionHandlerServer.handle(logex);
			}
			if (proxyPL != null)
				proxyPL.endProcess(session);
		}
	
	}

	/**
	 * Turns null into an empty string, trims it, replaces quotes with spaces and strips commas so
	 * a value cannot break the quoted CSV fields; for example, ' Smith, "Jr" ' becomes 'Smith  Jr
	 * '.
	 */
	private String formatString(String value) {
		String hlp = value;
		if (hlp==null)
			hlp= "";
		hlp = hlp.trim();
		hlp = hlp.replace(QUOTE, BLANK.charAt(0));		
		hlp = hlp.replaceAll(SEPARATOR, "");
		return hlp; 		 
	}
	
	/**
	 * Builds one CRLF-terminated record of eight fields: customer number, legal name, ticket
	 * number zero-padded to 12 (4567 gives "000000004567"), stop number, route number, copy count,
	 * day name and invoice date as MM/dd/yyyy. A missing customer or route leaves that field empty
	 * and unquoted, and only the name and the day name pass through formatString.
	 */
	private String getLine(SoilTicket st, int copyNr, String day_desc) {
		String returnValue = "";
		if (st.getCustomer() != null) {
			returnValue += QUOTE + String.valueOf(st.getCustomer().getNumber()) + QUOTE;
		}
		returnValue += SEPARATOR;
		if (st.getCustomer() != null) {
			if (st.getCustomer().getLegalName() != null) {
				returnValue += QUOTE + formatString(st.getCustomer().getLegalName()) + QUOTE;
			}
		}
		returnValue += SEPARATOR;
		returnValue += QUOTE + ABSUtil.LeftPad(String.valueOf(st.getSoilTicketNumber()),12, '0') +QUOTE;
		returnValue += SEPARATOR;
		returnValue += QUOTE +String.valueOf(st.getRouteStopNumber()) +QUOTE;
		returnValue += SEPARATOR;		
		if (st.getRouteControl() != null) {
			if (st.getRouteControl().getRoute() != null) {
				returnValue += QUOTE + String.valueOf(st.getRouteControl().getRoute().getRouteNumber()) +QUOTE;
			}
		}
		returnValue += SEPARATOR;
		returnValue += QUOTE + String.valueOf(copyNr) +QUOTE;
		returnValue += SEPARATOR;
		returnValue += QUOTE + formatString(day_desc) +QUOTE;
		returnValue += SEPARATOR;
		returnValue += QUOTE + fmt.format(st.getInvoiceDate()) +QUOTE;
		
		returnValue += CRLF;
		return returnValue;
	}

	// Orders by route number ascending, then by stop number and soil ticket number descending.
	private static class ComparatorSoilTickets implements Comparator {
		
		public ComparatorSoilTickets() {
			
		}
		
		public int compare(Object obj1, Object obj2) {
			SoilTicket st1 = (SoilTicket)obj1;
			SoilTicket st2 = (SoilTicket)obj2;
			
			// A ticket with no route control or route sorts as route -1, which puts it ahead of
			// tickets that have a non-negative route number.
			int t1 = -1;
			int t2 = -1;
			if (st1.getRouteControl() != null) {
				if (st1.getRouteControl().getRoute() != null) 
					t1 = st1.getRouteControl().getRoute().getRouteNumber();
			}
			if (st2.getRouteControl() != null) {
				if (st2.getRouteControl().getRoute() != null)
					t2 = st2.getRouteControl().getRoute().getRouteNumber();
			}
			if (t1 != t2) {
				if (t1<t2)
					return -1;
				else
					return 1;
			}
			t1 = st1.getRouteStopNumber();
			t2 = st2.getRouteStopNumber();
			// The comparisons are reversed here, so stop 8 sorts before stop 3 within the same
			// route.
			if (t1 != t2) {
				if (t1>t2)
					return -1;
				else
					return 1;
			}
			if (st1.getSoilTicketNumber() == st2.getSoilTicketNumber())
				return 0;
			else
			if (st1.getSoilTicketNumber() > st2.getSoilTicketNumber())
				return -1;
			else
				return 1;
		}
		
	}
	
}
