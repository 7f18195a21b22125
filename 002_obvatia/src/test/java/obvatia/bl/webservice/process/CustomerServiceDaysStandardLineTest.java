/*
 * Seeds a full customer as the scheme test does, plus a point product line with a standard
 * delivery line on a two-weekly scheme that covers days 1 and 3, while the department is delivered
 * only on day 1. One retrieve for year 2027 is posted, and the stripped body is checked at weeks
 * 11 and 10 through a helper that returns the text after a week's tag. Day 3 comes back as a
 * service day in week 11 even though the department is not delivered on it.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 CUSTOMERSERVICEDAYS through the endpoint, standard-delivery-line branch: when the product of
 * the consumption point has a standard delivery line, the service days of the year are the days of
 * the line's delivery scheme (status 1) in the weeks its frequency and offset week give; other
 * days and weeks stay free (status 0).
 */
public class CustomerServiceDaysStandardLineTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // the rows a full customer load reads
        TestServer.update("insert into SALESAREA (SALESAREA_ID, CODE) values (9140301, 'AU17BS')");
        TestServer.update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9140301, 'AU17BS')");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9140301, 'A7S')");
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (9140301, 'A7S')");
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9140301, 'Service street 1', 'Dayville')");
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9140301, 'AU17BS')");
        TestServer.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9140301, 9143)");
        TestServer.update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (9140301, 'DN', 'AU17BS')");
        // All foreign keys of the customer use id 9140301 for the rows seeded just above, with
        // business unit 1 and language 1.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
                + "SALESAREA_ID, MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (9140301, 9140301, 'AU17B service days', 'Y', DATE '2000-01-01', DATE '2099-12-31', 9140301, 9140301, 1, "
                + "9140301, 9140301, 9140301, 9140301, 1, 9140301, 9140301, 9140301, 9140301, 9140301, 9140301)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9140301, 9140301, 1, 'AU17B ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9140313, 9140301, 1, 'AU17B point', 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (9140301, 'AU17BSDLP', 'Y', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9140301, 'AU17BSDS')");
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (9140301, 9140301, 1)");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9140301, 'AU17BSDF')");
        // The customer product line gets its own id, 9140311, which the point line below refers
        // to.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9140311, 9140301, 9140301, 9140301, 9140301, DATE '2020-01-01', DATE '2099-12-31')");
        // a standard delivery line of the point on a two-weekly scheme (odd weeks) that visits on Monday and Wednesday;
        // the department itself is delivered on Monday only
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9140301, 'AU17BSW', 2, 1)");
        // Day ids 1 and 3 use scheme 9140301, whose FREQUENCY 2 and OFFSETWEEK 1 the week 11 and
        // week 10 checks depend on.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9140301, 1, 9140301, 'Y')");
        // Day 3 is in the scheme but is not a delivery day of the department, yet it still shows
        // status 1 in week 11.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9140301, 3, 9140301, 'Y')");
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9140301, 1)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (9140312, 9140311, 9140313, 9140301, 9140301, 9140301, 1)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9140301, 9140313)");
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9140301, 9140301, 9140312, 9140301, DATE '2020-01-01', DATE '2099-12-31')");
    }

    @Test
    public void serviceDaysAreTheDaysOfTheStandardLinesSchemeInItsWeeks() throws Exception {
        Answer answer = WebServiceEndpointTest.post("CUSTOMERSERVICEDAYS", "Retrieve", "T-AU17B-SDL1", "<CustomerServiceDaysRequest><CustomerServiceDays>"
                + "<ConsumptionPointNumber>1</ConsumptionPointNumber><CustomerNumber>9140301</CustomerNumber><DepartmentNumber>1</DepartmentNumber>"
                + "<FinishingMethodCode>AU17BSDF</FinishingMethodCode><ProductCode>AU17BSDLP</ProductCode><ShowPlannedForPast>N</ShowPlannedForPast>"
                + "<SizeCode>AU17BSDS</SizeCode><YearNumber>2027</YearNumber></CustomerServiceDays></CustomerServiceDaysRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Whitespace is stripped once, and both week checks read from the same string.
        String year = answer.body.replaceAll("\\s", "");
        // Week 11 is a visit week: day 1 has status 1, day 2 has status 0 as it is not in the
        // scheme, and day 3 has status 1.
        assertTrue(answer.body, week(year, 11).startsWith("<Day><DayNumber>1</DayNumber><Status>1</Status></Day><Day><DayNumber>2</DayNumber><Status>0</Status></Day>"
                + "<Day><DayNumber>3</DayNumber><Status>1</Status></Day>"));
        // Week 10 falls between visits, so even day 1, both a scheme day and a delivery day, has
        // status 0.
        assertTrue(answer.body, week(year, 10).startsWith("<Day><DayNumber>1</DayNumber><Status>0</Status></Day>"));
    }

    /** The days of a week of the answer, from its first day on. */
    private static String week(String body, int week) {
        // For week 11 the tag string is 27 characters long (12 for the opening WeekNumber tag, 2
        // for the digits, 13 for the closing tag), and the text returned starts right after it, at
        // the first day of that week.
        String tag = "<WeekNumber>" + week + "</WeekNumber>";
        return body.substring(body.indexOf(tag) + tag.length());
    }
}
