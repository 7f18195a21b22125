/*
 * Writes the soil tickets of route controls to fixed-width text export files in a folder read from
 * system settings, and marks each written ticket with an export date committed per ticket. Two
 * entry points, one for a single route control and one for a list of route control IDs in
 * ascending order, reset the export count and read settings before calling exportSoilTickets. That
 * method opens one appending writer per route control through openFile and writes one line per
 * ticket line through exportSoilTicketLines. The cached business unit, locale, number formats and
 * file-name suffix are instance state, so they carry over between route controls in the same
 * instance.
 */
package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportSoilTicket implements MethodObject
{
  /**
   * Indexes into field, giving the width of each column of an exported line; the constants follow
   * the order in which exportSoilTicketLines appends the columns.
   */
  static final int BUSINESSUNIT      =  0;
  static final int ROUTENUMBER       =  1;
  static final int SOILDATE          =  2;
  static final int SOILDAY           =  3;
  static final int STOPNUMBER        =  4;
  static final int CUSTOMERNUMBER    =  5;
  static final int CUSTOMERNAME      =  6;
  static final int INVOICENUMBER     =  7;
  static final int SOILTICKETNUMBER  =  8;
  static final int INVOICELINENUMBER =  9;
  static final int PRODUCTCODE       = 10;
  static final int PRODUCTDESCRIPTION= 11;
  static final int PRODUCTWEIGHT     = 12;
  
  /**
   * Log name passed to the logging progress listener created for a list export.
   */
  public static final String EXPORT_LOG_FILE_NAME = "ExportSoilTickets";
  /**
   * Shared by both static log-file creators and guarded by their synchronization; holds the last
   * minute stamp used so a second log created in the same minute gets a different name.
   */
  protected static String lastLogMask = "";
  private static final String SP  = " ";   //Field separator
  private static final String TAB = "\t";  //Field separator
  private static final char   BLANKNUMBER = '0';
  private static final char   BLANKCHAR   = ' ';
  /**
   * Column widths indexed by the constants above; together they total 165 characters.
   */
  private final int[] field = {6,6,10,1,6,12,36,12,12,3,20,32,9};
  String folderExport;
  static final String rootFileName = "soilt";
  String fileName;
  /**
   * Two-character part of the export file name; openFile advances it when a file cannot be opened
   * for appending, and the new value is kept for later route controls.
   */
  String lastFileSufix = "01";  //Starting number
  int lastFileSufixNumber = 1;
  /**
   * The radix and adjustment below are only used once the suffix number reaches 100, e.g. 100 +
   * 260 = 360, which is "a0" in base 36 and becomes "A0".
   */
  private static final int radix = 36;  //Radix used to encode/decode file names
  private static final int adjustment = 260;   //Adjustment used to encode/decode number
  String fullPathFileName;
  /**
   * Set by openFile only when it created the file; exportSoilTickets clears it before each ticket,
   * so only the first ticket of a route control can report "Created".
   */
  boolean fileCreated;
  /**
   * Counts tickets written and committed; reset by both entry points and reported to the log
   * afterwards.
   */
  long noExported = 0;
  /**
   * Captured when the instance is built; its language gives the locale for list messages and its
   * business unit's plant is used to read system settings.
   */
  private Session session = AppServer.getCurrentSession();
  private IPDSoilTicketLine pdSoilTicketLine;
  private IPDSoilTicket     pdSoilTicket;
  private IPDRouteControl   pdRouteControl;
  private IPDRoute          pdRoute;
  private IPDBusinessUnit   pdBusinessUnit;
  private IPDPlant          pdPlant;
  private IPDLanguage       pdLanguage;

  /**
   * Business unit loaded for the previous ticket and its plant language locale; while consecutive
   * tickets share a unit, the loads and the number formats are not rebuilt.
   */
  BusinessUnit lastBusinessUnit = null;
  Locale       lastLocale = null;


  /**
   * Built for lastLocale when the business unit changes: integer without grouping, a format with
   * the configured decimals, and a three-decimal weight format.
   */
  NumberFormat numberFmt = null;
  NumberFormat numberDoubleFmt = null;
  NumberFormat numberDouble3Fmt = null;
  /**
   * Decimals manual input
   */
  int decimals = 0;

  /**
   * Must run before exporting, since openFile builds paths from folderExport; a folder such as
   * "/exp" becomes "/exp/" so file names can be appended directly.
   */
  void retrieveSystemSettings()  throws ServerArchipelException
  {
     String systemSetting;

     systemSetting = "EXPDIRSOILTICKET";
     folderExport = getStringSystemSetting(systemSetting);
     // getStringSystemSetting also returns null when the lookup throws, so both a missing and a
     // failing setting stop here.
     if ( folderExport == null )
        throw new ServerArchipelException(systemSetting + " " + "cannot be found in system settings", "");

     folderExport = folderExport.endsWith(File.separator) ? folderExport : folderExport + File.separator;

     // getIntegerSystemSetting returns 0 when the lookup fails, giving weights with no decimals.
     decimals = getIntegerSystemSetting("WEIGHTDECIMALSMANUALINPUT");
  }

  /**
   * Builds prefix + "_" + minute stamp + ".log" in the INVOICE subfolder of the log folder; if the
   * stamp equals the last one issued, the calendar is moved forward a minute at a time until it
   * differs, so two calls in the same minute get consecutive minute stamps.
   */
  protected static synchronized File createLogFile(String fileName)
  {
     SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
     Calendar         cal = Calendar.getInstance();
     String           logMask;

     logMask = sdf.format(cal.getTime());
     while ( logMask.equals(lastLogMask) )
     {
        cal.add(Calendar.MINUTE, 1);
        logMask = sdf.format(cal.getTime());
     }

     lastLogMask = logMask;
     fileName    = fileName + "_" + logMask + ".log";
     String folder = null;
     // With no configured log folder the INVOICE folder is relative to the working directory.
     if ( ABSFolders.getInstance().getLogFolder().length() > 0 )
        folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
     else
        folder = "INVOICE";
     HelperTools.makeFolder(folder);
     return new File(folder, fileName);
  }

  /**
   * Same naming rules as createLogFile, but wraps the result in a ScheduledProcessLogFile; if that
   * constructor fails the error is only logged and null is returned.
   */
  protected static synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName)
  {
     SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
     Calendar         cal = Calendar.getInstance();
     String           logMask;

     logMask = sdf.format(cal.getTime());
     while ( logMask.equals(lastLogMask) )
     {
        cal.add(Calendar.MINUTE, 1);
        logMask = sdf.format(cal.getTime());
     }

     lastLogMask = logMask;
     fileName    = fileName + "_" + logMask + ".log";
     String folder = null;
     if ( ABSFolders.getInstance().getLogFolder().length() > 0 )
        folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
     else
        folder = "INVOICE";
     try
     {
        return new ScheduledProcessLogFile(fileName, null, -1L, 1, folder);
     }
     catch (ServerArchipelException e)
     {
        ExceptionHandlerServer.handleWithLogOnly(e, "");

        return null;
     }
  }

  /**
   * Exports one route control; per-ticket messages go only to the listener because null is passed
   * as the log, cancellation propagates, and other errors are reported and swallowed so the caller
   * continues.
   */
  public void exportSoilTicketsFromRouteControl(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, RouteControl routeControl) throws ServerArchipelException
  {
     try
     {
        noExported    = 0;
        showMessage(proxyPL, null, TAB + "Export Soil Tickets ");
        retrieveSystemSettings();
        exportSoilTickets(proxyPL, null, routeControl);
     }
     catch (ProcessCancelledException pce)
     {
        throw pce;
     }
     catch (Exception ex)
     {
         showErrorMessage(proxyPL, null, "ERROR " + ex.getMessage());
         ExceptionHandlerServer.handleWithLogOnly(ex, "Export Soil Tickets");
     }
     finally
     {
        try
        {
           // The count is written even after an error, so it shows how many tickets were committed
           // before the failure.
           if ( logProcessing != null )
              logProcessing.addMessageLine("No Of Soil Tickets processed: " + noExported + "\r\n");
        }
        catch (Exception ex)
        {
           ExceptionHandlerServer.handleWithLogOnly(ex, "Export Soil Tickets");
        }
     }
  }
  /**
   * Loads each route control by ID and exports it; a failure in one route control is reported and
   * the loop moves on, while a cancellation ends the whole run quietly.
   */
  public void exportSoilTicketsFromRouteControlList(CallbackObject progress, ArrayList routeControlIDs, boolean asc, String dialogCode) throws ServerArchipelException
  {
    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    ScheduledProcessLogFile                 logProcessing = null;

    try
    {
      noExported    = 0;
      proxyPL       = new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, ExportSoilTicket.EXPORT_LOG_FILE_NAME, session, true);

      retrieveSystemSettings();

      proxyPL.startProcess();

      Locale locale = session.getCurrentLanguage().getLocale();

      // Sorts the caller's list in place by numeric ID; every element must be a Long or the
      // comparator throws ClassCastException.
      Collections.sort(routeControlIDs, new MyRouteControlComparator());

      for ( int routeControlIndex = 0; routeControlIndex < routeControlIDs.size(); routeControlIndex++ )
      {
        long            routeControlID = ((Long) routeControlIDs.get(routeControlIndex)).longValue();
        RouteControl    routeControl = new RouteControl(routeControlID);
        String          msg;

        // The route must be loaded before building the message, which reads its route number.
        pdRouteControl.loadInfo(routeControl);
        pdRoute.loadInfo(routeControl.getRoute());

        msg = "Soil Tickets for Route  " + routeControl.getRoute().getRouteNumber() + " " + "on Driving Date" + " " + ABSUtil.getABSDateFormatted(locale, routeControl.getDrivingDate());
        try
        {
          showMessage(proxyPL, null, "Export " + msg);
          exportSoilTickets(proxyPL, null, routeControl);
        }
        catch (ProcessCancelledException pce2)
        {
          throw pce2;
        }
        catch (Exception exInLoop)
        {
          showMessage(proxyPL, null, "Error exporting " + msg);
          ExceptionHandlerServer.handle(exInLoop);
        }
      }
    }
    catch (ProcessCancelledException pce)
    {
    }
    catch (Exception ex)
    {
       showErrorMessage(proxyPL, null, "ERROR " + ex.getMessage());
       ExceptionHandlerServer.handleWithLogOnly(ex, "Export Soil Tickets");
    }
    finally
    {
      // Runs on success, error and cancellation so the listener is always closed; proxyPL is null
      // only if its own constructor threw.
      proxyPL.endProcess(session);
      try
      {
        if ( logProcessing != null )
        {
          logProcessing.addMessageLine("No Of Soil Tickets processed: " + noExported + "\r\n");
          logProcessing.end();
        }
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Export Soil Tickets");
      }
    }
  }

  /**
   * Export the soil tickets of a route control
   */
  void exportSoilTickets(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, RouteControl routeControl) throws ServerArchipelException
  {
    // Opened lazily at the first ticket and shared by all tickets of this route control, so they
    // all go to one file; it is flushed and closed in the finally block.
    BufferedWriter      writer = null;

    try
    {

       SoilTicket          soilTicket = null;
       SelectionCriteria   sc = new SelectionCriteria();
       // Selects the tickets whose routeControl matches this route control's ID.
       sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
       ArrayList           soilTicketList = pdSoilTicket.getCollection(sc);

       for ( int ticketIndex = 0; ticketIndex < soilTicketList.size(); ticketIndex++ )
       {
          soilTicket = (SoilTicket ) soilTicketList.get(ticketIndex);
          soilTicket.setRouteControl(routeControl);

          try
          {
             // Reloading unit, plant and language and rebuilding the formats only when the unit ID
             // changes; the formats use the plant language locale, not the session locale.
             if ( lastBusinessUnit == null || lastBusinessUnit.getID() != soilTicket.getProcessBusinessUnit().getID() )
             {
                pdBusinessUnit.loadInfo(soilTicket.getProcessBusinessUnit());
                pdPlant.loadInfo(soilTicket.getProcessBusinessUnit().getPlant());
                pdLanguage.loadInfo(soilTicket.getProcessBusinessUnit().getPlant().getLanguage());
                lastBusinessUnit = soilTicket.getProcessBusinessUnit();
                lastLocale       = soilTicket.getProcessBusinessUnit().getPlant().getLanguage().getLocale();
                numberFmt = NumberFormat.getIntegerInstance(lastLocale);
                numberFmt.setGroupingUsed(false);
                numberDoubleFmt = NumberFormat.getInstance(lastLocale);
                numberDoubleFmt.setMinimumFractionDigits(decimals);
                numberDoubleFmt.setMaximumFractionDigits(decimals);
                numberDoubleFmt.setGroupingUsed(false);
                numberDouble3Fmt = NumberFormat.getInstance(lastLocale);
                numberDouble3Fmt.setMinimumFractionDigits(3);
                numberDouble3Fmt.setMaximumFractionDigits(3);
                numberDouble3Fmt.setGroupingUsed(false);
             }

             // Replaces the ticket's unit with the loaded instance so the line writer sees its
             // code, plant and language.
             soilTicket.setProcessBusinessUnit(lastBusinessUnit);
             soilTicket.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(soilTicket.getID()));
          }
          catch (ProcessCancelledException pce)
          {
             throw pce;
          }
          catch (Exception ex)
          {
             String msg;
             msg = "Error loading Soil Ticket " + soilTicket.getSoilTicketNumber();

             showErrorMessage(proxyPL, logProcessing, TAB + TAB + msg);

             throw new ServerArchipelException(msg, ex.getMessage());
          }

          try
          {
             fileCreated = false;
             if ( writer == null )
                writer = openFile(proxyPL, logProcessing, routeControl.getDrivingDate()); //File name is based on the driving date of the route control.
             // A null writer means the suffix limit was reached; returning leaves the remaining
             // tickets without an export date.
             if ( writer == null ) return;

             // Lines are written before the ticket is stamped, and each ticket is committed on its
             // own, so one failure does not roll back earlier tickets.
             exportSoilTicketLines(writer, soilTicket);

             // Reloads the ticket, sets the export date to the current day and stores it.
             pdSoilTicket.loadInfo(soilTicket);
             soilTicket.setExportDate(new java.sql.Date(System.currentTimeMillis()));
             pdSoilTicket.storeInfo(soilTicket);
             Transaction.commit();
             {
                String msg;
                msg = "";
                if ( fileCreated )
                   msg = "Created";
                else
                   msg = "Appended";
                msg += " export file " + fullPathFileName + " " + "for soil ticket" + " " + soilTicket.getSoilTicketNumber() + ".";

                showMessage(proxyPL, logProcessing, TAB + TAB + msg);
             }

             noExported++;
          }
          catch (ProcessCancelledException pce)
          {
             throw pce;
          }
          catch (Exception e)
          {
             String msg = "Error while exporting soil ticket " + soilTicket.getSoilTicketNumber() + " " + "on file" + " " + fullPathFileName;

             showErrorMessage(proxyPL, logProcessing, TAB + TAB + msg);
             throw new ServerArchipelException(msg, e.getMessage());
          }
        }
     }
     finally
     {
        // Flush and close failures are reported and logged but not rethrown.
        try
        {
           if ( writer != null ) writer.flush();
           if ( writer != null ) writer.close();
        }
        catch (Exception ex)
        {
           showErrorMessage(proxyPL, logProcessing, TAB + TAB + "Error while writing export file " + fullPathFileName);
           ExceptionHandlerServer.handleWithLogOnly(ex, "Export Soil Tickets");
        }
     }
  }


  /**
   * Builds a prefix from the ticket header columns, then writes prefix plus line columns for each
   * ticket line; a ticket with no lines writes nothing.
   */
  void exportSoilTicketLines(BufferedWriter writer, SoilTicket st) throws IOException
  {
    String                   line = "";
    long                     val  = 0;

    // Text columns are padded on the right with spaces and numbers on the left with zeros, both
    // cut to width; route 42 in a width of 6 gives "000042".
    line += fillRight(st.getProcessBusinessUnit().getCode(), field[BUSINESSUNIT], BLANKCHAR);
    val   = st.getRouteControl().getRoute().getRouteNumber();
    line += fillLeft(numberFmt.format(val), field[ROUTENUMBER], BLANKNUMBER);

    SimpleDateFormat dateFormat;
    String           date;
    // MM/dd/yyyy is ten characters, matching the width of the date column.
    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    date = dateFormat.format(st.getInvoiceDate());
    line += fillRight(date, field[SOILDATE], BLANKCHAR);
    // The day-of-week value is appended as returned, with no padding or cut.
    line += ABSUtil.getABSDayOfWeek(st.getInvoiceDate());

    line += fillLeft(numberFmt.format(st.getRouteStopNumber()), field[STOPNUMBER], BLANKNUMBER);
    line += fillLeft(numberFmt.format(st.getCustomer().getNumber()), field[CUSTOMERNUMBER], BLANKNUMBER);
    line += fillRight(st.getCustomer().getName(), field[CUSTOMERNAME], BLANKCHAR);
    line += fillLeft(numberFmt.format(st.getInvoiceNumber()), field[INVOICENUMBER], BLANKNUMBER);
    line += fillLeft(numberFmt.format(st.getSoilTicketNumber()), field[SOILTICKETNUMBER], BLANKNUMBER);

    String rootLine = line;

    line = "";
    for ( int lineIndex = 0; lineIndex < st.getAllSoilTicketsLines().size(); lineIndex++ )
    {
      SoilTicketLine stl = (SoilTicketLine) st.getAllSoilTicketsLines().get(lineIndex);
      line = rootLine;
      line += fillLeft(numberFmt.format(stl.getInvoiceLineNumber()), field[INVOICELINENUMBER], BLANKNUMBER);

      String productCode = stl.getProduct().getCode();
      String sizeCode    = stl.getSizeDefinition().getCode();
      // Product "ABC" with size "L" gives "ABC.L", padded to 20 characters.
      line += fillRight(productCode + "." + sizeCode, field[PRODUCTCODE], BLANKCHAR);

      String productDesc = null;
      DescriptionObject objDesc;
      // Descriptions are taken in the plant language; a missing one becomes an empty string.
      objDesc = stl.getProduct().getDescription(st.getProcessBusinessUnit().getPlant().getLanguage());
      if( objDesc!=null )
         productDesc = objDesc.getDescription();
      if(productDesc==null)
        productDesc="";
      productDesc = ABSUtil.rightTrim(productDesc);

      String sizeDesc    = null;
      objDesc = stl.getSizeDefinition().getDescription(st.getProcessBusinessUnit().getPlant().getLanguage());
      if(objDesc!=null)
        sizeDesc = objDesc.getDescription();
      if(sizeDesc==null)
        sizeDesc="";

      String desc = "";
      // A size description of "*" or "-" is left out, e.g. "Shirt" with "M" gives "Shirt M" but
      // with "*" gives "Shirt".
      if(sizeDesc!=null && !sizeDesc.equals("*") && !sizeDesc.equals("-"))
        desc= productDesc + " " + sizeDesc;
      else desc=productDesc;

      line += fillRight(desc, field[PRODUCTDESCRIPTION], BLANKCHAR);

      // Weight is formatted with three decimals in the plant locale, then a comma is turned into a
      // dot so output is the same across locales: 1.5 as "1,500" pads to "00001,500" and becomes
      // "00001.500".
      String weightStr = fillLeft(numberDouble3Fmt.format(stl.getProduct().getTheoreticalWeight()), field[PRODUCTWEIGHT] , BLANKNUMBER);
      weightStr = weightStr.replace(',', '.');
      line += weightStr;

      writer.write(line);
      writer.newLine();
    }
  }

  /**
   * Null gives a column of fill characters; longer values keep their first characters, so
   * "1234567" in a width of 6 gives "123456".
   */
  String fillLeft(String val, int columns, char charToFill)
  {
     if ( val == null ) return ABSUtil.LeftPad("", columns, charToFill);
     if ( val.length() > columns ) val = val.substring(0, columns);

     return  ABSUtil.LeftPad(val, columns, charToFill);
  }

  /**
   * Same rules as fillLeft with padding on the right: "AB" in a width of 6 gives "AB    ".
   */
  String fillRight(String val, int columns, char charToFill)
  {
     if ( val == null ) return ABSUtil.rightPad("", columns, charToFill);
     if ( val.length() > columns ) val = val.substring(0, columns);

     return  ABSUtil.rightPad(val, columns, charToFill);
  }

  /**
   * Calendar numbers Sunday 1 to Saturday 7; for a locale whose week does not start on Sunday the
   * value is shifted so Monday is 1 and Sunday 7, e.g. Wednesday 4 becomes 3. Depends on
   * lastLocale, set when the first ticket's unit is loaded.
   */
  int getDayNumber(java.sql.Date date)
  {
     int      dayNo = 0;
     Calendar cal;

     cal = Calendar.getInstance(lastLocale);
     cal.setTimeInMillis(date.getTime());
     dayNo = cal.get(Calendar.DAY_OF_WEEK);
     if ( cal.getFirstDayOfWeek() != Calendar.SUNDAY )
     {
       //Make Monday 1 and Sunday 7
       if ( dayNo == Calendar.SUNDAY )
          dayNo = Calendar.SATURDAY;
       else
          dayNo--;
     }

     return dayNo;
  }

  /**
   * The suffix text is rebuilt from lastFileSufixNumber at the end, so after the increment the
   * result depends on the number alone.
   */
  private void setNextFileSufix()
  {
     if ( lastFileSufix == null )
     {
        lastFileSufix       = "01";
        lastFileSufixNumber = 1;
     }

     lastFileSufix = lastFileSufix.toLowerCase(lastLocale);
     if ( lastFileSufix.endsWith("zz") )
     {
        lastFileSufix = lastFileSufix.substring(0, lastFileSufix.indexOf("zz")) + "001";
     }

     lastFileSufixNumber++;
     setLastFileSufixFromNumber();
  }

  /**
   * Below 100 the number is written in decimal and padded to two digits, e.g. 5 gives "05"; from
   * 100 it is the base-36 form of number + 260, uppercased.
   */
  private void setLastFileSufixFromNumber()
  {
     if ( lastFileSufixNumber < 100 )
        lastFileSufix = String.valueOf(lastFileSufixNumber);
     else
        lastFileSufix = Long.toString(lastFileSufixNumber + adjustment, radix);

     if ( lastFileSufix.length() == 0 )
       lastFileSufix = "01";
     if ( lastFileSufix.length() < 2 )
        lastFileSufix =  "0" + lastFileSufix;
     lastFileSufix = lastFileSufix.toUpperCase(lastLocale);
  }

  /**
   * Name is "soilt" + day number + suffix + ".txt", e.g. Monday in a Monday-first locale with
   * suffix "01" gives "soilt101.txt".
   */
  String getSoilTicketNewFileName(java.sql.Date date)
  {
     String name;
     name = rootFileName;
     name += getDayNumber(date);
     name += lastFileSufix + ".txt";

     return name;
  }

  /**
   * Orders Long IDs by numeric value, ascending.
   */
  private static class MyRouteControlComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      long id1 = ((Long) o1).longValue();
      long id2 = ((Long) o2).longValue();

      if ( id1 == id2 )
        return 0;
      else
      if ( id1 < id2 )
        return -1;
      else
        return 1;
    }
  }

  /**
   * Tries the name for the current suffix, creating the file if missing and opening it for
   * appending; while the file cannot be written or opened, it advances the suffix and retries,
   * returning null once the limit is hit.
   */
  private BufferedWriter openFile(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, java.sql.Date date) throws Exception
  {
    BufferedWriter writer = null;
    File           file   = null;
    FileWriter     fileWriter = null;
    fileCreated = false;
    boolean canAppend = false;

    //Find Soil Ticket File Name to export that is not used and can be written.
    fileName = getSoilTicketNewFileName(date);
    fullPathFileName = folderExport + fileName;

    file = new File(fullPathFileName);
    // An existing file is appended to, so repeated exports on the same weekday add to the same
    // file.
    if ( !file.exists() ) fileCreated = file.createNewFile();

      try
      {
         fileWriter =  new FileEncodingWriter(file, true); //true:Append
         canAppend = true;
      }
      catch (IOException ioException)
      {
         canAppend = false;
      }

    while ( (!file.canWrite()) || (!canAppend) )
    {
      setNextFileSufix();
      fileName = getSoilTicketNewFileName(date);
      // Checked after each advance: from suffix 1, the retries try 02 through 98, and reaching 99
      // stops with a message.
      if ( lastFileSufixNumber >= 99 )
      {
         //Stop with messages
         showMessage(proxyPL, logProcessing, "Maximum number of export soil ticket reached.Please check soil count import.");
         return null;
      }
      fullPathFileName = folderExport + fileName;

      file = new File(fullPathFileName);
      if ( !file.exists() ) fileCreated = file.createNewFile();
      try
      {
         fileWriter = new FileEncodingWriter(file, true);
         canAppend = true;
      }
      catch (IOException ioException)
      {
         canAppend = false;
      }
    }
    // Only fileName is uppercased; fullPathFileName keeps the case used to open the file and
    // appears in messages.
    fileName = fileName.toUpperCase();
    writer = new BufferedWriter(fileWriter);

    return writer;
  }

  /**
   * Sends the message to the listener, which must not be null, and also to the log at priority 1
   * when a log is given; log write failures are only logged.
   */
  protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                             String message)
  {
     proxyPL.setMessage(message);

     if ( logProcessing != null )
     {
        try
        {
           addToLog(logProcessing, message, 1);
        }
        catch (IOException ex)
        {
           ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to log file.");
        }
     }
  }

  /**
   * Same as showMessage but as an error, logged at priority 3.
   */
  protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                  String message)
  {
     proxyPL.setErrorMessage(message);

     if ( logProcessing != null )
     {
        try
        {
           addToLog(logProcessing, message, 3);
        }
        catch (IOException ex)
        {
           ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to log file.");
        }
     }
  }

  /**
   * Logs with priority -1.
   */
  protected void addToLog(ScheduledProcessLogFile logProcessing, String message) throws IOException
  {
     addToLog(logProcessing, message, -1);
  }

  /**
   * A ServerArchipelException from the log is handled here, while an IOException goes to the
   * caller.
   */
  protected void addToLog(ScheduledProcessLogFile logProcessing, String message, int priority) throws IOException
  {
     try
    {
       logProcessing.addMessageLinePlusNewLine(message, priority);
     }
    catch (ServerArchipelException ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  /**
   * Reads the setting for the plant of the session's current business unit; on failure the error
   * is handled and null returned, which retrieveSystemSettings turns into an exception.
   */
  protected String getStringSystemSetting(String settingName) throws ServerArchipelException
  {
     try
     {
       return AppServer.getInstance().getStringSettingValue( session.getCurrentBusinessUnit().getPlant(), settingName);
     }
     catch (Exception ex)
     {
       ExceptionHandlerServer.handle(ex, "Export Soil Ticket", "Error getting " + settingName + " " + "system setting", true, true);

       return null;
     }
  }

  /**
   * On failure the error is handled and 0 is returned in place of the setting.
   */
  protected int getIntegerSystemSetting(String settingName) throws ServerArchipelException
  {
      try
      {
        return AppServer.getInstance().getIntSettingValue( session.getCurrentBusinessUnit().getPlant(), settingName);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex, "Export Soil Ticket", "Error getting " + settingName + " " + "system setting", true, true);

        return 0;
      }
  }
}
