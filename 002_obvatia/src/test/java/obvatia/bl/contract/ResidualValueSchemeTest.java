/*
 * Tests two ways a residual value scheme reaches a customer's product list line. First, createPLPC
 * fills in the default scheme for the customer's market segment and the product's group. Second,
 * records tie a line and a reason code to a scheme and are added, looked up, updated, listed and
 * deleted through the contract manager. Setup reuses ContractBrandTest's sql and count helpers and
 * its inBusinessUnit step. The two customers share the product group but sit in different market
 * segments. Only segment 4302011 with group 4302021 has a default row, pointing at scheme 4302001
 * and marked 'Y'.
 */
package obvatia.bl.contract;

import static obvatia.bl.contract.ContractBrandTest.count;
import static obvatia.bl.contract.ContractBrandTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 residual value schemes of a customer's products: a new product list line gets the default
 * scheme of the customer's market segment and the product's group; a line can name another scheme
 * for garments returned with a reason code. Through the contract manager in a server session. Ids
 * 4302000..., codes C4*.
 */
public class ResidualValueSchemeTest {

    /**
     * Set once in setup and shared by both tests.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Calls ContractBrandTest's inBusinessUnit once the nested session is open and before any
        // of this class's rows are inserted.
        ContractBrandTest.inBusinessUnit();
        // The rows are: schemes 4302001 and 4302002 with calculation basis 1 and 2; the default
        // for segment 4302011 and group 4302021; customer 4302031 in that segment and 4302032 in
        // 4302012; and the product in the group, whose activity is 4302041. Also inserted are the
        // size and finishing method, the group active for both customers, activity rows for both,
        // and reason codes C4LOST and C4TORN.
        sql("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (4302001, 'C4RV1', 1)",
                "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (4302002, 'C4RV2', 2)",
                "insert into DEFRESIDUALVALUESCHEME (DEFRESIDUALVALUESCHEME_ID, MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, USEASDEFAULT) "
                        + "values (4302003, 4302011, 4302021, 4302001, 'Y')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MARKETSEGMENT_ID, MASTERACCOUNT_ID) values (4302031, 4302031, 'C4 hospital', 4302011, 4302031)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MARKETSEGMENT_ID, MASTERACCOUNT_ID) values (4302032, 4302032, 'C4 hotel', 4302012, 4302032)",
                "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (4302021, 'C4PG', 4302041)",
                "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (4302051, 'C4COAT', 4302021)",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4302061, 'C4M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4302071, 'C4FM')",
                "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (4302031, 4302021, 'Y')",
                "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (4302032, 4302021, 'Y')",
                "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (4302031, 4302041, 1, 1)",
                "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (4302032, 4302041, 1, 1)",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (4302081, 'C4LOST')",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (4302082, 'C4TORN')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void newProductLineGetsTheDefaultSchemeOfItsSegmentAndGroup() throws Exception {
        // Customer 4302031 is in segment 4302011 and the product is in group 4302021, which
        // matches the one default row.
        ProductListPerCustomer plpc = mgr.createPLPC(4302031L, 4302051L, 4302061L, 4302071L);
        // count returns the single value the select yields; here that is the scheme id, which must
        // be the default 4302001.
        assertEquals(4302001L, count("select RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + plpc.getID()));
        // a customer of another market segment has no default: the line gets no scheme
        ProductListPerCustomer other = mgr.createPLPC(4302032L, 4302051L, 4302061L, 4302071L);
        // The count of this line's rows with a scheme set must be 0, because segment 4302012 has
        // no default row.
        assertEquals(0L, count("select count(*) from PRODUCTLISTPERCUSTOMER where RESIDUALVALUESCHEME_ID is not null and PRODUCTLISTPERCUSTOMER_ID = "
                + other.getID()));
    }

    /**
     * Builds an unsaved record that refers to the line, reason code and scheme by id only.
     */
    private static ResValSchemePerPLPCReasonCode schemeFor(long plpcID, long reasonCodeID, long schemeID) {
        ResValSchemePerPLPCReasonCode r = new ResValSchemePerPLPCReasonCode();
        r.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
        r.setReasonCode(new ReasonCode(reasonCodeID));
        r.setResidualValueScheme(new ResidualValueScheme(schemeID));
        return r;
    }

    @Test
    public void reasonCodeNamesItsOwnSchemeForTheLine() throws Exception {
        long id = mgr.addResValSchemePerPLPCReasonCode(schemeFor(4302091L, 4302081L, 4302002L));
        mgr.addResValSchemePerPLPCReasonCode(schemeFor(4302092L, 4302082L, 4302001L));
        // The lookup returns the scheme with its own fields: 4302002 has code C4RV2 and
        // calculation basis 2.
        ResidualValueScheme rvs = mgr.getResidualValSchemeForPLPCReasonCode(4302091L, 4302081L);
        assertEquals("C4RV2", rvs.getCode());
        assertEquals(2, rvs.getCalculationBasis());
        // another reason code, or the reason code on another line, has none
        assertNull(mgr.getResidualValSchemeForPLPCReasonCode(4302091L, 4302082L));
        assertNull(mgr.getResidualValSchemeForPLPCReasonCode(4302092L, 4302081L));

        // The cast reaches the record's setters, and the loaded record carries the reason code
        // with its code filled in.
        ResValSchemePerPLPCReasonCode loaded = (ResValSchemePerPLPCReasonCode) mgr.getResValSchemePerPLPCReasonCode(id);
        assertEquals("C4LOST", loaded.getReasonCode().getCode());
        loaded.setResidualValueScheme(new ResidualValueScheme(4302001L));
        // Switching the record to scheme 4302001 changes what the lookup returns to C4RV1.
        mgr.updateResValSchemePerPLPCReasonCode(loaded);
        assertEquals("C4RV1", mgr.getResidualValSchemeForPLPCReasonCode(4302091L, 4302081L).getCode());
        ArrayList all = mgr.loadAllResValSchemePerPLPCReasonCode(4302091L);
        assertEquals(1, all.size());
        mgr.deleteResValSchemePerPLPCReasonCode(id);
        // After the delete, the pair has no scheme again and the lookup returns null.
        assertNull(mgr.getResidualValSchemeForPLPCReasonCode(4302091L, 4302081L));
    }
}
