/*
 * Tests the delivery manager's upload from a linen assistant hand-held, run against the test
 * database. startServer stores the shared delivery manager and opens a nested server session,
 * which endSession closes. It then inserts one plant, one device, one customer, one department at
 * occupancy 9 and two distribution points, 9110001 and 9110002. Each point has one product list
 * row whose id equals the point id. The upload helper sends one department with one point and one
 * counted product, and each data-checking test uses its own point, so their orders stay apart.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.LinenAssist.ConsPointUploadParam;
import obvatia.bl.webservice.LinenAssist.DepartmentUploadParam;
import obvatia.bl.webservice.LinenAssist.ProductUploadParam;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G14: the upload of the (older) linen assistant PDA through the delivery manager: the counts become
 * an internet order (status 2) per counted distribution point with a line per product; a customer
 * that imports the occupancy from the hand-held gets the department's occupancy stored; an order of
 * the day that was already processed (status 3 or more) is left as it is and the upload answers
 * STATUS_ORDERSEXIST.
 */
public class LinenAssistantUploadTest {

    /**
     * Set once in startServer and shared by every test, including the upload helper's lambda.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened before the bean is fetched and the rows are inserted, and
        // endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9110001, 'LU street 1', 'LU city')");
        // Copies LANGUAGE_ID from plant 1, so plant 1 must already exist. 'LU91' is the plant code
        // that every valid upload passes.
        update("insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select 9110001, 'LU91', 'LU plant', 9110001, LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1");
        update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9110001, 'U91', 'LU currency', 2, 2, 0)");
        // The device is flagged LINENASSISTANT 'Y'. Its code 'LU91PDA' is the device code that
        // every valid upload passes.
        update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (9110001, 'LU91PDA', 'LU PDA', 9110001, 'Y')");
        // IMPORTOCCUPANCYHHT 'Y' is the customer setting under which the uploaded occupancy is
        // stored on the department. The customer uses the currency inserted just above.
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, LANGUAGE_ID, IMPORTOCCUPANCYHHT) "
                + "select 9110001, 9110001, 'LU customer', 9110001, 9110001, LANGUAGE_ID, 'Y' from PLANT where PLANT_ID = 1");
        // The starting occupancy of 9 differs from the uploaded 14 and 11, so a stored occupancy
        // is visible.
        update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (9110001, 9110001, 1, 'LU ward', 9)");
        update("insert into PRODUCT (PRODUCT_ID, CODE) values (9110001, 'LU91P')");
        update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9110001, 'LU91S')");
        update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9110001, 'LU91F')");
        // For dp = 1 the point id and product list id are both 9110001. This is why upload() can
        // pass one value as both the consumption point id and the product list id.
        for (int dp = 1; dp <= 2; dp++) {
            update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9110001, ?, 'LU cupboard', 'Y')",
                    9110000 + dp, dp);
            update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "ORDERINGMETHOD) values (?, ?, 9110001, 9110001, 9110001, 2)", 9110000 + dp, 9110000 + dp);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void countsBecomeOrdersAndTheOccupancyIsStored() throws Exception {
        // 6 pieces counted on point 9110001 with occupancy 14. This should give one order in
        // status 2 with one line of quantity 6 and line type 2.
        assertEquals(LinenAssistantPDA.STATUS_OK, upload(9110001, 6, 14));
        assertEquals(2, number("select STATUS from INTERNETORDER where DISTRIBUTIONPOINT_ID = 9110001"));
        assertEquals(6, number("select l.QUANTITY from INTERNETORDERLINE l join INTERNETORDER o on o.INTERNETORDER_ID = l.INTERNETORDER_ID"
                + " where o.DISTRIBUTIONPOINT_ID = 9110001"));
        assertEquals(2, number("select l.LINETYPE from INTERNETORDERLINE l join INTERNETORDER o on o.INTERNETORDER_ID = l.INTERNETORDER_ID"
                + " where o.DISTRIBUTIONPOINT_ID = 9110001"));
        assertEquals(14, number("select OCCUPANCY from DEPARTMENT where DEPARTMENT_ID = 9110001"));
    }

    @Test
    public void processedOrderOfTheDayIsLeftAndReported() throws Exception {
        assertEquals(LinenAssistantPDA.STATUS_OK, upload(9110002, 4, 11));
        // Moving the day's order to status 3 marks it as already processed.
        update("update INTERNETORDER set STATUS = 3 where DISTRIBUTIONPOINT_ID = 9110002");
        // A second count of 8 must be refused with STATUS_ORDERSEXIST.
        assertEquals(LinenAssistantPDA.STATUS_ORDERSEXIST, upload(9110002, 8, 11));
        assertEquals(3, number("select STATUS from INTERNETORDER where DISTRIBUTIONPOINT_ID = 9110002"));
        // Summing the lines would also catch a new line added next to the old one, so the total
        // has to stay at the first upload's 4.
        assertEquals(4, number("select sum(l.QUANTITY) from INTERNETORDERLINE l join INTERNETORDER o on o.INTERNETORDER_ID = l.INTERNETORDER_ID"
                + " where o.DISTRIBUTIONPOINT_ID = 9110002"));
    }

    @Test
    public void unknownPlantOrDeviceIsRefused() throws Exception {
        // An unknown plant code with a known device, then a known plant with an unknown device
        // code. An empty upload is enough here because only the refusal status is checked.
        assertEquals(LinenAssistantPDA.STATUS_INVALIDPLANT, mgr.linenAssistantUpload("LU9X", "LU91PDA", "1", new UploadInfoParam()));
        assertEquals(LinenAssistantPDA.STATUS_PDACODENOTFOUND, mgr.linenAssistantUpload("LU91", "LU91XX", "1", new UploadInfoParam()));
    }

    /**
     * Builds a nested upload of department 9110001 holding one consumption point with one product
     * for the given point. It runs the upload in a TestServer transaction and returns its status.
     */
    private static long upload(long point, int qty, int occupancy) throws Exception {
        ProductUploadParam product = new ProductUploadParam();
        product.setProductListID(point);
        product.setQuantity(qty);
        product.setOrder("Y");
        ConsPointUploadParam cp = new ConsPointUploadParam();
        cp.setConspntID(point);
        cp.setProducts(new ProductUploadParam[] { product });
        DepartmentUploadParam dept = new DepartmentUploadParam();
        dept.setDeptID(9110001);
        dept.setOccupation((short) occupancy);
        dept.setConsumptionPoints(new ConsPointUploadParam[] { cp });
        UploadInfoParam upload = new UploadInfoParam();
        upload.setCustomerID(9110001);
        upload.setDayNumber(3);
        upload.setDepartments(new DepartmentUploadParam[] { dept });
        return TestServer.inTransaction(() -> mgr.linenAssistantUpload("LU91", "LU91PDA", "1", upload));
    }
}
