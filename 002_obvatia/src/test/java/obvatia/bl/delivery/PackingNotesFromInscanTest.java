/*
 * Checks that generating notes at the inscan of a customer's containers creates one note for the
 * customer's next delivery date. That note carries the open variation and the number of containers
 * scanned. Setup builds a customer with one distribution point, a product list, and a standard
 * delivery with no delivery lines. A single delivery scheme is active on every day from 1 to 7.
 * The test inserts a variation of 4 for tomorrow, calls generatePackingNotesFromInscan with 3
 * containers and today, and reads the note back by its distribution point. The expected date
 * depends on the clock at run time.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 packing notes generated at the inscan of a customer's containers: the note of the customer's
 * next delivery date (from tomorrow, its delivery scheme 9660901 delivers every day) carries the
 * open variation of its point (of department 9660902) and the number of containers scanned in.
 * Customer 9660901, point 9660901, 4 of product 9660901 ordered for tomorrow. Ids 9660900...9660999.
 */
public class PackingNotesFromInscanTest {

    /**
     * Base id: the department is C+1 and the variation in the test is 9660911. The other fixture
     * rows use C itself.
     */
    private static final long C = 9660901;

    private static IDeliveryMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, STANDARDQTYDEFINITION) "
                + "values (?, ?, 'Inscan notes', ?, 1, 1)", C, C, C);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", C + 1, C);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (?, 'Inscan dock')", C);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', ?, 'Y')", C, C + 1, C);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'DM16IN', 'Inscan towel')", C);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'DM16I')", C);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'DM16I')", C);
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (?, 'DM16I', 1)", C);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (?, ?, ?, ?, ?, DATE '2000-01-01')", C, C, C, C, C);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 1)", C, C, C, C, C, C);
        // The scheme's FREQUENCY and OFFSETWEEK values are used as the header describes, for a
        // scheme that delivers every day.
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (?, 'DM16IN', 1, 1)", C);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (?, ?, 1, ?)",
                C, C, C);
        // The scheme and the delivery day are set for DAY_ID 1 through 7, so tomorrow is a
        // delivery day whatever weekday the test runs on.
        for (int day = 1; day <= 7; day++) {
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')", C, day, C);
            TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, 1, 'D')", C, day);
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

    @Test
    public void noteOfNextDeliveryCarriesTheScannedContainers() throws Exception {
        // Round-tripping through toString drops the time of day, so today is midnight. Tomorrow is
        // derived from it, and the same normalisation is applied in the date assertion below.
        Date today = Date.valueOf(new Date(System.currentTimeMillis()).toString());
        Date tomorrow = ABSUtil.getDatePlusDays(today, 1);
        // Inserted in the test rather than in setup because its date depends on the day of the
        // run. PROCESSED is set to 'N' explicitly.
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, TIMESTAMP) values (9660911, ?, ?, ?, ?, ?, 4, 2, 'N', CURRENT_TIMESTAMP)", C, C, C, C, tomorrow);
        // The 3 passed here is the count asserted as NUMBEROFCOLLI below; today is passed in
        // milliseconds.
        mgr.generatePackingNotesFromInscan(new CallbackObject("dm16a-inscan"), C, 3, today.getTime());

        // Exactly one note for the point, so the single-row queries that follow are well defined.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ?", C)).longValue());
        assertEquals(Date.valueOf(tomorrow.toString()), TestServer.query("select DELIVERYDATE from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ?", C));
        assertEquals(3L, ((Number) TestServer.query("select NUMBEROFCOLLI from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ?", C)).longValue());
        // Only the variation supplies quantity, since no standard delivery line or amount is
        // inserted. The sum is therefore 4.
        assertEquals(4L, ((Number) TestServer.query("select sum(PNL.TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE PNL, PACKINGNOTE PN where "
                + "PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.DISTRIBUTIONPOINT_ID = ?", C)).longValue());
    }
}
