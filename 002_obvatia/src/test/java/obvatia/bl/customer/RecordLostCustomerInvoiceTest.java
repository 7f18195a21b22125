/*
 * Builds one test plant that also serves as its own business unit, with a customer whose earlier
 * lost-customer calculation is already stored, and two of that customer's garments with residual
 * value records. It then drives the two phases of the lost-customer procedure in order. record()
 * runs phase 1 and returns its SelectionCriteria, and finalizeAndRag() adds to those same criteria
 * for phase 2. Both phases go through inBusinessUnit, which opens a nested dummy session and a
 * transaction around each call. The single test first runs phase 1 without the plant's invoice
 * line types to prove nothing is written. It then adds the types, checks the amounts, and
 * finalizes.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: recording a lost customer with "create invoice and rag garments" (action 2 of
 * RecordLostCustomerProcedures.recordLostCustomer_calcResValAndCreateInvoice) for a customer lost
 * before, keeping the earlier calculation: the plant must have the invoice line types 24 (residual
 * value) and 25 (lost revenue); the test invoice then carries the residual value of the stored
 * records and the weekly lost revenue times the weeks left; its finalization (recordLostCust_FinalizeInvAndRagGarments)
 * makes it final and rags the customer's garments. Plant, business unit, customer and garments 90600xx.
 */
public class RecordLostCustomerInvoiceTest {

    /**
     * One number is used as the plant, the business unit and the customer's default business unit,
     * which is why inBusinessUnit can build its BusinessUnit from PLANT.
     */
    private static final long PLANT = 9060001;
    private static final long CUSTOMER = 9060001;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before TestServer.connection() can hand out a connection.
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, PLANT, "AU7P");
            // The setting's value is the code of the residual value scheme inserted below, so the
            // two must stay equal.
            TestServer.setting(con, PLANT, "RESVALUEAFTER", "AU7RV", "S");
            TestServer.setting(con, PLANT, "LOSTREVENUEPERCAFTER", "50", "I");
        }
        // Rebuilt after the settings are written, so the server's settings list holds the two
        // values just stored; the later inserts are plain rows and need no rebuild.
        AppServer.getInstance().buildSystemSettingsList();
        // Both placeholders are PLANT: the business unit gets the plant's number as its id and
        // also belongs to that plant.
        update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'AU7BU', 'Lost customer BU', ?, 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
        update("insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (9060001, 'AU7RV', 2)");
        update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9060001, 'AU7', 2)");
        // what the full customer load reads
        update("insert into SALESAREA (SALESAREA_ID, CODE) values (9060001, 'AU7SA')");
        update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9060001, 'AU7MS')");
        // The country's default currency is the test currency, and the next statement attaches the
        // plant to this country.
        update("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (9060001, 'A7', 9060001)");
        update("update PLANT set COUNTRY_ID = 9060001 where PLANT_ID = ?", PLANT);
        update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9060001, 'Lost street 7', 'Lostville')");
        update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9060001, 'AU7CM')");
        update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9060001, 47)");
        update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (9060001, 'DN', 'AU7DN')");
        // Parameters in order: customer id, customer number, master account, debtor (all CUSTOMER)
        // and the default business unit (PLANT). The stored lost date, 8 weeks left and 120.5
        // weekly lost revenue form the earlier calculation that answer 2 must reuse.
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID, "
                + "SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, "
                + "INVOICEFREQUENCY_ID, LOSTDATE, CONTRACTWEEKSLEFT, LOSTREVENUEAMOUNT) values (?, ?, 'Lost customer', 'Y', 9060001, ?, ?, ?, 1, "
                + "9060001, 9060001, 9060001, 9060001, 9060001, 9060001, 9060001, 9060001, 9060001, DATE '2026-09-30', 8, 120.5)",
                CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT);
        update("insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9060001)");
        // Billing info for the customer, pointing at the payment terms row inserted just before.
        update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID, PRINTINVOICE) values (?, 9060001, 1)", CUSTOMER);
        // two garments of the customer, ragged once the invoice is final
        update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9060001, 'AU7-COAT', 'Y')");
        update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9060001, 'AU7-L')");
        update("insert into REASONCODE (REASONCODE_ID, CODE) values (9060001, 'AU7-LOST')");
        update("insert into RAGREASON (RAGREASON_ID, CODE) values (9060001, 'AU7-RR')");
        update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (9060001, ?, 1, 'Lost wearer')", CUSTOMER);
        update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9060001, 1, 'Lost point', 'Y')");
        update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (9060001, 9060001, 1, 9060001)");
        update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, MAXINVENTORY, CIRCINVENTORY) "
                + "values (9060001, 9060001, 9060001, 9060001, DATE '2026-01-01', 2, 2)");
        // Creates garments 9060001 and 9060002, whose ids match the UNIQUEITEM_ID of the two
        // residual value records inserted after the loop.
        for (long item = 9060001; item <= 9060002; item++) {
            // The status is taken from the STATUS row of type UI and code 10 through a select. If
            // no such row exists, nothing is inserted and the later rag counts would fail.
            update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, CUSTOMEROWNED, STATUS_ID, WASHESTOTAL) "
                    + "select ?, ?, ?, ?, 9060001, 9060001, 0, 'N', STATUS_ID, 0 from STATUS where STATUSTYPE = 'UI' and CODE = '10'", item, "AU7-" + item, PLANT, CUSTOMER);
            update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) values (?, 9060001, 9060001)", item);
            // Each garment gets one issue and a full-rent end date.
            update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, FIRSTISSUEDATE, LASTISSUEDATE, ENDDATEFULLRENT) "
                    + "values (?, 1, DATE '2026-02-01', DATE '2026-02-01', DATE '2027-02-01')", item);
        }
        // the earlier calculation: 40.00 x 35 % = 14.00 and 10.00 x 50 % = 5.00
        update("insert into RESIDUALVALUELOSTCUSTOMER (RESIDUALVALUELOSTCUSTOMER_ID, CUSTOMER_ID, UNIQUEITEM_ID, RESIDUALVALUEPERCENTAGE, PRICE) values (9060001, ?, 9060001, 35, 40)", CUSTOMER);
        update("insert into RESIDUALVALUELOSTCUSTOMER (RESIDUALVALUELOSTCUSTOMER_ID, CUSTOMER_ID, UNIQUEITEM_ID, RESIDUALVALUEPERCENTAGE, PRICE) values (9060002, ?, 9060002, 50, 10)", CUSTOMER);
    }

    /** Runs the call in a session of the test business unit and a transaction, as the client's run does. */
    private static <R> R inBusinessUnit(Callable<R> call) throws Exception {
        // A dummy session for the test plant is pushed as a nested session, and the finally block
        // pops it even when the call throws.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        AppServer.startNestedSession(session);
        try {
            // The business unit is loaded and set on the session inside the transaction, before
            // the procedure runs, so the procedure sees it as the current one.
            return TestServer.inTransaction(() -> {
                BusinessUnit bu = new BusinessUnit(PLANT);
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                session.setBusinessUnit(bu);
                return call.call();
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    /** Phase 1 of action 2 with the answer "keep the earlier calculation". */
    private static SelectionCriteria record() throws Exception {
        // The contract carries only its active date; the procedure gets it through the
        // contractspercust condition.
        ContractsPerCustomer contract = new ContractsPerCustomer();
        contract.setDateActive(Date.valueOf("2020-01-01"));
        SelectionCriteria sc = new SelectionCriteria();
        // Each condition uses the same two numeric arguments throughout, as the procedure's
        // callers pass them.
        sc.addCondition("customer", 1, new Customer(CUSTOMER), 9);
        sc.addCondition("action", 1, Integer.valueOf(2), 9);
        sc.addCondition("contractEndDate", 1, Date.valueOf("2026-12-31"), 9);
        sc.addCondition("lostDate", 1, Date.valueOf("2026-10-31"), 9);
        // Three weeks left differs from the stored 8, and the lost date differs from the stored
        // one, so the assertions can tell which values the procedure used.
        sc.addCondition("weeksLeft", 1, Integer.valueOf(3), 9);
        sc.addCondition("contractspercust", 1, contract, 9);
        sc.addCondition("selectedAnswer", 1, Integer.valueOf(2), 9);
        // The call runs inside the business unit session and transaction; its result is null when
        // the run stops early, as the first assertion of the test expects.
        return inBusinessUnit(() -> Main.getBean(RecordLostCustomerProcedures.class).recordLostCustomer_calcResValAndCreateInvoice(null, sc));
    }

    /** Phase 2 of action 2: finalizes the test invoice of phase 1 and rags the garments. */
    private static InvoiceHeader finalizeAndRag(SelectionCriteria sc) throws Exception {
        // The criteria passed in are the ones phase 1 returned, still holding
        // generatedInvoiceHeader, which is why the finalized header keeps the same id.
        sc.addCondition("reasonCode", 1, new ReasonCode(9060001), 9);
        sc.addCondition("ragReason", 1, new RagReason(9060001), 9);
        return inBusinessUnit(() -> Main.getBean(RecordLostCustomerProcedures.class).recordLostCust_FinalizeInvAndRagGarments(null, sc));
    }

    @Test
    public void invoiceOfTheKeptCalculationIsFinalizedAndTheGarmentsRagged() throws Exception {
        // without line types 24 and 25 for the plant the run stops before it writes anything
        assertNull(record());
        // Counts invoices billed to the customer; zero proves the first run wrote no header.
        assertEquals(0, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));

        // Each line type row is inserted only if missing, through the not-exists select from DUAL.
        // The plant link is inserted every time, with a sequence number equal to the type.
        for (long type = 24; type <= 25; type++) {
            update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, SYSTEMUSER_ID, TIMESTAMP) select ?, 'Lost customer', ?, 1, CURRENT_TIMESTAMP "
                    + "from DUAL where not exists (select 1 from INVOICELINETYPE where INVOICELINETYPE_ID = ?)", type, type, type);
            update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, ?, ?)", PLANT, type, type);
        }
        // Second phase 1 run, now with both line types linked to the plant.
        SelectionCriteria result = record();
        InvoiceHeader invoice = (InvoiceHeader) result.getConditionForField("generatedInvoiceHeader").value;
        assertNotNull(invoice);
        assertNotNull(result.getConditionForField("logFileName").value);
        // Residual line: 14.00 + 5.00 = 19.00 from the stored records, read as AMOUNT * 100 =
        // 1900.
        assertEquals(1900, number("select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 24", invoice.getID()));
        // 120.50 a week for the 8 weeks left of the earlier calculation, not the 3 asked now
        assertEquals(96400, number("select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 25", invoice.getID()));
        // Header total: 19.00 residual + 120.50 × 8 = 964.00 lost revenue = 983.00, read as 98300
        // for both the pay-this and the prebill amount.
        assertEquals(98300, number("select PAYTHISAMOUNT * 100 from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice.getID()));
        assertEquals(98300, number("select PREBILLAMOUNT * 100 from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice.getID()));
        // the earlier records and lost date are kept
        assertEquals(2, number("select count(*) from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = ?", CUSTOMER));
        // The lost date is compared as a YYYYMMDD number and must still be the stored one, not the
        // one passed in the criteria.
        assertEquals(20260930, number("select to_number(to_char(LOSTDATE, 'YYYYMMDD')) from CUSTOMER where CUSTOMER_ID = ?", CUSTOMER));

        // Phase 2 reuses the phase 1 result, adding the reason code and rag reason to it.
        InvoiceHeader finalized = finalizeAndRag(result);
        assertNotNull(finalized);
        assertEquals(invoice.getID(), finalized.getID());
        // The status code of the header is read as a number and must be 2 after finalization.
        assertEquals(2, number("select to_number(s.CODE) from INVOICEHEADER ih join STATUS s on s.STATUS_ID = ih.STATUS_ID where ih.INVOICEHEADER_ID = ?", invoice.getID()));
        // Both garments are gone from UNIQUEITEM, and the next check finds them in RAGGEDITEM with
        // the reason code and rag reason that phase 2 passed.
        assertEquals(0, number("select count(*) from UNIQUEITEM where UNIQUEITEM_ID in (9060001, 9060002)"));
        assertEquals(2, number("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID in (9060001, 9060002) and REASONCODE_ID = 9060001 and RAGREASON_ID = 9060001"));
    }
}
