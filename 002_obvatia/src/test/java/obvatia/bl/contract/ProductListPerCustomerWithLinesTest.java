/*
 * Checks that a customer's product list record added together with its standard delivery lines
 * passes its customer and location to the lines, and that later lifespan changes reach those
 * lines. The first test adds a record with one line and lengthens the lifespan so the line takes
 * both dates. It then tries a shorter lifespan that would leave a wash price outside and expects a
 * refusal. The second test uses a customer with two distribution points, where the lines' end
 * follows only when the first boolean of updateProductListPerCustomer is true. The third runs an
 * update in a client-like session and expects a garment dispenser transaction.
 */
package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: a product of a customer's product list added together with its standard delivery lines,
 * as the product list screen does, then its lifespan changed: the lines take the record's
 * location and follow its lifespan; a shorter lifespan that leaves prices outside is refused.
 * Ids 8700011...
 */
public class ProductListPerCustomerWithLinesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The customer has business unit 1 and is its own master account. The rows after it build
        // the department, distribution point and standard delivery chain that the added line hangs
        // on.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (8700011, 8700011, 'Product list customer', 1, 8700011)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700011, 8700011)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700011, 8700011)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (8700011, 8700011, 1)");
        // The product group, the product, the group's activation for the customer and an activity
        // row let the product go on this customer's list.
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (8700011, 'SDPG11', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (8700011, 'SDP11', 8700011, 1)");
        TestServer.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (8700011, 8700011, 'Y')");
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (8700011, 1, 1, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void linesFollowTheProductListRecord() throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(8700011L));
        plpc.setProduct(new Product(8700011L));
        plpc.setSizeDefinition(new SizeDefinition(8700011L));
        plpc.setFinishingMethod(new FinishingMethod(8700011L));
        plpc.setDateActive(Date.valueOf("2026-01-05"));
        plpc.setDateInactive(Date.valueOf("2026-06-30"));
        plpc.setLocation("Linen room");

        ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
        plpd.setDistributionPoint(new DistributionPoint(8700011L));
        plpd.setProduct(plpc.getProduct());
        plpd.setSizeDefinition(plpc.getSizeDefinition());
        plpd.setFinishingMethod(plpc.getFinishingMethod());
        // Id -1 marks a line that is not stored yet; the manager creates it together with the
        // record.
        StandardDeliveryLine sdl = new StandardDeliveryLine(-1L);
        sdl.setStandardDelivery(new StandardDelivery(8700011L));
        sdl.setProductListPerDistrPoint(plpd);
        sdl.setDateActive(plpc.getDateActive());
        sdl.setDateInactive(plpc.getDateInactive());
        // Day 3 with 12 pieces is the only amount; the test checks only that one line exists, not
        // its amounts.
        ArrayList<AmountPerDay> amounts = new ArrayList<AmountPerDay>();
        amounts.add(new AmountPerDay(new Day(3L), 12));
        sdl.setAllAmounts(amounts);
        ArrayList<StandardDeliveryLine> lines = new ArrayList<StandardDeliveryLine>();
        lines.add(sdl);

        // Returns the id of the new record; the queries below use it to find the record, and to
        // find the lines through their distribution point product list.
        long id = mgr.addProductListPerCustomerAndSDL(plpc, lines, null, -1L, false, false);
        assertEquals(8700011L, number("select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
        // Template with %s for the selected column; the join leads from each line to its
        // distribution point product list, so lines are found by the customer record's id.
        String line = "select %s from STANDARDDELIVERYLINE L join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = "
                + "L.PRODUCTLISTPERDISTRIBPOINT_ID where P.PRODUCTLISTPERCUSTOMER_ID = ?";
        // The line was built without a location, so this value can only have come from the record.
        assertEquals("Linen room", TestServer.query(String.format(line, "L.LOCATION"), id));
        // Exactly one line exists for the one line passed in.
        assertEquals(1L, number(String.format(line, "count(*)"), id));

        // longer: the lines of the customer's only distribution point take both dates
        ProductListPerCustomer stored = plpc;
        // Only the end moves later; the start stays the same.
        stored.setDateInactive(Date.valueOf("2026-12-31"));
        // With the first flag false the line still takes the new end, because the customer has
        // only one distribution point; the second test shows that with two points the flag is
        // needed.
        mgr.updateProductListPerCustomer(stored, false, false, false);
        assertEquals(1L, number(String.format(line, "count(*)") + " and L.DATEACTIVE = DATE '2026-01-05' and L.DATEINACTIVE = DATE '2026-12-31'", id));

        // shorter, with a wash price starting after the new end: refused, nothing changes
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE) "
                + "values (8700011, ?, DATE '2026-10-01', 1.5)", id);
        // The new end falls before the start of the wash price inserted above, so that price would
        // lie outside the lifespan.
        stored.setDateInactive(Date.valueOf("2026-09-30"));
        try {
            mgr.updateProductListPerCustomer(stored, false, false, false);
            fail("prices outside the new lifespan must refuse the change");
        } catch (ServerArchipelException expected) {
            // The line still carries the longer end, so the refusal did not move the lines.
            assertEquals(1L, number(String.format(line, "count(*)") + " and L.DATEINACTIVE = DATE '2026-12-31'", id));
        }
    }

    /** A customer with two points: on request only the end date of the lines follows the record. */
    @Test
    public void withSeveralPointsOnlyTheEndDateFollowsOnRequest() throws Exception {
        // A separate customer keeps the first test's rows out of these counts.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) "
                + "values (8700012, 8700012, 'Two point customer', 1, 8700012)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700012, 8700012)");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (8700012, 8700012, 8700011, 8700011, 8700011, DATE '2026-01-05', DATE '2026-06-30')");
        // Each pass makes a distribution point, its product list entry and one line, all with the
        // same id, for ids 8700012 and 8700013; the lines start later than the record.
        for (long dp = 8700012; dp <= 8700013; dp++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (?, 8700012)", dp);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID) values (?, 8700012, ?, 8700011)", dp, dp);
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
                    + "values (?, ?, DATE '2026-03-02', DATE '2026-06-30')", dp, dp);
        }
        ProductListPerCustomer plpc = new ProductListPerCustomer(8700012L);
        plpc.setCustomer(new Customer(8700012L));
        plpc.setProduct(new Product(8700011L));
        plpc.setSizeDefinition(new SizeDefinition(8700011L));
        plpc.setFinishingMethod(new FinishingMethod(8700011L));
        plpc.setDateActive(Date.valueOf("2026-01-05"));
        plpc.setDateInactive(Date.valueOf("2026-09-30"));
        // Counts the two lines that kept their own start; each caller appends the expected end.
        String lines = "select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID between 8700012 and 8700013 and DATEACTIVE = DATE '2026-03-02' "
                + "and DATEINACTIVE = ";
        // First flag false: both lines keep their old end even though the record now ends later.
        mgr.updateProductListPerCustomer(plpc, false, false, false);
        assertEquals(2L, number(lines + "DATE '2026-06-30'"));
        plpc.setDateInactive(Date.valueOf("2026-12-31"));
        // First flag true: both lines take the record's new end, while their later start stays, as
        // the count query also requires.
        mgr.updateProductListPerCustomer(plpc, true, false, false);
        assertEquals(2L, number(lines + "DATE '2026-12-31'"));
    }

    /** A garment of a customer with a garment dispenser: a new custom description is sent to the dispenser. */
    @Test
    public void aNewCustomDescriptionIsSentToTheGarmentDispenser() throws Exception {
        // USESGARMENTDISPENSER 'Y', together with the dispenser row coded PLGD, ties the customer
        // to a garment dispenser.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, USESGARMENTDISPENSER) "
                + "values (8700014, 8700014, 'Dispenser customer', 1, 8700014, 'Y')");
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (8700014, 1, 1, 1)");
        TestServer.update("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (8700014, 8700014, 5, 'PLGD', 1)");
        // A second product in the same group, differing from the first one in merchandise type.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (8700014, 'SDP14', 8700011, 2)");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (8700014, 8700014, 8700014, 8700011, 8700011, DATE '2026-01-05', DATE '2026-06-30')");
        ProductListPerCustomer plpc = new ProductListPerCustomer(8700014L);
        plpc.setCustomer(new Customer(8700014L));
        plpc.setProduct(new Product(8700014L));
        plpc.setSizeDefinition(new SizeDefinition(8700011L));
        plpc.setFinishingMethod(new FinishingMethod(8700011L));
        plpc.setDateActive(Date.valueOf("2026-01-05"));
        plpc.setDateInactive(Date.valueOf("2026-06-30"));
        plpc.setCustomDescription("Chef jacket");
        // as from a client: a session of business unit 1 on a workstation
        Session session = AppServer.getInstance().createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(1L));
        Workstation ws = new Workstation(8700014L);
        ws.setCode("");
        ws.setBusinessUnit(new BusinessUnit(1L));
        session.setWorkstation(ws);
        AppServer.startNestedSession(session);
        // The finally ends the client-like session even if the update throws, so the asserts and
        // the class teardown run in the server session again.
        try {
            mgr.updateProductListPerCustomer(plpc, false, false, false);
        } finally {
            AppServer.endNestedSession();
        }
        assertEquals("Chef jacket", TestServer.query("select CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 8700014"));
        // The update must have written exactly one transaction of type 31 for this customer and
        // dispenser code.
        assertEquals(1L, number("select count(*) from GDTRANSACTION where CUSTOMER_ID = 8700014 and TRANSACTIONTYPE = 31 and GARMENTDISPENSERCODE = 'PLGD'"));
    }
}
