/*
 * Checks the finishing methods a contract offers for a product, called through a contract manager
 * that a login helper from another test class supplies. The test seeds one product linked to four
 * finishing methods, plus four contract lines that differ in contract, released flag and date
 * range. It then asks the manager and expects only the method of the released, current line on the
 * first contract.
 */
package obvatia.bl.product;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;

import org.junit.Test;

/**
 * The finishing methods a contract offers for a product (contract manager through the remote bridge): those of the
 * product's released lines of that contract that hold today; ids 95470xx.
 */
public class ContractProductFinishingMethodsTest {

    @Test
    public void finishingMethodsOfTheProductsReleasedLinesOfTheContract() throws Exception {
        IContractMgr mgr = ExportDeliveryNoteToCSVTest.login(IContractMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (9547001, 'CPFMP')");
            // fm - 9547000 numbers the codes, so 9547001 gives CPF1 and 9547004 gives CPF4.
            for (long fm = 9547001; fm <= 9547004; fm++) {
                update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (?, ?, 'Y')", fm, "CPF" + (fm - 9547000));
                update(con, "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (9547001, ?)", fm);
            }
            // contract 9547001: CPF1 released and current, CPF2 not released, CPF3 ended; CPF4 only on another contract
            line(con, 9547001, 9547001, 9547001, "Y", "DATE '2026-01-01'", "DATE '2099-12-31'");
            line(con, 9547002, 9547001, 9547002, "N", "DATE '2026-01-01'", "DATE '2099-12-31'");
            // Released, but its end date has passed, so it must not be offered.
            line(con, 9547003, 9547001, 9547003, "Y", "DATE '2020-01-01'", "DATE '2021-12-31'");
            // Released and current, but on contract 9547002, so CPF4 must stay out.
            line(con, 9547004, 9547002, 9547004, "Y", "DATE '2026-01-01'", "DATE '2099-12-31'");
        }
        List<String> codes = new ArrayList<String>();
        for (FinishingMethod fm : mgr.getAvailableFinishingMethodsForContractProduct(9547001L, 9547001L)) {
            codes.add(fm.getCode());
        }
        assertEquals("[CPF1]", codes.toString());
    }

    /**
     * The start and end values are SQL date literals spliced into the statement text, while the
     * other values go in as bind parameters; the product is always 9547001.
     */
    private static void line(Connection con, long id, long contract, long fm, String released, String start, String end) throws Exception {
        update(con, "insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, RELEASED, STARTDATE, ENDDATE) "
                + "values (?, ?, 9547001, ?, ?, " + start + ", " + end + ")", id, contract, fm, released);
    }
}
