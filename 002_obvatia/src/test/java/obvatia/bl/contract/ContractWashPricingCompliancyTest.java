/*
 * Builds contract 9960601 with two products, 9960602 and 9960603. Each gets a contract product (id
 * product + 29, so 9960631 and 9960632) and a 1.20 wash price in the contract's wash list 9960641.
 * Three customers each get a product line per contract product. The compliancy groups hold a wash
 * price attribute and a billing method attribute. OWN_PRICES has the list attached and a wash
 * price of its own for the second product. NOT_ATTACHED lacks the list and bills its
 * second-product line by method 2. COMPLIANT has the list and nothing of its own. The fixture is
 * built once and read by all four tests, none of which writes.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 pricing compliancy of a contract whose pricing group holds the wash price, through the
 * contract manager: a customer complies when it has the contract's wash price list attached and
 * no wash prices of its own on the contract products; the billing compliancy of a contract product
 * carries each customer's pricing compliancy, and a product line billed otherwise than the contract
 * product does not comply. Contract 9960601, ids 99606xx.
 */
public class ContractWashPricingCompliancyTest {

    private static final long CONTRACT = 9960601L;
    /**
     * Customer ids; contract customer ids are these plus 10 and their attached price list rows
     * these plus 50.
     */
    private static final long OWN_PRICES = 9960611L, NOT_ATTACHED = 9960612L, COMPLIANT = 9960613L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (?, 'PC-1', 'Pricing compliancy')", CONTRACT);
        // Its factory name 'Wash price' is the text that the non-compliant attributes show for
        // this attribute.
        TestServer.update("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                + "values (9960681, 11, 1, 'Wash price', 'WashPrice', 0)");
        // Puts the attribute into the contract's compliancy groups; the billing method attribute
        // is added the same way further down.
        TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (?, 9960681)", CONTRACT);
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9960641, 1, 'PC-WASH', 'Contract wash', 'Y')");
        TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE) values (9960642, ?, 9960641, 1)", CONTRACT);
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9960690, 'PC-PG')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9960691, 'PC-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9960692, 'PC-FM')");
        // Two iterations: products 9960602 and 9960603, contract products 9960631 and 9960632,
        // wash prices 9960643 and 9960644.
        for (long product = 9960602L; product <= 9960603L; product++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (?, ?, 9960690)", product, "PC-P" + product);
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, 9960691, 9960692)",
                    product + 29, CONTRACT, product);
            // Each contract product also gets an empty miscellaneous row.
            TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID) values (?)", product + 29);
            TestServer.update("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE) "
                    + "values (?, 9960641, ?, 9960691, 9960692, 1.20, DATE '2026-01-01')", product + 41, product);
        }
        // The second argument only numbers the customer names.
        customer(OWN_PRICES, 1, true);
        customer(NOT_ATTACHED, 2, false);
        customer(COMPLIANT, 3, true);
        // the first customer has its own wash price list with a price of its own for the second product
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE) values (9960664, ?, 1, 1, DATE '2026-01-01')", OWN_PRICES);
        // plpc(9960611, 9960603) gives 9960653, so the price of 0.95 sits on OWN_PRICES' line for
        // the second product.
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE) values (9960671, ?, 0.95, DATE '2026-01-01')",
                plpc(OWN_PRICES, 9960603L));
        // the billing group holds the billing method, which all lines of the second product keep
        TestServer.update("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                + "values (9960682, 10, 1, 'Billing method', 'cmbBillingMethod', 0)");
        TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (?, 9960682)", CONTRACT);
        // Contract product 9960632 is billed by method 1; 9960631 gets no billing row.
        TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, BILLINGMETHOD) values (9960632, 1)");
        // The range 9960650 to 9960659 covers every customer's second-product line: 9960653,
        // 9960655 and 9960657.
        TestServer.update("update PRODUCTLISTPERCUSTOMER set BILLINGMETHOD = 1 where PRODUCT_ID = 9960603 and PRODUCTLISTPERCUSTOMER_ID between 9960650 and 9960659");
        // ... except the second customer's line, billed by another method
        TestServer.update("update PRODUCTLISTPERCUSTOMER set BILLINGMETHOD = 2 where PRODUCTLISTPERCUSTOMER_ID = ?", plpc(NOT_ATTACHED, 9960603L));
    }

    /**
     * Gives two consecutive ids per customer, one per product. For example, customer 9960612 has
     * offset 2, so its lines are 9960654 for 9960602 and 9960655 for 9960603. The three customers
     * use 9960652 to 9960657.
     */
    private static long plpc(long customer, long product) {
        return 9960650L + (customer - 9960610L) * 2 + (product - 9960602L);
    }

    /** The customer on the contract with a product line per contract product, with or without the contract's wash list. */
    private static void customer(long customer, int n, boolean listAttached) throws Exception {
        // Customer number equals the id, and the contract customer is linked through
        // CUSTOMER_LINK_ID set to the customer id.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?)", customer, customer, "PC customer " + n);
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                + "values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31')", customer + 10, CONTRACT, customer);
        for (long product = 9960602L; product <= 9960603L; product++) {
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                    + "values (?, ?, ?, 9960691, 9960692, DATE '2026-01-01')", plpc(customer, product), customer, product);
            // Ties each product line to its contract product, product id + 29.
            TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (?, ?)", product + 29, plpc(customer, product));
        }
        if (listAttached) {
            // The contract list is attached with priority 2; OWN_PRICES' own list 9960664 has
            // priority 1.
            TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE) "
                    + "values (?, ?, 9960641, 1, 2, DATE '2026-01-01')", customer + 50, customer);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customersComplyWithTheAttachedListAndNoWashPricesOfTheirOwn() throws Exception {
        Map<Long, Boolean> compliant = new HashMap<Long, Boolean>();
        // One entry per contract customer, keyed here by its id.
        for (DTOCustomerContractCompliancy customer : mgr.getCommonProductsPricingCompliancy(CONTRACT)) {
            compliant.put(customer.getID(), customer.isPricingGroupCompliant());
        }
        assertEquals(3, compliant.size());
        // The contract list is attached, but the own price on the second product breaks
        // compliancy.
        assertFalse(compliant.get(OWN_PRICES));
        // No own prices, but the contract list is missing.
        assertFalse(compliant.get(NOT_ATTACHED));
        assertTrue(compliant.get(COMPLIANT));
    }

    @Test
    public void productWithTheCustomersOwnWashPriceIsNotCompliant() throws Exception {
        // The order of the two entries is not assumed, so the next two lines pick them by contract
        // product id.
        List<DTOProductCompliancyStatus> products = mgr.getProductPricingCompliancyStatus(CONTRACT, OWN_PRICES);
        assertEquals(2, products.size());
        // Contract product 9960631 is the first product, which has no own price.
        DTOProductCompliancyStatus contractPrice = products.get(0).getContractProductID() == 9960631L ? products.get(0) : products.get(1);
        DTOProductCompliancyStatus ownPrice = contractPrice == products.get(0) ? products.get(1) : products.get(0);
        assertTrue(contractPrice.isCompliant());
        assertEquals("", contractPrice.getNonCompliantAttributes());
        // For the complying product, the product line side shows the contract list's code.
        assertEquals("PC-WASH", contractPrice.getAttributes().get(0).getPlpcValue());
        assertFalse(ownPrice.isCompliant());
        // The non-complying product names the failing attribute by its description.
        assertEquals("Wash price", ownPrice.getNonCompliantAttributes());
        assertEquals("PC-WASH", ownPrice.getAttributes().get(0).getContractValue());
    }

    @Test
    public void billingCompliancyOfAContractProductCarriesEachCustomersPricingCompliancy() throws Exception {
        Map<Long, DTOCustomerContractCompliancy> customers = new HashMap<Long, DTOCustomerContractCompliancy>();
        // Entries per contract customer for contract product 9960632, each carrying both billing
        // and pricing results.
        for (DTOCustomerContractCompliancy customer : mgr.getCustomerBillingCompliancyForContractProduct(CONTRACT, 9960632L)) {
            customers.put(customer.getID(), customer);
        }
        assertEquals(3, customers.size());
        // OWN_PRICES bills its line by method 1, as the contract product does; NOT_ATTACHED uses
        // method 2.
        assertTrue(customers.get(OWN_PRICES).isBillingGroup());
        assertFalse(customers.get(NOT_ATTACHED).isBillingGroup());
        // Pricing results match those of getCommonProductsPricingCompliancy.
        assertFalse(customers.get(OWN_PRICES).isPricingGroupCompliant());
        assertFalse(customers.get(NOT_ATTACHED).isPricingGroupCompliant());
        assertTrue(customers.get(COMPLIANT).isPricingGroupCompliant());
    }

    @Test
    public void productBilledOtherwiseThanTheContractProductIsNotCompliant() throws Exception {
        // OWN_PRICES complies on every product, including 9960631, which has neither a contract
        // billing row nor a method on its lines.
        for (DTOProductCompliancyStatus product : mgr.getProductBillingCompliancyStatus(CONTRACT, OWN_PRICES)) {
            assertTrue(product.isCompliant());
        }
        List<DTOProductCompliancyStatus> products = mgr.getProductBillingCompliancyStatus(CONTRACT, NOT_ATTACHED);
        assertEquals(2, products.size());
        for (DTOProductCompliancyStatus product : products) {
            // Only the first product complies; the second is billed by 2 against the contract's 1.
            assertEquals(product.getContractProductID() == 9960631L, product.isCompliant());
        }
        DTOProductCompliancyStatus other = products.get(0).isCompliant() ? products.get(1) : products.get(0);
        // Billing methods come back as text: '2' on the product line, '1' on the contract product.
        assertEquals("2", other.getAttributes().get(0).getPlpcValue());
        assertEquals("1", other.getAttributes().get(0).getContractValue());
        // The non-compliant text is the single failing attribute's description.
        assertEquals(other.getAttributes().get(0).getAttributeDescription(), other.getNonCompliantAttributes());
    }
}
