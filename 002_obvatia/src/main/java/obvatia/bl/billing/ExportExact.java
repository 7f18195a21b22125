package obvatia.bl.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One line of the financial transactions file imported by the Exact bookkeeping system: the
 * header line (line number 0) of a sales booking or one of its ledger lines. The bookkeeping
 * export fills the public fields and writes the line with writeLine (Exact Globe) or
 * writeLineOnline (Exact Online).
 */
public class ExportExact {

    /** 0 for the header line of a booking, 1, 2, ... for its ledger lines. */
    public int lineNumber;
    /** Journal type, "V" for sales. */
    public String typeOfBooking;
    public String journal;
    public String period;
    /** Financial year, two digits. */
    public String financialYear;
    /** Booking number (the invoice number). */
    public String bookingTransaction;
    public String description;
    /** Booking date, already formatted by the caller. */
    public String date;
    public String ledgerAccNr;
    public String debtorNr;
    public String creditor;
    public String invoiceNr;
    public double amount;
    /** "J" to process the booking in its currency, "N" not to, empty when not given. */
    public String processInCurrency;
    public String currencyCode;
    /** Exchange rate of the currency, null when not given. */
    public Double currencyRate;
    public String vatCode;
    public double vatAmount;

    /** True when the line is written for Exact Online. */
    private final boolean exactOnline;

    public ExportExact(boolean exactOnline) {
        super();
        this.exactOnline = exactOnline;
    }

    /**
     * The line in the Exact Globe import format: all fields separated by commas, texts in
     * double quotes, amounts with a point and two decimals, empty fields for missing values.
     * A line created for Exact Online is written in that format, with VAT.
     */
    public String writeLine() {
        // A line created for Exact Online is always written with semicolons and with its VAT
        // fields, so callers need not know which system the line was created for.
        if (exactOnline) {
            return writeLineOnline(true);
        }
        StringBuilder line = new StringBuilder();
        // The line number must come first: only separate() skips the comma on an empty line, while
        // every later append writes its comma unconditionally.
        appendNumber(line, lineNumber);
        appendText(line, typeOfBooking);
        appendText(line, journal);
        appendText(line, period);
        appendText(line, financialYear);
        appendText(line, bookingTransaction);
        appendText(line, description);
        appendText(line, date);
        appendText(line, ledgerAccNr);
        appendText(line, debtorNr);
        appendText(line, creditor);
        appendText(line, invoiceNr);
        // amount and vatAmount are primitives, so these fields are never empty; 0 is written as
        // "0.00".
        appendAmount(line, Double.valueOf(amount));
        appendText(line, processInCurrency);
        appendText(line, currencyCode);
        // A null rate leaves the field empty between its commas so the following fields keep their
        // positions.
        appendRate(line, currencyRate);
        appendText(line, vatCode);
        appendAmount(line, Double.valueOf(vatAmount));
        return line.toString();
    }

    /**
     * The line in the Exact Online import format: the fields of writeLine separated by
     * semicolons; the VAT code and amount are only written when VAT is exported.
     */
    public String writeLineOnline(boolean exportVat) {
        StringBuilder line = new StringBuilder();
        String sep = ";";
        // The line number is the first field, so it gets no separator in front.
        line.append(lineNumber);
        line.append(sep).append(onlineText(typeOfBooking));
        line.append(sep).append(onlineText(journal));
        line.append(sep).append(onlineText(period));
        line.append(sep).append(onlineText(financialYear));
        line.append(sep).append(onlineText(bookingTransaction));
        line.append(sep).append(onlineText(description));
        line.append(sep).append(onlineText(date));
        line.append(sep).append(onlineText(ledgerAccNr));
        line.append(sep).append(onlineText(debtorNr));
        line.append(sep).append(onlineText(creditor));
        line.append(sep).append(onlineText(invoiceNr));
        line.append(sep).append(formatAmount(amount));
        line.append(sep).append(onlineText(processInCurrency));
        line.append(sep).append(onlineText(currencyCode));
        line.append(sep).append(currencyRate == null ? "" : formatRate(currencyRate.doubleValue()));
        // Without VAT the line has 16 fields instead of 18.
        if (exportVat) {
            line.append(sep).append(onlineText(vatCode));
            line.append(sep).append(formatAmount(vatAmount));
        }
        return line.toString();
    }

    private static void separate(StringBuilder line) {
        // The comma is only left out for the first field of the line.
        if (line.length() > 0) {
            line.append(',');
        }
    }

    private static void appendNumber(StringBuilder line, int value) {
        separate(line);
        line.append(value);
    }

    /** Appends the text in double quotes (quotes inside doubled); nothing between the commas for null. */
    private static void appendText(StringBuilder line, String text) {
        // Always writes the leading comma, so this must never write the first field.
        line.append(',');
        if (text != null) {
            // e.g. a"b is written as "a""b"; an empty string gives "" while null gives an empty
            // field.
            line.append('"').append(text.replace("\"", "\"\"")).append('"');
        }
    }

    private static void appendAmount(StringBuilder line, Double value) {
        line.append(',');
        if (value != null) {
            line.append(formatAmount(value.doubleValue()));
        }
    }

    private static void appendRate(StringBuilder line, Double rate) {
        line.append(',');
        if (rate != null) {
            line.append(formatRate(rate.doubleValue()));
        }
    }

    /** Text for Exact Online: separators and line breaks replaced by spaces, empty for null. */
    private static String onlineText(String text) {
        if (text == null) {
            return "";
        }
        // No quoting is done in this format, so commas stay as they are. Trimming comes after the
        // replacing, so "A;B\n" gives "A B".
        return text.replace(';', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    /** Amount with a point and two decimals, e.g. 12.5 gives "12.50". */
    private static String formatAmount(double value) {
        // valueOf goes through the decimal text of the double, so 2.675 rounds to 2.68. HALF_UP
        // rounds away from zero, so -1.005 gives -1.01. toPlainString keeps exponents out, e.g.
        // 1000.00 instead of 1E+3. NaN or infinity throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Exchange rate with a point and six decimals. */
    private static String formatRate(double value) {
        // e.g. 1.0825 gives "1.082500".
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }
}
