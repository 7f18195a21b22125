/*
 * A closed batch with a closing date is inserted. The test then stores a new object with the same
 * id, marked closed and with RDNCREATED 2 but no closing date, through genericUpdate. It checks
 * that RDNCREATED changed while CLOSINGDATE kept its value.
 */
package obvatia.dal.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.pwb.PresortBatch;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Storing a closed part of a presort batch keeps the date it was closed. */
public class PresortBatchStoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void storingAClosedPartKeepsItsClosingDate() throws Exception {
        TestServer.update("insert into PRESORTBATCH (BATCH_ID, PRESORTNUMBER, CLOSED, RDNCREATED, CLOSINGDATE) values (96481, 1, 'Y', 0, TIMESTAMP '2026-01-05 10:00:00')");
        // This object is built, not loaded, so no closing date is set on it. Storing it must not
        // overwrite the stored date.
        PresortBatch pb = new PresortBatch(96481L);
        pb.setPresortNumber(1);
        pb.setClosed(true);
        pb.setRdnCreated(2);
        Main.getBean(IContractMgr.class).genericUpdate(pb);
        // Concatenating both columns lets one comparison check the new RDNCREATED and the
        // unchanged closing date together.
        assertEquals("2|2026-01-05 10:00:00", TestServer.query("select RDNCREATED || '|' || to_char(CLOSINGDATE, 'YYYY-MM-DD HH24:MI:SS') from PRESORTBATCH where BATCH_ID = 96481"));
    }
}
