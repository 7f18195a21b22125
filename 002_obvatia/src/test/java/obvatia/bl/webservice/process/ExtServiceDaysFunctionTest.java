package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 EXTSERVICEDAYS through the endpoint (no module check): the customer's delivery point and the
 * language must exist (CUS005, CUS019); a delivery point without planned or past deliveries in the
 * range answers OK with no product group.
 */
public class ExtServiceDaysFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9030041, 9030041, 'Ext service days customer')");
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9030041, 9030041, 'AU17DP', 'Audit door')");
    }

    private static String date(int year, int month, int day) {
        return "<Day>" + day + "</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>" + month
                + "</Month><Seconds>0</Seconds><Year>" + year + "</Year>";
    }

    private static String request(String deliveryPoint, String language) {
        return "<ExtServiceDaysRequest><ExtServiceDays><CustomerNumber>9030041</CustomerNumber><DeliveryPointCode>" + deliveryPoint
                + "</DeliveryPointCode><FromDate>" + date(2024, 1, 1) + "</FromDate>" + (language == null ? "" : "<LanguageCode>" + language + "</LanguageCode>")
                + "<ToDate>" + date(2024, 1, 31) + "</ToDate></ExtServiceDays></ExtServiceDaysRequest>";
    }

    @Test
    public void deliveryPointAndLanguageMustExist() throws Exception {
        Answer unknownPoint = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD1", request("AU17NODP", null));
        assertTrue(unknownPoint.header, unknownPoint.header.contains("<Code>CUS005</Code>"));
        Answer unknownLanguage = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD2", request("AU17DP", "ZZ"));
        assertTrue(unknownLanguage.header, unknownLanguage.header.contains("<Code>CUS019</Code>"));
    }

    @Test
    public void deliveryPointWithoutDeliveriesAnswersNoProductGroup() throws Exception {
        Answer answer = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD3", request("AU17DP", "EN"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("<DeliveryPointCode>AU17DP</DeliveryPointCode>"));
        assertFalse(answer.body, answer.body.contains("<ProductGroup>"));
    }
}
