/*
 * Runs the CPL renewal against a fixed set of standard delivery lines and checks which follow-up
 * lines it writes. startServer writes the duplicate-CPL setting, two customers with their
 * departments, points, deliveries and product rows, then four lines and the day amounts of one of
 * them. renew opens a logging transaction, gives the server session business unit 1 if it has
 * none, and calls processRenewal for March 2026. The single test calls renew three times in order:
 * a test run, a real run and a repeat run, each checked against the lines written so far.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: CPL renewal (CPLRenewal.processRenewal) inside the server session and a transaction of it,
 * as a client run of the renewal does: standard delivery lines ending in the period get a
 * follow-up line; customers 921xx, products CUS* of its own.
 */
public class CPLRenewalTest {

    /**
     * Set by renew when it puts business unit 1 on the server session, so teardown removes only a
     * unit this class added.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // merge with key (NAME, PLANT_ID) inserts the row or overwrites the existing one for
            // plant 1, so the setting is 'Y' whether or not it was already there.
            st.executeUpdate("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                    + "DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('ALLOWDUPLICATECPL', 1, 'Contract', 'Y', 'B', 'N', 'Y', 'N', "
                    + "'Duplicate CPL records allowed', 'Y', 1, CURRENT_TIMESTAMP)");
            // CUSTOMERNUMBER differs from the id: renew's range 921010 to 921010 picks customer
            // 92101 by its number and leaves 92102 (number 921020) out.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (92101, 921010, 'Renewal customer')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (92102, 921020, 'Other renewal customer')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (92101, 92101, 1, 'Ward R', 'Y')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (92102, 92102, 1, 'Ward S', 'Y')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (92101, 92101, 1, 'R1', 'Y')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (92102, 92102, 1, 'S1', 'Y')");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (92101, 92101)");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (92102, 92102)");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (92101, 'CUSP1')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (92102, 'CUSP2')");
            // customer 92101: products CUSP1 and CUSP2 at its point; customer 92102: CUSP1
            int plpd = 92101;
            // Each triple is customer, product, distribution point; one running id serves both
            // list rows, giving 92101 = customer 92101 with CUSP1 at point 92101, 92102 = 92101
            // with CUSP2 at point 92101, and 92103 = 92102 with CUSP1 at point 92102.
            for (long[] cp : new long[][] { { 92101, 92101, 92101 }, { 92101, 92102, 92101 }, { 92102, 92101, 92102 } }) {
                st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (" + plpd + ", " + cp[0] + ", " + cp[1] + ")");
                st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values ("
                        + plpd + ", " + plpd + ", " + cp[2] + ")");
                plpd++;
            }
        }
        // lines ending on 31 March: CUSP1 of 92101 (renewed), CUSP2 of 92101 (already followed up from 1 April by an open line,
        // which itself does not end in the period), CUSP1 of 92102
        line(92101, 92101, 92101, "2026-01-01", "2026-03-31");
        line(92102, 92101, 92102, "2026-01-01", "2026-03-31");
        line(92103, 92101, 92102, "2026-04-01", null);
        line(92104, 92102, 92103, "2026-01-01", "2026-03-31");
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (92101, 1, 12)");
            // 12 on day 1 plus 8 on day 4 make the 20 that the renewed line is expected to carry.
            st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (92101, 4, 8)");
        }
        // Called after all direct SQL writes, including the ALLOWDUPLICATECPL setting.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static void line(long id, long standardDelivery, long plpd, String from, String to) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, "
                        + "PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, standardDelivery);
            ps.setLong(3, plpd);
            ps.setDate(4, Date.valueOf(from));
            ps.setDate(5, to == null ? null : Date.valueOf(to));
            ps.executeUpdate();
        }
    }

    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Used only with count(*) and sum, which return exactly one row; a sum over no rows is
            // SQL NULL, which getLong reads as 0.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void renew(long custMin, long custMax, boolean testRun) throws Exception {
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "CPLRenewalTest", "test");
        // The nested transaction is ended and then released in the finally block, in that order,
        // even when processRenewal throws.
        AppServer.startNestedTransaction(trans);
        try {
            // a client session works in a business unit: the renewal reads the settings of its plant
            if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
                BusinessUnit bu = new BusinessUnit(1L);
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                AppServer.getInstance().getServerSession().setBusinessUnit(bu);
                businessUnitSet = true;
            }
            // The period is 1 to 31 March 2026, and the product code range CUSP1 to CUSP9 covers
            // both products.
            Main.getBean(CPLRenewal.class).processRenewal(new ProxyCallbackProgressListener(), ABSUtil.fromDateToLong(Date.valueOf("2026-03-01")),
                    ABSUtil.fromDateToLong(Date.valueOf("2026-03-31")), custMin, custMax, "CUSP1", "CUSP9", -1, "", "", testRun);
        } finally {
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    @Test
    public void linesEndingInThePeriodAreRenewedFromTheNextDay() throws Exception {
        // a test run only logs
        renew(921010, 921010, true);
        // A new line's RENEWALSTDDELIVERYLINE_ID points to the line it renews, so after a test run
        // none of 92101 to 92105 may be referenced.
        assertEquals(0, count("select count(*) from STANDARDDELIVERYLINE where RENEWALSTDDELIVERYLINE_ID between 92101 and 92105"));

        renew(921010, 921010, false);
        // only the CUSP1 line of customer 921010: CUSP2 already goes on, customer 921020 is outside the range
        assertEquals(1, count("select count(*) from STANDARDDELIVERYLINE where RENEWALSTDDELIVERYLINE_ID between 92101 and 92105"));
        // The follow-up of 92101 starts on 2026-04-01, the day after its 31 March end, has no end
        // date and keeps distribution-point row 92101.
        assertEquals(1, count("select count(*) from STANDARDDELIVERYLINE where RENEWALSTDDELIVERYLINE_ID = 92101 "
                + "and DATEACTIVE = DATE '2026-04-01' and DATEINACTIVE is null and PRODUCTLISTPERDISTRIBPOINT_ID = 92101"));
        // with its amounts per day
        assertEquals(20, count("select sum(a.AMOUNT) from STANDARDDELIVERYAMOUNT a, STANDARDDELIVERYLINE l "
                + "where a.STANDARDDELIVERYLINE_ID = l.STANDARDDELIVERYLINE_ID and l.RENEWALSTDDELIVERYLINE_ID = 92101"));

        // a second run finds the renewed line and copies nothing again
        renew(921010, 921010, false);
        assertEquals(1, count("select count(*) from STANDARDDELIVERYLINE where RENEWALSTDDELIVERYLINE_ID between 92101 and 92105"));
    }
}
