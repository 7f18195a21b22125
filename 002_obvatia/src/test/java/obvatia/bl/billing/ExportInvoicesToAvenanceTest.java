package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.BU;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.Test;

/**
 * G9: the invoice export of a master account's customers that a client starts (ExportInvoicesToAvenance)
 * writes EXPFILENAMEAVENANCE_&lt;date&gt;.txt into the EXPDIRAVENANCE folder of the plant: three records per
 * settled invoice of the period (amount excluding VAT, VAT, amount to pay), each with the invoice date,
 * number, plant name, characters 2 to 5 of the bill-to name as a number and C/D with the amount in cents.
 * Invoices not yet settled are left out.
 */
public class ExportInvoicesToAvenanceTest {

    @Test
    public void settledInvoicesOfTheMasterAccountAreWritten() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9-avenance").toFile();
        try (Connection con = TestServer.connection()) {
            masterAccount(con, 6500300, "G9MASTER");
            // For the bill-to name 'A1234XYZ', characters 2 to 5 give 1234, which each record
            // carries as 01234.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID) values (6500301, 6500301, 'A1234XYZ', 6500300, 6500100, 6500009)");
            // Status 2 is settled: 100 excluding VAT and 121 to pay, which makes 21 VAT.
            invoice(con, 6500302, "2", 100, 121);
            // Status 1 is not settled, so 6500303 produces no records.
            invoice(con, 6500303, "1", 50, 60);
        }
        plantSetting(PLANT, "EXPDIRAVENANCE", dir.getPath(), "S");
        plantSetting(PLANT, "EXPFILENAMEAVENANCE", "G9AVE", "S");
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        inPlant(PLANT, () -> {
            Main.getBean(ExportInvoicesToAvenance.class).exportInvoicesToAvenance(new ProxyCallbackProgressListener(callback), 6500300,
                    Date.valueOf("2026-11-01"), Date.valueOf("2026-11-30"));
            return null;
        });
        assertEquals("[]", callback.errors.toString());
        // The file name takes the date of the run, not the invoice date.
        String name = "G9AVE_" + new SimpleDateFormat("ddMMyyyy").format(new java.util.Date()) + ".txt";
        List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1);
        // 101126 is the invoice date 10 November 2026 as ddMMyy. The invoice number is
        // right-aligned in 20 characters and the plant name left-aligned in 20.
        String common = "101126" + String.format("%20s", "6500302") + String.format("%-20s", "P5C process plant") + "01234E";
        // Amounts are in cents: 100.00 excluding VAT is D...10000, VAT 21.00 is D...2100 and
        // 121.00 to pay is C...12100.
        assertEquals(Arrays.asList("000004611" + common + "D0000000010000", "000001900" + common + "D0000000002100",
                "656012463" + common + "C0000000012100"), lines);
    }

    /**
     * A master account (its own master and debtor) with what the full customer load reads: sales area, market
     * segment, country, address, communication method, layouts and invoice frequency (ids id + 10).
     */
    public static void masterAccount(Connection con, long id, String searchName) throws Exception {
        // Every referenced row uses id + 10, for example 6500310 for master 6500300.
        long ref = id + 10;
        update(con, "insert into SALESAREA (SALESAREA_ID, CODE) values (?, ?)", ref, "SA" + ref);
        update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, ?)", ref, "MS" + ref);
        update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, ?)", ref, "C" + ref);
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (?, 'Master street 1', 'Masterville')", ref);
        update(con, "insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, ?)", ref, "CM" + ref);
        update(con, "insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', ?)", ref, "DN" + ref);
        update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 65)", ref);
        // The master account is its own master and its own debtor.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, SEARCHNAME, ACTIVE, MASTERACCOUNT_ID, DEBTOR_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, "
                + "LANGUAGE_ID, SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (?, ?, ?, ?, ?, 'Y', ?, ?, 6500100, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, id, "G9 master " + id, "G9 Master Ltd|Linen division", searchName, id, id, BU, ref, ref, ref, ref, ref, ref, ref, ref, ref);
    }

    private static void invoice(Connection con, long id, String status, double exclVat, double payThis) throws Exception {
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, "
                + "TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STATUS_ID) select ?, ?, DATE '2026-11-10', 6500301, ?, 1, ?, ?, STATUS_ID from STATUS "
                + "where STATUSTYPE = 'IN' and CODE = ?", id, id, BU, exclVat, payThis, status);
    }
}
