package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G10: a customer's invoice frequency is carried into all its customer activities
 * (CustomerService.updateInvoiceFrequencyInCustomerActivities). The frequencies 0 and 200 stand for
 * "the plant's": the smallest frequency of the user's plant (not 0, 200 or 5) is taken; when the plant
 * has none the activities stay as they are. Plant 9870202 has frequencies 5, 9870212 and 9870211;
 * plant 9870201 has none. Customers 9870201..9870204 with two activities each on frequency 9870299.
 */
public class CustomerActivitiesInvoiceFrequencyTest {

    private static CustomerService customerService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        customerService = Main.getBean(CustomerService.class);
        for (long frequency : new long[] { 5, 9870212, 9870211 }) {
            // Frequency 5 of plant 9870202 is one the rule skips, so 9870211 is the smallest that
            // can be taken.
            TestServer.update("insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (9870202, ?, 1)", frequency);
        }
        for (int c = 1; c <= 4; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Activities frequency')", 9870200 + c, 9870200 + c);
            for (int a = 1; a <= 2; a++) {
                // Activities 1 and 2 of each customer start on 9870299, which no plant has. Any
                // change is therefore visible.
                TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEFREQUENCY_ID) values (?, ?, 9870299)", 9870200 + c, a);
            }
        }
    }

    /** Sets the customer's frequency as a user of the plant does, and answers the frequencies of its activities. */
    private static List<Long> update(long plantID, long customerID, long frequencyID) throws Exception {
        Customer customer = new Customer(customerID);
        customer.setInvoiceFrequency(new InvoiceFrequency(frequencyID));
        // A dummy session of the plant acts as the user's plant. It is ended in finally so later
        // tests run in the outer session again.
        AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(plantID)));
        try {
            TestServer.inTransaction(() -> {
                customerService.updateInvoiceFrequencyInCustomerActivities(customer);
                return null;
            });
        } finally {
            AppServer.endNestedSession();
        }
        return frequencies(customerID);
    }

    private static List<Long> frequencies(long customerID) throws Exception {
        // Min and max together: equal values mean every activity of the customer carries that one
        // frequency.
        return Arrays.asList(((Number) TestServer.query("select min(INVOICEFREQUENCY_ID) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID))
                .longValue(), ((Number) TestServer.query("select max(INVOICEFREQUENCY_ID) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID))
                .longValue());
    }

    @Test
    public void ownFrequencyGoesToAllActivitiesOfTheCustomerOnly() throws Exception {
        assertEquals(Arrays.asList(9870212L, 9870212L), update(9870202, 9870201, 9870212));
        // Customer 9870202 was not updated and keeps 9870299, so only the given customer's
        // activities change.
        assertEquals(Arrays.asList(9870299L, 9870299L), frequencies(9870202));
    }

    @Test
    public void plantFrequencyIsTheSmallestOfThePlant() throws Exception {
        // 0 means the plant's frequency. 5 is skipped, and the smaller of 9870211 and 9870212 is
        // 9870211.
        assertEquals(Arrays.asList(9870211L, 9870211L), update(9870202, 9870203, 0));
    }

    @Test
    public void plantWithoutFrequenciesLeavesTheActivities() throws Exception {
        // Plant 9870201 has no frequencies, so 200 leaves the activities on 9870299.
        assertEquals(Arrays.asList(9870299L, 9870299L), update(9870201, 9870204, 200));
    }
}
