package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;

import org.junit.Test;

/**
 * G13: the route planning export (no caller in the client slice: run through the bean in the
 * session of a logged-in station) appends one semicolon-separated record per active customer with a
 * market segment, a sales area and a delivery point to the file EXPORTPLANNERFILENAME in the
 * EXPDIRROUTEPLANNER folder: number, purchase order of the contract, name, stop type, start date,
 * route list instructions, sort address, opening hours, ..., the route and stop number per driving
 * day, then per legacy code "1".."10" the standard delivery quantity of the exported weeks (the
 * amounts per weekday of the lines whose product size carries the code, summed over the days of the
 * period). Customers without a delivery point are left out.
 */
public class ExportRoutePlanningInfoTest {

    /**
     * Customer 6980020 has no delivery point. It only checks that such customers are left out.
     */
    @Test
    public void customerRecordWithRouteAndQuantitiesPerLegacyCode() throws Exception {
        File dir = setUp("G13B_route.txt");
        try (Connection con = TestServer.connection()) {
            customer(con, 6980010, "G13B Laundry", true);
            customer(con, 6980020, "G13B No Point", false);
            update(con, "insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME) values (6980010, 1, TIME '07:30:00', TIME '16:00:00')");
            update(con, "insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, DATEACTIVE, PURCHASEORDER) values (6980010, 6980010, DATE '2020-01-01', 'PO698')");
            // Driving day 2, so route 698 lands in the Tuesday route column and stop 5 in the
            // Tuesday stop column.
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, DRIVINGDAY_ID) values (6980010, 698, 'G13B route', 2)");
            update(con, "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE, DATEACTIVE, ROUTELISTINSTRUCTIONS) "
                    + "values (6980010, 6980010, 6980010, 6980010, 5, 2, DATE '2020-01-01', 'Ring at gate')");
            line(con, 6980011, 6980010, "3", 4);
            // A second day on the same line: day 3 with 2 pieces, next to the Monday amount of 4.
            update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (6980011, 3, 2)");
        }

        String record = record(dir, "G13B_route.txt", 6980010);
        // 05012026 is the customer's start date 2026-01-05. 0730;1600 are the opening hours
        // inserted above.
        assertTrue(record, record.startsWith("6980010;PO698;G13B Laundry;2;0;1;05012026;Ring at gate;Ring at gate;;;;STR;SORT6980010;1;0730;1600;0000;"));
        assertTrue(record, record.contains(";G13B Laundry;G13B Laundry;D;9000;Gent;;Quay 4;;6;Ring at gate;12;1;0;0;0;0;1;7;0;1;1;2;;"));
        // routes Monday..Sunday (driven on Tuesday), stops Monday..Sunday, then per legacy code
        // quantity, invoice factor, assortment: code 3 has two Mondays of 4 and two Wednesdays of 2
        assertTrue(record, record.endsWith(";;698;;;;;;;5;;;;;;" + quantities(0, 0, 12)));
        // Read in full, because record() would only fail on a missing 6980020 record and would not
        // show that it is absent.
        assertTrue("no delivery point, no record", lines(dir, "G13B_route.txt").stream().noneMatch(r -> r.startsWith("6980020;")));
    }

    /**
     * A line of a delivery scheme every second week (offset week 10) counts week 10 only; a line
     * with a date stop over the Monday of week 11 counts the Monday of week 10 only.
     */
    @Test
    public void deliverySchemeWeeksAndDateStopsLeaveDaysOut() throws Exception {
        // Without the scheme, code 1 would be 4 × 2 Mondays = 8. Without the stop, code 2 would be
        // 5 × 2 = 10.
        File dir = setUp("G13B_weeks.txt");
        try (Connection con = TestServer.connection()) {
            customer(con, 6980030, "G13B Fortnightly", true);
            line(con, 6980031, 6980030, "1", 4);
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (6980031, 'G13B2W', 2, 10)");
            update(con, "update STANDARDDELIVERYLINE set DELIVERYSCHEME_ID = 6980031 where STANDARDDELIVERYLINE_ID = 6980031");
            line(con, 6980032, 6980030, "2", 5);
            // 2030-03-11 is the Monday of ISO week 11 of 2030, so code 2 keeps only week 10's 5.
            update(con, "insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                    + "values (6980032, 6980032, DATE '2030-03-11', DATE '2030-03-12')");
        }
        String record = record(dir, "G13B_weeks.txt", 6980030);
        // No route stop, so all fourteen route and stop columns are empty.
        assertTrue(record, record.endsWith(";;;;;;;;;;;;;;" + quantities(4, 5)));
    }

    /** Settings of the test plant: the export folder (a new temporary one), the file name, ISO-8859-1. */
    private static File setUp(String fileName) throws Exception {
        ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        File dir = Files.createTempDirectory("g13broute").toFile();
        plantSetting("EXPDIRROUTEPLANNER", dir.getAbsolutePath(), "S");
        plantSetting("EXPORTPLANNERFILENAME", fileName, "S");
        // Charset 0 matches the ISO-8859-1 that lines() reads with.
        plantSetting("EXPORTCHARSET", "0", "I");
        try (Connection con = TestServer.connection()) {
            // setUp runs for each test. Merge keeps the second run from clashing on ids the first
            // one already inserted.
            update(con, "merge into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) key (MARKETSEGMENT_ID) values (6980001, '12')");
            update(con, "merge into SALESAREA (SALESAREA_ID, CODE) key (SALESAREA_ID) values (6980001, '7')");
            update(con, "merge into PRODUCT (PRODUCT_ID, CODE) key (PRODUCT_ID) values (6980001, 'G13BP')");
        }
        return dir;
    }

    /** Exports weeks 10 and 11 of 2030 and gives the one record of the customer (other tests' customers are exported too). */
    private static String record(File dir, String fileName, long customerNumber) throws Exception {
        export(2030, 10, 11);
        // The trailing semicolon keeps customer 6980010 from matching a number such as 69800101.
        List<String> mine = lines(dir, fileName).stream().filter(r -> r.startsWith(customerNumber + ";")).collect(Collectors.toList());
        assertEquals(mine.toString(), 1, mine.size());
        return mine.get(0);
    }

    private static List<String> lines(File dir, String fileName) throws Exception {
        return Files.readAllLines(new File(dir, fileName).toPath(), StandardCharsets.ISO_8859_1);
    }

    /** The ten quantity groups (quantity, invoice factor 0, empty assortment) of legacy codes 1, 2, ...; missing ones are 0. */
    private static String quantities(int... perCode) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Each code adds "quantity;0;;". For example, quantities(4, 5) starts 4;0;;5;0;;0;0;;
            // and fills up to ten groups.
            sb.append(i < perCode.length ? perCode[i] : 0).append(";0;;");
        }
        return sb.toString();
    }

    /**
     * An active customer numbered by its id, in the test market segment and sales area, active from
     * 2026-01-05; with a delivery point SORT&lt;id&gt; at Quay 4, 9000 Gent when asked.
     */
    private static void customer(Connection con, long id, String name, boolean deliveryPoint) throws Exception {
        // Customer number equals the id, so the record starts with the id and record() can find
        // it.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, MARKETSEGMENT_ID, SALESAREA_ID) "
                + "values (?, ?, ?, 'Y', DATE '2026-01-05', 6980001, 6980001)", id, id, name);
        if (deliveryPoint) {
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (?, 'Quay 4', 'Gent', '9000')", id);
            update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, SORTADDRESS, ACTIVE) values (?, ?, 'DP1', ?, ?, 'Y')",
                    id, id, id, "SORT" + id);
        }
    }

    /**
     * A standard delivery line of the customer, active from 2030-01-01, for product G13BP in a size
     * of its own (id) with the legacy code, delivering the amount on Mondays.
     */
    private static void line(Connection con, long id, long customerID, String legacyCode, int monday) throws Exception {
        // One size per line, so each line can carry its own legacy code on the shared product
        // G13BP.
        update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)", id, "S" + id);
        update(con, "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, LEGACYCODE) values (6980001, ?, ?)", id, legacyCode);
        update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (?, ?, 1)", id, customerID);
        update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (?, ?, 1)", id, id);
        update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?, 6980001, ?)",
                id, customerID, id);
        update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)",
                id, id, id);
        update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", id, id);
        update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                + "values (?, ?, ?, DATE '2030-01-01')", id, id, id);
        // Day 1, the Monday amount.
        update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 1, ?)", id, monday);
    }

    /** Runs the export of the weeks in the session of the test station, in a transaction. */
    private static void export(int year, int minWeek, int maxWeek) throws Exception {
        AppServer.startNestedSession(stationSession());
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ExportRoutePlanningInfoTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            // the export takes every customer of the database; in a real one each has a start date and
            // an address at its delivery point: other tests' customers without them sit out this run
            // (rolled back below)
            Transaction.getConnection().setAutoCommit(false);
            SqlRows.execute("update CUSTOMER c set ACTIVE = 'N' where ACTIVE = 'Y' and (DATEACTIVE is null or exists (select 1 from DELIVERYPOINT d "
                    + "where d.CUSTOMER_ID = c.CUSTOMER_ID and not exists (select 1 from ADDRESS a where a.ADDRESS_ID = d.DELIVERYADDRESS_ID)))");
            Main.getBean(ExportRoutePlanningInfo.class).doExport(null, year, minWeek, maxWeek);
        } finally {
            // Undone in reverse order of setup: roll back the work, end the transaction, release
            // it, and end the session last.
            Transaction.rollback();
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
            AppServer.endNestedSession();
        }
    }

    /** The server session of the test station's login. */
    private static Session stationSession() {
        for (Session session : AppServer.getInstance().getAllSessions()) {
            if ("G13-WS".equals(session.getWorkstationCode())) {
                return session;
            }
        }
        // Fails the test when no login of the test station is open on the server.
        throw new AssertionError("no session of G13-WS");
    }
}
