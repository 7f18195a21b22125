package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so the per-run fields below (settings, AMM
 * flag, the lock object) are not shared between imports. The session is taken once, when the
 * instance is built.
 */
@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject
{
  // service's session
  private Session session = AppServer.getCurrentSession();
  private ContractService contractService;

  private IPDCustomer pdCustomer;
  private IPDUniqueItem pdUniqueItem;
  private IPDUniqueItemNonPool pdUniqueItemNonPool;
  private IPDWearer pdWearer;
  private IPDWearerEmployment pdWearerEmployment;
  private IPDReasonCode pdReasonCode;
  private IPDPlant pdPlant;
  private IPDBusinessUnit pdBusinessUnit;
  private IPDOrderPriority pdOrderPriority;

  private int settingActivateReplacementFlag;
  private int debugLevel;
  /**
   * Lock used only when no progress listener is given. Imports run that way are serialized per
   * instance, because they may switch the session's business unit.
   */
  private final Object syncObj = new Object();
  private boolean isAMM = false;

  /**
   * Imports the garments-to-replace entries, one customer at a time. Any exception stops the loop,
   * is reported and turns into a false return. Entries already processed keep their imported flag
   * and their committed work orders.
   */
  public boolean importGarmToReplace(ProxyCallbackProgressListener proxyPL, ArrayList garmToReplacePerCust, Date dateRoute, String directory)
    throws Exception
  {
    try
    {
      if (garmToReplacePerCust == null)
        return true;

      Iterator itGarmToReplace = garmToReplacePerCust.iterator();
      GarmToReplacePerCustXML garmToReplaceCust = null;
      if(proxyPL!=null)
                proxyPL.setNoOfSubunitsBar(garmToReplacePerCust.size());
      
      while (itGarmToReplace.hasNext())
      {
        garmToReplaceCust = (GarmToReplacePerCustXML) itGarmToReplace.next();

        Customer cust = pdCustomer.getCustomerMinimalInfo(garmToReplaceCust.getCustID());

        // The parameter is overwritten, so the date resolved from the first customer's route is
        // reused for every later customer in the same call.
        if (dateRoute == null)
        {
          dateRoute = getDrivingDate(garmToReplaceCust.getRouteID());
        }

        if (proxyPL==null)
        {
            synchronized (this.syncObj)
            {
                // The whole list is passed on; the callee picks out the entry that belongs to
                // cust.
                importGarmToReplacePerCust(null, garmToReplacePerCust, dateRoute, cust);
            }
        }
        else
        {
            importGarmToReplacePerCust(proxyPL, garmToReplacePerCust, dateRoute, cust);
        }
        if (proxyPL!=null)
        {
            proxyPL.incrementSubUnitsBar();
        }

        // The source file is removed only for a non-empty directory and only the first time the
        // entry is processed. A delete result of -1 aborts the rest of the list through the catch
        // below.
        if (!directory.equals("") && !garmToReplaceCust.isImported())
        {
          File file = new File(directory + File.separator + "After Arrival", "GarmentsToReplace_" + cust.getID() + ".xml");
          int statusDelete = checkIfCanDelete(directory, "GarmentsToReplace", cust.getID(), file);
          if (statusDelete == -1)
            throw new Exception("Cannot delete " + file.getName() + file.getPath());
        }
        // Set even when nothing was imported for the customer, so a second call with the same list
        // skips this customer.
        garmToReplaceCust.setIsImported(true);
      }
      return true;
    }
    catch (Exception ex)
    {
        if (proxyPL!=null)
        {
            proxyPL.setErrorMessage(ex.getMessage());
        }
        else
        {
            writeInLog(ex.getMessage(), 3);
        }
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        return false;
    }
  }


    /**
     * Switches the session to the customer's default business unit, and only when running without
     * a listener. A failure is only logged, so the import continues under the previous business
     * unit.
     */
    private void setBU_Plant(ProxyCallbackProgressListener proxyPL, BusinessUnit bu)
    {
        if (proxyPL == null)
        {
            try
            {
                if (bu != null && !this.session.getCurrentBusinessUnit().equals(bu))
                {
                    this.pdBusinessUnit.loadInfo(bu);
                    this.pdPlant.loadInfo(bu.getPlant());

                    this.session.setBusinessUnit(bu);
                    this.session.getCurrentBusinessUnit().setPlant(bu.getPlant());
                }
            } catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error BusinessUnit can not be set !");
            }
        }
    }

  private boolean importGarmToReplacePerCust(ProxyCallbackProgressListener proxyPL, ArrayList garmToReplacePerCust, Date dateRoute, Customer cust)
    throws Exception
  {
    setBU_Plant(proxyPL, cust.getDefaultBU());
    boolean importedCust = false;

    Iterator itGarmToReplace = garmToReplacePerCust.iterator();
    GarmToReplacePerCustXML garmToReplaceCust = null;

    // Stops at the first entry for this customer. An entry already flagged as imported ends the
    // method with true and does no work.
    while (itGarmToReplace.hasNext() && !importedCust)
    {
      garmToReplaceCust = (GarmToReplacePerCustXML) itGarmToReplace.next();
      if (garmToReplaceCust.getCustID() == cust.getID())
        if (garmToReplaceCust.isImported())
        {
          // already imported - go to next customer !!!
          return true;
        }
        else
        {
          importedCust = true;
          break;
        }
    }
    // Checked after the search, so a missing route date makes the method return false even for
    // customers whose entry is absent.
    if (dateRoute == null)
    {
      writeInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " can not be started - driving route is null ", 3);
      return false;
    }
    if (!importedCust)
    {
        if (proxyPL != null)
        {
            proxyPL.setMessage("\tImport Garments to Replace for customer " + cust.getNumber() + " was not found!");
        } else
        {
            writeInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " was not found!", 3);
        }
      return true;
    }
    if (proxyPL!=null)
    {
        proxyPL.setMessage("\tImport Garments to Replace for customer " + cust.getNumber() + " " + cust.getName());
    }
    else if (this.debugLevel>1)
    {
        writeMsgInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " " + cust.getName());
    }
    
    ArrayList allGarmToReplaces = garmToReplaceCust.getGarmToReplaces();
    Iterator itGarmToReplaces = allGarmToReplaces.iterator();
    String msgError = "Error when import garments to replace for customer " + cust.getNumber() + " " + cust.getName();

    while (itGarmToReplaces.hasNext())
    {
      GarmToReplaceXML garmToReplace = (GarmToReplaceXML) itGarmToReplaces.next();
      try
      {
        // msgError is reassigned before each step, so the catch blocks report the last step that
        // was attempted rather than the exception's own text.
        msgError = "Reason code " + garmToReplace.getReasonCode() + " " + "not found !";
        // The inner try does not cover the reason code lookup; a failure here reaches the outer
        // catch, rolls back, and moves on to the next garment.
        long idReasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", garmToReplace.getReasonCode());
        ReasonCode reasonCode = new ReasonCode(idReasonCode);
        this.pdReasonCode.load(reasonCode);

        try
        {
          // search the unique item by ID Code
          UniqueItem ui = null;
          // The AMM lookup is used only for IDs of exactly 7 characters. Any other ID, or a null
          // one, is searched by ID code in the current business unit.
          if(this.isAMM && garmToReplace.getGarmToReplaceID()!=null && garmToReplace.getGarmToReplaceID().length()==7)
          {
              msgError = "Error when loading uniqueId for AMM module:   " + "Unique Item " + garmToReplace.getGarmToReplaceID() + " "
                                            + "Customer" + " " + cust.getNumber()+ " " + "Wearer  " + garmToReplace.getWearerNumber() + " "
                                            + "Reason Code " + reasonCode.getCode();
                ui = checkForAMM(garmToReplace.getGarmToReplaceID(), cust.getNumber(), garmToReplace.getWearerNumber(), proxyPL);
          }
          else
          {
              msgError = "ID Code " + garmToReplace.getGarmToReplaceID() + " " + "not found for replacement"
                        + " for BusinessUnit ID = " + this.session.getCurrentBusinessUnit().getID()
                        + " BU Code = " + this.session.getCurrentBusinessUnit().getCode();
              ui = this.pdUniqueItem.getUniqueItemByIDCode(this.session.getCurrentBusinessUnit().getID(), garmToReplace.getGarmToReplaceID());
          }
          if (ui == null)
          {
            writeLogs(msgError, proxyPL);
            Transaction.rollback();
          }
          else
          {
            // Only items with pool value 2 can be replaced; any other value is reported as a pool
            // item and rolled back.
            if (ui.getPoolItem() != 2)
            {
              msgError = "ID Code " + ui.getPrimaryID() + " : " + "Replace not allowed for pool items.";
              writeLogs(msgError, proxyPL);
              Transaction.rollback();
            }
            else
            {
              if (ui.getPoolItem() == 2 && this.pdUniqueItem.uniqueItemNonPoolExists(ui.getID()))
              {
                UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
                try 
                {
                  msgError = "Error when loading non pool item for: Customer " + cust.getName() + " " + "ID Code "
                    + garmToReplace.getGarmToReplaceID();
                  this.pdUniqueItem.load(uip);
                  this.pdUniqueItemNonPool.load(uip);

                  // An existing replacement work order line means a replacement is already open,
                  // so no second one is created.
                  if (uip.getReplacementWorkOrderLine() != null)
                  {
                      msgError = "ID Code " + uip.getPrimaryID() + " : " + "Replacement already in progress";
                      writeLogs(msgError, proxyPL);
                      Transaction.rollback();
                  }
                  else
                  {
                      this.pdWearerEmployment.loadRelatedInfo(uip.getWearerEmployment());
                      ArrayList selections = new ArrayList();
                      Wearer wearer = uip.getWearerEmployment().getWearer();
                      ReplacementRenewal rr = new ReplacementRenewal();
                      rr.setWearerEmployment(uip.getWearerEmployment());
                      rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
                      rr.setProduct(uip.getProduct());
                      rr.setSize(uip.getSizeDefinition());
                      rr.setFinishingMethod(uip.getFinishingMethod());
                      rr.addUniqueID(uip.getID());
                      selections.add(rr);

                      msgError = "Replacement : Error, please see log file of this process: ";

                      // create a replacement/renewal work order
                      ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
                      // Starts from the day after the route date; for example, a route on the 10th
                      // gives the 11th. That date is then moved to the next delivery date that has
                      // a route stop for the wearer's delivery point.
                      Date requestedDate = ABSUtil.getDatePlusDays(dateRoute, 1);
                      try 
                      {
                        long dpID = this.pdWearer.getDeliveryPointOfEmployment(wearer.getID(), uip.getWearerEmployment().getSequenceNumber());
                        requestedDate = this.contractService.getNextDeliveryDateWithRouteStop(requestedDate, uip.getWearerEmployment().getWearer()
                                .getCustomer().getID(), -1L, 2, true, dpID);
                      } 
                      catch (Exception ex) 
                      {
                        // A failed date lookup is only logged, and the route date plus one day is
                        // kept as the requested date.
                        writeInLog(ex.getMessage(), 5);
                      }
                      OrderPriority orderPriority = null;

                      orderPriority = this.pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);

                      // Without a configured default, a priority is built from the work order type
                      // value.
                      if (orderPriority == null)
                      {
                          orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
                      }

                      ArrayList woList = replren.replaceSelectionsOnTrans(null, false, uip.getWearerEmployment().getWearer().getCustomer().getID(),
                        selections, false, garmToReplace.getReference(), new Date(dateRoute.getTime()), requestedDate, reasonCode,
                        2, false, false, this.settingActivateReplacementFlag, "", false, null, -1L, -1L, false, null, false,
                        4, orderPriority.getID(), -1L, ABSUtil.getABSMaxDate(), this, -1L, false);

                      // A null or empty list is not an error here; it is reported together with
                      // the procedure's log file name, and the transaction is still committed.
                      if (woList != null && woList.size() > 0)
                      {
                        Iterator itWO = woList.iterator();
                        StringBuffer buff = new StringBuffer("\t");
                        buff.append("ID Code from PDA ");
                        buff.append(garmToReplace.getGarmToReplaceID());
                        buff.append(" Replacement: Work order(s) created:");
                        while (itWO.hasNext())
                        {
                          WorkOrder wo = (WorkOrder) itWO.next();
                          buff.append(wo.getWorkOrderNumber());
                          buff.append("; ");
                        }
                        writeMsgInLog(buff.toString(), proxyPL);
                      }
                      else
                      {
                        msgError = "\t" + "ID Code from PDA " + garmToReplace.getGarmToReplaceID() + " "
                          + "Replacement: no work orders created, please check log file for existing work orders :";
                        if (proxyPL!=null)
                        {
                            proxyPL.setMessage(msgError + replren.logFileName);
                        }
                        else
                        {
                            writeInLog(msgError + replren.logFileName, 3);
                        }
                      }
                      // Commits per garment, so each garment is its own unit of work. A rollback
                      // in the catches below undoes only the current garment.
                      Transaction.commit();
                  }
                }
                catch (ServerArchipelException | ProcessCancelledException ex)
                {
                    writeLogs(msgError + " : " + ex.getMessage(), proxyPL);
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                    Transaction.rollback();
                }
              }
            }
          }
        }
        catch (Exception e)
        {
            writeLogs(msgError, proxyPL);
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            Transaction.rollback();
        }
      }
      catch (Exception e)
      {
          writeLogs(msgError, proxyPL);
          ExceptionHandlerServer.handleWithLogOnly(e, "Error");
          Transaction.rollback();
      }
    }
    // Returns true once the customer's entry is processed, whatever the outcome of the individual
    // garments.
    return true;
  }

  /**
   * Overload without a stop ID, so the pattern is matched on the customer ID alone.
   */
  private int checkAndDeleteIfExistsFile(String directory, String startNameFile, String custID)
  {
    return checkAndDeleteIfExistsFile(directory, startNameFile, custID, -1L);
  }

  // returns 1 if a matching file was deleted, -1 if the delete failed, 0 if none was found
  private int checkAndDeleteIfExistsFile(String directory, String startNameFile, String custID, long stopID)
  {
    File dir = new File(directory + File.separator + "After Arrival");
    // A missing folder counts as nothing found, not as a failure.
    if (!dir.exists())
      return 0;
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      String fileName = files[i].getName();
      if (fileName.startsWith(startNameFile) && fileName.endsWith(".xml"))
      {
        String str = "_" + custID + ".";
        if (stopID > 0L)
          str = "_" + custID + "_" + stopID + ".";
        if (fileName.indexOf(str) > 0)
        {
          if (!files[i].delete())
            return -1;
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Same flow as importGarmToReplace, but for inventory transactions. Errors go through writeLogs,
   * so a run without a listener also reports to the log.
   */
  public boolean importInvTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransPerCust, Date dateRoute, String directory)
    throws Exception
  {
    try
    {
      if (invTransPerCust == null)
        return true;

      Iterator itInvTrans = invTransPerCust.iterator();
      InvTransPerCustXML invTransPerCustXML = null;
      if(proxyPL!=null)
                proxyPL.setNoOfSubunitsBar(invTransPerCust.size());
      
      while (itInvTrans.hasNext())
      {
        invTransPerCustXML = (InvTransPerCustXML) itInvTrans.next();
        Customer cust = this.pdCustomer.getCustomerMinimalInfo(invTransPerCustXML.getCustID());

        // As above, the first resolved route date is kept for every later customer in this call.
        if (dateRoute == null)
        {
          dateRoute = getDrivingDate(invTransPerCustXML.getRouteID());
        }
        // check for update date
        getDateForUpdate(invTransPerCustXML.getRouteID(), cust.getID());

        if (proxyPL==null)
        {
            synchronized (this.syncObj)
            {
                importInvTransPerCust(null, invTransPerCustXML.getRouteID(), invTransPerCust, dateRoute, cust);
            }
        }
        else
        {
            importInvTransPerCust(proxyPL, invTransPerCustXML.getRouteID() , invTransPerCust, dateRoute, cust);
        }

        if (proxyPL!=null)
        {
            proxyPL.incrementSubUnitsBar();
        }

        // Same deletion rule as the garment import: a delete result of -1 aborts the remaining
        // customers and makes the method return false.
        if (!directory.equals("") && !invTransPerCustXML.isImported())
        {
          File file = new File(directory + File.separator + "After Arrival", "InventoryTransaction_" + cust.getID() + ".xml");
          int statusDelete = checkIfCanDelete(directory, "InventoryTransaction", cust.getID(), file);
          if (statusDelete == -1)
            throw new Exception("Cannot delete " + file.getName() + file.getPath());
        }
        invTransPerCustXML.setIsImported(true);
      }
      return true;
    }
    catch (Exception ex)
    {
        writeLogs(ex.getMessage(), proxyPL);
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        return false;
    }
  }

}
