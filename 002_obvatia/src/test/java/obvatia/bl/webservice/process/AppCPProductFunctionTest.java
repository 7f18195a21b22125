/*
 * Seeds a customer with one department and two distribution points, plus a web user on plant 1,
 * and writes three product lines through a helper. It then asks APPCPPRODUCT for the lines of
 * point 9050011 on 1 June 2027. Only product 9050011 may be answered: 9050012 is on the right
 * point but its customer line ended on 31 January 2020, and 9050013 is on point 9050012.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPPRODUCT through the endpoint (customer-portal laundry orders): the app gets the product
 * lines of the consumption point whose customer product line is active on the delivery date.
 */
public class AppCPProductFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9050011, 9050011, 'AU17B product customer')");
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9050011, 'AU17BPRODUCTS', 'X', 'PLAIN', 'k', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9050011, 9050011, 1, 'AU17B ward', 'Y')");
        // Point ids and point numbers are equal: 9050011 has number 9050011 and 9050012 has number
        // 9050012.
        for (long dp = 9050011; dp <= 9050012; dp++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9050011, ?, 'AU17B point', 'Y')", dp, dp);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9050011, 'AU17BS')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9050011, 'AU17BF')");
        // the first line is active on the delivery date, the second ended before it, the third is on another point
        line(9050011, 9050011, "DATE '2099-12-31'");
        line(9050012, 9050011, "DATE '2020-01-31'");
        line(9050013, 9050012, "DATE '2099-12-31'");
    }

    /**
     * Writes a product, its customer line active from 1 January 2020 until dateInactive, and a
     * point line, all under the same id. dateInactive is spliced into the SQL as text, so it must
     * be a date literal such as DATE '2099-12-31'.
     */
    private static void line(long id, long point, String dateInactive) throws Exception {
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (?, ?, 'Y', 1)", id, "AU17BP" + id);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, 9050011, ?, 9050011, 9050011, DATE '2020-01-01', " + dateInactive + ")", id, id);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, 9050011, 9050011)", id, point, id, id);
    }

    @Test
    public void answersTheActiveProductLinesOfTheConsumptionPoint() throws Exception {
        // CP carries point 9050011 and DL the delivery date the lines must be active on; all time
        // fields are zero.
        Answer answer = WebServiceEndpointTest.post("APPCPPRODUCT", "Retrieve", "T-AU17B-PR1", "<AppCPProductRequest><CP>9050011</CP>"
                + "<DL><Day>1</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>6</Month><Seconds>0</Seconds><Year>2027</Year></DL>"
                + "<WU>9050011</WU></AppCPProductRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // PID values equal the ids passed to the helper, since the product and both list rows
        // share one id.
        assertTrue(answer.body, answer.body.contains("<PID>9050011</PID>"));
        assertFalse(answer.body, answer.body.contains("<PID>9050012</PID>"));
        assertFalse(answer.body, answer.body.contains("<PID>9050013</PID>"));
    }
}
