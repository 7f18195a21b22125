package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.folder;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.lines;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: purchase orders of a supplier with file layout 1 sent by file, as the client starts it
 * through GarmentService.sendPurchaseOrdersByFile, in the server session of business unit 1;
 * ids and codes 69600xx.
 */
public class ExportToRedKapVFastTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // Shares the server session and helpers of ExportPurchaseOrdersTest, so exec, run and
        // values work against that session.
        ExportPurchaseOrdersTest.startSession();
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    @Test
    public void vFastSupplierGetsOneFileOfFixedWidthLinesAndTheOrderIsSent() throws Exception {
        // supplier with file layout 1; line 1: 6 ordered, 1 cancelled, size of two parts; line 2:
        // size of one part, product code longer than 7; line 3 cancelled completely
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, FILELAYOUT) values (6960001, 696001, 'Fixed width supplier', 1)");
        // Takes the status id from STATUS (type PO, code 10) instead of a fixed id. If that status
        // is missing, the select inserts no header.
        exec("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, ORDERDATE, "
                + "SYSTEMUSER_ID, TIMESTAMP) select 6960001, 6960001, STATUS_ID, 1, 6960001, DATE '2026-04-01', 1, CURRENT_TIMESTAMP from STATUS "
                + "where STATUSTYPE = 'PO' and CODE = '10'");
        // The fields follow the line layout. Order 6960001 is written as 960001, and quantity 6 is
        // written as ordered, not reduced by the 1 cancelled. 'VF2LONGCODE' is cut to 'VF2LONG'.
        // '36/32' becomes '36 ' and '32 ', while 'XL' goes to the second part after three blanks.
        exec("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, QUANTITYORDERED, "
                + "QUANTITYCANCELLED) values (6960001, 6960001, 'VF1', '36/32', 6, 1), (6960002, 6960001, 'VF2LONGCODE', 'XL', 12, 0), "
                + "(6960003, 6960001, 'VF3', 'M', 2, 2)");
        // an order of a supplier without a file layout is not written, but sent all the same
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, FILELAYOUT) values (6960002, 696002, 'Paper supplier', 0)");
        exec("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, ORDERDATE, "
                + "SYSTEMUSER_ID, TIMESTAMP) select 6960002, 6960002, STATUS_ID, 1, 6960002, DATE '2026-04-01', 1, CURRENT_TIMESTAMP from STATUS "
                + "where STATUSTYPE = 'PO' and CODE = '10'");
        exec("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, QUANTITYORDERED, "
                + "QUANTITYCANCELLED) values (6960004, 6960002, 'PAPER', 'M', 3, 0)");
        File dir = folder("g17vfast");
        run(() -> {
            ArrayList<PurchaseOrderHeader> orders = new ArrayList<PurchaseOrderHeader>();
            for (long id : new long[] { 6960001L, 6960002L }) {
                PurchaseOrderHeader po = new PurchaseOrderHeader(id);
                Main.getBean(obvatia.dal.garment.IPDPurchaseOrderHeader.class).loadInfo(po);
                Main.getBean(obvatia.dal.product.IPDSupplier.class).loadInfo(po.getSupplier());
                Main.getBean(obvatia.dal.delivery.IPDStatus.class).loadInfo(po.getStatus());
                orders.add(po);
            }
            // Both orders go in one call, so the file is written only for the supplier with layout
            // 1.
            Main.getBean(GarmentService.class).sendPurchaseOrdersByFile(null, orders, false, dir.getPath());
            return null;
        });
        // the last 6 digits of the order number, the quantity (7, right-aligned), the supplier's
        // product code (7), the size in two parts of 3 (a size without '/' in the second); the
        // line cancelled completely is left out
        assertEquals("960001      6VF1    36 32 |960001     12VF2LONG   XL |", lines(new File(dir, "IMPORD.TXT"), ""));
        // The paper supplier's order adds no file.
        assertEquals(1, dir.listFiles().length);
        // Both orders, the unwritten one too, move to status code 20 and get today as export date.
        assertEquals("20 1|20 1|", values("select S.CODE, case when P.EXPORTDATE = CURRENT_DATE then 1 else 0 end from PURCHASEORDERHEADER P "
                + "join STATUS S on S.STATUS_ID = P.STATUS_ID where P.PURCHASEORDERHEADER_ID in (6960001, 6960002) order by P.PURCHASEORDERHEADER_ID"));
    }
}
