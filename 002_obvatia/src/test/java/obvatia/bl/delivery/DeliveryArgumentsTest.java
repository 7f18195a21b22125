package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delivery manager calls that answer from what they are given, in the server session: the report
 * of the average delivery variations adds the amount still outstanding of the same distribution
 * point, product, size and finishing method; the zero lines of a point take the billing method of
 * the product list line of their size; the needed date of a work order is a delivery day of the
 * department with a route stop of the wearer's delivery point on a route of the stock room's
 * plant; packing notes generated for a reference take its variations only; the deliveries to
 * allocate for a replenishment schedule are those of its distribution points; the clean up of
 * variations takes those of its date and number ranges and origins. Ids 97310xx.
 */
public class DeliveryArgumentsTest {

    private static final long ID = 9731001;

    private static IDeliveryMgr mgr;
    /**
     * This is true only when this class set the server session's business unit; it is cleared
     * again afterwards.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Argument customer', ?, 1)",
                ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Argument ward', 'Y')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Argument point', 'Y')", ID + 10, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE) values (?, 'ARG1', 'Argument sheet', 1)", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'ARGF')", ID);
        // two sizes of the product on the customer's product list, billed differently; only the second is at the point
        for (long s = ID; s <= ID + 1; s++) {
            // The sizes ID and ID + 1 get codes AS0 and AS1, with billing method 1 for the first
            // and 2 for the second.
            TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)", s, "AS" + (s - ID));
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DATEACTIVE, BILLINGMETHOD, INVENTORYBILLINGTYPE) values (?, ?, ?, ?, ?, DATE '2026-01-01', ?, 0)", s, ID, ID, s, ID, s == ID ? 1 : 2);
        }
        // The point's line refers to product list line ID + 1, so only size ID + 1 is at point ID
        // + 10.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 1)", ID, ID + 1, ID + 10, ID, ID + 1, ID);
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Thursday's average of 5 at the point is reported with the 4 still outstanding there for the
     * same size (dated before), not with the 50 of the other size: 9.
     */
    @Test
    public void averageVariationReportAddsTheOutstandingAmount() throws Exception {
        // Average 5 on Thursday (day 4) for the point's line of size ID + 1.
        TestServer.update("insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE) values (?, ?, 4, 5)", ID, ID);
        // 4 of size ID + 1 and 50 of size ID are outstanding. Both are dated 2026-11-02, before
        // the report date of Thursday 2026-11-05.
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED) values (?, ?, ?, ?, ?, DATE '2026-11-02', 4, 1, 'N')", ID, ID + 10, ID, ID + 1, ID);
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED) values (?, ?, ?, ?, ?, DATE '2026-11-02', 50, 1, 'N')", ID + 1, ID + 10, ID, ID, ID);
        // The nano time makes the job identifier differ from any other job's, so the messages read
        // back belong to this run.
        CallbackObject job = new CallbackObject("arg-average-" + System.nanoTime());
        mgr.generateAverageDeliveryVariations(job, Date.valueOf("2026-11-05").getTime(), ID, ID, 0, 999, 0, 999, null, null, null, null, null, null,
                false, true, false, null, 100, "ARG", false);
        // The report lines are read from the job's callback messages, starting at index 0.
        ArrayList<String> messages = CallbackManager.getInstance().getCallbackObjectUpdate(job.getIdentifier(), 0, false).getMessages(0);
        // A line starting with the id and ending in 9 shows the average of 5 plus the 4 of its own
        // size; with the 50 it would be 59.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(String.valueOf(ID)) && m.trim().endsWith(" 9")));
    }

    /** The zero line of the point's size gets the billing method of that size's product list line. */
    @Test
    public void zeroLineTakesTheBillingMethodOfItsSize() throws Exception {
        // Point ID + 10 carries only size ID + 1, so a single zero line is expected.
        ArrayList lines = mgr.addZeroLines(new CallbackObject("arg-zero"), ID + 10, Date.valueOf("2026-11-05").getTime(), null, false, 1, ID, false,
                false, 0, null, false);
        assertEquals(1, lines.size());
        // 2 is the billing method of size ID + 1; size ID would give 1.
        assertEquals(2, ((DeliveryVariations) lines.get(0)).getBillingMethod());
    }

    /**
     * The customer's schemes deliver Monday, Tuesday and Thursday; the department is delivered on
     * Tuesday and Thursday. From Monday 2026-11-02 the needed date is Tuesday, on which another
     * delivery point has a stop; for a wearer of the delivery point whose stop on a route of the
     * stock room's plant is on Thursday, it is that Thursday.
     */
    @Test
    public void neededDateIsTheDepartmentsDeliveryDayWithTheWearersStop() throws Exception {
        long scheme = ID + 20;
        // Scheme days are Monday, Tuesday and Thursday (1, 2, 4), each also a garment delivery day
        // of the customer.
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (?, 'ARGW', 1, 0)", scheme);
        for (int day : new int[] { 1, 2, 4 }) {
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')", ID, day, scheme);
            TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, 2, 'D')", ID, day);
        }
        // The department is delivered only on Tuesday and Thursday, so Monday is never a needed
        // date.
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (?, 2)", ID);
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (?, 4)", ID);
        // plant 1's stock room; Tuesday's route (another plant) stops at delivery point 21, Thursday's (plant 1) at 22
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (?, 'ARGS', 'Argument stock', 1)", ID);
        for (int day : new int[] { 2, 4 }) {
            // Delivery points, routes and stops share the id ID + 20 + day: ID + 22 for Tuesday
            // and ID + 24 for Thursday.
            long stop = ID + 20 + day;
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (?, ?, ?)", stop, ID, "ARG" + day);
            // Only the Thursday route belongs to plant 1, the plant of the stock room's business
            // unit.
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID) values (?, ?, 'Argument route', ?, ?)", stop,
                    97310 + day, day == 4 ? 1 : 9731099, day);
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, DATEACTIVE) values (?, ?, ?, ?, 1, "
                    + "DATE '2026-01-01')", stop, stop, ID, stop);
            TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID) "
                    + "values (?, ?, ?, ?, ?)", stop, stop, scheme, ID, day);
        }
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (?, ?, 1)", ID, ID);
        // The wearer belongs to delivery point ID + 24, whose stop is on the Thursday route.
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DELIVERYPOINT_ID) values (?, ?, 1, ?)", ID, ID, ID + 24);
        long monday = Date.valueOf("2026-11-02").getTime();
        // With no wearer and no stock room (zeros), the first department day after Monday wins:
        // Tuesday the 3rd.
        assertEquals(Date.valueOf("2026-11-03").getTime(), mgr.getNeededDateForWOrkOrderGeneration(monday, ID, ID, 2, true, 0, 0, 0));
        // With wearer ID and stock room ID, only the Thursday stop qualifies: the 5th.
        assertEquals(Date.valueOf("2026-11-05").getTime(), mgr.getNeededDateForWOrkOrderGeneration(monday, ID, ID, 2, true, ID, ID, 0));
    }

    /**
     * Packing notes generated for a reference take the variations of that reference only: the
     * Monday note of a point with a standard delivery of 8 holds 8 + 2 (reference A); the 3 of
     * reference B stay open.
     */
    @Test
    public void notesOfAReferenceTakeItsVariationsOnly() throws Exception {
        long id = ID + 50;
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, STANDARDQTYDEFINITION) "
                + "values (?, ?, 'Reference customer', ?, 1, 1)", id, id, id);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Reference ward')", id, id);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (?, 'Reference delivery point')", id);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Reference point', ?, 'Y')", id, id, id);
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (?, 'ARPD', 1)", id);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (?, ?, ?, ?, ?, DATE '2026-01-01')", id, id, ID, ID, ID);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 1)", id, id, id, ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (?, ?, 1, ?)",
                id, id, id);
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                + "DELIVERYSCHEME_ID) values (?, ?, ?, DATE '2026-01-01', ?)", id, id, id, id);
        // The point's standard amount on Monday (day 1) is 8.
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 1, 8)", id);
        // This writes variation id with 2 for REF-A and variation id + 1 with 3 for REF-B, both on
        // Monday 2026-04-06.
        for (int i = 0; i < 2; i++) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, REFERENCE, PROCESSED, TIMESTAMP) values (?, ?, ?, ?, ?, DATE '2026-04-06', ?, 2, ?, 'N', CURRENT_TIMESTAMP)",
                    id + i, id, ID, ID, ID, 2 + i, i == 0 ? "REF-A" : "REF-B");
        }
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(id));
        long monday = Date.valueOf("2026-04-06").getTime();
        // Delivery, production and needed dates are all that Monday, and the reference is REF-A.
        ArrayList notes = mgr.generatePackingNotes(null, 1L, points, monday, monday, monday, false, null, 1, "REF-A", null, null, false, false);
        long note = ((PackingNote) notes.get(0)).getID();
        // 8 standard plus the 2 of REF-A; taking REF-B as well would give 13.
        assertEquals(10, TestServer.number("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", note));
        // The REF-B variation stays without a packing note and unprocessed.
        assertEquals(1, TestServer.number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PACKINGNOTE_ID is null "
                + "and PROCESSED = 'N'", id + 1));
    }

    /**
     * The deliveries to allocate of a replenishment schedule are those of its distribution points:
     * of the two points delivered that day only the one on the schedule.
     */
    @Test
    public void deliveriesToAllocateOfTheSchedulesPoints() throws Exception {
        long id = ID + 60;
        // Points id and id + 1 each received 6 on 2026-04-07; each history row uses the point's id
        // as its own.
        for (long dp = id; dp <= id + 1; dp++) {
            TestServer.update("insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNTDELIVERED) values (?, ?, ?, ?, ?, ?, DATE '2026-04-07', 6)", dp, ID, dp, ID, ID, ID);
        }
        // Schedule id lists only point id + 1.
        TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)",
                id, id, id + 1);
        ArrayList rows = mgr.getDeliveriesToAllocatePerDepartment(ID, 1, Date.valueOf("2026-04-07").getTime(), -1, -1, id, false);
        assertEquals(1, rows.size());
        // The first column of a row is the distribution point id, so this must be id + 1.
        assertEquals(id + 1, ((Number) ((Object[]) rows.get(0))[0]).longValue());
    }

    /**
     * The clean up marks processed the variations of the customer's points in the delivery dates
     * of the chosen origins: the one of origin 1 of 2026-05-05, not the one of origin 2 nor the one
     * of origin 1 dated after the range.
     */
    @Test
    public void cleanUpTakesTheVariationsOfItsRangesAndOrigins() throws Exception {
        long id = ID + 70;
        // Each row holds an id offset, a delivery date and an origin. All go to point ID + 10 with
        // size ID + 1.
        Object[][] variations = { { 0, "2026-05-05", 1 }, { 1, "2026-05-05", 2 }, { 2, "2026-05-20", 1 } };
        for (Object[] v : variations) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 3, ?, 'N', CURRENT_TIMESTAMP)", id + (Integer) v[0],
                    ID + 10, ID, ID + 1, ID, Date.valueOf((String) v[1]), v[2]);
        }
        // The timestamp range spans one day (86400000 ms) either side of now, so it covers rows
        // stamped with CURRENT_TIMESTAMP.
        long today = System.currentTimeMillis();
        // Delivery dates run from 2026-05-04 to 2026-05-08 and origin 1 is chosen: only id + 0
        // qualifies.
        mgr.cleanUpDeliveryVariations(new CallbackObject("arg-cleanup"), Date.valueOf("2026-05-04").getTime(), Date.valueOf("2026-05-08").getTime(),
                today - 86400000L, today + 86400000L, ID, ID, 0, 999, -1, -1, 0, 0, 0, true, false, false, false, false, false, false, false, false,
                false, 1, false, false, false);
        // Ordering by id gives id, id + 1, id + 2: only the first is marked processed.
        assertEquals("Y N N", TestServer.query("select listagg(PROCESSED, ' ') within group (order by DELIVERYVARIATIONS_ID) from DELIVERYVARIATIONS "
                + "where DELIVERYVARIATIONS_ID between ? and ?", id, id + 2));
    }
}
