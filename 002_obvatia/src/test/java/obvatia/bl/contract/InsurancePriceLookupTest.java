package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the insurance price of a customer's product, through its insurance price lists (type 9) by
 * priority: its own list gives the image care price of the size (else of the star size), a general
 * list the insurance price of the size (else of the star size); the next list is tried when one
 * has none, and the price carries the priority of the list it came from. Ids 8600180...
 */
public class InsurancePriceLookupTest {

    /**
     * Set once before all tests and shared by them.
     */
    private static IContractMgr mgr;
    private static boolean businessUnitSet;
    private static long star;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Remembers whether the business unit was set here, so endSession clears it only in that
        // case.
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // A star size is added only when none exists; the query after it takes the lowest id coded
        // '*', which may be one that was already there.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 8600189, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        // general insurance list 8600182: product 8600184 size 8600183 (fm 8600185) 2.00, star size 1.50
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (8600182, 9, 'PRC-INS', 'Insurance', 'Y', 'N', 'N', 'N', 0)");
        String general = "insert into GENERALINSURANCEPRICE (GENERALINSURANCEPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE) "
                + "values (?, 8600182, 8600184, ?, 8600185, ?, DATE '2026-01-01')";
        TestServer.update(general, 8600186, 8600183, 2.0);
        TestServer.update(general, 8600187, star, 1.5);
        // customer 8600180 uses the general list only; customer 8600181 its own list first (image care of size 8600183), then the general list
        String plc = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, 9, ?, DATE '2026-01-01', DATE '2099-12-31')";
        TestServer.update(plc, 8600190, 8600180, 8600182, 1);
        // No general price list: the customer's own list, with priority 1.
        TestServer.update(plc, 8600191, 8600181, null, 1);
        TestServer.update(plc, 8600192, 8600181, 8600182, 2);
        TestServer.update("insert into CUSTOMERIMAGECAREPRICE (CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE) "
                + "values (8600193, 8600181, 8600184, 8600183, DATE '2026-01-01', 0.75)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Clear the business unit before the session ends.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static GenericPrice price(long customerID, long sizeID, boolean imageCare) throws Exception {
        // The lookup date 2026-06-01 lies after every fixture start date and inside every customer
        // line.
        return mgr.findInsurancePrice(customerID, 8600184L, sizeID, 8600185L, ABSUtil.fromDateToLong(Date.valueOf("2026-06-01")), imageCare);
    }

    @Test
    public void insurancePriceByListPriorityAndSize() throws Exception {
        assertEquals(2.0, price(8600180L, 8600183L, false).getPrice(), 0.0001);
        // Size 8600188 has no insurance price of its own, so the star size price is used.
        assertEquals("star size", 1.5, price(8600180L, 8600188L, false).getPrice(), 0.0001);
        // Customer 8600199 has no insurance price list at all.
        assertNull("no insurance list", price(8600199L, 8600183L, false));

        GenericPrice imageCare = price(8600181L, 8600183L, true);
        assertEquals(0.75, imageCare.getPrice(), 0.0001);
        // The price carries the priority of the customer's own list.
        assertEquals(1, imageCare.getPriority());
        // Size 8600188 has no image care price, so the general list at priority 2 gives its star
        // size price.
        GenericPrice general = price(8600181L, 8600188L, true);
        assertEquals("no image care price: the general list", 1.5, general.getPrice(), 0.0001);
        assertEquals(2, general.getPriority());
    }
}
