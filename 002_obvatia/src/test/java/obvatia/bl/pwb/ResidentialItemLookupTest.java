/*
 * Seeds one resident client with a room, a unique residential item tied to a product, size and
 * finishing method, and a ragged item. It then checks the lookup of a scanned ID code and the list
 * of a batch's missing items. On first use, lookup registers the nested InTransaction class as a
 * Spring bean and runs the PwbService call through it, so the class annotation applies to the
 * call. The missing-items test goes through TestServer.inTransaction instead. Shared rows are
 * inserted in startServer after the nested server session opens, and the missing-items test adds
 * its own.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.pwb.IPDUniqueResidentialItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G24: a scanned ID code is looked up as a residential item (PwbService.getUniqueResidentialItem,
 * in the server session and a transaction): a unique item comes with its product, size, finishing
 * method and client; a code only found among the ragged items gives the ragged item; an unknown
 * code gives nothing. The items of a batch's residents that were not scanned come with their ids.
 */
public class ResidentialItemLookupTest {

    /** Runs a service call in a transaction of its own, as a manager call runs. */
    @AbsTransactional
    public static class InTransaction {
        /**
         * Returns whatever the callable returns and passes its exceptions on; the transaction
         * comes from the class annotation when the call goes through the registered bean.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9351001, 9351001, 'PWB lookup home', 1, 9351001)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9351001, 9351001, 1, 'PWB ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9351001, 9351001, 1, 'PWB point', 'Y')");
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9351001, 9351001, 9351001, '7', 'Y')");
        // The client's active window runs from its start date far into the future, and the
        // resident row ties it to the room and marks it a laundry services participant.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351001, 9351001, 9351001, 'PWB Quinn', 'PWB Quinn', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351001, 'PWB Quinn', 9351001, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9351001, 'PWQSHIRT', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9351001, 'PWQ')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9351001, 'PWQF')");
        // PWQ9351001 is the code looked up; the product row below gives the item its product, size
        // and finishing method.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351001, 'PWQ9351001', 9351001, 1, 4, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (9351001, 9351001, 9351001, 9351001)");
        // A ragged item with a primary id of its own under the same client.
        TestServer.update("insert into RAGGEDRESIDENTIALITEM (RAGGEDRESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID) values (9351002, 'PWQ9351002', 9351001, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void idCodesAreFoundAmongUniqueAndRaggedItems() throws Exception {
        // The found object is put in the failure message, so a wrong type shows what came back.
        PersistentObject found = lookup("PWQ9351001");
        assertTrue(String.valueOf(found), found instanceof UniqueResidentialItemProduct);
        UniqueResidentialItemProduct item = (UniqueResidentialItemProduct) found;
        assertEquals(9351001L, item.getID());
        // All four ids are joined into one string, so a single assertion shows every mismatch at
        // once.
        assertEquals("9351001|9351001|9351001|9351001", item.getProduct().getID() + "|" + item.getSizeDefinition().getID() + "|"
                + item.getFinishingMethod().getID() + "|" + item.getClient().getID());

        found = lookup("PWQ9351002");
        assertTrue(String.valueOf(found), found instanceof RaggedResidentialItem);
        assertEquals(9351002L, found.getID());

        assertNull(lookup("PWQ-UNKNOWN"));
    }

    @Test
    public void missingItemsOfTheBatchCarryTheirIds() throws Exception {
        // A second unique item of the same client, never scanned.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351003, 'PWQ9351003', 9351001, 1, 1, CURRENT_TIMESTAMP)");
        // The scan row ties item 9351001 to batch 9351001, the batch queried below.
        TestServer.update("insert into CLIENTDELNOTELINESCAN (CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID, BATCHONPROCESS_ID) values (9351001, 9351001, 9351001)");
        ArrayList<Long> scanned = new ArrayList<Long>(Arrays.asList(9351001L));
        // The scanned list holds 9351001, so only 9351003 should remain missing.
        ArrayList<DTOURIMissingItem> missing = TestServer.inTransaction(() -> Main.getBean(IPDUniqueResidentialItem.class).getMissingItems(9351001L, scanned, 1L));
        assertEquals(1, missing.size());
        assertEquals(9351003L, missing.get(0).getUniqueResidentialItemID());
    }

    private static PersistentObject lookup(String code) throws Exception {
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // Registered only once per application context; later lookups find the bean already there.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        return ((InTransaction) context.getBean(InTransaction.class.getName())).run(() -> Main.getBean(PwbService.class).getUniqueResidentialItem(code));
    }
}
