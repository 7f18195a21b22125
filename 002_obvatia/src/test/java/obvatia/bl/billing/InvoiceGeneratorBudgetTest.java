/*
 * Checks that InvoiceGenerator.createBudgetInvoiceLines fails with a ServerArchipelException
 * naming BUDGETPRICE when the budget price cannot be read, rather than billing the budget line at
 * nothing. startServer inserts budget IGB1 for the customer covering 2030, then opens a nested
 * session that may give the server session a business unit. The test builds a March 2030 invoice
 * header in memory with one 100.0 line on that budget and runs the generator in a transaction.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Budget lines of the older generator (InvoiceGenerator_1.createBudgetInvoiceLines): the lines
 * of a budget are scaled to the budget price, so a budget price that cannot be read (the test
 * database has no budgetprice function) stops the invoice of the customer instead of billing the
 * lines at nothing.
 */
public class InvoiceGeneratorBudgetTest {

    /**
     * Also used as the id of the budget definition and of the currency, country and business unit
     * objects.
     */
    private static final long CUSTOMER = 4550301;

    /**
     * Records whether this class gave the server session its business unit, so endSession clears
     * it only in that case.
     */
    private static boolean gaveBusinessUnit;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        update("insert into CUSTOMERBUDGETDEFINITION (CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, "
                + "BUDGETTYPE, USEDFORINVOICING) values (4550301, ?, 'IGB1', 'Fixed budget', DATE '2030-01-01', DATE '2030-12-31', 1, 'Y')", CUSTOMER);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        gaveBusinessUnit = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (gaveBusinessUnit) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void aFailedBudgetPriceLookupStopsTheInvoiceInsteadOfZeroingTheBudgetLines() throws Exception {
        InvoiceGenerator generator = Main.getBean(InvoiceGenerator.class);
        // Only slot 31 is filled; the other slots of the 35 stay null.
        generator.invoiceLineTypes = new InvoiceLineType[35];
        generator.invoiceLineTypes[31] = new InvoiceLineType(31);
        generator.invoiceLineTypes[31].setType(31);
        generator.taxDefinition = "EU";
        InvoiceLineProduct rent = new InvoiceLineProduct();
        rent.setInvoiceLineType(new InvoiceLineType(1));
        rent.setBudgetCode("IGB1");
        // This amount is checked unchanged after the failure.
        rent.setAmount(100.0);
        Currency currency = new Currency(4550301);
        currency.setDecimals(2);
        currency.setInvoiceAmountDecimals(2);
        Customer customer = new Customer(CUSTOMER);
        customer.setCountry(new Country(4550301));
        customer.setCurrency(currency);
        customer.setDefaultBU(new BusinessUnit(4550301));
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setCurrency(currency);
        // March 2030 lies inside the budget's 2030 period.
        header.setStartDate(Date.valueOf("2030-03-01"));
        header.setEndDate(Date.valueOf("2030-03-31"));
        header.setInvoiceFrequency(new InvoiceFrequency(0));
        header.setInvoiceLines(new ArrayList<InvoiceLine>());
        header.getInvoiceLines().add(rent);
        try {
            TestServer.inTransaction(() -> {
                generator.createBudgetInvoiceLines(null, null, header, CUSTOMER);
                return null;
            });
            // Reached only if the generator returns without throwing.
            fail("the invoice was made without the budget price");
        } catch (ServerArchipelException expected) {
            // the customer is not invoiced
            assertTrue(expected.toString(), expected.toString().contains("BUDGETPRICE"));
        }
        // The line keeps its 100.0 and is not scaled to zero.
        assertEquals(100.0, rent.getAmount(), 0.001);
    }
}
