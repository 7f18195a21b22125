/*
 * Checks that a scheduler run of process 48 for plant process 99541 clears the soil count method
 * (2 → 0) of customer product lines whose product is linked to that plant process. A line of an
 * unlinked product keeps 2, and so does a line of the same product for a customer of another
 * plant. The server start and the run both go through the CleanUpScansTest helpers. runOnce merges
 * the PROCESS and PLANTPROCESS rows, so the two tests can run the same plant process in either
 * order.
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.scan.CleanUpScansTest.runOnce;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-48: disabling the soil count per product (PDProductListPerCustomer.disableSoilCountPerProduct
 * through the scheduler): the customers' product lines of the products linked to the plant process
 * lose their soil count method; lines of other products and the lines of customers of another plant
 * keep theirs. Ids 9954x.
 */
public class DisableSoilCountPerProductTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server through the shared helper so that it also records the application
        // server id, which runOnce puts on the plant process.
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            // Second plant 99540. Customer 99543, through business unit 99540, belongs to it and
            // not to plant 1, on which runOnce schedules the process.
            TestServer.plant(con, 99540, "DSC2");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (99540, 'DSC2', 'Second plant unit', 99540)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (99541, 99541, 'DSC plant 1', 1)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (99543, 99543, 'DSC plant 2', 99540)");
            // All three lines start with method 2. 99541 has the linked product, 99542 an unlinked
            // product, and 99543 the linked product for the other plant's customer.
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SOILCOUNTMETHOD) values (99541, 99541, 99541, 2)");
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SOILCOUNTMETHOD) values (99542, 99541, 99542, 2)");
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SOILCOUNTMETHOD) values (99543, 99543, 99541, 2)");
            // Links product 99541 to plant process 99541, the id that runOnce gives the plant
            // process in both tests.
            update(con, "insert into PRODUCTPLANTPROCESS (PRODUCTPLANTPROCESS_ID, PLANTPROCESS_ID, PRODUCT_ID) values (99541, 99541, 99541)");
        }
    }

    @Test
    public void soilCountIsSwitchedOffForTheProductsOfTheProcess() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Status 2 is also what CleanUpScansTest expects from a run that succeeds.
            assertEquals(2, runOnce(con, 99541, 48, "Disable soil count per product"));
            assertEquals(0, number(con, "select SOILCOUNTMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 99541"));
            assertEquals(2, number(con, "select SOILCOUNTMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 99542"));
        }
    }

    @Test
    public void theRunOfAPlantLeavesTheCustomersOfAnotherPlant() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Runs the process again, so the result holds whether or not the other test has
            // already run.
            assertEquals(2, runOnce(con, 99541, 48, "Disable soil count per product"));
            assertEquals(2, number(con, "select SOILCOUNTMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 99543"));
        }
    }
}
