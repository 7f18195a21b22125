package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-105: the finance charges plant process (StatementGeneratorProcess.generateFinanceCharges →
 * StatementGenerator) charges the debtors of the plant's business units for what stays open past
 * their finance charge days at the cut-off date (the last day of last month); a second run within
 * the month does not charge the debtor twice. D-106 (statements) stops before making any statement when the
 * plant has no monthly frequency for statements.
 */
public class StatementGeneratorProcessTest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The plant and its business unit share one id.
     */
    private static final long PLANT = 98300;
    private static final long BU = 98300;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The merge keeps one finance charge process row across reruns.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (105, 'Finance charges', 'FinanceCharges', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (98300, 'BIC', 'Finance test', 2, 2, 0)");
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'BIC', 'Finance test plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'BICBU', 'Finance test unit', ?)", BU, PLANT);
            // Both settings are stored for the test plant only, as integer settings.
            setting(con, "ARAGINGMETHOD", "1");
            setting(con, "FINANCECHARGEAPPLIESTO", "1");
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (98300, 'Finance street 1', '9830', 'Finance city')");
            // debtor 98300 pays within 30 days; 98301 has no finance charge days
            for (long id : new long[] { 98300, 98301 }) {
                TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                        + "INVOICEADDRESS_ID, VISITADDRESS_ID) values (?, ?, 'BIC customer', 'Y', 98300, ?, ?, 1, 98300, 98300)", id, id, BU, id);
                // The link id equals the customer id; the finance charge queries select on it.
                TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", id, id);
                // Only 98300 has finance charge days; with 0 days, 98301 must never be charged.
                TestServer.update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, FINANCECHARGEDAYS, FINANCECHARGEPUTON) values (?, ?, 0)", id, id == 98300 ? 30 : 0);
                // an invoice of 100 from three months ago, 40 of it paid
                TestServer.update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                        + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) "
                        + "values (?, ?, ?, ?, CURRENT_DATE - 90, 'D', 1, 98300, 100, 40, ?, ?, 'Y')", id, BU, id, id, BU, id);
            }
        }
        // Settings written by SQL are only seen once the list is rebuilt.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void debtorIsChargedForWhatStaysOpenPastItsDays() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 98305, 105);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 98305"));
            // The charge is on the open 60, not on the full 100.
            assertEquals(60, number(con, "select AMOUNTDUE from FINANCECHARGE where CUSTOMER_LINK_ID = 98300"));
            assertEquals(0, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = 98301"));

            // run again in the same month: the debtor is not charged twice
            runOnce(con, 98306, 105);
            // Still one row: the second run within the month adds no charge.
            assertEquals(1, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = 98300"));
        }
    }

    @Test
    public void noStatementsWithoutAMonthlyStatementFrequency() throws Exception {
        try (Connection con = TestServer.connection()) {
            // D-106 (print and export statements): the plant has no monthly frequency for statements
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (106, 'Statements', 'Statements', 'Y', 1, CURRENT_TIMESTAMP)");
            runOnce(con, 98316, 106);
            // the process stops with an error before any statement is made
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 98316"));
            // Document type 2 is the statement header type, as in the statement print test.
            assertEquals(0, number(con, "select count(*) from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID in (98300, 98301)"));
        }
    }

    private static void setting(Connection con, String name, String value) throws Exception {
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value);
    }

    // ------------------------------------------------------------ helpers

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long process) throws Exception {
        // The plant is fixed to the test plant; only the process id and the process vary.
        TestServer.runOnce(con, id, PLANT, process);
    }

}
