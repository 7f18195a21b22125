package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: a container added through the delivery manager (remote bridge, logged-in session) gets an
 * add scan (550); changing its primary ID code stores the new code and leaves a scan of the old code
 * (590) followed by one of the new code (591), so the container is found by the new code only.
 */
public class ContainerIDCodeTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Login through the remote bridge, so the scans are written in a logged-in session.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }


    /** The job: add, then change the primary code; the scans come in order of their time stamps. */
    @Test
    public void changedCodeIsScannedOldThenNew() throws Exception {
        Container container = new Container();
        container.setPrimaryID("8000501A");
        container.setBusinessUnit(new BusinessUnit(ExportDeliveryNoteToCSVTest.BU));
        container.setDateActive(Date.valueOf("2026-01-01"));
        long id = mgr.addContainer(container);
        // The new container must have exactly one scan, of type 550.
        assertEquals(550, number("select TRANSACTIONTYPE_ID from CONTAINERSCAN where CONTAINER_ID = ?", id));

        // Read back by its code so the change starts from the stored container.
        Container read = (Container) mgr.getContainer("8000501A");
        assertEquals(id, read.getID());
        mgr.changeContainerIDCode(read, "8000501B", true);

        assertEquals("8000501B", ((Container) mgr.getContainer("8000501B")).getPrimaryID());
        // The old code no longer finds any container.
        PersistentObject old = mgr.getContainer("8000501A");
        assertEquals(null, old);
        assertEquals(1, number("select count(*) from CONTAINERSCAN where CONTAINER_ID = ? and TRANSACTIONTYPE_ID = 590 and PRIMARYID = '8000501A'", id));
        // The 591 scan must be strictly later than the 590 scan. Equal scan timestamps fail this
        // check.
        assertEquals(1, number("select count(*) from CONTAINERSCAN where CONTAINER_ID = ? and TRANSACTIONTYPE_ID = 591 and PRIMARYID = '8000501B'"
                + " and SCANTIMESTAMP > (select SCANTIMESTAMP from CONTAINERSCAN where CONTAINER_ID = ? and TRANSACTIONTYPE_ID = 590)", id, id));
    }
}
