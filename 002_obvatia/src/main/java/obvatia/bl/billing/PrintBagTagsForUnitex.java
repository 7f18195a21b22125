/*
 * Builds a fixed-width text file of bag tags for a list of soil ticket IDs and, if any tag was
 * written, sends it to a server printer. The constructor takes the session's workstation and plant
 * settings to fix the temporary file name, the export charset and the print batch path.
 * printBagTagsUnitext loads and sorts the tickets by number, then loads customer, address, route
 * and route stop data for each one. It writes one tag block per soil ticket counted on the route
 * stop. Finally the file is closed and renamed from its temporary name, and progress is reported
 * through an optional callback proxy.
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
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, which matters because fileNameUnitex is
 * rewritten at the end of every print run and the session is captured when the object is built.
 */
@Service
@Scope("prototype")
public class PrintBagTagsForUnitex implements MethodObject
{
	private static final String SP = " ";
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	private static final String BLANK = " ";
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	/**
	 * Captured once at construction; workstation, plant, language and settings are all read from
	 * this session.
	 */
	private Session session = AppServer.getCurrentSession();
	private ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
	private HelperService helperService;
	private IPDSoilTicket pdSoilTicket;
	private IPDRouteControl pdRouteControl;
	private IPDRoute pdRoute;
	private IPDRouteStop pdRouteStop;
	private IPDCustomer pdCustomer;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDAddress pdAddress;
	
	/**
	 * The constructor replaces this base name with a per-workstation temporary name, and the
	 * finally block turns it into the final name by replacing ".~~~" matches with ".TXT".
	 */
	private String fileNameUnitex = "BAGTAGS";
	private String printBatchPath = null;
	
	/**
	 * Filled in by the constructor from the EXPORTCHARSET setting, which falls back to 0 when it
	 * cannot be read.
	 */
	private String charsetName = "";
	
	public PrintBagTagsForUnitex() throws ServerArchipelException
	{
		String ws;
		if (session.getWorkstation() == null)
		{
			ws = "localhost";
		}
		else
		{
			ws = session.getWorkstation().getCode();
		}
		fileNameUnitex = ABSUtil.getReportFileNameTemp(fileNameUnitex, ws);
		int chset = 0;

		try
		{
			// Any failure is only logged and the setting value becomes 0, so construction still
			// succeeds.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		
		try
		{
			// On failure this stays null and is passed as-is to printAsciiFile.
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
			printBatchPath = null;
		}
		
	}
	
	/**
	 * Null becomes empty, text longer than strLen is cut first, then trimmed, then padded with
	 * filler. Example: "  AB" with strLen 3, left-aligned, is cut to "  A", trimmed to "A" and
	 * padded to "A  ".
	 */
	private String formatString(String str, int strLen, boolean rightAlign, char filler)
	{
		String hlp = str;
		if (hlp == null)
		{
			hlp = "";
		}
		if (hlp.length() > strLen)
		{
			hlp = hlp.substring(0, strLen);
		}
		if(rightAlign == true)
		{
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		}
		else
		{
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}
		return hlp;
	}
	
	/**
	 * Left-aligned and padded with spaces.
	 */
	private String formatString(String str, int strLen)
	{
		return formatString(str, strLen, false, BLANK.charAt(0));
	}
	
	/**
	 * Orders tickets by ascending soil ticket number; as a raw Comparator it casts blindly, so the
	 * list must hold only SoilTicket objects.
	 */
	private static class ComparatorSoilTickets implements Comparator
	{
		public ComparatorSoilTickets()
		{
		}

		public int compare(Object obj1, Object obj2)
		{
			SoilTicket st1 = (SoilTicket) obj1;
			SoilTicket st2 = (SoilTicket) obj2;

			if(st1.getSoilTicketNumber() == st2.getSoilTicketNumber())
			{
				return 0;
			}
			else
			{
				if(st1.getSoilTicketNumber() < st2.getSoilTicketNumber())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
	}
	
	/**
	 * pl may be null, in which case no progress is reported. soilTicketsIDs must hold Long values.
	 * Exceptions inside the main try are logged, not rethrown, so the caller sees no error for a
	 * missing ticket, and the partly written file is still closed and renamed.
	 */
	public void printBagTagsUnitext(CallbackObject pl, ArrayList soilTicketsIDs, String dialogCode) throws ServerArchipelException
	{
        if (pl != null) 
        {
            this.proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, fileNameUnitex, session, true);
        }
        else
        {
        	proxyPL = null;
        }
        if(proxyPL != null)
        {
        	proxyPL.startProcess();
        }

        Charset asciiCharset = Charset.forName(charsetName);
        File dir = null;
        
		try
		{
			// If this lookup fails, dir stays null and new File(null, name) resolves the file name
			// against the working directory.
			dir = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
        
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		ArrayList soilTicketList = null; 
        
		File file = null;

		try
		{
			file = new File(dir, fileNameUnitex);
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);

			String ws;
			if (session.getWorkstation() == null)
			{
				ws = "localhost";
			}
			else
			{
				ws = session.getWorkstation().getCode();
			}

			soilTicketList = new ArrayList();

			for (int i = 0; i < soilTicketsIDs.size(); ++i)
			{
				long soilTicketID = ((Long)soilTicketsIDs.get(i)).longValue();
				
				// Non-positive IDs are skipped; a ticket that cannot be loaded is logged at level
				// 3 and rethrown, ending the run in the outer catch before any tag is written.
				if (soilTicketID > 0)
				{
					SoilTicket st = new SoilTicket(soilTicketID);
					try
					{
						pdSoilTicket.load(st);
					}
					catch (NoDataFoundException e)
					{
						ExceptionHandlerServer.addToLogOnly(new StringBuilder("Soil Ticket ").append(soilTicketID).append(" ").append("Not Found").toString(), 3);
						throw e;
					}
				
					soilTicketList.add(st);
				}
			}
			
			if(proxyPL != null)
			{
				proxyPL.setNoOfUnitsBar(soilTicketList.size());
			}
			
			int cou = 0;
			// Sorting here makes the tags come out in ascending ticket number whatever the input
			// order.
			Collections.sort(soilTicketList, new ComparatorSoilTickets());
			ArrayList<Day> dbdays = helperService.genericGetAll(null, Day.class);
			Collections.sort(dbdays);
			Iterator<Day> it = dbdays.iterator();
			int index = 0;
			// Days indexed by their day number
			Day[] days = new Day[8];
			// The array has 8 slots, so day numbers 0 to 7 fit; the tag loop looks up the invoice
			// day in it by ABSUtil.getABSDayOfWeek.
			while (it.hasNext())
			{
				Day d = it.next();
				index = d.getDayNumber();
				days[index] = d;
			}
			
			for(int reportNo = 0; reportNo < soilTicketList.size(); ++reportNo)
			{
				SoilTicket st = (SoilTicket) soilTicketList.get(reportNo);

				//Load basic Customer data
				if (st.getCustomer() != null)
				{
					pdCustomer.loadInfo(st.getCustomer());
					//Load basic Address data
					pdAddress.loadInfo(st.getCustomer().getVisitAddress());
					//Load the customer delivery schemes
					st.getCustomer().setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAllInfo(st.getCustomer().getID()));
				}
	
				//Load basic Route Control data
				if (st.getRouteControl() != null)
				{
					pdRouteControl.loadInfo(st.getRouteControl());
					//Load basic Route data
					pdRoute.loadInfo(st.getRouteControl().getRoute());
				}
				int noOfSoilTickets = 1; //always at least one for each soil ticket
				//Load route stop information
				if (st.getRouteControl() != null && st.getCustomer() !=null)
				{
				    // The stop is found by customer ID, route ID and stop number; if no row
				    // matches, ExhaustedResultSetException leaves one tag for the ticket.
				    long routeStopID = 0;

				    try
				    {
				        routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", st.getCustomer().getID(),
				                "ROUTE_ID", st.getRouteControl().getRoute().getID(), "STOPNUMBER", st.getRouteStopNumber());
				        RouteStop rs = new RouteStop(routeStopID);
				        pdRouteStop.loadInfo(rs);
				        // The stop's soil ticket count sets how many identical tags this ticket
				        // gets; a count of zero writes none, but the progress bar still advances.
				        noOfSoilTickets = rs.getSoilTickets();
				    }
				    catch (ExhaustedResultSetException ers)
				    {
				        noOfSoilTickets = 1;
				    }
				}
				for (byte j = 0; j < noOfSoilTickets; j++)
				{
					// cou counts tag blocks written, not tickets, so one ticket on a stop with
					// count 3 adds 3.
					++cou;

					// Each tag is a leading line break, four 43-character lines (2+25+1+5+10, and
					// 2+25+1+3+4+1+4+3 for the last), and two closing line breaks.
					osw.write(CR+LF);
						osw.write(formatString("",2));
						// Customer, visit address and route control are used here without null
						// checks, so a tag needs both the customer and the route control to be
						// present.
						osw.write(formatString(st.getCustomer().getName(), 25));
						osw.write(formatString("", 1));
						osw.write(formatString("ACCT:", 5));
						osw.write(formatString(String.valueOf(st.getCustomer().getNumber()), 10));
					osw.write(CR+LF);
						osw.write(formatString("",2));
						osw.write(formatString(st.getCustomer().getVisitAddress().getStreet(),25));
						osw.write(formatString("", 1));
						osw.write(formatString("INVC:", 5));
						osw.write(formatString(String.valueOf(st.getInvoiceNumber()), 10));
					osw.write(CR+LF);
						osw.write(formatString("",2));
						osw.write(formatString(st.getCustomer().getVisitAddress().getStreet2(),25));
						osw.write(formatString("", 1));
						osw.write(formatString("DAY :", 5));
						osw.write(formatString(days[ABSUtil.getABSDayOfWeek(st.getInvoiceDate())].getDescription(session.getCurrentLanguage()).getDescription(), 10));
					osw.write(CR+LF);
						osw.write(formatString("",2));
						// City, state and zip are joined with commas, with a null state or zip
						// written as empty, then cut to 25 characters.
						osw.write(formatString(new StringBuilder().append(st.getCustomer().getVisitAddress().getCity()).append(",")
								.append(st.getCustomer().getVisitAddress().getState() != null ? st.getCustomer().getVisitAddress().getState() : "").append(",")
								.append(st.getCustomer().getVisitAddress().getZipCode() != null ? st.getCustomer().getVisitAddress().getZipCode() : "").toString(), 25));
						osw.write(formatString("",1));
						osw.write(formatString("RT:", 3));
						osw.write(formatString(String.valueOf(st.getRouteControl().getRoute().getRouteNumber()), 4));
						osw.write(formatString("",1));
						osw.write(formatString("STP:", 4));
						osw.write(formatString(String.valueOf(st.getRouteStopNumber()), 3));
					osw.write(CR+LF);
					osw.write(CR+LF);

					}
	
				if(proxyPL != null)
				{
					proxyPL.incrementBar();
				}		
			}
			
			if(proxyPL != null)
			{
	            // The total tag count is left-padded to 12 characters after the resource label.
	            String msgTotal = res.getString("lblSoilticket_Printed") + " " + ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');
	            proxyPL.setMessage(msgTotal);
			}

			// Printing happens only when at least one tag was written, and it uses the temporary
			// file name, before the rename in the finally block.
			if (cou > 0)
			{
	            /*
	             * Print file to server printer
	             */
	            ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath, ws, "BAGTAGS", fileNameUnitex, session.getCurrentBusinessUnit().getPlant().getCode());
			
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
            try
            {
                if (osw != null)
                {
                    osw.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
                // replaceAll takes a regex, so the leading "." matches any character before the
                // three tildes; the field keeps the new name afterwards, and the boolean result of
                // renameTo is ignored.
                fileNameUnitex = fileNameUnitex.replaceAll(".~~~", ".TXT");
                File fdest = new File(dir, fileNameUnitex);
                if (file != null && fdest != null)
                {
                    file.renameTo(fdest);
                }
            }
            catch (Exception logex)
            {
                ExceptionHandlerServer.handleWithLogOnly(logex, logex.getMessage());
            }
			// Runs after the file is closed and renamed, whether the run succeeded or failed.
			if (proxyPL != null) proxyPL.endProcess(session);

		}
	}
}
