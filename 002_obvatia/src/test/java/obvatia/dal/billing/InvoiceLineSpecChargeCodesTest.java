package obvatia.dal.billing;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;

import org.junit.Test;

/**
 * The special charge codes of an invoice line (PDInvoiceLine.getSpecChargeCodes, asked per line by the route
 * assistant's invoice download for its S1-S5 tags) are those of the line itself, not those of the invoice whose
 * id equals the line's id.
 */
public class InvoiceLineSpecChargeCodesTest {

    @Test
    public void codesAreThoseOfTheLine() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) values (6950001, 6950001)");
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) values (6950011, 6950011)");
            line(con, 6950011, 6950001, "SCLINE");
            line(con, 6950012, 6950011, "SCOTHER");
        }
        assertEquals("[SCLINE]", TestServer.inTransaction(() -> Main.getBean(IPDInvoiceLine.class).getSpecChargeCodes(6950011)).toString());
    }

    private static void line(Connection con, long id, long header, String code) throws Exception {
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, CODE) values (?, ?, ?)", id, header, code);
        // Both lines get the same special charge 1, so only the line decides which code is
        // returned.
        update(con, "insert into INVOICELINEVARIOUS (INVOICELINE_ID, SPECIALCHARGE_ID) values (?, 1)", id);
    }
}
