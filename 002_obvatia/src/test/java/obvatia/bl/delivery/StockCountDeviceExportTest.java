package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the count data of a customer exported to the hand-held counting devices: the fixed info
 * and the count schedule files of the HHT (in EXP under the dictionary folder) and the count file
 * of the EasyMobiDik (in the EXPDIRSTOCKCOUNT folder of the user's plant). Customer 8800301 (legacy 301):
 * department 8800301 (legacy 12) with points 1 and 2 on schedule A1 on Tuesdays, department
 * 8800302 (legacy AB) on schedule C1 on Tuesdays, department 8800303 on no schedule.
 */
public class StockCountDeviceExportTest {

    private static final long CUSTOMER = 8800301;

    private static IStockCountingMgr mgr;
    private static File folder;
    private static String dictionaryLoc;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        // Exports go to a fresh temporary folder set as dictionaryLoc. The earlier value is kept
        // and restored after the class.
        folder = Files.createTempDirectory("stockcount").toFile();
        dictionaryLoc = System.getProperty("dictionaryLoc");
        System.setProperty("dictionaryLoc", folder.getPath());
        try (Connection con = TestServer.connection()) {
            DeleteRouteStopTest.customer(con, CUSTOMER);
        }
        TestServer.update("update CUSTOMER set NAME = 'HHT customer', LEGACYCUSTOMERNUMBER = '301' where CUSTOMER_ID = ?", CUSTOMER);
        // These are the legacy codes of departments 1 to 3. Only 12 is both numeric and scheduled:
        // AB is not numeric, and department 8800303 has no schedule. So only 012 is exported.
        String[] legacy = { "12", "AB", "14" };
        for (int i = 1; i <= 3; i++) {
            // Occupancy 85 is exported padded as 085.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, LEGACYDEPARTMENTCODE, OCCUPANCY) values "
                    + "(?, ?, ?, 'HHT ward', ?, 85)", 8800300 + i, CUSTOMER, i, legacy[i - 1]);
        }
        // Both schedules count on day 2. The range A to B takes A1 and leaves out C1.
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (8800301, ?, 'A1'), (8800302, ?, 'C1')",
                CUSTOMER, CUSTOMER);
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (8800301, 8800301, 2), "
                + "(8800302, 8800302, 2)");
        // Legacy code 4711 is exported padded to 004711. The small towel has no legacy code.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, LEGACYPRODUCTCODE) values (8800301, 'TOWEL', '4711'), (8800302, 'TWL', null)");
        TestServer.update("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (8800301, 1, 'Towel'), (8800302, 1, 'Small towel')");
        // Each row holds the point id, department, point number and schedule (0 for none).
        long[][] points = { { 8800301, 8800301, 1, 8800301 }, { 8800302, 8800301, 2, 8800301 }, { 8800303, 8800302, 1, 8800302 }, { 8800304, 8800303, 1, 0 } };
        for (long[] p : points) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, ?, "
                    + "'Cupboard')", p[0], p[1], p[2]);
            // Only scheduled points get a schedule link.
            if (p[3] > 0) {
                TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)",
                        p[0], p[3], p[0]);
            }
            // the towel is counted at every point; the small towel (no numeric code) only at the first, with no count sequence
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) "
                    + "values (?, ?, 8800301, 1)", p[0], p[0]);
            // Norm stock 10 on day 2 is written as 0010 in the EasyMobiDik file.
            TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, 2, 10)", p[0], p[0]);
        }
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) "
                + "values (8800305, 8800301, 8800302, 0)");
    }

    @AfterClass
    public static void endSession() {
        // Puts dictionaryLoc back as it was, clearing it if it had no value.
        if (dictionaryLoc == null) {
            System.clearProperty("dictionaryLoc");
        } else {
            System.setProperty("dictionaryLoc", dictionaryLoc);
        }
        AppServer.endNestedSession();
    }

    private static List<String> lines(File file) throws Exception {
        // Fails with the path when the export did not write the file.
        assertTrue(file.getPath(), file.isFile());
        return Files.readAllLines(file.toPath());
    }

    /**
     * The job: the fixed info holds the customer (legacy number, padded to 6), the days, the
     * scheduled departments with a numeric code (padded to 3) with occupancy and the counted
     * products once per customer; the schedule file lists per day the departments counted by the
     * schedules in the code range, and the product file the products per department.
     */
    @Test
    public void fixedInfoAndScheduleAreExportedToTheHHT() throws Exception {
        mgr.exportFixedInfoToHHT(null, CUSTOMER);
        File exp = new File(folder, "EXP");
        // Legacy number 301 is padded to 6 digits.
        assertEquals("000301\tHHT customer", lines(new File(exp, "HRELHC.ODB")).get(0));
        List<String> days = lines(new File(exp, "HDAGHC.ODB"));
        for (int day = 1; day <= 7; day++) {
            String number = day + "\t";
            assertTrue(days.toString(), days.stream().anyMatch(line -> line.startsWith(number)));
        }
        // AB is not numeric and department 8800303 is on no schedule, so only 012 stands.
        assertEquals(List.of("000301\t012\tHHT ward\t085"), lines(new File(exp, "HAFDHC.ODB")));
        // The towel is counted at four points but stands once.
        assertEquals(List.of("000301\t004711\tTowel"), lines(new File(exp, "HARTHC.ODB")));

        mgr.exportStockCountScheduleToHHT(null, CUSTOMER, "A", "B");
        // the department counted on Tuesdays stands once, under a heading of day 2 (other tests' days add headings)
        List<String> perDay = lines(new File(exp, "OPNAMEAD.ODB"));
        assertEquals("000301", perDay.get(0));
        // The department stands only once.
        assertEquals(perDay.indexOf("012"), perDay.lastIndexOf("012"));
        assertEquals("D2", perDay.get(perDay.indexOf("012") - 1));
        assertTrue(perDay.toString(), perDay.containsAll(List.of("D1", "D3", "D4", "D5", "D6", "D7")));
        assertEquals(List.of("A012", "004711"), lines(new File(exp, "OPNAMEAA.ODB")));
    }

    /** Empty schedule codes leave the range open: the departments of every schedule are exported. */
    @Test
    public void emptyScheduleCodesExportEverySchedule() throws Exception {
        // Empty codes leave both ends of the range open.
        mgr.exportStockCountScheduleToHHT(null, CUSTOMER, "", "");
        assertTrue(lines(new File(new File(folder, "EXP"), "OPNAMEAD.ODB")).contains("012"));
    }

    /**
     * The EasyMobiDik count file of a Tuesday holds per counted point of the schedules in range a
     * header, a line per product with a numeric code with the norm stock of the day, and an end
     * line.
     */
    @Test
    public void countScheduleIsExportedToTheEasyMobiDik() throws Exception {
        File dir = new File(folder, "easy");
        ExportDeliveryNoteToCSVTest.plantSetting("EXPDIRSTOCKCOUNT", dir.getPath(), "S");
        // the export writes to the folder of the plant of the unit the user works in
        IStockCountingMgr mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        // 2031-01-07 is a Tuesday, day 2 of both schedules.
        mgr.exportStockCountScheduleToEasyMobiDik(null, CUSTOMER, "A", "B", ABSUtil.fromDateToLong(Date.valueOf("2031-01-07")));

        List<String> lines = lines(new File(dir, "import.dat"));
        // A1 has two points, each with a header, one towel line and an end line: 2 × 3 = 6. C1 is
        // out of range, and the small towel has no numeric code.
        assertEquals(6, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("A00003011012HHT ward        Cupboard LO:01"));
        // The last field is the norm stock 10, padded as 0010.
        assertEquals("1012000004711Towel                         0010", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith("E00003011012HHT ward        Cupboard LO:01"));
        assertTrue(lines.get(3), lines.get(3).startsWith("A00003011012HHT ward        Cupboard LO:02"));
    }
}
