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

  }
