/*
 * Inserts two pack contents rows, 7753001 with item 7753011 and 7753002 with item 7753012. It
 * expects loadAll(7753001) to return only the first, carrying its unique item. A nested server
 * session wraps the test and is ended afterwards.
 */
package obvatia.dal.ors;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unique items packed in the contents of a unique OR pack (ids 7753xxx).
 */
public class PDUniqueORPackUniqueContentsTest {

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
    public void loadAllReadsTheItemOfThePackContents() throws Exception {
        // The second row exists so that a load ignoring the contents id would return two items and
        // fail.
        TestServer.update("insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID) values (7753001, 7753011), (7753002, 7753012)");
        ArrayList<UniqueORPackUniqueContents> list = TestServer.inTransaction(() -> Main.getBean(IPDUniqueORPackUniqueContents.class).loadAll(7753001L));
        assertEquals(1, list.size());
        assertEquals(7753011L, list.get(0).getUniqueItem().getID());
    }
}
