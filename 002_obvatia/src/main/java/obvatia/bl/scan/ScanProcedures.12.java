package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses
{

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are still assigned, together with their "repl end date".
   * @param assignedItems Item list that is not ragged because it is assigned.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printAssignedItems(final ArrayList assignedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    // A null list prints nothing, not even the heading. An empty list still prints the heading and
    // column header.
    if (assignedItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedAssigned");
      showWarningMessage(proxyPL, logProcessing, msg);

      // Column widths 10, 20, 8, 30, 8 and 10 must match those of the data rows below so the
      // columns line up.
      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = assignedItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        // Elements of other types are skipped silently, so the list can mix item kinds.
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are not delivered, together with their last scan date.
   * @param notDeliveredItems Item list that is not ragged because it is not delivered.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printNotDeliveredItems(final ArrayList notDeliveredItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    if (notDeliveredItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedNotDelivered");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgScanDate"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = notDeliveredItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getLastScanDate()));

          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given pool and non-pool items that are not
   * ragged because of an invalid stay.
   * @param invalidStayItems Item list that is not ragged because of an invalid stay.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   * @param nonPool Whether the header gets the wearer column.
   */
  private void printInvalidStayItems(final ArrayList invalidStayItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing, final boolean nonPool)
  {
    String msg = "";
    if (invalidStayItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedInvalidStay");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    ";
      // Pool items have no wearer, so the wearer column is only added to the header for non-pool
      // lists.
      if (nonPool)
      {
        msg += ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "; // En el caso del pool, no hay SPWearer
      }
      msg += ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgStay"), 30, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = invalidStayItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          String stayDesc = "";
          if (ui.getStay().getDescription(getSession().getCurrentLanguage()) != null)
          {
            stayDesc = ui.getStay().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          else
          {
            // The factory description is the fallback when the stay has no description in the
            // session language.
            stayDesc = ui.getStay().getFactoryDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(stayDesc, 30, ' ');

          showWarningMessage(proxyPL, logProcessing, msg);
        }
        else
        {
          // Any element that is not a non-pool item is cast to a pool item. Other types in the
          // list would fail with a ClassCastException.
          UniqueItemPool ui = (UniqueItemPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }

          msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(ui.getStay().getFactoryDescription() + "", 30, ' ');

          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Writes to the report the given non-pool items that are not ragged
   * because they are returned, together with their "repl end date".
   * @param returnedItems Item list that is not ragged because it is returned.
   * @param proxyPL Server for send GUIprogressBar information to Client
   * @param logProcessing The report.
   */
  private void printReturnedItems(final ArrayList returnedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing)
  {
    String msg = "";
    if (returnedItems != null)
    {
      msg = "    " + res.getString("msgNotRaggedReturned");
      showWarningMessage(proxyPL, logProcessing, msg);

      msg = "    "
          + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')
          + " " + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')
          + " " + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);

      Iterator<PersistentObject> it1 = returnedItems.iterator();
      while (it1.hasNext())
      {
        PersistentObject po = it1.next();
        if (po instanceof UniqueItemNonPool)
        {
          UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
          {
            productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
          }
          msg = "    "
              + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ')
              + " " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')
              + " " + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')
              + " " + ABSUtil.rightPad(productDesc, 30, ' ')
              + " " + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')
              + " " + (ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  /**
   * Assigns a new primary or secondary item code to the item, depending on
   * the mode, and inserts a new scan in the system.
   *
   * @param uniqueItemID The id of the current item.
   * @param newChipCode An item-code to be set to the item.
   * @param mode The current mode for change ID code (1 primary, 2 secondary)
   *
   * @throws ServerArchipelException
   * @throws ScanException When UniqueItem is not found after a reconnection.
   */
  public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException, ScanException
  {
    UniqueItem uniqueItem = getCurrentUniqueItem(uniqueItemID);

    // A null item outside a reconnected session is not caught here; the setter calls below then
    // dereference it.
    if (uniqueItem == null && getSession().isReconnected())
    {
      throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
    }

    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    if (mode == 2)
    {
      try
      {
        pdUniqueItem.addSecondaryID(uniqueItemID, newChipCode, null, getSession().getCurrentBusinessUnit().getID());
      }
      catch (Exception e)
      {
        // Only unique-constraint failures are handled. Any other exception from addSecondaryID is
        // swallowed and the secondary ID is still set on the item below.
        if (e instanceof UniqueConstrainedException)
        {
          // This constraint name means the item already has a secondary ID row, so its ID code is
          // changed instead of adding a second one.
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XPKSECONDARYUNIQUEITEM"))
          {
            pdUniqueItem.changeUniqueItemIDCode(uniqueItemID, newChipCode, false);
          }

          // This constraint name means another unique item already holds the code. The assignment
          // is aborted before anything is stored.
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XAK1SECONDARYUNIQUEITEM"))
          { // the ID is used by another unique Item.
            // This local bundle shadows the class field res only for this message.
            ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
            throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
          }
        }
      }
      uniqueItem.setSecondaryID(newChipCode);
    }
    // Any mode other than 1 or 2 changes no ID code but still stores the item and creates a scan.
    if (mode == 1)
    {
      uniqueItem.setPrimaryID(newChipCode);
    }

    // The same timestamp is used for the last scan date and, through makeScan, for the scan that
    // records this change.
    uniqueItem.setLastScanDate(timestamp);

    // Create the Scan
    pdUniqueItem.storeInfo(uniqueItem);
    Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 91L);
    // Fields that do not apply to an ID-code change are cleared or zeroed explicitly before the
    // scan is created.
    scan.setDaysLate(0);
    scan.setReasonCode(null);
    scan.setRoute(null);
    scan.setBatchnumber(null);
    scan.setScanDateOffset(0);
    scan.setQualityTestType(null);

    pdScan.create(scan);

    // The item is dropped from the processing cache only after the scan is created, so a failure
    // earlier leaves it cached.
    removeUI(uniqueItemID);
  }

  /**
   * This method verifies and sets the maxXXwashes flag
   *
   * @param uiID The id of the current item.
   * @param scanType The scan type.
   * @return true if the flag was created, i.e. the total number of washes
   *             including this scan is a multiple of the number of washes
   *             at the product list per customer, else false.
   * @throws ServerArchipelException
   * @throws ScanException When UniqueItem is not found.
   */
  public boolean attachMaxXXWashesFlag(long uiID, int scanType)
      throws ServerArchipelException, ScanException
  {
    UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
    // A missing item is treated as a lost session after a reconnect, and the user must scan again.
    if (currentUniqueItem == null) {
      throw new ScanException("Reconnected to server "
          + AppServer.getInstance().getHostName() + ". Please scan again the item.");
    }

    int inscanAllowHourInterval = getInscanAllowHourInterval();
    int outscanAllowHourInterval = getOutscanAllowHourInterval();

    // CHECK THE MAXXXWASHES
    Flag flagMaxXXWashes = getAutomaticFlag(6);
    // Without the automatic flag configured there is nothing to attach.
    if (flagMaxXXWashes == null) {
      return false;
    }
    // get the max xx Washes flag
    UniqueItemFlag uif =
        pdUniqueItemFlag.getUniqueItemFlag(currentUniqueItem.getID(), flagMaxXXWashes.getID());
    // An item keeps at most one flag of this kind, so an existing one ends the check before any
    // counting.
    if (uif != null) {
      return false; // the current item already has the max wash flag
    }
    // The product list lookup needs the item's customer, so items without one never get the flag.
    if (currentUniqueItem.getCustomer() == null) {
      return false;
    }

    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomerForUniqueItem(new Date(System.currentTimeMillis()),
            currentUniqueItem,
            -1, false, true);

    if (plpc == null) {
      return false;
    }

    // The stored wash total does not yet include this scan, so one is added. With 11 stored washes
    // and 12 washes per flag, the total is 12 and 12 % 12 == 0 creates the flag; with 12 stored,
    // 13 % 12 is 1 and nothing is created.
    int noOfWashesTotal = currentUniqueItem.getWashesTotal() + 1; // add 1 for the current scan
    int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(plpc.getID());

    // Zero or negative means no wash limit is configured. This return also keeps the modulo
    // operations below from dividing by zero.
    if (plpcNoWashes <= 0) {
      return false; // to avoid "/by zero" down in the code...
    }

    boolean createUIFlag = true; // flag that indicates wether a flag should be created or not
    // depending on the scantype
    char countWashesAt = getCountWashesAt();
    // Only scan types 1, 2, 22, 4, 11, 52 and 15 can create the flag. Every other type, listed or
    // caught by the default, leaves it uncreated.
    switch (scanType) {
      case 1:
        // In inscan counting mode the check always applies. In outscan counting mode it applies
        // only when an inscan hour interval is configured and the item's stay number is 30.
        if (countWashesAt == 'I'
            || (countWashesAt == 'O' && inscanAllowHourInterval >
            0 &&
            currentUniqueItem.getStay().getStayNr() == 30)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;

      case 2:
      case 22:
        // Mirror of case 1 for outscans. In inscan counting mode the check applies only when an
        // outscan hour interval is configured and the stay number is 20.
        if (countWashesAt == 'O'
            || (countWashesAt == 'I'
            && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() ==
            20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;

      case 3:
        createUIFlag = false;
        break;

      // Scan type 4 checks the wash multiple whatever the count mode or stay.
      case 4:
        createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        break;

      case 6:
        createUIFlag = false;
        break;

      case 7:
        createUIFlag = false;
        break;

      case 11:
      case 52:
        // Unlike case 15, outscan counting only qualifies here when the treatment check setting is
        // 0.
        if ((getUseTreatmentCheck() == 0 && countWashesAt == 'O')
            || (countWashesAt == 'I' && outscanAllowHourInterval >
            0 &&
            currentUniqueItem.getStay().getStayNr() == 20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;
      case 13:
        createUIFlag = false;
        break;
      case 14:
        createUIFlag = false;
        break;
      case 15:
        if (countWashesAt == 'O'
            || (countWashesAt == 'I'
            && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() ==
            20)) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0); // only create flag when
          // noOfWashesTotal % plpcNoWashes is 0
        } else {
          createUIFlag = false;
        }
        break;
      case 16:
        createUIFlag = false;
        break;
      default:
        createUIFlag = false;
    }

    if (!createUIFlag) {
      return false;
    }

    // The flag's db state 'I' is passed to storeAll together with the item id; the list holds this
    // one flag.
    uif = new UniqueItemFlag(flagMaxXXWashes, new Date(System.currentTimeMillis()), "");
    uif.setDbFlag('I');
    ArrayList flags = new ArrayList();
    flags.add(uif);

    pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), flags);

    return true;
  }

  /**
   * Removes the locker for current Wearer Employment
   * @param we The current Wearer Employment that you want to disconnect.
   * @throws ServerArchipelException
   */
  public void disconnectLocker(WearerEmployment we) throws ServerArchipelException
  {
    try
    {
      pdWearerEmployment.loadJustInfo(we);
      // Employments without a locker need no release.
      if (we.getLocker() == null)
      {
        return;
      }

      // A locker is only released when the employment has no circulating inventory and its
      // inactive date is before the maximum date, i.e. the employment has actually been ended.
      if (pdWearerInventory.countWearerInventoryWithCircInventory(we.getID()) == 0 && (
          ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(),
              pdWearerEmployment.getWearerDateInactive(we.getID())) > 0))
      {
        Locker locker = we.getLocker();
        pdLocker.loadInfo(locker);
        // The locker is marked free only when this is its last connected employment. Otherwise
        // other employments keep it occupied, and only this link is removed.
        if (pdLocker.getNoOfConnectedEmployments(locker.getID()) == 1)
        {
          locker.setLockerStatus((short) 1);
          locker.setConnectedWearerEmp(null);
          pdLocker.store(locker);
        }

        we.setLocker(null);
        // The delivery point is taken from the locker before the link is dropped, so the
        // employment keeps getting deliveries at the same place.
        we.setDeliveryPoint(locker.getDeliveryPoint());
        // The wearer is loaded before the employment is stored, since storeInfo writes the
        // employment together with its wearer.
        pdWearer.loadInfo(we.getWearer());
        pdWearerEmployment.storeInfo(we);
      }
    }
    catch (Exception e)
    {
      // All failures, including the store calls, are routed to the server exception handler
      // instead of being thrown to the caller.
      ExceptionHandlerServer.handle(e);
    }
  }

}
