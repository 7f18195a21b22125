package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Invoice frequency (weekly, monthly, ...) with its descriptions.
 */
public class InvoiceFrequency extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String custLanguageDescription;
    private boolean defaultValue;
    private String description;
    private String factoryDescription;
    private ArrayList invoiceFrequencyLossPeriods = new ArrayList();
    private int invoiceFrequencyNumber;
    private int priceFrequencyNumber;

    public InvoiceFrequency() {
        super();
    }

    public InvoiceFrequency(long id) {
        super(id);
    }

    /** Invoice frequency numbers from this value on count in months, below it in weeks. */
    public static final int MONTHLY_START = 100;
    /** Weekly invoicing. */
    public static final int WEEKLY = 10;
    /** Monthly invoicing. */
    public static final int MONTHLY = 110;
    /** Monthly invoicing with weekly prices, converted with 4.33 weeks per month. */
    public static final int MONTHLY_WEEKLY_PRICES = 115;

    /** True for the frequencies counted in weeks (weekly, every n weeks). */
    public boolean isWeekly() {
        // Numbers 10 to 99 count in weeks. Numbers below 10 are neither weekly nor monthly: they
        // count as one unit per period and one day per step in the date methods.
        return invoiceFrequencyNumber >= WEEKLY && invoiceFrequencyNumber < MONTHLY_START;
    }

    /** True for the frequencies counted in months. */
    public boolean isMonthly() {
        // 115 is monthly as well.
        return invoiceFrequencyNumber >= MONTHLY_START;
    }

    /**
     * Number of weeks (weekly frequencies) or months (monthly frequencies) in one invoice
     * period; 1 for the frequencies of direct invoicing.
     */
    public int getNoOfWeekOrMonthInInvoicePeriod() {
        if (isMonthly()) {
            // For example, 130 gives 3 months and 150 gives 6.
            return monthsOf(invoiceFrequencyNumber);
        }
        if (isWeekly()) {
            return weeksOf(invoiceFrequencyNumber);
        }
        return 1;
    }

    /**
     * Price of one invoice period for the price of one week or month: the price times the
     * number of weeks or months in the period, a weekly price of monthly invoicing with weekly
     * prices (115) converted with 4.33 weeks per month; 0 for a missing price.
     */
    public double calculatePrice(Double price) {
        if (price == null) {
            return 0;
        }
        // 115 is monthly with one month (monthsOf(115) is 1), so a weekly price of 10 gives 10 ×
        // 4.33 × 1 = 43.30.
        if (invoiceFrequencyNumber == MONTHLY_WEEKLY_PRICES) {
            return price.doubleValue() * 4.33 * getNoOfWeekOrMonthInInvoicePeriod();
        }
        return price.doubleValue() * getNoOfWeekOrMonthInInvoicePeriod();
    }

    /**
     * Frequency number of the prices that apply to an invoice frequency: weekly prices for the
     * weekly frequencies (every n weeks) and for monthly invoicing with weekly prices (115),
     * monthly prices for the other monthly frequencies; other numbers are returned unchanged.
     */
    public static int getInvoiceFrequencyWeeklyN_Monthly4_Weekly(int invoiceFrequencyNumber) {
        // The weekly range is tested first. 115 must be tested before the general monthly test, or
        // it would map to MONTHLY. Examples: 20 gives 10, 115 gives 10, 130 gives 110, and 5 is
        // returned as 5.
        if (invoiceFrequencyNumber >= WEEKLY && invoiceFrequencyNumber < MONTHLY_START) {
            return WEEKLY;
        }
        if (invoiceFrequencyNumber == MONTHLY_WEEKLY_PRICES) {
            return WEEKLY;
        }
        if (invoiceFrequencyNumber >= MONTHLY_START) {
            return MONTHLY;
        }
        return invoiceFrequencyNumber;
    }

    /**
     * Date that lies count invoice periods of this frequency after (count negative: before)
     * the given date.
     */
    public Date getNextDateForFrequency(Date date, int count) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isMonthly()) {
            // Calendar clamps the day of month: 31 January plus one month gives the last day of
            // February.
            cal.add(Calendar.MONTH, monthsOf(invoiceFrequencyNumber) * count);
        } else if (isWeekly()) {
            // A weekly step is 7 × weeks × count days, so frequency 20 with count 3 moves 42 days.
            cal.add(Calendar.DAY_OF_MONTH, 7 * weeksOf(invoiceFrequencyNumber) * count);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, count);
        }
        // The result keeps the time of day of the date passed in.
        return new Date(cal.getTimeInMillis());
    }

    /**
     * Default cut off date of the invoicing per activity for the date: the first day of the
     * invoice period of the frequency that follows the period holding the date. Weekly
     * periods start on Monday; monthly periods are counted from January, or from the month
     * financialYearStart (1 to 12) when clusterFinancial is set.
     */
    public static Date getDefaultCutOffDateForInvoicePerActivity(Date date, int invoiceFrequencyNumber,
            boolean clusterFinancial, int financialYearStart) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The time is cleared so the cut off falls at the start of the day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (invoiceFrequencyNumber >= MONTHLY_START) {
            int months = monthsOf(invoiceFrequencyNumber);
            // financialYearStart is 1-based while Calendar months are 0-based, hence the −1.
            // Outside 1..12 the periods count from January.
            int startMonth = clusterFinancial && financialYearStart >= 1 && financialYearStart <= 12
                    ? financialYearStart - 1 : Calendar.JANUARY;
            // In Java, % can be negative, so months is added and the remainder taken again.
            // Quarterly (130) from January with a date in May (month 4): offset 1, so the first of
            // the month plus 2 months gives 1 July. With the year starting in April (3) and a date
            // in February (1): ((−2 % 3) + 3) % 3 = 1, giving 1 April.
            int offset = ((cal.get(Calendar.MONTH) - startMonth) % months + months) % months;
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, months - offset);
        } else if (invoiceFrequencyNumber >= WEEKLY) {
            // days since Monday
            int sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Sunday (1) gives 6 and Monday (2) gives 0. Weekly (10) on a Wednesday adds 7 − 2 = 5
            // days, landing on the next Monday; a Monday moves a full week.
            cal.add(Calendar.DAY_OF_MONTH, 7 * weeksOf(invoiceFrequencyNumber) - sinceMonday);
        } else {
            // Numbers below 10 cut off on the next day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return new Date(cal.getTimeInMillis());
    }

    /** Weeks of a weekly frequency: the tens of the number (10 weekly, 20 every two weeks, ...). */
    private static int weeksOf(int invoiceFrequencyNumber) {
        // 20 gives 2 and 40 gives 4; numbers below 10 give 1 instead of 0.
        return Math.max(1, invoiceFrequencyNumber / 10);
    }

    /**
     * Months of a monthly frequency, from the tens of the number: 11x monthly, 12x every two
     * months, 13x quarterly, 14x every four months, 15x half-yearly, 16x and more yearly.
     */
    private static int monthsOf(int invoiceFrequencyNumber) {
        // (number − 100) / 10 picks the case: 110 gives case 1, 130 case 3, and 150 case 5, which
        // is 6 months.
        switch ((invoiceFrequencyNumber - MONTHLY_START) / 10) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        case 5:
            return 6;
        default:
            // 100 to 109 give 1 and 160 upward give 12.
            return invoiceFrequencyNumber - MONTHLY_START < 10 ? 1 : 12;
        }
    }

    public String getCustLanguageDescription() {
        return custLanguageDescription;
    }

    public void setCustLanguageDescription(String custLanguageDescription) {
        this.custLanguageDescription = custLanguageDescription;
    }

    public boolean isDefault() {
        return defaultValue;
    }

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public ArrayList getInvoiceFrequencyLossPeriods() {
        return invoiceFrequencyLossPeriods;
    }

    public void setInvoiceFrequencyLossPeriods(ArrayList invoiceFrequencyLossPeriods) {
        this.invoiceFrequencyLossPeriods = invoiceFrequencyLossPeriods;
    }

    public int getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    }

    public int getPriceFrequencyNumber() {
        return priceFrequencyNumber;
    }

    public void setPriceFrequencyNumber(int priceFrequencyNumber) {
        this.priceFrequencyNumber = priceFrequencyNumber;
    }

}
