package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the non-thread-safe SimpleDateFormat and
 * NumberFormat fields and per-export state such as volvoNumberOfRows are never shared between
 * exports.
 */
@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

  private ABSResourceBundle res1;

  protected static final char DECIMAL_SEPARATOR = '.';

  protected static final char SPACE = ' ';

  protected static final char REPLACE_SEPARATOR = ',';

  protected static final char SEPARATOR = ';';

  protected static final char ENDING_CHAR = (char) 26;

  protected static final String NEWLINE = "\r\n";

  protected static final String PIPE = "|";

  private static final String TAB = "\t";

  private static final String UNDERSCORE = "_";

  private static final String LOG_NAME = "ExpEDIFAKT";

  private static final String CRLF = "\r\n";

  private static final String CR = "\r";

  private static final String LF = "\n";

  private static final long CUSTOMERNR_253 = 253;

  private static final long CUSTOMERNR_248 = 248;

  private static final long CUSTOMERNR_264 = 264;

  private static final long CUSTOMERNR_218 = 218;

  public static final int COL1 = 12;

  public static final int COL2 = 10;

  public static final int COL3 = 12;

  public static final int COL4 = 30;

  public static final int COL5 = 14;

  public static final int COL6 = 20;

  public static final String OIO_HEAD_TEXT = "HEAD";

  public static final byte OIO_HEAD_LEN = 15;

  public static final String OIO_HEAD_VERSION = "1.5";

  public static final byte OIO_HEAD_VERSION_LEN = 5;

  /**
   * Captured when the instance is created, so initialize() reads the language and business unit of
   * the session active at that moment.
   */
  protected Session session = AppServer.getCurrentSession();

  protected IPDCustomer pdCustomer;

  protected IPDContactPerson pdContactPerson;

  protected IPDInvoiceHeader pdInvoiceHeader;

  protected IPDInvoiceLineType pdInvoiceLineType;

  protected IPDInvoiceLine pdInvoiceLine;

  protected IPDBusinessUnit pdBusinessUnit;

  protected IPDPlant pdPlant;

  protected IPDProductListPerCustomer pdProductListPerCustomer;

  protected IPDProduct pdProduct;

  protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

  protected IPDWeighingCategory pdWeighingCategory;

  protected IPDWearerFunction pdWearerFunction;

  protected IPDPackingNote pdPackingNote;

  protected IPDPackingNoteLine pdPackingNoteLine;

  protected IPDContractsPerCustomer pdContractsPerCustomer;

  protected IPDTaxGroup pdTaxGroup;

  protected IPDBankInstitution pdBankInstitution;

  protected IPDAddress pdAddress;

  protected IPDCountry pdCountry;

  protected IPDEmployee pdEmployee;

  protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

  protected SimpleDateFormat dateFormat;

  protected SimpleDateFormat dateTimeFormat;

  protected DecimalFormat floatFormat;

  protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");

  protected SimpleDateFormat dateFormatS = new SimpleDateFormat("dd/MM/yy");

  protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");

  protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

  protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");

  protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");

  protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat(
      "dd.MM.yyyy HH':'mm':'ss");

  protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

  protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");

  private NumberFormat nf0;

  private NumberFormat nf2;

  private NumberFormat nf1;

  private int volvoNumberOfRows = 0;

  private static final int VOLVO_MAX_NR_OF_AMOUNT_DECIMALS = 2;

  private static final int VOLVO_MAX_NR_OF_PRICE_DECIMALS = 2;

  protected InvoiceLineType[] invoiceLineTypes;

  protected BusinessUnit businessUnit;

  protected String laundryGroupVATNo;

  protected long ediGeneralInvNo;

  protected long lastResValueDebtorID = -1;

  protected String charsetName = "";

  private boolean hasEdiFaktLgr;

  private boolean hasEdiFaktVolvo;

  private boolean hasEdiFaktOIO;

  private boolean hasEdiFaktStd;

  private HashMap invoiceLineTypesDesc = null;

  private int bookKeepingSystem;

  @PostConstruct
  public void initialize() throws ServerArchipelException {
    // The bundle locale combines the session language code in lower case with the JVM default
    // country, not the plant's country.
    res1 = ABSResourceBundle.getBundle("EdiFakt_Res", new Locale(session
        .getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault()
        .getCountry()));
    // Plant stays null if the business unit lookup fails; every later plant-dependent setting then
    // keeps its default.
    Plant plant = null;
    try {
      plant = session.getCurrentBusinessUnit().getPlant();
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "" + e.getMessage());
    }
    // The charset setting falls back to 0 on any failure, and 0 is still passed through the
    // charset mapping below.
    int chset = 0;
    try {
      chset = AppServer.getInstance().getIntSettingValue(plant,
          "EXPORTCHARSET");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Error getting system setting EXPORTCHARSET");
      chset = 0;
    }
    charsetName = ABSUtil.getCharsetForSystemSetting(chset);

    dateFormat = new SimpleDateFormat("yyyyMMdd");
    // The quoted literals produce a suffix shaped "_yyyyMMdd_HHhmm", with a literal 'h' between
    // hour and minute, suited to appending to a file name.
    dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");
    // Always at least one and at most two decimals, with no grouping, so 3 becomes "3.0" and 2.125
    // becomes "2.13" under HALF_UP. The decimal symbol follows the JVM default locale.
    floatFormat = new DecimalFormat("###0.0#");
    floatFormat.setRoundingMode(RoundingMode.HALF_UP);
    try {
      // Without a plant the VAT number is left null, not empty.
      if (plant != null) {
        laundryGroupVATNo = AppServer.getInstance().getStringSettingValue(plant,
            "LAUNDRYGROUPVATNO");
      }
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    // Each module flag is reset to false first, so a null plant or a failed lookup leaves that
    // export variant disabled.
    hasEdiFaktLgr = false;
    try {
      if (plant != null) {
        hasEdiFaktLgr = AppServer.getInstance().hasModule(plant.getCode(),
            "EDIFAKTLGR");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "EDIFAKTLGR");
      hasEdiFaktLgr = false;
    }

    hasEdiFaktVolvo = false;
    try {
      if (plant != null) {
        hasEdiFaktVolvo = AppServer.getInstance().hasModule(plant.getCode(),
            "EDIFAKTVOLVO");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "EDIFAKTVOLVO");
      hasEdiFaktVolvo = false;
    }

    hasEdiFaktStd = false;
    try {
      if (plant != null) {
        hasEdiFaktStd = AppServer.getInstance().hasModule(plant.getCode(),
            "EDIFAKTSTD");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "EDIFAKTSTD");
      hasEdiFaktStd = false;
    }

    // These formatters use the JVM default locale and its default HALF_EVEN rounding, so nf0 turns
    // 12.5 into "12" and 13.5 into "14". Grouping is off so values such as 1234 print without
    // separators.
    nf0 = NumberFormat.getInstance();
    nf0.setMinimumFractionDigits(0);
    nf0.setMaximumFractionDigits(0);
    // Parsing with these formatters stops at the decimal separator and returns only the integer
    // part.
    nf0.setParseIntegerOnly(true);
    nf0.setGroupingUsed(false);
    nf1 = NumberFormat.getInstance();
    // nf1 and nf2 are configured identically: always exactly two decimals, so 7 prints as "7.00"
    // (with the locale's separator).
    nf1.setMinimumFractionDigits(2);
    nf1.setMaximumFractionDigits(2);
    nf1.setParseIntegerOnly(true);
    nf1.setGroupingUsed(false);

    nf2 = NumberFormat.getInstance();
    nf2.setMinimumFractionDigits(2);
    nf2.setMaximumFractionDigits(2);
    nf2.setParseIntegerOnly(true);
    nf2.setGroupingUsed(false);

    // Plant may still be null here. Any failure leaves the bookkeeping system at 0.
    try {
      bookKeepingSystem = AppServer.getInstance().getIntSettingValue(plant,
          "BOOKKEEPINGSYSTEM");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Error getting system setting BOOKKEEPINGSYSTEM");
      bookKeepingSystem = 0;
    }

  }

}
