package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.VOutOfCirculationHistory;
import java.util.Collections;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.customer.Language;
import obvatia.bl.PersistentObjectDesc;
import obvatia.util.ABSFolders;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {
  
  protected ABSResourceBundle res;

  public static final String CRLF    = "\r\n";     // End of line constant
  public static final String CR      = "\r";       // Processing constant
  public static final String LF      = "\n";       // Processing constant
  public static final String SPACE   = " ";        // Space constant
  public static final String PIPE    = "|";        // Pipe constant
  /**
   * A tab is written as four spaces.
   */
  public static final String TAB     = "    ";     // Four spaces replace a tab
  
  /**
   * The same precision as numberFormatAmount.
   */
  public static final int NO_OF_DECIMALS = 2;

  private String printFileName;
  private Charset asciiCharset;
  
  // this object in sorting is used to sort instances of IGarmentChargesAppxRptStralfors by 1st the default business unit
  // and the customer then by: first the year, then by the week, then by department, then by wearer.
  // -------------------------------------------------------------------------
  private static class MyComparator implements Comparator<IGarmentChargesAppxRptStralfors>, Serializable {
    /**
     * Orders records by default business unit id, then customer id; all comparisons are ascending
     * and numeric. The branch taken and the type-specific tie-breakers depend only on obj1's
     * runtime type, so both arguments must be the same concrete class or the casts below throw
     * ClassCastException.
     */
    @Override
    public int compare(IGarmentChargesAppxRptStralfors obj1, IGarmentChargesAppxRptStralfors obj2){
      long type1          = -1;
      long type2          = -1;
      int compValue       = 0;

      type1               = obj1.getInvoiceHeader().getCustomer().getDefaultBU().getID();
      type2               = obj2.getInvoiceHeader().getCustomer().getDefaultBU().getID();
      compValue           = compareNumbers(type1, type2);
      if (compValue != 0) {
        return compValue;
      }

      type1               = obj1.getInvoiceHeader().getCustomer().getID();
      type2               = obj2.getInvoiceHeader().getCustomer().getID();
      compValue           = compareNumbers(type1, type2);
      if (compValue != 0) {
        return compValue;
      }

      // Every type except VEmblemHistory is ordered by year, then week, then department number,
      // then wearer number.
      if (!(obj1 instanceof VEmblemHistory)) {
        int integ1 = obj1.getYear();
        int integ2 = obj2.getYear();
        compValue = compareNumbers(integ1, integ2);
        if (compValue != 0) {
          return compValue;
        }

        integ1 = obj1.getWeek();
        integ2 = obj2.getWeek();
        compValue = compareNumbers(integ1, integ2);
        if (compValue != 0) {
          return compValue;
        }

        type1                 = obj1.getDepartmentNumber();
        type2                 = obj2.getDepartmentNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
        type1                 = obj1.getWearerNumber();
        type2                 = obj2.getWearerNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
      }
      else
      {// Only for non garment reports, based on key on vEmblemHistory
        type1                 = ((VEmblemHistory) obj1).getCustomerNumber();
        type2                 = ((VEmblemHistory) obj2).getCustomerNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
        type1                 = ((VEmblemHistory) obj1).getDepartmentNumber();
        type2                 = ((VEmblemHistory) obj2).getDepartmentNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
        type1                 = ((VEmblemHistory) obj1).getDistribPointNumber();
        type2                 = ((VEmblemHistory) obj2).getDistribPointNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
        type1                 = obj1.getWearerNumber();
        type2                 = obj2.getWearerNumber();
        compValue             = compareNumbers(type1, type2);
        if (compValue != 0) {
          return compValue;
        }
        compValue             = ABSUtil.compareStrings(((VEmblemHistory) obj1).getProductCode(),
            ((VEmblemHistory) obj2).getProductCode());
        if (compValue != 0) {
          return compValue;
        }
        compValue             = ABSUtil.compareStrings(((VEmblemHistory) obj1).getSizeCode(),
                  ((VEmblemHistory) obj2).getSizeCode());
        if (compValue != 0) {
          return compValue;
        }
      }
  
      // The extra keys below apply only when obj1 has that type. If no key differs, compValue is
      // still 0 here, so equal records keep no defined relative order unless the sort is stable.
      if (obj1 instanceof VIssueHistory) {
        compValue             = ABSUtil.compareStrings(((VIssueHistory) obj1).getProductCode(),
            ((VIssueHistory) obj2).getProductCode());
        if (compValue != 0) {
          return compValue;
        }
      }

      if (obj1 instanceof VRepairHistory) {
        compValue             = ABSUtil.compareStrings(((VRepairHistory) obj1).getRepairCode(),
            ((VRepairHistory) obj2).getRepairCode());
        if (compValue != 0) {
          return compValue;
        }
      }

      if (obj1 instanceof VGarmentSalesHistory) {
        compValue             = ABSUtil.compareStrings(((VGarmentSalesHistory) obj1).getProductCode(),
            ((VGarmentSalesHistory) obj2).getProductCode());
        if (compValue != 0) {
          return compValue;
        }
        compValue             = ABSUtil.compareStrings(((VGarmentSalesHistory) obj1).getSizeCode(),
            ((VGarmentSalesHistory) obj2).getSizeCode());
        if (compValue != 0) {
          return compValue;
        }
      }
      return compValue;
    }

    /**
     * Compares by relational operators rather than subtraction, so very large or negative ids
     * cannot overflow into a wrong sign. For example, 5 and 9 give -1, and 9 and 5 give 1.
     */
    private int compareNumbers(long n1, long n2) {
      int compv = 0;
      if (n1 == n2) {
        compv             = 0;
      }
      else {
        compv             = (n1 < n2) ? -1 : 1;
      }
      return compv;
    }
  }

  protected String charsetName = "";

  private FileOutputStream fos;
  private OutputStreamWriter osw;

  protected String PROCESSING_FILE_NAME   = "ExportInvoicesToStralfors";
  private FileWriter logProcessing        = null;

  private Session session = AppServer.getCurrentSession();

  private IPDInvoiceHeader pdInvoiceHeader;
  private IPDInvoiceLine pdInvoiceLine;
  private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;

  private IPDProductListPerCustomer pdProductListPerCustomer;

  private IPDDeliveryScheme pdDeliveryScheme;
  private IPDPackingNoteLine pdPackingNoteLine;
  private IPDBankInstitution pdBankInstitution;
  
  private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
  private IPDGarmentSalesHistory pdGarmentSalesHistory;
  private IPDIssueHistory pdIssueHistory;
  private IPDRepairHistory pdRepairHistory;
  private IPDEmblemHistory pdEmblemHistory;
  private IPDCustomerBillingComment pdCustomerBillingComment;
  private NumberFormat numberFormatAmount;

  private NumberFormat nf0;
  private SimpleDateFormat dateFormat;

  private long numberOfRecordsPerPlant = 0;
  private long numberOfInvoicesPerPlant = 0;

  private long numberOfRecordsPerPayBy = 0;
  private long numberOfInvoicesPerPayBy = 0;

  private long numberOfRecordsPerInvoice = 0;

  private Date currentDate = null;

  private String expDirExtInvoice = null;
  private int acceptGiroFormat = 0;


  private int plantSeqNr = 0;
  
  private int year1 = 0;
  private int year2 = 0;
  private int year3 = 0;
  private int year4 = 0;
  private int year5 = 0;
  private int year6 = 0;

  private int week1 = 0;
  private int week2 = 0;
  private int week3 = 0;
  private int week4 = 0;
  private int week5 = 0;
  private int week6 = 0;

  private static final boolean debug = false;

  private double totalResidualValue = 0;
  private double totalRepairs = 0;
  private double totalRestockingFee = 0;
  private double totalEmblems = 0;
  private double totalSales = 0;
  private double totalPrepCharge = 0;
  private double totalGarmentCharge = 0;

  /**
   *  constructor
   */
  public ExportInvoicesToStralfors() {
    super();

    // Messages come from the resource bundle in the current session's language. The session is
    // captured when the field is initialised, so it must exist at construction.
    res = ABSResourceBundle.getBundle ("ExportInvoicesToStralfors_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

    // Dates are written as day, month, four-digit year with no separators, e.g. 05032024.
    dateFormat = new SimpleDateFormat("ddMMyyyy");
    // Amounts always have exactly two decimals and no grouping, e.g. 1234.5 becomes 1234.50. The
    // decimal separator follows the default locale of NumberFormat.getInstance().
    numberFormatAmount = NumberFormat.getInstance();
    numberFormatAmount.setMinimumFractionDigits(2);
    numberFormatAmount.setMaximumFractionDigits(2);
    numberFormatAmount.setGroupingUsed(false);

    // Whole numbers are written with no decimals and no grouping, e.g. 1234.6 becomes 1235 under
    // the default HALF_EVEN rounding.
    nf0 = NumberFormat.getInstance();
    nf0.setMinimumFractionDigits(0);
    nf0.setMaximumFractionDigits(0);
    nf0.setParseIntegerOnly(true);
    nf0.setGroupingUsed(false);

    // The date is taken once at construction, so every record written by this instance shares it.
    currentDate = new Date(Calendar.getInstance().getTime().getTime());

  }

  /**
   * Holds the pay-by customer ids already written. The ids are boxed as Long, so contains() in
   * payByWasPrintedForPayByCustomer matches on equal value, not on identity.
   */
  ArrayList payByLists = new ArrayList();

  // ----------------------------------------------------------------------
  /**
   * Check if payByList for specific pay by customer is already printed.
   * ---------------------------------------------------------------------- */
  private boolean payByWasPrintedForPayByCustomer(long payByCustID, long payByNr) {
    boolean alreadyPrinted = false;
    if (payByLists != null) {
      alreadyPrinted = payByLists.contains(payByCustID);
      if (alreadyPrinted) {
        showMessage(logProcessing, "    PayByList already printed for pay by customer " + formatNumber(payByNr, 12, false, true));
      }
    }
    return alreadyPrinted;
  }

  // ----------------------------------------------------------------------
  /**
   * Add a pay by customer to the list of pay by customers processed.
   * ---------------------------------------------------------------------- */
  private void addPayByCustToPrintedPayByLists(long payByCustID) {
    if (payByLists == null) {
      payByLists = new ArrayList();
    }
    payByLists.add(payByCustID);
  }
  // ----------------------------------------------------------------------
  /**
   * Read settings for output file charset, export directory and accept giro format
   * ---------------------------------------------------------------------- */
  private void readSettings(Plant plant, FileWriter fw) {
    int chset = 0;
    try {
      chset              = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
      // Setting 0 is the value passed to ABSUtil.getCharsetForSystemSetting when the lookup fails.
      // Charset.forName below throws if the returned name is not a supported charset.
      chset              = 0;
    }
    charsetName          = ABSUtil.getCharsetForSystemSetting(chset);
    asciiCharset         = Charset.forName(charsetName);
    // Read expDirExtInvoice
    expDirExtInvoice     = "";
    try {
      expDirExtInvoice   = AppServer.getInstance().getStringSettingValue( plant, "EXPDIREXTINVOICE");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPDIREXTINVOICE");
      // The directory is empty before the read and becomes null after a failed read. Later code
      // must check it for both values before building a path.
      expDirExtInvoice   = null;
      // Unlike the charset failure, this failure is also written to the processing log passed in.
      showMessage(fw, res.getString("msgErrSystemSetting") + " " + "EXPDIREXTINVOICE");
    }

    // Read acceptGiroFormat
    try {
      acceptGiroFormat  = AppServer.getInstance().getIntSettingValue( plant, "ACCEPTGIROFORMAT");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "ACCEPTGIROFORMAT");
      showMessage(fw, res.getString("msgErrSystemSetting") + " " + "ACCEPTGIROFORMAT");
      // Falls back to 0 when the setting cannot be read.
      acceptGiroFormat  = 0;
    }

  }
  // ----------------------------------------------------------------------
  /**
   * Export invoices.
   * ---------------------------------------------------------------------- */
  public void exportInvoices(Plant processPlant) throws ServerArchipelException {
    // The plant argument is not passed on. This always delegates with -1.
    exportInvoices(-1);
  }

    /**
     * Writes one export file for all invoices of the given job, enveloped by debtor or pay-by
     * customer. The file is written under a ".abs" name and renamed to ".csv" in the finally
     * block, even when an IOException was handled.
     */
    public void exportInvoices(long invoiceJobSchedulerID) throws ServerArchipelException {
        File file = null;
        File file2 = null;
        boolean isFileRenamed = false;
        try {
            // set name file; the export is written under the ".abs" name and renamed to ".csv" when done
            printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";
            String checkFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".abs";

            // create processing file log to write into
            logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));

            // write message about Start of Exporting Invoices
            showMessage(logProcessing, res.getString("msgStartProcess") + " " + ABSUtil.getDateTime());
            ArrayList invoices = pdInvoiceHeader.getInvoicesForStralforsExportDTO(-1, -1, invoiceJobSchedulerID);
            if (invoices == null || invoices.size() == 0) {
                showMessage(logProcessing, res.getString("msgNoInvoices"));
                return;
            }
            // Settings are read from the plant of the first invoice only. Invoices of other plants
            // in the same job use those same settings.
            InvoiceHeader ihInit = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) invoices.get(0));
            Plant pl = ihInit.getInvoiceBusinessUnit().getPlant();

            // read settings
            readSettings(pl, logProcessing);
            AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
            acceptGiroReferenceProcedures.loadDefaultsOnce(pl);


            // Without an export folder nothing is written, and no invoice is marked as exported.
            if (expDirExtInvoice == null || expDirExtInvoice.trim().equals("")) return;

            // create folder
            HelperTools.makeFolder(expDirExtInvoice);

            // create files
            file = new File(expDirExtInvoice, printFileName);
            file2 = new File(expDirExtInvoice, checkFileName);

            if (file.exists()) {
                // An earlier ".csv" from the same date is moved back to the ".abs" name and
                // appended to, so a second run on one day extends that file instead of replacing
                // it.
                file.renameTo(file2);

                // The append flag is file2.exists(), so after a successful rename new records
                // follow the existing content.
                fos = new FileOutputStream(file2.getAbsolutePath(), file2.exists());
                osw = new OutputStreamWriter(fos, asciiCharset);
                isFileRenamed = true;

                showMessage(logProcessing, res.getString("msgExportFileName") + " " + file2.getPath());
            } else {
                file = new File(expDirExtInvoice, checkFileName);
                // The second argument is always true here because createNewFile just ran, so the
                // stream opens in append mode on an empty file.
                file.createNewFile();

                fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
                osw = new OutputStreamWriter(fos, asciiCharset);
                isFileRenamed = false;

                showMessage(logProcessing, res.getString("msgExportFileName") + " " + file.getPath());
            }

            showMessage(logProcessing, " ");

            // temporary objects
            InvoiceHeader ih = null;

            String sbuff = "";

            int envelopeNr = 0;

            long prevPayByCustomerID = -999;
            int prevSendInvoiceTo = -999;

            long invoiceSeqNr = 0;

            long prevDebtorID = -1;
            long prevPlantID = -1;

            plantSeqNr = 0;
            int invoicePart = 0;
            int businessUnitSeqNr = 0;
            int delToCustSeqNr = 0;

            boolean loadCostReportLines = false;
            boolean changeEnvelope = true;

            boolean printPayByFooter = false;

            BankInstitution laundryBank = null;
            ArrayList lines = null;
            boolean sendPayByListToPayByCust = false;
            for (Iterator it = invoices.iterator(); it.hasNext(); ) {
                ih = pdInvoiceHeader.fromDTOToInvoiceHeader((DTOInvoiceHeaderForExportStralfors) it.next());
                lines = null;
                if (ih.getInvoiceNumber() != 0) {

                    ++invoiceSeqNr;

                    // start/end pay by
                    printPayByFooter = (prevPayByCustomerID != -999) && ((prevSendInvoiceTo == 1))
                            && ((ih.getPayByCustomer() == null || (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID)));

                    if (printPayByFooter) {
                        sbuff = getPayByTrailerRecord(envelopeNr);
                        osw.write(sbuff);
                        showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));
                    }

                    sendPayByListToPayByCust = ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null
                            && (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 1);

                    // Start new letter if New debtor or paing with/by list.
                    changeEnvelope = (!(sendPayByListToPayByCust) && (prevDebtorID != ih.getDebtor().getID()))
                            || (sendPayByListToPayByCust && (ih.getPayByCustomer().getID() != prevPayByCustomerID));

                    // new debtor
                    if (prevDebtorID != ih.getDebtor().getID()) {
                        prevDebtorID = ih.getDebtor().getID();
                        laundryBank = null;
                        try {
                            // A failed bank lookup is not fatal. The debtor is exported with a
                            // null laundry bank.
                            laundryBank = pdBankInstitution.getLaundryBankInstitutionForDebtor(ih.getDebtor().getID());
                        } catch (Exception ex) {
                            laundryBank = null;
                        }
                    }

                    if (changeEnvelope) {
                        ++envelopeNr;

                        showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr, 3, false, true));
                    }

                    if (ih.getInvoiceBusinessUnit().getPlant().getID() != prevPlantID) {
                        showMessage(logProcessing, "  " + res.getString("msgProcessingPlant") + " "
                                + formatString(ih.getInvoiceBusinessUnit().getPlant().getCode(), 12, false, ' ') + " "
                                + formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 40, false, ' '));

                        sbuff = getInvoicePlantHeaderRecord(ih);
                        osw.write(sbuff);

                        prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
                    }

                    // one PayByCustomer
                    if (!sendPayByListToPayByCust
                            && (ih.getPayByCustomer() != null
                            && (ih.getPayByCustomer().getID() != prevPayByCustomerID)
                            && (ih.getPayByCustomer().getCustomerBillingInfo() != null)
                            && (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType() == 2)
                            && (!payByWasPrintedForPayByCustomer(ih.getPayByCustomer().getID(), ih.getPayByCustomer().getNumber())))) {

                        addPayByCustToPrintedPayByLists(ih.getPayByCustomer().getID());

                        showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " "
                                + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + " "
                                + (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType(), 2, false, true) : "-1"));

                        sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
                        osw.write(sbuff);

                        sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
                        osw.write(sbuff);

                        sbuff = getPayByTrailerRecord(envelopeNr);
                        osw.write(sbuff);
                        showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));

                        // The pay-by list used up the current envelope, so the invoice itself goes
                        // into a fresh one.
                        ++envelopeNr;
                        showMessage(logProcessing, res.getString("msgEnvelopeNumber") + " " + formatNumber(envelopeNr, 3, false, true));

                        prevPayByCustomerID = ih.getPayByCustomer().getID();

                        if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                            prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
                        } else {
                            prevSendInvoiceTo = -999;
                        }

                    }

                    // pay by list for PayByCustomer
                    if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getID() != prevPayByCustomerID) {
                        if (sendPayByListToPayByCust) {
                            showMessage(logProcessing, "    " + res.getString("msgStartPayByList") + " "
                                    + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + " "
                                    + (ih.getPayByCustomer().getCustomerBillingInfo() != null ? formatNumber(ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType(), 2, false, true) : "-1"));

                            sbuff = getPayByCustomerRecordDTO(acceptGiroReferenceProcedures, ih, laundryBank, invoices, envelopeNr);
                            osw.write(sbuff);

                            sbuff = getPayByListDetailsDTO(ih, invoices, envelopeNr);
                            osw.write(sbuff);

                            prevPayByCustomerID = ih.getPayByCustomer().getID();

                            if (ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo() != null) {
                                prevSendInvoiceTo = ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType();
                            } else {
                                prevSendInvoiceTo = -999;
                            }
                        }
                    } else if (ih.getPayByCustomer() == null) {
                        // An invoice without a pay-by customer clears the state, so a later
                        // invoice for the same pay-by customer starts a new list.
                        prevPayByCustomerID = -999;
                        prevSendInvoiceTo = -999;
                    }

                    showMessage(logProcessing, "        " + formatString((ih.getParentInvoiceHeaderID() == ih.getID() ? res.getString("msgExpConsInvoice") : res.getString("msgExpInvoice")), 40, ' ') + " "
                            + formatString(formatNumber(ih.getInvoiceNumber(), 20, false, true), 20, true, ' ') + " "
                            + formatString((isConsolidateLayout2(ih) ? res.getString("msgLayout2") : ""), 10, ' ') + " "
                            + res.getString("msgForDebtor") + " "
                            + formatNumber(ih.getDebtor().getNumber(), 12, false, false) + " "
                            + formatString(ih.getDebtor().getName(), 30));


                    loadCostReportLines = true;
                    // The six cost center report periods come from the debtor's delivery schemes.
                    // They are held in fields because the record builders read them.
                    year1 = getCostCenterReportYear(0, ih.getDebtor().getAllDeliverySchemes());
                    year2 = getCostCenterReportYear(1, ih.getDebtor().getAllDeliverySchemes());
                    year3 = getCostCenterReportYear(2, ih.getDebtor().getAllDeliverySchemes());
                    year4 = getCostCenterReportYear(3, ih.getDebtor().getAllDeliverySchemes());
                    year5 = getCostCenterReportYear(4, ih.getDebtor().getAllDeliverySchemes());
                    year6 = getCostCenterReportYear(5, ih.getDebtor().getAllDeliverySchemes());
                    week1 = getCostCenterReportWeek(0, ih.getDebtor().getAllDeliverySchemes());
                    week2 = getCostCenterReportWeek(1, ih.getDebtor().getAllDeliverySchemes());
                    week3 = getCostCenterReportWeek(2, ih.getDebtor().getAllDeliverySchemes());
                    week4 = getCostCenterReportWeek(3, ih.getDebtor().getAllDeliverySchemes());
                    week5 = getCostCenterReportWeek(4, ih.getDebtor().getAllDeliverySchemes());
                    week6 = getCostCenterReportWeek(5, ih.getDebtor().getAllDeliverySchemes());

                    sbuff = getInvoiceHeaderRecord(ih, laundryBank, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);

                    ArrayList childsOfConsolidated = null;
                    // A header whose parent ID equals its own ID is a consolidated invoice. Its
                    // lines come from all child invoices.
                    if (ih.getParentInvoiceHeaderID() == ih.getID()) {
                        lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(-1, ih.getID(), isConsolidateLayout2(ih), -18, ih.getDebtor().getLanguage(), loadCostReportLines, false);

                        if (lines != null && lines.size() > 0) {
                            childsOfConsolidated = new ArrayList();
                            InvoiceHeader child = null;
                            InvoiceLine line = null;
                            long prevChildID = -1;
                            for (Iterator cihIt = lines.iterator(); cihIt.hasNext(); ) {
                                line = (InvoiceLine) cihIt.next();
                                if (prevChildID != line.getInvoiceHeader().getID()) {
                                    // A child header is fetched only when the child ID changes, so
                                    // lines must arrive grouped by child.
                                    child = pdInvoiceHeader.getInvoiceInfoForStralforsExport(line.getInvoiceHeader().getID());
                                    prevChildID = line.getInvoiceHeader().getID();
                                    if (child == null) {
                                        // Lines whose child header can't be loaded are dropped.
                                        // Later lines of the same child reuse the null result and
                                        // are dropped too.
                                        cihIt.remove();
                                        continue;
                                    }
                                }
                                // This replaces the header on each line with the fully loaded
                                // child, which later record builders read.
                                line.setInvoiceHeader(child);

                                if (!(childsOfConsolidated.contains(child))) {
                                    childsOfConsolidated.add(child);
                                }
                            }
                        }
                    } else {
                        lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), -1, false, -18, ih.getDebtor().getLanguage(), loadCostReportLines);
                        if (lines != null && lines.size() > 0) {
                            InvoiceLine line = null;
                            for (Iterator cihIt = lines.iterator(); cihIt.hasNext(); ) {
                                line = (InvoiceLine) cihIt.next();
                                line.setInvoiceHeader(ih);
                            }
                        }
                    }

                    if (isConsolidateLayout2(ih)) {
                        // Layout 2 consolidated invoices get front page records, and their lines
                        // are exported as part 1. All other invoices use part 0.
                        invoicePart = 1;
                        ArrayList childs = pdInvoiceHeader.getChildFrontPageInfoForStralforsExport(ih.getID(), ih.getDebtor().getLanguage());
                        sbuff = getFrontPageRecords(ih, childs, envelopeNr, invoiceSeqNr);
                        osw.write(sbuff);
                    } else {
                        invoicePart = 0;
                    }

                    sbuff = exportAllInvoiceLines(lines, childsOfConsolidated, envelopeNr, invoiceSeqNr, invoicePart);
                    osw.write(sbuff);

                    sbuff = exportTaxInvoiceLines(ih, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);

                    // Direct invoices get no appendixes. For consolidated invoices each child gets
                    // its own appendix.
                    if (!isDirectInvoice(ih)) {
                        if (ih.getParentInvoiceHeaderID() == ih.getID()) {
                            if (childsOfConsolidated != null && childsOfConsolidated.size() > 0) {
                                InvoiceHeader childs = null;
                                for (Iterator itChild = childsOfConsolidated.iterator(); itChild.hasNext(); ) {
                                    childs = (InvoiceHeader) itChild.next();

                                    sbuff = exportInvoiceApendixes(childs, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);

                                    osw.write(sbuff);
                                }
                            }
                        } else {
                            sbuff = exportInvoiceApendixes(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                            osw.write(sbuff);
                        }
                    }

                    sbuff = getInvoiceFooterRecord(ih, envelopeNr, invoiceSeqNr);
                    osw.write(sbuff);
                }

                // The invoice is marked as exported even when its number is 0 and no records were
                // written. The external print date is set only when one existed before.
                pdInvoiceHeader.updateInvoiceForStralfors(ih.getID(), ih.getParentInvoiceHeaderID(), currentDate, ih.getExternalPrintDate() != null ? currentDate : null);

                // Each processed DTO is removed from the list. The pay-by builders receive this
                // list, so they see only invoices not yet processed.
                it.remove();
            }

            // Closes a type 1 pay-by list that is still open after the last invoice.
            if (prevPayByCustomerID != -999 && (prevSendInvoiceTo == 1)) {
                sbuff = getPayByTrailerRecord(envelopeNr);
                osw.write(sbuff);
                showMessage(logProcessing, "    " + res.getString("msgEndPayByList") + " " + formatNumber(envelopeNr, 3, false, true));
            }

            sbuff = getFileTrailerRecord();
            osw.write(sbuff);

            // The streams are closed before the rename in finally, and are closed again there.
            if (osw != null) osw.close();
            if (fos != null) fos.close();

            // Database updates are committed only after the whole file is written. An IOException
            // skips the commit.
            Transaction.commit();
            showMessage(logProcessing, res.getString("msgEndProcess") + " " + ABSUtil.getDateTime());
        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                printFileName = "Exp_Stralfors_" + dateFormat.format(currentDate) + ".csv";

                File fdest = new File(expDirExtInvoice, printFileName);

                // The rename runs even on failure or after an early return. When the early return
                // left file null, the call throws and the empty catch ignores it.
                if (isFileRenamed) file2.renameTo(fdest);
                else file.renameTo(fdest);

                if (osw != null) osw.close();
                if (fos != null) fos.close();

            } catch (Exception ex) {
            }

            // close process log
            closeLog(logProcessing);

        }
    }

    /**
     * Builds one front page record per child. Amounts are summed per run of consecutive children
     * with the same delivery customer number, and the flag marks the last child of each run.
     */
    private String getFrontPageRecords(InvoiceHeader ih, ArrayList childs, int envelopeNr, long invoiceSeqNr) {
        if (childs == null || childs.size() == 0) return "";

        InvoiceHeader child = null;
        InvoiceHeader nextChild = null;
        int invoicePart = 0;
        boolean delToCustChanged = false;
        double delToCustSumAmount = 0;
        StringBuilder sbuffSB = new StringBuilder();
        for (int cit = 0; cit < childs.size(); ++cit) {
            child = (InvoiceHeader) childs.get(cit);
            // Example: for customers A, A, B the flags are false, true, true, and the sums are a1,
            // a1+a2, b1.
            if (cit < (childs.size() - 1)) {
                nextChild = (InvoiceHeader) childs.get(cit + 1);

                // A change between a null customer and a non-null one counts as a change. Two
                // nulls don't.
                if (nextChild.getCustomer() != null)
                    delToCustChanged = child.getCustomer() == null
                            || nextChild.getCustomer().getNumber() != child.getCustomer().getNumber();
                else if (child.getCustomer() != null) delToCustChanged = true;
                else delToCustChanged = false;
            } else {
                nextChild = null;
                // The last child always closes its group.
                delToCustChanged = true;
            }

            invoicePart = extractSeqNrFromInvoiceNumber(child.getInvoiceNumber());
            // Each amount is rounded to 2 decimals before it is added.
            delToCustSumAmount += ABSUtil.round(child.getPayThisAmount(), 2);
            sbuffSB.append(getFrontPageRecord(ih, child, envelopeNr, invoiceSeqNr, invoicePart, delToCustChanged, delToCustSumAmount));

            if (delToCustChanged) {
                delToCustSumAmount = 0;
            }
        }
        return sbuffSB.toString();
    }

    /**
     * Returns the last three digits of the invoice number as the part number. Numbers up to 999
     * give 0, and 1234567 gives 567.
     */
    private int extractSeqNrFromInvoiceNumber(long invoiceNumber) {
        int ret = 0;

        // This also covers zero and negative numbers.
        if (invoiceNumber <= 999) return 0;

        // the sequence number is held in the last three digits of the invoice number
        String hlp = formatNumber(invoiceNumber, 90, false, true);
        // Width 90 is assumed to leave the number without padding, so the last three characters
        // are its digits.
        if (hlp != null && hlp.length() > 3) {
            hlp = hlp.substring(hlp.length() - 3, hlp.length());

            try {
                ret = Integer.parseInt(hlp);
            } catch (NumberFormatException nfe) {
                ExceptionHandlerServer.handleWithLogOnly(nfe, nfe.getMessage());
                ret = 0;
            }
        }
        return ret;
    }

   //Front page record (FP)
   private String getFrontPageRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr, long invoiceSeqNr,
         int invoicePart, boolean printDelToSumAmount, double delToSumAmount){
      // One front page record counts toward the invoice, plant and pay-by totals; the plant total
      // feeds the FT trailer.
      numberOfRecordsPerInvoice += 1L;
      numberOfRecordsPerPlant += 1L;
      numberOfRecordsPerPayBy += 1L;
      String sbuff = "FP|";
      sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
      sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
      sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
      sbuff += formatNumber(invoicePart, 3, true, true) + "|";
      // Without a customer, the number and name fields are left empty but their separators stay,
      // so the field count does not change.
      if (child.getCustomer() != null){
         sbuff += formatNumber(child.getCustomer().getNumber(), 12, false, true) + "|";
         sbuff += formatString(child.getCustomer().getName(), 40) + "|";
      } else {
         sbuff += "|";
         sbuff += "|";
      }
      sbuff += formatString(parent.getInvoiceBusinessUnit().getDescription(), 30) + "|";
      sbuff += formatString(parent.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
      sbuff += formatAmount(child.getPayThisAmount(), 12, false) + "|";
      if (child.getCustomer() != null && child.getCustomer().getDefaultBU() != null){
         sbuff += formatString(getDescription(child.getCustomer().getDefaultBU().getDivision(),
               parent.getDebtor().getLanguage()), 30) + "|";
      } else {
         sbuff += "|";
      }
      sbuff += formatString(child.getSplitUpCode(), 12) + "|";
      sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
      // The delivery-to sum is the last field and has no trailing separator; when it is not
      // printed, the record ends right after the split-up description separator.
      sbuff += (printDelToSumAmount ? formatAmount(delToSumAmount, 12, false) : "");
      // Every record ends in CR LF.
      return sbuff + "\r\n";
   }

   //Sum of the amounts excl. VAT of the headers with the given customer and default business unit
   private double calculateSubTotalPerCustAndBU(ArrayList invoiceHeaders, long buID, long custID){
      double res = 0.0;
      Iterator it = invoiceHeaders.iterator();
      while (it.hasNext()){
         InvoiceHeader ih = (InvoiceHeader) it.next();
         long currentCustID = ih.getCustomer().getID();
         long currentBuID = -1L;
         if (ih.getCustomer().getDefaultBU() != null){
            currentBuID = ih.getCustomer().getDefaultBU().getID();
         }
         if (currentBuID == buID && currentCustID == custID){
            res += ih.getTotalAmountExclVAT();
         }
      }
      return res;
   }

   private String exportAllInvoiceLines(ArrayList lines, ArrayList childs, int envelopeNr, long invoiceSeqNr,
         int invoicePart){
      if (lines != null && lines.size() != 0){
         boolean isLayout2 = invoicePart > 0;
         int invoicePartSeqNr = 0;
         String sbuff = "";
         boolean isChild = childs != null && childs.size() > 0;
         long prevInvoiceID = -999L;
         long invoiceID = -1L;
         long prevBUID = -999L;
         long buID = -1L;
         boolean buChanged = false;
         long prevDelToCustID = -999L;
         long delToCustID = -1L;
         boolean delToCustChanged = false;
         int prevLineTypeNr = -999;
         int lineTypeNr = -1;
         boolean lineTypeChanged = false;
         String prevSplitUpCode = null;
         String splitUpCode = null;
         boolean splitUpCodeChanged = false;
         int businessUnitSeqNr = 0;
         int delToCustSeqNr = 0;
         int invoiceLineSeqNr = 0;
         Iterator it = lines.iterator();
         InvoiceLine il = null;
         InvoiceHeader ih = null;
         DeliveryScheme deliveryScheme = null;
         ProductListPerCustomer plpc = null;
         long productID = -1L;
         long sizeID = -1L;
         long finMethodID = -1L;
         while (it.hasNext()){
            il = (InvoiceLine) it.next();
            // Lines with id -1 are skipped before any group tracking, so they never open a group.
            if (il.getID() == -1L){
               continue;
            }
            ih = il.getInvoiceHeader();
            invoiceID = -1L;
            buID = -1L;
            buChanged = false;
            delToCustID = -1L;
            delToCustChanged = false;
            lineTypeNr = -1;
            lineTypeChanged = false;
            splitUpCodeChanged = false;
            invoiceID = ih.getID();
            if (ih.getCustomer() != null){
               delToCustID = ih.getCustomer().getID();
               if (ih.getCustomer().getDefaultBU() != null){
                  buID = ih.getCustomer().getDefaultBU().getID();
               }
            }
            splitUpCode = ih.getSplitUpCode();
            lineTypeNr = il.getInvoiceLineType().getType();
            //Detect group changes; a higher level change forces the lower level records again
            if (isLayout2 && invoiceID != prevInvoiceID){
               prevInvoiceID = invoiceID;
               invoicePartSeqNr++;
               buChanged = true;
               delToCustChanged = true;
               lineTypeChanged = true;
               splitUpCodeChanged = true;
            }
            // A BU change re-emits every lower level; a customer without a default BU groups under
            // -1, which never equals the -999 start value, so the first line always opens a BU
            // group.
            if (buID != prevBUID){
               prevBUID = buID;
               buChanged = true;
               delToCustChanged = true;
               splitUpCodeChanged = true;
               lineTypeChanged = true;
            }
            if (delToCustID != prevDelToCustID){
               prevDelToCustID = delToCustID;
               delToCustChanged = true;
               lineTypeChanged = true;
            }
            // Split-up codes only split groups when child invoices exist; a null code never counts
            // as a change and leaves the previous code in place.
            if (isChild && splitUpCode != null && !splitUpCode.equals(prevSplitUpCode)){
               prevSplitUpCode = splitUpCode;
               splitUpCodeChanged = true;
               lineTypeChanged = true;
            }
            // Comparing here as well catches a type change inside an unchanged group;
            // prevLineTypeNr is still assigned again below when the type record is written.
            if (prevLineTypeNr != lineTypeNr){
               prevLineTypeNr = lineTypeNr;
               lineTypeChanged = true;
            }
            if (buChanged){
               businessUnitSeqNr++;
               sbuff += getProcessingBURecord(ih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePartSeqNr);
               // The delivery-to sequence restarts under each business unit, so the numbering runs
               // 1, 2, … per BU record.
               delToCustSeqNr = 0;
            }
            // && binds before ||: a split-up change adds a delivery-to record only for child
            // invoices, while a delivery-to change always adds one.
            if (delToCustChanged || splitUpCodeChanged && isChild){
               delToCustSeqNr++;
               sbuff += getDelToCustomerRecord(ih, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr);
            }
            //Line type 18 gets no records
            if (lineTypeChanged && lineTypeNr != 18){
               sbuff += getInvoiceLineTypeRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr);
               prevLineTypeNr = il.getInvoiceLineType().getType();
               // invoiceLineSeqNr restarts at 1 on each line-type record and is raised after each
               // line record.
               invoiceLineSeqNr = 1;
            }
            //Delivery scheme only for product lines with a scheme code and a rent price frequency
            deliveryScheme = null;
            // Only type 1 product lines with a non-blank scheme code are looked up; all other
            // lines pass a null scheme to the line record.
            if (il instanceof InvoiceLineProduct && il.getInvoiceLineType().getType() == 1
                  && ((InvoiceLineProduct) il).getDeliverySchemeCode() != null
                  && !((InvoiceLineProduct) il).getDeliverySchemeCode().trim().equals("")){
               plpc = null;
               productID = -1L;
               sizeID = -1L;
               finMethodID = -1L;
               if (((InvoiceLineProduct) il).getProduct() != null){
                  productID = ((InvoiceLineProduct) il).getProduct().getID();
               }
               if (((InvoiceLineProduct) il).getSizeDefinition() != null){
                  sizeID = ((InvoiceLineProduct) il).getSizeDefinition().getID();
               }
               if (((InvoiceLineProduct) il).getFinishingMethod() != null){
                  finMethodID = ((InvoiceLineProduct) il).getFinishingMethod().getID();
               }
               // Without a product id there is no lookup, so plpc stays null and no scheme is
               // attached.
               if (productID > 0L){
                  try {
                     plpc = pdProductListPerCustomer.getProductListPerCustomer(ih.getInvoiceDate(),
                           ih.getCustomer().getID(), productID, sizeID, finMethodID);
                  } catch (Exception ex){
                     // A failed lookup is only logged; the line is still exported, just without a
                     // delivery scheme.
                     ExceptionHandlerServer.handleWithLogOnly(ex, "");
                     plpc = null;
                  }
               }
               if (plpc != null && plpc.isRentPriceFrequency()){
                  try {
                     int frqNr = -1;
                     deliveryScheme = new DeliveryScheme();
                     deliveryScheme.setCode(((InvoiceLineProduct) il).getDeliverySchemeCode());
                     frqNr = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliveryScheme.getCode());
                     // -999 from the frequency lookup means the code has no frequency, so the
                     // scheme is dropped instead of sent with a bad value.
                     if (frqNr != -999){
                        deliveryScheme.setFrequency(frqNr);
                     } else {
                        deliveryScheme = null;
                     }
                  } catch (Exception ex){
                     ExceptionHandlerServer.handleWithLogOnly(ex, "");
                     deliveryScheme = null;
                  }
               }
            }
            // Type 18 lines get neither a type record nor a line record, but they still moved the
            // group trackers above, so they can open BU or delivery-to records.
            if (lineTypeNr != 18){
               sbuff += getInvoiceLineRecord(il, envelopeNr, invoiceSeqNr, invoicePartSeqNr,
                     businessUnitSeqNr, delToCustSeqNr, invoiceLineSeqNr++, deliveryScheme);
            }
         }
         return sbuff;
      }
      // Null or empty line lists give an empty string, and no counters or sequence numbers change.
      return "";
   }

   //Plant header record (PH)
   private String getInvoicePlantHeaderRecord(InvoiceHeader ih){
      // plantSeqNr grows by one per plant header and is written into every later FP record, so the
      // header must come before that plant's invoices.
      plantSeqNr++;
      numberOfRecordsPerPlant += 1L;
      String sbuff = "PH|";
      sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
      sbuff += formatDate(currentDate) + "|";
      // Unicode escapes keep the ø/Ø city names independent of the source file encoding.
      String latinOWithStroke = "\u00f8";
      String latinOWithStrokeUpper = "\u00d8";
      String plantName = "ALPHA SUPPLY A/S";
      String street = "Example Road 1";
      String zip = "DK - 1000";
      String city = "";
      city = "S" + latinOWithStroke + "ndby";
      String banckAccount = "Bank: 0000 0000000000";
      String cvr = "00000000";
      String email = "invoice@supply.example";
      String url = "www.supply.example";
      // BU code 115 and codes 675/685 replace the default plant address block; any other code
      // keeps the defaults. Codes are compared as exact strings.
      if (ih.getInvoiceBusinessUnit().getCode().equals("115")){
         plantName = "BETA SUPPLY A/S";
         street = "Example Road 2";
         zip = "DK - 2000";
         city = latinOWithStrokeUpper + "stby";
         banckAccount = "Giro:  0000 00000000";
         cvr = "00000000";
      }
      if (ih.getInvoiceBusinessUnit().getCode().equals("675") || ih.getInvoiceBusinessUnit().getCode().equals("685")){
         plantName = "GAMMA SUPPLY A/S";
         street = "Example Road 3";
         zip = "DK - 3000";
         city = "Nordby";
         banckAccount = "Giro: 0000 0000000";
         cvr = "00000000";
      }
      sbuff += formatString(plantName, 60) + "|";
      sbuff += formatString(street, 30) + "|";
      sbuff += formatString(zip, 15) + "|";
      sbuff += formatString(city, 30) + "|";
      sbuff += formatString(banckAccount, 30) + "|";
      sbuff += formatString(cvr, 30) + "|";
      sbuff += formatString(email, 40) + "|";
      sbuff += formatString(url, 30) + "|";
      // The remark is the last PH field, up to 300 characters, with no trailing separator.
      sbuff += formatString(getInvoiceRemark(ih), 300);
      return sbuff + "\r\n";
   }

   //File trailer record (FT)
   private String getFileTrailerRecord(){
      // The trailer counts itself in the plant record total before writing it, so the count covers
      // PH through FT.
      numberOfRecordsPerPlant += 1L;
      String sbuff = "FT|";
      sbuff += formatNumber(numberOfInvoicesPerPlant, 4, false, true) + "|";
      sbuff += formatNumber(numberOfRecordsPerPlant, 4, false, true);
      return sbuff + "\r\n";
   }

    /**
    * Creates invoice header record for Stralfors
    * 	Output (fields separated by "|")
    * 		CHAR(2) Prefix (Record Identifier) IH
    * 		CHAR(2) Plant Sequence Number
    * 		CHAR(4) Envelope Sequence Number
    *		CHAR(4) Record Sequence Number Per Envelope
    *		CHAR(1) Delivery distance (= "P" for delivery by post, otherwise "A")
    *		CHAR(3) Invoice Type
    *		CHAR(1) Invoice Layout ("0", or "1" / "2" for a parent invoice)
    *		CHAR(1) Split policy ("D" = direct, "A" or "S")
    *		CHAR(40) Customer name 1
    *		CHAR(40) Customer name 2
    *		CHAR(40) Contact person
    *		CHAR(30) Street address
    *		CHAR(3) Country code
    *		CHAR(15) Zip code
    *		CHAR(30) City
    *		CHAR(8) Invoice period start date
    *		CHAR(8) Invoice period end date
    *		CHAR(40) Terms of payment description
    *		CHAR(12) Pay-by (or debtor) number
    *		CHAR(40) Pay-by (or debtor) name
    *		CHAR(8)  Payment terms due date
    *		CHAR(12) Debtor number
    *		CHAR(16) Invoice number
    *		CHAR(8) Invoice date
    *		CHAR(3) Currency code
    *		CHAR(12) Total invoice amount excluding VAT (in appropriate currency)
    *		CHAR(12) Total amount payable (in appropriate currency)
    *		CHAR(1) Accept Giro indicator (payment form print flag, "Y" or "N")
    *		CHAR(10) Accept Giro bank account
    *		CHAR(30) Accept Giro code line
    *		CHAR(4)	Year for Time Frame
    *		CHAR(2)	Week 1 for Time Frame
    *		CHAR(2)	Week 2 for Time Frame
    *		CHAR(2)	Week 3 for Time Frame
    *		CHAR(2)	Week 4 for Time Frame
    *		CHAR(2)	Week 5 for Time Frame
    *		CHAR(2)	Week 6 for Time Frame
    *		CHAR(30) Creditor's account number (bank account no.)
    *		CHAR(8) Creditor's number
    *		CHAR(300) Billing comment text
    *		CHAR(13) Debtor GLN (ILN)
    *		CHAR(1) EDI output method
    *		CHAR(430) EDI contact person
    *		CHAR(30) EDI requisition number/Project order
    *		CHAR(30) EDI accounting string
    *		CHAR(1) EDI invoice copies
    * 		CHAR(40) Debtor extra name 2
    *		CHAR(30) Debtor mail address street 2
    *		<CR><LF>
    **/
    private String getInvoiceHeaderRecord(InvoiceHeader ih,BankInstitution laundryBank, int envelopeNr, long invoiceSeqNr) {
        // The header starts a new invoice, so the per-invoice record counter restarts at 1 and the
        // garment charge is cleared. Footer and BU records must follow this call for their counts
        // to be right.
        numberOfRecordsPerInvoice = 1;
        totalGarmentCharge = 0;
        
        // The plant and pay-by totals count both records and invoices. Only the header adds to the
        // invoice counters.
        numberOfRecordsPerPlant++;
        numberOfInvoicesPerPlant++;	
        numberOfRecordsPerPayBy++;               
        numberOfInvoicesPerPayBy++;            
        
        // Record Identifier
        String sbuff = "IH|";

        // Plant Sequence Number
        sbuff += formatNumber(plantSeqNr, 2, false, true) +    "|";

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";

        // Delivery distance
        String hlp = "A";
        // The debtor's print setting applies by default. A pay-by customer of type 1 overrides it.
        int printInvoice = ih.getDebtor().getCustomerBillingInfo().getPrintInvoice();
        if(ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1){
            printInvoice = ih.getPayByCustomer().getCustomerBillingInfo().getPrintInvoice();
        }
        // "P" is written only for print setting 2 when neither a print date nor an external print
        // date has been recorded. An invoice that was printed before is never sent by post again.
        if(ih.getExternalPrintDate() == null && printInvoice == 2 && ih.getPrintDate() == null){
            hlp = "P";
        }else{
            hlp = "A";
        }        
        sbuff += hlp +  "|";

        boolean hasChildInvoiceInAdvance = isChildInvoiceInAdvance(ih);
        // Invoice Type
        String invoiceType = getInvoiceTypeStr(ih, hasChildInvoiceInAdvance);
        hlp = formatString(invoiceType,3);
        sbuff +=hlp + "|";

        // Invoice Layout
        hlp = "0";
        // A parent invoice is one whose parent ID equals its own ID. Only parents get layout "1"
        // or "2", and non-parents always get "0".
        if(ih.getParentInvoiceHeaderID()== ih.getID()){ //invoice is "Parent" invoice
            if(ih.getFormLayoutCode() != null && ih.getFormLayoutCode().equalsIgnoreCase("2")){
                hlp = "2";
            }else{
                hlp = "1";
            }
        }
        sbuff +=hlp + "|";

        // Invoice split policy
        hlp ="";
        // Direct takes priority. An advance invoice, or a parent with a child invoice in advance,
        // gets "S".
        if(isDirectInvoice(ih)){
        	hlp = "D";
        }else if(!isInvoiceInAdvance(ih) && !hasChildInvoiceInAdvance) {
        	hlp = "A";
        }else{
        	hlp = "S";
        }       
        sbuff +=hlp + "|";
        
        // Customer name
        sbuff += formatString(ih.getDebtor().getName(),40) + "|";

        // Customer name 2
        sbuff += formatString(ih.getDebtor().getExtraname1(),40) + "|";

        // Contact Person
        sbuff += formatString(ih.getContactPerson().getName(),40) + "|";

        // Street address
        sbuff += formatString(ih.getAddress().getStreet(), 30) + "|";

        // Country
        sbuff += formatString(ih.getDebtor().getCountry().getCode(),3) + "|";

        // Zip Code
        sbuff += formatString(ih.getAddress().getZipCode(),15) +   "|";

        // City
        sbuff += formatString(ih.getAddress().getCity(),30) +         "|";

        // Invoice period start date
        hlp = "";
        // Direct invoices use the invoice date as the period start. Otherwise the next period
        // takes precedence over the invoice's own start date.
        if(isDirectInvoice(ih)){
        	hlp = formatString(formatDate(ih.getInvoiceDate()),8);
        }else if(ih.getNextPeriodStartDate() != null){
        	hlp = formatString(formatDate(ih.getNextPeriodStartDate()),8);
        }else{
        	hlp = formatString(formatDate(ih.getStartDate()),8);
        }    
        sbuff += hlp + "|";

        // Invoice period end date
        if (ih.getNextPeriodEndDate() != null) {
        	hlp = formatString(formatDate(ih.getNextPeriodEndDate()),8);
        }else{
        	hlp = formatString(formatDate(ih.getEndDate()),8);
        }	
        sbuff += hlp +    "|";

        // Payment terms description
        hlp = "";
        hlp = formatString(removeCrLF(ih.getPaymentTermsDescription()),40);
        sbuff += hlp + "|";

        // Pay-by (or debtor) number
        hlp = "";
        // The pay-by customer, when present, replaces the debtor in this field and the next. The
        // separate debtor number field still carries the debtor.
        if(ih. getPayByCustomer() != null){
        	hlp = formatNumber(ih.getPayByCustomer().getNumber(),12, false, true);
        }else{
        	hlp =formatNumber(ih.getDebtor().getNumber(),12, false, true);
        }
        sbuff += formatString(hlp,12) + "|";

        // Pay-by (or debtor) name
        hlp = "";
        if(ih. getPayByCustomer() != null){
        	hlp = ih.getPayByCustomer().getName();
        }else{
        	hlp = ih.getDebtor().getName();
        }
        sbuff += formatString(hlp,40) +	 "|";

        // Payment terms due date
        hlp=  formatString(formatDate(ih.getPaymentTermsDueDate()),8);
        sbuff +=hlp +  "|";            

        // Debtor number
        hlp= formatNumber(ih.getDebtor().getNumber(),12, false, true);
        sbuff += formatString(hlp,12) + "|";               

        // Invoice number
        hlp = getFormattedInvoiceNumber(ih, invoiceType);
        sbuff += formatString(hlp,16) + "|";

        // Invoice date
        sbuff += formatString(formatDate(ih.getInvoiceDate()),8) + "|";

        // Currency code
        sbuff += formatString(ih.getCurrency().getCode(),3) +  "|";

        // Total invoice amount excluding VAT (in appropriate currency)
        sbuff += formatAmount(ih.getTotalAmountExclVAT(),12, false) + "|";

        // Total amount payable (in appropriate currency)
        sbuff += formatAmount(ih.getPayThisAmount(),12, false) + "|";          

        //Accept Giro indicator (payment form print flag, "Y" or "N")
        hlp = "N";
        boolean b = false;
        // Accept Giro is not printed when the pay-by customer's billing info has type 1 or 2.
        b = ih. getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && 
            (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1 || 
         ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==2);
        boolean hasAppendix = false;
        // Because && binds tighter than ||, the appendix is checked when the pay-by customer has
        // type 3 or when there is no pay-by customer. A pay-by customer without billing info skips
        // the check.
        if(ih. getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && 
            ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==3 || 
            ih. getPayByCustomer() == null){
        	// check appendix
        	hasAppendix = existsAcceptGiroAppendixDefined(ih.getDebtor().getID());
        }
        
        // The flag is "Y" only for payment terms type 5 or a defined appendix, a positive amount
        // payable, and no pay-by customer of type 1 or 2. A zero or credit amount always gives
        // "N".
        if((ih.getPaymentTermsType() == 5 || hasAppendix) && ih.getPayThisAmount() > 0 && !b){
        	hlp = "Y";			
        }
        sbuff +=formatString(hlp,1) +  "|";                                      

        //Accept Giro bank account
        hlp = "";
        if (ih.getPaymentTermsType() == 5) hlp = ih.getBankAccount();            
        sbuff += formatString(hlp,10) +  "|";

        //Acceptgiro code line 
        hlp = "";
        // The code line is filled only when acceptGiroFormat is 4. Otherwise the field stays empty
        // even when the indicator is "Y".
        if ((ih.getPaymentTermsType() == 5 || hasAppendix) && acceptGiroFormat==4) hlp = ih.getAcceptGiroCodeLine();            
        sbuff += formatString(hlp,30) + "|";               

        // Year for Time Frame
        hlp = "";
        // Zero means the time frame is unset, and it is written as an empty field instead of
        // "0000".
        if(year1 > 0) hlp = formatNumber(year1,4,false, false);
        sbuff += hlp +		"|";                                               

        // Advance, child-in-advance and manual invoices get six empty week fields. The fixed field
        // count stays the same for every layout, so later fields keep their positions.
        if(isInvoiceInAdvance(ih) || hasChildInvoiceInAdvance || this.isManualInvoice(ih)){
            sbuff += "|";                                                                       
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                   
        }else{
            // Week1 for Time Frame
            hlp = "";
            if(week1 > 0) hlp = formatNumber(week1,2,false, false);
            sbuff += hlp +		"|";                                               

            // Week2 for Time Frame
            hlp = "";
            if(week2 > 0) hlp = formatNumber(week2,2,false, false);
            sbuff += hlp +		"|";                                               

            // Week3 for Time Frame
            hlp = "";
            if(week3 > 0) hlp = formatNumber(week3,2,false, false);
            sbuff += hlp +		"|"; 

            // Week4 for Time Frame
            hlp = "";
            if(week4 > 0) hlp = formatNumber(week4,2,false, false);
            sbuff += hlp +		"|"; 

            // Week5 for Time Frame
            hlp = "";
            if(week5 > 0) hlp = formatNumber(week5,2,false, false);
            sbuff += hlp +		"|";   

            // Week6 for Time Frame
            hlp = "";
            if(week6 > 0) hlp = formatNumber(week6,2,false, false);
            sbuff += hlp +		"|";   
        }	                                                                            

        // Creditor's account number 
        hlp = "";
        if(ih.getLaundryBankInstitution() != null) hlp = ih.getLaundryBankInstitution().getLaundryBankAccount();
        sbuff += formatString(hlp,30) +	 "|";                                               

        // Creditor's number
        hlp = "";
        if(laundryBank != null) hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        sbuff += formatString(hlp,8) +   "|";                                              

        hlp = "";
        // The comment is only looked up when the debtor differs from the customer. A lookup
        // failure is logged and leaves the field empty, so the record is still produced.
        try{
            if(ih.getDebtor() != null && ih.getCustomer() != null && ih.getDebtor().getNumber() != ih.getCustomer().getNumber()) {            
            	hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getDebtor().getID());
            }
        }catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Billing comment text
        sbuff += formatString(removeCrLF(hlp),300) +	 "|";

        // Debtor GLN (ILN)
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getIlnNumber(),13,false, false);
        sbuff += hlp +   "|";	

        // EDI output method
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getEdiMethod(),1, false, false);
        sbuff += hlp +   "|";	

        // EDI contact person
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null && ih.getDebtor().getCustomerEDIInfo().getContactPerson() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getContactPerson().getName(),430);
        sbuff += hlp +   "|";

        // EDI requisition number/Project order
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getRequisitionNumber(),30);
        sbuff += hlp +   "|";

        // EDI accounting string
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getAccountingString(),30);
        sbuff += hlp +   "|";	  

        // EDI Invoice copies
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getInvoiceCopies(),1, false, false);
        sbuff += hlp +   "|";	  
        
        // Debtor extra name 2
        hlp = "";
		if(ih.getDebtor() != null) hlp = formatString(ih.getDebtor().getExtraname2(),40);
		sbuff += hlp +   "|";
		
		// Debtor mail address street 2
		hlp = "";
		// Unlike the neighbouring fields, this one dereferences the debtor without a null check.
		if(ih.getDebtor().getMailAddress() != null) hlp = formatString(ih.getDebtor().getMailAddress().getStreet2(),30);
		// This is the last field, so no separator follows it.
		sbuff += hlp;

        // Every record ends with CR LF, as the format requires.
        sbuff += "\r\n";   

        return sbuff;
    }
    
    /**
     * Returns false when the lookup throws, after logging. An error therefore suppresses the
     * Accept Giro flag and does not abort the export.
     */
    private boolean existsAcceptGiroAppendixDefined(long debtorId){
    	boolean b = false;    	
		try {
			b = pdInvoiceHeader.isInvoiceAppendixDefinedForCustomer(debtorId, 18);
		} catch (Exception e) {			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}   	
    	return b;    	
    }
    
    /**
     * Writes the invoice trailer. It must come after the header and any BU records, because its
     * per-invoice sequence is the count of records so far. For example, a header plus two BU
     * records gives 4 here.
     */
    private String getInvoiceFooterRecord(InvoiceHeader ih,int envelopeNr, long invoiceSeqNr) {    
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;  
        numberOfRecordsPerPayBy++;               
        
        // Record Identifier
        String sbuff = "IT|";

        // Plant Sequence Number
        sbuff += formatNumber(this.plantSeqNr,2, false, true) +"|";   

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr,4, false, true) + "|";

        // Record Sequence Number Per Invoice
        sbuff += formatNumber(numberOfRecordsPerInvoice,4, false, true) +  "|";
        
        // The garment charge field is omitted entirely when zero, not written as an empty field.
        // The record then ends straight after the sequence number.
        if(this.totalGarmentCharge != 0){
        	//Total Garment Charge 
        	sbuff +=formatAmount(this.totalGarmentCharge, 12, false);
        }

        sbuff += "\r\n";   

        return(sbuff);
    }
    
    /**
     * Writes a processing business-unit record and counts it towards the invoice, plant and pay-by
     * totals.
     */
    private String getProcessingBURecord(InvoiceHeader ih ,int envelopeNr, long invoiceSeqNr, int businessUnitSeqNr, int invoicePart) {    
    	numberOfRecordsPerInvoice++;  
        numberOfRecordsPerPlant++;  
        numberOfRecordsPerPayBy++;               
        
        // Record Identifier
        String sbuff = "BU|";

        // Plant Sequence Number
        sbuff += formatNumber(this.plantSeqNr,2, false, true) +"|";   

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr,4, false, true) + "|";

        // Invoice Part
        sbuff += formatNumber(invoicePart, 3, false, true) +  "|";

        // Business unit sequence number
        sbuff += formatNumber(businessUnitSeqNr,2, true, true) + "|";
        
        // With no customer or no default BU, four separators keep the same five-field layout with
        // all fields empty.
        if(ih.getCustomer() != null){
        	if(ih.getCustomer().getDefaultBU() != null){
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getDescription(),30) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getPhoneNo(),15) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getFaxNo(),15) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getName(),30) +"|";
        		// The division description is chosen in the debtor's language.
        		sbuff += formatString(getDescription(ih.getCustomer().getDefaultBU().getDivision(), ih.getDebtor().getLanguage()),30);
        	}else{
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "";	
        	}
        }else{
        	sbuff += "|";
    		sbuff += "|";
    		sbuff += "|";
    		sbuff += "|";
    		sbuff += "";	
        }

        sbuff += "\r\n";   

        return(sbuff);
       
    }

    /**
     * Builds one pipe-delimited "CU" record ending in CRLF. Each call counts one record toward the
     * invoice, plant and pay-by totals, so these counters must stay in step with the records
     * actually written.
     */
    private String getDelToCustomerRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, 
                                          int businessUnitSeqNr, int delToCustSeqNr){     
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        String sbuff = "CU|";
        sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
        sbuff += formatNumber(invoicePart, 3, false, true) + "|";

        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) +"|";
        sbuff += formatNumber(delToCustSeqNr, 2, true, true)+"|";        

        // Without a customer, the number and name fields are kept as empty fields so the column
        // count of the record stays fixed.
        if(ih.getCustomer() != null){
            sbuff += formatNumber(ih.getCustomer().getNumber(), 12, false, true)+"|";
            sbuff += formatString(ih.getCustomer().getName(), 40) + "|";        
        } else {
            sbuff += "|";
            sbuff += "|";        
        }
        
        // The delivery address is dereferenced without a null check, so every invoice header
        // reaching here must have one.
        sbuff += formatString(ih.getDeliveryAddress().getCity(), 30)+"|";
        // Line breaks are stripped from the comments because a CRLF inside a field would split the
        // record.
        sbuff += formatString(removeCrLF(ih.getInvoiceComments()), 300)+"|";
        sbuff += formatString(ih.getSplitUpCode(), 12)+"|";
        sbuff += formatString(ih.getSplitUpDesc(), 30)+"|";
        
        sbuff += formatAmount(ih.getTotalAmountExclVAT(), 12, false) + "|";        
        
        sbuff += formatString(ih.getDeliveryAddress().getStreet(),30) + "|";
        sbuff += formatString(ih.getDeliveryAddress().getStreet2(),30) + "|";
        sbuff += formatString(ih.getDeliveryAddress().getZipCode(),15);
        sbuff += "\r\n";
    return sbuff;}
    
    
    private String exportTaxInvoiceLines(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr){
        ArrayList lines = null;
        try {
            lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), ih.getParentInvoiceHeaderID(), false, 18, ih.getDebtor().getLanguage(), false);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrTaxLines") + " " + ih.getInvoiceNumber());              
        }
        // When no tax lines exist or the lookup failed, one zero-percent, zero-amount line is
        // still written so every invoice carries at least one tax record.
        if (lines == null || lines.size() == 0) {
            InvoiceLineVarious dummyTaxLine = new InvoiceLineVarious();
            dummyTaxLine.setPercentage(0);
            dummyTaxLine.setAmount(0);
            return getTaxInvoiceLineRecord(dummyTaxLine, envelopeNr, invoiceSeqNr);
        } else {
            Iterator it = lines.iterator();
            InvoiceLine il = null;                
            StringBuilder sbuffSB = new StringBuilder();
            while(it.hasNext()){
                il = (InvoiceLine) it.next();
                // Each line is linked back to its header before formatting, as the record builder
                // may read invoice data through the line.
                il.setInvoiceHeader(ih);
                sbuffSB.append(getTaxInvoiceLineRecord(il, envelopeNr, invoiceSeqNr));
            }
            return sbuffSB.toString();
        }
    }     
    
    
    private String exportInvoiceApendixes(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr){
        String sbuff = "";
        ArrayList appendixes = null;
        try {
            appendixes = pdCustomerInvoiceAppendix.getAllAppendixesForStralforsExport(ih.getCustomer().getID());
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrCustomerAppendixes") + " " + ih.getCustomer().getNumber());              
        }
        // An empty or failed appendix lookup yields an empty string; the failure is only logged,
        // so the export continues without appendixes.
        if(appendixes == null || appendixes.size() == 0 ) return "";
        else {
            CustomerInvoiceAppendix cia = null;
            // Appendix parts are numbered from 900 and advance only when an appendix produced
            // output, so skipped or empty appendixes leave no gap in the numbering.
            int appendixPart = 900;           
            boolean compressed = false;
            String hlp = "";
            Iterator it = appendixes.iterator();
            while(it.hasNext()){
                cia = (CustomerInvoiceAppendix) it.next();
                hlp = "";
                switch(cia.getInvoiceAppendixType()){
                    case 1:
                    case 2:
                        compressed = (cia.getInvoiceAppendixType() == 2);
                        // The same appendixPart value is passed both as invoicePart and as
                        // appendixPart, so detail records of this appendix carry its own part
                        // number rather than the invoice's.
                        hlp = exportAppendixCostReport(ih, envelopeNr, invoiceSeqNr, appendixPart, businessUnitSeqNr, delToCustSeqNr, appendixPart, compressed);
                        // The appendix header record is written only when the report has content,
                        // so no header appears without body records.
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            appendixPart++;
                        }
                        break;
                    case 4:
                        hlp = this.exportAppendixGarmentCharges(ih, envelopeNr, invoiceSeqNr, appendixPart);
                        
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            // Garment-charge appendixes alone are closed with an extra trial
                            // record after their body.
                            sbuff += getInvoiceAppendixTrialRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            appendixPart++;
                        }                        
                        break;
                    case 12:
                    case 23:
                        compressed = (cia.getInvoiceAppendixType() == 23);
                        hlp = this.exportAppendixDelNoteWithPrices(ih, envelopeNr, invoiceSeqNr, appendixPart, appendixPart, compressed, cia.getInvoiceAppendixType());
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            appendixPart++;
                        }
                        break;
                    
                }
            }///while
        }
    return sbuff;}
    /**
     * Returns an empty string if the cost-report lines fail to load or are empty, so the caller
     * writes no appendix header for it.
     */
    private String exportAppendixCostReport(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, boolean compressed){
        String sbuff = "";
        ArrayList data = null;
        try {
            data = pdInvoiceLine.getAllInvoiceLinesForStralforsExportCostReport(ih.getID(), -1L, ih.getDebtor().getLanguage());
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                     res.getString("msgErrCostCentreAppendix") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            data = null;
        }
        if(data == null || data.size() == 0) return "";
        else {
            sbuff += this.getCostReport(data, ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, appendixPart, compressed);
        }
    return sbuff;}
    /**
     * Builds up to six sub-reports in the fixed order residual value, residual fee, sales, prep
     * charges, repairs, emblems. A failed lookup is logged and its list set to null, which
     * exportGarmCharges turns into no output, so one failing source does not stop the others.
     */
    private String exportAppendixGarmentCharges(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart){ 
        String sbuff = "";
        ArrayList ochResValue = new ArrayList();
        ArrayList ochResFee = new ArrayList();
        ArrayList ochSales = new ArrayList();
        ArrayList ochPrepCharge = new ArrayList();
        ArrayList ochRepair = new ArrayList();
        ArrayList ochEmblems = new ArrayList();
        
        MyComparator myComparator = new MyComparator();
        
        try {
            ochResValue = pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(), -1L, ih.getDebtor().getLanguage(), 1);
             // Sorting before grouping keeps equal keys adjacent, which the grouping helpers and
             // the BU and customer break logic in exportGarmCharges rely on.
             if(ochResValue != null) Collections.sort(ochResValue, myComparator);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrResValue") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochResValue = null;
        }
        
        try {
            ochResFee = pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(), -1L, ih.getDebtor().getLanguage(), 2);
            if(ochResFee != null) Collections.sort(ochResFee, myComparator);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrResValue") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochResFee = null;
        }
        try {ochSales = pdGarmentSalesHistory.getLinesStralforsExport_Sales(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochSales != null){
                Collections.sort(ochSales, myComparator);
                ochSales = this.groupSalesLines(ochSales);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrSales") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochSales = null;
        }
        try {
            ochPrepCharge = pdIssueHistory.getLinesStralforsExport_IssueHistory(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochPrepCharge != null){
                Collections.sort(ochPrepCharge, myComparator);
                ochPrepCharge = this.groupPrepChargeLines(ochPrepCharge);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrPrepCharge") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochPrepCharge = null;
        }
        try {
            ochRepair = pdRepairHistory.getLinesStralforsExport_Repairs(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochRepair != null){
                Collections.sort(ochRepair, myComparator);
                ochRepair = this.groupRepairLines(ochRepair);
            }            
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrRepairs") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochRepair = null;
        }
        try {
            ochEmblems = pdEmblemHistory.getLinesStralforsExport_EmblemHistory(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochEmblems != null){
                Collections.sort(ochEmblems, myComparator);
                ochEmblems = this.groupEmblemLines(ochEmblems);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrEmblem") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochEmblems = null;
        }
        // report types: 1 residual value, 2 residual fee, 3 sales, 4 prep charges, 5 repairs, 6 emblems
        String result = "";
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochResValue, 1);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochResFee, 2);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochSales, 3);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochPrepCharge, 4);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochRepair, 5);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochEmblems, 6);
        if(!result.isEmpty()) sbuff += result;
    return sbuff;}
    /**
     * Writes one sub-report: a BU record per business-unit change, and for each customer block a
     * customer record, a garment-charge header and detail lines, followed by a trailer with the
     * block subtotal. It returns an empty string for null or empty data.
     */
    private String exportGarmCharges(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, ArrayList data, int reportType){
        if(data == null || data.size() == 0) return "";
        String sbuff = "";
        Iterator it = data.iterator();
        // Grouping keys start at -1 so the first row always counts as a change; year, week,
        // department and wearer keys are declared but never updated in this method.
        long prevWearerNr = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevDepartmentNr = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevDelToCustID = -1L;  //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevBUID = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        int prevYear = -1; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        int prevWeek = -1; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        Object obj = null;// wiersz z listy do wyœwietlenia      
        
        int garmChargeSeqNr = 0;
        int garmChargeTrailerSeqNr = 0;

        boolean custChanged = false;
        boolean yearWeekDepWearerChanged = false;
        boolean buChanged = false;
        boolean changeReportType = false;
        
        long delToCustID = -1L;
        long buID = -1L;
        
        int delToCustSeqNr = 0;
        int businessUnitSeqNr = 0;
       
        double totalSubReport = 0;
        
        while(it.hasNext()){
            obj = it.next();
            // Rows must arrive sorted so equal BU and customer IDs are adjacent; otherwise the
            // same customer would produce several header and trailer blocks.
            buID = ((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader().getCustomer().getDefaultBU().getID(); 
            buChanged = (prevBUID != buID);
            if(buChanged){
                prevBUID = buID;             
                businessUnitSeqNr++;
                // Customer numbering is per business unit: it resets here and is incremented just
                // below, so the first customer under each BU gets 1.
                delToCustSeqNr = 0;
                sbuff += getProcessingBURecord(((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
            }
            delToCustID = ((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader().getCustomer().getID();
            // A business-unit change forces a new customer block even when the customer ID
            // repeats, so every BU starts with its own customer header and delToCustSeqNr restarts
            // at 1.
            custChanged = (buChanged || prevDelToCustID != delToCustID);
            if(custChanged){
                prevDelToCustID = delToCustID;             
                delToCustSeqNr++;
                sbuff += getDelToCustomerRecord(((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr); 

                // A trailer closes the previous delivery customer's subtotal, so it is written
                // only after a customer block already exists; changeReportType is false for the
                // first customer of the list.
                if(changeReportType) {
                    garmChargeTrailerSeqNr++;
                    sbuff += getGarmentChargeTrailerRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport);                     
                }
                garmChargeSeqNr++;
                sbuff += getGarmentChargeRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, reportType, obj);
                // The subtotal is reset after the previous trailer has consumed it and before this
                // row's amount is added.
                totalSubReport = 0;
                changeReportType = true;
            }
            
            
            // Each report type casts the row to its own view class, so a list must hold only rows
            // of the type matching reportType.
            switch(reportType){
                case 1:
                    totalSubReport += ((VOutOfCirculationHistory) obj).getResidualvalue();
                    sbuff += getResValueDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 1, obj);
                    break;
                case 2:
                    // The residual fee uses the same residual value field as type 1; only the
                    // detail type code passed on differs.
                    totalSubReport += ((VOutOfCirculationHistory) obj).getResidualvalue();
                    sbuff += getResValueDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 2, obj);
                    break;
                case 3:
                    totalSubReport += ((VGarmentSalesHistory) obj).getAmount();
                    sbuff += getSalesDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;
                case 4:
                    totalSubReport += ((VIssueHistory) obj).getPrepCharge();
                    sbuff += getPrepChargeDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;
                case 5:
                    totalSubReport += ((VRepairHistory) obj).getAmount();
                    sbuff += getRepairDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;                 
                case 6:
                    totalSubReport += ((VEmblemHistory) obj).getAmount();
                    sbuff += getEmblemDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;             
            }
   
        }//while 
        // The final trailer closes the last customer block; because the list is non-empty here, at
        // least one header was written. Example: rows for customers A, A, B give header A, two
        // details, trailer A (seq 1), header B, detail, trailer B (seq 2).
        garmChargeTrailerSeqNr++;
        sbuff += getGarmentChargeTrailerRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport);
    return sbuff;}

	/**
	 * Builds one "RV" or "RF" detail line from a VOutOfCirculationHistory; obj must be that type
	 * or the casts throw ClassCastException.
	 */
	private String getResValueDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		// Every detail record bumps all three counters together, so the invoice, PayBy and plant
		// counts stay consistent with the lines written.
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;

		// Calculate totals
		if (reportType == 1) {
			// reportType 1 means residual value; any other value is treated as a restocking fee,
			// yet both read getResidualvalue().
			sbuff = "RV|";
			totalResidualValue += ((VOutOfCirculationHistory)obj).getResidualvalue();
		} else {
			sbuff = "RF|";
			totalRestockingFee += ((VOutOfCirculationHistory)obj).getResidualvalue();
		}

		// The first seven key fields are laid out identically in every record type so lines of all
		// kinds can be grouped by plant, envelope, invoice and part.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";

		// EnvelopeNr. 9999
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

		// InvoiceSeqNr
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";

		// InvoicePart
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";

		// businessUnit
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";

		// Unlike the leading sequence numbers, the business unit, delivery and charge numbers pass
		// true as the third formatNumber flag.
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Write wearernumber
		sbuff += formatNumber(((VOutOfCirculationHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Text fields are fixed to a width per field, here 40 for the wearer name, matching the
		// same field in the other record types.
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getWearerName() , 40) + "|";

		sbuff += formatString( ((VOutOfCirculationHistory)obj).getProductcode() , 12) + "|";

		sbuff += formatString( ((VOutOfCirculationHistory)obj).getProductdesc(), 30) + "|";
		//reason
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getReasoncode(), 6) + "|";
		// Reason code and description sit together after the product fields, 6 and 30 wide.
		sbuff += formatString( ((VOutOfCirculationHistory)obj).getReasondesc(), 30) + "|";

		//IncircDate
		sbuff += formatString(formatDate(((VOutOfCirculationHistory)obj).getIncircdate()), 8) + "|";

		//OutOfCircDate
		sbuff += formatString(formatDate(((VOutOfCirculationHistory)obj).getOutofcircdate()), 8) + "|";

		/*Residual value*/
		sbuff += formatAmount(((VOutOfCirculationHistory)obj).getResidualvalue(), 12, false) + "|";

		//tobechargedpercentage
		sbuff += formatAmount(((VOutOfCirculationHistory)obj).getTobechargedpercentage(), 6, false) + "|";

		// Each record ends with CRLF regardless of platform, so the file has the same line endings
		// wherever it is produced.
		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "RP" repair line from a VRepairHistory; only the amount goes into totalRepairs,
	 * not price times minutes.
	 */
	private String getRepairDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalRepairs += ((VRepairHistory)obj).getAmount();

		// RepairHistory
		sbuff = "RP|";

		// PlantSeqNr
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";

		// EnvelopeNr. 9999
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

		// InvoiceSeqNr
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";

		// InvoicePart
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";

		// businessUnit
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		
		// delToCustSeqNr
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
				
		// garmChargeSeqNr
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		
		// Write wearernumber
		sbuff += formatNumber(((VRepairHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Same 40-wide wearer name as the other record types.
		sbuff += formatString( ((VRepairHistory)obj).getWearerName() , 40) + "|";

		// RepairCode
		sbuff += formatString(((VRepairHistory)obj).getRepairCode(), 12) + "|";

		// RepairDesc
		sbuff += formatString(((VRepairHistory)obj).getRepairDesc(), 30) + "|";

		// Price per minute and unit price are both written at width 10.
		sbuff += formatAmount(((VRepairHistory)obj).getPricePerMinute(),10, false) + "|";

		sbuff += formatAmount(((VRepairHistory)obj).getUnitePrice(),10, false) +"|";

		// Minutes
		sbuff += formatAmount(((VRepairHistory)obj).getMinutes(),6, false) + "|";

		// Amount
		sbuff += formatAmount(((VRepairHistory)obj).getAmount(),12, false) + "|";

		// WearerCategoryCode
		sbuff += formatNumber(((VRepairHistory)obj).getCategory(), 1, true, true) + "|";

		// Quantity gets a width of only 1 here, while the sales, prep and emblem records use 6.
		sbuff += formatNumber(((VRepairHistory)obj).getQuantity(), 1, true, true) + "|";

		// CustomerOwned
		sbuff += formatString((((VRepairHistory)obj).isCustomerOwned() ? "Y" : "N"), 1) + "|";

		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "SA" sales line from a VGarmentSalesHistory and adds its amount to totalSales.
	 */
	private String getSalesDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalSales += ((VGarmentSalesHistory)obj).getAmount();

		// SalesHistory
		sbuff = "SA|";
		// The shared key fields repeat the layout used by the repair and residual records.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";		
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Write wearernumber
		sbuff += formatNumber(((VGarmentSalesHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// Wearername
		sbuff += formatString( ((VGarmentSalesHistory)obj).getWearerName() , 40) + "|";

		// ProductCode
		sbuff += formatString( ((VGarmentSalesHistory)obj).getProductCode() , 12) + "|";

		// ProductDesc
		sbuff += formatString( ((VGarmentSalesHistory)obj).getProductDesc(), 30) + "|";

		// Size
		sbuff += formatString( ((VGarmentSalesHistory)obj).getSizeCode(), 12) + "|";

		// Sales price is written as a separate field ahead of quantity and the extended amount.
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getSalesPrice() ,10, false) + "|";

		// Quantity
		sbuff += formatNumber(((VGarmentSalesHistory)obj).getQuantity(),6, false, true)+ "|";

		// Amount
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getAmount(),12, false) + "|";

		// The discount percentage follows the amount, 6 wide, in the same way the residual record
		// writes its charged percentage.
		sbuff += formatAmount(((VGarmentSalesHistory)obj).getDiscountPercentage(),6, false) + "|";


		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "PC" preparation charge line from a VIssueHistory and adds the full prep charge
	 * to totalPrepCharge.
	 */
	private String getPrepChargeDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalPrepCharge += ((VIssueHistory)obj).getPrepCharge();

		// PrepCharge
		sbuff = "PC|";
		// The shared key fields repeat the layout of the other record types.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";		
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// WearerNumber
		sbuff += formatNumber(((VIssueHistory)obj).getWearerNumber(), 12, true, true) + "|";

		// WearerName
		sbuff += formatString( ((VIssueHistory)obj).getWearerName() , 40) + "|";

		// ProductCode
		sbuff += formatString( ((VIssueHistory)obj).getProductCode() , 12) + "|";

		// ProductDesc
		sbuff += formatString( ((VIssueHistory)obj).getProductDesc(), 30) + "|";

		// SizeCode
		sbuff += formatString( ((VIssueHistory)obj).getSizeDefinitionCode(), 12) + "|";
		
		// SizeDesc
		sbuff += formatString( ((VIssueHistory)obj).getSizeDefinitionDesc(), 30) + "|";

		// Quantity
		sbuff += formatNumber(((VIssueHistory)obj).getQuantity(),6, false, true)+ "|";

		// Preparation Charge Price
		sbuff += formatAmount((((VIssueHistory)obj).getPrepCharge() != 0.0 ? ((VIssueHistory)obj).getPrepCharge() / ((VIssueHistory)obj).getQuantity() : 0.0) ,12, false) + "|";

		// Amount
		sbuff += formatAmount(((VIssueHistory)obj).getPrepCharge(),12, false) + "|";


		sbuff += "\r\n";

		return sbuff;
	}

	/**
	 * Builds one "EM" emblem line from a VEmblemHistory and adds its amount to totalEmblems.
	 */
	private String getEmblemDetailRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, Object obj){
		String sbuff = "";

		// increase counters
		numberOfRecordsPerInvoice +=1;
		numberOfRecordsPerPlant +=1;
		numberOfRecordsPerPayBy +=1;


		// Calculate totals
		totalEmblems += ((VEmblemHistory)obj).getAmount();

		// EmblemRecord
		sbuff = "EM|";
		// The shared key fields repeat the layout of the other record types.
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff +=  formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";	
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";

		// Wearer number is written 12 wide, as in every other record type.
		sbuff += formatNumber(((VEmblemHistory)obj).getWearerNumber(), 12, true, true) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getWearerName(), 40) + "|";

		// DistribPointNumber
		sbuff += formatNumber(((VEmblemHistory)obj).getDistribPointNumber(), 12, false, true) + "|";

		// The distribution point description sits directly after its number.
		sbuff += formatString( ((VEmblemHistory)obj).getDistribPointDesc(), 30) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getProductCode(), 12) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getProductDesc(), 30) + "|";

		// SizeCode
		sbuff += formatString( ((VEmblemHistory)obj).getSizeCode(), 12) + "|";

		// Quantity
		sbuff += formatNumber(((VEmblemHistory)obj).getQuantity(),6, false, true)+ "|";

		// Amount
		sbuff += formatAmount(((VEmblemHistory)obj).getAmount(),12, false) + "|";

		// EmblemTemplateLineDesc
		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateLineDesc(), 80) + "|";

		// Template code and description follow the 80-wide template line description.
		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateCode(), 6) + "|";

		sbuff += formatString(((VEmblemHistory)obj).getEmblemTemplateDesc(), 30) + "|";

		// EmblemSpecification
		sbuff += formatNumber(((VEmblemHistory)obj).getEmblemSpecification(), 1, false, true) + "|";

		sbuff += "\r\n";

		return sbuff;
	}

    /**
     * Builds the cost centre appendix as one string of records: a del-to customer record on each
     * customer change, a cost centre record on each cost centre change, a group record on each
     * line type change and, unless compressed, a detail record on each change of product details.
     * Group changes are found by comparing each entry with the one before, so data must arrive
     * sorted by customer, cost centre, line type and details, or the same group is printed more
     * than once.
     */
    private String getCostReport(ArrayList data, InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int appendixPart, boolean compressed) {
        String sbuff = "";
        String ilCode = null;
        String prevIlCode = null;
        // group change recognition
        long prevDelToCustID = -1L;
        long prevCostCentreID = -1L;
        long prevLineTypeNr = -1L;
        long prevProductID = -1L;
        long prevSizeID = -1L;
        long prevFinMethID = -1L;
        long prevWeighingCatID = -1L;
        long delToCustID = -1L;
        long costCentreID = -1L;
        long lineTypeNr = -1L;
        long productID = -1L;
        long sizeID = -1L;
        long finMethID = -1L;
        long weighingCatID = -1L;
        double price = 0.0d;
        // -999 as the start price makes the first entry always count as a detail change, even when
        // its price is 0.
        double prevPrice = -999.0d;
        boolean custChanged = false;
        boolean costCentreChanged = false;
        boolean lineTypeChanged = false;
        boolean detailChanged = false;

        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        CostCenterReport copyCri = null;
        InvoiceLine il = null;
        InvoiceLineProduct ilp = null;
        InvoiceLineVarious ilv = null;
        InvoiceHeader cih = null;
        int costCentreSeqNr = 1;
        int delToCustSeqNr = 0;

        // For every cost centre print a header line, shown as the 
        // appendix group with cost centre name and total amount. Next (only 
        // if not compressed report), every single invoice item is shown 
        while (it.hasNext()) {
            cri = it.next();
            il = cri.getInvoiceLine();
            ilp = null;
            ilv = null;
            if (il instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) il;
            }
            if (il instanceof InvoiceLineVarious) {
                ilv = (InvoiceLineVarious) il;
            }

            cih = il.getInvoiceHeader();

            delToCustID = cih.getCustomer().getID();
            costCentreID = cri.getCostCenter().getID();
            lineTypeNr = il.getInvoiceLineType().getType();
            productID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                productID = ilp.getProduct().getID();
            }
            sizeID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                sizeID = ilp.getSizeDefinition().getID();
            }
            finMethID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                finMethID = ilp.getFinishingMethod().getID();
            }
            weighingCatID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                weighingCatID = ilp.getWeighingCategory().getID();
            }
            price = il.getPrice();
            ilCode = il.getCode();


            // Price is compared with exact double equality; two prices that differ only by
            // rounding start separate detail groups.
            custChanged = (delToCustID != prevDelToCustID);
            costCentreChanged = (costCentreID != prevCostCentreID);
            lineTypeChanged = (lineTypeNr != prevLineTypeNr);
            detailChanged = (productID != prevProductID
                    || sizeID != prevSizeID
                    || finMethID != prevFinMethID
                    || price != prevPrice
                    || weighingCatID != prevWeighingCatID
                    || !ilCode.equals(prevIlCode));

            if (custChanged) {
                prevDelToCustID = delToCustID;
                delToCustSeqNr++;
                sbuff += getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                // A new customer restarts cost centre numbering, so the increment below gives the
                // first cost centre of each customer the number 1.
                costCentreSeqNr = 0;
                // A higher level change forces every lower level header, so each customer starts
                // with a fresh cost centre, line type and detail header.
                costCentreChanged = true;
            }

            // 5f) Cost Centre Record [2nd Sub-Header]* 
            if (costCentreChanged) {
                prevCostCentreID = costCentreID;
                costCentreSeqNr++;
                
                // The header record takes a copy so that setting the summed amount leaves the
                // entry in data unchanged, since data is summed again for later records.
                copyCri = (CostCenterReport) cri.makeCopy();

                // retrieve the cumulative amount per cost centre
                copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, false));

                sbuff += getCostCentreRecord(copyCri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr);
                copyCri = null;
                // The remembered line type is not reset on a cost centre change; this flag alone
                // forces the group header, because the same line type can repeat under the next
                // cost centre.
                lineTypeChanged = true;
            }

            // 5g) Cost Centre Group Record [3rd Sub-Header]*
            if (lineTypeChanged) {
                prevLineTypeNr = lineTypeNr;

                copyCri = (CostCenterReport) cri.makeCopy();

                // retrieve the cumulative amount per cost centre/line type
                copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, true));

                sbuff += getCostCentreGroupRecord(copyCri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr);
                // Forces a detail record for the first entry of each group, even when its details
                // match the last entry of the group before.
                detailChanged = true;
            }


            // 5h) Financial Detail Record (1-m) where only for non compressed reports
            if (!compressed) {
                // The remembered details are only updated when not compressed; in compressed mode
                // no detail record is written, so they are never read.
                if (detailChanged) {
                    prevProductID = productID;
                    prevSizeID = sizeID;
                    prevFinMethID = finMethID;
                    prevPrice = price;
                    prevWeighingCatID = weighingCatID;
                    prevIlCode = ilCode;

                    // Quantity is summed over all matching entries in the list, each rounded to 0
                    // decimals, so entries of the same details are folded into one detail line.
                    double sumQty = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr, productID, sizeID, finMethID, price, weighingCatID, ilCode, true);
                    double sumAmt = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr, productID, sizeID, finMethID, price, weighingCatID, ilCode, false);

                    // get quantity per week
                    double[] qty = new double[6];

                    // Each of the six week columns is filled only when its year and week are both
                    // positive; otherwise the column stays 0.
                    if (year1 > 0 && week1 > 0) {
                        // Matches on the details of the current entry, so the first entry of the
                        // group stands for the whole group.
                        qty[0] = getQtyPerWeek(data, cri, year1, week1);
                    }
                    if (year2 > 0 && week2 > 0) {
                        qty[1] = getQtyPerWeek(data, cri, year2, week2);
                    }
                    if (year3 > 0 && week3 > 0) {
                        qty[2] = getQtyPerWeek(data, cri, year3, week3);
                    }
                    if (year4 > 0 && week4 > 0) {
                        qty[3] = getQtyPerWeek(data, cri, year4, week4);
                    }
                    if (year5 > 0 && week5 > 0) {
                        qty[4] = getQtyPerWeek(data, cri, year5, week5);
                    }
                    if (year6 > 0 && week6 > 0) {
                        qty[5] = getQtyPerWeek(data, cri, year6, week6);
                    }

                    sbuff += getCostCentreDetailRecord(cri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr, sumQty, sumAmt, qty);
                }
            }
        } // end while loop                           

        return sbuff;
    }

    /**
     * Returns the cumulative quantity of the entries of the CostCenterReport
     * list that match the details of the given CCR and the given year/week.
     *
     * @param data = CostCenterReport list
     * @param ccr = current CostCenterReport data
     */
    private double getQtyPerWeek(ArrayList data, CostCenterReport ccr, int year, int week) {
        return getQtyOrAmtPerWeek(data, ccr, year, week, true);
    }

    /**
     * Returns the cumulative quantity|amount of the entries of the
     * CostCenterReport list that match the details of the given CCR and the
     * given year/week values.
     *
     * Criterion : Customer == CCR Customer AND Cost Centre == CCR Cost Centre
     * AND Invoice Line Type == CCR Invoice Line Type AND Product, Size,
     * Finishing Method, Weighing Category, Price and Code == CCR values AND
     * year = given year AND week = given week.
     *
     * @param data = CostCenterReport list
     * @param ccr = current CostCenterReport data
     */
    private double getQtyOrAmtPerWeek(ArrayList data, CostCenterReport ccr, int year, int week, boolean qtyNeeded) {

        // Non-positive year or week never matches and gives 0, the same as an empty list.
        if (data == null || data.size() == 0 || ccr == null || year <= 0 || week <= 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        double sumAmt = 0.0d;
        long pdID = -1L;
        long szID = -1L;
        long fmID = -1L;
        long wID = -1L;
        // -999 only marks an unread price; it is set for every entry before being compared.
        double prc = -999.0d;
        String ilCd = null;

        InvoiceLineProduct ilp = null;
        if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) {
            ilp = (InvoiceLineProduct) ccr.getInvoiceLine();
        }

        long productID = -1L;
        if (ilp != null && ilp.getProduct() != null) {
            productID = ilp.getProduct().getID();
        }
        long sizeID = -1L;
        if (ilp != null && ilp.getSizeDefinition() != null) {
            sizeID = ilp.getSizeDefinition().getID();
        }
        long finMethID = -1L;
        if (ilp != null && ilp.getFinishingMethod() != null) {
            finMethID = ilp.getFinishingMethod().getID();
        }
        long weighingCatID = -1L;
        if (ilp != null && ilp.getWeighingCategory() != null) {
            weighingCatID = ilp.getWeighingCategory().getID();
        }
        double price = ccr.getInvoiceLine().getPrice();
        String ilCode = ccr.getInvoiceLine().getCode();

        // search for the target to read quantity
        ilp = null;
        CostCenterReport c = null;
        while (it.hasNext()) {
            c = it.next();
            // Non-product lines keep -1 for every product detail, so they match only a reference
            // line that has none of them set.
            ilp = null;
            if (c.getInvoiceLine() instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) c.getInvoiceLine();
            }
            pdID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                pdID = ilp.getProduct().getID();
            }
            szID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                szID = ilp.getSizeDefinition().getID();
            }
            fmID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                fmID = ilp.getFinishingMethod().getID();
            }
            wID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                wID = ilp.getWeighingCategory().getID();
            }
            prc = c.getInvoiceLine().getPrice();
            ilCd = c.getInvoiceLine().getCode();

            if (c.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == ccr.getInvoiceLine().getInvoiceHeader().getCustomer().getID()
                    && c.getCostCenter().getID() == ccr.getCostCenter().getID()
                    && c.getInvoiceLine().getInvoiceLineType().getType() == ccr.getInvoiceLine().getInvoiceLineType().getType()
                    && productID == pdID && sizeID == szID && finMethID == fmID
                    && prc == price
                    && wID == weighingCatID
                    && ilCd.equals(ilCode)
                    && c.getYear() == year && c.getWeek() == week) {
                // Each entry is rounded before being added, quantity to whole units and amount to
                // 2 decimals, so the sum is the sum of the printed values; 1.4 + 1.4 gives 2, not
                // 3.
                sumAmt += (qtyNeeded ? ABSUtil.round(c.getQuantity(), 0) : ABSUtil.round(c.getAmount(), 2));
            }
        }

        return sumAmt;
    }

    /**
     * Returns the cumulative amount of the entries of the CostCenterReport
     * list for the given customer and cost centre.
     *
     * Criterion: Invoice Header-Customer == given customer AND Cost Centre ==
     * given cost centre AND, for centre groups only, Invoice Line Type ==
     * given line type.
     *
     * @param data = CostCenterReport list
     */
    private double getAmountPerCostCentre(ArrayList data, long delToCustID, long ccID, long invLineType, boolean isCentreGroup) {
        // Negative ids give 0, so the -1 defaults never add up a total.
        if (data == null || data.size() == 0 || delToCustID < 0 || ccID < 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        double sumAmt = 0.0d;

        // search for the target to read amount
        while (it.hasNext()) {
            cri = it.next();

            if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID
                    && cri.getCostCenter().getID() == ccID
                    && (!isCentreGroup || cri.getInvoiceLine().getInvoiceLineType().getType() == invLineType)) {
                // Rounded per entry to 2 decimals; 0.004 + 0.004 sums to 0, not 0.01.
                sumAmt += ABSUtil.round(cri.getAmount(), 2);
            }
        }

        return sumAmt;
    }

    /**
     * Returns the cumulative quantity|amount of the entries of the
     * CostCenterReport list that match the given details.
     *
     * Criterion mainly finds the product details for the given invoice line
     * type.
     *
     * @param data = CostCenterReport list
     */
    private double getQtyOrAmountPerCostCentreDetail(ArrayList data, long delToCustID, long ccID, long lineTypeNr, long productID, long sizeID, long finMethID, double price, long weighingCatID, String ilCode, boolean qtyNeeded) {
        // Unlike the week sum there is no check on the ids; -1 details match entries that also
        // lack them.
        if (data == null || data.size() == 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        double sumAmt = 0.0d;
        long pdID = -1L;
        long szID = -1L;
        long fmID = -1L;
        long wID = -1L;
        double prc = -999.0d;
        String ilCd = null;
        InvoiceLineProduct ilp = null;

        // search for the target to read quantity
        while (it.hasNext()) {
            cri = it.next();
            ilp = null;
            if (cri.getInvoiceLine() instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) cri.getInvoiceLine();
            }

            pdID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                pdID = ilp.getProduct().getID();
            }
            szID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                szID = ilp.getSizeDefinition().getID();
            }
            fmID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                fmID = ilp.getFinishingMethod().getID();
            }
            wID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                wID = ilp.getWeighingCategory().getID();
            }
            prc = cri.getInvoiceLine().getPrice();
            ilCd = cri.getInvoiceLine().getCode();

            if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID
                    && cri.getCostCenter().getID() == ccID
                    && cri.getInvoiceLine().getInvoiceLineType().getType() == lineTypeNr
                    && productID == pdID && sizeID == szID && finMethID == fmID
                    && prc == price
                    && wID == weighingCatID
                    && ilCd.equals(ilCode)) {
                sumAmt += (qtyNeeded ? ABSUtil.round(cri.getQuantity(), 0) : ABSUtil.round(cri.getAmount(), 2));
            }
        }

        return sumAmt;
    }

    /**
     * Builds the delivery note appendix: a business unit record, a del-to customer record and a
     * note group record on each change, and detail records unless compressed. A failed read is
     * logged and gives an empty appendix rather than failing the export.
     */
    private String exportAppendixDelNoteWithPrices(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int appendixPart, boolean compressed, int appendixType) {
        ArrayList lines = null;
        String connectedNotes = "";
        try {
            lines = pdPackingNoteLine.getAllLinesForStralforsDelNoteAppendix(ih.getID(), -1L, ih.getDebtor().getLanguage());

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrDeliveryNoteAppendix") + " " + "(" + res.getString("msgInvID") + " " + ih.getID() + ")");
            lines = null;
        }

        if (lines == null || lines.size() == 0) {
            return "";
        }

        String sbuff = "";
        PackingNoteLine pnl = null;
        InvoiceHeader cih = null;

        int businessUnitSeqNr = 0;
        int delToCustSeqNr = 0;
        int noteSeqNr = 0;
        double totalAmount = 0.0d;

        long prevBUID = -999L;
        long buID = -1L;
        // These start values are overwritten before the first check; the change flags are reset
        // for each line.
        boolean buChanged = true;
        long prevCustID = -999L;
        long custID = -1L;
        boolean custChanged = true;
        long prevNoteID = -999L;
        long noteID = -1L;
        boolean noteChanged = true;
        double subTotalPerDelToCust = -999.0d;
        boolean isConsignmentNote = false;

        Iterator<PackingNoteLine> it = lines.iterator();
        while (it.hasNext()) {
            pnl = it.next();
            cih = pnl.getInvoiceHeader();

            // the line's invoice header takes the debtor of the exported invoice
            cih.setDebtor(ih.getDebtor());

            buChanged = false;
            custChanged = false;
            noteChanged = false;

            buID = cih.getCustomer().getDefaultBU().getID();
            custID = cih.getCustomer().getID();
            // group by the consignment note if the packing note belongs to one
            if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {
                noteID = pnl.getPackingNote().getConsignmentNoteID();
                isConsignmentNote = true;
            } else {
                noteID = pnl.getPackingNote().getID();
                isConsignmentNote = false;
            }
            // A change of business unit forces new customer and note headers, and a customer
            // change forces a new note header, even if the ids happen to repeat.
            if (buID != prevBUID) {
                buChanged = true;
                custChanged = true;
                noteChanged = true;
            }
            if (custID != prevCustID) {
                custChanged = true;
                noteChanged = true;
            }
            if (noteID != prevNoteID) {
                noteChanged = true;
                /* Consignment PackingNotes must have the following information, too:

                 - Connected Packing notes (The notes that correspond to this specific Consignment Note)
                 - Total Note Amount */
                if (isConsignmentNote) {
                    try {
                        connectedNotes = pdPackingNoteLine.getConsignmentNoteConnectedNotes(ih.getID(), -1l, noteID, ih.getDebtor().getLanguage());
                        totalAmount = pdPackingNoteLine.getConsignmentNoteTotalAmount(noteID, ih.getID(), -1L);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrDeliveryNoteAppendix"));
                    }
                }
            }

            // 1) Business Unit Record [Header]*
            if (buChanged) {
                prevBUID = buID;
                businessUnitSeqNr++;
                // Customer numbering restarts per business unit, and note numbering per customer
                // below.
                delToCustSeqNr = 0;

                sbuff += getProcessingBURecord(cih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
            }

            // 2) Del-To Customer Record [1st Sub-Header]*
            if (custChanged) {
                prevCustID = custID;
                delToCustSeqNr++;
                noteSeqNr = 0;

                sbuff += getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
            }

            // 3) Delivery Note Group Record [2nd Sub-Header]*
            if (noteChanged) {
                prevNoteID = noteID;
                noteSeqNr++;

                sbuff += getDeloNoteGroupRecord(pnl, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, noteSeqNr, appendixType, connectedNotes, totalAmount);
            }

            // 4) Delivery Note Detail Record [Contents]*
            if (!compressed) {
                sbuff += getDeloNoteDetailRecord(pnl, ih.getDebtor().getLanguage(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, noteSeqNr);
            }
        }

        lines = null;
        return sbuff;
    }

    /**
     * Sums the total amount of each packing note once for the given business unit and customer.
     * Only a repeat right after the same note is skipped, so lines of one note must be together or
     * the note is counted again.
     */
    private double getDelToCustSubTotal(ArrayList lines, long businessUnitID, long customerID) {
        if (lines == null || lines.size() == 0) {
            return 0.0d;
        }

        double subTotalPerDelToCust = 0.0d;
        long buID = -1L;
        long custID = -1L;
        long prevNoteID = -1L;
        // The -999 is overwritten before the first compare; the -1 in prevNoteID means a note with
        // id -1 is never counted as new.
        long noteID = -999L;
        PackingNoteLine pnl = null;

        // compute Sub-Total only per business unit and delto customer
        Iterator<PackingNoteLine> it = lines.iterator();
        while (it.hasNext()) {
            pnl = it.next();
            buID = pnl.getInvoiceHeader().getCustomer().getDefaultBU().getID();
            custID = pnl.getInvoiceHeader().getCustomer().getID();
            noteID = pnl.getPackingNote().getID();
            if (buID == businessUnitID && custID == customerID && noteID != prevNoteID) {
                subTotalPerDelToCust += ABSUtil.round(pnl.getPackingNote().getTotalAmount(), 2);
                prevNoteID = noteID;
            }
        }
        return subTotalPerDelToCust;
    }

    private String getDeloNoteGroupRecord(
    		PackingNoteLine pnl,
            int envelopeNr,
            long invoiceSeqNr,
            int invoicePart,
            int businessUnitSeqNr,
            int delToCustSeqNr,
            int noteSeqNr,
            int appendixtype,
            String connectedNotes,
    		double totalAmount) {

        // Every record writer bumps the invoice, plant and pay-by counters by one, so the counts
        // equal the number of lines written at each level; a new record type must do the same or
        // the counts drift.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "DN|";

        sbuff += formatNumber(plantSeqNr, 2, false, true) + '|';

        sbuff += formatNumber(envelopeNr, 4, false, true) + '|';

        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';

        sbuff += formatNumber(invoicePart, 3, false, true) + '|';

        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';

        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';

        sbuff += formatNumber(noteSeqNr, 3, true, true) + '|';

        String hlp = "";

        // A consignment note ID of -1 means the packing note has no consignment note; this check
        // is made three times in this method and must agree each time.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {

            hlp = "Consignment Note";

        } else if (pnl.getPackingNote().getOrigin() == 3){

            hlp = "Correction ticket";

        } else {

            hlp = "Delivery note";

        }

        sbuff += formatString(hlp, 25) + '|';

        sbuff += formatDate(pnl.getPackingNote().getDeliveryDate()) + '|';

        sbuff += formatNumber(pnl.getPackingNote().getNoteNumber(), 12, false, true) + '|';

        // For consignment notes the caller-supplied total is written instead of the note's own
        // amount excluding VAT.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {

            sbuff += formatAmount(totalAmount, 12, false) + '|';

        }else {

            sbuff += formatAmount(pnl.getPackingNote().getTotalAmountExcludingVat(), 12, false) + '|';
        }
        // Appendix types 1, 2 and 4 get one blank 1000-character field and types 12 and 23 get the
        // remark; any other type gets neither, so the field count of a DN record depends on the
        // appendix type.
        if ((appendixtype == 1) 
            || (appendixtype == 2)
            || (appendixtype == 4)) {
           sbuff +=  formatString("", 1000);
        }
        
        if ((appendixtype == 12)
            || (appendixtype == 23)) {
            sbuff +=  formatString(pnl.getPackingNote().getRemark(), 1000);
        }

        // The connected-notes field is always written, blank unless there is a consignment note,
        // after any appendix-type field above and with no separator before it.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {
               sbuff +=  formatString(connectedNotes, 1000);
        }
        else {
    		sbuff +=  formatString("", 1000);
    	}
        // Records end with CRLF regardless of platform.
        sbuff += "\r\n";

        
        return sbuff;
    }

    private String getDeloNoteDetailRecord(PackingNoteLine pnl,
                                          Language lang,
					                      int envelopeNr,
                                          long invoiceSeqNr,
                                          int invoicePart,
                                          int businessUnitSeqNr,
                                          int delToCustSeqNr,
    					 				  int noteSeqNr) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "DD|";
        sbuff += formatNumber(plantSeqNr, 2, false, true) + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true)  + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(noteSeqNr, 3, true, true) + '|';

        String hlp = "";
        // A custom code that is null, empty or only whitespace falls back to the product code; a
        // non-blank custom code is written untrimmed.
        if (pnl.getCustomCode() != null && !"".equals(pnl.getCustomCode().trim())) {
            //use custom code
            hlp = pnl.getCustomCode();
        }
        else {
            hlp = pnl.getProduct().getCode();
        }

        sbuff += formatString(hlp, 12) + '|';
        hlp = getPackingNoteLineDescription(pnl, lang);
        sbuff += formatString(hlp, 100) + '|';

        // A null price is written as 0 rather than left blank.
        double thePrice = 0;
        if (pnl.getPrice() != null) {
            thePrice = pnl.getPrice();
        }
        sbuff += formatAmount(thePrice, 10, false) + '|';
        sbuff += formatNumber(pnl.getDeliveredAmount(), 6, false, false) + '|';
        sbuff += formatAmount(pnl.getAmount(), 12, false) + '|';

        // The discount is the last DD field, so no separator follows it.
        sbuff += formatAmount(pnl.getDiscount(), 6, false);
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceAppendixRecord(int envelopeNr,
                                            long invoiceSeqNr,
                                            int appendixPart,
                                            int appendixType) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "AX|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(appendixPart, 3, false, true)  + '|';
        sbuff += formatNumber(appendixType, 2, true, true);
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceAppendixTrialRecord(int envelopeNr,
                                                long invoiceSeqNr,
                                                int appendixPart,
                                                int appendixType) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        // totalGarmentCharge is never reset here and grows by the six running totals on every AT
        // record, while those six are zeroed below; so it accumulates across all appendix trial
        // records written by this instance.
        totalGarmentCharge += totalResidualValue + totalRestockingFee + totalSales + totalPrepCharge + totalRepairs + totalEmblems;
        String sbuff = "AT|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(appendixPart, 3, false, true)  + '|';
        sbuff += formatNumber(appendixType, 2, true, true) + '|';
        sbuff += formatAmount(totalResidualValue, 12, false) + '|';
        sbuff += formatAmount(totalRestockingFee, 12, false) + '|';
        sbuff += formatAmount(totalSales, 12, false) + '|';
        sbuff += formatAmount(totalPrepCharge, 12, false) + '|';
        sbuff += formatAmount(totalRepairs, 12, false) + '|';
        sbuff += formatAmount(totalEmblems, 12, false)+ '|';
        // This total is recomputed from the six fields before they are zeroed, so it matches the
        // sum added to totalGarmentCharge above.
        sbuff += formatAmount(totalResidualValue + totalRestockingFee + totalSales + totalPrepCharge + totalRepairs + totalEmblems, 12, false)+ '|';
        
        // The per-category totals are cleared only after being written, so each AT record reports
        // what was accumulated since the previous AT record.
        totalResidualValue = 0;
        totalRestockingFee = 0;
        totalSales = 0;
        totalPrepCharge = 0;
        totalRepairs = 0;
        totalEmblems = 0;
        
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceLineTypeRecord(InvoiceLine il,
                                            int envelopeNr,
                                            long invoiceSeqNr,
                                            int invoicePart,
                                            int businessUnitSeqNr,
                                            int delToCustSeqNr) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IG|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true)  + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(il.getInvoiceLineType().getType(), 2, false, true) + '|';

        // For types 12 and 6 the group heading takes the subtype description; the IL record below
        // does the reverse and uses the type description for these types.
        if ((il.getInvoiceLineType().getType() == 12  ||
             il.getInvoiceLineType().getType() == 6)) {
            sbuff += formatString(il.getInvoicelineSubTypeDescription(), 40);
        } else {
            sbuff += formatString(getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage()), 40);
        }

        sbuff += "\r\n";

        return sbuff;
    }

    private String getInvoiceLineRecord(InvoiceLine il,
                                        int envelopeNr,
                                        long invoiceSeqNr,
                                        int invoicePart,
                                        int businessUnitSeqNr,
                                        int delToCustSeqNr,
                                        int invoiceLineSeqNr,
                                        DeliveryScheme deliveryScheme) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IL|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true) + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(il.getInvoiceLineType().getType(), 2, false, true) + '|';
        sbuff += formatNumber(invoiceLineSeqNr, 3, false, true) + '|';

        String hlp = "";
        // Only product lines carry a code, and type 10 product lines leave it blank; every other
        // line gets an empty 12-character field.
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
        }
        sbuff += formatString(hlp, 12) + '|';

        if ((il.getInvoiceLineType().getType() == 12  ||
             il.getInvoiceLineType().getType() == 6)) {
            hlp = getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage());
        } else {
            if (il instanceof InvoiceLineProduct) {
                // if this is a product invoice line then use
                // the generated description
                hlp = getLineDescription(il, deliveryScheme);
            } else { 
                hlp = il.getDescription();
            }
        }

        sbuff += formatString(hlp, 100) + '|';

        // Without a delivery scheme the frequency field is left empty but its separator is kept,
        // so later fields stay in position.
        if (deliveryScheme != null) {
            sbuff += formatNumber(deliveryScheme.getFrequency(), 1, false, true) + '|';
        } else {
        	sbuff += "|";
        }

        // A type 16 line counts as a percentage-based special charge only when it is an
        // InvoiceLineVarious with a non-zero percentage.
        boolean isSpecialChargeBasedOnPercentage = il.getInvoiceLineType().getType() == 16 &&
                                                   il instanceof InvoiceLineVarious && ((InvoiceLineVarious)il).getPercentage() != 0;

        boolean shouldNOTPrintQtys = isInvoiceInAdvance(il.getInvoiceHeader()) ||
                                     isDirectInvoice(il.getInvoiceHeader()) ||
                                     isSpecialChargeBasedOnPercentage;
        double qty = 0;

        // Six empty fields stand in for the six weekly quantity columns so the record keeps the
        // same field count either way.
        if (shouldNOTPrintQtys) {
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
        } else {
            // Each column uses the matching year/week field pair; pairs left at 0 are passed to
            // getCostCenterReportQuantity as they stand.
            qty = getCostCenterReportQuantity(year1, week1, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year2, week2, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year3, week3, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year4, week4, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year5, week5, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year6, week6, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
        }

        //for a special charge based on a percentage there is no quantity to print
        if (isSpecialChargeBasedOnPercentage) {
            sbuff += "|";
            sbuff += "|";
        } else {

            // Types 3 and 4 put the billed quantity, formatted as an amount, in the second of two
            // columns and leave the first empty; other types fill the first as a quantity and
            // leave the second empty.
            if (il.getInvoiceLineType().getType() == 3 ||
                    il.getInvoiceLineType().getType() == 4) {
                sbuff += "|";
                sbuff += formatAmount(il.getBilledQty(), 8, false) + '|';
            } else {
                sbuff += formatQuantity(il.getBilledQty(), 5, false) + '|';
                sbuff += "|";
            }
        }

        // Percentage-based special charges and type 6 lines print no unit price, only the
        // separator.
        if (isSpecialChargeBasedOnPercentage ||
            il.getInvoiceLineType().getType() == 6) {
            sbuff += "|";
        } else {
            sbuff += formatAmount(il.getPrice(), 8, false) + '|';
        }

        sbuff += formatAmount(il.getDiscountPercentage(), 6, false) + '|';
        sbuff += formatAmount(il.getAmount(), 10, false) + '|';
        sbuff += formatAmount(il.getAdjustmentBilledQty(), 6, false) + '|';

        //use cost center report lines from invoiceline to get the minimum and maximum week

        if (isInvoiceInAdvance(il.getInvoiceHeader())) {
            int week = getMinWeek(il.getAllCostCenterReportLines());
            // A week of 0 or less is treated as having no week and leaves the field empty.
            if (week > 0) {
                sbuff += formatNumber(week, 2, false, true) + '|';
            } else {
                sbuff += "|";
            }

            week = getMaxWeek(il.getAllCostCenterReportLines());
            if (week > 0) {
                sbuff += formatNumber(week, 2, false, true) + '|';
            } else {
                sbuff += "|";
            }

            // Only type 1 lines get the per-week quantity, and it has no trailing separator; other
            // in-advance lines end after the max-week field.
            if (il.getInvoiceLineType().getType() == 1) {
                //calculate qty per week
                int noOfWeeks = getNumberOfWeeks(il.getAllCostCenterReportLines());
                double qtyPerWeek = 0;

                // With zero weeks the whole billed quantity is used instead of dividing; e.g. 12
                // billed over 4 weeks gives 3, over 0 weeks gives 12.
                if (noOfWeeks != 0) {
                    qtyPerWeek = il.getBilledQty()/noOfWeeks;
                } else {
                    qtyPerWeek = il.getBilledQty();
                }

                sbuff += formatQuantity(qtyPerWeek, 4, false);

            }

        } else {
            // Non-in-advance invoices get two empty fields for min and max week and no per-week
            // quantity field.
            sbuff += "|";
            sbuff += "|";
        }
        sbuff += "\r\n";

        return sbuff;
    }

	private String getTaxInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr) {
		
		// Every line record raises three counters: per invoice, per plant and per pay-by. Pay-by
		// records (PD/PT) raise only the plant and pay-by counters.
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "TX|";			
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		
		// Only InvoiceLineVarious carries a percentage and an amount. Any other line writes one
		// separator and an empty last field, so the record has one field fewer than in the various
		// case.
		if(il instanceof InvoiceLineVarious) {
			InvoiceLineVarious ilv = (InvoiceLineVarious)il;
			sbuff += formatAmount(ilv.getPercentage(), 6, false) + "|";
			sbuff += formatAmount(ilv.getAmount(), 10, false);
		} else {
			sbuff += "|";
			sbuff += "";			
		}	
		
		// Each record is one CRLF-terminated line with fields separated by '|', and the record
		// type code comes first.
		return sbuff += "\r\n";
	}
	
	private String getCostCentreRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr,
			int delToCustSeqNr, int appendixPart, int costCentreSeqNr) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CC|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		// The first four key fields (plant, envelope, invoice, part) pass false as the third flag
		// to formatNumber, while the nested sequence numbers pass true.
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		
		sbuff += formatString(cri.getCostCenter().getCode(), 6) + "|";		
		sbuff += formatString(cri.getCostCenter().getDescription(), 30) + "|";	
		
		sbuff += formatAmount(cri.getAmount(), 12, false);
		
		return sbuff += "\r\n";
	}
	
	private String getGarmentChargeRecord(int envelopeNr, long invoiceSeqNr, int invoicePart,
			int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "GC|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(reportType , 1, true, true) + "|";
		
		// The caller must pass an object that implements IGarmentChargesAppxRptStralfors; anything
		// else fails the cast with a ClassCastException.
		sbuff += formatNumber(( (IGarmentChargesAppxRptStralfors)obj).getYear(), 4, true, true) + "|";
		sbuff += formatNumber((((IGarmentChargesAppxRptStralfors)obj).getWeek()), 2, true, true) + "|";
		sbuff += formatNumber((((IGarmentChargesAppxRptStralfors)obj).getDepartmentNumber()), 12, true, true) + "|";
		sbuff += formatString((((IGarmentChargesAppxRptStralfors)obj).getDepartmentDesc()), 40) + "|";
		 		
		return sbuff += "\r\n";
	}
	
	private String getGarmentChargeTrailerRecord(int envelopeNr, long invoiceSeqNr, int invoicePart,
			int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, double total) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "GT|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(reportType , 1, true, true) + "|";
		sbuff += formatAmount(total , 12, false) + "|";
		
		return sbuff += "\r\n";
	}
	
	private String getCostCentreGroupRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, int costCentreSeqNr) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CG|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType(), 2, false, true) + "|";
		sbuff += formatString(getDescription(cri.getInvoiceLine().getInvoiceLineType(), cri.getInvoiceLine().getInvoiceHeader().getDebtor().getLanguage()), 40) + "|";
		
		sbuff += formatAmount(cri.getAmount(), 12, false);		
		
		return sbuff += "\r\n";
	}
	
	private String getCostCentreDetailRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, int costCentreSeqNr, double sumQty, double sumAmt, double[] qtyPerWeek) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CD|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType(), 2, false, true) + "|";
	
		String hlp = "";
		String sizeCode = "";
		String finishingMethodCode = "";
		
		InvoiceLine il = cri.getInvoiceLine();
		if(il instanceof InvoiceLineProduct) { 
			// Lines of type 10 leave the code field empty, while the other product lines print
			// their own code.
			if(il.getInvoiceLineType().getType() == 10)
				hlp = "";
			else
				hlp = il.getCode();
			
			sizeCode = ((InvoiceLineProduct)il).getSizeDefinition() != null ? ((InvoiceLineProduct)il).getSizeDefinition().getCode() : "";
			finishingMethodCode = ((InvoiceLineProduct)il).getFinishingMethod() != null ? ((InvoiceLineProduct)il).getFinishingMethod().getCode() : "";
		}	
		sbuff += formatString(hlp, 12) + "|" ;
		sbuff += formatString(sizeCode, 12) + "|" ;
		sbuff += formatString(finishingMethodCode, 6) + "|" ;
		
		// Line types 6 and 12 take their text from the subtype description, and product lines use
		// the line description. Every other line uses its plain description.
		if((il.getInvoiceLineType().getType() == 12) || (il.getInvoiceLineType().getType() == 6))
			hlp = il.getInvoicelineSubTypeDescription();
		else
			if(il instanceof InvoiceLineProduct)
				hlp = getLineDescription(il, null);
			else
				hlp = il.getDescription();
		sbuff += formatString(hlp, 100) + "|";
		
		hlp = "";
		// The delivery scheme code is printed only for product lines of type 1 whose subtype is 0.
		// All other lines get an empty field.
		if((il instanceof InvoiceLineProduct) && (il.getInvoiceLineType().getType() == 1) && (il.getInvoiceLineSubType() == 0L))
			hlp = ((InvoiceLineProduct)il).getDeliverySchemeCode();
		sbuff += formatString(hlp, 6) + "|";
		
		double qty1 = 0.;
		double qty2 = 0.;
		double qty3 = 0.;
		double qty4 = 0.;
		double qty5 = 0.;
		double qty6 = 0.;
		// Direct invoices, and lines with no per-week quantities, still write six empty fields, so
		// the field positions after them stay the same as in the filled case.
		if(isDirectInvoice(il.getInvoiceHeader()) || (qtyPerWeek == null)) {
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
		} else {
			
			// For a manual invoice the whole summed quantity goes into the sixth week column, and
			// the five columns before it stay 0.
			if(isManualInvoice(il.getInvoiceHeader()))
				qty6 = sumQty;
			else {			
				// Week column n is filled only when both year n and week n are positive and the
				// array holds at least n entries. Otherwise the column stays 0, and a short array
				// leaves the later columns at 0 without an index error.
				if((year1 > 0) && (week1 > 0) && (qtyPerWeek.length >= 1))
					qty1 = qtyPerWeek[0];
				if((year2 > 0) && (week2 > 0) && (qtyPerWeek.length >= 2))
					qty2 = qtyPerWeek[1];
				if((year3 > 0) && (week3 > 0) && (qtyPerWeek.length >= 3))
					qty3 = qtyPerWeek[2];
				if((year4 > 0) && (week4 > 0) && (qtyPerWeek.length >= 4))
					qty4 = qtyPerWeek[3];
				if((year5 > 0) && (week5 > 0) && (qtyPerWeek.length >= 5))
					qty5 = qtyPerWeek[4];
				if((year6 > 0) && (week6 > 0) && (qtyPerWeek.length >= 6))
					qty6 = qtyPerWeek[5];
			}			
			sbuff += formatQuantity(qty1, 4, false) + "|";
			sbuff += formatQuantity(qty2, 4, false) + "|";
			sbuff += formatQuantity(qty3, 4, false) + "|";
			sbuff += formatQuantity(qty4, 4, false) + "|";
			sbuff += formatQuantity(qty5, 4, false) + "|";
			sbuff += formatQuantity(qty6, 4, false) + "|";
		}
		sbuff += formatQuantity(sumQty, 5, false) + "|";		
		
		sbuff += "|";
		
		// A zero price on a line of type 6, 12 or 16 is written as eight blank characters rather
		// than a formatted zero amount. A zero price on any other type is still formatted as an
		// amount.
		if(((il.getInvoiceLineType().getType() == 12) || (il.getInvoiceLineType().getType() == 6) || (il.getInvoiceLineType().getType() == 16)) && (cri.getInvoiceLine().getPrice() == 0.))		
			sbuff += formatString("", 8) + "|";
		else
			sbuff += formatAmount(cri.getInvoiceLine().getPrice(), 8, false)+ "|";
		sbuff += "|";
		
		sbuff += formatAmount(sumAmt, 10, false);		
		
		return sbuff += "\r\n";
	}
	
	private String getPayByTrailerRecord(int envelopeNr) {
		
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "PT|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		// The invoice count printed here is the number of invoice headers written since the
		// pay-by record started the list.
		sbuff += formatNumber(numberOfInvoicesPerPayBy, 4, false, true) + "|";
		// The count includes this PT record itself, because the counter is raised above before the
		// value is formatted.
		sbuff += formatNumber(numberOfRecordsPerPayBy, 4, false, true);		
		
		return sbuff += "\r\n";
	}
	
	private String getPayByDetailRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr) {
		
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "PD|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		String hlp = "";
		// The service employee name stays empty when either the customer or its service employee
		// is null. The other child fields read below have no such null check.
		if((child.getCustomer() != null) && (child.getCustomer().getServiceEmployee() != null))
				hlp = child.getCustomer().getServiceEmployee().getName(); 
		sbuff += formatString(hlp, 40) + "|";
		sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
		sbuff += formatNumber(child.getDebtor().getNumber(), 12, false, true) + "|";
		hlp = "";
		// The invoice number comes from the parent when one is given, so a split child is shown
		// under its parent's number. Otherwise the child's own number is used.
		if(parent != null)
			hlp = getFormattedInvoiceNumber(parent);
		else
			hlp = getFormattedInvoiceNumber(child);
		sbuff += formatString(hlp, 16) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getDivision().getCode(), 6) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getDescription(), 30) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
		sbuff += formatAmount(child.getTotalAmountExclVAT(), 12, false) + "|";
		sbuff += formatAmount(child.getPayThisAmount(), 12, false);		
		
		return sbuff += "\r\n";
	}

	private String getPayByCustomerRecord(
			AcceptGiroReferenceProcedures acceptGiroReferenceProcedures,
			InvoiceHeader ih, BankInstitution laundryBank,
			ArrayList allInvoices, int envelopeNr)
	{

		// Each call counts one more PB record for the plant and resets the per-pay-by count to 1,
		// so callers must call this once per pay-by customer before its detail records.
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy = 1;

		// Date ranges start from the given header's own dates and widen over every invoice with
		// the same pay-by customer; the ABS max date marks an unset date and is never taken as a
		// maximum or minimum.
		Date maxDueDate         = ih.getPaymentTermsDueDate();
		Date maxInvoiceDate     = ih.getInvoiceDate();
		Date minStartDate       = ih.getStartDate();
		Date maxEndDate         = ih.getEndDate();
		Date nullDate           = ABSUtil.getABSMaxDate();

		double sumTotalAmountExclVat = 0;
		double sumTaxAmount          = 0;
		double sumPayThisAmount      = 0;

		// When the list is empty or there is no pay-by customer the sums stay 0 and the dates stay
		// those of the given header, but the fields below still dereference the pay-by customer
		// and fail on null.
		if ( allInvoices != null && allInvoices.size() > 0 && ih.getPayByCustomer() != null)
		{
			InvoiceHeader oih    = null;
			Iterator      it           = allInvoices.iterator();
			while (it.hasNext())
			{
				oih = (InvoiceHeader) it.next();

				if ( oih != null
						&& oih.getPayByCustomer() != null 
						&& oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID() )
				{
					sumTotalAmountExclVat += ABSUtil.round( oih.getTotalAmountExclVAT(), 2 );

					sumTaxAmount          += ABSUtil.round(  ABSUtil.round( oih.getPayThisAmount(), 2 ) 
							- ABSUtil.round( oih.getTotalAmountExclVAT(), 2 ), 
							2 );

					sumPayThisAmount      += ABSUtil.round( oih.getPayThisAmount(), 2 );

					if ( oih.getPaymentTermsDueDate() != null 
							&& ABSUtil.compareSQLDates(oih.getPaymentTermsDueDate(),nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getPaymentTermsDueDate(), maxDueDate) > 0  )
					{
						maxDueDate         = oih.getPaymentTermsDueDate();
					}

					if ( oih.getInvoiceDate() != null 
							&& ABSUtil.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0  )
					{
						maxInvoiceDate     = oih.getInvoiceDate();
					}

					if ( oih.getEndDate() != null 
							&& ABSUtil.compareSQLDates(oih.getEndDate(), nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getEndDate(), maxEndDate) > 0  )
					{
						maxEndDate         = oih.getEndDate();
					}

					if ( oih.getStartDate() != null 
					&& ABSUtil.compareSQLDates(oih.getStartDate(), nullDate) != 0 
					&& ABSUtil.compareSQLDates(oih.getStartDate(), minStartDate) < 0  )
					{
						minStartDate         = oih.getStartDate();
					}
				}
			}
		}

		// Builds one pipe-separated PB record; fields are padded or cut to fixed widths, so field
		// order and widths must match the receiving layout exactly.
		String sbuff   = "PB|"; 

		sbuff = sbuff + formatNumber(plantSeqNr,2, false, true)  + "|";

		sbuff = sbuff + formatNumber(envelopeNr,4, false, true)  + "|";

		sbuff = sbuff + formatString(ih.getPayByCustomer().getName(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getExtraname1(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getExtraname2(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getContactPersonName(),40) + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(),30)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(),30) + "|";

		sbuff = sbuff + formatString(ih.getPayByCustomer().getCountry().getCode(), 3)   + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(),15)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(),30) + "|";

		String hlp = "";

		if ( ih.getPayByCustomer().getCustomerBillingInfo() != null )
		{ 
			hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(),ih.getDebtor().getLanguage());
			hlp = removeCrLF(hlp);
		}

		sbuff = sbuff + formatString(hlp,40)  + "|"; 

		sbuff = sbuff + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true)  + "|";

		sbuff = sbuff + formatDate(maxDueDate) + "|";        

		sbuff = sbuff + formatDate(maxInvoiceDate) + "|";        

		sbuff = sbuff + formatString(ih.getPayByCustomer().getCurrency().getCode() , 3) + "|";

		sbuff = sbuff + formatAmount(sumTotalAmountExclVat,12, false) + "|";

		sbuff = sbuff + formatAmount(sumTaxAmount,12, false) + "|";

		sbuff = sbuff + formatAmount(sumPayThisAmount,12, false) + "|";

		sbuff = sbuff + formatDate(minStartDate) + "|";

		sbuff = sbuff + formatDate(maxEndDate) + "|";

		hlp = "N";

		String hlp2 = "";

		// The appendix flag is "Y" only for payment type 5 with an appendix defined; the bank
		// account is filled only in that case.
		if ( ih.getPayByCustomer().getPaymentType() == 5
		&& existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID()) )
		{
			hlp = "Y";

			if ( ih.getPayByCustomer().getCustomerBillingInfo() != null )
			{
				hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
			}
		}

		sbuff = sbuff + formatString(hlp,1) + "|";

		sbuff = sbuff + formatString(hlp2,10) + "|";

		hlp = "";

		// The OCR line is produced only for payment type 5 when the giro format is 4; otherwise
		// the field is blank.
		if (ih.getPayByCustomer().getPaymentType() == 5
				&& acceptGiroFormat == 4 )
		{
			hlp      = this.computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih,
					ih.getPayByCustomer().getNumber());
		}

		sbuff = sbuff + formatString(hlp,30) + "|";

		hlp = "";


		if ( ih.getPayByCustomer().getCustomerBillingInfo() != null
				&& ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null )
		{
			hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();

		}

		sbuff = sbuff + formatString(hlp,30) + "|"; 

		hlp = "";

		if ( laundryBank != null )
		{
			hlp =  getFormattedCreditorNumber( laundryBank.getInternalIdCode() );
		}

		// This field has no trailing separator, unlike the fields around it.
		sbuff = sbuff + formatString(hlp,8); 

		hlp = "";

		// A failure reading the billing comment is logged and the record is still written with an
		// empty comment.
		try
		{
			if ( ih.getPayByCustomer() != null )
			{
				hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		hlp = removeCrLF(hlp);

		sbuff = sbuff + formatString(hlp,300) + "|";           

		hlp = "";

		if (ih.getPayByCustomer() != null)
		{
			hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies(),1,false,false);
		}

		sbuff = sbuff + hlp; 

		// Each record ends with CR LF, independent of the platform line separator.
		sbuff = sbuff + "\r\n"; 

		return sbuff;
	}

	
	/**
	 * Returns the second element of a two-element result as the code line; any other result or an
	 * exception yields null.
	 */
	private String computeOCRLineForPayByCustomer(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, long payByCustomerNumber)
	{
		String               acceptGiroCodeLine = null;

		try
		{
			ArrayList  result    = acceptGiroReferenceProcedures.fillAcceptGiroFields(
					ih.getDebtor().getID(),
					ih.getPayThisAmount(),
					ih.getDebtor().getNumber(),
					payByCustomerNumber,
					ih.getCurrency().getID(),
					ih.getInvoiceDate()
			);

			if ( result != null  && result.size() == 2 )
			{

				acceptGiroCodeLine         = (String) result.get(1);

			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		return acceptGiroCodeLine;
	}

	/**
	 * Collects the invoices of the same pay-by customer; a header whose parent ID equals its own
	 * ID is a parent and is expanded into detail records for its children, any other header
	 * produces one detail record with no parent.
	 */
	private String getPayByListDetails(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr)
	{
		ArrayList payByInvoices = new ArrayList();

		Iterator itp        = null;

		InvoiceHeader oih   = null; 

		if ( allInvoices != null && ih.getPayByCustomer() != null)
		{

			itp           = allInvoices.iterator();
			while (itp.hasNext())
			{
				oih = (InvoiceHeader) itp.next();
				if ( oih.getPayByCustomer() != null 
						&& oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID() )
				{
					payByInvoices.add(oih);
				}
			}
		}

		if ( payByInvoices == null || payByInvoices.size() == 0 )
		{
			return "";
		}

		InvoiceHeader  child      = null; 
		Iterator       itc        = null;
		ArrayList      childs     = null; 

		itp = payByInvoices.iterator();
		StringBuilder  sbuffSB = new StringBuilder(); 

		while (itp.hasNext())
		{
			oih = (InvoiceHeader) itp.next();
			if (oih.getParentInvoiceHeaderID() == oih.getID())
			{
				childs = null;
				try
				{
					childs = pdInvoiceHeader.getAllChildsForPayByDeatilStralforsExport(oih.getParentInvoiceHeaderID());
				}
				catch (Exception ex)
				{
					// A failure loading children is logged with the invoice ID and that parent
					// then contributes no detail records.
					ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrChildInvoicesPayByDetails") + " " + "(" + res.getString("msgInvID") + " " + oih.getID() + ")"); 
					childs = null;
				}

				if ( childs != null && childs.size() != 0 )
				{
					itc    = childs.iterator();
					while (itc.hasNext())
					{
						child = (InvoiceHeader) itc.next();
						sbuffSB.append(getPayByDetailRecord(oih, child, envelopeNr));
					}
				}
			}
			else
			{
				sbuffSB.append(getPayByDetailRecord(null, oih, envelopeNr));
			}
		}

		return sbuffSB.toString();

	}

	private int  getMinWeek(ArrayList data)
	{
		return getMinMaxWeek(data, true);
	}

	private int  getMaxWeek(ArrayList data)
	{
		return getMinMaxWeek(data, false);
	}


	/**
	 * Weeks are compared as year*100+week so year boundaries order correctly, e.g. 2023 week 52 =
	 * 202352 is below 2024 week 1 = 202401; returns only the week part, and 0 for empty data.
	 */
	private int getMinMaxWeek(ArrayList data, boolean needMin)
	{
		if ( data == null || data.size() == 0 )
		{
			return 0;
		}

		int minYearWeek = 999999;
		int maxYearWeek = 0;
		int yearWeek    = 0;
		int minWeek     = 0;
		int maxWeek     = 0;

		CostCenterReport ccr = null;
		Iterator         it  = data.iterator();
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			yearWeek = ccr.getYear() * 100 + ccr.getWeek();
			if ( yearWeek > maxYearWeek )
			{
				maxYearWeek = yearWeek;
				maxWeek     = ccr.getWeek();
			}

			if ( yearWeek < minYearWeek )
			{
				minYearWeek = yearWeek;
				minWeek     = ccr.getWeek();
			}
		}

		if ( needMin )
		{
			return minWeek;
		}
		else
		{
			return maxWeek;
		}

	}

	/**
	 * Counts distinct year/week pairs, so several lines in the same week count once.
	 */
	private int getNumberOfWeeks(ArrayList data)
	{
		if ( data == null || data.size() == 0 )
		{
			return 0;
		}

		ArrayList weeks = new ArrayList();
		Integer   yearWeek = null;

		CostCenterReport ccr = null;
		Iterator         it  = data.iterator();
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			yearWeek = Integer.valueOf(ccr.getYear() * 100 + ccr.getWeek());
			if ( ! weeks.contains(yearWeek)  )
			{
				weeks.add(yearWeek);
			}
		}

		return weeks.size();
	}

	private String getYearWeekAsString(ArrayList data, int index, boolean needYear)
	{
		int yw = 0;
		if ( data != null && data.size() > index )
		{
			yw = ((Integer) data.get(index)).intValue();
		}

		String hlp = "";

		if ( yw != 0 )
		{
			hlp = formatNumber(yw, (needYear ? 4 : 2) , false, true );
		}

		return hlp;
	}

	private int getCostCenterReportYear(int index, ArrayList costReportLines)
	{
		return getCostCenterReportYearOrWeek(index,costReportLines, 0);
	}

	private int getCostCenterReportWeek(int index, ArrayList costReportLines)
	{
		return getCostCenterReportYearOrWeek(index,costReportLines, 1);
	}

	/**
	 * Index counts year/week groups, not lines: a new group starts whenever year or week differs
	 * from the previous line, so the list must be sorted by year and week or a week split apart is
	 * counted twice. Returns 0 when the index is past the last group.
	 */
	private int getCostCenterReportYearOrWeek(int index, ArrayList lines, int typeOfNeed)
	{
		if ( lines == null )
		{
			return 0;
		}
		boolean found = false;
		Iterator it  = lines.iterator();		
		CostCenterReport ccr = null;
		int cIdx  = -1;
		int prevYear = -1;
		int prevWeek = -1;
		while ( it.hasNext() && ! found)
		{
			ccr = (CostCenterReport) it.next();
			if ( prevYear != ccr.getYear() || prevWeek != ccr.getWeek() )
			{
				cIdx++;
				prevYear = ccr.getYear();
				prevWeek = ccr.getWeek();
			}

			if ( cIdx == index )
			{
				if ( typeOfNeed == 0 )
				{
					return ccr.getYear();	
				}
				else
				{
					return ccr.getWeek();
				}
			}
		}

		return 0;
	}

	private double getCostCenterReportQuantity(int year, int week, ArrayList costReportLines)
	{
		return getCostCenterReportQuantityOrAmount(year, week, costReportLines, false);
	}

	private double getCostCenterReportQuantityOrAmount(int year, int week, ArrayList costReportLines, boolean needAmount)
	{
		if ( costReportLines == null || costReportLines.size() == 0 )
		{
			return 0;
		}

		// A zero year or week means no such column, so the total is 0 instead of a match.
		if (year == 0 || week == 0)
		{
			return 0;
		}

		Iterator it = costReportLines.iterator();
		CostCenterReport ccr = null; 
		double qty = 0;
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			if ( ccr.getYear() == year && ccr.getWeek() == week )
			{
				qty += (needAmount ? ccr.getAmount() : ccr.getQuantity());
			}
		}

		return qty;
	}

	private String getLineDescription( InvoiceLine il, DeliveryScheme deliveryScheme )
	{
		String hlp = il.getDescription();
		if (hlp == null)
		{
			hlp = "";
		}

		if (il instanceof InvoiceLineProduct)
		{
			InvoiceLineProduct ilp = (InvoiceLineProduct) il;


			String hlp2 = "";

			hlp2  = getDescription( ilp.getSizeDefinition(), ilp.getInvoiceHeader().getDebtor().getLanguage() );

			// Size and finishing descriptions that are blank or just "-" are left out of the text.
			if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
			{
				hlp = hlp + ", " + hlp2;  
			}

			hlp2  = getDescription( ilp.getFinishingMethod(), ilp.getInvoiceHeader().getDebtor().getLanguage() );

			if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
			{
				hlp = hlp + ", " + hlp2;  
			}

		}

		return hlp;
	}

	private String getPackingNoteLineDescription( PackingNoteLine pnl, Language lang  )
	{
		// A custom description that is blank falls back to the product description.
		String hlp      = pnl.getCustomDesc();
		if ( hlp == null || "".equals(hlp.trim()) )
		{
			hlp = getDescription( pnl.getProduct(), lang );
		}


		String hlp2 = "";

		hlp2  = getDescription( pnl.getSizeDefinition(), lang );

		if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
		{
			hlp = hlp + ", " + hlp2;  
		}

		hlp2  = getDescription( pnl.getFinishingMethod(), lang );

		if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
		{
			hlp = hlp + ", " + hlp2;  
		}

		return hlp;
	}

	private String getInvoiceRemark(InvoiceHeader ih)
	{
		String     remark       = "";
		Date       currentDate  = new Date(System.currentTimeMillis());
		Date       minDate      = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkStartDate();
		Date       maxDate      = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkEndDate();

		// A missing end date leaves the remark period open-ended; the end date itself is excluded.
		if ( maxDate == null )
		{
			maxDate = ABSUtil.getABSMaxDate();
		}

		// the remark is only used while the current date lies within the plant's remark period
		if (  ABSUtil.compareSQLDates(minDate,currentDate) <= 0 
				&& ABSUtil.compareSQLDates(currentDate,maxDate) <  0  )
		{
			try
			{
				remark       = pdInvoiceHeader.getGeneralInvoiceRemark(ih.getID());
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}

		}

		return removeCrLF(remark);
	}

	private String getDescription(PersistentObjectDesc obj, Language lang)
	{
		if ( obj == null )
		{
			return "";
		}

		if ( obj.getDescription(lang) == null || obj.getDescription(lang).getDescription() == null )
		{
			return "";
		}

		return obj.getDescription(lang).getDescription();
	}


	/**
	 * Spaces are removed and the code is formatted as an 8-digit number; a non-numeric code gives
	 * an empty string.
	 */
	private String getFormattedCreditorNumber(String internalIdCode)
	{

		if ( internalIdCode == null || internalIdCode.trim().equals("") )
		{
			return "";
		}

		String hlp = internalIdCode;

		hlp = removeSpaces(hlp);

		long nr    = 0;

		try
		{
			nr = Long.parseLong(hlp);
			hlp = formatNumber(nr, 8, true, false);
		}
		catch(NumberFormatException nfe)
		{
			nr = 0;
			return "";
		}

		return hlp;
	}

	public static String getFormattedInvoiceNumber(InvoiceHeader ih)
	{
		return getFormattedInvoiceNumber(ih, false);
	}

	protected static String getFormattedInvoiceNumber(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
		return getFormattedInvoiceNumber(ih, getInvoiceTypeStr(ih, isChildInvoiceInAdvance) );
	}

	private static String getFormattedInvoiceNumber(InvoiceHeader ih, String invoiceType)
	{
		String hlp       = getNumberFormatted(ih.getInvoiceNumber(),false);

		hlp       = hlp + "-" + invoiceType;

		return hlp;
	}

	/**
	 * With noDash set, a dash is inserted after the third digit, e.g. 1234567 becomes 123-4567.
	 */
	private static String getNumberFormatted(long number, boolean noDash)
	{
		String hlp       = formatNumber(number, 90, false,false).trim();

		if ( noDash && hlp.length() > 3 )
		{
			hlp = hlp.substring(0,3) + "-" + hlp.substring(3,hlp.length());
		}

		return hlp;
	}


	// builds the three-letter code: invoice type, form layout and invoicing frequency period
	private static String getInvoiceTypeStr(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
		String type      = "";

		if ( isDirectInvoice(ih) )
		{
			type = "D";
		}
		else
		{
			if ( isInvoiceInAdvance(ih) || isChildInvoiceInAdvance )
			{
				type = "A";
			}
			else
			{
				type = "B";
			}   
		}

		String layout    = "";

		// A negative parent ID gives layout "E"; a parent with layout code "2" gives "F"; every
		// other header gives "K".
		if ( ih.getParentInvoiceHeaderID() < 0 )
		{
			layout = "E";
		}
		else
		{
			if ( ih.getParentInvoiceHeaderID() == ih.getID() 
					&& ih.getFormLayoutCode() != null
					&& ih.getFormLayoutCode().equals("2")
			)
			{
				layout = "F";
			}
			else
			{
				layout = "K";
			}
		}

		String frqPeriod = "";

		final int frqNr  =  ih.getInvoiceFrequency().getInvoiceFrequencyNumber();  

		switch (frqNr)
		{
		case 0:
		case 200:
			frqPeriod = "D";
			break;
		case 10:
		case 20:
		case 30:
		case 40:
		case 45:
			frqPeriod = "U";
			break;
		case 60:
		case 130:			
			frqPeriod = "K";
			break;

		case 70:
		case 160:
			frqPeriod = "H";
			break;

		case 80:
		case 170:
			frqPeriod = "\u00c5";
			break;

		// The amount total is built from per-invoice values rounded to 2 decimals before summing;
		// the tax is the rounded pay amount minus the rounded net amount, so net plus tax always
		// equals the pay total in the record. Example: 10.004 and 10.004 give 20.00, not 20.01.
		case 110:
		case 140:
			frqPeriod = "M";
			break;

		// Frequencies not listed give a blank period letter so the code stays three characters
		// long.
		default:
			frqPeriod = " ";
			break;
		}


		return type + layout + frqPeriod;

	}

  // INITIALISATION SECTION
  
	

	

	
  
	  

  private boolean isConsolidateLayout2(InvoiceHeader ih)
  {
    if (ih != null && ih.getParentInvoiceHeaderID() == ih.getID() && ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode()))
    {
     return true;
    }
    return false;
  }
  
  private boolean isManualInvoice(InvoiceHeader ih)
  {
    if (ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 200)
    {
     return true; 
    }
    return false;
  }
  
  private static boolean isDirectInvoice(InvoiceHeader ih)
  {
    if (ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 0)
    {
     return true; 
    }
    return false;
  }
  
  private boolean isChildInvoiceInAdvance(InvoiceHeader ih)
  {
    try 
    {
      if (pdInvoiceHeader.hasChildInvoiceInAdvance(ih.getParentInvoiceHeaderID()) <= 0)
      {
        return false;
      }
      else
      {
        return true;
      }
    } 
    catch (Exception e) 
    {
    	ExceptionHandlerServer.handleWithLogOnly(e,"");
    	return false;
    } 
  }
  
  private static boolean isInvoiceInAdvance(InvoiceHeader ih)
  {
    if (ih.getNextPeriodStartDate() != null)
    {
     return true; 
    }
    return false;
  }
  
  private boolean isLineInAdvance(InvoiceLine il)
  {
    if (isInvoiceInAdvance(il.getInvoiceHeader()))
    {
      if (il.getInvoiceLineType().getType() == 1 && il.getInvoiceLineSubType() == 7L)
      {
        return true;
      }
    }
    return false;
  }
  
  private String formatDate(Date inDate)
  {
    if (inDate == null)
    {
      return (formatString("",8)); // put blancs
    }
    else
    {  
        return (dateFormat.format(inDate));
    }
  } 
  
  private String formatString(String text, int strLen, boolean rightAlign)
  {
  	return formatString(text, strLen, rightAlign, '\u0000');
  }
  
  private String formatString(String text, int strLen, boolean rightAlign, char filler)
  {
    String hlp = text;
    if (hlp == null)
    {
      hlp = "";
    }
    if (filler != '\u0000')
    {
      if (rightAlign)
      {
        hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler); // right aligned, fillup with filler characters to left
      }
      else
      {
        hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler); // left aligned, fillup with filler characters to right
      }
    }
    return hlp;
  } 
  
  private String formatString(String text, int strLen)
  {
  	return formatString(text, strLen, false, '\u0000');
  }  
  
  private String formatString(String text, int strLen, char filler)
  {
  	return formatString(text, strLen, false, filler);
  } 
  
  public static String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft)
  {
    String hlp = String.valueOf(nr);
    if (nr < 0)
    {
    	hlp="";
    }
    hlp = hlp.trim();
    return hlp;
  }
  private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces)
  {
    String hlp;
    if (amount == 0 && ifZeroReturnSpaces)
    {
      hlp = "";
    }
    else
    {
      hlp = numberFormatAmount.format(amount);
    }
    if (hlp.indexOf(",") > 0)
    {
      hlp = hlp.replaceAll(",", ".");
    } 
    return hlp;
  }
  
  private String formatQuantity(double qty, int noOfChars, boolean ifZeroReturnSpaces)
  {
    String hlp;
    if (qty == 0 && ifZeroReturnSpaces)
    {
      hlp = "";
    }
    else
    {
      hlp = nf0.format(qty);
    }
    // Geen leading zeros gewenst
    return hlp;
  }
  
  private String removeCrLF(String input)
  {
    String sbuf = "";
    if (input == null)
    { return "";}
    sbuf = input.replaceAll("\n","");
    sbuf = sbuf.replaceAll("\r","");
    sbuf = sbuf.replaceAll("\r\n","");
    
    return sbuf;
  }

  private String removeSpaces(String input)
  {
    String sbuf = "";
    if (input == null)
    { return "";}
    sbuf = input.replaceAll(" ","");
    
    return sbuf;
  }
  
  protected void showMessage(FileWriter fw, String message)
  {
    if (fw != null)
    {
      try
      {
        addToLog(fw, message);
      }
      catch (IOException ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }
  
  protected void addToLog(FileWriter fw, String message)
    throws IOException
  {
    
    fw.write(message + "\r\n");
  }
  
  protected File createLogFile(String fileName)
  {
    return createLogFile("Log", fileName);
  }
  
  protected File createLogFile(String directory, String fileName)
  {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy'_'HH'h'mm");
    String logMask = sdf.format(cal.getTime());
    fileName = fileName + "_" + logMask + ".txt";
    
    String folder = null;
    
    if (ABSFolders.getInstance().getLogFolder().length() > 0)
    {
    	folder = ABSFolders.getInstance().getLogFolder();
    }
    else
    {
    	folder = "STRALFORS";
    }
    HelperTools.makeFolder(folder);

    return new File(folder, fileName);
  }
  
  private void closeLog(FileWriter fw)
  {
    try
    {
    	if (fw != null)
    	{
    		fw.close();
    	}
    }
    catch (Exception ex)
    {
    	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToStralfors"));
    }
  }
  
  private ArrayList groupSalesLines(ArrayList salesLines)
  {
    if (salesLines == null)
    {
      return null;
    }
    ArrayList sorted = new ArrayList();
    Iterator it = salesLines.iterator();
    VGarmentSalesHistory salesHist = null;
    VGarmentSalesHistory prev = null;
    int qty = 0;
    double amount = 0;
    while (it.hasNext())
    {
      salesHist = (VGarmentSalesHistory) it.next();
      if (!salesHist.equalsProductDepartmentWearer(prev) && prev != null)
      {
        prev.setQuantity(qty);
        prev.setAmount(amount);
        sorted.add(prev);
        qty = 0;
        amount = 0;
      }
      qty += salesHist.getQuantity();

      amount += salesHist.getAmount();

      prev = salesHist;
    }
    if (prev != null)
    {
      prev.setQuantity(qty);
      prev.setAmount(amount);
      sorted.add(prev);
    }
    return sorted;
  }

  private ArrayList groupPrepChargeLines(ArrayList prepChargeLines)
  {
    if (prepChargeLines == null)
    {
      return null;
    }
    ArrayList sorted = new ArrayList();
    Iterator it = prepChargeLines.iterator();
    VIssueHistory salesHist = null;
    VIssueHistory prev = null;
    int qty = 0;
    double amount = 0;
    while (it.hasNext())
    {
      salesHist = (VIssueHistory) it.next();
      if (prev != null && !salesHist.equalsProductDepartmentWearer(prev))
      {
        prev.setQuantity(qty);
        prev.setPrepCharge(amount);
        sorted.add(prev);
        qty = 0;
        amount = 0;
      }
      qty += salesHist.getQuantity();

      amount += salesHist.getPrepCharge();

      prev = salesHist;
    }
    if (prev != null)
    {
      prev.setQuantity(qty);
      prev.setPrepCharge(amount);
      sorted.add(prev);
    }
    return sorted;
  }

  private ArrayList groupEmblemLines(ArrayList emblemLines)
  {
     if (emblemLines == null)
     {
       return null;
     }
     ArrayList sorted = new ArrayList();
     Iterator it = emblemLines.iterator();
     VEmblemHistory salesHist = null;
     VEmblemHistory prev = null;
     int qty = 0;
     double amount = 0;
     while (it.hasNext())
     {
       salesHist = (VEmblemHistory) it.next();
       if (prev != null && !salesHist.equalsProductDepartmentWearer(prev))
       {
         prev.setQuantity(qty);
         prev.setAmount(amount);
         sorted.add(prev);
         qty = 0;
         amount = 0;
       }
       qty += salesHist.getQuantity();

       amount += salesHist.getAmount();

       prev = salesHist;
     }
     if (prev != null)
     {
       prev.setQuantity(qty);
       prev.setAmount(amount);
       sorted.add(prev);
     }
     return sorted;

  }

  private ArrayList groupRepairLines(ArrayList repairLines)
  {
     if (repairLines == null)
     {
       return null;
     }
     ArrayList sorted = new ArrayList();
     Iterator it = repairLines.iterator();
     VRepairHistory salesHist = null;
     VRepairHistory prev = null;
     double minutes = 0;
     double amount = 0;
     int quantity = 0;
     while (it.hasNext())
     {
       salesHist = (VRepairHistory) it.next();
       if (prev != null && !salesHist.equalsRepairDepartmentWearer(prev))
       {
         prev.setMinutes(minutes);
         prev.setAmount(amount);
         prev.setQuantity(quantity);
         sorted.add(prev);
         minutes = 0;
         amount = 0;
         quantity = 0;
       }
       quantity += salesHist.getQuantity();
       minutes += salesHist.getMinutes();
       amount += salesHist.getAmount();

       prev = salesHist;
     }
     if (prev != null)
     {
       prev.setQuantity(quantity)     ;    
       prev.setMinutes(minutes)     ;       
       prev.setAmount(amount);
       sorted.add(prev);
     }
     return sorted;

  }
 
 
  // Begin DTO STUFF
  // pay by customer record for DTO
  private String getPayByCustomerRecordDTO(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr)
  {
  
    // Bedrijfsgegevens Pay-by-klant
    // Betalingsgegevens
    numberOfRecordsPerPlant++;    
    numberOfRecordsPerPayBy = 1; // Er is niet samengevat, dus 1 plus 1
    numberOfInvoicesPerPayBy = 0;
    Date maxDueDate = ih.getPaymentTermsDueDate(); // initialize the date
    Date maxInvoiceDate =  ih.getInvoiceDate();
    Date minStartDate = ih.getStartDate();
    Date maxEndDate = ih.getEndDate();
    
    Date nullDate = ABSUtil.getABSMaxDate(); // set in MySQL / data as a null date
   
    double sumTotalAmountExclVat = 0;
    double sumTaxAmount = 0;
    double sumPayThisAmount = 0;
    if (allInvoices != null && allInvoices.size() > 0 && ih.getPayByCustomer() != null)
    {
      DTOInvoiceHeaderForExportStralfors oih = null;
      Iterator it = allInvoices.iterator();
      while(it.hasNext())
      {    
        oih = (DTOInvoiceHeaderForExportStralfors)it.next();
        if (oih != null && oih.getPaybycustomer_link_id() > 0 && oih.getPaybycustomer_link_id() == ih.getPayByCustomer().getID())
        {
          sumTotalAmountExclVat += ABSUtil.round(oih.getTotalamountexclvat(),2);
          sumTaxAmount += ABSUtil.round(ABSUtil.round(oih.getPaythisamount(), 2) - ABSUtil.round(oih.getTotalamountexclvat(), 2), 2);
          sumPayThisAmount += ABSUtil.round(oih.getPaythisamount(), 2);             
          if (oih.getPaymenttermsduedate() != null && ABSUtil.compareSQLDates(oih.getPaymenttermsduedate(),nullDate) != 0)
          { 
            if (ABSUtil.compareSQLDates(oih.getPaymenttermsduedate(),maxDueDate) > 0)
            {
              maxDueDate = oih.getPaymenttermsduedate();
            }
          }
          if (oih.getInvoiceDate() != null && ABSUtil.compareSQLDates(oih.getInvoiceDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getInvoiceDate(),maxInvoiceDate) > 0)
            {
              maxInvoiceDate = oih.getInvoiceDate();
            }
          }
          if (oih.getEndDate() != null && ABSUtil.compareSQLDates(oih.getEndDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getEndDate(),maxEndDate) > 0)
            {
              maxEndDate = oih.getEndDate();
            } 
          }
          if (oih.getStartDate() != null && ABSUtil.compareSQLDates(oih.getStartDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getStartDate(),minStartDate) < 0)
            {
              minStartDate = oih.getStartDate();
            } 
          }
        }
      }
    }
    
    //****** Add the specific record for the pay by customer information ******************************************
        
    String sbuff = ""; // the complete record
        
    // Instellingsrecord
    sbuff = "PB|"; // 	0	
    sbuff += formatNumber(plantSeqNr, 2, false, true) + "|"; // 1	
       
		// Bedrijfsgegevens Pay-by-klant
    // Algemene gegevens
    sbuff += formatNumber(envelopeNr, 4, false, true) + "|"; // 2 int
    sbuff += formatString(ih.getPayByCustomer().getName(),40) + "|";// 3 char
    sbuff += formatString(ih.getPayByCustomer().getExtraname1(),40) + "|";// 4 char
    sbuff += formatString(ih.getPayByCustomer().getExtraname2(),40) + "|";// 5 char
          	
    // 10 + 2 Adres
    sbuff += formatString(ih.getPayByCustomer().getContactPersonName(),40) + "|";// 6 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(),30) + "|";// 7 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(),30) + "|";// 8 char
   	    	   	    		    	    	    	    	 	    	    	 	    	
    sbuff += formatString(ih.getPayByCustomer().getCountry().getCode(),3) + "|"; // 9 char 
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(),15) + "|";// 10 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(),30) + "|";// 11 char
       
   	// 13 + 2
		// Betalingsgegevens
    String hlp = "";
    if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
    {
      hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
      hlp = removeCrLF(hlp);
    }
   	 	
   	// 18 + 2
   	sbuff += formatString(hlp, 40) + "|";// 12 char
   	
   	// Rekeningnummer
   	sbuff += formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + "|";// 13 int
   	
   	// Meest verlopen vervaldatum
   	sbuff += formatDate(maxDueDate) + "|";// 14 char(8)
   	
   	// Hoogste factuurdatum
   	sbuff += formatDate(maxInvoiceDate) + "|";// 15 char(8)
   	
   	sbuff += formatString(ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";// 16	
    
   	
    sbuff += formatAmount(sumTotalAmountExclVat, 12, false) + "|";// 17 excl. BTW
    sbuff += formatAmount(sumTaxAmount, 12, false) + "|";// 18 BTW bedrag
    sbuff += formatAmount(sumPayThisAmount, 12, false) + "|";// 19 Incl. BTW
      
  	// 32 + 2
  	
  	// begin datum
  	sbuff += formatDate(minStartDate) + "|";// 20 char(8)
  	
  	// eind datum
  	sbuff += formatDate(maxEndDate) + "|";//21 char(8)
  	
		hlp = "N"; // indien 5, Acceptgiro en aanwezig in debiteurenbijlage, dan Y
    String hlp2 = "";  

    //factuur in medium 5 en er is acceptgiro van toepassing
    if (ih.getPayByCustomer().getPaymentType() == 5 && existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID())) // Aanvullende gegevens Acceptgiro
    {
      hlp = "Y";
              
      // 22 + 2
      // rekeningnummer oorspronkelijke pay by klant (voor overschrijving)
      if(ih.getPayByCustomer().getCustomerBillingInfo() != null)
      {
      	hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
      }
    }
   	
    sbuff += formatString(hlp, 1) + "|";// 22 Y/N char 1 required!
    sbuff += formatString(hlp2, 10) + "|";// 23 char 10
   	
    hlp = "";
    
    // OCR TEKST 36 + 2
    if (ih.getPayByCustomer().getPaymentType() == 5 && acceptGiroFormat == 4)
    {
    	hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber());
    } // end if    
         	
    sbuff += formatString(hlp, 30) + "|";//24 char 30		        	     	       
    
    // REKENINGNUMMER ONTVANGER
    hlp = "";
    if(ih.getPayByCustomer().getCustomerBillingInfo() != null && ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)
    {
      hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount(); // Input validatie moet nog
    }
       	
    sbuff += formatString(hlp, 30) + "|";// 25 char 30
    
    // Erkenningsnummer. 40 + 2
    hlp = "";
  	if (laundryBank != null)
    {
      hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
    }
    sbuff += formatString(hlp, 8) + "|"; // 26 char 8   	    	  

    // Billing comment of the pay by customer
    hlp = "";
    try
    {
      if (ih.getPayByCustomer() != null)
      {
        hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    hlp = removeCrLF(hlp);
    sbuff += formatString(hlp, 300) + "|"; // 27 char 300

    // Number of invoice copies
    hlp = "";
    if (ih.getPayByCustomer() != null)
    {
      hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies(), 1, false, false);
    }
    sbuff += hlp; // 28

    return sbuff + "\r\n";
  }

  private String getPayByListDetailsDTO(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr) throws ServerArchipelException
  {
    ArrayList payByInvoices = new ArrayList();
    Iterator itp = null; // original invoices
    DTOInvoiceHeaderForExportStralfors oih = null; // used for handling concerning DTO domain specific 
    String sbuff = "";
    try
    {
      if (allInvoices != null && ih.getPayByCustomer() != null)
      {        
        itp = allInvoices.iterator();
        while (itp.hasNext())
        {
          oih = (DTOInvoiceHeaderForExportStralfors)itp.next(); //cast to DTO object
          if (oih.getPayBycbicustomer_id() > 0 && oih.getPayBycbicustomer_id() == ih.getPayByCustomer().getID())
          {
            payByInvoices.add(oih);
          }
        }        
      }
      if (payByInvoices == null || payByInvoices.size() == 0)
      {
        return "";
      }

      //the payByInvoices Collection contains DTO elements, they are converted back to Invoice Header Objects
      InvoiceHeader child = null;
      Iterator itc = null; //child invoices
      ArrayList childs = null;
      itp = payByInvoices.iterator();
      StringBuilder sbuffSB = new StringBuilder();
      InvoiceHeader oihIH = null;
      while (itp.hasNext())
      {
        oih = (DTOInvoiceHeaderForExportStralfors)itp.next();
        oihIH = pdInvoiceHeader.fromDTOToInvoiceHeader(oih);        
        sbuffSB.append(this.getPayByDetailRecord(null, oihIH, envelopeNr));
        
      } 
      sbuff += sbuffSB.toString();
    }
    catch (Exception e)
    {
    	ExceptionHandlerServer.handle(e);
    }
    return sbuff;
  }
}
