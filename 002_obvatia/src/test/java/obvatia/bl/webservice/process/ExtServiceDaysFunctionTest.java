/*
 * Drives the EXTSERVICEDAYS "Retrieve" function end to end: each test posts an XML request through
 * WebServiceEndpointTest.post, then checks the answer's header for a response or error code and
 * its body for product group elements. Class setup gives customer 9030041 three delivery points.
 * AU17DP has no distribution point, AU17DP2 has a standard delivery line active until 2099, and
 * AU17DP3 has a line on the same scheme that ends with 2030. All requests come from request(),
 * which always asks for 1 to 31 January of one year. The past-delivery test inserts its own fourth
 * delivery point and packing note.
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
 * E4 EXTSERVICEDAYS through the endpoint (no module check): the customer's delivery point and the
 * language must exist (CUS005, CUS019); a delivery point without planned or past deliveries in the
 * range answers OK with no product group; the product groups planned for the delivery point are
 * those of the standard delivery lines of its distribution points whose scheme delivers in the
 * range; a product group delivered in a past range comes with its code and description.
 */
public class ExtServiceDaysFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts before the inserts below, since every row is written through it.
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9030041, 9030041, 'Ext service days customer')");
        // No distribution point refers to this delivery point, so it has neither standard lines
        // nor packing notes. That is why the CUS019 test and the no-product-group test use it.
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9030041, 9030041, 'AU17DP', 'Audit door')");
        // a second delivery point whose distribution point has a standard delivery line, delivered on Mondays every week
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9030042, 9030041, 'AU17DP2', 'Planned door')");
        // One department holds both distribution points below. Each distribution point reaches its
        // delivery point only through its DELIVERYPOINT_ID column.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9030041, 9030041, 1, 'ESD ward', 'Y')");
        // This distribution point ties AU17DP2 to the standard delivery line inserted further
        // down.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (9030041, 9030041, 1, 'ESD point', 'Y', 9030042)");
        // The product group the planned and delivered tests expect, with its code ESDPG.
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9030041, 'ESDPG')");
        // Description under LANGUAGE_ID 1. The tests expect it back when the request's
        // LanguageCode is EN.
        TestServer.update("insert into PRODUCTGROUP_DESC (PRODUCTGROUP_ID, LANGUAGE_ID, DESCRIPTION) values (9030041, 1, 'ESD towels')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (9030041, 'ESDP', 'Y', 1, 9030041)");
        // The customer's product list line for the ESDP product, active from 2020 to 2099. Both
        // distribution points below reuse it.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (9030041, 9030041, 9030041, DATE '2020-01-01', DATE '2099-12-31')");
        // Puts the product list line on distribution point 9030041; the standard delivery line
        // refers to this row.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) "
                + "values (9030041, 9030041, 9030041, 9030041)");
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9030041, 'ESDW', 1, 0)");
        // Links the scheme to the customer for DAY_ID 1. Both standard lines use this one scheme.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9030041, 1, 9030041, 'Y')");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9030041, 9030041)");
        // Active 2020 to 2099, so a January 2090 request falls inside the line's dates.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9030041, 9030041, 9030041, 9030041, DATE '2020-01-01', DATE '2099-12-31')");
        // a third delivery point whose line ends in 2030: active today, it delivers nothing in 2090
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9030043, 9030041, 'AU17DP3', 'Ended door')");
        // Same department and product as the planned point, so the only difference tested is the
        // line's end date.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (9030042, 9030041, 2, 'ESD ended point', 'Y', 9030043)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) "
                + "values (9030042, 9030041, 9030042, 9030041)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9030042, 9030042)");
        // DATEINACTIVE 2030-12-31 lies before January 2090, the range the test asks for.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9030042, 9030042, 9030042, 9030041, DATE '2020-01-01', DATE '2030-12-31')");
    }

    /**
     * Writes a date as XML elements with the time fields zeroed and the elements in alphabetical
     * order. For example, date(2024, 1, 31) yields Day 31, Month 1 and Year 2024 with Hours,
     * Milliseconds, Minutes and Seconds all 0.
     */
    private static String date(int year, int month, int day) {
        return "<Day>" + day + "</Day><Hours>0</Hours><Milliseconds>0</Milliseconds><Minutes>0</Minutes><Month>" + month
                + "</Month><Seconds>0</Seconds><Year>" + year + "</Year>";
    }

    /**
     * Defaults to 2024, so the range is January 2024; the packing note of 10 January 2024 falls
     * inside it.
     */
    private static String request(String deliveryPoint, String language) {
        return request(deliveryPoint, language, 2024);
    }

    /** A request for January of the year. */
    private static String request(String deliveryPoint, String language, int year) {
        // The LanguageCode element is left out entirely when language is null. From and to dates
        // are always the 1st and the 31st of January, so a range never spans two months.
        return "<ExtServiceDaysRequest><ExtServiceDays><CustomerNumber>9030041</CustomerNumber><DeliveryPointCode>" + deliveryPoint
                + "</DeliveryPointCode><FromDate>" + date(year, 1, 1) + "</FromDate>" + (language == null ? "" : "<LanguageCode>" + language + "</LanguageCode>")
                + "<ToDate>" + date(year, 1, 31) + "</ToDate></ExtServiceDays></ExtServiceDaysRequest>";
    }

    @Test
    public void deliveryPointAndLanguageMustExist() throws Exception {
        // AU17NODP has no DELIVERYPOINT row, so the CUS005 error is expected; no language is sent.
        Answer unknownPoint = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD1", request("AU17NODP", null));
        assertTrue(unknownPoint.header, unknownPoint.header.contains("<Code>CUS005</Code>"));
        // The delivery point exists, so only the unknown language code ZZ can cause CUS019.
        Answer unknownLanguage = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD2", request("AU17DP", "ZZ"));
        assertTrue(unknownLanguage.header, unknownLanguage.header.contains("<Code>CUS019</Code>"));
    }

    @Test
    public void deliveryPointWithoutDeliveriesAnswersNoProductGroup() throws Exception {
        // January 2024 with a delivery point that has no distribution point and no packing note.
        // The answer is still OK and echoes the delivery point code.
        Answer answer = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD3", request("AU17DP", "EN"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("<DeliveryPointCode>AU17DP</DeliveryPointCode>"));
        assertFalse(answer.body, answer.body.contains("<ProductGroup>"));
    }

    @Test
    public void productGroupOfAStandardLineDeliveredInTheRangeIsPlanned() throws Exception {
        // January 2090 lies wholly in the future, so only the standard line's scheme can plan the
        // product group.
        Answer answer = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD4", request("AU17DP2", "EN", 2090));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Whitespace is stripped before matching, so body formatting does not matter; the
        // description 'ESD towels' is therefore matched as ESDtowels.
        assertTrue(answer.body, answer.body.replaceAll("\\s", "").contains("<ProductGroup_ID>9030041</ProductGroup_ID><Code>ESDPG</Code><Description>ESDtowels</Description>"));
    }

    @Test
    public void productGroupDeliveredInThePastRangeComesWithCodeAndDescription() throws Exception {
        // a fourth delivery point with a note of the product delivered on 10 January 2024
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9030044, 9030041, 'AU17DP4', 'Delivered door')");
        // A delivery date inside January 2024, the range request() uses by default.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, DELIVERYPOINT_ID, DELIVERYDATE) values (9030044, 9030044, DATE '2024-01-10')");
        // The packed product belongs to ESDPG, which links the note to that product group.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID) values (9030044, 9030044, 9030041)");
        // AU17DP4 has no distribution point or standard line, so the product group can come only
        // from the packing note.
        Answer answer = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD6", request("AU17DP4", "EN"));
        assertTrue(answer.body, answer.body.replaceAll("\\s", "").contains("<ProductGroup_ID>9030041</ProductGroup_ID><Code>ESDPG</Code><Description>ESDtowels</Description>"));
    }

    @Test
    public void standardLineThatDeliversNothingInTheRangeIsNotPlanned() throws Exception {
        // Same scheme as AU17DP2 and the same January 2090 range. Only DATEINACTIVE 2030-12-31
        // differs, so OK with no ESDPG is expected.
        Answer answer = WebServiceEndpointTest.post("EXTSERVICEDAYS", "Retrieve", "T-AU17-ESD5", request("AU17DP3", "EN", 2090));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertFalse(answer.body, answer.body.contains("<Code>ESDPG</Code>"));
    }
}
