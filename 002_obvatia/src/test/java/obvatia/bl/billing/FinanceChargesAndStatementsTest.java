/*
 * Sets up two plants with one overdue debtor each, runs the finance charge and statement plant
 * process once per plant, and checks the booked finance charges and statement headers by direct
 * SQL. Setup runs once for the class in a fixed order: process rows, then plants, then debtors.
 * Each debtor reuses its plant's id as its currency, business unit, statement frequency and
 * payment terms, so the plant must exist first. Each test uses its own plant and plant process id,
 * so the two tests do not depend on their order.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-114 and D-147: the plant processes that first book the finance charges of the plant's debtors and then make
 * their monthly statements (114 also prints them, 147 only makes them and marks the statements of debtors who get
 * them by e-mail as waiting for their PDF).
 */
public class FinanceChargesAndStatementsTest {

    /**
     * Base ids; debtors take the plant id plus 1 or 2, so every row of a plant stays in one
     * numeric block.
     */
    private static final long PLANT_114 = 5300100;
    private static final long PLANT_147 = 5300200;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 114, "Finance charges and statements");
            process(con, 147, "Finance charges and statements (no print)");
            // The codes must differ because plant() builds each unit's statement sequence name
            // from them.
            plant(con, PLANT_114, "P5C1");
            plant(con, PLANT_147, "P5C2");
            debtor(con, PLANT_114 + 1, PLANT_114, "N");
            // Of the no-print plant's two debtors, only the first takes statements by e-mail, so
            // one run can show both outcomes.
            debtor(con, PLANT_147 + 1, PLANT_147, "Y");
            debtor(con, PLANT_147 + 2, PLANT_147, "N");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void financeChargeThenPrintedStatement() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5300110, PLANT_114, 114);
            // The log lines are the assertion message, so a run that does not end in status 2
            // prints its own log.
            assertEquals(logLines(con, 5300110), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300110"));
            // 60 of the invoice of 100 stays open past the 30 finance charge days
            assertEquals(60, number(con, "select AMOUNTDUE from FINANCECHARGE where CUSTOMER_LINK_ID = ?", PLANT_114 + 1));
            // Multiplying by 100 turns the 60.00 due into the whole number 6000 for the
            // comparison.
            assertEquals(6000, number(con, "select PREBILLAMOUNT * 100 from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", PLANT_114 + 1));
            // Stays 0 because this debtor was created with statements by e-mail set to N.
            assertEquals(0, number(con, "select EMAILSTATUS from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", PLANT_114 + 1));
        }
    }

    @Test
    public void statementsByEmailWaitForTheirPdf() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5300210, PLANT_147, 147);
            assertEquals(logLines(con, 5300210), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300210"));
            // Both debtors get a finance charge whatever their e-mail flag; the flag only changes
            // their statement's e-mail status.
            assertEquals(2, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID in (?, ?)", PLANT_147 + 1, PLANT_147 + 2));
            assertEquals(3, number(con, "select EMAILSTATUS from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", PLANT_147 + 1));
            assertEquals(0, number(con, "select EMAILSTATUS from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", PLANT_147 + 2));
        }
    }

    /** A plant with one business unit, its statement sequence and a monthly statement frequency. */
    private static void plant(Connection con, long id, String code) throws Exception {
        update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, ?, 'P5C currency', 2, 2, 0)", id, code);
        update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 'P5C statement plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", id, code);
        update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P5C unit', ?)", id, code + "B", id);
        // Plant P5C1 gets SEQ_STATEMENT_P5C1B starting at 5300100 * 100 + 1 = 530010001; the if
        // not exists clause keeps a repeated setup from failing here.
        update(con, "create sequence if not exists SEQ_STATEMENT_" + code + "B start with " + (id * 100 + 1));
        update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (?, 110, 'Monthly')", id);
        update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (?, ?, 2)", id, id);
        update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS) values (?, ?, 30)", id, code + "N30");
        setting(con, id, "LOGDESTINATION", "0", "I");
        setting(con, id, "ARAGINGMETHOD", "1", "I");
        setting(con, id, "FINANCECHARGEAPPLIESTO", "1", "I");
        setting(con, id, "MAXDISCOUNTCASHAPPL", "0", "F");
        setting(con, id, "ASCIIPRINTSTATEMENT", "N", "B");
    }

    /** A debtor of the plant owing 60 of an invoice of 100 from 90 days ago, with 30 finance charge days. */
    private static void debtor(Connection con, long id, long plant, String byEmail) throws Exception {
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'P5C street 1', '5300', 'P5C city')", id);
        // The debtor is its own debtor and master account and uses one address row for invoice,
        // visit and mail. Currency and default business unit take the plant id because plant()
        // created them under it.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID) values (?, ?, 'P5C debtor', 'Y', ?, ?, ?, 1, ?, ?, ?, ?)",
                id, id, plant, plant, id, id, id, id, id);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", id, id);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, STATEMENTFREQUENCY_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, FINANCECHARGEPUTON, SENDSTATEMENTBYEMAIL) "
                + "values (?, ?, ?, 30, 0, ?)", id, plant, plant, byEmail);
        // Dated 90 days back with 40 of 100 applied, so 60 stays open past both the 30 net payment
        // days and the 30 finance charge days. The transaction is its own original and uses its id
        // as invoice number.
        update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN, INVOICENUMBER) "
                + "values (?, ?, ?, ?, CURRENT_DATE - 90, 'D', 1, ?, 100, 40, ?, ?, 'Y', ?)", id, plant, id, id, plant, plant, id, id);
    }
}
