/*
 * Seeds two plants whose CREDITCARDGATEWAY settings are 0 and 1, plus a log job on the gateway-0
 * plant, and rebuilds the server's settings list. checkCreditCardSettings is then called on
 * PlantProcess objects built by hand. A refused process returns false and its status becomes 3.
 * When a job is attached, a priority-3 line "Invalid credit card setting" is expected under that
 * job. A further test starts a scheduled run through TestServer.runOnce and reads the status
 * stored for it.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 scheduled credit-card processes refused when the plant's CREDITCARDGATEWAY does not fit them:
 * processes 98/99 need a gateway other than 1, process 145 one other than 0. A refused process gets
 * status 3 and an error line in its job log. Ids 9890010...
 */
public class CreditCardGatewaySettingCheckTest {

    private static final long GATEWAY0_PLANT = 9890010L;
    private static final long GATEWAY1_PLANT = 9890011L;
    private static final long JOB = 9890012L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        plant(GATEWAY0_PLANT, "PLTCC0", "0");
        plant(GATEWAY1_PLANT, "PLTCC1", "1");
        // The job belongs to the gateway-0 plant, so the refusal in the first test is logged under
        // it.
        TestServer.update("merge into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, STARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (ABSLOGPROCESSJOB_ID) values (?, ?, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)", JOB, GATEWAY0_PLANT);
        // Rebuilt after the setting rows are merged, so the check reads the seeded gateway values.
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    private static void plant(long id, String code, String gateway) throws Exception {
        TestServer.update("merge into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PLANT_ID) "
                + "values (?, ?, 'Credit card plant', 1, 'Y', 1, CURRENT_TIMESTAMP)", id, code);
        setting(id, "CREDITCARDGATEWAY", gateway);
        // Every plant also gets LOGDESTINATION "2" through the same helper.
        setting(id, "LOGDESTINATION", "2");
    }

    private static void setting(long plantID, String name, String value) throws Exception {
        // The merge is keyed on name and plant, so a repeated setup overwrites the value. Every
        // setting uses the General group, the integer type and a factory default of '0'.
        TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plantID, value);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The process starts in status 1, so a change to 3 shows a refusal and an unchanged 1 shows
     * the check passed.
     */
    private static PlantProcess process(long plantID, long processID, AbsLogProcessJob job) {
        Process process = new Process(processID);
        process.setLogFileName("PltCreditCardCheck");
        PlantProcess plantProcess = new PlantProcess();
        plantProcess.setPlant(new Plant(plantID));
        plantProcess.setProcess(process);
        plantProcess.setLastRun(new Timestamp(System.currentTimeMillis()));
        plantProcess.setStatus(1);
        plantProcess.setAbsLogProcessJob(job);
        return plantProcess;
    }

    @Test
    public void gatewayZeroRefusesProcess145AndLogsIt() throws Exception {
        PlantProcess refused = process(GATEWAY0_PLANT, 145, new AbsLogProcessJob(JOB));
        // Run in a transaction because this refusal writes a log line under the attached job.
        assertFalse(TestServer.inTransaction(() -> service.checkCreditCardSettings(refused)));
        assertEquals(3, refused.getStatus());
        // The line is joined to its part to reach the job id; priority 3 selects the error line.
        assertEquals("Invalid credit card setting", TestServer.query("select l.MESSAGE from ABSLOGPROCESSJOBLINE l, ABSLOGPROCESSJOBPART p "
                + "where l.ABSLOGPROCESSJOBPART_ID = p.ABSLOGPROCESSJOBPART_ID and p.ABSLOGPROCESSJOB_ID = ? and l.PRIORITY = 3", JOB));

        // Process 99 on gateway 0 passes; no job is attached, and the status stays 1.
        PlantProcess allowed = process(GATEWAY0_PLANT, 99, null);
        assertTrue(service.checkCreditCardSettings(allowed));
        assertEquals(1, allowed.getStatus());
    }

    @Test
    public void refusedScheduledRunIsStoredAsFailed() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The business unit reuses the gateway-1 plant's id and is tied to that plant.
            TestServer.update(con, "merge into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) key (BUSINESSUNIT_ID) "
                    + "values (?, 'BUCC1', 'Credit card unit', ?)", GATEWAY1_PLANT, GATEWAY1_PLANT);
            TestServer.process(con, 98, "Export card transactions to Orbital");
            // Runs process 98 once on the gateway-1 plant as PLANTPROCESS 9890020; the status is
            // then read straight from the table.
            TestServer.runOnce(con, 9890020L, GATEWAY1_PLANT, 98);
            // the run does not stay in progress (1): the refusal is stored
            assertEquals(3, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 9890020"));
        }
    }

    @Test
    public void gatewayOneRefusesProcess98ButNot145() throws Exception {
        // On gateway 1, process 98 is refused and process 145 passes.
        PlantProcess refused = process(GATEWAY1_PLANT, 98, null);
        assertFalse(service.checkCreditCardSettings(refused));
        assertEquals(3, refused.getStatus());

        assertTrue(service.checkCreditCardSettings(process(GATEWAY1_PLANT, 145, null)));
    }
}
