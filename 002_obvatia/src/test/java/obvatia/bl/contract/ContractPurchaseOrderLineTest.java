/*
 * Tests the add, load, update and delete calls for a contract purchase order line, checking each
 * step by reading the row directly over JDBC. Setup inserts the customer and the product link the
 * line points to; purchase order 7800401 is used by id only. The test runs the steps in order on
 * one returned id, so each check depends on the call before it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 lines of a contract purchase order added, changed and deleted through the contract manager.
 * Ids 7800400...
 */
public class ContractPurchaseOrderLineTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Uses a separate connection from TestServer; try-with-resources closes the statement and
        // the connection.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7800402, 7800402, 'PO line customer')");
            st.executeUpdate("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (7800403, 7800403, 'POL-P')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Returns the columns in query order: order id, line number, customer, product link, quantity,
     * price and cancelled. It returns null when there is no row, which the delete check relies on.
     */
    private static Object[] line(long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement("select CONTRACTPURCHASEORDER_ID, "
                + "LINENUMBER, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, QUANTITY, PRICE, CANCELLED from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // getLong and getInt box to Long and Integer, which is why the assertions compare
                // them with long and int literals.
                return rs.next() ? new Object[] { rs.getLong(1), rs.getInt(2), rs.getLong(3), rs.getLong(4), rs.getInt(5), rs.getDouble(6), rs.getString(7) } : null;
            }
        }
    }

    @Test
    public void purchaseOrderLineIsAddedChangedAndDeleted() throws Exception {
        ContractPurchaseOrderLine line = new ContractPurchaseOrderLine();
        line.setContractPurchaseOrder(new ContractPurchaseOrder(7800401L));
        line.setLineNumber(1);
        line.setCustomer(new Customer(7800402L));
        line.setProduct(new Product(7800403L));
        line.setSizeDefinition(new SizeDefinition(1L));
        line.setQuantity(40);
        line.setPrice(12.5);
        // The returned id of the new row is used by every later step.
        long id = mgr.addContractPurchaseOrderLine(line);
        Object[] row = line(id);
        assertEquals(7800401L, row[0]);
        assertEquals(7800402L, row[2]);
        assertEquals(40, row[4]);
        // Cancelled was never set, and it is stored as 'N'.
        assertEquals("N", row[6]);

        // The getter's result is cast, so a wider type is returned.
        ContractPurchaseOrderLine loaded = (ContractPurchaseOrderLine) mgr.getContractPurchaseOrderLine(id);
        assertEquals(7800403L, loaded.getProduct().getID());
        assertEquals(7800402L, loaded.getCustomer().getID());
        loaded.setQuantity(55);
        loaded.setCancelled(true);
        mgr.updateContractPurchaseOrderLine(loaded);
        row = line(id);
        assertEquals(55, row[4]);
        // The price was not changed, so the update keeps 12.5.
        assertEquals(12.5, (Double) row[5], 0.0001);
        // setCancelled(true) is stored as 'Y'.
        assertEquals("Y", row[6]);

        mgr.deleteContractPurchaseOrderLine(id);
        // The helper returns null once the row is gone.
        assertNull(line(id));
    }
}
