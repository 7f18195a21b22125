package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, bound to the session that was current
 * when it was created.
 */
@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject
{
    private ABSResourceBundle res;

    protected static final char SPACE = ' ';
    protected static final char REPLACE_SEPARATOR = ',';
    /**
     * Not final, so it can be changed at runtime, and being static such a change affects every
     * instance and getFormattedTaxPercentages.
     */
    protected static char SEPARATOR = ';';
    protected static final char EXACT_SEPARATOR = ',';

    protected static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";

    /**
     * Captured once at construction; initialize() and later calls use this session even if the
     * current session changes afterwards.
     */
    protected Session session = AppServer.getCurrentSession();

    protected IPDAddress pdAddress;
    protected IPDARTransaction pdARTransaction;
    protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDTaxGroup pdTaxGroup;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDBankInstitution pdBankInstitution;
    protected IPDContactPerson pdContactPerson;
    protected IPDCurrency pdCurrency;
    protected IPDCustomer pdCustomer;
    protected IPDCountry pdCountry;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo;
    protected IPDMarketSegment pdMarketSegment;
    protected IPDPaymentTerms pdPaymentTerms;
    protected IPDSalesArea pdSalesArea;
    protected IPDEmployee pdEmployee;
    protected IPDPlant pdPlant;
    protected IPDClientBillingInfo pdClientBillingInfo;
    protected IPDClientContactPerson pdClientContactPerson;
    protected IPDDepartmentRoom pdDepartmentRoom;
    protected IPDDepartment pdDepartment;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDDeliveryPoint pdDeliveryPoint;

    protected SimpleDateFormat dateFormat;
    protected SimpleDateFormat dateTimeFormat;
    protected DecimalFormat floatFormat;
    protected SimpleDateFormat dateFormatFile;
    protected SimpleDateFormat dateFormatFileTimestamp;

    private Date currentDate = null;

    protected int creditSqueezeType;
    protected String charsetName = "";
    private boolean usePWB;
    private boolean isZem;
    private boolean isEDE;
    private boolean isPHS;
    private boolean isRUS;
    private boolean isRAS;
    private boolean isLBS;
    protected int internalBusinessUnit;
    protected boolean hasWeekStatistics;
    protected int decimalSeparator;

    private String exportClientFileName = "_";

    private boolean isExactOnline;

    @PostConstruct
    private void initialize() throws ServerArchipelException
    {
        // The language comes from the session while the country comes from the server's default
        // locale.
        res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
                                          new Locale(session.getCurrentLanguage().getCode().toLowerCase(),
                                                     Locale.getDefault().getCountry()));
        creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
        internalBusinessUnit = getIntSystemSetting("INTERNALBUSINESSUNIT");
        isZem = CustomerCode.ZEM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isEDE = CustomerCode.EDE.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isPHS = CustomerCode.PHS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isRUS = CustomerCode.RUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isRAS = CustomerCode.RAS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        isLBS = CustomerCode.LBS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatFileTimestamp = new SimpleDateFormat("yyyy-MM-dd'_'HHmmss");
        
        currentDate = new Date(Calendar.getInstance().getTime().getTime());

        // Always at least one decimal and at most two, rounded half up, e.g. 21 -> "21.0", 6.125
        // -> "6.13".
        floatFormat = new DecimalFormat("###0.0#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);

        decimalSeparator = getIntSystemSetting("EXPBOOKKEEPINGDECIMALSIGN");

        DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
        // Setting value 0 selects a point; any other value selects a comma.
        dfs.setDecimalSeparator((decimalSeparator == 0) ? '.' : ',');
        floatFormat.setDecimalFormatSymbols(dfs);
        // Grouping is off so a value like 1234.5 is written as "1234.5" with no thousands mark
        // that could clash with the separator.
        floatFormat.setGroupingUsed(false);

        // Falls back to 0 when the setting cannot be read, so export still gets a charset name
        // instead of failing initialization.
        int chset = 0;
        try
        {
            chset = AppServer.getInstance()
                    .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }

        charsetName = ABSUtil.getCharsetForSystemSetting(chset);

        // Module checks fail quietly to false, so a lookup error disables the PWB and week
        // statistics paths rather than stopping initialization.
        usePWB = false;
        try
        {
            usePWB = AppServer.getInstance()
                    .hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            usePWB = false;
        }

        hasWeekStatistics = false;
        try
        {
            hasWeekStatistics = AppServer.getInstance()
                    .hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEEKSTATISTICS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            hasWeekStatistics = false;
        }
    }

    /**
     * Returns null when no bank is flagged as the default laundry bank. The plant and its default
     * currency are loaded first, even when no bank is found.
     */
    private BankInstitution getDefaultLaundryBank() throws ServerArchipelException
    {
        BankInstitution defaultLaundryBank = null;

        pdPlant.load(session.getCurrentBusinessUnit().getPlant());
        pdCurrency.loadInfo(session.getCurrentBusinessUnit().getPlant()
                                    .getCountry()
                                    .getDefaultCurrency());

        try
        {
            // Default wasserette bank bepalen/ophalen als deze geselecteerd
            // is.
            long idBank = HelperService.getIDByCode("BANKINSTITUTION", "DEFAULTLAUNDRYBANK",
                                                    "BANKINSTITUTION_ID", "Y");
            defaultLaundryBank = new BankInstitution(idBank);
            // Bank, address and country are loaded in this order because address and country are
            // read from the bank after it is loaded.
            pdBankInstitution.loadInfo(defaultLaundryBank);
            pdAddress.loadInfo(defaultLaundryBank.getAddress());
            pdCountry.loadInfo(defaultLaundryBank.getCountry());
        }
        catch (ExhaustedResultSetException e)
        {
            // Er is geen default bank rekening ingesteld
            defaultLaundryBank = null;
        }

        return defaultLaundryBank;
    }

    public static String getFormattedTaxPercentages(ArrayList taxPercentages,
                                                    Date date,
                                                    int decimalSeparator)
    {
        String strVAT = "";

        // Built per call rather than reusing the instance field because this method is static; the
        // settings must stay in step with initialize() so both paths format numbers alike.
        DecimalFormat floatFormat = new DecimalFormat("###0.0#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);

        DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
        dfs.setDecimalSeparator((decimalSeparator == 0) ? '.' : ',');
        floatFormat.setDecimalFormatSymbols(dfs);
        floatFormat.setGroupingUsed(false);

        if (taxPercentages != null)
        {
            Iterator it = taxPercentages.iterator();
            int count = 0;
            StringBuilder strVATSB = new StringBuilder();
            // Only the first three tax groups are written; any further entries in the list are
            // ignored.
            while (it.hasNext() && count < 3)
            {
                TaxGroup taxGroup = (TaxGroup)it.next();
                // Before the start date of the new rate the old rate applies; on or after that
                // date the current rate is used.
                if (ABSUtil.compareSQLDates(date, taxGroup.getStartDateTaxRate()) < 0)
                {
                    strVATSB.append(SEPARATOR);
                    strVATSB.append(floatFormat.format(taxGroup.getOldTaxRate()));
                }
                else
                {
                    strVATSB.append(SEPARATOR);
                    strVATSB.append(floatFormat.format(taxGroup.getTaxRate()));
                }

                count++;
            }

            // Pads the output to exactly three separator-led fields, so a list with one rate such
            // as 21.0 still yields ";21.0;;" and the column count stays fixed.
            for (int i = count; i < 3; i++)
            {
                strVATSB.append(SEPARATOR);
            }
            strVAT += strVATSB.toString();

        }
        else
        {
            // A null list produces three empty fields, the same shape as a list with no entries.
            strVAT += String.valueOf(SEPARATOR) + SEPARATOR + SEPARATOR;
        }

        return strVAT;
    }

}
