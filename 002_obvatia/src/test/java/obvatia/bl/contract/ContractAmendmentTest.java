/*
 * Checks that a contract amendment can be stored only over the version the client loaded. An
 * amendment is added and loaded, and its loaded timestamp is kept. It is then changed and stored,
 * and each stored column is read straight from CONTRACTAMENDMENT. A second store, carrying a
 * timestamp older than the stored version, is expected to throw and leave the row unchanged. The
 * amendment is then deleted by the id that addContractAmendment returned.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract amendments changed and deleted through the contract manager: a change is stored
 * only over the version the client loaded. Ids 7800300...
 */
public class ContractAmendmentTest {

    /**
     * Shared by the class and set once in startServer, before any test runs.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The test server must be running before its server session is nested and the manager bean
        // is fetched. endSession ends that nested session after all tests.
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void amendmentIsChangedOverItsLoadedVersionAndDeleted() throws Exception {
        ContractAmendment amendment = new ContractAmendment();
        amendment.setContract(new Contract(7800301L));
        amendment.setDescription("Extra pick-up");
        amendment.setDateActive(Date.valueOf("2026-02-01"));
        amendment.setDateInactive(Date.valueOf("2026-12-31"));
        // The returned id is the key for every later load, store, query and delete in this test.
        long id = mgr.addContractAmendment(amendment);

        ContractAmendment loaded = (ContractAmendment) mgr.getContractAmendment(id);
        // The timestamp of the loaded version is kept so that a stale version can be built from it
        // later.
        Timestamp first = loaded.getTimestamp();
        loaded.setDescription("Two extra pick-ups");
        loaded.setDateInactive(Date.valueOf("2027-06-30"));
        // This store succeeds because loaded still carries the timestamp read back from the
        // database.
        mgr.updateContractAmendment(loaded);
        assertEquals("Two extra pick-ups", TestServer.query("select DESCRIPTION from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?", id));
        assertEquals(Date.valueOf("2027-06-30"), TestServer.query("select DATEINACTIVE from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?", id));

        // a client still holding the first version cannot overwrite the change
        loaded.setTimestamp(new Timestamp(first.getTime() - 60000));
        // The timestamp was moved back 60000 ms, one minute before the first loaded version, so it
        // cannot match the version stored by the update just made. This description is the one
        // that must not reach the row.
        loaded.setDescription("Stale change");
        try {
            mgr.updateContractAmendment(loaded);
            // Reached only if the store returned normally instead of refusing the older version.
            fail("a change over an older version must be refused");
        } catch (ServerArchipelException expected) {
            // The refused store left the row with the description from the successful update.
            assertEquals("Two extra pick-ups", TestServer.query("select DESCRIPTION from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?", id));
        }

        mgr.deleteContractAmendment(id);
        // Once the row is gone, the query is expected to yield null.
        assertNull(TestServer.query("select DESCRIPTION from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?", id));
    }
}
