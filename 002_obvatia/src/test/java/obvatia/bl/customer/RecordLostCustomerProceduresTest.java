/*
 * Seeds plant 1 settings by merge, a residual value scheme, an in-circulation status, the lookups
 * a full customer load needs, and two customers that each have one issued and one never-issued
 * garment. record() runs action 1 of the lost-customer procedure in a nested transaction on the
 * shared server session, and query() flattens SQL results into a string for the assertions. The
 * server session is opened once for the class and ended after it. record() sets business unit 1 on
 * that session the first time it finds none, and endSession clears it only in that case. Each test
 * uses its own customer, so the tests do not share residual value rows.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: recording a lost customer (RecordLostCustomerProcedures, indication report) inside the
 * server session and a transaction of it, as the client's record-lost-customer run does: a
 * residual value record per garment in circulation; customers 44004xx, garments U4-*.
 */
public class RecordLostCustomerProceduresTest {

    /**
     * Records whether record() put business unit 1 on the shared server session, so endSession
     * clears only a value this class set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is pushed before seeding and stays active for every test until
        // endSession pops it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Merged on NAME and PLANT_ID for plant 1, so rerunning against the same database
            // updates the rows instead of failing on duplicates.
            for (String[] s : new String[][] { { "RESVALUEAFTER", "U4RV", "S" }, { "LOSTREVENUEPERCAFTER", "50", "I" } }) {
                st.executeUpdate("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                        + "DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('" + s[0] + "', 1, 'Customer', '" + s[1] + "', '" + s[2]
                        + "', 'N', 'Y', 'N', 'Lost customer', 'Y', 1, CURRENT_TIMESTAMP)");
            }
            // Its code matches the RESVALUEAFTER value merged above.
            st.executeUpdate("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (4400401, 'U4RV', 2)");
            // Merged by id; every garment inserted by item() uses this status id.
            st.executeUpdate("merge into STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) key (STATUS_ID) "
                    + "values (4400401, 'U4', '20', 'In circulation', 1, CURRENT_TIMESTAMP)");
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (4400401, 'U4L', 2)");
            // what the full customer load reads
            st.executeUpdate("insert into SALESAREA (SALESAREA_ID, CODE) values (4400401, 'U4SA')");
            st.executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (4400401, 'U4MS')");
            st.executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE) values (4400401, 'U4')");
            st.executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (4400401, 'Lost street 1', 'Lostville')");
            st.executeUpdate("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (4400401, 'U4CM')");
            st.executeUpdate("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (4400401, 44)");
            st.executeUpdate("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (4400401, 'DN', 'U4DN')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400401, 'U4COAT')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4400401, 'U4L')");
            // Customers 4400401 and 4400402; each is its own master account and debtor and uses
            // business unit 1.
            for (int c = 1; c <= 2; c++) {
                long cust = 4400400 + c;
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID, SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, "
                        + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (" + cust + ", " + cust + ", 'Lost customer', 'Y', 4400401, " + cust + ", " + cust
                        + ", 1, 1, 4400401, 4400401, 4400401, 4400401, 4400401, 4400401, 4400401, 4400401, 4400401)");
                // two garments in circulation, one of them never issued
                item(st, cust * 10 + 1, cust, "DATE '2026-02-01'");
                // Garment ids are cust * 10 + 1 and + 2, for example 44004011 and 44004012 for the
                // first customer. The expected records contain only the first, the issued one.
                item(st, cust * 10 + 2, cust, "null");
            }
        }
        // Rebuilt after the setting merges so the server reads the new values.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * firstIssue is raw SQL text, either a date literal or null, written as both first and last
     * issue date; every garment gets business unit 1 and status 4400401.
     */
    private static void item(Statement st, long id, long customer, String firstIssue) throws Exception {
        st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID, POOLITEM, "
                + "WASHESTOTAL, CUSTOMEROWNED) values (" + id + ", 'U4-" + id + "', 1, " + customer + ", 4400401, 4400401, 4400401, 0, 0, 'N')");
        st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (" + id + ")");
        st.executeUpdate("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, FIRSTISSUEDATE, LASTISSUEDATE) values (" + id + ", 1, " + firstIssue + ", "
                + firstIssue + ")");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears the business unit only if record() set it, leaving one set by other code on the
        // shared session untouched.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** Runs the indication report (action 1) for the customer lost on the date, with the answer to "already lost". */
    static SelectionCriteria record(long customer, String lostDate, int selectedAnswer) throws Exception {
        // A transaction for DB logging is pushed as nested; the finally block pops it and releases
        // it even when the procedure throws.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "RecordLostCustomerProceduresTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            // The business unit is set only once; later calls find it on the server session and
            // skip the load.
            if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
                BusinessUnit bu = new BusinessUnit(1L);
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                AppServer.getInstance().getServerSession().setBusinessUnit(bu);
                businessUnitSet = true;
            }
            ContractsPerCustomer contract = new ContractsPerCustomer();
            contract.setDateActive(Date.valueOf("2020-01-01"));
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer", 1, new Customer(customer), 9);
            // Action 1 with zero weeks left; selectedAnswer picks what happens for a customer
            // already lost.
            sc.addCondition("action", 1, Integer.valueOf(1), 9);
            sc.addCondition("contractEndDate", 1, Date.valueOf("2026-12-31"), 9);
            sc.addCondition("lostDate", 1, Date.valueOf(lostDate), 9);
            sc.addCondition("weeksLeft", 1, Integer.valueOf(0), 9);
            sc.addCondition("contractspercust", 1, contract, 9);
            sc.addCondition("selectedAnswer", 1, Integer.valueOf(selectedAnswer), 9);
            return Main.getBean(RecordLostCustomerProcedures.class).recordLostCustomer_calcResValAndCreateInvoice(null, sc);
        } finally {
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    /**
     * Each row's columns are joined by commas and ended with ';', with null columns written as
     * "null"; an empty result gives an empty string.
     */
    static String query(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void garmentsInCirculationGetAResidualValueRecord() throws Exception {
        // Expects a single record for the issued garment 44004011 with percentage 100, and the
        // lost date stored on the customer.
        assertNotNull(record(4400401, "2026-09-30", 1));
        assertEquals("44004011,100;", query("select UNIQUEITEM_ID, cast(RESIDUALVALUEPERCENTAGE as int) from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = 4400401"));
        assertEquals("2026-09-30;", query("select to_char(LOSTDATE, 'YYYY-MM-DD') from CUSTOMER where CUSTOMER_ID = 4400401"));
    }

    /**
     * For a customer already lost, answering to recalculate replaces its records (no duplicates);
     * answering to keep the earlier calculation keeps them and the earlier lost date.
     */
    @Test
    public void alreadyLostCustomerIsRecalculatedOrKept() throws Exception {
        // Two runs with answer 1: the second replaces the first run's records and moves the lost
        // date to the second date.
        record(4400402, "2026-09-30", 1);
        record(4400402, "2026-10-31", 1);
        assertEquals("44004021;", query("select UNIQUEITEM_ID from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = 4400402"));
        assertEquals("2026-10-31;", query("select to_char(LOSTDATE, 'YYYY-MM-DD') from CUSTOMER where CUSTOMER_ID = 4400402"));
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Changed outside the procedure so that a later run can show whether the records were
            // kept (60 stays) or recalculated.
            st.executeUpdate("update RESIDUALVALUELOSTCUSTOMER set RESIDUALVALUEPERCENTAGE = 60 where CUSTOMER_ID = 4400402");
        }
        // Answer 2 keeps the earlier calculation: the 60 percent survives and the lost date stays
        // at the second run's date, not this one.
        record(4400402, "2026-11-30", 2);
        assertEquals("44004021,60;", query("select UNIQUEITEM_ID, cast(RESIDUALVALUEPERCENTAGE as int) from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = 4400402"));
        assertEquals("2026-10-31;", query("select to_char(LOSTDATE, 'YYYY-MM-DD') from CUSTOMER where CUSTOMER_ID = 4400402"));
    }
}
