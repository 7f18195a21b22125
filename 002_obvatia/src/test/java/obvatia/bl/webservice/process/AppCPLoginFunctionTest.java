/*
 * Seeds a plant that has a country, a business unit, and a web user with a plain password linked
 * to two customers, of which only the first gets an active department and distribution point. It
 * then posts a right and a wrong APPCPLOGIN request through the endpoint and checks markers in
 * both answers. The login calls run while the shared server property WebServicePlant names the
 * seeded plant code. The test saves the earlier value and puts it back, or removes the key, in a
 * finally block, so later tests in the same server see the setting unchanged.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import obvatia.bl.TestServer;
import obvatia.bl.ServerMgr;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPLOGIN through the endpoint (customer-portal laundry orders): a web user with the right
 * password gets the login data (status 0, his id and his customers that have an active consumption
 * point); a wrong password is answered
 * with login status 1 and no web user.
 */
public class AppCPLoginFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The insert selects from DUAL only when the country id is absent, so the setup does not
        // fail on the key when the row already exists in the database.
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) select 9050001, 'NL' from DUAL where not exists (select 1 from COUNTRY where COUNTRY_ID = 9050001)");
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, 9050001, "AU17BLI");
        }
        // The plant is made first and linked to country 9050001 afterwards, as the helper call is
        // given no country.
        TestServer.update("update PLANT set COUNTRY_ID = 9050001 where PLANT_ID = 9050001");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9050001, 'AU17BBU', 'AU17B unit', 9050001, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9050001, 9050001, 'AU17B login customer')");
        // PASSWORDENCRYPTION PLAIN with PASSWORD 'secret' is the pair that the right-password call
        // sends.
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9050001, 'AU17BLOGIN', 'secret', 'PLAIN', 'k', 9050001, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // This customer gets no department or distribution point, so it is linked to the web user
        // but has no consumption point.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9050002, 9050002, 'AU17B no consumption point')");
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (9050001, 9050001, 9050001)");
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (9050002, 9050001, 9050002)");
        // The department and the point are both active and belong to customer 9050001, giving it
        // the active consumption point the login answer must show.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9050001, 9050001, 1, 'AU17B ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9050001, 9050001, 1, 'AU17B point', 'Y')");
    }

    private static String login(String password) {
        return "<AppCPLoginRequest><PW>" + password + "</PW><UN>AU17BLOGIN</UN></AppCPLoginRequest>";
    }

    @Test
    public void theRightPasswordAnswersTheLoginDataAndAWrongOneIsRefused() throws Exception {
        // the answer carries the country of the web service plant: run the calls on the plant with a country
        Properties properties = ServerMgr.getInstance().getProperties();
        String before = properties.getProperty("WebServicePlant");
        properties.setProperty("WebServicePlant", "AU17BLI");
        try {
            loginAnswers();
        } finally {
            // Properties extends Hashtable, which rejects a null value, so an unset property is
            // removed instead of being set back.
            if (before == null) {
                properties.remove("WebServicePlant");
            } else {
                properties.setProperty("WebServicePlant", before);
            }
        }
    }

    private static void loginAnswers() throws Exception {
        Answer ok = WebServiceEndpointTest.post("APPCPLOGIN", "Retrieve", "T-AU17B-LI1", login("secret"));
        assertTrue(ok.header, ok.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(ok.body, ok.body.contains("<LS>0</LS>"));
        assertTrue(ok.body, ok.body.contains("<WU>9050001</WU>"));
        assertTrue(ok.body, ok.body.contains("<CID>9050001</CID>"));
        // only customers with an active consumption point are offered
        assertFalse(ok.body, ok.body.contains("<CID>9050002</CID>"));
        Answer wrong = WebServiceEndpointTest.post("APPCPLOGIN", "Retrieve", "T-AU17B-LI2", login("wrong"));
        assertTrue(wrong.body, wrong.body.contains("<LS>1</LS>"));
        assertTrue(wrong.body, wrong.body.contains("<WU>-1</WU>"));
    }
}
