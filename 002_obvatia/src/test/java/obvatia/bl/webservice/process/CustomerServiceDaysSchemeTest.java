/*
 * Seeds a customer with every row the customer load reads, one department, one distribution point,
 * and a product with a size and finishing method on a customer product line for 2020 to 2099. A
 * weekly delivery scheme covers days 1 and 2, while the department is delivered only on day 1. No
 * standard delivery row is written. A single retrieve for year 2027 is posted, and the answer,
 * stripped of whitespace, is cut at week 10 to check the statuses of its first two days.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 CUSTOMERSERVICEDAYS through the endpoint: with no standard delivery line, the service days of
 * the year come from the customer's weekly delivery schemes, on the days the department is
 * delivered (status 1); other days stay free (status 0).
 */
public class CustomerServiceDaysSchemeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // the rows a full customer load reads
        TestServer.update("insert into SALESAREA (SALESAREA_ID, CODE) values (9050021, 'AU17B')");
        TestServer.update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9050021, 'AU17B')");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9050021, 'A7B')");
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (9050021, 'A7B')");
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9050021, 'Service street 1', 'Dayville')");
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9050021, 'AU17B')");
        TestServer.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9050021, 9052)");
        TestServer.update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (9050021, 'DN', 'AU17B')");
        // The foreign keys of the customer point to the rows seeded above under the same id
        // 9050021, plus business unit 1 and language 1.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
                + "SALESAREA_ID, MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (9050021, 9050021, 'AU17B service days', 'Y', DATE '2000-01-01', DATE '2099-12-31', 9050021, 9050021, 1, "
                + "9050021, 9050021, 9050021, 9050021, 1, 9050021, 9050021, 9050021, 9050021, 9050021, 9050021)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9050021, 9050021, 1, 'AU17B ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9050021, 9050021, 1, 'AU17B point', 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (9050021, 'AU17BCSD', 'Y', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9050021, 'AU17BCS')");
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (9050021, 9050021, 1)");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9050021, 'AU17BCF')");
        // The customer product line runs from 2020 to 2099, so it covers the requested year 2027.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9050021, 9050021, 9050021, 9050021, 9050021, DATE '2020-01-01', DATE '2099-12-31')");
        // weekly visits on Monday and Tuesday; the department is delivered on Monday only
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9050021, 'AU17BW', 1, 1)");
        // Day ids 1 and 2 both use scheme 9050021, so the scheme alone would make both of them
        // service days.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9050021, 1, 9050021, 'Y')");
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9050021, 2, 9050021, 'Y')");
        // Only day 1 is a delivery day of the department, which is why day 2 must come back with
        // status 0.
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9050021, 1)");
    }

    @Test
    public void serviceDaysAreTheSchemeDaysTheDepartmentIsDelivered() throws Exception {
        // The codes and numbers in the request match the seeded rows, so the lookups reach the
        // service day calculation instead of ending in an error code.
        Answer answer = WebServiceEndpointTest.post("CUSTOMERSERVICEDAYS", "Retrieve", "T-AU17B-CSD1", "<CustomerServiceDaysRequest><CustomerServiceDays>"
                + "<ConsumptionPointNumber>1</ConsumptionPointNumber><CustomerNumber>9050021</CustomerNumber><DepartmentNumber>1</DepartmentNumber>"
                + "<FinishingMethodCode>AU17BCF</FinishingMethodCode><ProductCode>AU17BCSD</ProductCode><ShowPlannedForPast>N</ShowPlannedForPast>"
                + "<SizeCode>AU17BCS</SizeCode><YearNumber>2027</YearNumber></CustomerServiceDays></CustomerServiceDaysRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Whitespace is removed so the tags can be matched as one string whatever indentation the
        // body has.
        String week = answer.body.replaceAll("\\s", "");
        // The substring starts at the week 10 tag, so the following check reads that week's first
        // days in order.
        week = week.substring(week.indexOf("<WeekNumber>10</WeekNumber>"));
        // Expected for week 10: day 1 has status 1, where scheme and delivery day agree; day 2 has
        // status 0, being a scheme day only.
        assertTrue(answer.body, week.startsWith("<WeekNumber>10</WeekNumber><Day><DayNumber>1</DayNumber><Status>1</Status></Day>"
                + "<Day><DayNumber>2</DayNumber><Status>0</Status></Day>"));
    }
}
