package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.pwb.IPDBatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: recalculating the prices of the client delivery notes of a batch
 * (ClientDeliveryNoteProcessing.recalculatePrices, in a session of business unit 1): each line takes
 * the wash price of the customer's active price list for its product, size and finishing method on
 * the note's delivery date, and a line whose product has no price any more loses its old price.
 */
public class RecalculatePricesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opens a dummy session of unit 1 in plant 1, where the setup inserts and the
        // recalculation run until endSession ends it.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // The customer gets its own currency and a customer link with the same ID, and the batch
        // and the note refer to that link.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9350801, 'PWR')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) "
                + "values (9350801, 9350801, 'PWB price home', 1, 9350801, 9350801)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9350801, 9350801)");
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (9350801, 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9350801, 9350801, 1, 'PWB ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9350801, 9350801, 1, 'PWB point', 'Y')");
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9350801, 9350801, 9350801, 'P1', 'Y')");
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350801, 9350801, 9350801, 'PWB Lena', 'PWB Lena', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350801, 'PWB Lena', 9350801, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (9350801, 9350801, 9350801, 9350801, 'PWB Lena')");
        // Two products, each with a link row of the same ID and the code "PWR" followed by its ID.
        // Only the first of them is priced below.
        for (long id = 9350801L; id <= 9350802L; id++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (?, ?, 1)", id, "PWR" + id);
            TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (?, ?, ?)", id, id, "PWR" + id);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9350801, 'PWR')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9350801, 9350801, 'PWR')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9350801, 'PWRF')");
        // the customer's own wash price list: 2.5 for the first product
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9350801, 9350801, 1, 1, DATE '2020-01-01', DATE '2999-12-31')");
        // The product list entry ties product 9350801 to size definition and finishing method
        // 9350801, and its validity window covers the note's delivery date. Product 9350802 has no
        // entry.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9350801, 9350801, 9350801, 9350801, 9350801, DATE '2026-01-01', DATE '2099-12-31')");
        // The price has price type 1, the same as the price list, and a start date before the
        // delivery date, so it applies on that date.
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) "
                + "values (9350801, 9350801, 1, 2.5, DATE '2026-01-01')");
        TestServer.update("insert into BATCHCOLOR (BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350801, 93508, 'PWB white', 'Y', 1, CURRENT_TIMESTAMP)");
        // The batch belongs to unit 1 and customer link 9350801, with origin 0 and status 4.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BATCHCOLOR_ID, "
                + "CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (9350801, 1, 2026, 47, 9350801, 2, DATE '2026-11-17', 0, 4, 'N', 9350801, 9350801, 1, CURRENT_TIMESTAMP)");
        // The note's delivery date lies inside the validity windows above. The note also has a
        // closing date, status 0, and unit 1 for both processing and invoicing.
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, "
                + "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, CLOSINGDATE, BOXNUMBER, STATUS, EMPTIED, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9350801, 1, 1, 9350801, 9350801, 1, 9350801, 9350801, 'PWB Lena', 0, DATE '2026-11-18', CURRENT_TIMESTAMP, "
                + "CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
        // the lines carry the prices of before: 1.0 and 4.0
        line(9350801L, 9350801L, 1.0);
        // The second line's product is 9350802, which has no price list entry, so its old 4.0 is
        // the value expected to disappear.
        line(9350802L, 9350802L, 4.0);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void linesTakeTheWashPriceOfTheDeliveryDate() throws Exception {
        // Loads the batch's data into a fresh Batch, then passes it in a modifiable list together
        // with a named callback object and the value 1.
        TestServer.inTransaction(() -> {
            Batch batch = new Batch(9350801L);
            Main.getBean(IPDBatch.class).loadInfo(batch);
            Main.getBean(ClientDeliveryNoteProcessing.class).recalculatePrices(new CallbackObject("pwb-recalculate"), new ArrayList<>(Arrays.asList(batch)), 1);
            return null;
        });

        // PRICE is read as a Number and compared as a double within 0.0001, so the column's
        // numeric type does not matter.
        assertEquals(2.5, ((Number) TestServer.query("select PRICE from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 9350801")).doubleValue(), 0.0001);
        // The old 4.0 must not stay, because product 9350802 has no price on the delivery date.
        assertNull("no price for the other product", TestServer.query("select PRICE from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 9350802"));
    }

    /**
     * Each line sits on note 9350801 with size definition and finishing method 9350801, 2 counted
     * in and out, nothing scanned, and the given old price.
     */
    private static void line(long id, long productId, double price) throws Exception {
        TestServer.update("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, PRICE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 9350801, ?, 9350801, 9350801, 0, 2, 0, 2, 0, ?, 1, CURRENT_TIMESTAMP)", id, productId, price);
    }
}
