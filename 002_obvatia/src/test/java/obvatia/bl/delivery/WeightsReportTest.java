/*
 * Seeds four weighing history rows of one customer and one category and checks
 * getWeightsForReport. A helper flattens each report row to "department/date=soil,clean". Three
 * rows fall in the report month and one lies after it, so the expected strings show both the
 * grouping by day and the date filter. Another test seeds client delivery notes of two residents.
 * It then checks that updateWeighingHistoryForClientResident writes a resident's soil weight into
 * the history row of that resident's distribution point only.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDWeighingHistory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 weights report: the soil and clean weights of the weighing history are summed per customer,
 * weighing category and day (and department when shown) within the customer, department, category
 * and date ranges; the soil weight recalculated from a resident's client delivery notes goes to the
 * history of each note's distribution point. Customer 9671201 (number 96712010) with departments
 * 9671202 (number 3) and 9671203 (number 7), category 9671204 (WDM16). Ids 9671200...
 */
public class WeightsReportTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9671201, 96712010, 'Weighed customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9671202, 9671201, 3)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9671203, 9671201, 7)");
        TestServer.update("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE) values (9671204, 'WDM16')");
        // History id, department, weighing date, soil weight, clean weight.
        Object[][] weights = { { 9671211L, 9671202L, "2026-10-05", 10, 8 }, { 9671212L, 9671203L, "2026-10-05", 5, 4 },
                { 9671213L, 9671202L, "2026-10-06", 3, 2 }, { 9671214L, 9671202L, "2026-11-01", 100, 100 } };
        for (Object[] w : weights) {
            TestServer.update("insert into WEIGHINGHISTORY (WEIGHINGHISTORY_ID, CUSTOMER_ID, DEPARTMENT_ID, WEIGHINGCATEGORY_ID, WEIGHINGDATE, SOILWEIGHT, "
                    + "CLEANWEIGHT) values (?, 9671201, ?, 9671204, ?, ?, ?)", w[0], w[1], Date.valueOf((String) w[2]), w[3], w[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Customer number and category are ranges with equal ends; only the department range and
     * showDepartments vary between calls.
     */
    private static String report(long minDep, long maxDep, boolean showDepartments) throws Exception {
        ArrayList rows = mgr.getWeightsForReport(96712010L, 96712010L, minDep, maxDep, "WDM16", "WDM16", Date.valueOf("2026-10-01").getTime(),
                Date.valueOf("2026-10-31").getTime(), showDepartments);
        StringBuilder sb = new StringBuilder();
        for (Object o : rows) {
            Object[] r = (Object[]) o;
            // r[1] is the department number (null when departments are hidden), r[3] the date cut
            // to ten characters, r[4] and r[5] soil and clean weight as ints; rows are joined by
            // one space.
            sb.append(sb.length() > 0 ? " " : "").append(r[1]).append('/').append(String.valueOf(r[3]).substring(0, 10)).append('=').append(((Number) r[4]).intValue()).append(',')
                    .append(((Number) r[5]).intValue());
        }
        return sb.toString();
    }

    @Test
    public void weightsPerDayOfTheCustomer() throws Exception {
        // Without departments the two rows of the first day add up, 10+5 soil and 8+4 clean giving
        // 15,12; the row after the month end is left out.
        assertEquals("null/2026-10-05=15,12 null/2026-10-06=3,2", report(-1, -1, false));
    }

    @Test
    public void recalculatedSoilWeightOfAResidentGoesToTheHistoryOfItsDistributionPoint() throws Exception {
        // customer 9671221: resident 9671224 in a room of point 9671222 (10 kg soil), resident 9671225 in a room of point 9671223 (4 kg)
        for (long i = 0; i < 2; i++) {
            // Loop i = 0, 1 makes a room, resident, client note and empty history row per point;
            // gross 11 - 6i less tare 1 gives 10 kg for i = 0 and 4 kg for i = 1.
            TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", 9671226 + i, 9671222 + i);
            TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, DEPARTMENTROOM_ID) values (?, ?)", 9671224 + i, 9671226 + i);
            TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CUSTOMER_LINK_ID, WEIGHINGCATEGORY_LINK_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
                    + "GROSSWEIGHT, TAREWEIGHT, CLIENT_LINK_ID) values (?, 9671221, 9671204, DATE '2026-12-07', 1, ?, 1, ?)", 9671228 + i, 11 - 6 * i,
                    9671224 + i);
            TestServer.update("insert into WEIGHINGHISTORY (WEIGHINGHISTORY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, PROCESSBUSINESSUNIT_ID, "
                    + "WEIGHINGDATE, SOILWEIGHT) values (?, 9671221, ?, 9671204, 1, DATE '2026-12-07', 0)", 9671231 + i, 9671222 + i);
        }
        TestServer.inTransaction(() -> {
            // Recalculates only resident 9671224, over the month that holds the notes.
            Main.getBean(IPDWeighingHistory.class).updateWeighingHistoryForClientResident(9671224, 1, 9671204, 0, Date.valueOf("2026-12-01"),
                    Date.valueOf("2026-12-31"));
            return null;
        });
        // Resident 9671224's 10 kg lands on the history row of its point.
        assertEquals(10, TestServer.number("select SOILWEIGHT from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = 9671231"));
        // The other point's row keeps 0, since its resident was not recalculated.
        assertEquals(0, TestServer.number("select SOILWEIGHT from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = 9671232"));
    }

    @Test
    public void weightsPerDepartmentInItsRange() throws Exception {
        // With departments the first day splits into rows of department 3 and 7; rows come ordered
        // by department, then date.
        assertEquals("3/2026-10-05=10,8 3/2026-10-06=3,2 7/2026-10-05=5,4", report(-1, -1, true));
        // Department range 1 to 5 keeps only department 3.
        assertEquals("3/2026-10-05=10,8 3/2026-10-06=3,2", report(1, 5, true));
    }
}
