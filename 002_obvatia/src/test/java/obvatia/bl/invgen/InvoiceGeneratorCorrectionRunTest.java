/*
 * Seeds a plant, unit, monthly frequency, a rented product on a weekly delivery scheme, and two
 * customers. Each customer has a last-month invoice that billed 4 pieces a week in advance for
 * START..END, and a standard delivery of a different size now. correct() runs
 * InvoiceGeneratorForCorrections for one customer number in a nested dummy session of the unit and
 * returns the callback messages. correction() finds the customer's new invoice and checks its type
 * and period. Each test reads only its own customer's invoices, so neither test depends on whether
 * the other has run.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 corrections: InvoiceGeneratorForCorrections compares the weeks the customer's last invoice
 * billed in advance (4 pieces a week for four weeks) with the standard delivery of now, and bills
 * the difference per week on a correction invoice (type 6) for that in-advance period: only the
 * additions for a customer renting in advance (rent period 1), also the credits when credit
 * invoices are asked for.
 */
public class InvoiceGeneratorCorrectionRunTest {

    private static final long PLANT = 9210000;
    private static final long BU = 9210000;
    /** Monday of the week after next, and the Sunday four weeks later: the billed in-advance period. */
    private static final LocalDate START = LocalDate.now().plusWeeks(1).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
    /**
     * START lies 8 to 14 days ahead: with today a Wednesday, one week on is a Wednesday and the
     * next Monday is 12 days away; with today a Monday, it is 14 days away. END = START + 27 days
     * is the Sunday of the fourth week, so the period is four whole Monday-to-Sunday weeks.
     */
    private static final LocalDate END = START.plusDays(27);

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9210000, 'CRR', 'Correction run', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9210000, 'CQ', 'Correction run country', 9210000)");
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'CQP', 'Correction run plant', LANGUAGE_ID, 'Y', 'N', 0, 9210000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CQBU', 'Correction run unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9210000, 'CQ monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9210000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9210001, 'CQ rent', 1, 9210000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9210001, 1)", PLANT);
            // The sequence name carries the unit code CQBU, which correct() also sets on its
            // BusinessUnit.
            update(con, "create sequence if not exists SEQ_INVOICE_CQBU start with 921000001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9210000, 'Correction street 1', '9210', 'CQ city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9210000)");
            // The activity ties the product group to each customer's CUSTOMERACTIVITIES row
            // created in customer().
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (9210000, 'CQA')");
            // the rented product (merchandise type 1, billing method 1) delivered every week (scheme frequency 1)
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (9210000, 9210000)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (9210000, 'CQTOWEL', 'Y', 9210000, 1)");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9210000, 'CQM')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9210000, 'CQF')");
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (9210000, 'CQW', 1)");
            // Customer 9210001 rents in advance (rent period 1) and now gets 6 a week against the
            // 4 billed: +2 a week. Customer 9210002 has rent period 2 and now gets 3 a week: -1 a
            // week.
            customer(con, 9210001, 1, 6);
            customer(con, 9210002, 2, 3);
        }
        // Runs once all rows of both customers are inserted and the connection is closed.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** A customer billed 4 a week in advance for START..END whose standard delivery is now qtyNow a week. */
    private static void customer(Connection con, long id, int rentPeriod, int qtyNow) throws Exception {
        // (an inactive date far ahead: a customer without one gets no standard delivery lines, see ABSUtil.compareSQLDates)
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD, DATEACTIVE, DATEINACTIVE) "
                + "values (?1, ?1, 'CQ customer', 'Y', 9210000, ?2, ?2, ?1, 1, 9210000, 9210000, 9210000, 9210000, ?1, 9210000, ?3, DATE '2020-01-01', DATE '2099-12-31')", id, BU, rentPeriod);
        // The customer id is reused as the id of the cost center, link, department, distribution
        // point, standard delivery, product list rows, invoice header and invoice line. The
        // numbered parameters ?1 and ?2 repeat one value, which chains each row to the next.
        update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (?1, 'CQCC', 'CQ cost center', ?1)", id);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?1, ?1)", id);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9210000)", id);
        // The invoice and process unit are the test unit, and the frequency 9210000 is the one
        // correct() puts in the DTO.
        update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?1, 9210000, ?2, ?2, 9210000, CURRENT_DATE - 30, 'Y', 'N')", id, BU);
        // Billing method 1, active since a year back; this product list row is what the
        // distribution point row and the invoice line product row both point at.
        update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "BILLINGMETHOD, CHANGESPERWEEK, SHOULDINVOICE, DATEACTIVE) values (?1, ?1, 9210000, 9210000, 9210000, 1, 'N', 'Y', CURRENT_DATE - 365)", id);
        update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (?1, ?1)", id);
        update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, COSTCENTER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?1, ?1, ?1, 1, 'Y')", id);
        // Together with the distribution point and product list row above, this gives the customer
        // one distribution point on the cost center carrying the same id.
        update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?1, ?1)", id);
        update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (?1, ?1, ?1)", id);
        // FIXEDRENTQUANTITY is the weekly quantity now, qtyNow, which the generator weighs against
        // the 4 a week billed; the line uses the weekly scheme CQW.
        update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE, "
                + "FIXEDRENTQUANTITY) values (?1, ?1, ?1, 9210000, CURRENT_DATE - 365, ?2)", id, qtyNow);
        // last month's invoice with the rent line billed in advance (sub type 7, 16 at 1.00): one cost center row of 4 a week
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, "
                + "STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICEFREQUENCY_ID, INVOICETYPE, DOCUMENTTYPE, "
                + "CREDITED, SYSTEMUSER_ID, TIMESTAMP) values (?1, ?1, CURRENT_DATE - 1, CURRENT_DATE - 31, CURRENT_DATE - 1, ?2, ?3, 1102, ?4, ?1, ?1, "
                + "9210000, 9210000, 1, 1, 0, 1, CURRENT_TIMESTAMP)", id, Date.valueOf(START), Date.valueOf(END), BU);
        // 16 = 4 a week over the four weeks at price 1. The header above stores START and END as
        // its next period, which correction() later expects the correction invoice to repeat.
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, "
                + "BILLEDQTY, PRICE, AMOUNT, EXTEND, COSTCENTER_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?1, ?1, 9210001, 7, 1, 'CQTOWEL', 'CQ rent', 16, 1, 16, 'Y', ?1, 9210000, 1, CURRENT_TIMESTAMP)", id);
        // Ties the billed line to the customer's product list row and to scheme code CQW, the same
        // scheme as the standard delivery line.
        update(con, "insert into INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, PRODUCTLISTPERCUSTOMER_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "BILLINGMETHOD, DELIVERYSCHEMECODE) values (?1, 9210000, ?1, 9210000, 9210000, 1, 'CQW')", id);
        // One cost center row per week, keyed by the year and week number ABSUtil derives from
        // that week's Monday. The four rows of 4 match the four weeks of START..END and add up to
        // the 16 billed.
        for (int week = 0; week < 4; week++) {
            Date monday = Date.valueOf(START.plusWeeks(week));
            update(con, "insert into COSTCENTERREPORT (INVOICELINE_ID, COSTCENTER_ID, YEAR, WEEK, QUANTITY) values (?1, ?1, ?2, ?3, 4)",
                    id, ABSUtil.getYearNumberOfWeek(monday), ABSUtil.getWeekNumber(monday));
        }
    }

    /** Runs the corrections of one customer in a session of the unit; answers the messages of the run. */
    private static String correct(long customer, boolean credits) throws Exception {
        // A fresh list per call, so each run's messages are returned on their own.
        List<String> messages = new ArrayList<>();
        CallbackObject callback = new CallbackObject("CORRECTIONRUNTEST") {
            private static final long serialVersionUID = 1L;

            @Override
            public void setMessage(String message) {
                messages.add(message);
            }

            @Override
            public void setErrorMessage(String message) {
                // Errors go into the same list without a prefix; the test searches the joined text
                // for one of them.
                messages.add(message);
            }
        };
        // The unit gets code and plant before it goes on the session and into the DTO.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("CQBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // Ended in finally, so a run that throws still closes the nested session.
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                Date today = new Date(System.currentTimeMillis());
                InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
                dto.setCallbackobject(callback);
                dto.setProcessingFileName("CorrectionRunTest");
                dto.setInvoiceBU(bu);
                // The frequency matches the one on the customer's activity and last invoice.
                dto.setInvoiceFrequency(new InvoiceFrequency(9210000));
                // Minimum and maximum are both the customer's number, which equals its id in the
                // setup, so the run covers that one customer; the cast fits because the ids are
                // below the int range.
                dto.setMinCustomerNo((int) customer);
                dto.setMaxCustomerNo((int) customer);
                dto.setPwbCustomers(true);
                dto.setInvoiceDate(today);
                dto.setCutOffDate(today);
                // The in-advance window given to the run is exactly the period billed on last
                // month's invoice.
                dto.setFromDateInAdvance(Date.valueOf(START));
                dto.setToDateInAdvance(Date.valueOf(END));
                // Without this the lowered delivery of customer 9210002 would not be credited.
                dto.setGenerateCreditInvoice(credits);
                // An empty customer list is passed; only the DTO's number range points at the
                // customer.
                return Main.getBean(InvoiceGeneratorForCorrections.class).doGenerate(new ArrayList<Customer>(), dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
        // Joined with line breaks so a failed assertion shows one message per line.
        return String.join("\n", messages);
    }

    /** The correction invoice of the customer (its invoice other than the one of last month). */
    private static long correction(long customer, String messages) throws Exception {
        // The last-month invoice has the customer id as its own id, so excluding it leaves the
        // correction; max takes the highest id if there are several.
        long id = number("select max(INVOICEHEADER_ID) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?1 and INVOICEHEADER_ID <> ?1", customer);
        assertTrue("no correction invoice\n" + messages, id > 0);
        // 6 is the correction invoice type.
        assertEquals(6, number("select INVOICETYPE from INVOICEHEADER where INVOICEHEADER_ID = ?", id));
        // for the in-advance period of last month's invoice
        assertEquals(1, number("select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and STARTDATE = ? and ENDDATE = ? "
                + "and NEXTPERIODSTARTDATE = ? and NEXTPERIODENDDATE = ?", id, Date.valueOf(START), Date.valueOf(END), Date.valueOf(START), Date.valueOf(END)));
        // The id is returned so each test can read the correction's lines and report rows.
        return id;
    }

    @Test
    public void aRaisedStandardDeliveryIsBilledPerWeekOfTheInAdvancePeriodOnce() throws Exception {
        // correct() runs first, and its messages become the failure text if no correction is
        // found.
        long invoice = correction(9210001, correct(9210001, false));
        // 2 more pieces in each of the four weeks, at the price billed (1.00)
        assertEquals(8, number("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
        // 8 pieces × 1.00 = 8.00, times 100 to compare as a whole value: 800.
        assertEquals(800, number("select sum(AMOUNT) * 100 from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
        // Four cost center rows of 2, one per week, on the customer's cost center.
        assertEquals(4, number("select count(*) from COSTCENTERREPORT c join INVOICELINE l on l.INVOICELINE_ID = c.INVOICELINE_ID "
                + "where l.INVOICEHEADER_ID = ? and c.QUANTITY = 2 and c.COSTCENTER_ID = 9210001", invoice));
        // while that correction is not finalized the period is not corrected again
        String again = correct(9210001, false);
        // The second run reports the unfinalized correction in its messages instead of billing
        // again.
        assertTrue(again, again.contains("Not finalized correction invoices"));
        // Two invoices: last month's and the one correction.
        assertEquals(2, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 9210001"));
    }

    @Test
    public void aLoweredStandardDeliveryIsCreditedWhenCreditInvoicesAreAsked() throws Exception {
        // Credits are asked for, so the lowered quantity is billed as a negative difference.
        long invoice = correction(9210002, correct(9210002, true));
        // 1 piece less in each of the four weeks
        assertEquals(-4, number("select sum(BILLEDQTY) from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
        // -4 × 1.00 = -4.00, times 100: -400.
        assertEquals(-400, number("select sum(AMOUNT) * 100 from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
    }
}
