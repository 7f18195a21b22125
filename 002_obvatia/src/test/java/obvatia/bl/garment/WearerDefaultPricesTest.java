/*
 * Runs GarmentService's two price calls, and the creation of a wearer function through its
 * data-access bean, against rows written straight into the database. startServer starts the test
 * server, opens a nested server session and gets the service bean. It then inserts one customer,
 * one wearer and three employments that every test shares; endSession closes the session after all
 * tests. Each test makes its call inside TestServer.inTransaction and then reads the stored rows
 * back with SQL. The two price helpers put a start date and a price on a fresh price object.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: default prices of a wearer function passed on to the wearers of a customer (employment prices and
 * standard inventory prices), through GarmentService in the server session; ids 92501xx.
 */
public class WearerDefaultPricesTest {

    private static GarmentService garmentService;
    /**
     * Any error message the service reports becomes an AssertionError, so a reported failure fails
     * the test instead of passing unnoticed.
     */
    private static final ProxyCallbackProgressListener LISTENER = new ProxyCallbackProgressListener() {
        @Override
        public void setErrorMessage(String message) {
            throw new AssertionError(message);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // All service calls in this class run inside this nested server session, which endSession
        // closes once the class is done.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // customer 9250101 with wearer 9250101: employments 9250101 and 9250102 in function 9250101, 9250103 in function 9250102
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9250101, 9250101, 'Function prices')");
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (9250101, 9250101, 1, 'Price wearer')");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, WEARERFUNCTION_ID) values"
                + " (9250101, 9250101, 1, 9250101), (9250102, 9250101, 2, 9250101), (9250103, 9250101, 3, 9250102)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void functionPricesOverwriteTheSameStartDateAndAddNewOnes() throws Exception {
        // Employment 9250101 already has a price of 1 on 2026-01-01, so the test can see whether
        // the same start date is overwritten or added a second time.
        TestServer.update("insert into WEAREREMPPRICE (WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, STARTDATE, PRICE) values (9250101, 9250101, DATE '2026-01-01', 1)");
        ArrayList<DefaultWearerPrice> prices = new ArrayList<>();
        prices.add(price(new DefaultWearerPrice(), "2026-01-01", 5.5));
        prices.add(price(new DefaultWearerPrice(), "2026-07-01", 6));
        TestServer.inTransaction(() -> {
            // Both 9250101 arguments match ids inserted in startServer; the list holds one start
            // date that already exists and one that is new.
            garmentService.updateWearerFunctionPrices(LISTENER, 9250101, 9250101, prices);
            return null;
        });
        // Only employments 9250101 and 9250102 (function 9250101) are expected to get both dates;
        // 9250103 is in function 9250102 and must not appear. Ordering by employment and then
        // start date makes the string repeatable, and the price 6 is rendered as 6.0.
        assertEquals("9250101 2026-01-01 5.5, 9250101 2026-07-01 6.0, 9250102 2026-01-01 5.5, 9250102 2026-07-01 6.0",
                TestServer.query("select listagg(WEAREREMPLOYMENT_ID || ' ' || TO_CHAR(STARTDATE, 'YYYY-MM-DD') || ' ' || PRICE, ', ')"
                        + " within group (order by WEAREREMPLOYMENT_ID, STARTDATE) from WEAREREMPPRICE where WEAREREMPLOYMENT_ID in (9250101, 9250102, 9250103)"));
        // the existing row was updated in place, not duplicated
        assertEquals(5.5, ((Number) TestServer.query("select PRICE from WEAREREMPPRICE where WEAREREMPPRICE_ID = 9250101")).doubleValue(), 0.001);
    }

    @Test
    public void standardInventoryPricesGoOnlyToActiveInventoriesOfTheProduct() throws Exception {
        // active inventories of product 9250101 in both functions, an inactive one and one of another product
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, DATEINACTIVE) values"
                + " (9250101, 9250101, 9250101, null), (9250102, 9250103, 9250101, null), (9250103, 9250102, 9250101, DATE '2025-01-01'),"
                + " (9250104, 9250102, 9250102, null)");
        // Of the four inventories, only 9250101 should get the price: 9250102 belongs to
        // employment 9250103 of the other function, 9250103 has been inactive since 2025-01-01,
        // and 9250104 is of product 9250102.
        ArrayList<DefaultWearerInvPrice> prices = new ArrayList<>();
        prices.add(price(new DefaultWearerInvPrice(), "2026-03-01", 2.25));
        TestServer.inTransaction(() -> {
            garmentService.updateStandardInventoryPrices(LISTENER, 9250101, 9250101, 9250101, 0, prices);
            return null;
        });
        // One single entry is expected across ids 9250101 to 9250104; any extra inventory that got
        // a price would lengthen the listagg string.
        assertEquals("9250101 2026-03-01 2.25", TestServer.query("select listagg(WEARERINVENTORY_ID || ' ' || TO_CHAR(STARTDATE, 'YYYY-MM-DD') || ' ' || PRICE, ', ')"
                + " within group (order by WEARERINVENTORY_ID) from WEARERINVPRICE where WEARERINVENTORY_ID between 9250101 and 9250104"));
    }

    /** A new function of a dispenser customer keeps its prices when it has no default inventories. */
    @Test
    public void newDispenserFunctionWithoutInventoriesKeepsItsPrices() throws Exception {
        // The function is built in memory only, for the dispenser customer, and is given prices
        // but no default inventories; this is the case the test checks.
        WearerFunction wf = new WearerFunction();
        wf.setCustomer(new obvatia.bl.customer.Customer(9250101));
        wf.getCustomer().setUsesGarmentDispenser(true);
        wf.setCode("WDP3");
        wf.setDescription("Dispenser function");
        ArrayList<DefaultWearerPrice> prices = new ArrayList<>();
        prices.add(price(new DefaultWearerPrice(), "2026-01-01", 4));
        // The price carries db flag 'I' when it is handed to create.
        prices.get(0).setDbFlag('I');
        wf.setWearerPrices(prices);
        long id = TestServer.inTransaction(() -> Main.getBean(obvatia.dal.garment.IPDWearerFunction.class).create(wf));
        // Exactly one stored default price of 4 must exist for the id that create returned.
        assertEquals(1, TestServer.number("select count(*) from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ? and PRICE = 4", id));
    }

    /**
     * Both overloads return the object they were given, so a price can be built and added in one
     * expression. Date.valueOf throws IllegalArgumentException unless the text is in yyyy-mm-dd
     * form.
     */
    private static DefaultWearerPrice price(DefaultWearerPrice p, String startDate, double price) {
        p.setStartDate(Date.valueOf(startDate));
        p.setPrice(price);
        return p;
    }

    private static DefaultWearerInvPrice price(DefaultWearerInvPrice p, String startDate, double price) {
        p.setStartDate(Date.valueOf(startDate));
        p.setPrice(price);
        return p;
    }
}
