package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject
{
  private ABSResourceBundle res1;

  protected Session session = AppServer.getCurrentSession();
  protected IPDInvoiceHeader pdInvoiceHeader;
  protected IPDInvoiceLineType pdInvoiceLineType;
  protected IPDInvoiceLine pdInvoiceLine;
  protected IPDBusinessUnit pdBusinessUnit;
  protected IPDPlant pdPlant;
  protected IPDProductListPerCustomer pdProductListPerCustomer;
  protected IPDProduct pdProduct;
  protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
  protected IPDWearerFunction pdWearerFunction;
  protected SimpleDateFormat dateTimeFormat;
  protected InvoiceLineType invoiceLineTypes[];
  protected BusinessUnit businessUnit;

  protected String
    charsetName = "";

  
  /**
   * Merges a product line into the consolidated invoice: a line with the same type, code, product
   * EAN and price has its quantity and amount added; otherwise the line itself is appended.
   */
  private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, InvoiceLine ilp)
  {
    if( consInvoiceHeader.getInvoiceLines() == null )
      consInvoiceHeader.setInvoiceLines( new ArrayList() );
    Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
    InvoiceLineProduct cilp;
    InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) ilp;
    while(it.hasNext())
    {
      cilp = (InvoiceLineProduct) it.next();
      if( cilp.getInvoiceLineType().getID() == ilp.getInvoiceLineType().getID() &&
        cilp.getCode().equals(ilp.getCode()) &&
        cilp.getProduct().getEANNumber() == ( invoiceLineProduct.getProduct().getEANNumber() ) &&
        cilp.getPrice() == ilp.getPrice() )
      { // add billed qties
        // Quantities are kept to 6 decimals and amounts to 2, each rounded before summing, so e.g.
        // 1.005 + 2.004 gives 1.01 + 2.00 = 3.01.
        cilp.setBilledQty( ABSUtil.round(  cilp.getBilledQty() + ilp.getBilledQty(), 6 ) );
        cilp.setAmount( ABSUtil.round(  ABSUtil.round(cilp.getAmount(),2) + ABSUtil.round(ilp.getAmount(),2), 2 ) );
        return;
      }
    }// WHILE
    // still here so not found
    consInvoiceHeader.getInvoiceLines().add( ilp );
  }

  /**
   * Two lines match when both have no wearer employment, or both point to the same wearer. Wearers
   * with ID -1 are unsaved, so they are compared by full name instead, with a null name treated as
   * "".
   */
  private boolean compareOnWearer(OutOfCirculationHistory cilp, OutOfCirculationHistory ilp)
  {
    if(cilp.getWearerEmployment() == null && ilp.getWearerEmployment() == null )
      return true;
    else if(cilp.getWearerEmployment() != null && ilp.getWearerEmployment() != null)
    {
      if( ilp.getWearerEmployment().getWearer().getID() == -1 && cilp.getWearerEmployment().getWearer().getID() == -1 )
      { // new wearers
        String cilpName = cilp.getWearerEmployment().getWearer().getFullName();
        if(cilpName == null)
          cilpName = "";
        String ilpName = ilp.getWearerEmployment().getWearer().getFullName();
        if(ilpName == null)
          ilpName = "";
        return cilpName.equals(ilpName);
      }
      else if( cilp.getWearerEmployment().getWearer().getID() == ilp.getWearerEmployment().getWearer().getID())
        return true;
      else
        return false;
    }
    else
      return false;
  }
  
  /**
   * Same merge rule for out-of-circulation lines, keyed on product code, wearer and residual
   * value.
   */
  private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, OutOfCirculationHistory ilp)
  {
    if( consInvoiceHeader.getInvoiceLines() == null )
      consInvoiceHeader.setInvoiceLines( new ArrayList() );
    Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
    OutOfCirculationHistory cilp;
    while(it.hasNext())
    {
      cilp = (OutOfCirculationHistory) it.next();
      if( cilp.getProduct().getCode().equals(ilp.getProduct().getCode()) &&
        compareOnWearer(cilp, ilp) &&
        cilp.getResidualValue() == ilp.getResidualValue() )
      { // add qties
        cilp.setQuantity( cilp.getQuantity() + ilp.getQuantity() );
        cilp.setAmount( ABSUtil.round(  ABSUtil.round(cilp.getAmount(),2) + ABSUtil.round(ilp.getAmount(),2), 2 ) );
        // Any merged line that carried a workstation code marks the consolidated line with "A" in
        // place of a specific code.
        if( !ilp.getWorkstationCode().equals("") )
          cilp.setWorkstationCode("A"); // add sign for workstation
        return;
      }
    }// WHILE
    // still here so not found
    consInvoiceHeader.getInvoiceLines().add( ilp );
  }

  private String getEANNumberOfProduct(Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, Date date)
    throws ServerArchipelException
  {
    ProductListPerCustomer plpc = null;
    if( finMethod != null )
    {
      plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(),
        product.getID(), sizeDefinition.getID(), finMethod.getID(), -1, false, true);
    }
    if( plpc != null )
    {
      pdProductListPerCustomer.loadInfo(plpc);
      // Result is always "ean|nan" with either side empty when its number is not positive, e.g.
      // EAN 0 and NAN 42 gives "|42".
      return (plpc.getEANNumber() > 0 ? plpc.getEANNumber() : "" ) + "|" + (plpc.getNANNumber() > 0 ? plpc.getNANNumber() : "" );
    }
    Product fetchedProduct = new Product(product.getID());
    pdProduct.loadInfo(fetchedProduct);
    // Without a customer-specific entry the NAN part stays empty, e.g. product EAN 123 gives
    // "123|".
    return (fetchedProduct.getEANNumber() + "|");
  }

  private String getEANNumberAndNANNumber(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws ServerArchipelException
  {
    return getEANNumberAndNANNumber(invoiceHeader, invoiceLine, false);
  }
  
  private String getEANNumberAndNANNumber(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, boolean isForResidValueLines)
    throws ServerArchipelException
  {
    /* ean */
    String ean = "";
    String nan = "";
    if( invoiceLine instanceof InvoiceLineProduct)
    {
      InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
      if( invoiceLineProduct.getProduct() != null)
      {
        String eanNumber = getEANNumberOfProduct(invoiceHeader.getCustomer(), invoiceLineProduct.getProduct(),
          invoiceLineProduct.getSizeDefinition(), invoiceLineProduct.getFinishingMethod(), invoiceHeader.getInvoiceDate());
        // A string of length 1 can only be the bare separator, so splitting is skipped and both
        // parts stay empty.
        if( !eanNumber.isEmpty() && eanNumber.length() > 1 )
        {
          // The separator is always present in the value from getEANNumberOfProduct, so indexOf
          // never returns -1 here.
          ean = eanNumber.substring( 0, eanNumber.indexOf("|"));
          // Only take the NAN part when text follows the separator; "123|" leaves nan empty.
          if(eanNumber.indexOf("|") + 1 < eanNumber.length())
          nan = eanNumber.substring(eanNumber.indexOf("|") + 1, eanNumber.length());
        }
        // An EAN of "0" counts as absent and falls through to the fallbacks below.
        if( ean != null && !ean.isEmpty() && !ean.equals( "0" ) )
          return calculateEANNumber(Long.parseLong(ean), isForResidValueLines) + "|" + nan;
      }
      else if(invoiceLineProduct.getWeighingCategory() != null )
      {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("weighingcategory_id", 1,
          Long.valueOf(invoiceLineProduct.getWeighingCategory().getID()), 9);
        sc.addCondition("customer_id", 1, Long.valueOf(invoiceHeader.getCustomer().getID()), 9);
        ArrayList results = pdWeighingCategoryPerCustomer.getCollection(sc);
        // An empty result falls through to the line type EAN below.
        if( results == null || results.size() == 0 )
          ; // no EAN found
        else
        {
          WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) results.get(0);
          // -999 marks an unset EAN; the customer-specific value wins over the weighing category's
          // own value.
          if( wcpc.getEANNumber() != -999 )
            return calculateEANNumber(wcpc.getEANNumber(), isForResidValueLines) + "|";
          else if( wcpc.getWeighingCategory().getEANNumber() != -999 )
            return calculateEANNumber(wcpc.getWeighingCategory().getEANNumber(), isForResidValueLines) + "|";
        }
      }
      else if(invoiceLineProduct.getInvoiceLineType().getID() == 1L )
      {
        // retrieve wearer function
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 1, invoiceLineProduct.getCode(), 9);
        sc.addCondition("customer_id", 1, Long.valueOf(invoiceHeader.getCustomer().getID()), 9);
        ArrayList results = pdWearerFunction.getCollection(sc);
        if( results == null || results.size() == 0 )
          ; // no EAN found
        else
        {
          WearerFunction wf = (WearerFunction) results.get(0);
          if( wf.getEANNumber() != -999L )
            return calculateEANNumber(wf.getEANNumber(), isForResidValueLines) + "|";
        }
      }
    }// IS product InvoiceLine
    // The invoice line type ID is used directly as an array index, so it must lie within the 35
    // slots filled by retrieveInvoiceLineTypes, which must run first.
    if(invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber() == 0)
      return "|" + nan;
    else
      return calculateEANNumber(invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber(),
        isForResidValueLines) + "|" + nan;
  }
  
  private long calculateEANNumber(long eanNumber, boolean isForResidValueLines) throws ServerArchipelException
  {
    // The final number combines the business unit ILN with the given EAN, so businessUnit must be
    // loaded before any EAN is calculated.
    return EDIFactNumber.calculateEANNumber(businessUnit.getILNNumber(), eanNumber, isForResidValueLines);
  }
  
  private void retrieveInvoiceLineTypes(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
  {
    // Slot index equals the line type ID, so IDs 0 to 34 fit; an ID of 35 or more would overflow
    // the array when used as an index in getEANNumberAndNANNumber.
    invoiceLineTypes = new InvoiceLineType[35];// max 34 + '0' 0
    for(int i = 0; i < invoiceLineTypes.length; i++ )
      invoiceLineTypes[i] = new InvoiceLineType(i);
    // Slot 0 is never loaded from the database and keeps only what the constructor gives it.
    for(int i = 1 ; i < invoiceLineTypes.length; i++)
      pdInvoiceLineType.loadInfo(invoiceLineTypes[i]);
  }
  
  private void showErrorMessage( ProxyCallbackProgressListener proxyPL, OutputStreamWriter log, String message)
    throws ProcessCancelledException, IOException
  {
    if(proxyPL != null)
      proxyPL.setErrorMessage(message);
    if( log != null)
      log.write(message + "\r\n");
  }

  private void showWarningMessage( ProxyCallbackProgressListener proxyPL, OutputStreamWriter log, String message)
    throws ProcessCancelledException, IOException
  {
    if(proxyPL != null)
      proxyPL.setWarningMessage(message);
    if( log != null)
      log.write(message + "\r\n");
  }

  private void showMessage( ProxyCallbackProgressListener proxyPL, OutputStreamWriter log, String message)
    throws ProcessCancelledException, IOException
  {
    if(proxyPL != null)
      proxyPL.setMessage(message);
    if( log != null)
      log.write(message + "\r\n");
  }

  /**
   * For a scheduled process, or when there is no listener, messages go only to the log file;
   * otherwise only to the listener.
   */
  private void showMessage( ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, boolean isError, String message, boolean scheduledProcess)
    throws ProcessCancelledException, IOException, ServerArchipelException
  {
    if( !scheduledProcess && proxyPL != null)
    { 
      if(isError)
        proxyPL.setErrorMessage(message);
      else
        proxyPL.setMessage(message);
    }
    else if( log != null)
      log.addMessageLine(message + "\r\n");
  }

  /*
   * returns the selected invoice headers, or null on error
   */
  public ArrayList exportInvoicesToEDI(ProxyCallbackProgressListener pl, long clusterID, long invoiceFrequencyID,
      long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate,
      boolean excludeCustInACluster, boolean excludeManualInvoices)
    throws ServerArchipelException
  {
    FileOutputStream fosIH = null;
    OutputStreamWriter oswIH = null;
    FileOutputStream fosIL = null;
    OutputStreamWriter oswIL = null;
    FileOutputStream logStream = null;
    OutputStreamWriter oswlog = null;
    ArrayList invoices = null;

    try
    {
      pl.setMessage(res1.getString("Export_to_EDIFAKT"));
      // The timestamp keeps the name per run, but when a file with that name already exists it is
      // appended to, not overwritten.
      File logFile = new File(ABSFolders.getInstance().getLogFolder(), "ExportInvoicesToEDIFAKT"
        + dateTimeFormat.format(new java.util.Date()) + ".log");
      logStream = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
      oswlog = new OutputStreamWriter(logStream,  charsetName);

      retrieveInvoiceLineTypes(pl);
      businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
      pdBusinessUnit.loadInfo(businessUnit);
      pdPlant.loadInfo(businessUnit.getPlant());
      // maak hier files aan - checken directory waar opgeslagen moet worden
      String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTDIRECTORY");
      // Without the plant setting nothing is exported and null is returned, since invoices is
      // still unset.
      if(exportDirName == null )
      {
        pl.setErrorMessage(res1.getString("EDIFAKTDIRECTORY_not"));
        return invoices;
      }

      String exportFileNameIH = "ZREDIH.HDR";
      String exportFileNameIL = "ZREDIL.LIN";

      File dir = new File(exportDirName);
      if(!dir.exists())
      {
        boolean created = dir.mkdirs();
        if(!created)
        {
          throw new ServerArchipelException("File " + dir.getName() + " cannot be created!");
        }
      }
      // for invoice headers
      File fileIH = new File(exportDirName, exportFileNameIH);
      // Both export files are opened in append mode, so each run adds its records after those
      // already in the files.
      fosIH = new FileOutputStream(fileIH.getAbsolutePath(), true);
      oswIH = new OutputStreamWriter(fosIH,  charsetName);

      // for invoice lines
      File fileIL = new File(exportDirName, exportFileNameIL);
      fosIL = new FileOutputStream(fileIL.getAbsolutePath(), true);
      oswIL = new OutputStreamWriter(fosIL,   charsetName);

      // get all invoices for the given selection
      invoices = pdInvoiceHeader.getInvoicesForEdiFAKT(clusterID, invoiceFrequencyID,minCustomerNr, maxCustomerNr,
        minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);

      // An empty selection is only a warning; the empty or null list is still returned.
      if( invoices == null || invoices.size() == 0 )
        showWarningMessage(pl, oswlog, res1.getString("No_invoice_found_to"));
      else
      {
        pl.setNoOfSubunitsBar(invoices.size());
        for(Iterator it = invoices.iterator(); it.hasNext(); )
        {
          InvoiceHeader ih = (InvoiceHeader) it.next();
          ih.setInvoiceBusinessUnit(businessUnit);
          // only these debtors are exported
          if( ih.getDebtor().getNumber() == 253 || ih.getDebtor().getNumber() == 248
            || ih.getDebtor().getNumber() == 264 || ih.getDebtor().getNumber() == 218)
            exportInvoiceToEDI(pl, oswIH, oswIL, oswlog, ih);
          pl.incrementSubUnitsBar();
        }
      }

    }
    catch(Exception ex)
    {
      // On any failure the caller gets null, even when some invoices were already written.
      try
      {
        pl.setErrorMessage(res1.getString("Error") + ' ' + ex.getMessage());
        ExceptionHandlerServer.handle(ex);
        return null;
      }
      catch(Exception ex1)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex1, "");
        return null;
      }
    }
    finally
    {
      // close file here
      try
      {
        // Each writer is closed before its stream so buffered characters are flushed first.
        if(oswIH != null)
          oswIH.close();
        if(fosIH != null)
          fosIH.close();
        if(oswIL != null)
          oswIL.close();
        if(fosIL != null)
          fosIL.close();
        if(oswlog != null)
          oswlog.close();
        if(logStream != null)
          logStream.close();
      }
      catch(Exception ex)
      {
        ExceptionHandlerServer.handle(ex, "", "", false, true);
      }
    }
    return invoices;
  }

  private void exportInvoiceToEDI(ProxyCallbackProgressListener pl, OutputStreamWriter oswIH,
    OutputStreamWriter oswIL, OutputStreamWriter oswlog, InvoiceHeader invoiceHeader)
    throws ProcessCancelledException, IOException, ServerArchipelException
  {
    // One invoice failing is logged and skipped so the remaining invoices still export; only a
    // cancellation stops the whole run.
    try
    {
      String msgNotExported = res1.getString("Invoice") + ' ' + invoiceHeader.getInvoiceNumber() + ' '
        + res1.getString("not_exported_");
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
      sc.addCondition("extend", 1, Boolean.TRUE, 9);
      // exclude line types 27 and 26
      sc.addCondition( "invoiceLineType", 2, Long.valueOf(27L), 9 );
      sc.addCondition("invoiceLineType", 2, Long.valueOf(26L), 9 );
      ArrayList lines = pdInvoiceLine.getCollection(sc, false);
      // An invoice with no selected lines writes no header record either, keeping header and line
      // files in step.
      if(lines == null || lines.size() == 0)
      { // no exportable lines for this invoice
        showWarningMessage(pl, oswlog, msgNotExported + ' ' + res1.getString("No_extended_line"));
        return;
      }

      String lineIH = "";
      // Debtors 253 and 248 share one record layout, and every other debtor passed in uses the
      // 264/218 layout.
      if( invoiceHeader.getDebtor().getNumber() == 253 || invoiceHeader.getDebtor().getNumber() == 248)
        lineIH = getEDI_ExportLine_IH_253_248(invoiceHeader) + "\r\n";
      else
        lineIH = getEDI_ExportLine_IH_264_218(invoiceHeader) + "\r\n";
      // The header is written before its lines; if a line fails later, the header stays in the
      // file without all of its lines.
      oswIH.write(lineIH);
      String lineIL = "";
      for(Iterator it = lines.iterator(); it.hasNext(); )
      {
        lineIL = "";
        InvoiceLine invoiceLine = (InvoiceLine) it.next();
        // lines of type 18 are not exported
        if( invoiceLine.getInvoiceLineType().getType() == 18 )
          continue;
        if( invoiceHeader.getDebtor().getNumber() == 253 || invoiceHeader.getDebtor().getNumber() == 248)
          lineIL = getEDI_ExportLine_IL_253_248(invoiceHeader, invoiceLine) + "\r\n";
        else
          lineIL = getEDI_ExportLine_IL_264_218(invoiceHeader, invoiceLine) + "\r\n";
        oswIL.write(lineIL);
      }
      showMessage(pl, oswlog, res1.getString("Invoice") + ' ' + invoiceHeader.getInvoiceNumber() + ' '
          + res1.getString("successfully_exported"));
    }
    catch(ProcessCancelledException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex, "", "", false, true);
      showErrorMessage(pl, oswlog, res1.getString("Error_") + ' ' + ex.getMessage());
    }
  }

  private String getLast7Digits(long invoiceNumber)
  {
    // Only the last 7 digits of the invoice number are kept, e.g. 123456789 gives "3456789".
    return ABSUtil.getLastNDigits(String.valueOf(invoiceNumber), 7);
  }
}
