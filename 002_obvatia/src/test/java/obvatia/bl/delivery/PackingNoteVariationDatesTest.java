/*
 * Checks that packing note generation for one distribution point on one day takes the standard
 * amount plus the unprocessed variations dated up to that day, and leaves a later variation open.
 * The setup builds a chain of rows: customer, department, delivery point, distribution point,
 * product list per customer and per point, and a standard delivery line with an amount for day 1.
 * It then adds three variations with ids ID, ID+1 and ID+2. The single test calls
 * generatePackingNotes for one Monday and checks the results with SQL counts and sums. The nested
 * session is opened before the bean is used and closed after all tests.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the packing note generation of the delivery manager takes the not processed delivery
 * variations of the distribution point dated on or before the delivery date (as the
 * customer selection of the generation does); a variation of a later date stays open for its own
 * note. Standard delivery 8 on Mondays; variations +1 (Friday before), +2 (the Monday), +5 (the
 * Monday after). Ids 99581xx.
 */
public class PackingNoteVariationDatesTest {

    /**
     * Base id for every fixture row in this class. The variations take ID, ID+1 and ID+2, so any
     * new DELIVERYVARIATIONS row must use a higher offset.
     */
    private static final long ID = 9958101;

    private static IDeliveryMgr mgr;
    /**
     * Set from serverSessionBusinessUnit during setup. Teardown resets the session's business unit
     * to null only when this is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session has to be started on the server session before the bean is fetched;
        // endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, STANDARDQTYDEFINITION) "
                + "values (?, ?, 'Dates customer', ?, 1, 1)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Dates ward')", ID, ID);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (?, 'Dates delivery point')", ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Dates point', ?, 'Y')", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'DATESTOWEL', 'Dates towel')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'DTS')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'DTF')", ID);
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (?, 'DTPD', 1)", ID);
        // The product, size and finishing method rows are linked to the customer here, then to the
        // point in the next insert. The standard delivery line refers to that point row.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (?, ?, ?, ?, ?, DATE '2026-01-01')", ID, ID, ID, ID, ID);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 1)", ID, ID, ID, ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (?, ?, 1, ?)",
                ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                + "DELIVERYSCHEME_ID) values (?, ?, ?, DATE '2026-01-01', ?)", ID, ID, ID, ID);
        // Amount 8 on DAY_ID 1 is the standard quantity the Monday note starts from.
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 1, 8)", ID);
        // Each row holds an offset added to ID, a delivery date and an amount. The rows are the
        // Friday before, the Monday itself, and the Monday after.
        Object[][] variations = { { 0, "2026-04-03", 1 }, { 1, "2026-04-06", 2 }, { 2, "2026-04-13", 5 } };
        for (Object[] v : variations) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 2, CURRENT_TIMESTAMP)", ID + (Integer) v[0], ID, ID, ID, ID,
                    Date.valueOf((String) v[1]), v[2]);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Clears the business unit only when setup set it.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** The job: the Monday note holds 8 + 1 + 2; the next Monday's variation is left open. */
    @Test
    public void noteTakesVariationsUpToItsDateOnly() throws Exception {
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(ID));
        long monday = Date.valueOf("2026-04-06").getTime();
        // The same Monday in milliseconds is passed for all three date arguments, so the
        // generation covers a single day.
        ArrayList notes = mgr.generatePackingNotes(null, 1L, points, monday, monday, monday, false, false, 0, 0, "", "ZZZZZZZZZZ", false, false);
        assertEquals(1, notes.size());
        long note = ((PackingNote) notes.get(0)).getID();
        // Worked sum: 8 standard + 1 + 2 = 11. If the following Monday's 5 were included, the
        // total would be 16.
        assertEquals(11, number("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", note));
        // Both variations dated up to the Monday are linked to the generated note through
        // PACKINGNOTE_ID.
        assertEquals(2, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID in (?, ?) and PACKINGNOTE_ID = ?", ID, ID + 1, note));
        // The later variation keeps a null PACKINGNOTE_ID and PROCESSED 'N', so a later generation
        // can still pick it up.
        assertEquals(1, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PACKINGNOTE_ID is null "
                + "and PROCESSED = 'N'", ID + 2));
    }
}
