package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.OptimaNorm;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clean count deliveries of the clean count screen through the delivery manager (counted
 * quantities added up per product and date, a count of an earlier date kept apart, the lines of a
 * distribution point with the delivery variations to fill), the optima norms and history of a
 * plant, and the removal of a CGP sort box.
 */
public class CleanCountDeliveryTest {

    private static final Date DAY = Date.valueOf("2030-05-07");
    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4100041, 4100041, 'D4 clean count customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100041, 4100041, 1, 'D4 dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (4100041, 4100041, 1, 'D4')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (4100041, 'D4CC1')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (4100042, 'D4CC2')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (4100043, 'D4CC3')");
        // 10 pieces of the first product to deliver on the day
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, PROCESSED) "
                + "values (4100041, 4100041, 4100041, DATE '2030-05-07', 10, 'N')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void countsAddUpPerProductAndDateAndShowBesideTheVariations() throws Exception {
        long id = deliveryMgr.addCleanCountDelivery(count(-1, 4100041, 0, DAY, 5));
        assertEquals("5", text("select QUANTITY from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = " + id));

        // 3 more of the stored count, 4 of a new product
        ArrayList counts = new ArrayList();
        counts.add(count(id, 4100041, 3, null, 0));
        counts.add(count(-1, 4100042, 4, null, 0));
        deliveryMgr.updateCleanCountDeliveries(DAY.getTime(), counts, false);
        assertEquals("4100041|8;4100042|4", counts());

        // a count of the day before is not changed: the new quantity goes to a count of the day
        long earlier = deliveryMgr.addCleanCountDelivery(count(-1, 4100043, 0, ABSUtil.getDatePlusDays(DAY, -1), 2));
        counts.clear();
        counts.add(count(earlier, 4100043, 6, null, 0));
        deliveryMgr.updateCleanCountDeliveries(DAY.getTime(), counts, false);
        assertEquals("2", text("select QUANTITY from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = " + earlier));
        assertEquals("4100041|8;4100042|4;4100043|6", counts());

        // the lines of the distribution point: the variation of 10 beside the count of 8
        ArrayList<CleanCountDelivery> lines = deliveryMgr.getAllDeliveryVariationsAndCleanCounts(4100041, DAY.getTime(), -1, -1, -1, -1);
        assertEquals(3, lines.size());
        assertEquals(4100041, lines.get(0).getProduct().getID());
        assertEquals(10, lines.get(0).getDelivered());
        assertEquals(8, lines.get(0).getQuantity());

        // what is left to put on a delivery note of the department, and once a note took one count
        assertEquals(18, deliveryMgr.getAllCleanCountSumForMakeDeliveryNote(DAY.getTime(), 4100041));
        assertFalse(deliveryMgr.existsCleanCountAndDeliveryNoteForDeliveryVar(DAY.getTime(), 4100041));
        TestServer.update("update CLEANCOUNTDELIVERY set PACKINGNOTE_ID = 4100041 where CLEANCOUNTDELIVERY_ID = " + id);
        assertEquals(10, deliveryMgr.getAllCleanCountSumForMakeDeliveryNote(DAY.getTime(), 4100041));
        assertTrue(deliveryMgr.existsCleanCountAndDeliveryNoteForDeliveryVar(DAY.getTime(), 4100041));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void optimaNormsAndHistoryOfThePlant() throws Exception {
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) values (4100041, 'D4B', 'D4 B', 1)");
        TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) values (4100042, 'D4A', 'D4 A', 1)");
        TestServer.update("insert into OPTIMANORM (OPTIMANORM_ID, PLANTDEPARTMENT_ID, DAY_ID, NORMQUANTITY) values (4100041, 4100041, 3, 300)");
        TestServer.update("insert into OPTIMANORM (OPTIMANORM_ID, PLANTDEPARTMENT_ID, DAY_ID, NORMQUANTITY) values (4100042, 4100042, 3, 200)");
        TestServer.update("insert into OPTIMANORM (OPTIMANORM_ID, PLANTDEPARTMENT_ID, DAY_ID, NORMQUANTITY) values (4100043, 4100042, 4, 100)");
        ArrayList<OptimaNorm> norms = deliveryMgr.getAllOptimaNormOnDay(1, 3);
        assertEquals(2, norms.size());
        // by plant department code
        assertEquals(200, norms.get(0).getNormQuantity());
        assertEquals(4100042, norms.get(0).getPlantDepartmentID());

        TestServer.update("insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANT_ID, PRODUCT_ID, HISTORYDATE, QUANTITY, DELIVERED) values (4100041, 1, 4100041, DATE '2030-05-07', 7, 'Y')");
        TestServer.update("insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANT_ID, PRODUCT_ID, HISTORYDATE, QUANTITY, DELIVERED) values (4100042, 1, 4100041, DATE '2030-05-07', 5, 'Y')");
        TestServer.update("insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANT_ID, PRODUCT_ID, HISTORYDATE, QUANTITY, DELIVERED) values (4100043, 1, 4100041, DATE '2030-05-07', 4, 'N')");
        TestServer.update("insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANT_ID, PRODUCT_ID, HISTORYDATE, QUANTITY, DELIVERED) values (4100044, 1, 4100041, DATE '2030-05-08', 9, 'Y')");
        ArrayList history = deliveryMgr.getAllOptimaHistoryPerDate(1, DAY.getTime());
        Object[] row = (Object[]) history.get(0);
        assertEquals(1, history.size());
        assertEquals("D4CC1|12|4", row[1] + "|" + row[2] + "|" + row[3]);
    }

    @Test
    public void sortBoxIsRemovedWhenItExists() throws Exception {
        TestServer.update("insert into CGPSORTBOX (CGPSORTBOX_ID, CUSTOMER_ID, BOXNUMBER) values (4100041, 4100041, 1)");
        deliveryMgr.removeSortBox(4100041);
        assertEquals("0", text("select count(*) from CGPSORTBOX where CGPSORTBOX_ID = 4100041"));
        // an unknown box is no error
        deliveryMgr.removeSortBox(4100049);
    }

    @Test
    public void amountToAddToTheCountsNoteIsTheCountsOpenVariations() throws Exception {
        // the count 4100047 of the first product on the day: the variation of 10 of its distribution point, product and date
        CleanCountDelivery ccd = count(4100047, 4100041, 0, DAY, 0);
        assertEquals(Integer.valueOf(10), TestServer.inTransaction(() -> Main.getBean(IPDDeliveryVariations.class).getAmountForAddToCCDPackingNoteLinesCGP(ccd)));
    }

    // ------------------------------------------------------------ helpers

    private static CleanCountDelivery count(long id, long product, int delivered, Date date, int quantity) {
        CleanCountDelivery ccd = new CleanCountDelivery(id);
        ccd.setProduct(new Product(product));
        ccd.setDistributionPoint(new DistributionPoint(4100041));
        ccd.setDelivered(delivered);
        ccd.setDeliveryDate(date);
        ccd.setQuantity(quantity);
        return ccd;
    }

    /** product|quantity of the counts of the test day. */
    private static String counts() throws Exception {
        return text("select listagg(PRODUCT_ID || '|' || QUANTITY, ';') within group (order by PRODUCT_ID) from CLEANCOUNTDELIVERY "
                + "where DISTRIBUTIONPOINT_ID = 4100041 and DELIVERYDATE = DATE '2030-05-07'");
    }

    private static String text(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            return rs.next() && rs.getObject(1) != null ? rs.getObject(1).toString() : null;
        }
    }
}
