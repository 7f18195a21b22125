/*
 * Seeds a customer with two departments, each holding one distribution point, wearer and
 * employment, plus three wearer inventory lines of one product. One test then runs
 * connectTemplateMethod three times: a connect over department range 10 to 10, a connect over 30
 * to 40 that must throw, and a disconnect over 10 to 20. The plpc and department helpers build the
 * arguments. The steps share database state, so the disconnect expectations follow from what the
 * connect left.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the emblem template of a customer's product line connected to and disconnected from the
 * wearer inventory lines of the wearers in a department range: connecting leaves lines with an
 * emblem of their own unless asked to overwrite, disconnecting clears the lines that have one, and
 * a range without lines is refused. Ids 9070000...
 */
public class ConnectEmblemTemplateTest {

    private static IContractMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit(); // the process log reads the plant's log destination
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070001, 9070001, 'Emblem customer')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9070002, 'CET-P')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9070003, 'CET-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9070004, 'CET-F')");
        // wearer 1 in department 10, wearer 2 in department 20
        for (int i = 0; i < 2; i++) {
            // Pass i = 0 gives department 9070010 with number 10, point 9070012, wearer 9070020
            // and employment 9070030. Pass i = 1 gives 9070011 with number 20, 9070013, 9070021
            // and 9070031.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, 9070001, ?, 'Dept')", 9070010 + i, 10 + 10 * i);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (?, ?)", 9070012 + i, 9070010 + i);
            TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (?, 9070001, ?, 'Wearer')", 9070020 + i, 1 + i);
            TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (?, ?, ?, 1)",
                    9070030 + i, 9070020 + i, 9070012 + i);
        }
        String line = "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, EMBLEMTEMPLATE_ID) "
                + "values (?, ?, 9070002, 9070003, 9070004, ?)";
        TestServer.update(line, 9070040, 9070030, null);
        TestServer.update(line, 9070041, 9070031, null);
        TestServer.update(line, 9070042, 9070030, 9070006); // has an emblem of its own
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears the business unit only when the setup was the one that set it.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void templateIsConnectedInTheDepartmentRangeAndDisconnected() throws Exception {
        mgr.connectTemplateMethod(new CallbackObject("G20-connect"), "CONNECTTEMPLATE", plpc(), null, false, false, false, department(10), department(10), true);
        assertEquals(9070005L, emblem(9070040));
        assertNull(TestServer.query("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 9070041"));
        assertEquals(9070006L, emblem(9070042));

        try {
            // No departments 30 or 40 were inserted, so the range has no lines and a
            // ServerArchipelException is expected; the empty catch accepts it.
            mgr.connectTemplateMethod(new CallbackObject("G20-connect"), "CONNECTTEMPLATE", plpc(), null, false, false, false, department(30), department(40), true);
            fail("a department range without wearer inventory lines must be refused");
        } catch (ServerArchipelException expected) {
        }

        mgr.connectTemplateMethod(new CallbackObject("G20-disconnect"), "CONNECTTEMPLATE", plpc(), null, false, false, false, department(10), department(20), false);
        assertNull(TestServer.query("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 9070040"));
        assertNull(TestServer.query("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 9070042"));
    }

    private static long emblem(long wearerInventoryID) throws Exception {
        // TestServer.number is used where an id is expected to be set; the null checks read the
        // column with query instead.
        return TestServer.number("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wearerInventoryID);
    }

    /** The customer's product line as the product-list screen hands it over, with its emblem template. */
    private static ProductListPerCustomer plpc() {
        // Sets the customer, product, size and finishing method with their codes, plus the
        // template 9070005 that a connect writes into the lines.
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        Customer customer = new Customer(9070001L, 9070001L);
        customer.setName("Emblem customer");
        plpc.setCustomer(customer);
        Product product = new Product(9070002L);
        product.setCode("CET-P");
        plpc.setProduct(product);
        SizeDefinition size = new SizeDefinition(9070003L);
        size.setCode("CET-M");
        plpc.setSizeDefinition(size);
        FinishingMethod fm = new FinishingMethod(9070004L);
        fm.setCode("CET-F");
        plpc.setFinishingMethod(fm);
        plpc.setEmblemTemplate(new EmblemTemplate(9070005L));
        return plpc;
    }

    private static Department department(long number) {
        // Carries no id, only a number and a description, so the range is given by department
        // numbers.
        Department department = new Department();
        department.setNumber(number);
        department.setDescription("Dept " + number);
        return department;
    }
}
