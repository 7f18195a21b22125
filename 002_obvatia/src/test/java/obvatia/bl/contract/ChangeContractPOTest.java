/*
 * Seeds two invoice headers and three invoice lines on contract purchase orders, then calls
 * changeContractPO twice, each time with a one-entry map built by change. After each call it reads
 * every line's purchase order back over JDBC. The second call's expectations rest on the rows the
 * first call moved, so the two calls must stay in this order.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractPONumber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 invoiced lines moved from one contract purchase order to another through the contract
 * manager: only the lines of the invoice on the old purchase order move, the invoice being each
 * old purchase order's own (invoice -1) or the one given. Ids 7800800...
 */
public class ChangeContractPOTest {

    private static IContractMgr mgr;
    /**
     * True when the setup gave the server session a business unit; endSession clears the unit only
     * in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // Headers go in before the lines that refer to them, and each invoice number equals its
        // header id, which change relies on when it fills the invoice number.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) values (7800801, 7800801)");
            st.executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) values (7800802, 7800802)");
            // lines: 11 and 12 of invoice 1 on purchase orders 21 and 22, 13 of invoice 2 on 21
            st.executeUpdate("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT, CONTRACTPURCHASEORDER_ID) "
                    + "values (7800811, 7800801, 1, 'Rent', 100, 7800821)");
            st.executeUpdate("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT, CONTRACTPURCHASEORDER_ID) "
                    + "values (7800812, 7800801, 2, 'Wash', 40, 7800822)");
            st.executeUpdate("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT, CONTRACTPURCHASEORDER_ID) "
                    + "values (7800813, 7800802, 1, 'Rent', 90, 7800821)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Reads the stored purchase order id of one invoice line straight from the table, so the
     * assertions see what the manager wrote.
     */
    private static long purchaseOrder(long invoiceLineID) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select CONTRACTPURCHASEORDER_ID from INVOICELINE where INVOICELINE_ID = ?")) {
            ps.setLong(1, invoiceLineID);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Builds the argument changeContractPO takes: the old purchase order, carrying the invoice
     * header whose lines move, mapped to its replacement. The PO numbers come from the ids, e.g.
     * 7800821 gives PO7800821.
     */
    private static HashMap<DTOContractPONumber, DTOContractPONumber> change(long oldPO, long invoiceHeaderID, long newPO) {
        DTOContractPONumber old = new DTOContractPONumber(oldPO);
        old.setPoNumber("PO" + oldPO);
        old.setInvoiceHeaderID(invoiceHeaderID);
        old.setInvoiceNumber(String.valueOf(invoiceHeaderID));
        DTOContractPONumber replacement = new DTOContractPONumber(newPO);
        replacement.setPoNumber("PO" + newPO);
        HashMap<DTOContractPONumber, DTOContractPONumber> map = new HashMap<DTOContractPONumber, DTOContractPONumber>();
        map.put(old, replacement);
        return map;
    }

    @Test
    public void invoiceLinesMoveToTheNewPurchaseOrder() throws Exception {
        mgr.changeContractPO(change(7800821L, 7800801L, 7800823L), -1, null, "ChangeContractPOTest");
        assertEquals(7800823L, purchaseOrder(7800811L));
        assertEquals(7800822L, purchaseOrder(7800812L));
        assertEquals(7800821L, purchaseOrder(7800813L));

        // the invoice given in the call is used instead of the purchase order's own
        mgr.changeContractPO(change(7800821L, 7800801L, 7800824L), 7800802L, "7800802", "ChangeContractPOTest");
        assertEquals(7800824L, purchaseOrder(7800813L));
        assertEquals(7800823L, purchaseOrder(7800811L));
    }
}
