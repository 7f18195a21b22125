package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 change of the finishing method of a customer's product line through the contract manager,
 * as the product list dialog runs it: a new product line (mode 0) for the whole customer (no
 * department, distribution point or function limit). Ids 4900000..., codes F4*.
 */
public class ChangeFinishingMethodTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The session is put in a business unit before the data goes in, using ContractBrandTest's
        // helpers.
        ContractBrandTest.inBusinessUnit();
        ContractBrandTest.sql(
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (4900001, 4900001, 'F4 customer', 1, 4900001)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (4900001, 4900001, 1, 'F4 ward', 'Y')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (4900001, 4900001, 1, 'F4 point', 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (4900001, 'F4SHEET', 1)",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4900001, 'F4L')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4900001, 'F4OLD')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4900002, 'F4NEW')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                        + "values (4900001, 4900001, 4900001, 4900001, 4900001, DATE '2020-01-01', DATE '2999-12-31')",
                "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID) values (4900001, 4900001, 4900001, 4900001, 4900001, 4900001)",
                // one open note and one invoiced note of the point, each with a line of the old finishing method
                "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, INVOICESTATUS) values (4900001, 4900001, 4900001, 0)",
                "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, INVOICESTATUS) values (4900002, 4900002, 4900001, 1)",
                "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
                        + "values (4900001, 4900001, 4900001, 4900001, 4900001, 5)",
                "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
                        + "values (4900002, 4900002, 4900001, 4900001, 4900001, 5)",
                // a conversion of the product into another one, from the old finishing method
                "insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, STARTDATE) "
                        + "values (4900001, 4900001, 4900001, 4900002, DATE '2020-01-01')",
                "insert into PRODUCTCONVERSIONFM (PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, DESTINATIONFINISHINGMETHOD_ID) "
                        + "values (4900001, 4900001, 4900001, 4900001)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void newProductLineTakesOverTheOpenNotesAndConversions() throws Exception {
        // the dialog shows the old line with the customer, product, size and finishing method on screen
        ProductListPerCustomer plpcOld = mgr.genericLoad(4900001L, ProductListPerCustomer.class);
        Customer customer = new Customer(4900001L);
        customer.setNumber(4900001L);
        customer.setName("F4 customer");
        plpcOld.setCustomer(customer);
        Product product = new Product(4900001L);
        product.setCode("F4SHEET");
        product.setTypeOfMerchandise(1);
        plpcOld.setProduct(product);
        SizeDefinition size = new SizeDefinition(4900001L);
        size.setCode("F4L");
        plpcOld.setSizeDefinition(size);
        FinishingMethod oldFM = new FinishingMethod(4900001L);
        oldFM.setCode("F4OLD");
        plpcOld.setFinishingMethod(oldFM);
        // the new finishing method is picked by id only
        ProductListPerCustomer plpcNew = new ProductListPerCustomer();
        plpcNew.setFinishingMethod(new FinishingMethod(4900002L));

        // Mode 0 creates a new product line. The -1 values and nulls mean no department,
        // distribution point or function limit, so the change applies to the whole customer.
        mgr.changeFinishingMethod(new CallbackObject("F4-changeFM"), "F4CFM", plpcOld, plpcNew, 0,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, null, null, -1, null);

        // The new line is found by customer and new finishing method; no other line of this
        // customer uses 4900002.
        long newID = ((Number) ContractBrandTest.value("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = 4900001 and FINISHINGMETHOD_ID = 4900002")).longValue();
        assertTrue(newID != 4900001L);
        // count reads the single value the query returns.
        assertEquals(4900001L, ContractBrandTest.count("select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + newID));
        // The new line starts and the old one ends on the day the test runs.
        assertEquals(Date.valueOf(LocalDate.now()), ContractBrandTest.value("select DATEACTIVE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + newID));
        // the old line is closed today
        assertEquals(Date.valueOf(LocalDate.now()), ContractBrandTest.value("select DATEINACTIVE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 4900001"));
        // the point's product line goes to the new finishing method and line
        assertEquals(4900002L, ContractBrandTest.count("select FINISHINGMETHOD_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 4900001"));
        assertEquals(newID, ContractBrandTest.count("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 4900001"));
        // the open note's line changes, the invoiced note's line keeps the old finishing method
        assertEquals(4900002L, ContractBrandTest.count("select FINISHINGMETHOD_ID from PACKINGNOTELINE where PACKINGNOTELINE_ID = 4900001"));
        // Note 4900002 has invoice status 1, so its line keeps the old finishing method.
        assertEquals(4900001L, ContractBrandTest.count("select FINISHINGMETHOD_ID from PACKINGNOTELINE where PACKINGNOTELINE_ID = 4900002"));
        // the conversion now starts from the new finishing method; its destination side is another product's
        assertEquals(4900002L, ContractBrandTest.count("select SOURCEFINISHINGMETHOD_ID from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = 4900001"));
        // The destination side still names finishing method 4900001.
        assertEquals(4900001L, ContractBrandTest.count("select DESTINATIONFINISHINGMETHOD_ID from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = 4900001"));
    }
}
