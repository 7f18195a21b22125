/*
 * Seeds a currency, a customer with its link and two card payments, then looks up each card
 * transaction by its AR transaction id through BillingService. Each payment is an open credit AR
 * transaction with a card transaction pointing back at it. The card transaction ids run opposite
 * to the AR ids: ID + 10 belongs to ID and ID + 9 to ID + 1. So a lookup that took the first card
 * row, or matched equal ids, would fail. A server session is nested for the class and ended after
 * it.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7 card payments: the card transaction behind a payment of the AR ledger
 * (BillingService.findCreditCardTransaction), found by the payment's AR transaction and loaded
 * with the payment and its customer. Ids 9980201...
 */
public class CreditCardTransactionOfPaymentTest {

    /**
     * ID is reused as the currency, customer, customer link and first AR transaction id.
     */
    private static final long ID = 9980201;
    private static BillingService billing;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billing = Main.getBean(BillingService.class);
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B6P', 'bil16 card', 2, 2, 0)", ID);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID) "
                + "values (?1, 998021, 'bil16 card customer', 'Y', ?1, 1, ?1, 1)", ID);
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?1, ?1)", ID);
        // two payments, each with its card transaction under an id of its own (settled 2, cancelled 4: no card run takes them up)
        for (int i = 0; i < 2; i++) {
            // ar is ID for the first payment and ID + 1 for the second, and each AR row is its own
            // original transaction.
            long ar = ID + i;
            TestServer.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                    + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN, "
                    + "REMITIDENTIFICATION) values (?, 1, ?, ?, DATE '2026-03-10', 'C', 4, ?, ?, 0, 1, ?, 'Y', ?)", ar, ID, ID, ID, 25 + i * 10, ar, "CARD" + i);
            // First pass: id ID + 10, status 2, amount 25; second pass: id ID + 9, status 4,
            // amount 35.
            TestServer.update("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, BUSINESSUNIT_ID, CREATIONDATE, ORIGIN, ARTRANSACTION_ID, STATUS, "
                    + "AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, DATE '2026-03-10', 1, ?, ?, ?, 1, CURRENT_TIMESTAMP)", ID + 10 - i, ar, 2 + i * 2, 25 + i * 10);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void cardTransactionIsFoundByItsPayment() throws Exception {
        CreditCardTransaction first = TestServer.inTransaction(() -> billing.findCreditCardTransaction(ID));
        assertEquals(ID + 10, first.getID());
        assertEquals(2, first.getStatus());
        assertEquals(ID, first.getArtransaction().getID());
        // The amount and remit identification are read from the AR transaction loaded with the
        // card transaction.
        assertEquals(25, first.getArtransaction().getAmount(), 0.001);
        assertEquals("CARD0", first.getArtransaction().getRemitIdentification());

        CreditCardTransaction second = TestServer.inTransaction(() -> billing.findCreditCardTransaction(ID + 1));
        assertEquals(ID + 9, second.getID());
        assertEquals(4, second.getStatus());
        // 35 is 25 + 1 * 10 from the seeding loop, read from the card transaction's own amount.
        assertEquals(35, second.getAmount(), 0.001);
    }
}
