/*
 * The tests call saveMUACustomerSettingsOnCustomer inside a transaction for seeded customers and
 * check the system user it creates, the user's group, the customer setting that holds the user id,
 * and the customer's extra-info flag. The class setup adds a SYSTEMUSERNAME row to MUASETTINGS
 * only when none exists, plus two customers: 9740701 without extra info and 9740702 with extra
 * info flagged N. A repeated call must add neither a second user nor a second setting. Each test
 * works on its own customer, so neither depends on the other running first.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: a customer is allowed on My Uniform Assist: the first time it gets a system user MUA plus its
 * number (in the user group WEARERSERVICES), linked as its MUA system user setting, and its extra
 * info is flagged; later calls only keep the flag. Customers 9740701 (no extra info) and 9740702
 * (extra info not allowed yet).
 */
public class MyUniformAssistCustomerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The not-exists guard reuses a SYSTEMUSERNAME row that is already there instead of adding
        // a second one.
        TestServer.update("insert into MUASETTINGS (MUASETTINGS_ID, NAME) select 9740701, 'SYSTEMUSERNAME' from DUAL where not exists (select 1 from "
                + "MUASETTINGS where NAME = 'SYSTEMUSERNAME')");
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, ?, 'Uniform customer', 1)", 9740700 + i,
                    9740700 + i);
        }
        // Only 9740702 gets an extra-info row, so one test covers flagging an existing row and the
        // other a customer without one.
        TestServer.update("insert into CUSTOMEREXTRAINFO (CUSTOMER_ID, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, TIMESTAMP) values (9740702, 'N', 1, "
                + "CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each call runs in its own transaction through inTransaction; the lambda returns null because
     * the helper expects a value.
     */
    private static void allow(long customer) throws Exception {
        TestServer.inTransaction(() -> {
            Main.getBean(CustomerService.class).saveMUACustomerSettingsOnCustomer(customer);
            return null;
        });
    }


    /**
     * Counts the customer's settings for the SYSTEMUSERNAME entry, taking the lowest such id so
     * the query yields one row even if several entries exist.
     */
    private static long settings(long customer) throws Exception {
        return number("select count(*) from MUACUSTOMERSETTINGS where CUSTOMER_ID = ? and MUASETTINGS_ID = (select min(MUASETTINGS_ID) from MUASETTINGS "
                + "where NAME = 'SYSTEMUSERNAME')", customer);
    }

    @Test
    public void firstAllowanceMakesTheCustomersSystemUserLaterOnesOnlyKeepTheFlag() throws Exception {
        allow(9740701);
        // The user name is MUA followed by the customer number, here MUA9740701.
        long user = number("select SYSTEMUSER_ID from SYSTEMUSER where USERNAME = 'MUA9740701'");
        assertEquals("WEARERSERVICES", TestServer.query("select G.GROUPNAME from SYSTEMUSER U join USERGROUP G on G.USERGROUP_ID = U.USERGROUP_ID "
                + "where U.SYSTEMUSER_ID = ?", user));
        assertEquals(1, settings(9740701));
        // The setting stores the new user's id as text.
        assertEquals(String.valueOf(user), TestServer.query("select SETTINGVALUE from MUACUSTOMERSETTINGS where CUSTOMER_ID = 9740701"));
        assertEquals("Y", TestServer.query("select MYUNIFORMASSISTALLOW from CUSTOMEREXTRAINFO where CUSTOMER_ID = 9740701"));

        // A second call must keep exactly one setting and one user for the customer.
        allow(9740701);
        assertEquals(1, settings(9740701));
        assertEquals(1, number("select count(*) from SYSTEMUSER where USERNAME = 'MUA9740701'"));
    }

    @Test
    public void existingExtraInfoOfTheCustomerIsFlagged() throws Exception {
        allow(9740702);
        assertEquals("Y", TestServer.query("select MYUNIFORMASSISTALLOW from CUSTOMEREXTRAINFO where CUSTOMER_ID = 9740702"));
        assertEquals(1, settings(9740702));
    }
}
