package obvatia.ws.usaepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.plant.PlantCreditCardEBC;

import org.junit.After;
import org.junit.Test;

import com.usaepay.api.jaxws.usaepay;

/**
 * Card transactions (D-145) go through USAEpayService to the card gateway; the gateway here is the
 * stand-in, which declines unless the test itself makes it accept.
 */
public class USAEpayServiceTest {

	@After
	public void tearDown() {
		// The accept switch is static, and JUnit does not fix the order of tests, so it is reset
		// here to keep an accepting gateway out of the next test.
		usaepay.setAcceptTransactionsForTest(false);
	}

	private static USAEpayService service(String sourceKey) {
		PlantCreditCardEBC cc = new PlantCreditCardEBC(42);
		cc.setTestApi("http://127.0.0.1/soap/gate/");
		cc.setSourceKey(sourceKey);
		cc.setPinCode("1234");
		cc.setClientIP("127.0.0.1");
		return new USAEpayService(cc, "1.7");
	}

	private static CreditCardTransaction sale() {
		CreditCardTransaction tx = new CreditCardTransaction();
		tx.setProfileNumber("4711");
		tx.setAmount(25.50);
		return tx;
	}

	@Test
	public void saleIsDeclinedUnlessTheGatewayAccepts() throws Exception {
		// With the switch off, the sale comes back declined rather than as an exception, and it
		// keeps its profile number.
		CreditCardTransaction declined = service("KEY").runCustomerTransaction(sale());
		assertEquals(UsaEPayResponseAdapter.APPROVAL_STATUS_DECLINED, declined.getApprovalStatus());
		assertEquals("4711", declined.getProfileNumber());

		usaepay.setAcceptTransactionsForTest(true);
		CreditCardTransaction approved = service("KEY").runCustomerTransaction(sale());
		assertEquals(UsaEPayResponseAdapter.APPROVAL_STATUS_APPROVED, approved.getApprovalStatus());
	}

	@Test
	public void gatewayFaultReachesTheCaller() {
		try {
			// A blank source key makes the gateway answer with a fault.
			service(" ").runCustomerTransaction(sale());
			fail("a token without source key is refused by the gateway");
		} catch (Exception expected) {
			// the service fault is passed on as an exception
		}
	}
}
