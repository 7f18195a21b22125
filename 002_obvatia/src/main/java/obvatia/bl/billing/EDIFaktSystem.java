/*
 * Turns invoices into the text files that several electronic-invoicing receivers read. The formats
 * are fixed-width tagged segment files (one per invoice), 1024-column record files with
 * consolidated and condensed invoices plus two side reports, one flat record per invoice line,
 * UNA/UNB/UNH segment messages, and pipe-separated header and line files for four fixed debtor
 * numbers. Each public entry loads the business unit and plant, reads directory, file-name and
 * module settings through AppServer, selects invoices through the DAL fields, builds records with
 * the private string builders and writes them in the charset chosen at initialization. Run state
 * such as the business unit, the line types indexed by ID, a general sequence number and a segment
 * counter lives in fields, so a builder only works after its entry method has set them. Progress
 * goes to a ProxyCallbackProgressListener when one is given, and to log writers or
 * scheduled-process log files.
 */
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
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.util.ABSFolders;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.SelectionCriteria;
import obvatia.util.HelperTools;
import obvatia.bl.HelperService;
import obvatia.bl.contract.ContractsPerCustomer;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

/**
 * A Spring service with prototype scope: every lookup gets a new instance, so the per-run fields
 * below (business unit, sequence numbers, counters, formatters) are not shared between instances
 * handed out separately. Two exports started on one instance would still share them.
 */
@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

  private ABSResourceBundle res1;

  protected static final char DECIMAL_SEPARATOR = '.';

  protected static final char SPACE = ' ';

  protected static final char REPLACE_SEPARATOR = ',';

  protected static final char SEPARATOR = ';';

  /**
   * Same character code that the consolidated-record export writes after its last record through
   * exportFile.write(26).
   */
  protected static final char ENDING_CHAR = (char) 26;

  protected static final String NEWLINE = "\r\n";

  protected static final String PIPE = "|";

  private static final String TAB = "\t";

  private static final String UNDERSCORE = "_";

  private static final String LOG_NAME = "ExpEDIFAKT";

  private static final String CRLF = "\r\n";

  private static final String CR = "\r";

  private static final String LF = "\n";

  /**
   * The four debtor numbers that exportInvoicesToEDI and exportInvoiceToEDI compare against as
   * literal values. A change of the accepted debtors has to be made at those comparisons as well.
   */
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

  /**
   * Same values as the literals that writeInvoiceToFile writes into its HEAD segment (tag in 15
   * columns, version in 5). That method writes the literals directly.
   */
  public static final String OIO_HEAD_TEXT = "HEAD";

  public static final byte OIO_HEAD_LEN = 15;

  public static final String OIO_HEAD_VERSION = "1.5";

  public static final byte OIO_HEAD_VERSION_LEN = 5;

  /**
   * Taken once when the instance is built. initialize and every export read the language, the
   * current business unit and the user profile from this session.
   */
  protected Session session = AppServer.getCurrentSession();

  /**
   * Data-access objects used by the exports. This class never assigns them, so they must be
   * provided before an export runs; otherwise the first call through one of them throws
   * NullPointerException.
   */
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

  /**
   * Built in initialize. dateFormat gives yyyyMMdd for the side-file names. dateTimeFormat gives
   * an underscore, the date, an underscore, the hour, the letter h and the minutes, used as a
   * log-file name suffix. floatFormat rounds HALF_UP to one or two decimals.
   */
  protected SimpleDateFormat dateFormat;

  protected SimpleDateFormat dateTimeFormat;

  protected DecimalFormat floatFormat;

  /**
   * Grouped, two-decimal amounts for the protocol and the condensed report. DecimalFormat takes
   * the grouping and decimal signs from the default locale, so 1234.5 shows as 1,234.50 or
   * 1.234,50.
   */
  protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");

  /**
   * SimpleDateFormat keeps internal state, so these per-instance formatters must not be used by
   * two threads at once. Each pattern is used by a different record layout: short day/month/year,
   * dotted day/month/year, compact yyyyMMdd, dashed day-month-year, yyMMdd for UNB.
   */
  protected SimpleDateFormat dateFormatS = new SimpleDateFormat("dd/MM/yy");

  protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");

  protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

  protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");

  protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");

  protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat(
      "dd.MM.yyyy HH':'mm':'ss");

  protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

  protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");

  /**
   * Number formatters set up in initialize; see there for their settings.
   */
  private NumberFormat nf0;

  private NumberFormat nf2;

  private NumberFormat nf1;

  /**
   * Segment counter for the UNH message being built. getVolvoInvoice resets it to 0, and each
   * segment builder adds one per segment it appends. The trailer builder adds one for UNT itself
   * and writes the total into UNT.
   */
  private int volvoNumberOfRows = 0;

  /**
   * The segment builders cap the amount and price decimals at the literal 2 rather than reading
   * these two constants.
   */
  private static final int VOLVO_MAX_NR_OF_AMOUNT_DECIMALS = 2;

  private static final int VOLVO_MAX_NR_OF_PRICE_DECIMALS = 2;

  /**
   * Line types indexed by their type ID, filled by retrieveInvoiceLineTypes with 35 entries.
   * getEANNumberAndNANNumber reads it, so retrieveInvoiceLineTypes must run first, and line type
   * IDs must stay below 35 or the lookup throws ArrayIndexOutOfBoundsException.
   */
  protected InvoiceLineType[] invoiceLineTypes;

  /**
   * Set by every entry that runs on the session business unit. The record builders read its ILN,
   * VAT numbers and plant from here.
   */
  protected BusinessUnit businessUnit;

  /**
   * Read from the LAUNDRYGROUPVATNO setting in initialize and left null when the plant is unknown.
   * Written into the 169-column SE records and the 15-column field at the start of the flat line
   * records.
   */
  protected String laundryGroupVATNo;

  /**
   * Next value of the EDIGENERALINVNO sequence, drawn once per run of the consolidated-record
   * export and once per run of the segment export. It ties one file together: it is the ABO
   * reference, the number of the condensed 500 record, the UNB/UNZ reference and the base of every
   * UNH reference.
   */
  protected long ediGeneralInvNo;

  /**
   * Debtor whose residual value invoices were last announced, kept between calls. The "processing
   * residual value invoices" message is written only when the debtor changes. It starts at -1 and
   * is never reset.
   */
  protected long lastResValueDebtorID = -1;

  /**
   * Charset for every file writer; it stays "" only when getCharsetForSystemSetting returns that.
   */
  protected String charsetName = "";

  /**
   * Module flags. initialize sets the first two and the last; exportInvoicesToEDIFaktOIO sets
   * hasEdiFaktOIO on each call. Each flag is true only when the plant has the module.
   */
  private boolean hasEdiFaktLgr;

  private boolean hasEdiFaktVolvo;

  private boolean hasEdiFaktOIO;

  private boolean hasEdiFaktStd;

  /**
   * Line type number (as String) mapped to its description in the plant language, rebuilt on each
   * exportInvoicesToEDIFaktOIO call.
   */
  private HashMap invoiceLineTypesDesc = null;

  /**
   * Value 10 hands the whole master-account export to the DAL; any other value, including the
   * fallback 0, runs the exports in this class.
   */
  private int bookKeepingSystem;

  /**
   * Runs once after Spring creates the bean. Loads the EdiFakt_Res bundle for the session language
   * with the JVM default country, resolves the current plant, then reads the export charset, the
   * laundry group VAT number, three module flags and the bookkeeping system. A failed lookup is
   * only logged and leaves a default: charset setting 0, flags false, bookkeeping 0, VAT number
   * null. A missing plant therefore never stops construction.
   */
  @PostConstruct
  public void initialize() throws ServerArchipelException {
    res1 = ABSResourceBundle.getBundle("EdiFakt_Res", new Locale(session
        .getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault()
        .getCountry()));
    // Stays null when the session has no business unit or plant. The module-flag and VAT-number
    // reads below are guarded and skipped then. The charset and bookkeeping reads are still called
    // with null and fall back to 0 if that throws.
    Plant plant = null;
    try {
      plant = session.getCurrentBusinessUnit().getPlant();
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "" + e.getMessage());
    }
    int chset = 0;
    try {
      chset = AppServer.getInstance().getIntSettingValue(plant,
          "EXPORTCHARSET");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Error getting system setting EXPORTCHARSET");
      chset = 0;
    }
    // Every OutputStreamWriter in this class is opened with this charset name.
    charsetName = ABSUtil.getCharsetForSystemSetting(chset);

    // Built here, not at the field declarations, together with the other session-dependent setup.
    dateFormat = new SimpleDateFormat("yyyyMMdd");
    // Quoted parts are literal text, so only the date and time letters are replaced.
    dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");
    floatFormat = new DecimalFormat("###0.0#");
    // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 becomes 0.13 rather than 0.12.
    floatFormat.setRoundingMode(RoundingMode.HALF_UP);
    try {
      if (plant != null) {
        laundryGroupVATNo = AppServer.getInstance().getStringSettingValue(plant,
            "LAUNDRYGROUPVATNO");
      }
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    // Each flag is reset to false first, so a plant without the module or a failed lookup leaves
    // the export disabled.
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

    // Whole numbers without grouping in the default locale, so 1234567 prints as "1234567". Used
    // for invoice, debtor and sequence numbers, where a separator would break fixed-width fields.
    nf0 = NumberFormat.getInstance();
    nf0.setMinimumFractionDigits(0);
    nf0.setMaximumFractionDigits(0);
    nf0.setParseIntegerOnly(true);
    nf0.setGroupingUsed(false);
    // Exactly two decimals without grouping: 1234.5 prints as "1234.50" or "1234,50" depending on
    // the default locale. Callers strip the separator with removeDot to get hundredths.
    nf1 = NumberFormat.getInstance();
    nf1.setMinimumFractionDigits(2);
    nf1.setMaximumFractionDigits(2);
    nf1.setParseIntegerOnly(true);
    nf1.setGroupingUsed(false);

    // Same settings as nf1. Used for tax rates in TAX segments, where the separator is kept, so 21
    // prints as "21.00" or "21,00" depending on the locale.
    nf2 = NumberFormat.getInstance();
    nf2.setMinimumFractionDigits(2);
    nf2.setMaximumFractionDigits(2);
    nf2.setParseIntegerOnly(true);
    nf2.setGroupingUsed(false);

    // Read with the plant resolved above, which may be null.
    try {
      bookKeepingSystem = AppServer.getInstance().getIntSettingValue(plant,
          "BOOKKEEPINGSYSTEM");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Error getting system setting BOOKKEEPINGSYSTEM");
      bookKeepingSystem = 0;
    }

  }

	/*********************************************************************************
	 * Skriv en faktura til en fil i EDI-biblioteket og returner debitorens EDI-metode<p>
	 * 
	 * 
	 ***********************************************************************************/							
	private int writeInvoiceToFile (InvoiceHeader invoice, File EDIDir, ScheduledProcessLogFile logFirst, ScheduledProcessLogFile logSecond, ScheduledProcessLogFile logThird, boolean exportedFromScheduleProcess)
	{
		
		// Writes one invoice into a file named BTS plus the invoice number, with extension .EDI
		// for EDI method 3, .OIO for method 4 and .err for any other method. Returns the debtor's
		// EDI method, or -1 when writing or closing failed. Each segment is a tag in 15 columns,
		// fields padded or cut by formatString, and CRLF. The invoice passed in is changed:
		// leading tax lines are removed from its line list, and billed and adjustment quantities
		// of the remaining lines are rewritten.
		int linenumber = 1;
		String s = "";
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		// The debtor's method picks both the file extension and the supplier identifier and scheme
		// written in INV_SU.
		int EDIMethod = invoice.getDebtor().getEdiMethod();

		// Default name; methods 3 and 4 replace it below. Any other method still gets a full file,
		// with the .err extension.
		String namecode = "BTS" + invoice.getInvoiceNumber() +".err";
		if(EDIMethod == 3) // EDI
		{
			namecode = "BTS" + invoice.getInvoiceNumber() +".EDI";
		}
		if(EDIMethod == 4) // OIO
		{
			namecode = "BTS" + invoice.getInvoiceNumber() +".OIO";
		}
		
		try
		{
			file = new File(EDIDir, namecode);
			// append is false, so exporting the same invoice again overwrites the earlier file.
			fos = new FileOutputStream(file, false);
			osw = new OutputStreamWriter(fos,charsetName);
			// HEAD segment: the tag and the format version, each padded to its width.
			osw.write(formatString("HEAD",15));
			osw.write(formatString("1.5",5));
			osw.write("\r\n");
			osw.write(formatString("INV",15));
			// The invoice number formatted by nf0 is split after three digits with a hyphen and
			// padded to 35, so 123456789 becomes "123-456789". A number of three digits or fewer
			// keeps a trailing hyphen: 42 becomes "42-".
			String s1 = nf0.format(invoice.getInvoiceNumber());
			s1 =  formatString((s1.length() < 3 ? s1 : s1.substring(0,3)) + "-" + (s1.length() > 3 ? s1.substring(3) : "")   ,35);
			osw.write(s1);
			// The date's toString text, padded or cut to 10 columns.
			osw.write(formatString(invoice.getInvoiceDate().toString(),10));
			// A negative payable amount writes PCM; zero or a positive amount writes PIE.
			if(invoice.getPayThisAmount() < 0)						
				osw.write(formatString("PCM",35));
			else
				osw.write(formatString("PIE",35));
			
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			
			// The bill-to EAN when it is set, otherwise the literal "DK"; INV_BY below uses the
			// same rule.
			if(invoice.getBillToEANNumber() != null && invoice.getBillToEANNumber().length() > 0 )
				osw.write(  formatString(invoice.getBillToEANNumber() ,35));
			else
				osw.write(  formatString("DK" ,35));
				
		
			// The pay-by customer's number when there is one, otherwise the debtor's number.
			osw.write(formatString(nf0.format( (invoice.getPayByCustomer() != null ? invoice.getPayByCustomer().getNumber() : invoice.getDebtor().getNumber())) ,35));			
			osw.write(formatString("Liniespecificeret" ,35));
			osw.write(formatString(invoice.getInvoiceDate().toString(),10));
			osw.write("\r\n");
			
		
			// exportInvoicesToEDIFaktOIO stamps EDIDate after a successful write, so a set EDIDate
			// means the invoice goes out again and gets an extra note segment first.
			if (invoice.getEDIDate() != null)
			{
			 	
			 	osw.write(formatString("INV_NOTE",15));
			 	s = "Bemaerk: Annulere tidligere fremsendte";
				osw.write(formatString(s,70));
				osw.write("\r\n");
			 
			}
		
			// The comment is cut into 70-column notes, one INV_NOTE segment each. A 150-character
			// comment gives notes of 70, 70 and 10 characters, and the loop ends when the
			// remainder is empty.
			s = invoice.getInvoiceComments();
			while(s != null && s.length() > 0)
			{
			 	osw.write(formatString("INV_NOTE",15));
				osw.write(formatString(s,70));
				osw.write("\r\n");
			 	s = (s.length() > 70 ? s.substring(70) : "");
			}
			// INV_BY: buyer EAN (or "DK") with scheme EAN, accounting string, bill-to name,
			// street, three blank fields, city, 9-column zip and 2-column country code of the
			// bill-to customer.
			osw.write(formatString("INV_BY",15));
			if(invoice.getBillToEANNumber() != null && invoice.getBillToEANNumber().length() > 0 )
				osw.write(  formatString(invoice.getBillToEANNumber() ,35));
			else
				osw.write(  formatString("DK" ,35));
			osw.write(formatString("EAN",15));
			osw.write(formatString(invoice.getAccountingStringFromBillTo(),35));				
			osw.write(formatString(invoice.getBillToCustomer().getName() ,35));
			osw.write( formatString("Fakturering",35));
			osw.write( formatString(invoice.getStreet1(),35));
			osw.write( formatString("",35));
			osw.write( formatString("",35));
			osw.write( formatString("",35));
			
			osw.write(   formatString(invoice.getCity(),35));				
			osw.write( formatString(invoice.getZipCode(),9));
			osw.write( formatString(invoice.getBillToCustomer().getCountry().getCode(),2));
			osw.write("\r\n");
			// INV_BY_CTA: debtor contact data. The number gets the prefix "000", so debtor 512 is
			// written as "000512", followed by name, phone, fax and e-mail.
			osw.write(formatString("INV_BY_CTA",15));
			
			osw.write(   formatString("000" + nf0.format(invoice.getDebtor().getNumber()),35));				
			osw.write(   formatString(  invoice.getDebtor().getName()     ,35));
			osw.write(    formatString(invoice.getDebtor().getPhoneNo(),35));
			osw.write(    formatString(invoice.getDebtor().getFaxNo(),35));
			osw.write(    formatString(invoice.getDebtor().getEMail(),35));		
			osw.write(    formatString("INDKOBSANSVARLIG",35));		
			osw.write("\r\n");
				
			// INV_SU: supplier. The identifier and its scheme (CVR or EAN) depend on whether the
			// method is 4. Fixed name and address text follow, then the invoicing business unit's
			// VAT number, description and plant phone, fax and e-mail.
			osw.write(formatString("INV_SU",15));
			
			osw.write(formatString( (EDIMethod == 4 ? "27339506" : "5790000428410"),35));
			osw.write(	  formatString(  (EDIMethod == 4 ? "CVR" : "EAN")     ,15));
			
			osw.write(formatString("",35));
			osw.write(formatString("Example Laundry Company",35));
			osw.write(formatString("Betaling",35));
			osw.write(formatString("Example Street 1",35));
			osw.write(formatString("",35));
			osw.write(formatString("",35));
			osw.write(formatString("",35));
			osw.write(formatString("Exampletown",35));
			osw.write(formatString(  "0000",9));
			osw.write(formatString(  "DK",2));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getVatNumber() ,15));
			osw.write(formatString("CVR",15));		

			osw.write(     formatString( "" ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getDescription(),35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getPhoneNo() ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getFaxNo() ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getEMail(),35));
			osw.write("\r\n");
			
			// INV_PAT_01: payment terms with the due date and a payment reference built from the
			// invoice number.
			osw.write(formatString("INV_PAT_01",15));
			
			osw.write(formatString("71",15));
			osw.write(formatString(invoice.getPaymentTermsDueDate().toString(),10));
			osw.write(formatString("INDBETALINGSKORT",20));
			
			
			// The invoice number right-aligned in 15 columns filled with '0', followed by the
			// digit ABSUtil.getCheckDigitDK2 computes over the number left-padded to 14. Invoice
			// 42 gives "000000000000042" plus that digit.
			s = formatString(String.valueOf(invoice.getInvoiceNumber()),15,true,'0');
			
			osw.write(  s    +    ABSUtil.getCheckDigitDK2(ABSUtil.LeftPad(String.valueOf(invoice.getInvoiceNumber()), 14, '0')) );
			osw.write(formatString("88949099",8));
			osw.write(formatString("",1));
			osw.write(formatString("88949099",34));
			osw.write(formatString("FIK",10));
			osw.write(formatString("",35));
			osw.write(formatString("3100",35));
			
			osw.write(formatString("Danske Bank",35));
			osw.write(formatString("",20));
			osw.write(formatString("",20));
			osw.write("\r\n");
			
			// [0] sums the taxable base (over amount), [1] the tax amount and [2] the percentages
			// of the first two leading tax lines.
			double amountTax[] = new double[3];//gem de 2 første momslinier (som oftest gældende)
			byte taxCount = 0;
			ArrayList<InvoiceLine> invoiceLines = invoice.getInvoiceLines();
			
			// Leading tax lines (type 18) are taken out of the invoice's own list through the
			// iterator, so the line loop below does not write them as INV_LIN. A type 18 line that
			// comes after any other line stays in the list and is written as an ordinary line.
			if(invoiceLines.size() > 0 )
			{
				// momslinier i starten af listen opsamles og fjernes; første andre linie stopper opsamlingen
				Iterator<InvoiceLine> itr = invoiceLines.iterator();
				while(itr.hasNext())
				{
						
					InvoiceLine il = itr.next();
					if(il.getInvoiceLineType().getType() == 18) // momslinie
					{
						// Only the first two tax lines add to the sums; further ones are still
						// counted and removed. A zero percentage counts as 25. Type 18 lines must
						// be InvoiceLineVarious, or the casts throw ClassCastException.
						if(taxCount < 2)
						{
							amountTax[0] += ((InvoiceLineVarious)il).getOverAmount();
							amountTax[1] += il.getAmount();
							amountTax[2] +=(((InvoiceLineVarious)il).getPercentage() == 0 ? 25 : ((InvoiceLineVarious)il).getPercentage());
						}
						taxCount++;
						itr.remove();
					}
					else
						break;
					
				}
				
				// INV_TAX is written only when at least one leading tax line was found.
				if(taxCount > 0 )
				{
					osw.write(formatString("INV_TAX",15));
					osw.write(formatString("VAT",10));
					// Absolute amount, two decimals with the separator removed, right-aligned in
					// 18 with '0': 250.00 becomes "25000" and then "000000000000025000".
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[0])))),18,true,'0'));
					
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[1])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write(formatString("VAT",10));
					
					// String.valueOf of the summed percentage is cut to two characters: 25.0 gives
					// "25.0", which becomes "25".
					osw.write(formatString(String.valueOf(amountTax[2]),2)); 
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[0])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[1])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write("\r\n");
				}
			}		
	
			
			
			// INV_LEG: total without VAT and payable amount, both as absolute hundredths in 18
			// columns, each followed by the currency code.
			osw.write(formatString("INV_LEG",15));
			s = removeDot( String.valueOf( nf1.format( Math.abs(invoice.getTotalAmountExclVAT()))));
			osw.write(formatString(s,18,true,'0'));
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			s = removeDot( String.valueOf( nf1.format( Math.abs(invoice.getPayThisAmount()))));
			osw.write(formatString(s,18,true,'0'));
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			osw.write("\r\n");
			
			
			// Iterates over what is left after the tax lines were removed; linenumber starts at 1
			// for the first remaining line.
			Iterator<InvoiceLine> itr = invoiceLines.iterator();
			
			while(itr.hasNext())
			{
				InvoiceLine il = itr.next();
			
				StringBuffer sb = new StringBuffer("");
				sb.append(formatString("INV_LIN",15));
				// The line number right-aligned in 5 with '0', a space, then the invoice number in
				// 29: the third line becomes "00003 " followed by the number.
				sb.append(formatString(String.valueOf(linenumber++),5,true,'0') + " " + formatString(String.valueOf(invoice.getInvoiceNumber())  ,29));								

				// For types 1, 2 and 5, a service above 1 divides the billed quantity by it (12
				// with service 4 gives 3); otherwise the billed quantity is replaced by the
				// adjustment quantity. Types 16 and 6 are forced to 1. These setters change the
				// invoice line objects themselves.
				if(il.getInvoiceLineType().getType()  == 2 || il.getInvoiceLineType().getType()  == 1 || il.getInvoiceLineType().getType()  == 5)
				{
					if(il.getService() > 1 )										
						il.setBilledQty(il.getBilledQty() /il.getService()  );							
					else
						il.setBilledQty(il.getAdjustmentBilledQty());
				}
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
				{
					il.setBilledQty(1);
				}
			
				// Quantity as absolute ten-thousandths rounded to a whole number: 2.5 becomes
				// 25000.
				s =   String.valueOf(  Math.round(Math.abs(il.getBilledQty() * 10000)));
			
				sb.append( formatString(s,18,true,'0')); //	double: faktisk leveret mængde
				sb.append( formatString("STK",3));
				sb.append( formatString("N/A",6));
				
				// Types 16 and 6 keep the stored line amount; every other type is recomputed from
				// the adjusted quantity times the price. Quantity 3 at price 4.50 gives 13.50,
				// written as "1350" padded to 18 with '0'.
				double a =  il.getAmount();
				if(!(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6))
				{
					a = il.getBilledQty() * (il.getPrice());
				}
				
				s = removeDot( String.valueOf(  nf1.format( Math.abs(a)) ));			
				sb.append( formatString(s,18,true,'0'));
				
				sb.append( formatString(invoice.getCurrency().getCode(),3));

				sb.append("\r\n");
				osw.write(sb.toString());
				
				// A cost center whose export flag is 1 supplies its own requisition number, EAN
				// and accounting string; otherwise the invoice-level values are used. The line
				// needs a cost center or this call throws.
				int reportPriceOnEAN = il.getCostCenter().getExportEdi();
				
				osw.write(   formatString("INV_LIN_REF",15));
				    //REKVIRENTNUMMER
				
				if(reportPriceOnEAN == 1)
					osw.write(   formatString(   il.getCostCenter().getRequisitionNumber(),35));	    	
				else
					osw.write(   formatString(   invoice.getRequisitionNumber(),35));
				osw.write(formatString("N/A",35));
				osw.write("\r\n");
				// INV_LIN_REF_DP: delivery party, with the EAN and accounting string chosen by the
				// same cost-center flag, then customer and contact data of the line's invoice
				// header.
				osw.write(   formatString("INV_LIN_REF_DP",15));
				
				
				
				
				if(reportPriceOnEAN == 1) //omkostningsstedets ean nummer og bogføringskonto
				{
					osw.write(   formatString(   il.getCostCenter().getEanNumber() ,35));
				    osw.write(   formatString(   "EAN",15));
				    osw.write(   formatString(   il.getCostCenter().getAccountingString()   ,35));//bogføringskonto
				}	    
				else
				{
					osw.write(   formatString(   il.getInvoiceHeader().getDelToEANNumber()  ,35));
				    osw.write(   formatString(   "EAN",15));
				    osw.write(   formatString(   invoice.getAccountingString()   ,35));//bogføringskonto
				}
				
				
				// Customer name, then the customer number and the cost center code joined by a
				// space. The EDI contact person read below must not be null.
				osw.write( formatString(   il.getInvoiceHeader().getCustomer().getName()   ,35));
				osw.write(  formatString(   String.valueOf( il.getInvoiceHeader().getCustomer().getNumber() + " " + il.getCostCenter().getCode()   )   ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getName()   ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getPhone()   ,35));
				osw.write(     formatString(  il.getInvoiceHeader().getEDIContactPerson().getFax()  ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getEMail()   ,35));
				osw.write(  formatString(   ""    ,3));
				osw.write(  formatString(   "Leveringsadresse"    ,35));
				osw.write(  formatString(   il.getInvoiceHeader().getDeliveryAddress().getStreet()    ,35));
				osw.write(  formatString(   il.getInvoiceHeader().getDeliveryAddress().getStreet2()   ,35));
				osw.write(      formatString(  ""   ,35));
				osw.write(    formatString(   ""   ,35));
				osw.write(     formatString(  il.getInvoiceHeader().getDeliveryAddress().getCity()  ,35));
				osw.write(      formatString(  il.getInvoiceHeader().getDeliveryAddress().getZipCode()     ,9));	
				osw.write(      formatString(  il.getInvoiceHeader().getCustomer().getCountry().getCode()   ,2));	
				osw.write("\r\n");
				// INV_LIN_DR: PERIOD when the invoice has a next period start date, DELIVERYDATE
				// otherwise. The end date is the line header's next period end date when the
				// invoice has one, else the line header's invoice date; the start date is written
				// only for periods.
				osw.write(  formatString(   "INV_LIN_DR",15)) ;
				
				if(invoice.getNextPeriodStartDate() != null)
					osw.write(  formatString(   "PERIOD",35))  ;
				else
					osw.write(  formatString(   "DELIVERYDATE",35))  ;	
				osw.write(  formatString(   "2",35))  ;
				if(invoice.getNextPeriodEndDate() != null)
					osw.write(  formatString(   il.getInvoiceHeader().getNextPeriodEndDate().toString()   ,10))  ;
				else
					osw.write(  formatString(   il.getInvoiceHeader().getInvoiceDate().toString()    ,10))  ;		
				osw.write(  formatString(   ""   ,35))  ; 
				if(invoice.getNextPeriodStartDate() != null)
					osw.write(  formatString(   il.getInvoiceHeader().getNextPeriodStartDate().toString()   ,10))  ;
				else
					 	osw.write(  formatString(   "" ,10))  ;
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""   ,10))  ;
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""   ,10))  ;
			
				osw.write("\r\n");
				// INV_LIN_ITEM: the line code, or N/A when it is null, the description in 70
				// columns, then blank fields that keep the segment's fixed layout.
				osw.write(  formatString(   "INV_LIN_ITEM",15)) ;

				if(il.getCode() == null)
					osw.write(  formatString(   "N/A"   ,35))  ;
				else
					osw.write(  formatString(   il.getCode(),35))  ;

				osw.write(  formatString(   "N/A"   ,15))  ;
				osw.write(  formatString(   il.getDescription()  ,70))  ;		
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 	
				osw.write(  formatString(   ""  ,15))  ;	
				osw.write(  formatString(   ""   ,70))  ;	
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""   ,70))  ;
				osw.write(  formatString(   ""   ,6))  ;		
				osw.write("\r\n");
				// INV_LIN_PRI_BP: unit price as absolute hundredths. For types 16 and 6 the line
				// amount stands in for the price, matching their quantity of 1.
				osw.write(  formatString(   "INV_LIN_PRI_BP",15))  ;			
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					s = removeDot( String.valueOf( nf1.format( Math.abs(il.getAmount()))));
				else					
					s = removeDot(String.valueOf( nf1.format(Math.abs(il.getPrice()))));
				osw.write(formatString( s,18,true,'0'));
				osw.write(formatString(invoice.getCurrency().getCode(),3));
				
				// The adjustment quantity is treated like the billed quantity above: divided by
				// the service for types 1, 2 and 5 when the service is above 1, and set to 1 for
				// types 16 and 6.
				if( (il.getInvoiceLineType().getType() == 2 || il.getInvoiceLineType().getType() == 1 || il.getInvoiceLineType().getType() == 5)	)
					if(il.getService() > 1)
						il.setAdjustmentBilledQty(il.getAdjustmentBilledQty() /il.getService()  );
				
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					il.setAdjustmentBilledQty(1);
				
				// Both branches end rounded to a whole number through the round trip that follows,
				// so the type 2 branch differs only in skipping the first rounding.
				if(il.getInvoiceLineType().getType() == 2)
					s = String.valueOf(   Math.abs(il.getAdjustmentBilledQty()   ) ); 
				else					
					s = String.valueOf(   Math.abs(Math.round(il.getAdjustmentBilledQty())));								
				s = String.valueOf(Math.round(Double.valueOf(s)));
				s = removeDot(s);		
				
				
				// Quantity left-aligned in 35 columns with spaces; the unit is LEJ for type 1 and
				// STK for every other type.
				osw.write( formatString(s,35,false,' '));
				osw.write(  formatString(   (il.getInvoiceLineType().getType() == 1 ? "LEJ" : "STK"),3))  ;
				osw.write(  formatString(  "N/A"    ,6))  ;
				osw.write("\r\n");
				// INV_LIN_PRI repeats the price, and the adjusted quantity rounded with one
				// Math.round, so 2.6 is written as 3.
				osw.write(  formatString(   "INV_LIN_PRI",15))  ;
				
				
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					s = removeDot( String.valueOf( nf1.format( Math.abs(il.getAmount()))));
				else					
					s = removeDot(String.valueOf( nf1.format(Math.abs(il.getPrice()))));
				
				osw.write(formatString( s,18,true,'0'));
				osw.write(formatString(invoice.getCurrency().getCode(),3));
				s = String.valueOf(   Math.abs(Math.round(il.getAdjustmentBilledQty())));
				s = removeDot(s);		
				osw.write( formatString(s,35,false,' '));
				osw.write(  formatString(   (il.getInvoiceLineType().getType() == 1 ? "LEJ" : "STK"),3))  ;
				osw.write(  formatString(  "N/A"    ,6))  ;
				osw.write("\r\n");
				
			}

		} catch (IOException ioe) {

			// Write failures are logged and -1 is returned so the caller does not stamp the
			// invoice; a partly written file may remain in the directory.
			ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
			EDIMethod = -1;
			
		}
		finally
		{
			// The writer is closed first so its buffered characters reach the stream. A failure
			// while closing also makes the method return -1.
			try {
				if (osw != null)
					osw.close();							
				if (fos != null)
					fos.close();
				} catch (IOException ioe) 
				{
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
					EDIMethod = -1;
				}
		}
		// The returned value is the debtor's EDI method, or -1 when the file could not be written.
		return EDIMethod;
	}
	
	
	/**
	 * Entry for scheduled runs: no listener, EDI method 0, no date, number, frequency or cluster
	 * limits. The scheduled process ID is passed on as the invoice job scheduler ID.
	 */
	public void exportInvoicesToEDIFaktOIO(PlantProcess plantProcess, long scheduledProcessesID)	throws ServerArchipelException
	{
		exportInvoicesToEDIFaktOIO(null,plantProcess,0,null,null,-1L,-1L,-1L,-1L,-1L,-1L,null,null, scheduledProcessesID);
	}

	/**
	 * Writes each invoice returned by getInvoicesForEDIFaktOIO with writeInvoiceToFile into the
	 * EDIFAKTDIRECTORY folder, then stamps its EDI date. A null plant process means an interactive
	 * run for the session business unit that reports to pl. A plant process means a scheduled run
	 * that writes _EDI, _OIO and _Failed log files. Nothing happens when the plant lacks the
	 * EDIFAKTOIO module. Interactive runs pass every filter to the query; scheduled runs pass only
	 * the job scheduler ID.
	 */
	public void exportInvoicesToEDIFaktOIO(ProxyCallbackProgressListener pl, PlantProcess plantprocess, 
			int ediMethod, Date fromDate, Date toDate, 
			long minDebtorNr, long maxDebtorNr,
			long minPayByNr, long maxPayByNr,
			long minInvoiceFrequency, long maxInvoiceFrequency,
			String minCluster, String maxCluster,
			long invoiceJobSchedulerID) throws ServerArchipelException 
	{
		Plant plant = null;
		// Interactive runs load the session business unit into the field. Scheduled runs load only
		// the process plant and leave businessUnit as it was.
		if (plantprocess == null)
		{
			this.businessUnit = new BusinessUnit(this.session.getCurrentBusinessUnit().getID());
			this.pdBusinessUnit.loadInfo(businessUnit);
			this.pdPlant.loadInfo(businessUnit.getPlant());
			plant = this.businessUnit.getPlant();			
		}
		else
		{
			plant = plantprocess.getPlant();
			this.pdPlant.loadInfo(plant);			
		}
		
		// Builds the type-to-description map in the plant language. An entry is "" when the
		// description, the language or the description text is missing.
		ArrayList types = this.pdInvoiceLineType.getCollection(null);  //todo consider to create a persistent object for this class so InvoiceLineType or remove the getDescription()
		Iterator tit = types.iterator();
		this.invoiceLineTypesDesc = new HashMap();
		while (tit.hasNext()) {
			InvoiceLineType ilt = (InvoiceLineType)tit.next();
			this.invoiceLineTypesDesc.put(String.valueOf(ilt.getType()), ilt.getDescription(plant.getLanguage())!=null&&plant.getLanguage()!=null&&ilt.getDescription(plant.getLanguage()).getDescription()!=null?ilt.getDescription(plant.getLanguage()).getDescription():"");
		}
		
		try
		{
			// Read on every call. If the lookup throws, the flag keeps its earlier value, which is
			// false on a new instance.
			this.hasEdiFaktOIO = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTOIO");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTOIO");
		}  
		// Return before any log file exists, so finally has nothing to end.
		if (!this.hasEdiFaktOIO) return;
		
		boolean exportedFromScheduledProcess = plantprocess != null;
		ScheduledProcessLogFile logEDI = null;
		ScheduledProcessLogFile logOIO = null;
		ScheduledProcessLogFile logERR = null;
		try 
		{						
			// Log files are created only when called from a scheduled process, since their names
			// and destination come from the plant process.
			if (exportedFromScheduledProcess)
			{
				// Log names are the process log name plus _EDI or _OIO, with the _Ok suffix, and
				// the plain name with the _Failed suffix. All three carry the last-run timestamp
				// and the plant's log destination.
				logEDI = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_EDI", ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
				logOIO = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_OIO", ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
				logERR = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
			}

			// Without the setting the error goes to the _Failed log or to the listener; finally
			// still ends the log files.
			String sExportDirName = AppServer.getInstance().getStringSettingValue(plant, "EDIFAKTDIRECTORY");
			if (sExportDirName == null) 
			{
				// Every later "scheduled" branch writes to logEDI, logOIO or logERR without
				// a null check, so it relies on the log files created above.
				if (exportedFromScheduledProcess)
					logERR.addMessageLine(this.res1.getString("sysSettingNotDefined"));
				else
				{
					if (pl != null)
						pl.setErrorMessage(this.res1.getString("sysSettingNotDefined"));
				}
				
				return;
			}
			
			File exportDirName = new File(sExportDirName);
			// A missing folder is created with its parents. If that fails, the
			// ServerArchipelException thrown here is caught by the general handler below.
			if (!exportDirName.exists())
			{
				//______ then we create the directory
				boolean created = exportDirName.mkdirs();
				if (!created) 
				{
					throw new ServerArchipelException("File " + exportDirName.getName()  +  " cannot be created!");
				}
			}
			
			ArrayList invoices = new ArrayList();
			// Interactive runs filter by method, dates, debtor, pay-by, frequency and cluster
			// ranges; scheduled runs only by the job scheduler ID.
			if (!exportedFromScheduledProcess)
				invoices = this.pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, invoiceJobSchedulerID);
			else
				invoices = this.pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(null, invoiceJobSchedulerID); 
			
			// Report title, export time (fixed to 24 columns) and user name, taken from the
			// resource bundle.
			String line1 = this.res1.getString("exportEDIOIO");
			String line2 = this.res1.getString("export") + ' ' + this.res1.getString("date-time") + ' ' + ABSUtil.getFixLengthString(dateTimeFormat1.format(new Date(System.currentTimeMillis())), 24);
			String line3 = this.res1.getString("user") + ' ' + session.getSysUserProfile().getName();
			String line5 = formatString(this.res1.getString("Customer"), 33, true) + ' ' + formatString(this.res1.getString("Customer"), 10);
			// An 80-dash separator, as wide as the report layout sketched below.
			String lineSeparator = formatString("", 80, '-');
			
			// --------10--------20--------30--------40--------50--------60--------70--------80
			//Invoice #      Date       BillTo  PayBy   Name                  Amt.   Cur.
			//999987654321 00.00.00  99988888     2   -----------------------------------------
			StringBuffer headers = new StringBuffer("");						
			headers.append(formatString(this.res1.getString("Invoice") + ' ' + "#", 12) + ' ');
			headers.append(formatString(this.res1.getString("invDate"), 10) + ' ');
			headers.append(formatString(this.res1.getString("billTo"), 9, true) + ' ');
			headers.append(formatString(this.res1.getString("payBy"), 9) + ' ');
			headers.append(formatString(this.res1.getString("name"), 20) + ' ');
			headers.append(formatString(this.res1.getString("invAmt"), 8, true) + ' ');
			headers.append(formatString(this.res1.getString("currency"), 8, true) + ' ');			

			// Interactive runs send the header to the listener; scheduled runs write it to both
			// the _EDI and the _OIO log.
			if (!exportedFromScheduledProcess)
			{
				//____ Display
				if (pl != null)
				{
					pl.setMessage(line1);
					pl.setMessage(line2);
					pl.setMessage(line3);
					pl.setMessage(""); //empty row
					pl.setMessage(headers.toString());
					pl.setMessage(line5);
					pl.setMessage(lineSeparator);
				}
			}
			else
			{
				logEDI.addMessageLine(line1);
				logEDI.addMessageLine(line2);
				logEDI.addMessageLine(line3);
				logEDI.addMessageLine(""); //empty row
				logEDI.addMessageLine(headers.toString());
				logEDI.addMessageLine(line5);
				logEDI.addMessageLine(lineSeparator);

				logOIO.addMessageLine(line1);
				logOIO.addMessageLine(line2);
				logOIO.addMessageLine(line3);
				logOIO.addMessageLine(""); //empty row
				logOIO.addMessageLine(headers.toString());
				logOIO.addMessageLine(line5);
				logOIO.addMessageLine(lineSeparator);
			}
		
			// Per-method invoice counters, only maintained in scheduled mode for the two log
			// totals.
			int c_oio = 0;
			int c_edi = 0;
			int invoiceEDIMethod = 0;
			
			try
			{
				if (invoices.size() > 0)
				{              
					Iterator it = invoices.iterator();
					if (pl != null)
						pl.setNoOfUnitsBar(invoices.size());

					while (it.hasNext()) 
					{
						InvoiceHeader ih = (InvoiceHeader) it.next();
						StringBuffer ln = new StringBuffer("");
						if (ih != null)
						{
							//______ write report & create files
							invoiceEDIMethod = writeInvoiceToFile(ih, exportDirName, logEDI, logOIO, logERR, exportedFromScheduledProcess);
                            // Invoices are stamped only when the file was written (result 0 or
                            // more). Each invoice is committed alone, so a failed stamp rolls back
                            // only that invoice and the loop continues.
                            if (invoiceEDIMethod >= 0)
                            try
                            {
                            	// An invoice whose ID differs from its parent ID is stamped
                            	// through updateColumn on invoiceheaderediinfo, which needs the
                            	// concrete PDGenericInvoiceHeaderForExport class. An invoice that
                            	// is its own parent is a consolidated invoice, and the DAL stamps
                            	// it together with its members.
                            	if (ih.getID() != ih.getParentInvoiceHeaderID())
                            		((PDGenericInvoiceHeaderForExport) this.pdGenericInvoiceHeaderForExport).updateColumn("invoiceheaderediinfo", "InvoiceHeader_ID", Long.valueOf(ih.getID()), "EDIDate", new Date(System.currentTimeMillis()), 1);
                            	else
                            		// consolidated invoice
                            		this.pdGenericInvoiceHeaderForExport.updateEDIForConsolidatedInvoices(ih.getID());

                            	Transaction.commit();
                            }
                            catch(Exception e)
                            {
                            	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            					Transaction.rollback();
                            }
							
							// Report row: invoice number (12), date (10), debtor number (right,
							// 9), then the pay-by number and name, or blanks and the debtor name.
							// The raw amount follows (right, 8), then the currency.
							ln.append(formatString(this.nf0.format(ih.getInvoiceNumber()), 12) + ' ');
							ln.append(formatString(ih.getInvoiceDate().toString(), 10) + ' ');
							ln.append(formatString(this.nf0.format(ih.getDebtor().getNumber()), 9, true) + ' ');
							
							if (ih.getPayByCustomer() != null)
							{
								ln.append(formatString(this.nf0.format(ih.getPayByCustomer().getNumber()), 9) + ' ');
								ln.append(formatString(ih.getPayByCustomer().getName(), 20)+ ' ');
							}
							else
							{
								ln.append(formatString("", 9) + ' ');
								ln.append(formatString(ih.getDebtor().getName(), 20)+ ' ');
							}
							
							ln.append(formatString(String.valueOf(ih.getPayThisAmount()), 8, true) + ' ');
							ln.append(formatString(ih.getCurrency().getCode(), 8, true) + ' ');

							// The listener shows every invoice. The logs list only invoices
							// written with method 3 or 4, so an invoice written as .err appears in
							// neither log.
							if (!exportedFromScheduledProcess)
							{
								if (pl != null)
								{
									pl.setMessage(ln.toString());
									pl.incrementBar();
								}
							}
							else
							{
								// 3 = EDIFACT, 4 = OIO
								if (invoiceEDIMethod == 3)
								{
									logEDI.addMessageLine(ln.toString());
									c_edi++;
								}
								if (invoiceEDIMethod == 4)
								{
									logOIO.addMessageLine(ln.toString());
									c_oio++;
								}
							}
						}
					}
				}
			}
			catch(ProcessCancelledException ex2)
			{
				// A cancellation ends the loop. The message goes to the _Failed log in scheduled
				// mode and to the listener otherwise, and the closing lines and totals below are
				// still written.
				ExceptionHandlerServer.handleWithLogOnly(ex2, ex2.getMessage());
				try
				{
					if (exportedFromScheduledProcess)
						logERR.addMessageLine(ex2.getMessage());
					else
						pl.setErrorMessage(ex2.getMessage());
				}
				catch(ServerArchipelException e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
				catch(ProcessCancelledException e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
			}

			// Interactive runs close the list on the listener; scheduled runs close it in both
			// method logs.
			if (!exportedFromScheduledProcess)
			{
				if (pl != null)
					pl.setMessage(lineSeparator);
			}
			else
			{
				logEDI.addMessageLine(lineSeparator);
				logOIO.addMessageLine(lineSeparator);
			}

			// The interactive total counts all selected invoices; the scheduled totals count only
			// invoices of each method.
			if (!exportedFromScheduledProcess)
			{
				if (pl != null)
					pl.setMessage(this.res1.getString("totalNumberOfInvoices") + ' ' + invoices.size());
			}
			else
			{
				logEDI.addMessageLine(this.res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(c_edi));
				logOIO.addMessageLine(this.res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(c_oio));
			}
		}
		catch(RuntimeException e) {
			// Runtime exceptions propagate unlogged; finally still ends the log files.
			throw e;
		}
		catch(Exception e) 
		{
			// Other failures are logged and shown only when a listener was given.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			try
			{
				if (pl != null)
					showMessage(pl, logERR, true, e.getMessage(), exportedFromScheduledProcess);
			} 
			catch(IOException e2) {ExceptionHandlerServer.handleWithLogOnly(e2, e2.getMessage());}
		}
		finally
		{
			// Every log file that was created is ended, including after an early return.
			try
			{
				if (logEDI != null)
					logEDI.end();
				if (logOIO != null)
					logOIO.end();
				if (logERR != null)
					logERR.end();

			}
			catch(Exception ex){ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());}
		}
	}

    /**
     * Entry for the master-account exports. With bookkeeping system 10 the DAL object runs the
     * whole export. Otherwise it opens a log in the log folder and the file
     * <EDIFAKTFILENAME>_<search name>.txt in EDIFAKTDIRECTORY, requires an ILN on the session
     * business unit, loads the line types, and runs the exports the plant's modules enable into
     * that same file. A missing setting or ILN ends the run with a message; I/O errors are logged
     * and shown.
     */
    public void exportInvoicesToEDIFakt (ProxyCallbackProgressListener pl, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException {
        // bookkeeping system 10 exports through the generic invoice header export
        if (this.bookKeepingSystem == 10) {
            try {
                Customer masterAccount = new Customer(masterAccountID);
                pdCustomer.load(masterAccount);
                pdGenericInvoiceHeaderForExport.exportInvoicesToEDIFakt(masterAccount, fromDate, toDate);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } else {
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            FileOutputStream los = null;
            OutputStreamWriter soswlog = null;
            FileOutputStream losV = null;
            OutputStreamWriter oswlogV = null;
            try {
                Customer masterAccount = new Customer(masterAccountID);
                pdCustomer.load(masterAccount);
                // Log name of the master account's search name plus the minute-precise timestamp.
                // A run within the same minute appends to the existing log.
                File logFile = new File(ABSFolders.getInstance().getLogFolder(), "ExpEDIFAKT_" + masterAccount.getSearchName() + "_" + dateTimeFormat.format (new java.util.Date()) + ".log");
                los = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
                soswlog = new OutputStreamWriter(los, this.charsetName);
                // Sets the businessUnit field before any record builder reads its ILN, VAT numbers
                // or plant.
                businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
                pdBusinessUnit.loadInfo(businessUnit);
                pdPlant.loadInfo(businessUnit.getPlant());

                String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTDIRECTORY");
                if (exportDirName == null) {
                    pl.setErrorMessage(this.res1.getString("sysSettingNotDefined"));
                    return;
                }

                String exportFileName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTFILENAME");
                if (exportFileName == null) {
                    pl.setErrorMessage(this.res1.getString("sysSettingNotDefined1"));
                    return;
                }
                // A file-name setting "INV" and search name "ABC" give "INV_ABC.txt".
                exportFileName += "_" + masterAccount.getSearchName() + ".txt";

                File dir = new File(exportDirName);
                if ( ! dir.exists() ) {
                    boolean created = dir.mkdirs();
                    if ( ! created ) {
                        throw new ServerArchipelException("File " + dir.getName() + " cannot be created!");
                    } 
                }

                File file = new File(exportDirName, exportFileName);

                // The export file is overwritten on every run.
                fos = new FileOutputStream(file.getAbsolutePath(), false);
                osw = new OutputStreamWriter(fos, this.charsetName);

                // The master account and date range are written to the log only for the EDIFAKTLGR
                // module.
                if (this.hasEdiFaktLgr) {
                    soswlog.write(this.res1.getString("masterAccount") + ' ' + masterAccount.getNumber() + ' ' + masterAccount.getName() + "\r\n");
                    soswlog.write (this.res1.getString("fromDate") + ' ' + ABSUtil.getDefaultDateFormat ().format(fromDate) + ' ' + this.res1.getString("to") + ' ' + ABSUtil.getDefaultDateFormat ().format(toDate) + "\r\n");
                }

                // An ILN of 0 means none is set, and the run stops before anything is exported.
                if (businessUnit.getILNNumber() == 0) {
                    showErrorMessage (pl, soswlog, this.res1.getString("ILN_Number_not") + ' ' + businessUnit.getCode ());
                    return;
                }

                // Must run before the exports, since their EAN lookups index invoiceLineTypes by
                // type ID.
                retrieveInvoiceLineTypes(pl);

                // Any EDI method other than 1 or 2 writes nothing in this branch.
                if (this.hasEdiFaktLgr) {
                    // EDI method 1: Ripplinger format, 2: Seeberger format
                    if (masterAccount.getEdiMethod() == 1) {
                        this.exportToEDIFaktRipplinger (pl, osw, soswlog, masterAccount, fromDate, toDate);
                    } else  if (masterAccount.getEdiMethod() == 2) {
                        this.exportToEDIFaktSeeberger (exportDirName, pl, osw, soswlog, masterAccount, fromDate, toDate);
                    }
                }

                // The segment export runs after the branch above and appends to the same export
                // file. When both modules are present, hasEdiFaktVolvo wins. Its log goes to an
                // INVOICE subfolder of the log folder, or to a relative INVOICE folder when no log
                // folder is set.
                if (this.hasEdiFaktVolvo || this.hasEdiFaktStd) {
                    String folder = null;
                    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
                        folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
                    } else {
                        folder = "INVOICE";
                    }
                    File dir1V = new File(folder);
                    if ( ! dir1V.exists() ) {
                        boolean created = dir1V.mkdirs();
                        if ( ! created ) {
                            throw new ServerArchipelException("File " + dir1V.getName() + " cannot be created!");
                        } 
                    }

                    File logFileV = new File(folder, "ExpEDIFAKT_" + masterAccount.getSearchName() + "_" + dateTimeFormat.format (new java.util.Date()) + ".log");
                    losV = new FileOutputStream(logFileV.getAbsolutePath(), logFileV.exists());
                    oswlogV = new OutputStreamWriter(losV, this.charsetName);
                    String module = null;
                    if (this.hasEdiFaktVolvo) {
                        module = "EDIFAKTVOLVO";
                    } else if (this.hasEdiFaktStd) {
                        module = "EDIFAKTSTD";
                    }

                    this.exportToEDIFaktVolvo(pl, osw, oswlogV, businessUnit, masterAccount, fromDate, toDate, module);
                }
            } catch (IOException ex) {
                // Only I/O errors are handled here; ServerArchipelException propagates to the
                // caller after finally has closed the files.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                try {
                    showErrorMessage (pl, soswlog, this.res1.getString("Error") + ' ' + ex.getMessage ());
                } catch (IOException ioe) {
                    ExceptionHandlerServer.handle(ioe);
                }
            } finally {
                // Each writer is closed before its stream so buffered characters are flushed.
                try {
                    if (osw != null) {
                        osw.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (soswlog != null) {
                        soswlog.close();
                    }
                    if (los != null) {
                        los.close();
                    }
                    if (oswlogV != null) {
                        oswlogV.close();
                    }
                    if (losV != null) {
                        losV.close();
                    }
                } catch(Exception ex) {
                    try {
                        ExceptionHandlerServer.handle(ex, "", "", false, true);
                    } catch(Exception ex1) {
                    }
                }
            }
        }
    }

    /**
     * Returns line lineNr (counting from 1) of a remark split at LF characters; CR stays in the
     * line and the callers trim it away. Returns "" for a null or empty remark, a lineNr of 0 or
     * less, or a lineNr beyond the last line. Example: "first\r\nsecond" with lineNr 2 gives
     * "second", and lineNr 3 gives "". Splitting stops at an LF in position 0, so "a\n\nb" gives
     * the lines "a" and "\nb".
     */
    private String getRemarkLine(String origString, int lineNr) {
        if ((origString == null) || (origString.equals("")) || (lineNr <= 0)) {
            return "";
        }
        String hlp = origString;
        ArrayList lines = new ArrayList();
        int minPos = -1;
        char chCR = '\r';
        char chLF = '\n';

        minPos = hlp.indexOf(chLF);
        while (minPos > 0) {
            lines.add (hlp.substring (0, minPos));
            if (minPos + 1 <= hlp.length()) {
                hlp = hlp.substring (minPos + 1, hlp.length());
            } else {
                hlp = "";
            }
            minPos = hlp.indexOf(chLF);
        }
        lines.add (hlp);
        if (lines.size() < lineNr) {
            return "";
        } else {
            return (String) lines.get((lineNr  - 1));
        }
    }

    //residual values Seeberger format for week invoices
    private ArrayList processResidualValueInvoiceLinesSeeberger (ProxyCallbackProgressListener pl, ArrayList resInvoices, Date fromDate, Date toDate, OutputStreamWriter exportFile, OutputStreamWriter logFile, OutputStreamWriter osw2, double taxPerc, String debtorRemark, boolean showLogMessage) throws ServerArchipelException, IOException{
        // Writes the residual value records of one debtor group and one consolidated residual
        // invoice. For every queued invoice it fetches its residual week invoices and writes each
        // through getResidualInvoiceSeebergerAsString, which merges the lines into cih. If cih
        // ends with lines, its record goes to the export file and a row to the protocol osw2, and
        // [net, VAT] is returned as Doubles; otherwise the list is empty. showLogMessage false
        // hides only the no-residual-lines message.
        Iterator itInvoices = resInvoices.iterator();
        InvoiceHeader cih = null;
        long minInvoiceNumber = -1;
        long maxInvoiceNumber = -1;
        java.sql.Date lastMonday = null;
        boolean invoiceExported = false;
        ArrayList result = new ArrayList ();
        while (itInvoices.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
            long debtorID = ih.getDebtor().getID();
            // The message appears only when the debtor differs from the last one announced, even
            // across calls.
            if (this.lastResValueDebtorID != debtorID) {
                showMessage (pl, logFile, this.res1.getString("msgProcessingResidualValueInvocies") + ' ' + ih.getDebtor().getNumber ());
                this.lastResValueDebtorID = debtorID;
            }

            // The consolidated residual header is created for the first invoice, with a new number
            // from the EDIINVNUMBER sequence and toDate as its invoice date.
            if (cih == null) {
                cih = new InvoiceHeader ();
                cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
                cih.setDebtor (ih.getDebtor ());
                cih.setCustomer(ih.getDebtor ()); 
                cih.setInvoiceDate (toDate);
                cih.setInvoiceLines (new ArrayList ());
                cih.setStartDate(ih.getStartDate ());
                cih.setEndDate(ih.getEndDate ());
            } else {
                // Later invoices widen the period to the earliest start and latest end date. A
                // null date on an invoice never replaces a set one.
                if ((ih.getStartDate () != null) && ((cih.getStartDate () == null) || 
                                                               ((cih.getStartDate () != null) && (ABSUtil.compareSQLDates(cih.getStartDate (), ih.getStartDate ()) > 0)))) {
                    cih.setStartDate(ih.getStartDate ());
                }
                if ((ih.getEndDate () != null) && ((cih.getEndDate () == null) || 
                                                               ((cih.getEndDate () != null) && (ABSUtil.compareSQLDates(cih.getEndDate (), ih.getEndDate ()) < 0)))) {
                    cih.setEndDate(ih.getEndDate ());
                }
            }

            // The smallest and largest source invoice numbers become the two DQ references of the
            // consolidated residual record.
            if ((minInvoiceNumber == -1) || (minInvoiceNumber > ih.getInvoiceNumber())) {
                minInvoiceNumber = ih.getInvoiceNumber();
            }
            if ((maxInvoiceNumber == -1) || (maxInvoiceNumber < ih.getInvoiceNumber())) {
                maxInvoiceNumber = ih.getInvoiceNumber();
            }
                
            // Residual value lines are fetched with the plant language ID for their descriptions.
            ArrayList weekInvoices = this.pdInvoiceLine.getResValueLinesForEDIFaktSeeburger(ih, businessUnit.getPlant().getLanguage().getID());
            if ((weekInvoices == null) || (weekInvoices.size() == 0) ){
                if (showLogMessage == true) {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("not_exported_No_Residual_Lines"));
                }
            } else {
                Iterator itWInvoices = weekInvoices.iterator();
                while (itWInvoices.hasNext()) {
                    InvoiceHeader wih = (InvoiceHeader) itWInvoices.next();
                    // Keeps the latest week invoice date seen.
                    if ((lastMonday == null) || (ABSUtil.compareSQLDates(lastMonday, wih.getInvoiceDate()) < 0)) {
                        lastMonday = wih.getInvoiceDate();
                    }
                    String str = getResidualInvoiceSeebergerAsString (pl, logFile, cih, ih, wih, taxPerc);
                    if (str != null) {
                        exportFile.write(str);
                        invoiceExported = true;
                    }
                }
                if (invoiceExported == true) {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("successfully_exported"));
                } else {
                    showMessage (pl, logFile, "\t" + this.res1.getString("Invoice") + ' ' + ih.getInvoiceNumber () + ' ' + this.res1.getString("not_exported_No_Residual_Line"));
                }
            }
        }
        
        //generation of one consolidated invoice for all invoices
        if ((cih != null) && (cih.getInvoiceLines () != null) && (cih.getInvoiceLines ().size() != 0)) {
            // The builder stores the net and VAT totals on cih, so they are read only after this
            // call.
            String str = getResidualConsolidatedInvoiceSeebergerAsString (cih, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, debtorRemark);
            result = new ArrayList (2);
            result.add (0, new Double (cih.getTotalAmountExclVAT()));
            result.add (1, new Double (cih.getTotalMinusAdjustment()));

            exportFile.write(str);
            //export the consolidated invoice file
            exportConsolidatedInvoiceSeeberger (osw2, cih, toDate);
        }
        return result;
    }

	/**
	 * Writes the master account's invoices as 1024-column records: week invoice records per source
	 * invoice, a consolidated invoice per run of consecutive invoices of one debtor, residual
	 * records with a consolidated residual invoice for invoices with residual lines, and one
	 * condensed 500 record. Beside the export file it writes <search name>1_<yyyyMMdd>.txt
	 * (condensed report) and <search name>2_<yyyyMMdd>.txt (protocol of consolidated invoices).
	 * One tax percentage is used for every record.
	 */
	public void exportToEDIFaktSeeberger(String directory, ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, Customer masterAccount, Date fromDate, Date toDate) throws ServerArchipelException, IOException {
	    FileOutputStream fileStream1 = null;
	    OutputStreamWriter writer1 = null;
        FileOutputStream fileStream2 = null;
        OutputStreamWriter writer2 = null;
	    boolean invoiceExported;
	    
		try {
			// One general number per run, shared by the ABO references and the condensed 500
			// record.
			ediGeneralInvNo = AppServer.getInstance().getSSNextVal(businessUnit.getPlant(), "EDIGENERALINVNO", session.getLocale());
			Date today = new Date(System.currentTimeMillis());
			
            // Side files are overwritten, so a second run on the same day replaces them.
            File file = new File(directory, masterAccount.getSearchName()+"1_"+dateFormat.format(today)+".txt");
            fileStream1 = new FileOutputStream(file.getAbsolutePath(), false);
            writer1 = new OutputStreamWriter(fileStream1, charsetName);  
            
            file = new File(directory, masterAccount.getSearchName()+"2_"+dateFormat.format(today)+".txt");
            fileStream2 = new FileOutputStream(file.getAbsolutePath(), false);
            writer2 = new OutputStreamWriter(fileStream2, charsetName);
			
			// get invoices
            ArrayList invoices = this.pdInvoiceHeader.getInvoicesForEDIFaktSeeburger(masterAccount.getID(), fromDate, toDate);
            // The protocol header is written only when invoices exist; otherwise an error is
            // reported and both side files stay empty.
            if (invoices != null && invoices.size() != 0) {
            	// write header
                writer2.write(ABSUtil.getFixLengthString(dateTimeFormat1.format(today), 24));
        		writer2.write(ABSUtil.getFixLengthString("Protokoll EDI-Rechnungen von " + this.businessUnit.getDescription(), 57));
        		writer2.write(ABSUtil.getFixLengthString("SEITE 1", 9)+"\r\n");
        		writer2.write(ABSUtil.getFixLengthString("", 24));
        		writer2.write(ABSUtil.getFixLengthString("", 66)+"\r\n");
        		
        		writer2.write(ABSUtil.getFixLengthString("ILN-RE-EMPFÄNGER", 20));
        		writer2.write(ABSUtil.getFixLengthString("MARKT", 12));
        		writer2.write(ABSUtil.getFixLengthString("RECHNUNGSNUMMER", 17));
        	    writer2.write(ABSUtil.getFixLengthString("RECHNUNGSDATUM", 16));
        	    writer2.write(ABSUtil.getFixLengthString("WÄHRUNG", 15));
        	    writer2.write(ABSUtil.getFixLengthString("NTO.BETRAG", 10)+"\r\n");                	
            	
            	// Invoice contact of the master account; when null, the condensed report shows
            	// blank contact fields.
            	ContactPerson contactPerson = this.pdContactPerson.getInvoiceContactPerson(masterAccount.getID());

            	// get tax %; one tax % is used for all invoices of one business unit and one customer
            	double taxPerc = this.pdInvoiceLine.getTaxPercForEDIFaktSeeburger(masterAccount.getID(), fromDate, toDate);
            	
            	// Run totals of all consolidated and residual invoices, each added rounded to two
            	// decimals, for the 500 record and both side files.
            	double totalAmountExclVAT = 0;
                double totalVATAmount = 0;
                long minInvoiceNumber = -1;
                long maxInvoiceNumber = -1;
                Date lastMonday = null;
                
                // loop through invoices
                Iterator itInvoices = invoices.iterator();
                long lastDebtorID = -1;
                InvoiceHeader consolidatedHeader = null;
                invoiceExported = false;
                // The listener must not be null on this path; incrementBar below is called without
                // a check.
                pl.setNoOfUnitsBar(invoices.size());  

                // alle Rechnungen mit Resttageswertlinie, umsatzsteuersatz egal
                ArrayList resValueInvoices = new ArrayList();
                String firstDebtorRemarkLine = "";
                String secondDebtorRemarkLine = "";
                
				while (itInvoices.hasNext()) {
					InvoiceHeader currentInvoice = (InvoiceHeader) itInvoices.next();
					pl.incrementBar();
					// Invoices are grouped by runs of equal debtor IDs. A new debtor writes the
					// previous group's consolidated and residual invoices and starts a new group,
					// so a debtor that appears again later gets a second consolidated invoice with
					// another number.
					long debtorID = currentInvoice.getDebtor().getID();
					
					// Debtor muss eine gültige ILN haben
					if (currentInvoice.getDebtor().getIlnNumber() == 0) {
						// Skipped invoices never join a group and never change lastDebtorID.
						this.showErrorMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_ILN") + " " + currentInvoice.getDebtor().getNumber());
						continue;
					}
					// Customer muss eine gültige ILN haben
					if (currentInvoice.getCustomer().getIlnNumber() == 0) {
						this.showErrorMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_ILN1") + " " + currentInvoice.getCustomer().getNumber());
						continue;
					}							

					// Debtor has changed			
					if (debtorID != lastDebtorID) {
						// first debtor
						if (lastDebtorID == -1) {
							// Remarkzeilen müssen existieren, sonst Warnung
							firstDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 1).trim();
							if (firstDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark"));
							}
							secondDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 2).trim();
							if (secondDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark2"));
							}
						}
						
						// write consolidated invoice
						if (consolidatedHeader != null && consolidatedHeader.getInvoiceLines() != null && consolidatedHeader.getInvoiceLines().size() != 0) {
							// Flushes the previous group. The builder stores its totals on the
							// header, so they are read right after the call and added rounded to
							// two decimals.
							String invoiceText = this.getConsolidatedInvoiceSeebergerAsString(consolidatedHeader, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, firstDebtorRemarkLine);
							totalAmountExclVAT+=ABSUtil.round(consolidatedHeader.getTotalAmountExclVAT(), 2);
							totalVATAmount+=ABSUtil.round(consolidatedHeader.getTotalMinusAdjustment(), 2);
							exportFile.write(invoiceText);
							this.exportConsolidatedInvoiceSeeberger(writer2, consolidatedHeader, toDate);
						}
						
						// process residual value invoices of former Debtor
						if (resValueInvoices != null && resValueInvoices.size() > 0) {
							// The previous group's residual invoices still get the previous
							// debtor's second remark line, because the new debtor's lines are read
							// only below.
							ArrayList amounts = this.processResidualValueInvoiceLinesSeeberger(pl, resValueInvoices, fromDate, toDate, exportFile, logFile, writer2, taxPerc, secondDebtorRemarkLine, true);
							if (amounts != null && amounts.size() == 2) {
								totalAmountExclVAT += ABSUtil.round(((Double) amounts.get(0)).doubleValue(), 2);
								totalVATAmount += ABSUtil.round(((Double) amounts.get(1)).doubleValue(), 2);
							}	
							resValueInvoices.clear();
						}
						
						this.showMessage(pl, logFile, this.res1.getString("msgProcessingInvoices") + " " + currentInvoice.getDebtor().getNumber());
						
						// For every later debtor the remark lines are replaced only now, after the
						// flush above has used the previous debtor's lines.
						if (lastDebtorID != -1) {
							// Remarkzeilen müssen existieren, sonst Warnung
							firstDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 1).trim();
							if (firstDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark"));
							}
							secondDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 2).trim();
							if (secondDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark2"));
							}
						}
						
						// Starts the new group: a consolidated header with a number from
						// EDIINVNUMBER and the debtor as customer, with invoice number range, last
						// week date and export flag reset.
						lastDebtorID = debtorID;
						
						// invoice header
		    		    consolidatedHeader = new InvoiceHeader();
		    		    consolidatedHeader.setInvoiceNumber(AppServer.getInstance().getSSNextVal(this.businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
		    		    consolidatedHeader.setDebtor(currentInvoice.getDebtor());
		    		    consolidatedHeader.setCustomer(currentInvoice.getDebtor());
		    		    consolidatedHeader.setInvoiceDate(toDate);
		    		    consolidatedHeader.setStartDate(currentInvoice.getStartDate());
		    		    consolidatedHeader.setEndDate(currentInvoice.getEndDate());
		    		    consolidatedHeader.setInvoiceLines(new ArrayList());
		    		    minInvoiceNumber = -1;
		    		    maxInvoiceNumber = -1;
		    		    lastMonday = null;
		    		    invoiceExported = false;						
					}
					else {
						// An invoice of the same debtor widens the group's period to the earliest
						// start and latest end date.
						if (consolidatedHeader != null) {
							if (currentInvoice.getStartDate() != null) {
								if (consolidatedHeader.getStartDate() == null || (consolidatedHeader.getStartDate() != null && ABSUtil.compareSQLDates(consolidatedHeader.getStartDate(), currentInvoice.getStartDate()) > 0)) {
									consolidatedHeader.setStartDate(currentInvoice.getStartDate());
								}
							}
							if (currentInvoice.getEndDate() != null) {
								if (consolidatedHeader.getEndDate() == null || (consolidatedHeader.getEndDate() != null && ABSUtil.compareSQLDates(consolidatedHeader.getEndDate(), currentInvoice.getEndDate()) < 0)) {
									consolidatedHeader.setEndDate(currentInvoice.getEndDate());
								}
							}
						}
					}
					
					// Track the group's smallest and largest source invoice numbers for the DQ
					// references.
					if (minInvoiceNumber == -1 || minInvoiceNumber > currentInvoice.getInvoiceNumber()) {
						minInvoiceNumber = currentInvoice.getInvoiceNumber();
					}
					if (maxInvoiceNumber == -1 || maxInvoiceNumber < currentInvoice.getInvoiceNumber()) {
						maxInvoiceNumber = currentInvoice.getInvoiceNumber();
					}
					ArrayList weekInvoices = this.pdInvoiceLine.getLinesForEDIFaktSeeburger(currentInvoice);
					
					// alle Rechnungen mit Resttageswertlinie, umsatzsteuersatz egal
					InvoiceLineProduct resValueInvoiceLines = this.pdInvoiceLine.getResidualLineForEDIFaktSeeburger(currentInvoice);
					// An invoice with a residual line is queued for residual processing. Its
					// special flag records whether that line has a tax group, which later decides
					// whether residual lines are taxed.
					boolean hasResValueLines = true;
					if (resValueInvoiceLines == null) {
						hasResValueLines = false;
					}

					if (hasResValueLines) {
						// Resttageswertrechnung
						if (resValueInvoiceLines.getTaxGroup() != null) {
							currentInvoice.setSpecial(true);
						} else {
							currentInvoice.setSpecial(false);
						}
						resValueInvoices.add(currentInvoice);
					}
					
					
					// Each week invoice is written as its own record set, and its lines are merged
					// into the group's consolidated header.
					if (weekInvoices != null && weekInvoices.size() != 0) {
						Iterator itWInvoices = weekInvoices.iterator();
						while (itWInvoices.hasNext()) {
							InvoiceHeader weekInvoice = (InvoiceHeader) itWInvoices.next();
							if (lastMonday == null || ABSUtil.compareSQLDates(lastMonday, weekInvoice.getInvoiceDate()) < 0) {
								lastMonday = weekInvoice.getInvoiceDate();
							}
							String invoiceText = this.getInvoiceSeebergerAsString(pl, logFile, consolidatedHeader, currentInvoice, weekInvoice, taxPerc);
	                        if (invoiceText != null) {
	                            exportFile.write(invoiceText);
	                            invoiceExported = true;
	                        }
						}
						if (invoiceExported) {
						    this.showMessage(pl, logFile, "\t" + res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("successfully_exported"));
						}
						else {
							this.showMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_No_Line"));
						}
					}
					else {
						this.showMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_No_Lines"));
					}
				}
				
				
				// write last consolidated invoice
				if (consolidatedHeader != null && consolidatedHeader.getInvoiceLines() != null && consolidatedHeader.getInvoiceLines().size() != 0) {
					String invoiceText = this.getConsolidatedInvoiceSeebergerAsString(consolidatedHeader, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, firstDebtorRemarkLine);
					totalAmountExclVAT+=ABSUtil.round(consolidatedHeader.getTotalAmountExclVAT(), 2);
					totalVATAmount+=ABSUtil.round(consolidatedHeader.getTotalMinusAdjustment(), 2);
					exportFile.write(invoiceText);
					this.exportConsolidatedInvoiceSeeberger(writer2, consolidatedHeader, toDate);
				}
				// write last set of Residual-Value-Invoices
				if (resValueInvoices != null && resValueInvoices.size() > 0) {
					ArrayList amounts = this.processResidualValueInvoiceLinesSeeberger(pl, resValueInvoices, fromDate, toDate, exportFile, logFile, writer2, taxPerc, secondDebtorRemarkLine, false);
					if (amounts != null && amounts.size() == 2) {
						totalAmountExclVAT += ABSUtil.round(((Double) amounts.get(0)).doubleValue(), 2);
						totalVATAmount += ABSUtil.round(((Double) amounts.get(1)).doubleValue(), 2);
					}
					resValueInvoices.clear();
				}				
				
				// condensed invoice header
				double totalBrutto = ABSUtil.round(totalAmountExclVAT + totalVATAmount, 2);
				StringBuffer sbuf = new StringBuffer(1000);
				// Condensed 500 record: record type, version, document type, the general number,
				// toDate, vendor and customer ILNs twice, the tax rate in hundredths (19.0 gives
				// 1900), zero charges and discounts, then gross, VAT, net and payable in
				// thousandths (288.00 gives 288000).
				sbuf.append("500");
				sbuf.append("01");
				sbuf.append("393");
				sbuf.append(ABSUtil.getFixLengthString(""+ediGeneralInvNo, 17));
				sbuf.append(dateFormat2.format(toDate));
				sbuf.append("0"); //process control
				sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true)); // ILN vendor
				sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true)); // ILN customer
				sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true)); // ILN invoicer
				sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true)); // ILN payer
				sbuf.append(ABSUtil.getFixLengthLong(((long)(taxPerc*100)), 4, true));
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // tax-free gross amount
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight charge
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other charges
				sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true)); // charges tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight discount
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other discounts
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // total amount discount tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true)); // discount tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight allowance
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other allowance
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // total amount allowance - tax rate
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto, 2)*100)*10, 18, true));  // gross amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalVATAmount, 2)*100)*10, 18, true));  // VAT-amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));  // net amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto, 2)*100)*10, 18, true));  // amount payable - incl. VAT
				sbuf.append("EUR"); //currency code
				sbuf.append(ABSUtil.getFixLengthLong(0L, 12, true)); // invoice data agreement
				sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Bestellnummer
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Auftragsdatum
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Gültig von
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Gültig bis
				sbuf.append(ABSUtil.getFixLengthString(" ", 618)); // Filler
				
				sbuf.append("\r\n");
				
				// write this data to the export file, followed by an end-of-file character
				exportFile.write(sbuf.toString());
				// write(int) writes one character, here the one with code 26 (the same as
				// ENDING_CHAR), after the last record.
				exportFile.write(26);

				// The condensed report repeats the 500 record's totals for the run.
				this.exportCondensedInvoiceSeeberger(writer1, this.businessUnit, masterAccount, toDate, ediGeneralInvNo, totalAmountExclVAT, taxPerc, totalVATAmount, totalBrutto, contactPerson);
				
				
		        // Protocol footer: the run's net total under SUMME, an ENDSUMMEN heading, and the
		        // same total again.
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("SUMME", 10));
		        writer2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 12)+"\r\n");
		        
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("ENDSUMMEN", 10)+"\r\n");
		        
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("SUMME", 10));
		        writer2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 12)+"\r\n");
		        
        		writer2.write("* * * * * ENDE DES BERICHTS * * * * *\r\n");
        		
            }
            else {
            	this.showErrorMessage(pl, logFile, res1.getString("No_Invoice_found_"));
            }
		} finally {
		    try {
		        // Only the two side files are closed here; the export file and the log belong to
		        // the caller.
		        if (writer1 != null) writer1.close();
	            if (fileStream1 != null) fileStream1.close();
	            if (writer2 != null) writer2.close();
	            if (fileStream2 != null) fileStream2.close();
		    } catch (Exception ex) {
		        try {
		            ExceptionHandlerServer.handle(ex, "", "", false, true);
		        } catch (Exception e) {		
		        }
		    }
		}
		
	}

	
	/**
	 * Writes one protocol row per consolidated invoice: debtor ILN (13 digits in 20 columns),
	 * search name (12), consolidated number (17), toDate as dd.MM.yyyy (16), currency (15) and the
	 * net total in 10 columns via floatFormat1. For example 1234.5 shows as "1,234.50" or
	 * "1.234,50" depending on the locale.
	 */
	private void exportConsolidatedInvoiceSeeberger(OutputStreamWriter osw, InvoiceHeader invoiceHeader, Date toDate) throws java.io.IOException {
        osw.write(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true), 20));
        osw.write(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getSearchName(), 12));
        osw.write(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(), 17));
        osw.write(ABSUtil.getFixLengthString(dateFormat1.format(toDate), 16));
        osw.write(ABSUtil.getFixLengthString("  EUR  ", 15));
        osw.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(invoiceHeader.getTotalAmountExclVAT(), 2)), 10)+"\r\n");	   
	}

	/**
	 * export verdichtete Sammelabrechnung
	*/
	private void exportCondensedInvoiceSeeberger(OutputStreamWriter osw, BusinessUnit businessUnit, Customer masterAccount,
			Date toDate, long condensedInvNo, double totalAmountExclVAT, double taxPerc, double totalVATAmount,
			double totalBrutto, ContactPerson contactPerson) throws IOException {
		// Writes the condensed invoice as a 120-column text report: issuer and data supplier,
		// recipient with ILN and invoice address, a single list row with the general number,
		// totals and tax rate, five blank rows, a total row and the contact person. Each row's
		// column widths add up to 120, for example 47 + 48 + 25.
		osw.write(getLine('-', 120) + "\r\n");
		osw.write("EAN101PR                               Verdichtete Sammelabrechnung\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(" ", 47)); //Rechnungsersteller
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 47));
		osw.write(ABSUtil.getFixLengthString("| Datenlieferant", 48));
		osw.write(ABSUtil.getFixLengthString("| Gesamtanzahl Blatt: 1", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Name: Beispiel Mietwaesche AG", 47));
		osw.write(ABSUtil.getFixLengthString("| Name: Beispiel Mietwaesche AG", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 47));
		osw.write(ABSUtil.getFixLengthString("| ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(" ", 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write(ABSUtil.getFixLengthString(" ", 47)); //Rechnungsempfänger
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsempfänger", 47));
		osw.write(ABSUtil.getFixLengthString("| Übertragungsdatum der DFÜ Datei", 48));
		osw.write(ABSUtil.getFixLengthString("| Fortlaufende Sende-Nr.", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true), 47));
		osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 48));
		osw.write(ABSUtil.getFixLengthString("| der Datei " + condensedInvNo, 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(masterAccount.getName(), 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		String str = "";
		// A master account without an invoice address gets a blank street and zip line.
		if(masterAccount.getInvoiceAddress() != null)
			str = masterAccount.getInvoiceAddress().getStreet();
		osw.write(ABSUtil.getFixLengthString(str, 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		str = "";
		if(masterAccount.getInvoiceAddress() != null)
			str = masterAccount.getInvoiceAddress().getZipCode();
		osw.write(ABSUtil.getFixLengthString(str, 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(" ", 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write("Aufstellung aller Rechnungslisten:\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("ILN -", 19));
		osw.write(ABSUtil.getFixLengthString("| Reli Nr", 12));
		osw.write(ABSUtil.getFixLengthString("| Reli", 14));
		osw.write(ABSUtil.getFixLengthString("| Steuerpflicht.", 18));
		osw.write(ABSUtil.getFixLengthString("| Ust %", 8));
		osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 18));
		osw.write(ABSUtil.getFixLengthString("| Endbetrag", 22));
		osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 19));
		osw.write(ABSUtil.getFixLengthString("|", 12));
		osw.write(ABSUtil.getFixLengthString("| Datum", 14));
		osw.write(ABSUtil.getFixLengthString("| Betrag.", 18));
		osw.write(ABSUtil.getFixLengthString("|", 8));
		osw.write(ABSUtil.getFixLengthString("|", 18));
		osw.write(ABSUtil.getFixLengthString("|", 22));
		osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		osw.write(ABSUtil.getFixLengthString("" + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 19));
		// The general number left-padded to 7 with '0': 42 becomes "0000042".
		osw.write(ABSUtil.getFixLengthString("| " + ABSUtil.LeftPad(String.valueOf(condensedInvNo), 7, '0'), 12));
		osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 14));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 18));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 8));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 18));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 22));
		osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		// Five empty ruled rows below the single invoice-list row.
		for(int i = 0; i < 5; ++i) {
			osw.write(ABSUtil.getFixLengthString(" ", 19));
			osw.write(ABSUtil.getFixLengthString("| ", 12));
			osw.write(ABSUtil.getFixLengthString("| ", 14));
			osw.write(ABSUtil.getFixLengthString("| ", 18));
			osw.write(ABSUtil.getFixLengthString("| ", 8));
			osw.write(ABSUtil.getFixLengthString("| ", 18));
			osw.write(ABSUtil.getFixLengthString("| ", 22));
			osw.write(ABSUtil.getFixLengthString("| ", 9) + "\r\n");
			osw.write(getLine('-', 120) + "\r\n");
		}
		
		osw.write(ABSUtil.getFixLengthString("Steuerflicht. Betrag", 32));
		osw.write(ABSUtil.getFixLengthString("| Ust %", 9));
		osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 35));
		osw.write(ABSUtil.getFixLengthString("| Endbetrag", 35));
		osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		osw.write(ABSUtil.getFixLengthString(" ", 32));
		osw.write(ABSUtil.getFixLengthString("|", 9));
		osw.write(ABSUtil.getFixLengthString("|", 35));
		osw.write(ABSUtil.getFixLengthString("|", 35));
		osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");

		osw.write(ABSUtil.getFixLengthString("Total:  " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 32));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 9));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 35));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 35));
		osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write(ABSUtil.getFixLengthString("Ansprechpartner:", 37));
		osw.write(ABSUtil.getFixLengthString("Tel", 26));
		osw.write(ABSUtil.getFixLengthString("Fax", 26));
		osw.write(ABSUtil.getFixLengthString("eMail", 31) + "\r\n");
		// A null contact person leaves all four contact fields blank.
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getName()), 37));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getPhone()), 26));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getFax()), 26));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getEMail()), 31) + "\r\n");
	}

	/**
	 * Returns width copies of ch: ('-', 3) gives "---", a width of 0 gives "".
	 */
	private String getLine(char ch, int width) {
		StringBuffer buff = new StringBuffer(width);

		for(int i = 0; i < width; ++i) {
			buff.append(ch);
		}
		return buff.toString();
	}

	/**
	 * Builds one consolidated invoice's records, each ending with CRLF. Header 100 (type 380)
	 * carries the consolidated number. Four 105 references follow: first and last source invoice
	 * numbers as DQ, the run's general number as ABO, and the period start and end. Then a 110
	 * remark, a 115 currency/tax record, 120 parties SU, BY, DP and SE, a 200 item and 280 price
	 * record per merged line, and a 400 summary. It stores the net total and VAT amount on the
	 * header for the caller.
	 */
	private String getConsolidatedInvoiceSeebergerAsString(InvoiceHeader invoiceHeader, 
			Date fromDate, Date toDate, long firstInvNo, long lastInvNo, 
			Date lastMondayDate, double taxPerc, String debtorRemark) throws ServerArchipelException {
		final String HB_SYS_ID = "100";
		final String HB_MSG_TYPE = "01";
		final String HB_DOC_TYPE = "380";
        final String HB_LG_CODE = "9";
        final String HB_SL_CODE = "42";

		final String NAD_BY = "BY ";
		final String NAD_DP = "DP ";
		final String NAD_SU = "SU ";
		final String NAD_SE = "SE ";

        final String RFF_DQ = "DQ";
        final String RFF_ABO = "ABO";
	
        final String QTY_PCE = "PCE";
        
		final String PCD_ZZZ = "ZZZ";
		
		final String PRI_AAA = "AAA";
		
		final String QTY_V = "V";

		final String TAX_INV_00 = "4";
		
		StringBuffer sbuf = new StringBuffer(5000);
		sbuf.append(HB_SYS_ID); // 3 ServiceSegmentId (M)
		sbuf.append(HB_MSG_TYPE); // 2 HBaseVersionId (M)
		sbuf.append(HB_DOC_TYPE);  // 3 InvoiceTypeCoded (M)
		
		sbuf.append(ABSUtil.getFixLengthString(HB_LG_CODE, 3)); //3 LanguageCoded (M) "9" = english
		sbuf.append(ABSUtil.getFixLengthString(HB_SL_CODE, 3)); // 3 ServiceLevelCoded (M) "42" = invoice
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35)); //35 DocumentNo (HB) (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RootDocumentTypeCoded (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RootDocumentNo (M)
		sbuf.append(ABSUtil.getFixLengthString(RFF_ABO, 3)); //3 EANAllBuyingID (M) RFFLevelCoded
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));//35 AdditionalRefId (M) (HB)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 931)); //931 Filler (M)
		sbuf.append("\r\n");




		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("137"); //3 Qualifier (DO)
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_DQ, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(firstInvNo + "", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");




		// 2nd DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("137"); //3 Qualifier (DO)
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_DQ, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(lastInvNo+"", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");




		// 3rd DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("183"); //3 Qualifier (DO)
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_ABO, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(ediGeneralInvNo+"", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");



		
		// 4th DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("263"); //3 Qualifier (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); //3 DateTimePeriodFormatQ (DO)
		String hlpStr = "";
		// Start and end date as yyyyMMdd in 16 columns; a missing date becomes 8 blanks, so only a
		// start date gives the date followed by 8 spaces.
		hlpStr += (invoiceHeader.getStartDate() == null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate())); //8 invoice period start
		hlpStr += (invoiceHeader.getEndDate() == null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate())); //8 invoice period end
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");
		


		sbuf.append("110"); // 3 LineItemTypeCoded (R) "110" = FTX, required at least once
		sbuf.append("01"); // 2 UserTypeCoded (R)
		sbuf.append(PCD_ZZZ); // 3 FTXTypeCoded (R) "ZZZ" = FTX platform independent / supplier service / generally known
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70)); //70 FTXContentA (R) Remarks
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentB (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentC (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentD (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentE (R)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 666)); //666 Filler (R)
		sbuf.append("\r\n");



		sbuf.append("115"); // 3 LineItemTypeCoded (R) "115" = CUX
		sbuf.append("01"); // 2 UserTypeCoded (R)
		sbuf.append("EUR"); // 3 CurrencyCoded (R) 
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 3 RFFLevelCodedA (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 3 RFFLevelCodedB (R)
		sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc*100), 4, true)); // 4 ServiceTaxCharge (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1  ServiceTaxPosition (R)
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); //12  NetSettlementCharge (R)
		sbuf.append(ABSUtil.getFixLengthString(TAX_INV_00, 3)); //3  NetSettlementPercentage (R)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 990)); //990 Filler (R)
		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_SU); //3 NADLevelCoded (M) - 3 char
		// The business unit ILN as a 13-column number.
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); //35 VATCode (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_BY); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 VATCode (M)

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //35 debtor name (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		// The BY record reads the debtor's invoice address without a null check, so a debtor
		// without one throws here; the DP record below checks for null.
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //35 street (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //35 city (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //9 zip code (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //9 country code (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_DP); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //35 debtor name (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //35 street (M)
		else 
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //35 city (M)
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //9 zip code (M)
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //9 country code (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_SE); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 VATCode (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
	  	sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169)); //169 laundry group VAT number (M)
		
		sbuf.append("\r\n");




		// Invoice lines

		double totalAmountExclVAT = 0.0;
		double totalTaxableAmount = 0.0;
		double vatAmount;
		double bruttoAmount;
	
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();

        int seqNo = 0;
					
		while (itLines.hasNext()) {
			// Consolidated lines are cast to InvoiceLineProduct for the product EAN and the dummy
			// NAN that the week invoice builder set before merging.
			InvoiceLine ilp = (InvoiceLine)itLines.next();

			seqNo++;

			sbuf.append("200");			 // 3 LineItemTypeCoded (M)
			sbuf.append("01"); //2 UserTypeCoded (M)
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //6 IMDLineNo (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDSequenceNo (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //6 IMDStructureLevelCoded (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDRemarksCoded (M)
			
			// Product Id - EAN & NAN (GTN)
			sbuf.append(ABSUtil.getFixLengthString(
					ABSUtil.getFixLengthLong(((InvoiceLineProduct)ilp).getProduct().getEANNumber(), 13, true), 35)); //35 IMDDescriptionA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionB (M)
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct)ilp).getDummyNANNumber(), 13, true), 13)); //13 IMDDescriptionC (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 22)); //22 Filler (M)


			sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); //35 IMDDescriptionD (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionE (M)
			sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); //35 IMDDescriptionF (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionG (M)
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //15 IMDDescriptionH (M)
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //15 IMDDescriptionI (M)

			sbuf.append(ABSUtil.getFixLengthString(QTY_PCE, 3)); //3 IMDMeasuredUnitCoded (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDMeasuredUnitQ (M)

			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDFormatQ (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ1 (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ2 (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ3 (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //6 QTYFGPackagingLevel (M)
			sbuf.append(ABSUtil.getFixLengthString(QTY_V, 3)); //3 QTYLevelCodedA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1 QTYFormatCoded (M)
			// Quantity in thousandths, truncated by the long cast: 2.5 becomes 2500.
			sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getBilledQty() * 1000), 15, true)); //15 QTYPackagingMaterial (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1 QTYFGCode (M)

			// Amount rounded to two decimals, then in thousandths: 12.34 becomes 1234 and then
			// 12340.
			sbuf.append(ABSUtil.getFixLengthLong(
					Math.round(ABSUtil.round(ilp.getAmount(), 2)*100)*10, 18, true)); //18 MOAAmount (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 QTYTransportationUnitQ (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 596)); //596 Filler (M)

			sbuf.append("\r\n");



			sbuf.append("280");	 // 3 LineItemTypeCoded (M)
			sbuf.append("01"); //2 UserTypeCoded (M)
			sbuf.append(PRI_AAA); //3 IMDPriceCoded (M)

	  		// Price in ten-thousandths, truncated by the cast: 1.25 becomes 12500. The fixed
	  		// divisor 1000 follows.
	  		sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getPrice()*10000), 15, true)); //15 PRIPriceA (M)
			sbuf.append(ABSUtil.getFixLengthString(QTY_PCE, 3)); //3 PRICodedA (M) 
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //9 PRIPriceDivisor (M) 
			sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 PRIFormatCodedA (M)

			sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 PRIFormatCodedB (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescription (M)
			
			// Only lines with a tax group carry the rate (19 gives 1900); untaxed lines write 0.
			if (ilp.getTaxGroup() != null) {
				sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc*100), 4, true)); //4 TAXTotalTaxAmount (M)
			} else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 TAXTotalTaxAmount (M)
			}
				
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 TAXPercentageCodedA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 TAXPercentageCodedB (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 928)); // 928 Filler (M)

			sbuf.append("\r\n");
			
			// Every line adds to the net total, but only lines with a tax group add to the taxable
			// base.
			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
			if (ilp.getTaxGroup() != null) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		} // while

		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		// VAT comes from the taxable base only: 200.00 taxable at 19 % gives 38.00, and with a
		// 250.00 net total the gross is 288.00.
		vatAmount = ABSUtil.round(totalTaxableAmount * taxPerc / 100, 2);
		bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);


		sbuf.append("400");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		// The line count equals the number of merged lines written above.
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //5 AMTLineItemCount (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 459)); //459 Filler (M)

		sbuf.append("\r\n");

		// The caller reads these two totals right after the call for the run totals.
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        invoiceHeader.setTotalMinusAdjustment(vatAmount);
        
		return sbuf.toString();
		
	}

	/**
	 * Builds the consolidated residual invoice with the same header, reference, remark, currency
	 * and party records as the consolidated invoice. Its lines are OutOfCirculationHistory
	 * residual lines: each gets a 200 item record with quantity and amount, a 210 record with the
	 * wearer name, and a 280 record with the residual value. Only lines with a non-empty
	 * workstation code are taxed. The net and VAT totals go into the 400 summary and are stored on
	 * the header.
	 */
	private String getResidualConsolidatedInvoiceSeebergerAsString(InvoiceHeader invoiceHeader, Date fromDate, Date toDate, long firstInvNo, long lastInvNo, Date lastMondayDate, double taxPerc, String debtorRemark) throws ServerArchipelException
	{
		StringBuffer sbuf = new StringBuffer(5000);

		/*
		 * HEADER N001
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Nachrichtenart 4 Verarbeitungs-Code 5 Sende-Ident 6 Empf änger-Ident 7 Partnercode 8 Dateiart 9 Nachfolgende-
		 */
		sbuf.append("100"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("380"); // 5-8
		sbuf.append(ABSUtil.getFixLengthString("9", 3)); // 8-11 Processing code: 9, 1 Original, 2 Case information, 3 Substitution, 4 Cancellation, 5 Additional transaction, 9 Simulation
		sbuf.append(ABSUtil.getFixLengthString("42", 3)); // 11-14 Sender Identifier, always "42"
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(), 35)); // 14-49 Receiver Identifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 49-52 Partner code
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 52-55 Data type
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // 55-58 Following version
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93 Following number
		sbuf.append(ABSUtil.getFixLengthString(" ", 931));
		sbuf.append("\r\n"); // End marker (CR LF)

		/*
		 * REFERENCE N003
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("137"); // 5-8
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(firstInvNo+"", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("137"); // 5-8
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(lastInvNo+"", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003 (Auftragsnummer)
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("183"); // 5-8
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(""+this.ediGeneralInvNo, 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003 (invoice period)
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("263"); // 5-8 Reference code
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); // 93-96
		// 96-112 start date followed by end date, blank when missing
		String hlpStr = invoiceHeader.getStartDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate());
		hlpStr += invoiceHeader.getEndDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate());
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16));
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REMARK N005
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Freiverwendbare- 4 Bemerkungslänge 5 Mitteilungsart 6 Mitteilung
		 */
		sbuf.append("110"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("ZZZ"); // 5-8 Remark code: BOS, Z71, ZZZ
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 666));
		sbuf.append("\r\n");

		/*
		 * CURRENCY N011
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionscode 4 Währungs-Qualifikator 5 Fremdsprachencode Heimatbetrag 6 Heimatbetrag Vorzeichen (+/-) 7 Kurs-Faktor 8 Kurs-Faktor Vorzeichen (+/-) 9 Währungskurs 10 Kurs-Betrag 11 Weitere codierte Informationen
		 */
		sbuf.append("115"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("EUR"); // 5-8 Currency identifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 8-11
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthLong((long)((taxPerc)*100), 4, true)); // 14-18 tax percentage with two decimals
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // sign
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));
		sbuf.append(ABSUtil.getFixLengthString("4", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));
		sbuf.append("\r\n");

		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("SU "); // 5-8 seller
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); // VAT
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");

		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("BY "); // 5-8 Buyer
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); // Strasse
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Strasse
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); // Ort
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); // Postleitzahl
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9)); // Postleitzahl
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); // Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35)); // internal debtor number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");
		
		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("DP "); // 5-8 Ship to, using the buyer's ILN
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35)); // internal debtor number
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); // Strasse
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Strasse
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); // Ort
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); // Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");

		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("SE "); // 5-8
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));
		sbuf.append("\r\n");

		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		int seqNo = 0;
		double totalAmountExclVAT = 0.0;
		double totalTaxableAmount = 0.0;
		
		
		while(itLines.hasNext())
		{
			// Residual consolidated headers only ever receive OutOfCirculationHistory lines from
			// the matching updateConsolidatedInvoice overload.
			OutOfCirculationHistory ilp = (OutOfCirculationHistory)itLines.next();
			
			seqNo++;
			/*
			 * 2LIN N014
			 * 
			 * 0 Byte-Länge 1 Satzart 2 Version 3 Linien-Code 4 Linien-Nr 5 Untergeordnete Linien-Nr 6 Länge Linien-Code 7 Linien-Code 8 Qualifikator 9 Linien-Code 10 Qualifikator 11 Linien-Code 12 Qualifikator 13 Linien-Code 14 Qualifikator 15 Linien-Code 16 Qualifikator 17 Linien-Code 18 Qualifikator
			 */
			sbuf.append("200"); // 0-3
			sbuf.append("01"); // 3-5
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); // 5-11 item identifier
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));

			long lineEAN = ilp.getProduct().getEANNumber();
			
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(lineEAN, 13, true), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ilp.getDummyNANNumber(), 13, true), 13)); // buyer article no
			sbuf.append(ABSUtil.getFixLengthString(" ", 22));
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			// The product description in the plant language; a product without one throws here.
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(this.businessUnit.getPlant().getLanguage()).getDescription(), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // quantity per packaging unit
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // quantity of units
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); // quantity unit
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // price type code
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // discount
			sbuf.append(ABSUtil.getFixLengthString("V", 3)); // type
			sbuf.append(ABSUtil.getFixLengthString(" ", 1));
			// Quantity in thousandths: 3 becomes 3000.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getQuantity()*1000), 15, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(),2)*100)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong((long)(0)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong((long)(0)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 596));
			sbuf.append("\r\n");
			
			// The wearer's full name, or "" for a line without a wearer employment.
			String wearerName = "";
			if(ilp.getWearerEmployment()!=null)
				wearerName = ilp.getWearerEmployment().getWearer().getFullName();
			sbuf.append("210");
			sbuf.append("01"); // version
			sbuf.append("ZZZ"); // remark code
			sbuf.append(ABSUtil.getFixLengthString(wearerName, 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 666));
			sbuf.append("\r\n");

			/*
			 * TOTAL MOA N028
			 * 
			 * 0 Byte-Länge 1 Satzart 2 Version 3 Zusammenfassungsqualifikator 4 Amount-Qualifikator 5 Fremdsprachencode Heimatbetrag 6 Heimatbetrag Vorzeichen (+/-) 7 Kurs-Faktor 8 Kurs-Faktor Vorzeichen (+/-) 9 Währungskurs Vorzeichen (+/-) 10 Einheiten 11 Einheiten Vorzeichen (+/-) 12 Währungsqualificator 13 Referenz 14 Kontenqualificator 15 Nett-Qualifiktaor
			 */
			sbuf.append("280"); // 0-3
			sbuf.append("01"); // 3-5
			sbuf.append("AAA");
			// The residual value is first rounded to the currency's invoice amount decimals: 12.5
			// with 2 decimals is written as 125000.
			double ddd =  ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
			// residual value with four implied decimals
			long dddl = (long)ABSUtil.round(ddd*10000, 0);
			sbuf.append(ABSUtil.getFixLengthLong(dddl, 15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3));
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		
			// The workstation code holds the taxable marker set while merging: "A" means taxed
			// with taxPerc, "" means a rate of 0.
			if (!ilp.getWorkstationCode().equals("")) {
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100), 4, true));
			}
			else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
			}
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 928));
			sbuf.append("\r\n");
			
			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2); 
			if (!ilp.getWorkstationCode().equals("")) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		}

		// Net and taxable totals are rounded before the VAT is derived: 80.00 taxable at 19 %
		// gives 15.20.
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		
		double vatAmount = ABSUtil.round((totalTaxableAmount*taxPerc)/100, 2);
		double bruttoAmount = ABSUtil.round(totalAmountExclVAT+vatAmount, 2);
						
		/*
		 * SUMMARY N036
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Rechnungszeilenanzahl 4 Anzahl Seiten 5 Gesamtsumme Warenrechnungsposten) 6 Gesamt Warenvolumen 7 Gesamtsumme 8 Gesamtsumme mit allen Steuern 9 Gesamtsumme ohne Steuern 10 Geschuldeter Betrag 11 Fixe Steuer 12 Fixe Steuer Vorzeichen (+/-) 13 Steuerlich relevant vor allen Steuern 14 Total Steuer 15 Total Steuer Vorzeichen (+/-) 16 Steuerlich relevant 17 Total Betrag Vorzeichen (+/-) 18 Gesamtsumme vor allen Steuern 19 Gesamtsummen- Vorzeichen (+/-) 20 Summe Gesamtsumme 21 Summe Gesamtsumme Vorzeichen (+/-) 22 Bruttogesamtsumme 23 Überversendbare 24 Zahlbetrag (Gesamtsumme) 25 Rundbetrag 26 Totalbeträge für Dienstleistungen 27 Jahr
		 */
		sbuf.append("400"); // 0-3
		sbuf.append("01"); // 3-5
		// invoice lines count
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// total amount excluding VAT
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		// VAT amount
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// total amount excluding VAT
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// amount payable
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true));
		// rounded amount
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL calendar year
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 459));
		sbuf.append("\r\n");

		// The caller reads these totals right after the call and returns them as [net, VAT].
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		invoiceHeader.setTotalMinusAdjustment(vatAmount);
		
		return sbuf.toString(); 
	}

	/**
	 * Builds the records of one week invoice of a source invoice: header 100 (type 325) with the
	 * source invoice number, three 105 date records, a 115 tax record, parties SU, BY, DP and SE,
	 * a 200/280 pair per line with a usable EAN, and a 400 summary of the net total. The date
	 * records are the invoice date with a DQ reference, the week invoice date, and the invoice
	 * date with the consolidated number as IV reference. Lines without an EAN are logged and
	 * skipped. Returns null when no line was written, so the caller skips the whole invoice.
	 */
	private String getInvoiceSeebergerAsString(ProxyCallbackProgressListener pl,
			OutputStreamWriter logFile, InvoiceHeader consInvoiceHeader,
			InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader, double taxPerc) throws ServerArchipelException, IOException {
		StringBuffer sbuf=new StringBuffer(5000);

		// Exchange Head
		sbuf.append("100"); // Const
		sbuf.append("01"); //Const
		sbuf.append("325"); //Const
		sbuf.append(ABSUtil.getFixLengthString("9", 3));
		sbuf.append(ABSUtil.getFixLengthString("42", 3));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString("ABO",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString(" ",931));
		sbuf.append("\r\n");

		// Fixed Date for Invoice and value date
		sbuf.append("105");
		sbuf.append("01"); //Const
		sbuf.append("137");
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString("DQ",3));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		sbuf.append("\r\n");

		// Alternativ Fixed Date for Invoice and value date  
		sbuf.append("105");
		sbuf.append("01"); //Const
		sbuf.append("35 ");
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		sbuf.append("\r\n");

		// Invoice Date
		sbuf.append("105");
		sbuf.append("01");  //Const
		sbuf.append("171");
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString("IV",3));
		// Links this week invoice to its consolidated invoice by the consolidated number.
		sbuf.append(ABSUtil.getFixLengthString(consInvoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));

		sbuf.append("\r\n");

		// Invoice Currency
		sbuf.append("115");
		sbuf.append("01");  //Const
		sbuf.append("EUR"); //Const
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100), 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));
		sbuf.append(ABSUtil.getFixLengthString("4", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));
		sbuf.append("\r\n");


		// Invoice Sender

		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("SU "); //Const
		sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(this.businessUnit.getInternalVatNumber(), 35));
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");

		//	Buyer
		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("BY "); //Const
		// The BY record reads the debtor's invoice address without a null check; the DP record
		// below checks the customer's address.
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");

		//	Delivery Address
		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("DP "); //Const
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));	    				
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));	    				
		}

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");			

		//	VAT Reg Nr and Domicile

		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("SE "); //Const
		sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));

		sbuf.append("\r\n");					

		Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		int seqNo=0;
		double totalAmountExclVAT=0;
		boolean lineExported=false;
		while (itLines.hasNext()) {
			InvoiceLine ilp=(InvoiceLine) itLines.next();

			// The lookup yields "EAN|NAN"; either part may be empty
			String ean="";
			String nan="";
			// The EAN lookup uses the week invoice header, so its customer and invoice date pick
			// the customer product-list entry.
			String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(weekInvoiceHeader, ilp);
			// The lookup always returns "ean|nan", with either part possibly empty: "123|45" gives
			// EAN "123" and NAN "45", "123|" gives an empty NAN, and "|45" gives an empty EAN that
			// is rejected below.
			if (!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1) {
				ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
				if (lineEANNUmberAndNANNumber.indexOf("|") + 1 < lineEANNUmberAndNANNumber.length()) {
					nan = lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|")+1, lineEANNUmberAndNANNumber.length());
				}
			}

			// Lines without an EAN are reported and skipped; seqNo is not advanced for them, so
			// the written lines stay numbered 1, 2, 3.
			if (ean == null || ean.isEmpty() || ean.equals("0")) {
				showErrorMessage(pl, logFile, res1.getString("Invoice")+" "+weekInvoiceHeader.getInvoiceNumber()+" "+res1.getString("_line")+" "+ilp.getLineNumber()+" "+res1.getString("not_exported_")+" "+res1.getString("EAN_number_not")+" "+ilp.getCode());
				continue;
			}

			seqNo++;

			// 	LineItem
			sbuf.append("200"); // Const
			sbuf.append("01"); //Const
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); 
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));

			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean),13, true),35));

					sbuf.append(ABSUtil.getFixLengthString(" ",35));
					sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan),13, true),13));
					sbuf.append(ABSUtil.getFixLengthString(" ",22));

			sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(),35));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(),35));

			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString("V",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",1));

			// Quantity in thousandths, amount rounded to two decimals and in thousandths: 12.34
			// becomes 12340.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getBilledQty()*1000), 15, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",1));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(),2)*100)*10, 18, true));


			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",596));

			sbuf.append("\r\n");			

			sbuf.append("280");
			sbuf.append("01");			
			sbuf.append("AAA");	

			// Price in ten-thousandths, truncated: 2.50 becomes 25000.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getPrice()*10000),15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE",3));
			sbuf.append(ABSUtil.getFixLengthLong((long)(1000),9, true));

			sbuf.append(ABSUtil.getFixLengthString(" ",8));
			sbuf.append(ABSUtil.getFixLengthString(" ",8));

			sbuf.append(ABSUtil.getFixLengthString(" ",35));

			// Lines with a tax group carry the run's tax rate in hundredths; others carry 0.
			if (ilp.getTaxGroup() != null) { 
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
			} else { 
				sbuf.append(ABSUtil.getFixLengthLong((long)0, 4, true));
			}

			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",928));

			sbuf.append("\r\n");

			totalAmountExclVAT+=ABSUtil.round(ilp.getAmount(),2);
			lineExported=true;

			((InvoiceLineProduct)ilp).getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));
			((InvoiceLineProduct)ilp).setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));
			// The product EAN and dummy NAN are overwritten with the looked-up values before
			// merging. The merge compares the EAN, and the consolidated record writes both values
			// from the line.
			updateConsolidatedInvoice(consInvoiceHeader, ilp);

		}

		// A week invoice has no VAT of its own; its 400 record repeats the net total in every
		// total field.
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2) ;


		sbuf.append("400");
		sbuf.append("01");    //Const
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //Const
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ",459));
		sbuf.append("\r\n");

		// The net total is stored on the week invoice header.
		weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);

		return (lineExported ?sbuf.toString() : null);
	}

	/*
	 * Builds the fixed-length EDI records of a residual value invoice. Returns null
	 * when no invoice line could be exported.
	 */
	private String getResidualInvoiceSeebergerAsString(ProxyCallbackProgressListener pl, OutputStreamWriter logFile,
			InvoiceHeader consInvoiceHeader, InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader,
			double taxPerc) throws ServerArchipelException, IOException {
		// Builds the records of one residual week invoice with the same header, date, tax and
		// party layout as a week invoice. Each residual line gets a 200 record, a 210 wearer-name
		// record and a 280 record with its residual value. Lines whose product has no EAN are
		// reported and skipped. The written lines are merged into the consolidated residual
		// header. Returns null when no line was written.
		StringBuffer sbuf = new StringBuffer(5000);
		// general section
		sbuf.append("100"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("325"); //5 8 Assignment Type 325: =Invoice for a delivery Period
		sbuf.append(ABSUtil.getFixLengthString("9", 3));// 8 11 Seach function
		sbuf.append(ABSUtil.getFixLengthString("42", 3));// 11 14 Document Type Code (invoice)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 14 49
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 49 52 Original Invoice Document Type Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 52 55
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3));// 55 58 Billing Period Qualifier ABO=Annual Billing Period
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93
		sbuf.append(ABSUtil.getFixLengthString(" ", 931));// 93 1024
		sbuf.append("\r\n");// 1024 1026

		//invoice header segment
		sbuf.append("105"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("137"); // 5 8 Date/ Time Qualifier 137= Document/message date/time
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate())); // 8 16
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3));// 20 23  Reference Qualifier (also additional reference number/ other reference number)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 23 58 Reference Number 
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93 Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102= CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));// 96 112
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); // 150 156 Date Text Format 102=CCYYMMDD  HHMM 
		sbuf.append(ABSUtil.getFixLengthString(" ", 868));// 156 1024  Blank
		sbuf.append("\r\n");// 1024 1026
		//document details
		sbuf.append("105"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("35 ");// 5 8 Date/time qualifier (Document delivery date)
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));// 8 16
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 20 23 Reference Qualifier (also additional reference number/ other reference number)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 23 58 Reference Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93  Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102= CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));//96 112
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136 Cross Reference date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150 Cross Reference time
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); // 150 156 Date Text Format 102=CCYYMMDD  HHMM 
		sbuf.append(ABSUtil.getFixLengthString(" ", 868));// 156 1024 Blank
		sbuf.append("\r\n");// 1024 1026
		//invoice header segment
		sbuf.append("105"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("171"); // 5 8 Date Time/ Time Qualifier 171=Agreement Date
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate())); // 8 16
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString("IV", 3));// 20 23  Reference
		// Qualifier (Contract
		// number)
		sbuf.append(ABSUtil.getFixLengthString(consInvoiceHeader.getInvoiceNumber() + "", 35));// 23 58 Reference Number (Contract number)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93 Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));// 96 112 
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136 Cross Reference date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150 Cross Reference time
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 150 156 Date Text Format 102=CCYYMMDD  HHMM
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); // 156 1024 Blanks
		sbuf.append("\r\n");//1024 1026
		//invoicing currency tax
		sbuf.append("115");//0 3
		sbuf.append("01"); // 3 5
		sbuf.append("EUR");// 5 8 Currency used for calculation and presentation of invoice amounts 
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 8 11
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 11 14 Tax Type Code
		sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true));// 14 18  TAX PERCENT NUMBER
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));// 18 19 Accuracy(not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));// 19 31  TAX AMOUNT(not implemented)
		sbuf.append(ABSUtil.getFixLengthString("4", 3));// 31 34 Tax function qualifier (4=tax) 
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));// 34 1024
		sbuf.append("\r\n");// 1024 1026
		// supplier data
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("SU ");  // 5 8 Name and address/party qualifier
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35));  // 126 161 VAT Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 161 196 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 424 433 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 607 642 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 (not implemented)
		sbuf.append("\r\n");// 1024 1026

		// customer data for end costumer
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("BY ");// 5 8 Name and address/party qualifier (BY=Buyer)
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));// 161 196 Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));// 266 301 Street
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));// 371 406 City Name
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));// 415 424 Zip Code
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));// 424 433 Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));// 607 642 Customer number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 NOT USED
		sbuf.append("\r\n");// 1024 1026




		// customer data for laundry (payer)
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("DP ");// 5 8 Name and address/party qualifier
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35));// 56 91 Debtor number
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 91 126 Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));// 161 196 Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)

		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));// 266 301 Street
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 Street
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));// 371 406 City Name
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 City Name
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));// 415 424 Zip Code
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 Zip Code
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));// 424 433 Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber()+ "", 35));// 607 642 Customer number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 NOT USED
		sbuf.append("\r\n");// 1024 1026


		// seller data
		sbuf.append("120"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("SE ");// 5 8 Name and address/party qualifier (SE=Seller)
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 161 196 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 424 433 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 607 642 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 820 855 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));// 855 1024 VAT number of the laundry group
		sbuf.append("\r\n");// 1024 1026

		// invoice items
		final int MILLI = 1000;
		Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		int seqNo = 0;
		double totalAmountExclVAT = 0;
		boolean lineExported = false;
		while (itLines.hasNext()) {
			OutOfCirculationHistory ilp = (OutOfCirculationHistory) itLines.next();

			// A temporary product line of type 7 with finishing method -1 lets the product EAN
			// lookup run for a residual line. Type 7's EAN is the fallback when the product has
			// none.
			InvoiceLineProduct lineForEan = new InvoiceLineProduct();
			lineForEan.setProduct(ilp.getProduct());
			lineForEan.setSizeDefinition(ilp.getSizeDefinition());
			lineForEan.setInvoiceLineType(new InvoiceLineType(7));
			lineForEan.getInvoiceLineType().setType(7);
			lineForEan.setFinishingMethod(new FinishingMethod(-1));

			String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(weekInvoiceHeader, lineForEan, true);
			String ean = "";
			String nan = "";
			// the result has the form "ean|nan"
			if ((!lineEANNUmberAndNANNumber.isEmpty()) && lineEANNUmberAndNANNumber.length() > 1) {
				ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
				if ((lineEANNUmberAndNANNumber.indexOf("|") + 1) < lineEANNUmberAndNANNumber.length())
					nan = lineEANNUmberAndNANNumber.substring((lineEANNUmberAndNANNumber.indexOf("|") + 1),
							lineEANNUmberAndNANNumber.length());
			}
			// Unlike the week invoice builder, the message here names the product code, and
			// processing continues with the next line.
			if (ean == null || ean.isEmpty() || ean.equals("0")) {
				showErrorMessage(pl, logFile, "\t" + res1.getString("Invoice") + " "
						+ weekInvoiceHeader.getInvoiceNumber() + " " + res1.getString("_product") + " "
						+ ilp.getProduct().getCode() + " " + res1.getString("not_exported_") + " "
						+ res1.getString("EAN_number_not_defined"));
			}
			// --- Product detail ---
			else {
				seqNo++;
				sbuf.append("200"); //0 3
				sbuf.append("01"); //3 5
				sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //5 11
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 11 14 Copy Indicator
				sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));// 14 20 Positioning extension (not checked)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 20 23 Return Reason (not implemented)
				sbuf.append(ABSUtil.getFixLengthString(
						ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean), 13, true), 35));// 23 58 Product Number
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93
				sbuf.append(ABSUtil.getFixLengthString(
						ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan), 13, true), 13));// 93 106 NAN code
				sbuf.append(ABSUtil.getFixLengthString(" ", 22));//106 128 Blank
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35));// 128 163 Product code
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 163 198 Vendors Product Number (Not implemented)
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(), 35));// 198 233 Product description
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 233 268 Not used
				sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));// 268 283 Invoiced Quantity 
				sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));// 283 298 Numeric Field (not implemented)
				sbuf.append(ABSUtil.getFixLengthString("PCE", 3));// 298 301 Unit of Measurement 
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 Product Number(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 336 339 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 339 342 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 342 345 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 345 348 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));// 348 354 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString("V", 3));// 354 357 Tax Type Code (V=VAT code) 
				sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // 357 358 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthLong((ilp.getQuantity()*MILLI), 15, true)); // 358 373 Quantity in thousandths
				sbuf.append(ABSUtil.getFixLengthString(" ", 1));// 373 374 none (not implemented)
				sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(ilp.getAmount(),2) * 100) * 10), 18, true)); // 374 392 Amount in thousandths
				sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 392 410 Numeric Field (not implemented)
				sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 410 428
				sbuf.append(ABSUtil.getFixLengthString(" ", 596));// 428 1024
				sbuf.append("\r\n"); // 1024 1026

				//----- wearer name in free text segment 210 ----                                                             
				String wearerName = ilp.getWearerEmployment() != null ? ilp.getWearerEmployment().getWearer().getFullName()
						: "";

				sbuf.append("210");//0 3. segment id
				sbuf.append("01"); //3 5. position number
				sbuf.append("ZZZ"); //5  8. 'Free text' information text
				sbuf.append(ABSUtil.getFixLengthString(wearerName, 70)); //8 78 
				sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //78 148 Text
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //148 218 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //218 288 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //288 358 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //358 428 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 666));  //428 1094
				sbuf.append("\r\n");// 1094  1096

				sbuf.append("280");//0 3
				sbuf.append("01"); //3 5
				sbuf.append("AAA");// 5 8 
				// residual value in ten-thousandths
				double ddd = ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
				long dddl = (long) ABSUtil.round(ddd * 10000,0);				
				sbuf.append(ABSUtil.getFixLengthLong(dddl,15, true)); // 8 23 numeric value
				sbuf.append(ABSUtil.getFixLengthString("PCE", 3));// 23 26 Unit of Measurement
				sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //26 35
				sbuf.append(ABSUtil.getFixLengthString(" ", 8));  //35 43 Front Price
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //43 51 Price per unit
				sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //51 86
				// The tax field follows the week invoice header's special flag; the workstation
				// marker below follows the source invoice's flag.
				if (weekInvoiceHeader.isSpecial())
					sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //86 90
				else
					sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //86 90
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));//not identified 
				sbuf.append(ABSUtil.getFixLengthString(" ", 928));
				sbuf.append("\r\n");//1024 1026

				totalAmountExclVAT += ABSUtil.round(ilp.getAmount(),2);// update totals
				lineExported = true;

				// "A" marks the line as taxed for the merge and for the consolidated residual
				// invoice; "" marks it untaxed.
				if (invoiceHeader.isSpecial())
					ilp.setWorkstationCode("A");
				else
					ilp.setWorkstationCode("");
				// current EAN Number are used to obtain statistics
				ilp.getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));
				// Looked-up EAN and NAN replace the product's values before merging, as in the
				// week invoice builder.
				ilp.setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));
				updateConsolidatedInvoice(consInvoiceHeader, ilp);
			}
		}
		//=============Summary Section====================
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT,2);
		sbuf.append("400"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //5 10
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//10 14 Indicator Code(not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//14 32 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//32 50 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//50 68 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//68 86 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//86 104 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//104 122 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//122 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//126 144 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//144 162 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//162 180 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//180 198 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//198 216 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//216 234 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//234 238 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//238 256 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//256 274 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//274 292 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//292 310 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//310 328 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//328 346 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18,
				true));//346 364 Numeric Field (net total value)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//364 382 Numeric value (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//382 400 Numeric value (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18, true));//400 418 Invoice first total (not checked)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//418 436 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//436 454 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18, true));//454 472
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18,true));//472 490
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 490 508 Amount  (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 508 511 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//511 529 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//529 547 Amount  (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 547 565 Amount (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(" ", 459));// 565 1024

		sbuf.append("\r\n");
		weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		return lineExported ? sbuf.toString() : null;
	}

  /**
   * Merges a written week invoice line into the consolidated header. A line with the same line
   * type ID, code, EAN and price gets the billed quantity (rounded to 6 decimals) and amount
   * (rounded to 2) added. Otherwise the line object itself is appended, and later merges change
   * that same object. Example: 3 pieces for 6.00 and 4 pieces for 8.00 at price 2.00 become one
   * line of 7 pieces for 14.00. Every line must be an InvoiceLineProduct.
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
        cilp.setBilledQty( ABSUtil.round(  cilp.getBilledQty() + ilp.getBilledQty(), 6 ) );
        cilp.setAmount( ABSUtil.round(  ABSUtil.round(cilp.getAmount(),2) + ABSUtil.round(ilp.getAmount(),2), 2 ) );
        return;
      }
    }// WHILE
    // still here so not found
    consInvoiceHeader.getInvoiceLines().add( ilp );
  }

  /**
   * True when both lines have no wearer employment, or both wearers are new (ID -1) with equal
   * full names (null counted as ""), or both wearers have the same ID. A line with a wearer never
   * matches one without.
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
   * Merges a residual line into the consolidated residual header. A line with the same product
   * code, wearer and residual value gets the quantity and rounded amount added; otherwise the line
   * itself is appended. Java picks this overload when the argument's static type is
   * OutOfCirculationHistory.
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
        // Once any merged part is taxed, the merged line stays marked taxed.
        if( !ilp.getWorkstationCode().equals("") )
          cilp.setWorkstationCode("A"); // add sign for workstation
        return;
      }
    }// WHILE
    // still here so not found
    consInvoiceHeader.getInvoiceLines().add( ilp );
  }

  /**
   * Returns "ean|nan" for a product. The customer's product-list entry is used when one exists for
   * the date, size and finishing method; a missing value gives an empty part. Otherwise the
   * product's own EAN followed by "|" is returned. Example: an entry with EAN 0 and NAN 77 gives
   * "|77".
   */
  private String getEANNumberOfProduct(Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, Date date)
    throws ServerArchipelException
  {
    ProductListPerCustomer plpc = null;
    // Without a finishing method the product-list lookup is skipped and the product EAN is used.
    if( finMethod != null )
    {
      plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(),
        product.getID(), sizeDefinition.getID(), finMethod.getID(), -1, false, true);
    }
    if( plpc != null )
    {
      pdProductListPerCustomer.loadInfo(plpc);
      return (plpc.getEANNumber() > 0 ? plpc.getEANNumber() : "" ) + "|" + (plpc.getNANNumber() > 0 ? plpc.getNANNumber() : "" );
    }
    Product fetchedProduct = new Product(product.getID());
    pdProduct.loadInfo(fetchedProduct);
    // A product EAN of 0 gives "0|", which callers treat like a missing EAN.
    return (fetchedProduct.getEANNumber() + "|");
  }

  /**
   * Lookup for ordinary invoice lines, with the residual flag off.
   */
  private String getEANNumberAndNANNumber(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws ServerArchipelException
  {
    return getEANNumberAndNANNumber(invoiceHeader, invoiceLine, false);
  }
  
  /**
   * Finds the EAN for a line and returns "ean|nan". For a product line it tries the customer
   * product list or the product. For a weighing-category line it tries the customer's category
   * entry or the category. For a line of type ID 1 it tries the customer's wearer function with
   * the line code. Otherwise, or when these find nothing, it falls back to the EAN of the line
   * type in invoiceLineTypes. Every found EAN goes through calculateEANNumber with the business
   * unit ILN.
   */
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
        if( !eanNumber.isEmpty() && eanNumber.length() > 1 )
        {
          ean = eanNumber.substring( 0, eanNumber.indexOf("|"));
          if(eanNumber.indexOf("|") + 1 < eanNumber.length())
          nan = eanNumber.substring(eanNumber.indexOf("|") + 1, eanNumber.length());
        }
        // The NAN is kept only in this product branch; the other branches return just "ean|".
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
        if( results == null || results.size() == 0 )
          ; // no EAN found
        else
        {
          WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) results.get(0);
          // -999 marks no EAN on the customer's category entry; the category's own EAN is tried
          // next.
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
        // Wearer function lookup by the line code and the customer; the first match wins when its
        // EAN is not -999.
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
    // Line type fallback: a type EAN of 0 yields "|" plus any NAN found above, which callers
    // reject as missing.
    if(invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber() == 0)
      return "|" + nan;
    else
      return calculateEANNumber(invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber(),
        isForResidValueLines) + "|" + nan;
  }
  
  /**
   * Combines the business unit ILN with the given number through EDIFactNumber; the residual flag
   * is passed on.
   */
  private long calculateEANNumber(long eanNumber, boolean isForResidValueLines) throws ServerArchipelException
  {
    return EDIFactNumber.calculateEANNumber(businessUnit.getILNNumber(), eanNumber, isForResidValueLines);
  }
  
  /**
   * Creates an entry for each type ID from 0 to 34 and loads all but entry 0, so EAN lookups can
   * index the array by type ID.
   */
  private void retrieveInvoiceLineTypes(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
  {
    invoiceLineTypes = new InvoiceLineType[35];// max 34 + '0' 0
    for(int i = 0; i < invoiceLineTypes.length; i++ )
      invoiceLineTypes[i] = new InvoiceLineType(i);
    for(int i = 1 ; i < invoiceLineTypes.length; i++)
      pdInvoiceLineType.loadInfo(invoiceLineTypes[i]);
  }
  
  /**
   * Sends the message to the listener and/or the log writer, skipping whichever is null, and ends
   * the log line with CRLF. The two methods below follow the same pattern for warnings and plain
   * messages.
   */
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
   * Interactive calls with a listener show the message there, as an error or plain text. Otherwise
   * it is added to the scheduled log file, with CRLF appended, when that file is not null.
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
    // Writes the selected invoices of the four fixed debtors as pipe-separated header records to
    // ZREDIH.HDR and line records to ZREDIL.LIN in EDIFAKTDIRECTORY, logging to a timestamped file
    // in the log folder. Returns the selected invoice list, which also holds invoices of other
    // debtors, or null after an error. The listener must not be null.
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
      File logFile = new File(ABSFolders.getInstance().getLogFolder(), "ExportInvoicesToEDIFAKT"
        + dateTimeFormat.format(new java.util.Date()) + ".log");
      // An existing log of the same minute is appended to.
      logStream = new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
      oswlog = new OutputStreamWriter(logStream,  charsetName);

      retrieveInvoiceLineTypes(pl);
      businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
      pdBusinessUnit.loadInfo(businessUnit);
      pdPlant.loadInfo(businessUnit.getPlant());
      // maak hier files aan - checken directory waar opgeslagen moet worden
      String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(), "EDIFAKTDIRECTORY");
      if(exportDirName == null )
      {
        pl.setErrorMessage(res1.getString("EDIFAKTDIRECTORY_not"));
        return invoices;
      }

      // Fixed file names opened in append mode, so the files grow with every run until they are
      // removed elsewhere.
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
      fosIH = new FileOutputStream(fileIH.getAbsolutePath(), true);
      oswIH = new OutputStreamWriter(fosIH,  charsetName);

      // for invoice lines
      File fileIL = new File(exportDirName, exportFileNameIL);
      fosIL = new FileOutputStream(fileIL.getAbsolutePath(), true);
      oswIL = new OutputStreamWriter(fosIL,   charsetName);

      // get all invoices for the given selection
      invoices = pdInvoiceHeader.getInvoicesForEdiFAKT(clusterID, invoiceFrequencyID,minCustomerNr, maxCustomerNr,
        minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);

      if( invoices == null || invoices.size() == 0 )
        showWarningMessage(pl, oswlog, res1.getString("No_invoice_found_to"));
      else
      {
        pl.setNoOfSubunitsBar(invoices.size());
        for(Iterator it = invoices.iterator(); it.hasNext(); )
        {
          InvoiceHeader ih = (InvoiceHeader) it.next();
          // Every selected invoice gets the session business unit. The progress bar also advances
          // for invoices skipped by the debtor filter.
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
      // Any failure is shown and handled, and null is returned; finally still closes all files.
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

  /**
   * Writes one invoice: its header record and one record per extended line whose type is not 18,
   * in the layout of its debtor pair. When no exportable lines exist, a warning is logged and
   * nothing is written. Cancellation propagates; other errors are logged and reported, and the
   * loop in the caller continues.
   */
  private void exportInvoiceToEDI(ProxyCallbackProgressListener pl, OutputStreamWriter oswIH,
    OutputStreamWriter oswIL, OutputStreamWriter oswlog, InvoiceHeader invoiceHeader)
    throws ProcessCancelledException, IOException, ServerArchipelException
  {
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
      if(lines == null || lines.size() == 0)
      { // no exportable lines for this invoice
        showWarningMessage(pl, oswlog, msgNotExported + ' ' + res1.getString("No_extended_line"));
        return;
      }

      String lineIH = "";
      // The header record is written before the lines, so a failure while building lines leaves a
      // header without its lines in ZREDIH.HDR.
      if( invoiceHeader.getDebtor().getNumber() == 253 || invoiceHeader.getDebtor().getNumber() == 248)
        lineIH = getEDI_ExportLine_IH_253_248(invoiceHeader) + "\r\n";
      else
        lineIH = getEDI_ExportLine_IH_264_218(invoiceHeader) + "\r\n";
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

  /**
   * Keeps at most the last seven digits of the invoice number as text.
   */
  private String getLast7Digits(long invoiceNumber)
  {
    return ABSUtil.getLastNDigits(String.valueOf(invoiceNumber), 7);
  }

	/**
	 * Builds the EDI export line for an InvoiceHeader record of
	 * debtor 253 (BRC) or debtor 248 (BWG).
	 */
	private String getEDI_ExportLine_IH_253_248(InvoiceHeader invoiceHeader) {
		
		// initialisation of the variabeles
		String exportLine = "";
		// Builds the pipe-separated header record for debtors 253 and 248. It holds the invoice
		// number (seven digits padded in 10 columns), invoice date, eight-digit number, type
		// C/I/D, payment date, the debtor code, contract code, currency and customer name, street
		// and city cut to 21. Then the net and payable amounts with two decimals follow, with
		// empty fields kept as " |".
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Invoice date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Invoice number (left padding of 8 digits)
		exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|");

		// Type of invoice 
		// (C=Credit note, D=Purchase invoice,I=Sales invoice,S=Salary and worker list)
		if (invoiceHeader.getPayThisAmount() < 0) {
			// Negative payable gives C; invoice types 4 and 1 give I; any other type gives D.
			strHelp = "C";
		} else if (invoiceHeader.getInvoiceType() == 4
				|| invoiceHeader.getInvoiceType() == 1) {
			strHelp = "I";
		} else {
			strHelp = "D";
		}

		exportLine = exportLine.concat(strHelp + "|");

		// Estimated payment date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Empty field
		exportLine = exportLine.concat(" " + "|");
		// Empty field
		exportLine = exportLine.concat(" " + "|");

		// Debtor code
		exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber() == 253 ? "BRC" : "BWG") + "|");

		// Contract code (5 or 6 places)
		strHelp = HelperTools.trim2(invoiceHeader.getContractCode());
		// Debtor 253 gets the contract code right-padded with spaces to 6; debtor 248 gets it
		// left-padded with '0' to 5.
		if (invoiceHeader.getDebtor().getNumber() == 253){
			strHelp = ABSUtil.rightPad(strHelp, 6, ' ');
		} else {
			strHelp = ABSUtil.LeftPad(strHelp, 5, '0');
		}
		exportLine = exportLine.concat(strHelp + "|");

		// Code currency ISO
		exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");

		// 4 empty fields
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" " + "|");
		}
		
		// Name of customer ARE
		strHelp = invoiceHeader.getCustomer().getLegalName();
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// Address customer ARE
		strHelp = invoiceHeader.getCustomer().getVisitAddress().getStreet();
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// City customer ARE
		strHelp = invoiceHeader.getCustomer().getVisitAddress().getCity();
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// 18 empty fields
		for (int i = 0; i < 18; i++) {
			exportLine = exportLine.concat(" " + "|");
		}

		// Invoice total excl. sales tax 
		double amt = invoiceHeader.getTotalAmountExclVAT();
		// On a credit note the negative amounts are written positive. A positive net amount on a
		// negative invoice stays as it is.
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// Invoice amount
		amt = invoiceHeader.getPayThisAmount();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// 4 empty fields
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" " + "|");
		}
		
		// return export line
		return exportLine;
	}

	/**
	 * Builds the EDI export line for an InvoiceHeader record of
	 * debtor 264 or debtor 218.
	 */
	private String getEDI_ExportLine_IH_264_218(InvoiceHeader invoiceHeader) {

		// initialisation of the variabeles
		String exportLine = "";
		// Builds the pipe-separated header record for debtors 264 and 218, with the type before
		// the date, fixed codes LICU and MUMU or MUCD, the contract code padded to 13, customer
		// name, street and city joined into 35 columns, currency, and the net, tax and payable
		// amounts.
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");
		
		// Type of invoice 
		// (C=Credit note, D=Purchase invoice, I=Sales invoice)
		if (invoiceHeader.getPayThisAmount() < 0) {
			strHelp = "C";
		} else if (invoiceHeader.getInvoiceType() == 4
				|| invoiceHeader.getInvoiceType() == 1) {
			strHelp = "I";
		} else {
			strHelp = "D";
		}
		exportLine = exportLine.concat(strHelp + "|");

		// Invoice date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");
		
		//Invoice number (left padding of 8 digits)
		exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|");

		// Estimated payment date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Code orginal deel (LICU)
		exportLine = exportLine.concat("LICU" + "|");

		// Code orginal aptijd (MUMU or MUCD)
		exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber() == 218 ? "MUMU" : "MUCD") + "|");
		
		// Contract number
		exportLine = exportLine.concat(ABSUtil.LeftPad(HelperTools.trim2(invoiceHeader.getContractCode()), 13, '0') + "|");
		
		// Customer + Street + City
		strHelp = "";
		
		// Parts are joined as name,street,city; missing parts are left empty but keep their
		// commas, and the result is padded and cut to 35.
		if (invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getLegalName() != null) {
			strHelp += invoiceHeader.getCustomer().getLegalName();
		}
		strHelp += ",";
		
		if (invoiceHeader.getCustomer() != null && 
				invoiceHeader.getCustomer().getVisitAddress() != null && 
				invoiceHeader.getCustomer().getVisitAddress().getStreet() != null) {
			strHelp += invoiceHeader.getCustomer().getVisitAddress().getStreet();
		}
		strHelp += ",";
		
		if (invoiceHeader.getCustomer() != null && 
				invoiceHeader.getCustomer().getVisitAddress() != null && 
				invoiceHeader.getCustomer().getVisitAddress().getCity() != null) {
			strHelp += invoiceHeader.getCustomer().getVisitAddress().getCity();
		}
		strHelp = ABSUtil.rightPad(strHelp, 35, ' ');
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 35) + "|");
		
		// Code currency ISO
		exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");

		//4 vakken leeg
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" |");
		}
		
		// Invoice total excl. sales tax
		double amt = invoiceHeader.getTotalAmountExclVAT();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// Turn over tax
		amt = invoiceHeader.getPayThisAmount() - invoiceHeader.getTotalAmountExclVAT();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// Invoice amount
		amt = invoiceHeader.getPayThisAmount();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
	
		return exportLine;
	}
	
	/**
	 * Builds the EDI export line for an InvoiceLine record of
	 * debtor 253 (BRC) or debtor 248 (BWG).
	 */
	private String getEDI_ExportLine_IL_253_248(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) {

		// initialisation of the variabeles
		String exportLine = "";
		// Builds the pipe-separated line record for debtors 253 and 248: invoice number, line
		// number in 6, three empty fields, description cut to 32, quantity, price, fixed unit,
		// currency and rate fields, absolute amount, VAT code, rate and amount, the quantity again
		// and fifteen empty fields.
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Line number (0 till 6 digits)
		exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(), 6, true) + "|");

		// 3 empty fields
		for (int i = 0; i < 3; i++) {
			exportLine = exportLine.concat(" " + "|");
		}

		// Description (32 digits)
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription(), 32) + "|");

		// Line quantity
		String strQty = "";
		// Whole quantities are written without decimals (3.0 gives "3"); others use Double's text
		// (2.5 gives "2.5").
		if (invoiceLine.getBilledQty() == (long) invoiceLine.getBilledQty()) {
			strQty = String.valueOf((long) invoiceLine.getBilledQty());
		} else {
			strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',', '.');
		}
		exportLine = exportLine.concat(strQty + "|");

		// Line price
		double amt = invoiceLine.getAmount();
		if (amt < 0) {
			amt = amt * -1;
		}
		
		// A price of -999 counts as 0. A zero price with a non-zero quantity is derived from the
		// absolute amount: 30.00 for 3 pieces gives 10.00.
		double price;
		// -999 marks a missing price
		price = (invoiceLine.getPrice() == -999.0 ? 0.0 : invoiceLine.getPrice());
		
		//if the price do not exist --> calculate the price with the amount and the quantity
		if (price == 0 && invoiceLine.getBilledQty() != 0) {
			price = amt / invoiceLine.getBilledQty();
		}
		
		exportLine = exportLine.concat(ABSUtil.getDouble(price, '.', 2) + "|");

		// Unit of measure
		exportLine = exportLine.concat("1" + "|");

		// Currency ISO
		exportLine = exportLine.concat("NAR" + "|");

		// 1 empty field
		exportLine = exportLine.concat(" |");

		// Exchange rate
		exportLine = exportLine.concat("1" + "|");

		// Amount invoice line
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// checking the taxgroup
		if (invoiceLine.getTaxGroup() == null) {
			//no tax group --> add an empty field and set percentage and taxamount to '0.00'
			exportLine = exportLine.concat(" |");
			exportLine = exportLine.concat("0.00|");
			exportLine = exportLine.concat("0.00|");			
		} else {
			//export code of the tax group (first character)
			String exportVATCode = getVatCode(invoiceLine.getTaxGroup().getCode(), 
					invoiceHeader.getCustomer().getCountry().getID());
			// Only the first character of the trimmed VAT code is written; an empty code would
			// make substring throw.
			exportLine = exportLine.concat(exportVATCode.trim().substring(0, 1) + "|");
			
			// sales tax percentage
			double percentage = getVATRate(invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
			exportLine = exportLine.concat(ABSUtil.getDouble(percentage, '.', 2) + "|");
			
			// sales tax amount
			double vatAmount = percentage * invoiceLine.getAmount() / 100;
			vatAmount = ABSUtil.round(vatAmount, 2);
			if (vatAmount < 0) {
				vatAmount = vatAmount * -1;
			}
			exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount, '.', 2) + "|");
		}

		// 3 empty fields
		for (int i = 0; i < 3; i++) {
			exportLine = exportLine.concat(" |");
		}

		// Line quantity (repeated)
		exportLine = exportLine.concat(strQty + "|");

		// 15 empty fields
		for (int i = 0; i < 15; i++) {
			exportLine = exportLine.concat(" |");
		}
		
		return exportLine;
	}
	
	/**
	 * Builds the EDI export line for an InvoiceLine record of
	 * debtor 264 or debtor 218.
	 */
	private String getEDI_ExportLine_IL_264_218(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) {

		// initialisation of the variabeles
		String exportLine = "";
		// Builds the pipe-separated line record for debtors 264 and 218 with a fixed code and the
		// LICU ledger code after the line number, the description trimmed and cut to 35, and no
		// trailing empty fields. A null description throws on trim. A blank tax group code is
		// treated like no tax group.
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();

		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Line number (0 till 6 digits)
		exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(), 6, true) + "|");
		
		// Code ARE expert communicated to Legder group
		exportLine = exportLine.concat("0000000217916" + "|");

		// ledger group code
		exportLine = exportLine.concat("LICU" + "|");

		// Description (35 digits)
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription().trim(), 35) + "|");
		
		// Line quantity
		String strQty = "";
		if (invoiceLine.getBilledQty() == (long) invoiceLine.getBilledQty()) {
			strQty = String.valueOf((long) invoiceLine.getBilledQty());
		} else {
			strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',', '.');
		}
		exportLine = exportLine.concat(strQty + "|");
		
		// Line price
		double amt = invoiceLine.getAmount();
		if (amt < 0) {
			amt = amt * -1;
		}
		
		double price;
		// -999 marks a missing price
		price = (invoiceLine.getPrice() == -999.0 ? 0.0 : invoiceLine.getPrice());

		//if the price do not exist --> calculate the price with the amount and the quantity
		if (price == 0 && invoiceLine.getBilledQty() != 0) {
			price = amt / invoiceLine.getBilledQty();
		}
		exportLine = exportLine.concat(ABSUtil.getDouble(price, '.', 2) + "|");
		
		// Unit of measure
		exportLine = exportLine.concat("1" + "|");

		// Currency ISO
		exportLine = exportLine.concat("NAR" + "|");		

		// Amount invoice line
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// checking the taxgroup
		if (invoiceLine.getTaxGroup() == null || 
				invoiceLine.getTaxGroup().getCode() == null || 
				invoiceLine.getTaxGroup().getCode().trim().equals("")) {
			//no tax group --> add an empty field and set percentage and taxamount to '0.00'
			exportLine = exportLine.concat(" |");
			exportLine = exportLine.concat("0.00|");
			exportLine = exportLine.concat("0.00|");			
		} else {
			//export code of the tax group (first character)
			String exportVATCode = getVatCode(invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());
			exportLine = exportLine.concat(exportVATCode.trim().substring(0, 1) + "|");
			
			// sales tax percentage
			double percentage = getVATRate(invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
			exportLine = exportLine.concat(ABSUtil.getDouble(percentage, '.', 2) + "|");
			
			// sales tax amount
			double vatAmount = percentage * invoiceLine.getAmount() / 100;
			vatAmount = ABSUtil.round(vatAmount, 2);
			if (vatAmount < 0) {
				vatAmount = vatAmount * -1;
			}
			exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount, '.', 2) + "|");
		}
		
		return exportLine;
	}
	
	/**
	 * Looks up the VAT percentage of the given tax group code among the
	 * various-type lines of the invoice.
	 * 
	 * @param invoiceHeaderID id of the invoice header
	 * @param taxGroupCode of the invoice line
	 * @return the percentage, or 0 if none is found
	 */
	protected double getVATRate(long invoiceHeaderID, String taxGroupCode) {
		
		// selectie
		SelectionCriteria sc = new SelectionCriteria();
		// Looks for the invoice's tax lines (type 18) whose code is the given tax group code and
		// returns the first one's percentage when it is an InvoiceLineVarious. Returns 0 when none
		// is found or the lookup fails.
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 18L, 9);
		sc.addCondition("code", 1, taxGroupCode, 9);
		
		try {
			ArrayList lines = pdInvoiceLine.getCollection(sc, false);

			if (lines != null && lines.size() > 0) {
				if (lines.get(0) instanceof InvoiceLineVarious) {
					return ((InvoiceLineVarious)lines.get(0)).getPercentage();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Gets the export code of the taxgroup.
	 * If there is no export code for this taxgroup return the assigned tax group.
	 * @param taxGroupCode code of the tax group
	 * @param countryID id of the customer's country
	 * @return String
	 */
	protected String getVatCode(String taxGroupCode, long countryID) {
		// Returns the tax group's export code for the customer's country. Falls back to the given
		// code when the group is missing, its export code is null or blank, or the lookup fails.
		try {
			TaxGroup tg = pdTaxGroup.getTaxGroupForCode(taxGroupCode, countryID);

			if (tg == null || tg.getExportCode() == null || tg.getExportCode().trim().equals("")) {
				return taxGroupCode;
			} else {
				return tg.getExportCode();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return taxGroupCode;
		}
	}

	/**
	 * Writes the master account's invoices as segment messages into exportFile. The file opens
	 * with UNA and UNB, holds one UNH…UNT message per invoice and ends with UNZ. Every invoice is
	 * also listed in the log and on the listener, followed by totals. Amounts use the currency's
	 * decimals capped at 2. The run draws one general number that ties UNB, every UNH and UNZ
	 * together. pl must not be null.
	 */
	public void exportToEDIFaktVolvo(ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, BusinessUnit bu, Customer masterAccount, Date fromDate, Date toDate, String module) throws ServerArchipelException, IOException {

		// write export title
		this.showMessage(pl, logFile, " ");
		this.showMessage(pl, logFile, " ");

		Date cDate = new Date(System.currentTimeMillis());

		if (module.equals("EDIFAKTVOLVO"))
			this.showMessage(pl, logFile, res1.getString("titleVolvo"));
		else if (module.equals("EDIFAKTSTD"))
			this.showMessage(pl, logFile, res1.getString("titleStd"));

		this.showMessage(pl, logFile, res1.getString("user") + ' ' + session.getSysUserProfile().getName());
		this.showMessage(pl, logFile, res1.getString("date-time") + ' ' + dateTimeFormat1.format(cDate));
		this.showMessage(pl, logFile, " ");

		// selection criteria
		this.showMessage(pl, logFile, res1.getString("selection"));
		this.showMessage(pl, logFile, res1.getString("masterAccount") + ": " + masterAccount.getNumber() + ' ' + masterAccount.getName());
		this.showMessage(pl, logFile, res1.getString("fromInvDate") + ' ' + dateFormat3.format(fromDate) + ' ' + res1.getString("to") + ' ' + dateFormat3.format(toDate));
		this.showMessage(pl, logFile, " ");

		// Invoice selection depends on the module passed in as well as the master account and
		// dates.
		ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktVolvo(masterAccount.getID(), fromDate, toDate, module);

		if (invoices == null || invoices.size() == 0) {
			this.showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
			return;
		}

		String supplierAddress = "";
		try {
			supplierAddress = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "EDISUPPLIERADDRESS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
			this.showWarningMessage(pl, logFile, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
			supplierAddress = "";
		}

		// Drawn only after invoices were found, so an empty selection uses no number.
		ediGeneralInvNo = AppServer.getInstance().getSSNextVal(bu.getPlant(), "EDIGENERALINVNO", session.getLocale());

		this.showMessage(pl, logFile, res1.getString("refNr") + ' ' + ediGeneralInvNo);
		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		this.showMessage(pl, logFile, formatString(res1.getString("Invoice"), 12) + ' ' + formatString(res1.getString("Invoice"), 10) + ' ' + formatString(res1.getString("billToCustomer"), 43) + ' ' + formatString(res1.getString("Invoice"), 14, true));
		this.showMessage(pl, logFile, formatString(res1.getString("invNumber"), 20) + ' ' + formatString(res1.getString("invDate"), 10) + ' ' + formatString("", 43) + ' ' + formatString(res1.getString("invAmt"), 14, true));
		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		pl.setNoOfUnitsBar(invoices.size()); //invoices


		double totalAmount = 0.0;
		double amt = 0.0;
		int noOfSegments = 0;

		// Both formatters start with 0 decimals, are reset for each invoice's currency, and are
		// shared by every segment builder.
		NumberFormat numberFormatAmount = NumberFormat.getInstance();
		numberFormatAmount.setMinimumFractionDigits(0);
		numberFormatAmount.setMaximumFractionDigits(0);
		numberFormatAmount.setGroupingUsed(false);

		NumberFormat numberFormatPrice = NumberFormat.getInstance();
		numberFormatPrice.setMinimumFractionDigits(0);
		numberFormatPrice.setMaximumFractionDigits(0);
		numberFormatPrice.setGroupingUsed(false);

		ContactPerson cp = null;
		ContractsPerCustomer cc = null;
		ContractsPerCustomer mcc = null;


		// The master account's youngest active contract supplies the UNB recipient's purchase
		// order.
		mcc = pdContractsPerCustomer.getYoungestAndActiveContract(masterAccount.getID());

		// plant address and country
		pdAddress.loadInfo(bu.getPlant().getAddress());
		pdCountry.loadInfo(bu.getPlant().getCountry());

		int invSeqNr = 0;
		ArrayList taxLines = null;

		BankInstitution defaultLaundryBank = null;
		try {
			// The default laundry bank is looked up by code; any failure leaves it null, and the
			// FII segment then has blank account and description.
			long idBank = HelperService.getIDByCode("BANKINSTITUTION", "DEFAULTLAUNDRYBANK", "BANKINSTITUTION_ID", "Y");
			defaultLaundryBank = new BankInstitution(idBank);
			pdBankInstitution.loadInfo(defaultLaundryBank);
		} catch (Exception e) {
			defaultLaundryBank = null;
		}

		// file header
		String sbuf = "";
		sbuf = getVolvoFileHeader(bu, masterAccount, mcc, supplierAddress, cDate, ediGeneralInvNo, module, numberFormatAmount);

		//export to directory
		exportFile.write(sbuf);
		exportFile.flush();

		long prevDebtor = -1;
		int amtDecimals = 0;
		int priceDecimals = 0;
		int maxDecimals = -1;
		for (Iterator itInvoices = invoices.iterator(); itInvoices.hasNext();) {

			InvoiceHeader ih = (InvoiceHeader) itInvoices.next();

			invSeqNr++;
			// Decimals are capped at 2: a currency with 3 invoice decimals uses 2, one with 0 uses
			// 0.
			amtDecimals = ((ih.getCurrency().getInvoiceAmountDecimals() > 2) ? 2 : ih.getCurrency().getInvoiceAmountDecimals());
			priceDecimals = ((ih.getCurrency().getDecimals() > 2) ? 2 : ih.getCurrency().getDecimals());

			if (amtDecimals > maxDecimals) {
				maxDecimals = amtDecimals;
			}

			numberFormatAmount.setMinimumFractionDigits(amtDecimals);
			numberFormatAmount.setMaximumFractionDigits(amtDecimals);

			numberFormatPrice.setMinimumFractionDigits(priceDecimals);
			numberFormatPrice.setMaximumFractionDigits(priceDecimals);

			amt = ABSUtil.round(ih.getPayThisAmount(), amtDecimals);
			totalAmount += amt;

			// contact person
			// contract
			if (prevDebtor != ih.getDebtor().getID()) {
				//contact person
				cp = pdContactPerson.getInvoiceContactPerson(ih.getDebtor().getID());
				// Contact person, contract and salesperson are fetched only when the debtor
				// changes, so consecutive invoices of one debtor reuse them.
				cc = pdContractsPerCustomer.getYoungestAndActiveContract(ih.getDebtor().getID());
				//salesPerson
				if (cc != null && cc.getSalesPerson() != null) pdEmployee.loadInfo(cc.getSalesPerson());
				// Below, an invoice that is its own parent (consolidated) takes its lines from the
				// consolidated query, others their own lines; tax lines are fetched separately for
				// the tax summary.
				prevDebtor = ih.getDebtor().getID();
			}

			// invoice lines
			if (ih.getID() == ih.getParentInvoiceHeaderID()) //Only for Consolidate
				ih.setInvoiceLines(pdInvoiceLine.getAllLinesForConsolidatedVolvoExport(ih.getID()));
			else
				ih.setInvoiceLines(pdInvoiceLine.getAllLinesForVolvoExport(ih.getID()));

			//tax lines
			taxLines = pdInvoiceLine.getAllTaxLinesForVolvoExport(ih.getID());


			// log the invoice
			this.showMessage(pl, logFile,
				formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ' +
				formatString(dateFormat3.format(ih.getInvoiceDate()), 10) + ' ' +
				formatString(nf0.format(ih.getDebtor().getNumber()), 12, true) + ' ' +
				formatString(ih.getDebtor().getName(), 30) + ' ' +
				formatString(numberFormatAmount.format(amt), 14, true));

			// build the invoice segments
			sbuf = getVolvoInvoice(bu, ih, taxLines, ediGeneralInvNo, invSeqNr, cc, cp, defaultLaundryBank, numberFormatAmount, numberFormatPrice, module);

			//export to directory
			exportFile.write(sbuf);
			// Flushed after each invoice so the file holds every finished message.
			exportFile.flush();

			pl.incrementBar(); //for each invoice on screen
		}

		// file trailer
		sbuf = getVolvoFileTrailer(invoices.size(), ediGeneralInvNo);

		//export to directory
		exportFile.write(sbuf);
		// UNZ carries the number of invoices, one message each, and the run's general number.
		exportFile.flush();

		// export end
		numberFormatAmount.setMinimumFractionDigits(maxDecimals);
		numberFormatAmount.setMaximumFractionDigits(maxDecimals);

		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		this.showMessage(pl, logFile, formatString(res1.getString("TotalInvoices"), 23) + ' ' + formatString(invoices.size() + "", 12, true) + ' ' + formatString(res1.getString("TotalInvoiceAmount"), 30, true) + ' ' + formatString(numberFormatAmount.format(totalAmount), 14, true));
		this.showMessage(pl, logFile, formatString(res1.getString("NumberOfSegments"), 23) + ' ' + formatString(noOfSegments + "", 12, true));
	}


	/**
	 * For the standard module (EDIFAKTSTD) UNA takes the decimal separator of the amount
	 * formatter. Setting HALF_UP here also changes that shared formatter for every later amount of
	 * the run. UNB carries the supplier address setting and plant name, the contract purchase
	 * order and the legacy customer number, then the date (yyMMdd), time (HHmm) and the general
	 * number.
	 */
	private String getVolvoFileHeader(BusinessUnit bu, Customer masterAccount, ContractsPerCustomer cc, String supplierAddress, Date currentDate, long ediGeneralInvNo, String module, NumberFormat numberFormatAmount) {
		String sbuf = "";

		if (module.equals("EDIFAKTVOLVO"))
			sbuf = sbuf + "UNA:+.? '";
		else if (module.equals("EDIFAKTSTD")) {

			DecimalFormat format = (DecimalFormat) numberFormatAmount;
			format.setRoundingMode(RoundingMode.HALF_UP);
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			char decSeparator = symbols.getDecimalSeparator(); //to be used in EDIFakt Std
			sbuf = sbuf + "UNA:+" + decSeparator + "? '";
		}
		sbuf = sbuf + "\r\n";
		sbuf = sbuf + "UNB+UNOC:1+" + trimString(supplierAddress) + ":" + trimString(bu.getPlant().getName()) + "+" + (cc != null ? trimString(cc.getPurchaseOrder()) : "") + ":" + trimString(masterAccount.getLegacyCustomerNumber()) + "+" + trimString(dateFormat4.format(currentDate)) + ":" + trimString(timeFormat2.format(currentDate)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
		sbuf = sbuf + "\r\n";

		return sbuf;

	}


	/**
	 * UNZ: message count and the interchange reference, matching the UNB number.
	 */
	private String getVolvoFileTrailer(int noOfInvoicesInTheFile, long ediGeneralInvNo) {
		String sbuf = "UNZ+";
		sbuf = sbuf + trimString(nf0.format(noOfInvoicesInTheFile)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
		sbuf = sbuf + "\r\n";

		return sbuf;

	}

	/**
	 * Builds one invoice message: header segments, then LIN groups per line, the totals, the tax
	 * summary and UNT. Resetting the segment counter first makes the UNT count cover only this
	 * message. Each line gets its header set so the line builder can read currency, customer and
	 * date.
	 */
	private String getVolvoInvoice(BusinessUnit bu, InvoiceHeader ih, ArrayList taxLines, long ediGeneralInvNo, int invSeqNr, ContractsPerCustomer cc, ContactPerson cp, BankInstitution defaultLaundryBank, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, String module) throws ServerArchipelException {


		InvoiceLine il = null;
		Iterator it = null;
		volvoNumberOfRows = 0;

		//// INVOICE HEADER
		StringBuffer sb = new StringBuffer(getVolvoInvocieHeader(bu, ih, ediGeneralInvNo, invSeqNr, cp, cc, defaultLaundryBank, module));

		// invoice lines
		if (ih.getInvoiceLines() != null && ih.getInvoiceLines().size() > 0) {
			int seqInvLine = 0;
			il = null;
			for (it = ih.getInvoiceLines().iterator(); it.hasNext();) {
				il = (InvoiceLine) it.next();
				seqInvLine++;
				il.setInvoiceHeader(ih);
				sb.append(getVolvoInvoiceLine(il, seqInvLine, cc, numberFormatAmount, numberFormatPrice, taxLines));
			}
		} //// End of INVOICE LINE


		//// INVOICE TOTAL
		sb.append(getVolvoInvoiceTotal(ih, numberFormatAmount));

		/// TAX SUMMARY
		if (taxLines != null && taxLines.size() > 0) {
			InvoiceLineVarious ilv = null;
			for (it = taxLines.iterator(); it.hasNext();) {
				ilv = (InvoiceLineVarious) it.next();
				ilv.setInvoiceHeader(ih);
				sb.append(getVolvoTaxLine(ilv, numberFormatAmount));
			}
		} /// END OF TAX SUMMARY

		/// INVOICE TRAILER
		sb.append(getVolvoInvoiceTrailer(ih, ediGeneralInvNo, invSeqNr));


		return sb.toString();
	}

	// Remember the number of rows to be put in the UNT.
	// A row is a line that ends with a ' or +
	
	/**
	 * Header segments: UNH, BGM, DTM, the parties, the bank and the currency
	 */
	private String getVolvoInvocieHeader(BusinessUnit bu, InvoiceHeader ih, long ediGeneralInvNo, int seqNr, ContactPerson invoiceContact, ContractsPerCustomer cc, BankInstitution defaultLaundryBank, String module){
		// The message reference is general number × 1000 + invoice sequence: 57 and the third
		// invoice give 57003. References stay unique in one file while it holds fewer than 1000
		// invoices.
		String sbuf = "";
		
		volvoNumberOfRows++;
		sbuf += "UNH+" + trimString(nf0.format((ediGeneralInvNo * 1000) + seqNr)) + "+INVOIC:D:03A:UN:GMI012'";sbuf+= "\r\n";
		
		volvoNumberOfRows++;
		sbuf += "BGM+380+" + trimString(nf0.format(ih.getInvoiceNumber())) + "'";
		sbuf+= "\r\n";
		volvoNumberOfRows++;
		sbuf += "DTM+137:" + trimString(dateFormat2.format((ih.getInvoiceDate()))) + ":102'"; sbuf+= "\r\n";
		// GEI is written only for the module that is not EDIFAKTSTD.
		if ( module.equals("EDIFAKTVOLVO")) { 		 		
			volvoNumberOfRows++;
			sbuf += "GEI+OM+::272'";
			sbuf+= "\r\n";
		}
		
		String billToCustomer = ""; // field 03 - code
		String BY_QF = "::91++"; // field 04 - qualifier
		// With the standard module the buyer is identified by the customer ILN with qualifier 9,
		// or by the debtor number with qualifier 91 when the ILN is 0. Debtor 512 without ILN
		// gives "NAD+BY+512::91++". With the other module the code is empty and the qualifier
		// stays 91.
		if ( module.equals("EDIFAKTSTD")) {
			//by custmer code or iln
			billToCustomer = 
					(ih.getCustomer().getIlnNumber() > 0 ? 
							ih.getCustomer().getIlnNumber() : ih.getDebtor().getNumber()) + "";
			
			BY_QF = "::" + (ih.getCustomer().getIlnNumber() > 0 ? "9" : "91") + "++";
		}
		/**
		 * 03 is the bill to party
		 */
		sbuf += "NAD+BY+" + 
					billToCustomer + 
						BY_QF + 
						trimString((ih.getDebtor().getName())) + "++" +
							trimString((ih.getAddress().getCity())) + "++" +
								trimString((ih.getAddress().getZipCode())) + "+" +
									trimString((ih.getDebtor().getCountry().getCode())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**    		
		 * 03 is the VAT number of the debtor
		 */
		sbuf += "RFF+VA:" + trimString((ih.getDebtor().getVatNumber())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the person on the invoice
		 */
		sbuf += "CTA+PD+:" + trimString((invoiceContact != null ? invoiceContact.getName() : "")) + "'";		
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the phone code of the contactperson
		 */
		sbuf += "COM+" + trimString((invoiceContact != null ? invoiceContact.getPhone() : "")) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the other code of the customer
		 */
		sbuf += "NAD+ST+" + trimString((ih.getDebtor().getLegacyCustomerNumber())) + "::92'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the bill from party
		 */
		
		String supplier = trimString((cc != null ? cc.getCode() : ""));
		String SE_QF = "";				
				
		// With the standard module the seller is the business unit ILN (qualifier 9), or the
		// contract code (qualifier 92) when the ILN is 0; otherwise it is the contract code
		// without a qualifier.
		if ( module.equals("EDIFAKTSTD")) {
			supplier = 
					(bu.getILNNumber() > 0 ? 
							bu.getILNNumber() : trimString((cc != null ? cc.getCode() : ""))) + "";
			SE_QF = "::" + (bu.getILNNumber() > 0 ? "9" : "92") + "++";
		}
		sbuf += "NAD+SE+" + supplier + SE_QF + 
					trimString((bu.getPlant().getName())) + "++" + 
						trimString((bu.getPlant().getAddress().getCity())) + "++" + 
							trimString((bu.getPlant().getAddress().getZipCode())) + "+" +
								trimString((bu.getPlant().getCountry().getCode())) + "'";	
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**    		
		 * 03 is the VAT number of the business unit
		 */
		sbuf += "RFF+VA:" + trimString((bu.getVatNumber())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the name of the salesman
		 */
		sbuf += "CTA+AD+:" + trimString((cc != null && cc.getSalesPerson() != null ? cc.getSalesPerson().getName() : "")) +  "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**    		
		 * 03 is the phone number of the plant
		 */
		sbuf += "COM+" + trimString((bu.getPlant().getPhoneNo())) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the name of the salesman
		 */
		sbuf += "CTA+SR+:" + trimString((cc != null && cc.getSalesPerson() != null ? cc.getSalesPerson().getName() : "")) +  "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**    		
		 * 03 is the phone number of the plant
		 */
		sbuf += "COM+" + trimString((bu.getPlant().getPhoneNo())) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * Payee: code, qualifier, name, city, postal code and country code
		 */    		
		
		String parmaNumber = trimString((cc != null ? cc.getCode() : ""));
		String PE_QF = "";				
				
		// Same choice as for the seller. The payee name is the contract code directly followed by
		// the plant name.
		if ( module.equals("EDIFAKTSTD")) {
			parmaNumber = 
					(bu.getILNNumber() > 0 ? 
							bu.getILNNumber() : trimString((cc != null ? cc.getCode() : ""))) + "";
			PE_QF = "::" + (bu.getILNNumber() > 0 ? "9" : "92") + "++";
		}
		sbuf += "NAD+PE+" + parmaNumber + PE_QF + 
						trimString((cc != null ? cc.getCode() : "")) + 
						trimString((bu.getPlant().getName())) + "++" +
							trimString((bu.getPlant().getAddress().getCity())) + "++" +
								trimString((bu.getPlant().getAddress().getZipCode())) + "+" +
									trimString((bu.getPlant().getCountry().getCode())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the laundry bank account + plant name
		 */
		sbuf += "FII+BF+" + 
				trimString((defaultLaundryBank != null ? defaultLaundryBank.getLaundryBankAccount() : "")) + 
						":" + trimString((bu.getPlant().getName())) + "+" + "::::::" + 
							trimString((defaultLaundryBank != null ? defaultLaundryBank.getDescription() : "")) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the code of the currency
		 */ 
		sbuf += "CUX+2:" + trimString((ih.getCurrency().getCode())) + ":4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		return sbuf;
	}

	/**
	 * Get the invoice total.  
	 * The values to be entered are:
	 *  - Invoice total
	 *  - Net total
	 *  - Invoice total - Net total
	 *  - Net total
	 *  - Rounding amount, when not zero
	 */
	private String getVolvoInvoiceTotal(InvoiceHeader ih, NumberFormat numberFormatAmount){
		// Writes UNS and the totals: payable (77), net (125), tax as their difference (176), net
		// again (79), and the rounding amount (165) only when it is not zero. All are rounded to
		// the currency decimals capped at 2.
		String sbuf = "";

		int decimals = ih.getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : ih.getCurrency().getInvoiceAmountDecimals();
	
		double payThisAmt = ABSUtil.round(ih.getPayThisAmount(), decimals);
		double totalAmtExclVat = ABSUtil.round(ih.getTotalAmountExclVAT(), decimals);
		// 121.00 payable and 100.00 net give a tax amount of 21.00.
		double taxAmt = payThisAmt - totalAmtExclVat;
		double roundAmt = ABSUtil.round(ih.getRoundingAmount(), decimals);
		
		/**
		 * 03 is always 'S'
		 */
		sbuf += "UNS+S'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the amount invoice total
		 */
		sbuf += "MOA+77:" + trimString(( numberFormatAmount.format(payThisAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total amount exclusive VAT
		 */
		sbuf += "MOA+125:" + trimString(( numberFormatAmount.format(totalAmtExclVat))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total tax amount.  Taxamount = Total to pay - total exclusive VAT
		 */		
		sbuf += "MOA+176:" + trimString(( numberFormatAmount.format(taxAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total amount exclusive VAT (again)
		 */		
		sbuf += "MOA+79:" + trimString(( numberFormatAmount.format(totalAmtExclVat))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		
		/**
		 * 04 is the rounding amount
		 */
		if (roundAmt != 0.0) {
			sbuf += "MOA+165:" + trimString((numberFormatAmount.format(roundAmt))) + "::4'";
			volvoNumberOfRows++;
			sbuf+= "\r\n";
		}
		
		return sbuf;
	}

	/**
	 * UNT carries the segment count including itself and the same reference as this message's UNH.
	 */
	private String getVolvoInvoiceTrailer(InvoiceHeader ih, long ediGeneralInvNo, int seqNr){
		String sbuf = "";
		volvoNumberOfRows++;
		
		/**
		 * 02 is the Number of rows
		 */
		sbuf += "UNT+" + trimString((nf0.format(volvoNumberOfRows))) +
			"+" + trimString((nf0.format((ediGeneralInvNo * 1000) + seqNr))) + "'";
		sbuf+= "\r\n";
		
		return sbuf;
	}

	/**
	 * Get the tax rate for the invoiceline in the various list
	 * @param il
	 * @param taxLines
	 * @return
	 */
	private double getVolvoTaxRateForInvoiceLine(InvoiceLine il, ArrayList taxLines){
		// Returns the percentage of the first tax line whose code equals the line's tax group
		// code, or 0 when the line has no tax group code or nothing matches.
		double perc = 0.0;
		
		if ( il != null && il.getTaxGroup() != null && il.getTaxGroup().getCode() != null ) { 

			if (taxLines != null && taxLines.size() > 0) {
				InvoiceLineVarious ilv = null;
				Iterator it = taxLines.iterator();
				boolean found = false;
				
				while(!found && it.hasNext()) {
					ilv = (InvoiceLineVarious) it.next();
					if (ilv != null && ilv.getCode() != null) {
						if (ilv.getCode().equals(il.getTaxGroup().getCode())) {
							perc = ilv.getPercentage();
							found = true;
						}
					}
				}
				
			}
			
		}
		
		return perc;
	}
	
	/**
	 * 
	 * @param il
	 * @return
	 * @throws ServerArchipelException 
	 */
	private String getVolvoInvoiceLine(InvoiceLine il, int ilSeqNr, ContractsPerCustomer cc, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, ArrayList taxLines) throws ServerArchipelException{
		// Builds the segment group of one invoice line: LIN with EAN, PIA, IMD, QTY, MOA 38, PRI,
		// RFF, TAX and MOA 124, adding one to the segment counter per segment. Values are rounded
		// to the currency decimals capped at 2; the quantity is rounded to a whole number.
		String sbuf = "";
		int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		
		int priceDecimals = il.getInvoiceHeader().getCurrency().getDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getDecimals();
		
		double amt = ABSUtil.round(il.getAmount(), decimals);
		double billedQty = ABSUtil.round(il.getBilledQty(), 0);
		double discPerc = ABSUtil.round(il.getDiscountPercentage(), 2);
		double price = ABSUtil.round(il.getPrice(), priceDecimals);
		// The unit price is net of the discount: 10.00 with 5 % gives 9.50.
		double unitPrice = ABSUtil.round(price * (100.0 - discPerc) / 100.0, priceDecimals);
		double taxRate = ABSUtil.round(getVolvoTaxRateForInvoiceLine(il, taxLines), 2);
		// Tax amount from the line amount and the matched rate: 100.00 at 21 % gives 21.00.
		double taxAmt = ABSUtil.round((amt * taxRate / 100.0), decimals);
		
		/**
		 * 01 is the sequence number of the invoice line.  
		 */    		
		sbuf += "LIN+" + trimString((nf0.format(ilSeqNr))) + "++" ;
		volvoNumberOfRows++;
		
		/**
		 * 04 is number for scanning: the EAN number of the product
		 * 06 is "IN"
		 */
		String eanNumber = "00000";
		
		ProductListPerCustomer plpc = null;
		if ( il instanceof InvoiceLineProduct ) {
			
			InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) il;
		
			//Handle productlispercustomer
			if (invoiceLineProduct.getID() > -1) {
				// Only stored product lines (ID above -1) look up the customer product list; other
				// lines keep the "00000" EAN.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(il.getInvoiceHeader().getInvoiceDate(), 
							il.getInvoiceHeader().getCustomer().getID(),  
								invoiceLineProduct.getProduct().getID(), 
											invoiceLineProduct.getSizeDefinition().getID(), 
											invoiceLineProduct.getFinishingMethod().getID());
			}		
		}
		// EANs shorter than 5 digits are left-padded with '0': 42 becomes "00042".
		if (plpc != null && plpc.getEANNumber() > 0) {
			eanNumber = String.valueOf(plpc.getEANNumber());
			int eanLength = eanNumber.length();
			if (eanLength > 0 && eanLength < 5){
				for (int i = 0; i < 5 - eanLength; i++) { 
					eanNumber = "" + 0+ eanNumber;
				}
			}
		}
		
		sbuf += eanNumber + ":IN'";		
		volvoNumberOfRows++;
		sbuf+= "\r\n";
	
		/**
		 * 02 is the NAN number padded to 13 digits, or the code when there is no product list entry
		 */    	
		String NANNr = "";
		// The NAN is left-padded with '0' to 13 digits.
		if (plpc != null && plpc.getNANNumber() > 0) {
			NANNr = String.valueOf(plpc.getNANNumber());
			int NanNrLength = NANNr.length();
			if (NanNrLength > 0 && NanNrLength < 13){
				for (int i = 0; i < 13 - NanNrLength; i++) { 
					NANNr = "0" + NANNr;
				}
			}
		}
		// With a product-list entry PIA carries the NAN, which is "" when the entry has none;
		// without an entry it carries the line code.
		sbuf += "PIA+1+" + (plpc != null ? NANNr : trimString(il.getCode())) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 03 is the description of the product		 
		 */    	
		sbuf += "IMD+++:::" + trimString((il.getDescription())) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 4 is the qualifier, placed before the quantity for database STK and after it otherwise
		 */
		boolean isSTK = false;
		try {
			// Database STK puts the qualifier before the quantity; any other database code, or a
			// failed lookup, puts it after.
			isSTK = AppServer.getInstance().getDatabaseCode().equals("STK");
		} catch (Exception e) {
			isSTK = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		if(isSTK)
		{
			sbuf += "QTY+4:" + trimString((nf0.format(billedQty))) + "'";			
		}
		else
		{
			sbuf += "QTY+" + trimString((nf0.format(billedQty))) + ":4'";
		}
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * hard coded amount type: "38"
		 */    	
		sbuf += "MOA+38:" + trimString(( numberFormatAmount.format(amt))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 03 is always 'AAB'
		 * 04 is the price after discount
		 */
		sbuf += "PRI+AAB:" + trimString((numberFormatPrice.format(unitPrice))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";

		/**
		 * 03 is the ordernumber of the customer		 
		 */
		sbuf += "RFF+ON:" + trimString((cc != null ? cc.getPurchaseOrder() : "")) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 06 is tax rate
		 */
		sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "+S'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 04 is the tax amount
		 */
		sbuf += "MOA+124:" + trimString(( numberFormatAmount.format(taxAmt))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";

		return sbuf;
	}


	/**
	 * Writes three segments for one tax line: TAX with the rate, MOA 124 with the tax amount and
	 * MOA 125 with the taxable base, each counted for UNT.
	 */
	private String getVolvoTaxLine(InvoiceLineVarious il, NumberFormat numberFormatAmount){
		String sbuf = "";
		int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		
		double taxRate = ABSUtil.round(il.getPercentage(), 2);
		double amt = ABSUtil.round(il.getAmount(), decimals);
		double overAmt = ABSUtil.round(il.getOverAmount(), decimals);
		
		/**
		 * 01 is a fixed segment: TAX
		 * the last element is the tax rate
		 */    	
		sbuf += "TAX+7+VAT+++:::" + trimString((nf2.format(taxRate))) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**
		 * 01 is a fixed segment: 124
		 * 02 is the tax amount
		 * 03 is always '4'
		 */    	
		sbuf += "MOA+124:" + trimString((numberFormatAmount.format(amt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**
		 * 01 is a fixed segment: 125
		 * 02 is the taxable amount
		 * 03 is always '4'
		 */    	
		sbuf += "MOA+125:" + trimString(( numberFormatAmount.format(overAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		return sbuf;
	}

	/**
	 * Exportiert alle Rechnungen des Master Accounts im angegebenen Zeitraum
	 * im EDIFakt Format. Pro Rechnungszeile mit gültiger EAN wird ein Satz
	 * geschrieben.
	 *
	 * @throws ServerArchipelException
	 * @throws IOException
	 */
	public void exportToEDIFaktRipplinger(ProxyCallbackProgressListener pl,
										  OutputStreamWriter exportFile,
										  OutputStreamWriter logFile,
										  Customer masterAccount,
										  java.sql.Date fromDate, java.sql.Date toDate)
			throws ServerArchipelException, IOException {

		// Writes one flat record per invoice line with a valid EAN: invoice fields A–G, the line
		// sequence, header fields I–BU, line fields BV–CZ and closing fields DA–EF with CRLF.
		// Invoices whose business unit, debtor or customer has ILN 0 are skipped with an error.
		// Invoices without lines, or without any line with an EAN, are reported.
		ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktRipplinger(masterAccount.getID(), fromDate, toDate);

		if (invoices == null || invoices.size() == 0) {
			showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
			return;
		}

		pl.setNoOfUnitsBar(invoices.size());
		Iterator itInvoices = invoices.iterator();
		while (itInvoices.hasNext()) {
			InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
			if (ih.getInvoiceBusinessUnit().getILNNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("buNotExported") + ' ' + ih.getInvoiceBusinessUnit().getCode() + ' ' +
								ih.getInvoiceBusinessUnit().getDescription() + ' ' + res1.getString("not_defined"));
				pl.incrementBar();
				continue;
			}
			if (ih.getDebtor().getIlnNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("msgDebtor") + ' ' + ih.getDebtor().getNumber() + ' ' +
								ih.getDebtor().getName() + ' ' + res1.getString("not_defined"));
				pl.incrementBar();
				continue;
			}
			if (ih.getCustomer().getIlnNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("msgCustomer") + ' ' + ih.getCustomer().getNumber() + ' ' +
								ih.getCustomer().getName() + ' ' + res1.getString("not_defined"));
				pl.incrementBar();
				continue;
			}

			ArrayList invoiceLines = pdInvoiceLine.getLinesForEDIFaktRipplinger(ih);
			if (invoiceLines == null || invoiceLines.size() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' + res1.getString("noLines"));
			} else {
				pl.setNoOfSubunitsBar(invoiceLines.size());

				// The sequence counts every line, including skipped ones, so exported records can
				// show gaps.
				int seqNr = 1;
				// The header parts are built once per invoice and reused for all of its line
				// records.
				String part_A_G = getInvoiceRipplingerAsStringFields_A_G(ih);
				String part_I_BU = getInvoiceRipplingerAsStringFields_I_BU(ih, masterAccount);
				String part_DA_EF = getInvoiceRipplingerAsStringFields_DA_EF(ih);
				int linesOK = 0;
				ih.setInvoiceLines(invoiceLines);
				Iterator itLines = invoiceLines.iterator();
				while (itLines.hasNext()) {
					InvoiceLine il = (InvoiceLine) itLines.next();
					String ean = "";
					// the EAN is the part before the '|' separator
					String eanNr = getEANNumberAndNANNumber(il.getInvoiceHeader(), il);
					if (!eanNr.isEmpty() && eanNr.length() > 1) {
						ean = eanNr.substring(0, eanNr.indexOf("|"));
					}
					if (ean == null || ean.isEmpty() || ean.equals("0")) {
						showErrorMessage(pl, logFile,
								"\t" + res1.getString("InvoiceLine") + ' ' + il.getLineNumber() + ' ' +
										res1.getString("msgProduct") + ' ' + il.getCode() + ' ' +
										res1.getString("not_defined"));
					} else {
						// Record = 37 columns of A–G + 7-digit sequence + I–BU + BV–CZ + DA–EF,
						// with the EAN parsed from the lookup text.
						String line = part_A_G + ABSUtil.getFixLengthLong(seqNr, 7, true) +
								part_I_BU + getInvoiceRipplingerAsStringFields_BV_CZ(il, Long.parseLong(ean)) +
								part_DA_EF;
						exportFile.write(line);
						linesOK++;
					}
					pl.incrementSubUnitsBar();
					seqNr++;
				}
				if (linesOK > 0) {
					showMessage(pl, logFile,
							res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
									res1.getString("successfully_exported"));
				} else {
					showErrorMessage(pl, logFile,
							res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' + res1.getString("not_exported_") +
									' ' + res1.getString("msgNoValidLines"));
				}
			}
			pl.incrementBar();
		}
	}

	/*
	 * Record start (fields A to G): invoice number, debtor number and
	 * contract number, each zero-padded, separated by zero fillers.
	 */
	private String getInvoiceRipplingerAsStringFields_A_G(InvoiceHeader ih) throws ServerArchipelException {
		// Builds 37 columns: "000", the last seven invoice digits padded with '0', "000000", the
		// debtor number in 7, "000", the contract code in 7, and "0000".
		StringBuffer sbuf = new StringBuffer(37);
		sbuf.append("000");
		String invNrStr = getLast7Digits(ih.getInvoiceNumber()).trim();
		String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		sbuf.append(strHelp);
		sbuf.append("000000");
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getNumber(), 7, true));
		sbuf.append("000");
		long nr = 0;
		try {
			// A contract code that is null or not a whole number is written as 0.
			nr = Long.parseLong(ih.getContractCode());
		} catch (Exception e) { }
		sbuf.append(ABSUtil.getFixLengthLong(nr, 7, true));
		sbuf.append("0000");
		return sbuf.toString();
	}

	/*
	 * Header fields I to BU: master account and contract, ILN numbers,
	 * invoice date, debtor and customer data and payment terms.
	 */
	private String getInvoiceRipplingerAsStringFields_I_BU(InvoiceHeader ih, Customer masterAccount) throws ServerArchipelException {
		// Builds fields I–BU: VAT and fixed codes, the master account and its active contract,
		// ILNs, invoice date and its parts, debtor data, payment terms, customer data and fixed
		// fillers. The contact person, billing info, market segment and customer invoice address
		// must be set, or this throws.
		StringBuffer sbuf = new StringBuffer(715);
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append("AL");
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append("00000");
		sbuf.append("00000");
		sbuf.append(ABSUtil.getFixLengthString(masterAccount.getSearchName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		String hlpStr = "";
		ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(masterAccount.getID(), ih.getInvoiceDate());
		if( maContract != null ){
			hlpStr = maContract.getCode();
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 12));

		sbuf.append(ABSUtil.getFixLengthLong(ih.getInvoiceBusinessUnit().getILNNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getIlnNumber(), 13, true));
		sbuf.append(dateFormat1.format(ih.getInvoiceDate()));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getYearNumber(ih.getInvoiceDate()), 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getMonthNumber(ih.getInvoiceDate()), 2, true));
		Calendar cal = Calendar.getInstance();
		cal.setTime(ih.getInvoiceDate());

		// Day of month as two digits, taken from a Calendar set to the invoice date.
		sbuf.append(ABSUtil.getFixLengthLong(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).longValue() , 2, true));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getABSDayOfWeek(ih.getInvoiceDate()), 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getLegalName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getContactPerson().getName(), 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getPaymentType(), 1, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode(), 2));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getNetPaymentDays(), 3, true));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays(), 2, true));
		// Credit limit percentage in hundredths: 2.5 becomes 250.
		sbuf.append(ABSUtil.getFixLengthLong((long) (100 * ih.getCreditLimitPerc()), 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 5, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getVatNumber(), 15));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getCustomer().getIlnNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getLegalName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString("EUR", 3));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 6, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 6, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getMarketSegment().getCode(), 5));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 7, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 3, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 5));
		sbuf.append(ABSUtil.getFixLengthString(" ", 5));
		return sbuf.toString();
	}

	/*
	 * Line fields BV to CZ: cost center, wearer, article code, EAN,
	 * description, quantities, price and amount.
	 */
	private String getInvoiceRipplingerAsStringFields_BV_CZ(InvoiceLine il, long eanNr) throws ServerArchipelException {
		// Builds fields BV–CZ: the first cost center, wearer number and name for product lines,
		// code, EAN, description, inventory and billed quantities, price and amount. Product lines
		// need a wearer employment, or this throws.
		StringBuffer sbuf = new StringBuffer(282);
		ArrayList cil = il.getAllCostCenterInvoiceLines();
		String hlpStr = "";
		if (cil != null && cil.size() > 0) {
			CostCenterInvoiceLine ccl = (CostCenterInvoiceLine) cil.get(0);
			hlpStr = ccl.getCostCenter().getCode();
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		if (il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthLong(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getWearerNumber(), 5, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 5, true)); // no wearer
		}
		if(il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthString(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getFullName(), 30));
		} else{
			sbuf.append(ABSUtil.getFixLengthString(" ", 30)); // no wearer
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthLong(0, 13, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true));
		sbuf.append(ABSUtil.getFixLengthString(il.getCode(), 20));
		sbuf.append(ABSUtil.getFixLengthLong(eanNr, 13, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(il.getDescription(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		if (il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthLong((long) ((InvoiceLineProduct) il).getInventoryQty(), 8, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		}
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		// Billed quantity, price and amount are truncated by the long casts: price 12.34 × 100 is
		// written as 1234 or one less, depending on how the double product comes out.
		sbuf.append(ABSUtil.getFixLengthLong((long)il.getBilledQty(), 8, true));
		sbuf.append(ABSUtil.getFixLengthLong((long)(100 * il.getPrice()), 9, true));
		sbuf.append(ABSUtil.getFixLengthLong((long)(100 * il.getAmount()), 9, true));
		return sbuf.toString();
	}


	/*
	 * Record end (fields DA to EF): business unit and plant data, user name,
	 * export date and time, followed by CR/LF.
	 */
	private String getInvoiceRipplingerAsStringFields_DA_EF(InvoiceHeader ih) throws ServerArchipelException {
		// Builds fields DA–EF: zero and blank fillers, the business unit's two-character prefix,
		// description, plant address and phone numbers, VAT number, user name and the export date
		// and time, then CRLF.
		StringBuffer sbuf = new StringBuffer(343);
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		String hlpStr = ih.getInvoiceBusinessUnit().getInvoiceNumberPrefix();
		// A prefix shorter than two characters is left-padded with '0': "7" becomes "07".
		if(hlpStr.length() < 2){
			hlpStr = ABSUtil.LeftPad(hlpStr, 2, '0');
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 2));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getDescription(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getVatNumber(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(session.getSysUserProfile().getName(), 10));
		// Date and time come from two separate clock reads when the record is built.
		sbuf.append(ABSUtil.getFixLengthString(dateFormat1.format(Calendar.getInstance().getTime()), 10));
		sbuf.append(ABSUtil.getFixLengthString(timeFormat.format(Calendar.getInstance().getTime()), 6));
		sbuf.append("\r\n");
		return sbuf.toString();
	}

	/**
	 * Entfernt aus dem String alle führenden und folgenden Leerzeichen.
	 *
	 * @param str
	 *            der String, der getrimmt werden soll
	 * @return der getrimmte String, bei null ein leerer String
	 */
	private String trimString(String str) {
		// Returns "" for null and the trimmed text otherwise.
		if (str == null)
			return "";
		return str.trim();
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit Leerzeichen bis die gewünschte
	 * Länge erreicht ist
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param rightAlign
	 *            wenn true wird der String rechts ausgerichtet
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, boolean rightAlign) {
		// Pads with spaces, left- or right-aligned as asked.
		return formatString(str, strLen, rightAlign, ' ');
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit dem angegebenen Zeichen bis die
	 * gewünschte Länge erreicht ist
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param rightAlign
	 *            wenn true wird der String rechts ausgerichtet
	 * @param filler
	 *            das Zeichen, mit dem aufgefüllt wird
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, boolean rightAlign,
								char filler) {
		// The text is cut to strLen before it is trimmed, then padded back to strLen, so leading
		// spaces take room from the cut. Example: ("  ab ", 4) keeps "  ab", trims to "ab" and
		// pads to "ab  "; right-aligned with '0' it gives "00ab". A null text gives strLen filler
		// characters.
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}

		if (rightAlign) {
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		} else {
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}

		return hlp;
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit Leerzeichen bis die gewünschte
	 * Länge erreicht ist. Der String wird linksbündig ausgerichtet.
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen) {
		// Left-aligned and padded with spaces.
		return formatString(str, strLen, false, ' ');
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit dem angegebenen Zeichen bis die
	 * gewünschte Länge erreicht ist. Der String wird linksbündig ausgerichtet.
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param filler
	 *            das Zeichen, mit dem die rechte Seite aufgefüllt wird
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, char filler) {
		// Left-aligned and padded with the given character, for example formatString("", 80, '-')
		// gives 80 dashes.
		return formatString(str, strLen, false, filler);
	}

	/**
	 * Löscht alle \\n, \\r und \\r\\n aus dem String.
	 *
	 * @param input
	 *            der String, der verarbeitet werden soll
	 * @return der String ohne Zeilenumbrüche, bei null ein leerer String
	 */
	private String removeCrLF(String input) {
		// Removes every LF, then every CR; no CRLF pairs remain for the last replacement. Returns
		// "" for null.
		String sbuf = "";
		if (input == null) {
			return "";
		}
		sbuf = input.replaceAll("\n", "");
		sbuf = sbuf.replaceAll("\r", "");
		sbuf = sbuf.replaceAll("\r\n", "");
		return sbuf;
	}

	/**
	 * Entfernt Punkte und Kommas aus dem String
	 *
	 * @param s
	 *            der String, der verarbeitet werden soll
	 * @return der String ohne Punkte und Kommas
	 */
	private String removeDot(String s) {
		// Removes dots and commas: "1,234.50" becomes "123450", which turns a two-decimal amount
		// into hundredths.
		String DOT = "\\.";
		String COMMA = ",";
		s = s.replaceAll(DOT, "");
		s = s.replaceAll(COMMA, "");
		return s;
	}
}
