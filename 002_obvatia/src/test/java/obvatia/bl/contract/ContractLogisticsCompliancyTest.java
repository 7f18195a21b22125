/*
 * Checks per-customer compliancy of one contract with its logistics and miscellaneous attribute
 * groups, through the contract manager in a nested server session. Setup inserts the contract and
 * two attributes, straight even exchange in group 12 and commission payable in group 13, and links
 * both to the contract's compliancy groups. It also inserts a contract product set to 'Y' for both
 * attributes. Each customer call then adds a customer on the contract whose product line is linked
 * to that contract product. The two customers differ only in straight even exchange. The test
 * reads the results per contract, per contract product and per product status, indexing the lists
 * by customer id with byCustomer.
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
 * G20 compliancy of the customers of a contract with the logistics (order and delivery) and
 * miscellaneous groups of its compliancy rules: a customer complies with a group when every
 * product line made from a contract product keeps the contract product's value of each attribute
 * of the group; the product status of a customer names the attribute it breaks. Ids 9070200...
 */
public class ContractLogisticsCompliancyTest {

    /**
     * KEEPS and BREAKS are customer ids, and also the bases of the ids derived in customer.
     */
    private static final long CONTRACT = 9070201L, CONTRACT_PRODUCT = 9070231L, KEEPS = 9070211L, BREAKS = 9070212L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (?, 'LC-1', 'Logistics compliancy')", CONTRACT);
        // Shared attribute template whose placeholders take the id, the group number and the two
        // names.
        String attribute = "insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) values (?, ?, 1, ?, ?, 0)";
        TestServer.update(attribute, 9070281, 12, "Straight even exchange", "cbStraightEvenExchange");
        TestServer.update(attribute, 9070282, 13, "Commission payable", "cbCommissionPayable");
        TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (?, 9070281)", CONTRACT);
        TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (?, 9070282)", CONTRACT);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9070202, 'LC-P')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9070291, 'LC-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9070292, 'LC-F')");
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, 9070202, 9070291, 9070292)",
                CONTRACT_PRODUCT, CONTRACT);
        // the contract product is exchanged straight even and pays commission
        TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID, STRAIGHTEVENEXCHANGE) values (?, 'Y')", CONTRACT_PRODUCT);
        TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID, COMMISSIONPAYABLE) values (?, 'Y')", CONTRACT_PRODUCT);
        // KEEPS matches the contract product's 'Y' for straight even exchange, while BREAKS has
        // 'N'. Both pay commission.
        customer(KEEPS, "Y");
        customer(BREAKS, "N");
    }

    /** The customer on the contract with its product line of the contract product, exchanged straight even or not, paying commission. */
    private static void customer(long customer, String straightEvenExchange) throws Exception {
        // Derived ids: the contract customer row is the customer id + 10 and the product line is +
        // 30. For KEEPS, 9070211 gives 9070221 and 9070241.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'LC customer')", customer, customer);
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                + "values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31')", customer + 10, CONTRACT, customer);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                + "STRAIGHTEVENEXCHANGE, COMMISSIONPAYABLE) values (?, ?, 9070202, 9070291, 9070292, DATE '2026-01-01', ?, 'Y')", customer + 30, customer, straightEvenExchange);
        // This link ties the product line to the contract product. Without it the customer has no
        // line to judge against the contract product's values.
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (?, ?)", CONTRACT_PRODUCT, customer + 30);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerBreakingALogisticsAttributeDoesNotComply() throws Exception {
        Map<Long, DTOCustomerContractCompliancy> logistics = byCustomer(mgr.getCustomerContractProductLogisticsCompliancy(CONTRACT));
        assertEquals(2, logistics.size());
        assertTrue(logistics.get(KEEPS).isLogisticsgGroup());
        // BREAKS differs only in straight even exchange, so failing here while passing the
        // miscellaneous group ties that attribute to the logistics check.
        assertFalse(logistics.get(BREAKS).isLogisticsgGroup());
        Map<Long, DTOCustomerContractCompliancy> ofProduct = byCustomer(mgr.getCustomerLogisticsCompliancyForContractProduct(CONTRACT_PRODUCT));
        assertTrue(ofProduct.get(KEEPS).isLogisticsgGroup());
        assertFalse(ofProduct.get(BREAKS).isLogisticsgGroup());

        // both keep the miscellaneous group
        Map<Long, DTOCustomerContractCompliancy> miscellaneous = byCustomer(mgr.getCustomerContractProductMiscellaneousCompliancy(CONTRACT));
        assertTrue(miscellaneous.get(KEEPS).isMiscellaneousGroup());
        assertTrue(miscellaneous.get(BREAKS).isMiscellaneousGroup());

        List<DTOProductCompliancyStatus> products = mgr.getProductLogisticsCompliancyStatus(CONTRACT, BREAKS);
        assertEquals(1, products.size());
        assertEquals(CONTRACT_PRODUCT, products.get(0).getContractProductID());
        assertFalse(products.get(0).isCompliant());
        // The first attribute of the status is expected to be the broken one, with the customer's
        // 'N' against the contract's 'Y'.
        assertEquals("N", products.get(0).getAttributes().get(0).getPlpcValue());
        assertEquals("Y", products.get(0).getAttributes().get(0).getContractValue());
        assertTrue(mgr.getProductLogisticsCompliancyStatus(CONTRACT, KEEPS).get(0).isCompliant());
        assertTrue(mgr.getProductMiscellaneousCompliancyStatus(CONTRACT, BREAKS).get(0).isCompliant());
    }

    /**
     * Indexes the results by customer id. If an id appears twice, the later entry replaces the
     * earlier one.
     */
    private static Map<Long, DTOCustomerContractCompliancy> byCustomer(List<DTOCustomerContractCompliancy> list) {
        Map<Long, DTOCustomerContractCompliancy> map = new HashMap<Long, DTOCustomerContractCompliancy>();
        for (DTOCustomerContractCompliancy customer : list) {
            map.put(customer.getID(), customer);
        }
        return map;
    }
}
