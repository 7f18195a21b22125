package obvatia.bl.billing;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The accept giro code line of an invoice (AcceptGiroReferenceProcedures.fillAcceptGiroFields): for
 * format 3, a debtor without a laundry bank gets the account of the default laundry bank, which the
 * search on the default flag finds (a bank that is no default laundry bank is passed over).
 */
public class AcceptGiroDefaultLaundryBankTest {

    /**
     * The default laundry bank carries account 12345678, which the code line must end with. A
     * second laundry bank is flagged DEFAULTLAUNDRYBANK 'N' with account 87654321. Finding that
     * one would mean the search ignored the default flag.
     */
    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into BANKINSTITUTION (BANKINSTITUTION_ID, IDCODE, INTERNALIDCODE, DESCRIPTION, LAUNDRYBANK, LAUNDRYBANKACCOUNT, DEFAULTLAUNDRYBANK)"
                + " values (9900301, '0M4A', '4444', 'map4 default laundry bank', 'Y', '12345678', 'Y')");
        TestServer.update("insert into BANKINSTITUTION (BANKINSTITUTION_ID, IDCODE, INTERNALIDCODE, DESCRIPTION, LAUNDRYBANK, LAUNDRYBANKACCOUNT, DEFAULTLAUNDRYBANK)"
                + " values (9900302, '0M3A', '3333', 'map4 other laundry bank', 'Y', '87654321', 'N')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // a default laundry bank left behind would answer the other default-bank searches (bookkeeping export)
        TestServer.update("delete from BANKINSTITUTION where BANKINSTITUTION_ID in (9900301, 9900302)");
        AppServer.endNestedSession();
    }

    @Test
    public void debtorWithoutLaundryBankGetsTheDefaultLaundryBankAccount() throws Exception {
        // No billing row is inserted here for debtor 9900399, so it has no laundry bank of its
        // own. The 1234 and 5678 show up zero-padded at the start of the code line.
        ArrayList result = TestServer.inTransaction(() -> Main.getBean(AcceptGiroReferenceProcedures.class).fillAcceptGiroFields(null, 3, null,
                null, null, 9900399L, 10.0, 1234L, 5678L, 0L, Date.valueOf("2026-03-01")));
        assertNull(result.get(0));
        String codeLine = (String) result.get(1);
        assertTrue(codeLine, codeLine.startsWith(">71< 00001234005678"));
        assertTrue(codeLine, codeLine.endsWith("+12345678<"));
    }
}
