package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: how a pool item scanned by the packing assistant counts on the customer's packing note
 * (ScanService.validateDeliveryNote): a seasonal product is charged only in the weeks of its
 * season, a customer owned garment counts as such for its own customer only; ids 9970601...
 */
public class DeliveryNoteSeasonChargeTest {

    private static ScanService scanService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        scanService = Main.getBean(ScanService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (9970601, 9970601, 'Gar16 season', 'Y')");
        // a summer season: weeks 26 to 28
        TestServer.update("insert into SEASONTYPE (SEASONTYPE_ID) values (9970601)");
        TestServer.update("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE) values (9970601, 9970601, 'G16SUMMER')");
        // 1 July 2026 falls in week 27, inside the season. 2 December is far outside it.
        for (int week = 26; week <= 28; week++) {
            TestServer.update("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (9970601, ?)", week);
        }
        // product 9970601 is rented in the summer season only, product 9970602 rented all year
        for (long product = 9970601; product <= 9970602; product++) {
            // Only the first product has a season type; the null one is rented all year.
            // CHARGERENTINACTIVESEASON 'N' means no charge outside the season. The active dates
            // span every test date.
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " SEASONTYPE_ID, CHARGERENTINACTIVESEASON, DATEACTIVE, DATEINACTIVE) values (?, 9970601, ?, 9970601, 9970601, ?, 'N', DATE '2026-01-01',"
                    + " DATE '9999-12-31')", product, product, product == 9970601 ? 9970601L : null);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Size and finishing method match the product lines so the item finds its line. The tests pass
     * -1 as the related customer when there is none.
     */
    private static UniqueItemScanInfo item(long productID, boolean customerOwned, long relatedCustomerID) {
        UniqueItemScanInfo info = new UniqueItemScanInfo();
        info.setProductID(productID);
        info.setSizeID(9970601);
        info.setFinishingMethodID(9970601);
        info.setCustomerOwned(customerOwned);
        info.setRelatedCustomerID(relatedCustomerID);
        return info;
    }

    /** [charged, delivered as customer owned garment] of the item on a packing note delivered on the date. */
    private static ArrayList validate(UniqueItemScanInfo item, String deliveryDate) throws Exception {
        PackingNote note = new PackingNote();
        note.setDeliveryDate(Date.valueOf(deliveryDate));
        // The service runs inside a transaction. The result is a list, compared element by element
        // with Arrays.asList.
        return TestServer.inTransaction(() -> scanService.validateDeliveryNote(item, new Customer(9970601), note, true));
    }

    @Test
    public void seasonalProductIsChargedOnlyInItsSeason() throws Exception {
        assertEquals(Arrays.asList(true, false), validate(item(9970601, false, -1), "2026-07-01"));
        assertEquals(Arrays.asList(false, false), validate(item(9970601, false, -1), "2026-12-02"));
        // the product rented all year is charged in December too
        assertEquals(Arrays.asList(true, false), validate(item(9970602, false, -1), "2026-12-02"));
    }

    @Test
    public void customerOwnedGarmentCountsForItsOwnCustomerOnly() throws Exception {
        // The garment owned by this customer counts as customer owned here.
        assertEquals(Arrays.asList(true, true), validate(item(9970602, true, 9970601), "2026-12-02"));
        // The garment belongs to another customer, so it is charged as an ordinary item.
        assertEquals(Arrays.asList(true, false), validate(item(9970602, true, 9970699), "2026-12-02"));
    }
}
