/*
 * Copies the client product filter, the allowed product and finishing-method pairs, from resident
 * ID to resident ID + 1 through PwbService.copyProductsFMFromClient. Both residents belong to one
 * home. The source starts with three pairs and the target with one of them. After the copy, each
 * of the three pairs must appear exactly once for the target and the source must still have three.
 * A second copy must leave the target at three rows.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the products and finishing methods a resident may have (client product filter) copied
 * from one resident to another (PwbService.copyProductsFMFromClient): the combinations the
 * target lacks are added, the ones it has already are not doubled, the source keeps its own.
 * Ids 9980501...
 */
public class ClientProductFilterCopyTest {

    /**
     * The customer, both clients, the two products and the two finishing methods all take ids from
     * ID upward.
     */
    private static final long ID = 9980501;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // All inserts and copies run in this nested server session, which endSession closes.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?1, ?1, 'bil16 filter home', 1, ?1)", ID);
        for (long client = ID; client <= ID + 1; client++) {
            TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (?, ?, ?, 'bil16 resident', 'bil16 resident', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", client, ID, client);
        }
        // Products and finishing methods share ids ID and ID + 1, with codes B16F0 and B16F1.
        for (int i = 0; i < 2; i++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, ?, 'Y')", ID + i, "B16F" + i);
            TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, ?)", ID + i, "B16F" + i);
        }
        // the source may have product 0 folded and rolled and product 1 folded; the target has product 0 folded
        filter(ID, ID, ID);
        // Source pair (product ID, finishing method ID + 1).
        filter(ID, ID, ID + 1);
        // Source pair (product ID + 1, finishing method ID).
        filter(ID, ID + 1, ID);
        // The target already has pair (ID, ID). This is the pair that must not be doubled.
        filter(ID + 1, ID, ID);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void filter(long client, long product, long finishingMethod) throws Exception {
        // Writes one filter row for the given client, product and finishing method.
        TestServer.update("insert into CLIENTPRODFINISHINGMETHOD (CLIENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 1, CURRENT_TIMESTAMP)",
                client, product, finishingMethod);
    }

    private static int count(long client, long product, long finishingMethod) throws Exception {
        // Counts rows of one exact pair for one client. A result of 2 would reveal a doubled pair.
        return ((Number) TestServer.query("select count(*) from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
                client, product, finishingMethod)).intValue();
    }

    @Test
    public void missingCombinationsAreCopiedOnce() throws Exception {
        TestServer.inTransaction(() -> {
            // The first argument is the source and the second the target, as the asserts below
            // show.
            Main.getBean(PwbService.class).copyProductsFMFromClient(ID, ID + 1);
            return null;
        });
        // The pair the target already had still counts once after the copy.
        assertEquals(1, count(ID + 1, ID, ID));
        assertEquals(1, count(ID + 1, ID, ID + 1));
        assertEquals(1, count(ID + 1, ID + 1, ID));
        // The source still has its three rows after the copy.
        assertEquals(3, ((Number) TestServer.query("select count(*) from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?", ID)).intValue());

        // copied again: nothing left to add
        TestServer.inTransaction(() -> {
            // A second copy of the same source to the same target.
            Main.getBean(PwbService.class).copyProductsFMFromClient(ID, ID + 1);
            return null;
        });
        // The target keeps exactly three rows, one per source pair.
        assertEquals(3, ((Number) TestServer.query("select count(*) from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?", ID + 1)).intValue());
    }
}
