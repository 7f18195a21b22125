package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: a document number generation locks the sequence of its business unit; while it runs, another
 * thread sees the sequence locked and the business-unit screen may not make that sequence new (the
 * unit is not stored either). The generation itself does not see its own lock, and only it can
 * release it. Business units 9780001-9780002.
 */
public class BusinessUnitSequenceLockTest {

    private static final long BU = 9780001L;
    private static final long OTHER_BU = 9780002L;
    private static final String SEQ = "SEQ_WEIGHINGTICKET";

    private static IPlantMgr mgr;
    private static ExecutorService generation;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
        // A single thread runs every inGeneration call, so all of them act as the same lock
        // holder. The test thread is another holder.
        generation = Executors.newSingleThreadExecutor();
        for (long id : new long[] { BU, OTHER_BU }) {
            // The unit codes are AC13L0 and AC13L1, from the id minus BU.
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) "
                    + "select ?, ?, 'Acc13 lock unit', PLANT_ID, DIVISION_ID, REGION_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1", id, "AC13L" + (id - BU));
        }
    }

    @AfterClass
    public static void endSession() {
        generation.shutdownNow();
        AppServer.endNestedSession();
    }

    /** Runs the call in the thread of the generation. */
    private static <T> T inGeneration(Callable<T> call) throws Exception {
        // get() blocks until the call ends, so each step finishes before the test thread goes on.
        // A failure inside comes back as an ExecutionException.
        return generation.submit(call).get();
    }

    @Test
    public void sequenceLockedByAGenerationRefusesANewSequenceUntilTheGenerationReleasesIt() throws Exception {
        BusinessUnit bu = mgr.genericLoad(BU, BusinessUnit.class);
        BusinessUnit otherBU = new BusinessUnit(OTHER_BU);
        inGeneration(() -> {
            PlantService.lockBUSequence(bu, SEQ);
            // The lock is taken twice, so it must be released twice before it is free.
            PlantService.lockBUSequence(bu, SEQ); // taken again by the same generation
            return null;
        });
        // The holder's own thread does not see the lock, while other threads do.
        assertFalse(inGeneration(() -> PlantService.isBUSequenceLocked(bu, SEQ)));
        assertTrue(PlantService.isBUSequenceLocked(bu, SEQ));
        // The lock applies to one unit and one sequence name only.
        assertFalse(PlantService.isBUSequenceLocked(otherBU, SEQ));
        assertFalse(PlantService.isBUSequenceLocked(bu, "SEQ_DELIVERYNOTE"));

        bu.setDescription("Changed during generation");
        try {
            mgr.createSequenceAndUpdateBU(SEQ, 1L, 999L, bu);
            fail("a sequence in use by a generation may not be made new");
        } catch (ServerArchipelException expected) {
            // The refused request must not store the unit either, so the description keeps its
            // seeded value.
            assertEquals("Acc13 lock unit", TestServer.query("select DESCRIPTION from BUSINESSUNIT where BUSINESSUNIT_ID = ?", BU));
        }

        // only the generation releases its lock, once per lock taken
        PlantService.unlockBUSequence(bu, SEQ);
        assertTrue(PlantService.isBUSequenceLocked(bu, SEQ));
        inGeneration(() -> {
            PlantService.unlockBUSequence(bu, SEQ);
            return null;
        });
        // One release of the two takes still leaves the sequence locked.
        assertTrue(PlantService.isBUSequenceLocked(bu, SEQ));
        inGeneration(() -> {
            PlantService.unlockBUSequence(bu, SEQ);
            return null;
        });
        assertFalse(PlantService.isBUSequenceLocked(bu, SEQ));
    }
}
