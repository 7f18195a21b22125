/*
 * Builds a plant in its own country with a business unit, a customer with one department and
 * point, a web user at that plant linked to the customer, and a weekly delivery scheme on day 1 on
 * which the customer gets merchandise of type 2. The test switches the WebServicePlant property to
 * the plant's code just for the APPCPLOGIN post, puts back the old value, then pulls every DVDAY
 * date out of the answer. The dates must run as consecutive Mondays, starting at the next or same
 * Monday from today.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvatia.bl.ServerMgr;
import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E13 APPCPLOGIN through the endpoint, the delivery dates of a web user with a single customer:
 * the login answers the customer's next delivery dates (from today on, on the days of its weekly
 * delivery scheme on which it gets garments first, then on the scheme's days), each a Monday here.
 */
public class AppCPLoginDeliveryDatesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (9140401, 'A7L')");
        try (Connection con = TestServer.connection()) {
            // The helper creates the plant with id 9140401 and code AU17BLD; its country is set on
            // the next statement.
            TestServer.plant(con, 9140401, "AU17BLD");
        }
        TestServer.update("update PLANT set COUNTRY_ID = 9140401 where PLANT_ID = 9140401");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9140401, 'AU17BLD', 'AU17B dates unit', 9140401, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9140401, 9140401, 'AU17B dates customer')");
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, CONVERTEDPASSWORD, PLANT_ID, LANGUAGE_ID, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9140401, 'AU17BDATES', 'secret', 'PLAIN', 'k', 9140401, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (9140401, 9140401, 9140401)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9140401, 9140401, 1, 'AU17B ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (9140401, 9140401, 1, 'AU17B point', 'Y')");
        // a weekly scheme on Monday, on which the customer gets garments (type of merchandise 2)
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9140401, 'AU17BLW', 1, 1)");
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9140401, 1, 9140401, 'Y')");
        TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE) values (9140401, 1, 2)");
    }

    @Test
    public void aSingleCustomerGetsItsNextDeliveryDates() throws Exception {
        Properties properties = ServerMgr.getInstance().getProperties();
        String before = properties.getProperty("WebServicePlant");
        // The plant code given here matches the one created in setup.
        properties.setProperty("WebServicePlant", "AU17BLD");
        Answer answer;
        try {
            answer = WebServiceEndpointTest.post("APPCPLOGIN", "Retrieve", "T-AU17B-LD1", "<AppCPLoginRequest><PW>secret</PW><UN>AU17BDATES</UN></AppCPLoginRequest>");
        } finally {
            // Properties.setProperty rejects a null value, so a key that was absent before is
            // removed instead.
            if (before == null) {
                properties.remove("WebServicePlant");
            } else {
                properties.setProperty("WebServicePlant", before);
            }
        }
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // All whitespace is stripped, so the pattern matches however the answer is indented.
        String body = answer.body.replaceAll("\\s", "");
        // The reluctant .*? keeps each match inside one DVDAY; the groups are day, month and year
        // in that order.
        Matcher m = Pattern.compile("<DVDAY><Day>(\\d+)</Day>.*?<Month>(\\d+)</Month>.*?<Year>(\\d+)</Year></DVDAY>").matcher(body);
        List<LocalDate> dates = new ArrayList<LocalDate>();
        while (m.find()) {
            // LocalDate.of takes year, month, day, so the groups are read in reverse.
            dates.add(LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1))));
        }
        // At least two dates are needed to see the weekly step between them.
        assertTrue(answer.body, dates.size() >= 2);
        // On a Monday this is today; on a Wednesday it is the Monday five days on.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        for (int i = 0; i < dates.size(); i++) {
            // Date i must be i weeks after the first Monday: the first is that Monday, the second
            // a week later.
            assertEquals(answer.body, monday.plusWeeks(i), dates.get(i));
        }
    }
}
