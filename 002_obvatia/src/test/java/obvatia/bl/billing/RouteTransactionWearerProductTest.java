/*
 * Checks getProductSizePerWearer of RouteOrderTransactionProcessing against four inventory lines
 * of one product. Two are lines of the employment in size SIZE with different finishing methods,
 * one is in another size and one belongs to another employment. Each search runs inside a
 * transaction, and ids turns the result into a comma list, so a single string assert covers both
 * the lines found and their order.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Route assistant transactions of a wearer (processCreateWearerInvTrans): the inventory lines of
 * the wearer employment with the product and size of the transaction (and its finishing method
 * when given) are searched by criteria. Ids 9910101...
 */
public class RouteTransactionWearerProductTest {

    /**
     * Employment, product, size and finishing method share one id in different tables; the second
     * size and method are that id plus one.
     */
    private static final long EMPLOYMENT = 9910101;
    private static final long PRODUCT = 9910101;
    private static final long SIZE = 9910101;
    private static final long FM = 9910101;

    private static RouteOrderTransactionProcessing processing;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        processing = Main.getBean(RouteOrderTransactionProcessing.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'M5-SHIRT')", PRODUCT);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'M5-L')", SIZE);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'M5-XL')", SIZE + 1);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'M5-FM')", FM);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'M5-FM2')", FM + 1);
        // Matches employment and size, with finishing method FM.
        inventory(9910101, EMPLOYMENT, SIZE, FM);
        // Same employment and size, other finishing method: found only when no method is asked
        // for.
        inventory(9910102, EMPLOYMENT, SIZE, FM + 1);
        // Other size: never found by a search for SIZE.
        inventory(9910103, EMPLOYMENT, SIZE + 1, FM);
        // Other employment: never found.
        inventory(9910104, EMPLOYMENT + 1, SIZE, FM);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void inventory(long id, long employment, long size, long fm) throws Exception {
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
                + " values (?, ?, ?, ?, ?)", id, employment, PRODUCT, size, fm);
    }

    /**
     * Joins the ids in list order with commas; an empty list gives an empty string.
     */
    private static String ids(ArrayList found) {
        StringBuilder sb = new StringBuilder();
        for (Object o : found) {
            sb.append(sb.length() == 0 ? "" : ",").append(((WearerInventory) o).getID());
        }
        return sb.toString();
    }

    /** Product and size of the employment; with a finishing method only the line of that method. */
    @Test
    public void linesOfTheEmploymentWithProductAndSize() throws Exception {
        WearerEmployment we = new WearerEmployment(EMPLOYMENT);
        Customer cust = new Customer(1);
        // A finishing method of 0 does not filter, so both lines in size SIZE are found, in this
        // order.
        assertEquals("9910101,9910102", search(SIZE, 0, we, cust));
        assertEquals("9910101", search(SIZE, FM, we, cust));
        // The only line in SIZE + 1 has method FM, so nothing matches.
        assertEquals("", search(SIZE + 1, FM + 1, we, cust));
    }

    /** The search of the import, in the transaction of the import process. */
    private static String search(long size, long fm, WearerEmployment we, Customer cust) throws Exception {
        return TestServer.inTransaction(() -> ids(processing.getProductSizePerWearer(PRODUCT, size, fm, 0, we, cust)));
    }
}
