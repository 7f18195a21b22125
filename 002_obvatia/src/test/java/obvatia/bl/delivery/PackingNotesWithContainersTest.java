/*
 * Checks that generating packing notes with a container count stores that count on the note. The
 * test sets up one distribution point whose Monday standard delivery is 6 pieces of one article.
 * It then generates the notes through the delivery manager of a logged-in session and reads the
 * stored rows back by SQL. The setup must run first because the generator reads these
 * standard-delivery rows.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: packing notes generated with the number of containers they are packed in, through the
 * delivery manager as the packing note overview starts it, in a logged-in session; ids 84005xx.
 */
public class PackingNotesWithContainersTest {

    /**
     * Primary key of every row the setup inserts, in separate tables so they don't clash; it is
     * also the distribution point the generated note must belong to.
     */
    private static final long ID = 8400501;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // a logged-in session: the packing note generator works for the session's business unit
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        // The customer is its own master account, and its distribution point hangs off it through
        // the department row.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, STANDARDQTYDEFINITION) "
                + "values (?, ?, 'Colli customer', ?, 1, 1)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Colli ward')", ID, ID);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (?, 'Colli dock')", ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Colli point', ?, 'Y')", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'COL1', 'Colli towel')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'COL')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'COL')", ID);
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (?, 'COL', 1)", ID);
        // The product list and standard delivery line are dated before the Monday the test
        // generates for.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (?, ?, ?, ?, ?, DATE '2026-01-01')", ID, ID, ID, ID, ID);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 1)", ID, ID, ID, ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (?, ?, 1, ?)",
                ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                + "DELIVERYSCHEME_ID) values (?, ?, ?, DATE '2026-01-01', ?)", ID, ID, ID, ID);
        // 6 on Mondays
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 1, 6)", ID);
    }


    /**
     * The job: the note generated for the distribution point's Monday standard delivery carries
     * the number of containers given, besides its standard quantity.
     */
    @Test
    public void generatedNoteCarriesTheNumberOfContainers() throws Exception {
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(ID));
        // 2026-03-16 is a Monday, so it meets the DAY_ID 1 amount row; the same epoch-millisecond
        // value is passed for all three date parameters.
        long monday = Date.valueOf("2026-03-16").getTime();
        // The trailing 3 is the container count the assertions expect stored as NUMBEROFCOLLI.
        ArrayList<PackingNote> notes = mgr.generatePackingNotesWithNrOfContainers(null, 1L, points, monday, monday, monday, false, null, 1, null, null,
                null, false, false, 3);

        // One point with one standard delivery on that day gives exactly one note.
        assertEquals(1, notes.size());
        long id = notes.get(0).getID();
        assertEquals(ID, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", id));
        assertEquals(3, number("select NUMBEROFCOLLI from PACKINGNOTE where PACKINGNOTE_ID = ?", id));
        // The note's lines together must hold the 6 pieces of the Monday amount row.
        assertEquals(6, number("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id));
    }
}
