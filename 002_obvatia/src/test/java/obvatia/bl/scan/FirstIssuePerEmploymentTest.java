package obvatia.bl.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue from unique stock to a wearer of a flat-rate customer: only the first issue of a wearer
 * employment stays to be charged (ScanProcesses.isFirstIssuePerEmployment, which looks for issue
 * history rows of the employment). Ids 98000xx.
 */
public class FirstIssuePerEmploymentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // employment 9800011 had a garment issued already, employment 9800012 had none
        TestServer.update("insert into ISSUEHISTORY (ISSUEHISTORY_ID, WEAREREMPLOYMENT_ID, CUSTOMER_LINK_ID, ASSIGNDATE, QUANTITY, ISSUESTATUS, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9800011, 9800011, 9800011, CURRENT_DATE, 1, 0, 1, CURRENT_TIMESTAMP)");
        // The dummy session for plant 1 with a business unit of plant 1 stays open for the class
        // and is ended after all tests.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyAnEmploymentWithoutIssuesHasItsFirstIssue() throws Exception {
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        // Each check runs in its own transaction.
        assertFalse(TestServer.inTransaction(() -> scanProcedures.isFirstIssuePerEmployment(9800011L)));
        assertTrue(TestServer.inTransaction(() -> scanProcedures.isFirstIssuePerEmployment(9800012L)));
    }
}
