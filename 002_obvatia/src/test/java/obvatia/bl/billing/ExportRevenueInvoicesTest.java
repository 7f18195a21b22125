package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.BU;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Currency;

import org.junit.Test;

/**
 * G9: the revenue export of the invoices an invoice job finalized (ExportRevenueInvoices.exportInvoices, called
 * by InvoiceJobGenerator for a schedule with revenue export) books each invoice's AR transaction on the ledger
 * accounts of its turnover groups (BookkeepingSystem.processTransactions) and writes FINEXPREVENUEFILENAME into
 * the FINEXPORTDIRECTORY folder: an IH line per AR transaction and an ID line per ledger account; the booking is
 * then undone (ledger rows removed, export status 0) so that the AR export still takes the transaction.
 */
public class ExportRevenueInvoicesTest {

    @Test
    public void finalizedInvoicesAreWrittenWithTheirLedgerLines() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9-revenue").toFile();
        try (Connection con = TestServer.connection()) {
            // Creates the customer 6500720 used as bill-to and delivery customer below.
            ExportInvoicesToAvenanceTest.masterAccount(con, 6500720, "G9REV");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, DISCOUNTDAYS2, PAYMENTDISCOUNT, PAYMENTDISCOUNT2) "
                    + "values (6500735, 'G9RT', 14, 0, 0, 0, 0)");
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (6500720, 6500735)");
            // STATUS_ID is taken from the invoice status with code 2; without that status row the
            // insert adds nothing.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMER_LINK_ID, "
                    + "DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STATUS_ID) "
                    + "select 6500740, 6500740, DATE '2026-11-25', 6500720, 6500720, 6500720, 6500720, 6500100, ?, 1, 121, 121, STATUS_ID from STATUS "
                    + "where STATUSTYPE = 'IN' and CODE = '2'", BU);
            // Export status 0 and an open debit of 121 in the test currency, its own original
            // transaction.
            update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, INVOICEHEADER_ID, BUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                    + "DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, INVOICENUMBER, ORIGINALTRANSACTION_ID, "
                    + "TOTALAPPLIEDAMOUNT, ISOPEN_YN, EXPORTSTATUS) values (6500741, 6500740, ?, ?, 6500720, 6500720, DATE '2026-11-25', 'D', 1, 6500100, 121, "
                    + "6500740, 6500741, 0, 'Y', 0)", BU, BU);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (6500750, 'G9TG')");
            update(con, "insert into LEDGERACCOUNTS (LEDGERACCOUNTS_ID, ACCOUNTNUMBER, DESCRIPTION) values (6500751, 8100, 'G9 rental revenue')");
            // At 100 percent the whole turnover group amount of 121 is booked on account 8100.
            update(con, "insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCOUNTS_ID, TURNOVERGROUP_ID, PERCENTAGE) values (6500751, 6500750, 100)");
            update(con, "insert into ARTRANSACTIONDETAIL (ARTRANSACTION_ID, TURNOVERGROUP_ID, AMOUNT, BUSINESSUNIT_ID) values (6500741, 6500750, 121, ?)", BU);
        }
        plantSetting(PLANT, "FINEXPORTDIRECTORY", dir.getPath(), "S");
        plantSetting(PLANT, "FINEXPREVENUEFILENAME", "G9REV.CSV", "S");
        // With these two settings the file name is exactly G9REV.CSV and amounts use "." as the
        // decimal sign.
        plantSetting(PLANT, "FINEXPORTFILENAMESUFFIX", "0", "I");
        plantSetting(PLANT, "EXPBOOKKEEPINGDECIMALSIGN", "0", "I");
        // the finalized invoice as the invoice job hands it over, with its currency
        InvoiceHeader ih = new InvoiceHeader(6500740);
        Currency currency = new Currency(6500100);
        // The invoice amount decimals of the currency handed over give the two decimals in 121.00.
        currency.setInvoiceAmountDecimals(2);
        ih.setCurrency(currency);
        ArrayList invoices = new ArrayList();
        invoices.add(ih);
        inPlant(PLANT, () -> {
            // No progress listener is passed, and the third list is empty.
            Main.getBean(ExportRevenueInvoices.class).exportInvoices(null, invoices, new ArrayList());
            return null;
        });
        List<String> lines = Files.readAllLines(new File(dir, "G9REV.CSV").toPath(), StandardCharsets.ISO_8859_1);
        // period 13 (week 48 / 4 + 1), status 0, payment terms, kind "2" (invoice type not 1 or 4), the delivery customer's unit
        assertEquals(2, lines.size());
        // The invoice date is written as dd-MM-yyyy.
        assertEquals("IH;G9BU;13;6500720;25-11-2026;D;G9C;121.00;0;G9RT;0.00;0;0.00;0;14;0;;;;;;;;2;G9BU", lines.get(0));
        assertEquals("ID;8100;121.00;;0.00;N;G9BU", lines.get(1));
        try (Connection con = TestServer.connection()) {
            // The booking is undone after writing, so the transaction is back at export status 0
            // for the AR export.
            assertEquals(0, number(con, "select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID = 6500741"));
            // The ledger rows written for the revenue lines are removed again.
            assertEquals(0, number(con, "select count(*) from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = 6500741"));
        }
    }
}
