/*
 * Runs the supplier model DAO's dynamic filter with SelectionCriteria built as the screens build
 * them. Each test inserts its own supplier and one model, filters on that supplier so no other
 * rows can match, adds one more condition and expects exactly that model back. The DAO bean is
 * fetched once, inside the nested session that endSession closes.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Supplier models looked up through the dynamic filter of the supplier model screens (ids 4557xxx).
 */
public class SupplierModelFilterTest {

    private static IPDSupplierModel pd;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        pd = Main.getBean(IPDSupplierModel.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void aSizeWithoutALaundryProductIsNotBound() throws Exception {
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4557001, 4557001, 'S4557001')");
        TestServer.update("insert into SUPPLIERMODEL (SUPPLIERMODEL_ID, SUPPLIER_ID, CODE, DESCRIPTION, DATEACTIVE, DATEINACTIVE) "
                + "values (4557011, 4557001, 'M4557011', 'model', DATE '2020-01-01', DATE '2099-12-31')");
        SelectionCriteria sc = new SelectionCriteria();
        // Rows 1 to 100 form the returned window, ample for the one expected model.
        sc.setBeginRow(1);
        sc.setEndRow(100);
        sc.addCondition("SUPPLIER", 1, Long.valueOf(4557001L), 9);
        // No laundry product is stored for size 4557021, yet the model must still come back, so
        // this condition may not restrict the query.
        sc.addCondition("LAUNDRYPRODUCTSIZE", 1, Long.valueOf(4557021L), 9);
        // The model's active span starts in the past and ends far later, so it passes the
        // only-active condition.
        sc.addCondition("onlyactive", 1, Boolean.TRUE, 9);
        ArrayList<SupplierModel> models = TestServer.inTransaction(() -> pd.dynamicGetCollection(sc));
        assertEquals(1, models.size());
        assertEquals(4557011L, models.get(0).getID());
    }

    @Test
    public void aFilterOnTheActiveDateNamesTheModelsColumn() throws Exception {
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4557002, 4557002, 'S4557002')");
        TestServer.update("insert into SUPPLIERMODEL (SUPPLIERMODEL_ID, SUPPLIER_ID, CODE, DESCRIPTION, DATEACTIVE, DATEINACTIVE) "
                + "values (4557012, 4557002, 'M4557012', 'model', DATE '2020-01-01', DATE '2099-12-31')");
        SelectionCriteria sc = new SelectionCriteria();
        sc.setBeginRow(1);
        sc.setEndRow(100);
        sc.addCondition("SUPPLIER", 1, Long.valueOf(4557002L), 9);
        // A date after the model's DATEACTIVE; the query must resolve the column and still return
        // the one model.
        sc.addCondition("DATEACTIVE", 5, java.sql.Date.valueOf("2021-01-01"), 9);
        ArrayList<SupplierModel> models = TestServer.inTransaction(() -> pd.dynamicGetCollection(sc));
        assertEquals(1, models.size());
        assertEquals(4557012L, models.get(0).getID());
    }
}
