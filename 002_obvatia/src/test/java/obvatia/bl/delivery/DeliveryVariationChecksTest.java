package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the checks the delivery variation screen makes on an entered variation through the
 * delivery manager: the quantity over the week's free quantity and the wash price charged.
 * Customer 8500301 has product 8500301 (size 8500301, finishing 8500301). Ids 8500301...
 */
public class DeliveryVariationChecksTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session on the server session lets the in-process manager from Main.getBean
        // run. endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SPLITINVOICES) values (8500301, 8500301, 'Variation check', 0)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8500301, 8500301, 1, 'Var dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (8500301, 8500301, 1, 'Var point')");
        // 10 pieces a week free of charge
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, QTYFREEOFCHARGE, FREEQTYFREQUENCY, CHARGEWASHESONLYFORCOG) values (8500301, 8500301, 8500301, 8500301, 8500301, "
                + "DATE '2020-01-01', 10, 0, 1)");
        // open variations in the week of Wednesday 2026-03-04: 6 (counted), 4 (being edited), 5 processed; 9 the week after
        variation(8500301, "2026-03-03", 6, "N");
        // This is the variation passed as the edited id, so its 4 is left out of the open
        // quantity.
        variation(8500302, "2026-03-05", 4, "N");
        // Processed 'Y', so its 5 never counts.
        variation(8500303, "2026-03-02", 5, "Y");
        // Tuesday 2026-03-10 falls in the following week, so its 9 does not count.
        variation(8500304, "2026-03-10", 9, "N");
        // wash prices: cost-of-goods price 1.25 and normal price 0.80
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, STARTDATE, PRICE) "
                + "values (8500301, 8500301, 2, DATE '2020-01-01', 1.25)");
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, STARTDATE, PRICE) "
                + "values (8500302, 8500301, 1, DATE '2020-01-01', 0.80)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void variation(long id, String date, int amount, String processed) throws Exception {
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                + "FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNT, PROCESSED) values (?, 8500301, 8500301, 8500301, 8500301, ?, ?, ?)",
                id, Date.valueOf(date), amount, processed);
    }

    /**
     * Every check is made for Wednesday 2026-03-04, passed as milliseconds. The week of that date
     * decides what counts.
     */
    private static int overFree(int ordered, long editedID) throws Exception {
        return mgr.checkQuantityOfDeliveryVariation(8500301, 8500301, 8500301, 8500301, 8500301, Date.valueOf("2026-03-04").getTime(),
                ordered, editedID);
    }

    /**
     * The job: the quantity ordered above the week's free quantity is reported; the open
     * variations of the week count, the edited one, processed ones and other weeks do not.
     */
    @Test
    public void quantityOverTheWeeksFreeQuantity() throws Exception {
        // 6 open + 7 ordered = 13, which is 3 over the 10 free.
        assertEquals(3, overFree(7, 8500302));
        // 6 + 4 = 10 is not over the free quantity, so 0. With -1 as the id below, both open ones
        // count: 6 + 4 + 7 = 17, 7 over.
        assertEquals(0, overFree(4, 8500302));
        // a new variation (no id yet) also counts the other open one of the week
        assertEquals(7, overFree(7, -1));
        // a free quantity given per other frequency than the week is not checked here
        TestServer.update("update PRODUCTLISTPERCUSTOMER set FREEQTYFREQUENCY = 2 where PRODUCTLISTPERCUSTOMER_ID = 8500301");
        // The finally puts the frequency back to 0. The other tests share this product list row
        // and expect the weekly free quantity.
        try {
            assertEquals(0, overFree(50, 8500302));
        } finally {
            TestServer.update("update PRODUCTLISTPERCUSTOMER set FREEQTYFREQUENCY = 0 where PRODUCTLISTPERCUSTOMER_ID = 8500301");
        }
    }

    /**
     * What the customer's packing notes of the week delivered of the article also counts; other
     * sizes, cancelled notes and other weeks do not. Notes and lines 9100001...
     */
    @Test
    public void deliveredPackingNotesOfTheWeekCount() throws Exception {
        // Counted: same week, size and article, status 20, 3 delivered.
        packingNote(9100001, "2026-03-02", "20", 8500301, 3);
        // Another size, so its 50 does not count.
        packingNote(9100002, "2026-03-02", "20", 9100002, 50);
        // Same week and size but status 40. Counting it would add 40 and change the result.
        packingNote(9100003, "2026-03-06", "40", 8500301, 40);
        // Monday 2026-03-09 is already the next week.
        packingNote(9100004, "2026-03-09", "30", 8500301, 40);
        try {
            // 6 open + 3 delivered + 4 ordered is 3 over the 10 free
            assertEquals(3, overFree(4, 8500302));
        } finally {
            // Lines are deleted before their notes because they point at them. Removing both keeps
            // the other quantity checks at 6 open.
            TestServer.update("delete from PACKINGNOTELINE where PACKINGNOTELINE_ID between 9100001 and 9100004");
            TestServer.update("delete from PACKINGNOTE where PACKINGNOTE_ID between 9100001 and 9100004");
        }
    }

    /**
     * The note number is the id. The status is looked up by type 'PN' and the given code.
     */
    private static void packingNote(long id, String date, String status, long size, int delivered) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, STATUS_ID) values "
                + "(?, ?, 8500301, 8500301, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?))", id, id, Date.valueOf(date), status);
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVEREDAMOUNT) values (?, ?, 8500301, ?, 8500301, ?)", id, id, size, delivered);
    }

    /**
     * The price of a variation follows the product list's charge-washes mode: with both prices
     * mode 1 cannot choose (-1), mode 3 charges the cost-of-goods price, mode 2 the normal one.
     */
    @Test
    public void priceFollowsChargeWashesMode() throws Exception {
        assertEquals(-1.0, mgr.getPriceForDeliveryVariation(8500301, 8500301, 8500301, 8500301), 0.0001);
        TestServer.update("update PRODUCTLISTPERCUSTOMER set CHARGEWASHESONLYFORCOG = 3 where PRODUCTLISTPERCUSTOMER_ID = 8500301");
        // Mode 3 picks the PRICETYPE 2 row, 1.25. Mode 2 below picks the PRICETYPE 1 row, 0.80.
        // The mode stays at 2 after this test.
        assertEquals(1.25, mgr.getPriceForDeliveryVariation(8500301, 8500301, 8500301, 8500301), 0.0001);
        TestServer.update("update PRODUCTLISTPERCUSTOMER set CHARGEWASHESONLYFORCOG = 2 where PRODUCTLISTPERCUSTOMER_ID = 8500301");
        assertEquals(0.80, mgr.getPriceForDeliveryVariation(8500301, 8500301, 8500301, 8500301), 0.0001);
    }
}
