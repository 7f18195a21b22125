/*
 * Seeds one plant with its business unit, web order sequence and web user, plus deadlines for all
 * seven delivery days. It also seeds a customer with an active department and distribution point,
 * and two products on that point's product list, then posts two APPCPORDER add requests for the
 * same delivery date. The second post relies on the web order the first one wrote: the test reads
 * that order's id back and checks the later lines against it. The product group, the customer
 * activity and the business unit share id 9140101, which is how the expected processing unit is
 * reached.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPORDER through the endpoint, action 1 (add) with order lines: the first request makes
 * the web order of the line's customer for the delivery date (processing unit of the customer's
 * activity of the product) with a line for the product line of the distribution point; a second
 * request for the same date changes the quantity of that line, adds the next one to the same order
 * (order updated) and warns about a product line that does not exist.
 */
public class AppCPOrderLinesFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, 9140101, "AU17BWO");
        }
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9140101, 'AU17BWO', 'AU17B order unit', 9140101, 1, CURRENT_TIMESTAMP)");
        // IF NOT EXISTS keeps the setup from failing when the sequence is already in the database.
        TestServer.update("create sequence if not exists SEQ_WEBORDER_AU17BWO start with 9140100");
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9140101, 'AU17BORDER', 'X', 'PLAIN', 'k', 9140101, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // Rows 9140101 to 9140107 give each day id from 1 to 7 a deadline with the same order day,
        // so whichever weekday the test date falls on has a deadline row.
        for (int day = 1; day <= 7; day++) {
            TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (?, 9140101, ?, ?, "
                    + "TIMESTAMP '2000-01-01 00:00:00')", 9140100 + day, day, day);
        }
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9140101, 9140101, 'AU17B laundry order customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9140101, 9140101, 1, 'AU17B ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (9140101, 9140101, 1, 'AU17B point', 'Y')");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (9140101, 9140101)");
        // Activity 9140101 of the product group maps, for this customer, to process business unit
        // 9140101, the PROCESSINGBUSINESSUNIT_ID the test looks for on the web order.
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID) values (9140101, 9140101, 9140101)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9140101, 'AU17BS')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9140101, 'AU17BF')");
        // Each pass uses one id for both the product and its point line, so an order line with ID
        // 9140102 orders product 9140102.
        for (long id = 9140101; id <= 9140102; id++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (?, ?, 'Y', 1, 9140101)", id, "AU17BP" + id);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, 9140101, ?, 9140101, 9140101, 1)", id, id);
        }
    }

    private static String order(LocalDate delivery, String lines) {
        return "<AppCPOrderRequest><Action>1</Action><CID>-1</CID><DD><Day>" + delivery.getDayOfMonth() + "</Day><Hours>0</Hours>"
                + "<Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>" + delivery.getMonthValue() + "</Month><Seconds>0</Seconds><Year>"
                + delivery.getYear() + "</Year></DD>" + lines + "<WU>9140101</WU></AppCPOrderRequest>";
    }

    /**
     * ID is a product line of the distribution point and O is the quantity; several lines are
     * joined by plain concatenation before being passed to order.
     */
    private static String line(long plpd, int quantity) {
        return "<OL><ID>" + plpd + "</ID><O>" + quantity + "</O></OL>";
    }

    @Test
    public void theLinesAreOrderedAndAnOrderedLineIsChanged() throws Exception {
        LocalDate delivery = LocalDate.now().plusDays(9);
        Answer created = WebServiceEndpointTest.post("APPCPORDER", "Retrieve", "T-AU17B-LOL1", order(delivery, line(9140101, 4)));
        assertTrue(created.header, created.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Whitespace is removed so the ST element matches however the body is laid out; status 0
        // is expected after the first request.
        assertTrue(created.body, created.body.replaceAll("\\s", "").contains("<ST>0</ST>"));
        // The order is looked up only by values the service must have set, so a wrong processing
        // unit or a missing OVERRULEDELSTD flag makes the lookup miss.
        long order = TestServer.number("select WEBORDER_ID from WEBORDER where CUSTOMER_LINK_ID = 9140101 and WEBUSER_ID = 9140101 and DELIVERYDATE = ? "
                + "and OVERRULEDELSTD = 'Y' and PROCESSINGBUSINESSUNIT_ID = 9140101", java.sql.Date.valueOf(delivery));
        assertTrue("no web order written", order > 0);
        assertEquals(4, TestServer.number("select QUANTITYORDERED from WEBORDERLINE where WEBORDER_ID = ? and PRODUCT_LINK_ID = 9140101 "
                + "and DISTRIBUTIONPOINT_LINK_ID = 9140101 and SIZEDEFINITION_LINK_ID = 9140101 and FINISHINGMETHOD_ID = 9140101", order));

        // the same date again: the ordered line changes, a new one is added, an unknown one is reported
        Answer changed = WebServiceEndpointTest.post("APPCPORDER", "Retrieve", "T-AU17B-LOL2",
                order(delivery, line(9140101, 7) + line(9140102, 2) + line(9149999, 1)));
        assertTrue(changed.header, changed.header.contains("<Code>WARNING</Code>"));
        assertEquals("WARNING", WebServiceEndpointTest.logRow("T-AU17B-LOL2")[0]);
        assertTrue(changed.header, changed.header.contains("9149999"));
        assertTrue(changed.body, changed.body.replaceAll("\\s", "").contains("<ST>4</ST>"));
        // Ordered by product id, the quantities read 7|2: the line of 9140101 changed from 4 to 7,
        // 9140102 was added with 2, and nothing was written for 9149999.
        assertEquals("7|2", TestServer.query("select listagg(QUANTITYORDERED, '|') within group (order by PRODUCT_LINK_ID) from WEBORDERLINE where WEBORDER_ID = ?", order));
        // A count of 1 shows that the second request updated the first order rather than making
        // another one for the same date.
        assertEquals(1, TestServer.number("select count(*) from WEBORDER where CUSTOMER_LINK_ID = 9140101"));
    }
}
