/*
 * Recalculates the truck reload quantities for a list of route controls and writes a progress
 * report both to a progress listener and to a timestamped log file. recalculateTruckLoad first
 * logs a header and the route list, then checks each route's truck and its stock room location.
 * For each valid route it reads the reload totals per product and size, updates the matching
 * TruckReload record or creates one, and marks the route as calculated. All routes are committed
 * together at the end. showMessage is the single path for output, so the listener and the log file
 * receive the same lines in the same order.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDTruckReload;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields res and logProcessing
 * are not shared between callers of separate instances.
 */
@Service
@Scope("prototype")
public class RecalculateTruckLoad implements MethodObject {

  private static final String EMPTYSTRING = "";
  private ABSResourceBundle res;
  /**
   * Subfolder name used under the configured log folder, or on its own as a relative path when no
   * log folder is set.
   */
  private static final String LOG_DIRECTORY = "RECALCULATETRUCKRELOAD"; //NOT INTERNATIONALIZED
  private static final String PROCESSING_FILE_NAME = "TruckReload"; //NOT INTERNATIONALIZED
  private static final String SP = " ";
  private static final String NEWLINE = "\r\n"; //NOT INTERNATIONALIZED
  private static final String COLUMN = ":";
  private static final String COMMA = ",";
  /**
   * Builds the file name suffix: year, month and day, then an underscore, then the hour, a literal
   * 'h' and the minutes.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm"); //NOT INTERNATIONALIZED
  private final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm"); //NOT INTERNATIONALIZED
  private FileWriter logProcessing = null;
  /**
   * Captured once when the bean is constructed, not on each call to recalculateTruckLoad.
   */
  private Session session = AppServer.getCurrentSession();
  /**
   * Both data access objects must be set before recalculateTruckLoad runs, because it calls them
   * without a null check.
   */
  private IPDTruckReload pdTruckReload;
  private IPDRouteControl pdRouteControl;

  /**
   * The name is the prefix, then the sdf stamp, then ".log". makeFolder runs first so that the
   * folder exists before the file is opened for writing.
   */
  private File createLogFile(String fileName) {
    Calendar cal = Calendar.getInstance();
    fileName = fileName + sdf.format(cal.getTime()) + ".log";
    String folder = null;
    if(ABSFolders.getInstance().getLogFolder().length()>0){
      folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
    }else{
      folder = LOG_DIRECTORY;
    }
    HelperTools.makeFolder(folder);
    File file = new File(folder, fileName);
    return file;
  }

  /**
   * The message reaches the listener before the log write. A failed write is logged and swallowed,
   * so a log problem never stops the recalculation.
   */
  private void showMessage(ProxyCallbackProgressListener proxyPL,
                           FileWriter fw,
                           String message,
                           boolean error) {
    try {
      if (error) proxyPL.setErrorMessage(message);
      else proxyPL.setMessage(message);
      addToLog(fw, message);
    } catch (IOException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
    }
  }

  private void addToLog(FileWriter fw, String message) throws IOException {
    fw.write(message + NEWLINE);
  }

  /**
   * Catches any exception so that cleanup in the caller's finally block always continues.
   */
  private void closeLog(FileWriter logProcessing) {
    try {
      if (logProcessing != null) logProcessing.close();
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
    }
  }

  /**
   * Every element of routes must be a Long, because it is cast in the processing loop. The
   * elements are route control IDs.
   */
  public void recalculateTruckLoad(ProxyCallbackProgressListener proxyPL, ArrayList routes) throws Exception {
    long sysUserID = session.getSysUserProfile().getID();
    Timestamp today = new Timestamp(System.currentTimeMillis());
    res = ABSResourceBundle.getBundle("TruckLoad_Res", session.getLocale());
    // This runs outside the try block. If the log file cannot be opened, the exception leaves the
    // method before startProcess or endProcess is called.
    logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
    try {
      proxyPL.startProcess();
      String msg = res.getString("msgRecalculateTruckLoad");

      showMessage(proxyPL, logProcessing, msg, false);
      showMessage(proxyPL, logProcessing, EMPTYSTRING, false);
      msg = res.getString("msgSPDateTime") + SP + COLUMN + SP + sdf2.format(Calendar.getInstance().getTime());

      showMessage(proxyPL, logProcessing, msg, false);
      msg = res.getString(" proxyPL_Message1") + SP + COLUMN + SP + session.getSysUserProfile().getName();
      showMessage(proxyPL, logProcessing, msg, false);
      showMessage(proxyPL, logProcessing, EMPTYSTRING, false);
      msg = res.getString("msgRoutes");
      showMessage(proxyPL, logProcessing, msg, false);
      msg = EMPTYSTRING;
      // The bar is sized to one unit per route. incrementBar runs for every route, including
      // skipped ones, so the bar always reaches its end.
      proxyPL.setNoOfUnitsBar(routes.size());
      for (int i = 0; i < routes.size(); i++) {
        // With route 42, each entry is "42" padded to ten characters plus a comma. When i reaches
        // 10, the line holding routes 0 to 9 is flushed with its trailing comma still on.
        if ((i != 0) && (i % 10 == 0)) {
          //show routes in groups of ten per line
          showMessage(proxyPL, logProcessing, msg, false);
          msg = EMPTYSTRING;
        }
        msg = msg + ABSUtil.rightPad(String.valueOf(routes.get(i)), 10, SP.charAt(0)) + COMMA;
      }
      // Only the last line loses its trailing comma. The length check avoids calling substring on
      // an empty list.
      if (msg.length() > 0) {
        msg = msg.substring(0, msg.length() - 1);
      }
      showMessage(proxyPL, logProcessing, msg, false);
      showMessage(proxyPL, logProcessing, EMPTYSTRING, false);

      Iterator it = routes.iterator();
      // This flag is declared outside the route loop and records whether any route returned a
      // row. Once set, the "no records" message is suppressed.
      boolean recordExists = false;

      while (it.hasNext()) {
        long routeControlID = ((Long) it.next()).longValue();
        boolean update = true;

        Truck truck = pdTruckReload.getTruckStdLocationPerRouteControl(routeControlID);
        // A route with no truck, or with a truck that has no stock room location, gets one message
        // and is skipped. Its bar unit is still counted.
        if (truck == null) {
          msg = ABSUtil.rightPad("" + routeControlID, 10, SP.charAt(0)) + COLUMN + res.getString("msgNoTruck");
          showMessage(proxyPL, logProcessing, msg, false);
          update = false;
        }
        if (!(truck == null) && (truck.getStockRoomLocation() == null)) {
          msg = ABSUtil.rightPad("" + routeControlID, 10, SP.charAt(0)) + COLUMN + res.getString("msgTruck") + SP + COLUMN + SP + truck.getCode() + SP + SP + res.getString("msgNoLocation");

          showMessage(proxyPL, logProcessing, msg, false);
          update = false;
        }
        if (update) {
          //calculate totals...
          ArrayList rtc = pdTruckReload.getSelectedRouteControl(routeControlID);
          VReloadTotals vrt = null;
          Iterator rtcIt = rtc.iterator();
          // first stays true until the first totals row. That row prints the route header and
          // column headings, and later the flag decides whether the route is marked as calculated.
          boolean first = true;
          while (rtcIt.hasNext()) {
            recordExists = true;
            vrt = (VReloadTotals) rtcIt.next();
            if (first) {
              msg = res.getString("msgRoute") + SP + COLUMN + SP + vrt.getRouteNumber() + SP + SP + vrt.getRouteDesc() + SP + SP;

              showMessage(proxyPL, logProcessing, msg, false);
              msg = res.getString("msgDrivingDate") + SP + COLUMN + SP + vrt.getDrivingDate().toString() + SP + SP + vrt.getDay();
              showMessage(proxyPL, logProcessing, msg, false);
              msg = res.getString("msgTruck") + SP + COLUMN + SP + vrt.getTruckCode() + SP + SP + vrt.getTruckDesc();
              showMessage(proxyPL, logProcessing, msg, false);
              msg = res.getString("msgDriver") + SP + COLUMN + SP + vrt.getEmpNumber() + SP + SP + vrt.getEmpName();
              showMessage(proxyPL, logProcessing, msg, false);
              showMessage(proxyPL, logProcessing, EMPTYSTRING, false);
              //show the column heading
              msg = ABSUtil.rightPad(res.getString("msgProduct"), 15, SP.charAt(0)) +
                      SP +
                      ABSUtil.rightPad(res.getString("msgSize"), 10, SP.charAt(0)) +
                      SP +
                      ABSUtil.rightPad(res.getString("msgTruckStock"), 18, SP.charAt(0)) +
                      SP + SP +
                      ABSUtil.rightPad(res.getString("msgToBe"), 9, SP.charAt(0)) +
                      SP +
                      ABSUtil.rightPad(SP, 9, SP.charAt(0)) +
                      SP +
                      ABSUtil.rightPad(res.getString("msgVariation"), 9, SP.charAt(0)); //should be 9 chars

              showMessage(proxyPL, logProcessing, msg, false);

              msg = ABSUtil.LeftPad(SP, 25, SP.charAt(0))
                      + ABSUtil.rightPad(res.getString("msgStd"), 9, SP.charAt(0))
                      + SP + ABSUtil.rightPad(res.getString("msgAvailable"), 9, SP.charAt(0))
                      + SP + ABSUtil.rightPad(res.getString("msgRequested"), 9, SP.charAt(0))
                      + SP + ABSUtil.rightPad(res.getString("msgDelivered"), 9, SP.charAt(0))
                      + SP + ABSUtil.rightPad(res.getString("msgReload"), 9, SP.charAt(0));
              showMessage(proxyPL, logProcessing, msg, false);
              showMessage(proxyPL, logProcessing, EMPTYSTRING, false);
              first = false;
            }
            // When getTruckQty throws, truckQty keeps -999, so the negative branch below derives
            // the quantity from the stored record instead.
            int truckQty = -999; //default
            try {
              long customerID = -1;
              truckQty = pdTruckReload.getTruckQty(vrt.getStockRoomID(), vrt.getProductID(), vrt.getSizeDefinitionID(), false, customerID, vrt.getStockRoomLocationID());
            } catch (ServerArchipelException exS) {

              msg = SP + res.getString("msgCouldDet") + SP + vrt.getProductCode()
                      + SP + COMMA + res.getString("msgSize") + SP + vrt.getSizeDefinitionCode() + SP +
                      res.getString("msgToRetrieve");
              // The exception message selects which resource prefix is shown. Any other message
              // logs nothing and processing continues with -999.
              if ("1".equals(exS.getMessage())) { //NOT INTERNATIONALISED
                msg = res.getString("msgNoSDI") + msg;
                showMessage(proxyPL, logProcessing, msg, false);
              }
              if ("2".equals(exS.getMessage())) { //NOT INTERNATIONALISED
                msg = res.getString("msgNoSRG") + msg;
                showMessage(proxyPL, logProcessing, msg, false);
              }
              if ("3".equals(exS.getMessage())) { //NOT INTERNATIONALISED
                msg = res.getString("msgNoSQ") + msg;
                showMessage(proxyPL, logProcessing, msg, false);
              }
            }
            // The record is identified by truck, product, size, baseline type 0 and a null link.
            // loadByUniqueIndex fills in the stored quantities, or throws NoDataFoundException if
            // none exist.
            TruckReload trl = new TruckReload();
            trl.setTruck(new Truck(vrt.getTruckID()));
            trl.setProduct(new Product(vrt.getProductID()));
            trl.setSizeDefinition(new SizeDefinition(vrt.getSizeDefinitionID()));
            trl.setBaseLineType(0);
            trl.setBaseLineTableLinkID(null);
            try {
              pdTruckReload.loadByUniqueIndex(trl);
              // The standard quantity is set before the else branch reads it, so the variation
              // uses the new standard load.
              trl.setStandardQtyInTruck(vrt.getStandardTruckLoad());
              if (truckQty < 0) {
                // This reads the old variation before the next line overwrites it. Example:
                // virtual 20, to be delivered 5, variation 2, delivered 3 gives 20+5+2-3 = 24, and
                // the new variation is 3-5 = -2.
                trl.setVirtualQtyInTruck(trl.getVirtualQtyInTruck() + vrt.getToBeDelivered() + trl.getVariationQtyInTruck() - vrt.getDelivered());
                trl.setVariationQtyInTruck(vrt.getDelivered() - vrt.getToBeDelivered());
              } else {
                trl.setVirtualQtyInTruck(truckQty);
                // Example: standard 50, delivered 3, to be delivered 5, truck quantity 40 gives a
                // variation of 50+3-5-40 = 8, while the virtual quantity becomes 40.
                trl.setVariationQtyInTruck(trl.getStandardQtyInTruck() + vrt.getDelivered() - vrt.getToBeDelivered() - truckQty);
              }
              trl.setSystemUserID(sysUserID);
              trl.setTimestamp(today);
              pdTruckReload.storeInfo(trl);
            } catch (NoDataFoundException ex) {
              // no reload record yet: create one from the standard load
              trl.setStandardQtyInTruck(vrt.getStandardTruckLoad());
              // Example: standard 50, to be delivered 5, delivered 3 gives a virtual quantity of
              // 52 and a variation of -2.
              trl.setVirtualQtyInTruck(vrt.getStandardTruckLoad() + vrt.getToBeDelivered() - vrt.getDelivered());
              trl.setVariationQtyInTruck(vrt.getDelivered() - vrt.getToBeDelivered());
              trl.setSystemUserID(sysUserID);
              trl.setTimestamp(today);
              pdTruckReload.create(trl);
            }

            // The detail row puts the standard load under "Std", the virtual quantity under
            // "Available" and the new variation under "Reload".
            msg =
                    ABSUtil.rightPad(vrt.getProductCode(), 15, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(vrt.getSizeDefinitionCode(), 10, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(String.valueOf(vrt.getStandardTruckLoad()), 9, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(String.valueOf(trl.getVirtualQtyInTruck()), 9, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(String.valueOf(vrt.getToBeDelivered()), 9, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(String.valueOf(vrt.getDelivered()), 9, SP.charAt(0)) +
                    SP +
                    ABSUtil.rightPad(String.valueOf(trl.getVariationQtyInTruck()), 9, SP.charAt(0));

            showMessage(proxyPL, logProcessing, msg, false);
          }
          showMessage(proxyPL, logProcessing, EMPTYSTRING, false);
          // The route is flagged only when at least one totals row was processed. A route with an
          // empty result keeps its flag unchanged.
          if (!first) {
            pdRouteControl.updateColumn("ROUTECONTROL", "TRUCKRELOADCALCULATED", routeControlID, "Y");
          }

        }
        proxyPL.incrementBar();
      }
      // One commit covers all routes. A cancellation or an exception during the loop skips it.
      Transaction.commit();
      // recordExists is set by any row of any route, so this message appears only when no valid
      // route returned a row.
      if (!recordExists) {
        msg = res.getString("msgNoRec");
        showMessage(proxyPL, logProcessing, msg, false);
      }
      logProcessing.close();
    }
    catch (ProcessCancelledException pce) {
      // This catch comes before the general Exception catch, so a cancellation is reported to the
      // listener as a cancellation and not handled as an error.
      if (proxyPL != null) proxyPL.setCancelledMessage(pce.getMessage());
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      // This always runs. Nulling the writer leaves no stale log handle for a later call on the
      // same instance.
      proxyPL.endProcess(session);
      closeLog(logProcessing);
      logProcessing = null;
    }
  }
}
