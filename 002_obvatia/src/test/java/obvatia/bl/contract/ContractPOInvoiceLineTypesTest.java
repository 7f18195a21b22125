/*
 * Checks how the contract manager loads and stores the invoice line types linked to a contract
 * purchase order. Setup writes one purchase order, three invoice line types and links for the
 * first two. The test reads the links, sends one unflagged type, one 'D' type and one 'I' type,
 * and reads the links again.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 invoice line types a contract purchase order covers: the client loads the linked types,
 * flags types to add ('I') and to remove ('D'), and stores them; unflagged types stay. Ids 9760401...
 */
public class ContractPOInvoiceLineTypesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, INVOICELINETYPESPERPO) "
                + "values (9760401, 9760400, 'PO-976', DATE '2026-01-01', DATE '2099-12-31', 'Y')");
        String[] names = { "Rent", "Wash", "Repair" };
        // Ids run 9760411, 9760412 and 9760413 for Rent, Wash and Repair, and each description is
        // prefixed "CPO ".
        for (int i = 0; i < names.length; i++) {
            TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 1, CURRENT_TIMESTAMP)",
                    9760411L + i, "CPO " + names[i]);
        }
        TestServer.update("insert into CONTRACTPOINVOICELINETYPE (CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (9760401, 9760411, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CONTRACTPOINVOICELINETYPE (CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (9760401, 9760412, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The linked types by id, with their loaded factory description. */
    @SuppressWarnings("unchecked")
    private static TreeMap<Long, String> linked() throws Exception {
        // A TreeMap keeps the ids in ascending order, so its keys can be compared with an ordered
        // list whatever order the manager returns.
        TreeMap<Long, String> types = new TreeMap<Long, String>();
        // Both the argument and the result are untyped lists: the purchase order id goes in as a
        // Long, and the result is cast to a list of InvoiceLineType, which is what the unchecked
        // suppression covers.
        for (InvoiceLineType type : (ArrayList<InvoiceLineType>) mgr.loadContractPOInvLineTypeCollection(new ArrayList<Object>(Arrays.asList(9760401L)))) {
            // Every loaded type comes back with a blank flag, so a load never hands out a pending
            // add or remove.
            assertEquals(' ', type.getDbFlag());
            types.put(type.getID(), type.getFactoryDescription());
        }
        return types;
    }

    @Test
    public void flaggedTypesAreAddedAndRemoved() throws Exception {
        TreeMap<Long, String> before = linked();
        assertEquals(Arrays.asList(9760411L, 9760412L), new ArrayList<Long>(before.keySet()));
        assertEquals("CPO Rent", before.get(9760411L));

        // The flags mean: ' ' leaves 9760411 linked, 'D' unlinks 9760412, and 'I' links 9760413,
        // which had no link.
        InvoiceLineType kept = new InvoiceLineType(9760411L);
        kept.setDbFlag(' ');
        InvoiceLineType removed = new InvoiceLineType(9760412L);
        removed.setDbFlag('D');
        InvoiceLineType added = new InvoiceLineType(9760413L);
        added.setDbFlag('I');
        mgr.updateContractPOInvLineTypeCollection(new ArrayList<Object>(Arrays.asList(9760401L)),
                new ArrayList<Object>(Arrays.asList(added, kept, removed)));

        TreeMap<Long, String> after = linked();
        assertEquals(Arrays.asList(9760411L, 9760413L), new ArrayList<Long>(after.keySet()));
        // The new link's description is read from the INVOICELINETYPE row, since the object sent
        // carried only an id and a flag.
        assertEquals("CPO Repair", after.get(9760413L));
    }
}
