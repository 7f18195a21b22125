/*
 * Checks that running process 135 once for a dedicated plant completes only today's in-progress
 * remit batches of payment type 8. The class setup starts the test server and registers the
 * process and the plant once. The test then inserts three batches, each differing in one respect
 * from the one meant to close, runs the process through TestServer.runOnce and reads each batch's
 * status back.
 */
package obvatia.dal.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-135: the plant process that closes the portal remit batches (PDRemitBatch.closeAllRemitBatchPortal),
 * run by the scheduler, completes the web-payment batches (payment type 8) still in progress of today,
 * and leaves the batches of other days and other payment types as they are.
 */
public class CloseRemitBatchPortalTest {

    /**
     * Milliseconds in one day; subtracted from now to date a batch yesterday.
     */
    static final long DAY = 24L * 3600 * 1000;
    static final long PLANT = 5300000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Process 135 and plant PLANT are registered here so that the test's runOnce can bind
            // plant process 5300010 to both.
            process(con, 135, "Close portal remit batches");
            plant(con, PLANT, "P5C");
        }
    }

    @Test
    public void closesTodaysWebPaymentBatchesOnly() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Status ids are looked up by type 'RB' and code instead of being written in, so the
            // assertions compare against whatever ids the database holds.
            long inProgress = number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '1'");
            long completed = number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '2'");
            Date today = new Date(System.currentTimeMillis());
            Date yesterday = new Date(System.currentTimeMillis() - DAY);
            // 5300001 is the only batch that is both dated today and of payment type 8; 5300002
            // differs only in date and 5300003 only in payment type, so each kept status isolates
            // one condition.
            batch(con, 5300001, today, 8, inProgress);
            batch(con, 5300002, yesterday, 8, inProgress);
            batch(con, 5300003, today, 1, inProgress);
            runOnce(con, 5300010, PLANT, 135);
            // A plant process status of 2 is what the test takes as a finished run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300010"));
            assertEquals(completed, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300001"));
            assertEquals(inProgress, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300002"));
            assertEquals(inProgress, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300003"));
        }
    }

    /**
     * Inserts a batch whose batch number equals its id, with business unit 1, user 1 and total 0;
     * only the date, payment type and status vary between calls.
     */
    private static void batch(Connection con, long id, Date date, int paymentType, long status) throws Exception {
        update(con, "insert into REMITBATCH (REMITBATCH_ID, BATCHNUMBER, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT, PAYMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, ?, 0, ?, 1, CURRENT_TIMESTAMP)", id, id, date, status, paymentType);
    }
}
