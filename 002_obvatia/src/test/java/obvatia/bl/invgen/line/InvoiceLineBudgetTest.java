/*
 * Runs InvoiceLineBudget.doGeneratePeriodicalLines on a hand-built invoice header with one rent
 * line linked to budget IVB1. The bean's invoice header delegate is replaced by a proxy that
 * throws on every call. The generator is a down payment generator subclass that supplies EU tax
 * settings and one fixed budget, and drops debug messages. It is put in the session cache, and the
 * cache entry is cleared in finally. The test expects the delegate's exception to come out with
 * its message and the rent amount to stay at 100.
 */
package obvatia.bl.invgen.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SessionCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Budget lines (InvoiceLineBudget.doGeneratePeriodicalLines): the lines linked to a budget are
 * scaled to the budget price, so a budget price that cannot be read stops the invoice of the
 * customer instead of billing the linked lines at nothing.
 */
public class InvoiceLineBudgetTest {

    private static final long CUSTOMER = 4550101;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void aFailedBudgetPriceLookupStopsTheInvoiceInsteadOfZeroingTheBudgetLines() throws Exception {
        InvoiceLineProduct rent = new InvoiceLineProduct();
        // Rent line type 1, different from budget type 31, so the rent line is a linked line and
        // not the budget line.
        InvoiceLineType rentType = new InvoiceLineType(1);
        rentType.setType(1);
        rent.setInvoiceLineType(rentType);
        rent.setBudgetCode("IVB1");
        rent.setAmount(100.0);
        try {
            generate(rent);
            fail("the invoice was made without the budget price");
        } catch (ServerArchipelException expected) {
            // the customer is not invoiced
            assertEquals("Budget price not available", expected.getMessage());
        }
        // The amount is still 100, so the failure stopped the run before any scaling of the linked
        // line.
        assertEquals(100.0, rent.getAmount(), 0.001);
    }

    /**
     * Runs the budget lines of a March 2030 invoice of the customer, with one fixed budget IVB1,
     * on the invoice line, while the budget price cannot be read (tax definition EU).
     */
    private static void generate(InvoiceLine line) throws Exception {
        // Entities whose line type map holds only type 31 "Budget", filled on the first call and
        // reused after.
        InvoiceEntities entities = new InvoiceEntities() {
            private final Map<Integer, InvoiceLineType> types = new HashMap<Integer, InvoiceLineType>();

            @Override
            public Map<Integer, InvoiceLineType> getInvoiceLineTypes() {
                if (types.isEmpty()) {
                    InvoiceLineType budget = new InvoiceLineType(31);
                    budget.setType(31);
                    budget.setFactoryDescription("Budget");
                    types.put(31, budget);
                }
                return types;
            }
        };
        CustomerBudgetDefinition budget = new CustomerBudgetDefinition(4550101);
        budget.setCode("IVB1");
        budget.setDescription("Fixed budget");
        budget.setBudgetType(1);
        // Overrides only the settings, debug output and initial collections the budget lines read
        // in this run.
        CustomerInvoiceGeneratorDownPayment generator = new CustomerInvoiceGeneratorDownPayment() {
            private final InvoiceSettingAndModulesReader settings = new InvoiceSettingAndModulesReader() {
                @Override
                public String getTaxDefinition() {
                    return "EU";
                }
            };

            @Override
            public InvoiceSettingAndModulesReader getSettingOrModule() {
                return settings;
            }

            @Override
            public void write_debugMessage(int level, String message) {
            }

            @Override
            public ArrayList getInitialCollection(CustomerCollection name) {
                ArrayList<CustomerBudgetDefinition> budgets = new ArrayList<CustomerBudgetDefinition>();
                budgets.add(budget);
                // Answers only BUDGETS, with the one budget; any other collection name gets null.
                return name == CustomerCollection.BUDGETS ? budgets : null;
            }
        };
        generator.setInvoiceEntities(entities);
        Customer customer = new Customer(CUSTOMER);
        customer.setCustomerBudgetDef(true);
        customer.setCountry(new Country(4550101));
        customer.setDefaultBU(new BusinessUnit(4550101));
        Currency currency = new Currency(4550101);
        currency.setDecimals(2);
        currency.setInvoiceAmountDecimals(2);
        customer.setCurrency(currency);
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setCurrency(currency);
        header.setInvoiceType(1);
        header.setStartDate(Date.valueOf("2030-03-01"));
        header.setEndDate(Date.valueOf("2030-03-31"));
        header.setInvoiceFrequency(new InvoiceFrequency(4550101));
        header.setInvoiceLines(new ArrayList<InvoiceLine>());
        header.getInvoiceLines().add(line);
        // Session variable keyed by the abstract generator class, where the budget lines find this
        // generator; it is reset to null in finally so later code in the session does not see it.
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", generator);
        try {
            InvoiceLineBudget budgetLines = Main.getBean(InvoiceLineBudget.class);
            // the budget price of the database cannot be read
            Field field = InvoiceLineBudget.class.getDeclaredField("pdInvoiceHeader");
            field.setAccessible(true);
            field.set(budgetLines, Proxy.newProxyInstance(IPDInvoiceHeader.class.getClassLoader(), new Class<?>[] { IPDInvoiceHeader.class },
                    (proxy, method, args) -> {
                        throw new ServerArchipelException("Budget price not available", "budgetprice");
                    }));
            // Runs inside a transaction; the exception leaves inTransaction and reaches the test's
            // catch.
            TestServer.inTransaction(() -> {
                budgetLines.doGeneratePeriodicalLines(header);
                return null;
            });
        } finally {
            SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
        }
    }
}
