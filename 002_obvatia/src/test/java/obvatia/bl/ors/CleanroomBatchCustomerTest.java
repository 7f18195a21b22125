package obvatia.bl.ors;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G25: an OR pool item scanned out into a cleanroom batch goes to the customer line of the batch
 * for its distribution point that already holds its product (finishing method, size, container);
 * without one, to the line of that point with the closest delivery date.
 */
public class CleanroomBatchCustomerTest {

    /** Runs a call in a transaction of its own, as the outscan does. */
    @AbsTransactional
    public static class InTransaction {
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    private static InTransaction inTransaction;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // The context lives on across test classes; registering only when absent keeps a rerun
        // from adding the same bean name twice.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        inTransaction = (InTransaction) context.getBean(InTransaction.class.getName());
        try (Connection con = TestServer.connection()) {
            // batch 97601 for distribution point 97601: line 97601 delivered on the 20th holds
            // product 97601 (finishing method 97601, size 97601) in container OR1, line 97602 is
            // delivered on the 15th; line 97603 is of another point
            con.createStatement().executeUpdate("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, "
                    + "DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE) values (97601, 97601, 97601, DATE '2026-12-20'), (97602, 97601, 97601, DATE '2026-12-15'), "
                    + "(97603, 97601, 97602, DATE '2026-12-10')");
            con.createStatement().executeUpdate("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, "
                    + "PRODUCT_LINK_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_LINK_ID, QUANTITY, CUSTOMERCONTAINER) values (97601, 97601, 97601, 97601, 97601, 2, 'OR1')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only product and container vary; finishing method and size always match the content row.
     */
    private static long lineFor(long product, String container) throws Exception {
        UniqueItemPool item = new UniqueItemPool(97601L);
        item.setProduct(new Product(product));
        item.setFinishingMethod(new FinishingMethod(97601L));
        item.setSizeDefinition(new SizeDefinition(97601L));
        return inTransaction.run(() -> Main.getBean(ScanProcedures.class)
                .getCleanroombatchCustomerForProcessPoolOutscan(97601L, item, 97601L, container, -1L, -1L).getID());
    }

    @Test
    public void itemGoesToTheLineWithItsProductElseToTheClosestDelivery() throws Exception {
        assertEquals("the line that holds the product in the container", 97601L, lineFor(97601L, "OR1"));
        assertEquals("another container: the closest delivery of the point", 97602L, lineFor(97601L, "OR2"));
        assertEquals("another product: the closest delivery of the point", 97602L, lineFor(97699L, "OR1"));
    }
}
