package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.VersionDto;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSCripto;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.usaepay.api.jaxws.usaepay;

/**
 * D-145: the plant process that settles the unsettled card transactions through the USAePay gateway
 * (ProcessCreditCardTransactionUSAEPay, chosen by CREDITCARDGATEWAY) sends each one to the gateway: an approved
 * one is settled (status 2) into a remit batch of today, a declined one is marked failed (status 3). With the
 * Orbital gateway setting (0) the process refuses to run.
 */
public class ProcessCreditCardTransactionUSAEPayTest {

    /**
     * Id of the USAePay plant, also reused as the id of its currency, unit, address, customer and
     * customer link; PLANT + 1 is a second plant set to the Orbital gateway.
     */
    private static final long PLANT = 5300500;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 145, "Card transactions USAePay");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'P5C6', 'P5C card', 2, 2, 0)", PLANT);
            // Two plants: PLANT gets codes P5C6 / P5C6B and gateway 2, PLANT + 1 gets P5C7 / P5C7B
            // and gateway 0.
            for (long plant = PLANT; plant <= PLANT + 1; plant++) {
                String code = "P5C" + (plant - PLANT + 6);
                update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (?, ?, 'P5C card plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", plant, code);
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P5C card unit', ?)", plant, code + "B", plant);
                // One remit batch sequence per unit code; "if not exists" keeps a second start
                // against the same database from failing.
                update(con, "create sequence if not exists SEQ_REMITBATCH_" + code + "B start with 1");
                update(con, "insert into PLANTCREDITCARDEBC (PLANT_ID, TESTAPI, SOURCEKEY, PINCODE, CLIENTIP) values (?, 'http://127.0.0.1/soap/gate/', 'P5CKEY', '1234', '127.0.0.1')", plant);
                setting(con, plant, "LOGDESTINATION", "0", "I");
                // 2 selects USAePay for the first plant, 0 (Orbital) for the second, which the
                // first test expects to refuse the run.
                setting(con, plant, "CREDITCARDGATEWAY", plant == PLANT ? "2" : "0", "I");
                setting(con, plant, "CASHAPPLEARLYPAYDISCOUNT", "0", "I");
                setting(con, plant, "MAXDISCOUNTCASHAPPL", "0", "F");
            }
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'P5C card street', '5300', 'P5C city')", PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                    + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID) values (?, ?, 'P5C card customer', 'Y', ?, ?, ?, 1, ?, ?, ?)",
                    PLANT, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", PLANT, PLANT);
            // the customer's card profile at the gateway, stored encrypted
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PROFILENUMBER) values (?, ?)", PLANT, ABSCripto.encryptPassword("4711"));
        }
        // Rebuilt after the settings rows are inserted, so the runs read them.
        AppServer.getInstance().buildSystemSettingsList();
        // the gateway client sends the server's version, which a server started from classes (not its jar) lacks
        try {
            AppServer.getInstance().getServerVersion();
        } catch (NullPointerException noJar) {
            AppServer.getInstance().setServerVersion(new VersionDto("1", "0", "0", "P5C"));
        }
    }

    /**
     * Every test starts with the gateway declining; this resets the flag whatever order the tests
     * run in.
     */
    @After
    public void declineAgain() {
        usaepay.setAcceptTransactionsForTest(false);
    }

    @Test
    public void gatewaySettlesApprovedAndFailsDeclinedTransactions() throws Exception {
        try (Connection con = TestServer.connection()) {
            transaction(con, 5300501, 25);
            // the Orbital gateway setting (0) refuses the process: nothing is sent
            runOnce(con, 5300520, PLANT + 1, 145);
            // Status 0 is the unsettled state the transaction was inserted with.
            assertEquals(0, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300501"));

            // the gateway declines: the transaction failed and stays unsettled for the next run
            runOnce(con, 5300510, PLANT, 145);
            assertEquals(3, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300501"));

            // From here the gateway approves; the same transaction, failed before, is sent again.
            usaepay.setAcceptTransactionsForTest(true);
            runOnce(con, 5300511, PLANT, 145);
            assertEquals(2, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300501"));
            assertEquals(1, number(con, "select APPROVALSTATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300501"));
            // Amounts are compared as integers scaled by 100: 25.00 gives 2500.
            assertEquals(2500, number(con, "select rb.TOTALAMOUNT * 100 from REMITBATCH rb join ARTRANSACTION a on a.REMITBATCH_ID = rb.REMITBATCH_ID "
                    + "where a.ARTRANSACTION_ID = 5300501 and rb.BATCHDATE = CURRENT_DATE and rb.BUSINESSUNIT_ID = ?", PLANT));
        }
    }

    /** A declined transaction's AR transaction is left out of the remit batch that the run opened for it. */
    @Test
    public void declinedTransactionStaysOutOfTheRemitBatch() throws Exception {
        try (Connection con = TestServer.connection()) {
            transaction(con, 5300502, 40);
            runOnce(con, 5300512, PLANT, 145);
            assertEquals(3, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300502"));
            // The declined run leaves the AR transaction without a remit batch.
            assertEquals(1, number(con, "select count(*) from ARTRANSACTION where ARTRANSACTION_ID = 5300502 and REMITBATCH_ID is null"));
            // settled, so that it is not sent again in the other runs of the class
            usaepay.setAcceptTransactionsForTest(true);
            runOnce(con, 5300513, PLANT, 145);
            assertEquals(2, number(con, "select STATUS from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = 5300502"));
        }
    }

    /** An unsettled card payment of the customer with its AR transaction. */
    private static void transaction(Connection con, long id, double amount) throws Exception {
        // The AR transaction and the card transaction share one id, and the AR transaction is its
        // own original: an open credit of the amount with nothing applied.
        update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) "
                + "values (?, ?, ?, ?, CURRENT_DATE, 'C', 4, ?, ?, 0, ?, ?, 'Y')", id, PLANT, PLANT, PLANT, PLANT, amount, PLANT, id);
        // Status 0 marks it unsettled; the profile number is encrypted the same way as the
        // customer's billing info.
        update(con, "insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, BUSINESSUNIT_ID, CREATIONDATE, ORIGIN, ARTRANSACTION_ID, STATUS, PROFILENUMBER, AMOUNT, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, CURRENT_DATE, 1, ?, 0, ?, ?, 1, CURRENT_TIMESTAMP)", id, PLANT, id, ABSCripto.encryptPassword("4711"), amount);
    }
}
