/*
 * Sets up one contract with two customer links, one linked until 2099 and one whose link ended in
 * 2021, and gives a brand to the first. It then drives the contract manager through reading,
 * writing and re-reading quantity control settings. The test reads the unstored component and the
 * contract customers, sets flags on the returned DTOs, and hands them with a new component to
 * createContractComponentsForQuantityControl. It then checks the stored rows with direct SQL.
 * Every manager call runs inside the nested session that startServer opens before the manager is
 * fetched and endSession closes after the test.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 quantity control component of a contract: the component and the flags of the contract's
 * customers are written together; a customer has consumption point control only through a link
 * active today with the flag set. Ids 9750001...
 */
public class ContractQuantityControlTest {

    /**
     * Fetched once in startServer and shared by the test method.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opened on the server session before the manager is fetched; endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Link 9750001 gets a contract-customer row running to 2099; link 9750002, on the next
        // line, gets one that ended in 2021.
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMERNUMBER, NAME) values (9750001, 9750001, 'QC active')");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMERNUMBER, NAME) values (9750002, 9750002, 'QC ended')");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (9750010, 'QC-C', 'Quantity control', ?, ?)",
                Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        // Runs 2020 to 2099, so this link is active on any run date in that period.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9750011, 9750010, 9750001, ?, ?)",
                Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        // Ended 2021-01-01, which the last assertion of the test relies on to get false for link
        // 9750002.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9750012, 9750010, 9750002, ?, ?)",
                Date.valueOf("2020-01-01"), Date.valueOf("2021-01-01"));
        TestServer.update("insert into CONTRACTBRAND (CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION) values (9750013, 9750010, 'QC-B', 'Blue')");
        // Only contract customer 9750011 gets the brand, so only its DTO carries QC-B and the
        // other's brand code is null.
        TestServer.update("insert into CONTRACTCUSTOMERBRAND (CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID) values (9750011, 9750013)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void componentAndCustomerFlagsAreWrittenTogether() throws Exception {
        // no stored component yet: both controls off
        ContractComponentQtyCtrl none = mgr.getContractComponentQtyControl(9750010L);
        // With no stored row, the manager still returns a component carrying the contract id, with
        // both flags false.
        assertEquals(9750010L, none.getID());
        assertFalse(none.isWearerQtyControl());
        assertFalse(none.isCplQtyControl());

        List<DTOContractCustomerForQuantityControl> customers = mgr.getContractCustomersForQuantityControl(9750010L);
        // The ended contract customer 9750012 is listed as well, so this list is not limited to
        // links active today.
        assertEquals(2, customers.size());
        for (DTOContractCustomerForQuantityControl dto : customers) {
            if (dto.getID() == 9750011L) {
                assertEquals(9750001L, dto.getCustomerNumber());
                assertEquals("QC-B", dto.getBrandCode());
            } else {
                assertEquals(9750012L, dto.getID());
                assertNull(dto.getBrandCode());
            }
            // Every customer gets consumption point control, and only 9750012 gets wearer control,
            // so 9750011 is stored with CPL 'Y' and wearer 'N'.
            dto.setCplQtyControl(true);
            dto.setWearerQtyControl(dto.getID() == 9750012L);
        }
        // Nothing is stored yet, so the flag set on the DTO does not count.
        assertFalse(mgr.getConsumptionPointQtyControl(9750001L));

        ContractComponentQtyCtrl component = new ContractComponentQtyCtrl(9750010L);
        component.setWearerQtyControl(true);
        component.setCplQtyControl(false);
        // The component and the changed customer DTOs go to the manager in a single call.
        mgr.createContractComponentsForQuantityControl(component, customers);

        // Boolean flags are stored as 'Y' or 'N'.
        assertEquals("Y", TestServer.query("select WEARERQTYCONTROL from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = 9750010"));
        assertEquals("N", TestServer.query("select CPLQTYCONTROL from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = 9750010"));
        assertEquals("Y", TestServer.query("select CPLQTYCONTROL from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9750011"));
        assertEquals("N", TestServer.query("select WEARERQTYCONTROL from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9750011"));
        assertEquals("Y", TestServer.query("select WEARERQTYCONTROL from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9750012"));
        // The write stamps the session's system user id on the contract customer row.
        assertEquals(AppServer.getInstance().getServerSession().getSysUserProfile().getID(),
                ((Number) TestServer.query("select SYSTEMUSER_ID from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9750011")).longValue());

        // Reading back through the manager must give the flags just written.
        ContractComponentQtyCtrl stored = mgr.getContractComponentQtyControl(9750010L);
        assertTrue(stored.isWearerQtyControl());
        assertFalse(stored.isCplQtyControl());

        // the flag counts only through a link active today
        assertTrue(mgr.getConsumptionPointQtyControl(9750001L));
        // Customer 9750002 also got CPL 'Y', but its link ended in 2021, so it gets false.
        assertFalse(mgr.getConsumptionPointQtyControl(9750002L));
    }
}
