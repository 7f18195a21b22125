package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface
    implements MethodObject {

  ABSResourceBundle res;
  private long nG1;
  private long nG2;
  private ArrayList exportCustG1 = null;
  private ArrayList exportCustG2 = null;

  private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

  /**
   * Only enhanced dispensers get department and distribution point records; departments are always
   * written before distribution points, and the result is the total number of records written.
   */
  public int exportTransactionsForEnhancedInterface(ScheduledProcessLogFile scheduledProcessLogFile, Customer forCustomer, BufferedWriter fileExport, CustomerGarmentDispenser garmentDispenser)
      throws ServerArchipelException, IOException {
    if (!garmentDispenser.isEnhanced()) return 0;

    int nrTransExported = 0;

    nrTransExported += exportDepartmentData(scheduledProcessLogFile, forCustomer, fileExport);

    nrTransExported += exportDistributionPointData(scheduledProcessLogFile, forCustomer, fileExport);

    return nrTransExported;
  }

  private IPDGDTransaction pdGDTransaction;

  public int exportDistributionPointData(ScheduledProcessLogFile lg, Customer forCustomer, BufferedWriter fileExport)
      throws ServerArchipelException, IOException {
    // Returns 0 without writing anything when the list is null or empty.
    ArrayList<DistributionPoint> distributionPointsNotExported = this.pdCustomerGarmentDispenser.getDistributionPointsNotExported(forCustomer.getID());
    if ((distributionPointsNotExported == null) || (distributionPointsNotExported.size() == 0)) {
      return 0;
    }

    int nrTransExported = 0;

    for (DistributionPoint dp : distributionPointsNotExported)
    {
      // record type 130: distribution point
      fileExport.write("130");
      // Fixed-width record: "130" followed by department number (6), distribution point number
      // (2), description (40), cost center code (12), cost center description (30), delivery point
      // code (2), delivery point description (30) and a one-character active flag, 126 characters
      // before CRLF. Each field is cut to its width with a log line, then right-padded with
      // spaces, so field positions never shift.
      String hlpStr = String.valueOf(dp.getDepartment().getNumber()).trim();
      int posNr = 6;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString(" proxyPL_Message121") + " " + this.res.getString("proxyPL_Message83"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 6, ' '));

      hlpStr = String.valueOf(dp.getDistributionPointNumber()).trim();
      posNr = 2;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("distribution_point") + " " + this.res.getString("Number") + " " + this.res.getString(" proxyPL_Message86"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 2, ' '));

      hlpStr = dp.getDescription();
      posNr = 40;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("distribution_point") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan40"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 40, ' '));

      hlpStr = dp.getCostCenter().getCode();
      posNr = 12;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("CostCenter") + " " + this.res.getString("code") + " " + this.res.getString("proxyPL_Message712"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 12, ' '));

      hlpStr = dp.getCostCenter().getDescription();
      posNr = 30;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("CostCenter") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan30"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 30, ' '));

      hlpStr = dp.getDeliveryPoint().getCode();
      posNr = 2;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("DeliveryPoint") + " " + this.res.getString("code") + " " + this.res.getString(" proxyPL_Message86"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 2, ' '));

      hlpStr = dp.getDeliveryPoint().getDescription();
      posNr = 30;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("DeliveryPoint") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan30"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 30, ' '));

      // "0" = active, "1" = inactive
      hlpStr = dp.isActive() ? "0" : "1";
      fileExport.write(hlpStr);

      fileExport.write("\r\n");
      nrTransExported++;
    }

    return nrTransExported;
  }

  public int exportDepartmentData(ScheduledProcessLogFile lg, Customer forCustomer, BufferedWriter fileExport)
      throws ServerArchipelException, IOException {
    ArrayList<Department> departmentsNotExported = this.pdCustomerGarmentDispenser.getDepartmentsNotExported(forCustomer.getID());
    if ((departmentsNotExported == null) || (departmentsNotExported.size() == 0)) {
      return 0;
    }

    int nrTransExported = 0;

    for (Department dep : departmentsNotExported)
    {
      // record type 120: department
      fileExport.write("120");
      // Fixed-width record: "120" followed by department number (6), description (40) and a
      // one-character active flag, 50 characters before CRLF. A number such as 1234567 is written
      // as "123456" and logged.
      String hlpStr = String.valueOf(dep.getNumber()).trim();
      int posNr = 6;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString(" proxyPL_Message121") + " " + this.res.getString("proxyPL_Message83"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 6, ' '));

      // A null description throws NullPointerException here, which leaves the method with part of
      // the record already written.
      hlpStr = dep.getDescription();
      posNr = 40;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("msgSPDepartment") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan40"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 40, ' '));

      // "0" = active, "1" = inactive
      hlpStr = dep.isActive() ? "0" : "1";
      fileExport.write(hlpStr);

      fileExport.write("\r\n");
      nrTransExported++;
    }

    return nrTransExported;
  }

  /**
   * Returns the first transaction of type 20 whose product code equals prodCode, or null if none
   * matches; transactions with a null product code never match.
   */
  private GDTransaction checkIssueProdCode(ArrayList transactions, String prodCode) {
    Iterator it = transactions.iterator();
    while (it.hasNext()) {
      GDTransaction gdTrans = (GDTransaction)it.next();

      if ((gdTrans.getGdTransactionType() == 20)
          && (gdTrans.getProductCode() != null) && (gdTrans.getProductCode().equals(prodCode))) {
        return gdTrans;
      }
    }
    return null;
  }

  private IPDUniqueItem pdUniqueItem;

  private IPDRaggedItem pdRaggedItem;

  /**
   * Wraps the value in double quotes, cut to posNr characters, with no trailing comma. Null or ""
   * gives "\"\"", e.g. ("ABCDE", 3) gives "\"ABC\"".
   */
  private String getExportStr(String strRead, int posNr)
  {
    String hlpStr = "\"\"";

    if ((strRead == null) || (strRead.equals(""))) {
      return hlpStr;
    }
    if (strRead.length() > posNr)
      hlpStr = "\"" + strRead.substring(0, posNr) + "\"";
    else
      hlpStr = "\"" + strRead + "\"";
    return hlpStr;
  }

  private String getGarmDispenser(String garmDisp, long gdID, ScheduledProcessLogFile lg)
      throws ServerArchipelException
  {
    // The code is always exported, cut to 3 characters; a longer value is only reported in the
    // log, not rejected.
    String hlpStr = getExportStr(garmDisp, 3) + ",";

    String gdStr = "";
    // gdID -1 means no dispenser ID is available, so log lines carry no "id: " prefix; the same
    // convention applies in the other field helpers.
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if ((garmDisp != null) && (!garmDisp.equals("")) && (garmDisp.length() > 3))
      {
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("GarmentDisp_NotNumeric1") + " " + garmDisp + " " + this.res.getString("GarmentDisp_BigValue"));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

      lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
    }
    return hlpStr;
  }

  private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile lg)
      throws ServerArchipelException
  {
    return getFunctionCode(funcCode, gdID, lg, -1);
  }

  /**
   * Returns a quoted field with a trailing comma. A code that is not purely digits after trimming
   * is exported as empty; with gdInterface 2 a numeric code is cut to 2 characters, e.g. "1234"
   * gives "\"12\",". The -1 overload applies no length limit.
   */
  private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile lg, int gdInterface)
      throws ServerArchipelException
  {
    String hlpStr = "";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if (funcCode != null) {
        funcCode = funcCode.trim();
        // An empty code passes this check and is exported as "\"\",".
        if ((!ABSUtil.containsJustDigits(funcCode)) && (!funcCode.equals("")))
        {
          hlpStr = "\"\",";
        } else {
          // interface type 2 allows only two characters
          if ((gdInterface == 2) &&
              (funcCode.length() > 2)) {
            hlpStr = "\"" + funcCode.substring(0, 2) + "\",";
          }
          else
            hlpStr = "\"" + funcCode + "\",";
        }
      }
      else {
        hlpStr = "\"\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (ServerArchipelException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
    }

    return hlpStr;
  }

  /**
   * The primary ID is cut to 15 characters and logged when longer; null gives an empty quoted
   * field.
   */
  private String getPrimaryID(String primaryID, long gdID, ScheduledProcessLogFile lg) {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if (primaryID == null) {
        hlpStr = "\"\",";
      } else {
        if (primaryID.length() > 15) {
          hlpStr = "\"" + primaryID.substring(0, 15) + "\",";
          lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("PrimaryID_BigStr1") + " " + primaryID + " " + this.res.getString("PrimaryID_BigStr2"));
        }
        else {
          hlpStr = "\"" + primaryID + "\",";
        }
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (ServerArchipelException f) {
        ExceptionHandlerServer.handleWithLogOnly(f, f.getMessage());
      }
    }
    return hlpStr;
  }

  /**
   * The product code is cut to 10 characters and logged when longer; null or "" gives an empty
   * quoted field.
   */
  private String getProductCode(String prodCode, long gdID, ScheduledProcessLogFile lg) {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if ((prodCode == null) || (prodCode.equals(""))) {
        hlpStr = "\"\",";
      } else {
        if (prodCode.length() > 10) {
          hlpStr = "\"" + prodCode.substring(0, 10) + "\",";
          lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("ProductCode_BigStr1") + " " + prodCode + " " + this.res.getString("ProductCode_BigStr2"));
        }
        else {
          hlpStr = "\"" + prodCode + "\",";
        }
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  private String getWearerNumber(long wearerNr, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      // A long has at most 19 characters plus sign, so values beyond 15 digits are cut from the
      // right, e.g. 1234567890123456 gives "123456789012345".
      String swearerNr = String.valueOf(wearerNr).trim();
      if (swearerNr.length() > 15) {
        hlpStr = "\"" + swearerNr.substring(0, 15) + "\",";
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("WearerNr_BigStr") + " " + swearerNr + " " + this.res.getString("ProductCode_BigStr2"));
      }
      else {
        hlpStr = "\"" + swearerNr + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * A null wearer is logged as a warning and yields an empty field; otherwise the employee number,
   * when non-empty, replaces the wearer number.
   */
  private String getAdminNr(Wearer wearer, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) gdStr = gdID + ": ";
    gdStr = gdStr + this.res.getString("msgWarning") + ": ";
    try {
      if (wearer == null) {
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("msgSPWearer") + " " + this.res.getString("msgNoAdminNr"));
      }
      else {
        // the customer's employee number takes precedence over the wearer number
        if ((wearer.getCustomerEmployeeNumber() == null) || (wearer.getCustomerEmployeeNumber().equals("")))
          hlpStr = "\"" + wearer.getWearerNumber() + "\",";
        else
          hlpStr = "\"" + wearer.getCustomerEmployeeNumber() + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * A null customer yields an empty quoted field; no length limit is applied to the customer
   * number.
   */
  private String getCustNr(Customer cust, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) gdStr = gdID + ": ";
    try {
      if (cust == null) {
        hlpStr = "\"\",";
      } else {
        String custNr = String.valueOf(cust.getNumber()).trim();
        hlpStr = "\"" + custNr + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * Returns true only when the status was changed and stored. A store failure is written to the
   * log and leaves the method returning false rather than throwing.
   */
  private boolean addGDTrans(GDTransaction gdTrans, MyLogFile log, Status statusExported) throws ServerArchipelException
  {
    boolean statusUpd = false;
    try {
      // only transactions with a numeric garment dispenser code are marked as exported
      if (ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
      {
        try
        {
          gdTrans.setStatus(statusExported);
          this.pdGDTransaction.store(gdTrans);
          statusUpd = true;
        } catch (Exception e) {
          log.write(this.res.getString("msgErrorChangingStatus") + " : " + gdTrans);
        }
      }
    }
    catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        log.write(this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (IOException e1)
      {
      }
    }
    return statusUpd;
  }

  /**
   * Lookup order: the transaction's own secondary ID, then the unique item for the primary ID in
   * its business unit, and only if that lookup throws, the ragged item. An empty primary ID gives
   * "", and a unique item that is found but has no secondary ID is not passed on to the ragged
   * item lookup.
   */
  private String getSecondaryID(GDTransaction gdTrans) {
    String strID = "";

    strID = gdTrans.getSecondaryID();
    if ((strID != null) && (!strID.equals(""))) {
      return strID;
    }
    UniqueItem ui = null;
    RaggedItem rag = null;
    if ((gdTrans.getPrimaryID() == null) || (gdTrans.getPrimaryID().equals(""))) {
      return strID;
    }
    try {
      ui = this.pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
      if (ui != null) {
        strID = ui.getSecondaryID();
      }
    }
    catch (Exception e)
    {
      // not a unique item: fall back to the ragged item
      try {
        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
        if ((rag != null) &&
            (strID.equals(""))) {
          strID = rag.getSecondaryID();
        }
      }
      catch (Exception e1)
      {
      }
    }
    return strID;
  }

  /**
   * A null transaction is invalid. Types other than 20 to 23, or exportSecondary false, need no
   * secondary ID and are always valid; types 20 to 23 need a non-empty one.
   */
  private boolean isValidSecondaryID(boolean exportSecondary, GDTransaction gdTrans)
  {
    if (gdTrans == null) {
      return false;
    }
    if (((gdTrans.getGdTransactionType() != 20) && (gdTrans.getGdTransactionType() != 21) && (gdTrans.getGdTransactionType() != 22) && (gdTrans.getGdTransactionType() != 23)) || (!exportSecondary))
    {
      return true;
    }
    String strID = getSecondaryID(gdTrans);
    if ((strID == null) || (strID.equals(""))) {
      return false;
    }
    return true;
  }

  /**
   * G1 is written before G2, each with its own counter and customer list.
   */
  private void exportInterfaceType(String pathFile, ScheduledProcessLogFile log) {
    exportInInterfaceTypeFile(this.nG1, "G1", this.exportCustG1, pathFile, log);
    exportInInterfaceTypeFile(this.nG2, "G2", this.exportCustG2, pathFile, log);
  }
}
