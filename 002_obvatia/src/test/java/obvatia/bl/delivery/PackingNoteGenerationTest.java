/*
 * Builds a minimal chain of master data in startServer: a customer, department, delivery point and
 * distribution point, a product with size and finishing method, customer and distribution-point
 * product lists, a standard delivery for a plant department and one standard delivery line whose
 * only amount is 8 on day 1. Packing notes are then generated for that one distribution point and
 * read back with plain JDBC. The first test and the generate helper call generatePackingNotes with
 * the same fixed arguments, passing one date as all three date parameters. A flag captured at
 * start decides whether endSession clears the server session's business unit before closing the
 * nested session.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: packing notes generated from the standard deliveries of distribution points through the
 * delivery manager, as the delivery variations screen starts the generation, in the session of
 * business unit 1; ids 941xx.
 */
public class PackingNoteGenerationTest {

    private static DeliveryMgr deliveryMgr;
    /**
     * Holds what TestServer.serverSessionBusinessUnit() returned; only when it is true does
     * endSession set the server session's business unit back to null.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Rows go in through a plain connection in dependency order, each referring to the
            // rows before it by id 94101.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, STANDARDQTYDEFINITION) values (94101, 94101, 'Generation test', 94101, 1, 1)");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94101, 94101, 1, 'DEL gen dept')");
            st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (94101, 'DEL gen delivery point')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                    + "values (94101, 94101, 1, 'DEL gen distribution point', 94101, 'Y')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (94101, 'DELT', 'Generation test towel')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (94101, 'DEL')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (94101, 'DEL')");
            st.executeUpdate("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (94101, 'DEL', 1)");
            // DATEACTIVE 2026-01-01 lies before every generation date used here (2026-03-02,
            // 2026-03-09, 2026-03-10), so the product list and standard line are active on all of
            // them.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                    + "values (94101, 94101, 94101, 94101, 94101, DATE '2026-01-01')");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (94101, 94101, 94101, 94101, 94101, 94101, 1)");
            // The plant department of this standard delivery is what the first test's Javadoc
            // expects on the generated note.
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (94101, 94101, 1, 94101)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                    + "DELIVERYSCHEME_ID) values (94101, 94101, 94101, DATE '2026-01-01', 94101)");
            // 8 on Mondays
            st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (94101, 1, 8)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        // The business unit is cleared only when the flag says it was set at start.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Binds the id as the only parameter and returns the first column of the first row, or null
     * when there is no row; callers cast the result to Number or compare it with a String.
     */
    private static Object value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * The job: generating for the distribution point on a Monday gives one new packing note
     * (status PN 10) of the plant department of the standard delivery with the Monday quantity of
     * its standard delivery line.
     */
    @Test
    public void generatePackingNoteFromStandardDelivery() throws Exception {
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(94101));
        // 2026-03-02 is a Monday, matching DAY_ID 1 and its amount of 8; the value is midnight of
        // that date in the JVM's default time zone.
        long monday = Date.valueOf("2026-03-02").getTime();
        // The same day is given as all three date arguments; the remaining arguments stay fixed
        // and match those in generate.
        ArrayList notes = deliveryMgr.generatePackingNotes(null, 1L, points, monday, monday, monday, false, false, 0, 0, "", "ZZZZZZZZZZ", false, false);
        assertNotNull(notes);
        assertEquals(1, notes.size());
        long id = ((PackingNote) notes.get(0)).getID();
        assertEquals(94101L, ((Number) value("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", id)).longValue());
        // The status is checked by its code through a join with STATUS, so the test does not
        // depend on the STATUS_ID of code 10.
        assertEquals("10", value("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", id));
        // The sum over all lines of the note is 8: the single standard delivery line contributes
        // its Monday amount.
        assertEquals(8, ((Number) value("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id)).intValue());
    }

    /**
     * Repeats the call of the first test for any date, so the second test can generate several
     * days with identical settings.
     */
    private static ArrayList generate(String date) throws Exception {
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(94101));
        long day = Date.valueOf(date).getTime();
        return deliveryMgr.generatePackingNotes(null, 1L, points, day, day, day, false, false, 0, 0, "", "ZZZZZZZZZZ", false, false);
    }

    /**
     * count(*) always yields one row, so rs.next() is not checked before reading the count.
     */
    private static long notesOn(String date) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 94101 and DELIVERYDATE = ?")) {
            ps.setDate(1, Date.valueOf(date));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * A second generation for a date that already has the standard delivery on a note adds no
     * note; a day on which the standard delivery line has no quantity (Tuesday) gives no note.
     */
    @Test
    public void noDuplicateNoteAndNoNoteOnDayWithoutStandardQuantity() throws Exception {
        // 2026-03-09 is the Monday after the first test's date, so these counts are not affected
        // by whether that test has run.
        generate("2026-03-09");
        assertEquals(1L, notesOn("2026-03-09"));
        // A second run for the same Monday must return an empty list and leave the stored count at
        // 1.
        ArrayList again = generate("2026-03-09");
        assertEquals(0, again.size());
        assertEquals(1L, notesOn("2026-03-09"));

        // 2026-03-10 is a Tuesday; there is no STANDARDDELIVERYAMOUNT row for that day, so neither
        // a returned note nor a stored one is expected.
        ArrayList tuesday = generate("2026-03-10");
        assertEquals(0, tuesday.size());
        assertEquals(0L, notesOn("2026-03-10"));
    }
}
