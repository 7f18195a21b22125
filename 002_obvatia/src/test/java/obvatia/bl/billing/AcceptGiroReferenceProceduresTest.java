package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Debtor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the accept giro reference and code line that invoice finalization fills for a plant with ACCEPTGIROFORMAT 1
 * (InvoiceFinalization.fillAcceptGiroFields): laundry bank code, debtor number (12) and invoice number (8) with a
 * check digit; code line "01" (plant currency) or "21" (other currency), amount in cents with its check digit,
 * the reference and the debtor bank code with the dash filled with zeros. Without a laundry bank the bank code
 * is zeros. Both fields are stored with the invoice.
 */
public class AcceptGiroReferenceProceduresTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        try (Connection con = TestServer.connection()) {
            // INTERNALIDCODE 4321 is the laundry bank code. It appears as 004321 at the start of
            // the first reference.
            update(con, "insert into BANKINSTITUTION (BANKINSTITUTION_ID, IDCODE, INTERNALIDCODE, DESCRIPTION, LAUNDRYBANK) values (6500110, '0000', '4321', 'G9 laundry bank', 'Y')");
            // The dash in '12-345' comes out as zeros: both code lines end with 120000345.
            update(con, "insert into BANKINSTITUTION (BANKINSTITUTION_ID, IDCODE, INTERNALIDCODE, DESCRIPTION, LAUNDRYBANK) values (6500111, '12-345', '9', 'G9 debtor bank', 'N')");
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, BANKINSTITUTION_ID, LAUNDRYBANKINSTITUTION_ID) values (6500101, 6500111, 6500110)");
            // No LAUNDRYBANKINSTITUTION_ID is set here, so this debtor's reference starts with
            // 000000.
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, BANKINSTITUTION_ID) values (6500103, 6500111)");
            // stored() reads the two fields back from these rows, so each tested invoice needs
            // one.
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (6500102)");
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (6500104)");
        }
    }

    private static void fill(long invoiceId, long debtorId, long currencyId) throws Exception {
        InvoiceHeader ih = new InvoiceHeader(invoiceId);
        Debtor debtor = new Debtor(debtorId);
        // The debtor number equals the id, so the 12-digit debtor part reads 000006500101.
        debtor.setNumber(debtorId);
        ih.setDebtor(debtor);
        // The invoice number equals the id, so the 8-digit part reads 06500102, followed by check
        // digit 9.
        ih.setInvoiceNumber(invoiceId);
        ih.setInvoiceDate(Date.valueOf("2026-11-30"));
        // 123.45 goes into the code line as 12345 cents, followed by a check digit.
        ih.setPayThisAmount(123.45);
        ih.setCurrency(new Currency(currencyId));
        inPlant(PLANT, () -> {
            // 6500100 is the plant currency. An invoice in 6500100 gets code "01"; one in 6500109
            // gets "21".
            Main.getBean(InvoiceFinalization.class).fillAcceptGiroFields(ih, 1, null, new Currency(6500100));
            return null;
        });
    }

    private static String stored(long invoiceId) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement stmt = con.prepareStatement("select ACCEPTGIROREFERENCE, ACCEPTGIROCODELINE from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?")) {
            stmt.setLong(1, invoiceId);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getString(1) + " | " + rs.getString(2);
            }
        }
    }

    @Test
    public void referenceAndCodeLineOfFormatOneAreStored() throws Exception {
        fill(6500102, 6500101, 6500100);
        assertEquals("004321000006500101065001029 | 0100000123458>004321000006500101065001029+ 120000345>", stored(6500102));

        // no laundry bank and an invoice in another currency than the plant's
        fill(6500104, 6500103, 6500109);
        assertEquals("000000000006500103065001042 | 2100000123456>000000000006500103065001042+ 120000345>", stored(6500104));
    }
}
