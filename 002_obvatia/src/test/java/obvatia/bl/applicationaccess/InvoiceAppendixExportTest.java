package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.util.SendReportsFromServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 (used by the invoice job and the e-mailed invoices): the appendixes of an invoice that its
 * debtor has to print, of a report type other than 2, are exported as PDFs on the report server (its stand-in);
 * their pages are added up and their files listed. An appendix of type 18 goes only with the
 * original, not with a copy. Ids 9020401...
 */
public class InvoiceAppendixExportTest {

    private static final long CUSTOMER = 9020401L;
    private static final long INVOICE = 9020410L;

    private static ApplicationAccessService service;
    private static boolean gaveBusinessUnit;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The customer, its link and its number all use the same value.
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID) values (?, ?, 'AU12 debtor', 'Y', 1)", CUSTOMER, CUSTOMER);
        update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'AU12 debtor')", CUSTOMER, CUSTOMER, CUSTOMER);
        // The invoice bills to the same customer link and delivers to it.
        update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID) values (?, ?, ?, ?)",
                INVOICE, INVOICE, CUSTOMER, CUSTOMER);
        update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, AMOUNT) values (?, ?, 10)", 9020411L, INVOICE);
        // Only types 5 and 18 are printed for this debtor with a report type other than 2, so an
        // original exports both and a copy exports only type 5.
        appendix(9020421L, 5, 1, "Y");
        appendix(9020422L, 18, 1, "Y");
        appendix(9020423L, 6, 2, "Y"); // report type 2 is not exported here
        appendix(9020424L, 7, 1, "N"); // not printed for this debtor
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // This remembers whether setup gave the server session a business unit, so teardown clears
        // only what this class set.
        gaveBusinessUnit = TestServer.serverSessionBusinessUnit();
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (gaveBusinessUnit) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void originalTakesEveryAppendixToPrintACopyNotType18() throws Exception {
        // List.of equality depends on order: type 5 (id 9020421) comes before type 18 (id
        // 9020422).
        assertEquals(List.of("AU12_5", "AU12_18"), export(0));
        // Copy number 0 is the original; copy 1 leaves out type 18.
        assertEquals(List.of("AU12_5"), export(1));
    }

    /** Exports the appendixes for the given copy number; answers the report names of the files, checks the pages. */
    private static List<String> export(int copyNumber) throws Exception {
        InvoiceHeader ih = new InvoiceHeader(INVOICE);
        ih.setInvoiceNumber(INVOICE);
        ih.setInvoiceFrequency(new InvoiceFrequency(0));
        ih.setCustomer(new Customer(CUSTOMER, CUSTOMER));
        Debtor debtor = new Debtor(CUSTOMER);
        debtor.setNumber(CUSTOMER);
        ih.setDebtor(debtor);
        // The result holds the page total at index 0 and the list of file paths at index 1.
        ArrayList<?> result = TestServer.inTransaction(() -> service.exportInvoiceAppendixes(new Plant(1L),
                Main.getBean(SendReportsFromServer.class), ih, new Language(1L), false, copyNumber, "KG"));
        List<?> files = (List<?>) result.get(1);
        // Each exported file adds one page here, so the total equals the number of files.
        assertEquals("one page a file", files.size(), ((Integer) result.get(0)).intValue());
        List<String> names = new ArrayList<>();
        for (Object file : files) {
            assertTrue(String.valueOf(file), new File((String) file).isFile());
            String text = new String(java.nio.file.Files.readAllBytes(new File((String) file).toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // The report name is taken from the file's text. An unmatched file keeps its path, so
            // it shows up in a failure message.
            names.add(text.contains("AU12_18") ? "AU12_18" : text.contains("AU12_5") ? "AU12_5" : String.valueOf(file));
        }
        return names;
    }

    private static void appendix(long id, int type, int reportType, String print) throws Exception {
        // Type 18 gives code AU1218 and report name AU12_18.
        update("insert into INVOICEAPPENDIX (INVOICEAPPENDIX_ID, CODE, DESCRIPTION, INVOICEAPPENDIXTYPE, REPORTNAME, REPORTTYPE) values (?, ?, 'AU12 appendix', ?, ?, ?)",
                id, "AU12" + type, type, "AU12_" + type, reportType);
        update("insert into INVOICEAPPENDIXPERCUSTOMER (CUSTOMER_ID, INVOICEAPPENDIX_ID, PRINT) values (?, ?, ?)", CUSTOMER, id, print);
    }
}
