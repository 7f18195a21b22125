package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.ReportParam;

import org.junit.Test;

/**
 * G7: the cancellation fee a client asks for a customer (CalculateCancellationFee.calculateCancellationFee) gives
 * one row per active standard delivery line in the department, distribution point and code ranges: the serviced
 * and remaining weeks/days, where a line whose contract ends within its cancel advance period is prolonged by one
 * prolongation period, the fixed rent quantity and the average weekly wash quantity delivered since the line
 * started. Lines outside the product code range are left out.
 */
public class CalculateCancellationFeeTest {

    @Test
    public void lineInRangeIsProlongedAndAveraged() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        // The start lies 70 days back so that the weekly average is taken over a known span up to
        // today. The cancellation date below is counted from this same start.
        LocalDate active = LocalDate.now().minusDays(70);
        try (Connection con = TestServer.connection()) {
            // This is customer 6940201, which the short line helper assumes.
            ExportInvoicesToAvenanceTest.masterAccount(con, 6940201, "G9BCANCEL");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (6940202, 6940201, 1)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (6940203, 6940202, 1)");
            update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (6940204, 6940203)");
            line(con, 6940210, "G9BCF", active);
            // G9BCG lies past the product code range G9BCA..G9BCF passed below, so this line must
            // be left out of the result.
            line(con, 6940220, "G9BCG", active);
            // This delivers 140 of the first product only, a week after its line started. Size
            // 6940250 and finishing 6940251 match the ids the line helper writes.
            update(con, "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNTDELIVERED) "
                    + "values (6940230, 6940201, 6940202, 6940203, 6940210, 6940250, 6940251, ?, 140)", Date.valueOf(active.plusDays(7)));
            // Both price lists run from 2020 to 2099, so they cover the start and cancellation
            // dates whatever today is.
            update(con, "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, DATEACTIVE, DATEINACTIVE, PRIORITY) "
                    + "values (6940241, 6940201, 1, DATE '2020-01-01', DATE '2099-12-31', 1)");
            update(con, "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, DATEACTIVE, DATEINACTIVE, PRIORITY) "
                    + "values (6940242, 6940201, 2, DATE '2020-01-01', DATE '2099-12-31', 1)");
            // 6940216 is the customer line of product 6940210 (id + 6). The wash price of 0.8 and
            // rent price of 3.5 therefore apply to the in-range line only.
            update(con, "insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) values (6940243, 6940216, 1, 0.8, DATE '2020-01-01')");
            update(con, "insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, TYPEOFRENT, PRICE, STARTDATE) values (6940244, 6940216, 1, 3.5, DATE '2020-01-01')");
        }
        plantSetting(PLANT, "FREEOFCHARGEINCPLPERDATE", "N", "B");
        plantSetting(PLANT, "CANCELLATIONPERCENTAGE", "50", "I");
        // This is 364 days after the start: exactly one contract period served, which falls inside
        // the 14-day cancel advance period.
        long cancellation = Date.valueOf(active.plusDays(364)).getTime();
        // The four numeric bounds are all 1, matching the department and distribution point
        // numbers inserted above. The code range G9BCA..G9BCF keeps G9BCF and drops G9BCG.
        ArrayList rows = inPlant(PLANT, () -> Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(cancellation, 6940201,
                1, 1, 1, 1, "G9BCA", "G9BCF", "", "", "", ""));
        assertEquals(1, rows.size());
        ReportParam row = (ReportParam) rows.get(0);
        // 6940218 is the standard delivery line of product 6940210 (id + 8).
        assertEquals(Long.valueOf(6940218), row.getNumberValue());
        // 364 days served of a 364-day contract: within the 14-day advance period, so 28 days are added
        assertEquals("52/0", row.getStringValue1());
        // The remaining 4 weeks and 0 days are the 28-day prolongation period.
        assertEquals("4/0", row.getStringValue2());
        // This is the FIXEDRENTQUANTITY of 10 that the line helper writes.
        assertEquals(10, row.getNumber1Value());
        // 140 delivered over the 70 days since the line started, per weekly delivery: 2.0, so 8 over the 4 remaining weeks
        assertEquals(2.0, row.getNumber9Value(), 0.001);
        assertEquals(8, row.getNumber4Value());
        // half (CANCELLATIONPERCENTAGE) of 4 weeks of rent of 10 at 3.50; delivery based billing charges no washes
        assertEquals(3.5, row.getNumber5Value(), 0.001);
        assertEquals(0.0, row.getNumber6Value(), 0.001);
        // 4 weeks × 10 × 3.50 = 140, of which 50% is 70.
        assertEquals(70.0, row.getNumber7Value(), 0.001);
        assertEquals(0.0, row.getNumber8Value(), 0.001);
    }

    /** The rent stop of one line leaves the serviced days of the next line of the customer as they are. */
    @Test
    public void rentStopCountsOnlyForItsOwnLine() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        LocalDate active = LocalDate.now().minusDays(70);
        try (Connection con = TestServer.connection()) {
            ExportInvoicesToAvenanceTest.masterAccount(con, 6940301, "G9BSTOP");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (6940302, 6940301, 1)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (6940303, 6940302, 1)");
            update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (6940304, 6940303)");
            // This uses the long helper because the short one is tied to the first test's
            // customer, point and delivery ids.
            line(con, 6940301, 6940303, 6940304, 6940320, "G9BSA", active);
            line(con, 6940301, 6940303, 6940304, 6940330, "G9BSB", active);
            // a week of rent stop on the first line only
            update(con, "insert into TEMPORARYRENTSTOP (TEMPORARYRENTSTOP_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, ENDDATE) values (6940340, 6940326, ?, ?)",
                    Date.valueOf(active.plusDays(10)), Date.valueOf(active.plusDays(16)));
        }
        plantSetting(PLANT, "FREEOFCHARGEINCPLPERDATE", "N", "B");
        plantSetting(PLANT, "CANCELLATIONPERCENTAGE", "50", "I");
        long cancellation = Date.valueOf(active.plusDays(364)).getTime();
        ArrayList rows = inPlant(PLANT, () -> Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(cancellation, 6940301,
                1, 1, 1, 1, "G9BSA", "G9BSB", "", "", "", ""));
        // G9BSA and G9BSB both lie in the range, so each line gives a row.
        assertEquals(2, rows.size());
        for (Object o : rows) {
            ReportParam row = (ReportParam) o;
            // 6940328 is the standard delivery line of G9BSA (6940320 + 8). Its 7-day rent stop
            // (days 10 to 16 inclusive) takes it from 52 to 51 weeks, while G9BSB keeps 52.
            assertEquals(String.valueOf(row.getNumberValue()), row.getNumberValue() == 6940328L ? "51/0" : "52/0", row.getStringValue1());
        }
    }

    /** A product with its customer line (delivery based billing), distribution point line (contract 364, prolongation 28, advance 14) and standard delivery line. */
    private static void line(Connection con, long id, String code, LocalDate active) throws Exception {
        line(con, 6940201, 6940203, 6940204, id, code, active);
    }

    /**
     * Ids are derived from the product id: + 6 is the customer line, + 7 the distribution point
     * line, + 8 the standard delivery line. Products passed to this helper must therefore be at
     * least 10 apart.
     */
    private static void line(Connection con, long customer, long point, long delivery, long id, String code, LocalDate active) throws Exception {
        update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", id, code);
        // BILLINGMETHOD 1 is the delivery based billing.
        update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (?, ?, ?, 6940250, 6940251, DATE '2020-01-01', DATE '2099-12-31', 1)",
                id + 6, customer, id);
        update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "CONTRACTPERIOD, PROLONGATIONPERIOD, CANCELADVANCEPERIOD) values (?, ?, ?, ?, 364, 28, 14)", id + 7, id + 6, point, id);
        update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, FIXEDRENTQUANTITY) "
                + "values (?, ?, ?, ?, 10)", id + 8, delivery, id + 7, Date.valueOf(active));
    }
}
