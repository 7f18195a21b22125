/*
 * Checks that creating or storing a payment contract component on a primary contract applies the
 * same values to each secondary linked to it in CONTRACTPRIMARYTOSECLINK, while a secondary of
 * another primary keeps its own row. Setup links two secondaries to 8600090 and gives 8600093,
 * linked to 8600094, a payment row of 7 days. The single test first creates the component, then
 * stores a change using the row's current timestamp, reading the database after each step.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract components of a primary contract: a component created or changed on the primary
 * is created or changed the same way on each of its secondary contracts, and not on other
 * contracts. Ids 8600090...
 */
public class SecondaryContractComponentsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // primary 8600090 with secondaries 8600091 and 8600092; 8600093 is the secondary of another primary
        TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID) values (8600091, 8600090)");
        TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID) values (8600092, 8600090)");
        TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID) values (8600093, 8600094)");
        // This existing row lets the last assertion show that 8600093 is left as it was.
        TestServer.update("insert into CONTRACTCOMPONENTPAYMENT (CONTRACT_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON) values (8600093, 7, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Reads the finance charge days of one contract's payment row, going through Number so the
     * column's numeric type does not matter.
     */
    private static long days(long contractID) throws Exception {
        return ((Number) TestServer.query("select FINANCECHARGEDAYS from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?", contractID)).longValue();
    }

    @Test
    public void componentOfThePrimaryGoesToItsSecondaries() throws Exception {
        ContractComponentPayment payment = new ContractComponentPayment(8600090L);
        payment.setFinanceChargeDays(14);
        payment.setPutFinanceChargeOn(1);
        mgr.createContractComponents(payment);
        // Ids 8600090 to 8600092 are the primary and both its secondaries, so each must now hold
        // 14 days.
        for (long id = 8600090; id <= 8600092; id++) {
            assertEquals(14L, days(id));
        }

        ContractComponentPayment changed = new ContractComponentPayment(8600090L);
        changed.setFinanceChargeDays(30);
        changed.setPutFinanceChargeOn(2);
        // The changed component carries the TIMESTAMP value read from the primary's stored row.
        changed.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = 8600090"));
        mgr.storeContractComponents(changed);
        // After the store, the primary and both secondaries hold 30 days and put-on value 2.
        for (long id = 8600090; id <= 8600092; id++) {
            assertEquals(30L, days(id));
            assertEquals(2L, ((Number) TestServer.query("select PUTFINANCECHARGEON from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?", id)).longValue());
        }
        assertEquals("a secondary of another contract", 7L, days(8600093L));
    }
}
