/*
 * The test builds a plant, three reason codes, two plant settings and one customer down to a
 * single product-list line carrying three sample adjustments, then runs plant process 80 once
 * through the scheduler and checks the rows and the run's report. Only the adjustment that is due
 * and has the sample-period code moves to the billing code and loses its sample flag. A second
 * run, with the billing setting pointing at a sample-issue code, must end with status 3 and leave
 * a now-due adjustment untouched. Each settings change is followed by buildSystemSettingsList so
 * the run sees the new values.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.plant;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.runOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSFolders;

import org.junit.Test;

/**
 * D-80: the plant process "automatic billing" run by the scheduler moves the due sample-period
 * rental-quantity adjustments of the plant's customers to the automatic-billing reason code, and
 * stops when a reason code setting names a sample-issue code; ids 52008xx.
 */
public class InterfaceAutomaticBillingTest {

    /**
     * The plant id is also written as the customer's default business unit id, which is how the
     * customer is tied to this plant in the seeded data.
     */
    private static final long PLANT = 5200800;

    @Test
    public void dueSampleAdjustmentsAreBilled() throws Exception {
        // The port returned by start is passed to every runOnce call below.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "P5BA");
            // Reason code 5200801 is the sample-period code, 5200802 the billing code and 5200803
            // the sample-issue code; only the last has SAMPLEISSUE 'Y'.
            update(con, "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, SAMPLEISSUE) values (5200801, 'P5BSAMPLE', 'Y', 'N')");
            update(con, "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, SAMPLEISSUE) values (5200802, 'P5BBILL', 'Y', 'N')");
            update(con, "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, SAMPLEISSUE) values (5200803, 'P5BISSUE', 'Y', 'Y')");
            setting(con, "REASONCODESAMPLEPERIOD", "P5BSAMPLE");
            setting(con, "REASONCODEFORAUTOBILLING", "P5BBILL");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (5200800, 5200800, 'P5B billing customer', ?)", PLANT);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (5200800, 5200800, 1)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (5200800, 5200800, 1)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (5200800, 'P5BTOWEL')");
            // The customer, department, point and product of this line give the first four report
            // columns checked at the report check.
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID) values (5200800, 5200800, 5200800, 1, 1)");
            // due sample adjustment, a future one, and one with another reason code
            adjustment(con, 5200801, "CURRENT_DATE - 1", 5200801);
            // Ten days ahead, so not due in the first run; it is made due before the second run to
            // show that the stopped run bills nothing.
            adjustment(con, 5200802, "CURRENT_DATE + 10", 5200801);
            // Due, but with the sample-issue code instead of the sample-period code, so the first
            // run must leave it alone.
            adjustment(con, 5200803, "CURRENT_DATE - 1", 5200803);
            // The merge keyed on PROCESS_ID keeps this rerunnable; LOGFILENAME AutomaticBilling is
            // the prefix of the report files searched below.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (80, 'Automatic billing', 'AutomaticBilling', 'Y', 1, CURRENT_TIMESTAMP)");
            AppServer.getInstance().buildSystemSettingsList();

            // Stores plant process 5200880 for process 80 on the plant and runs it once.
            runOnce(con, 5200880, PLANT, 80, port);

            // Status 2 is what the completed run leaves here, against 3 for the stopped run at the
            // end.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5200880"));
            assertEquals(5200802, number(con, "select REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 5200801"));
            assertEquals(0, number(con, "select count(*) from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 5200801 and SAMPLEITEM = 'Y'"));
            assertEquals(5200801, number(con, "select REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 5200802"));
            assertEquals(5200803, number(con, "select REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 5200803"));
            // the billed adjustment is a line of the run's report: customer, department, point, product, size, quantity, billed
            String line = String.format("%-18s%-15s%-15s%-30s", "5200800", "1", "1", "P5BTOWEL");
            boolean reported = false;
            // All report files with the prefix in the processes log folder are scanned, so a match
            // in any of them counts.
            for (File f : new File(ABSFolders.getInstance().getLogFolder(), "processes").listFiles()) {
                if (f.getName().startsWith("AutomaticBilling_")) {
                    for (String l : Files.readAllLines(f.toPath())) {
                        // The or-assignment keeps the flag true once any line starts with the
                        // expected columns and, trimmed, ends in quantity 4 followed by the billed
                        // flag Y.
                        reported |= l.startsWith(line) && l.trim().endsWith("4         Y");
                    }
                }
            }
            assertTrue(reported);

            // a sample-issue code as the billing code stops the process before anything is billed
            setting(con, "REASONCODEFORAUTOBILLING", "P5BISSUE");
            // Makes the future adjustment due, so a run that did bill would move it to the billing
            // code.
            update(con, "update RENTALQTYADJUSTMENT set ADJUSTMENTDATE = CURRENT_DATE - 1 where RENTALQTYADJUSTMENT_ID = 5200802");
            AppServer.getInstance().buildSystemSettingsList();

            runOnce(con, 5200881, PLANT, 80, port);

            // Still the sample-period code, so nothing was billed before the stop.
            assertEquals(5200801, number(con, "select REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 5200802"));
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5200881"));
        }
    }

    /**
     * Merges on NAME and PLANT_ID, so the second call for the billing code overwrites the first
     * value rather than adding a row; every setting is stored as a string type of group Customer.
     */
    private static void setting(Connection con, String name, String value) throws Exception {
        update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'Customer', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value);
    }

    /**
     * The date is spliced into the statement as SQL text, so callers pass expressions such as
     * CURRENT_DATE - 1; quantity 4 and sample flag Y are fixed, and that 4 is the quantity the
     * report check expects.
     */
    private static void adjustment(Connection con, long id, String date, long reasonCode) throws Exception {
        update(con, "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, "
                + "SAMPLEITEM) values (?, 5200800, " + date + ", 4, ?, 'Y')", id, reasonCode);
    }
}
