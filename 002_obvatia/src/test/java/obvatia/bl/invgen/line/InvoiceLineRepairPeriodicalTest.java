/*
 * Checks that periodical repair lines land on the customer's cost center when the repairs carry no
 * distribution point. The only database row is a cost center for the customer, written once in a
 * server session that stays open for the whole class. The helper builds an invoice header for
 * March 2030 in memory. It stubs the invoice entities with a single type 6 line type, and stubs
 * the down-payment generator so that it returns the given repairs. The generator is put in the
 * session cache while the repair bean runs in a transaction. The test then expects two one-piece
 * repairs to merge into one line of 2 on that cost center.
 */
package obvatia.bl.invgen.line;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.util.SessionCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Periodical repair lines (InvoiceLineRepair.doGeneratePeriodicalLines): repairs registered
 * without a distribution point are billed on the customer's default cost center, in one line per
 * subtype.
 */
public class InvoiceLineRepairPeriodicalTest {

    /**
     * The customer's id matches the fixture cost center's id, 9400001, which the test expects on
     * the report.
     */
    private static final long CUSTOMER = 9400001;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened once for the class and is ended only in the after-class
        // method.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // This is the only cost center written for the customer, so it is the one the repairs must
        // fall back to.
        TestServer.update("insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9400001, 'IVLCC', 'Repair cost center', ?)", CUSTOMER);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void repairsWithoutDistributionPointAreBilledOnTheDefaultCostCenter() throws Exception {
        ArrayList<RepairHistory> repairs = new ArrayList<RepairHistory>();
        repairs.add(repair(9400001));
        repairs.add(repair(9400002));
        InvoiceHeader header = generate(repairs);

        // Both repairs have the same type and category, so they merge into a single line.
        assertEquals(1, header.getInvoiceLines().size());
        InvoiceLine line = header.getInvoiceLines().get(0);
        // 1 + 1 = 2 pieces.
        assertEquals(2.0, line.getBilledQty(), 0.001);
        CostCenterReport report = (CostCenterReport) line.getAllCostCenterReportLines().get(0);
        assertEquals(9400001, report.getCostCenter().getID());
        assertEquals(2.0, report.getQuantity(), 0.001);
    }

    /** A contractor-owned repair of category 1, of one piece, registered in March 2030. */
    private static RepairHistory repair(long id) {
        // No distribution point is set on the repair, which is the case under test.
        RepairHistory rh = new RepairHistory(id);
        RepairType type = new RepairType(9400001);
        type.setCode("IVLR");
        type.setCategory(1);
        rh.setRepairType(type);
        rh.setBusinessUnit(new BusinessUnit(9400001));
        rh.setQuantity(1);
        // The repair date falls inside the header's 2030-03-01 to 2030-03-31 period.
        rh.setRepairDate(Timestamp.valueOf("2030-03-12 10:00:00"));
        return rh;
    }

    /** Runs the periodical repair lines of a March 2030 invoice of the customer on the repairs. */
    private static InvoiceHeader generate(ArrayList<RepairHistory> repairs) throws Exception {
        // The line type map is filled on the first call only, with one type 6 line type keyed by
        // 6. The plant language is reported as null.
        InvoiceEntities entities = new InvoiceEntities() {
            private final Map<Integer, InvoiceLineType> types = new HashMap<Integer, InvoiceLineType>();

            @Override
            public Map<Integer, InvoiceLineType> getInvoiceLineTypes() {
                if (types.isEmpty()) {
                    InvoiceLineType repair = new InvoiceLineType(9400006);
                    repair.setType(6);
                    repair.setFactoryDescription("Periodical repair");
                    types.put(6, repair);
                }
                return types;
            }

            @Override
            public Language getPlantLanguage() {
                return null;
            }
        };
        CustomerInvoiceGeneratorDownPayment generator = new CustomerInvoiceGeneratorDownPayment() {
            private final InvoiceSettingAndModulesReader settings = new InvoiceSettingAndModulesReader();

            @Override
            public InvoiceSettingAndModulesReader getSettingOrModule() {
                return settings;
            }

            @Override
            public void write_debugMessage(int level, String message) {
            }

            @Override
            public ArrayList getInitialCollection(CustomerCollection name) {
                // A fresh copy of the repairs is returned for the repair lines collection, and
                // null for every other collection.
                return name == CustomerCollection.REPAIRLINES ? new ArrayList<RepairHistory>(repairs) : null;
            }
        };
        generator.setInvoiceEntities(entities);
        Customer customer = new Customer(CUSTOMER);
        // Customer and currency exist only in memory; the currency keeps 2 decimals for both
        // prices and amounts.
        customer.setChargeRepairs(2);
        Currency currency = new Currency(9400001);
        currency.setDecimals(2);
        currency.setInvoiceAmountDecimals(2);
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setCurrency(currency);
        header.setInvoiceType(1);
        header.setStartDate(Date.valueOf("2030-03-01"));
        header.setEndDate(Date.valueOf("2030-03-31"));
        header.setInvoiceFrequency(new InvoiceFrequency(9400001));
        // The header starts with an empty, modifiable line list, and the generated line is read
        // back from it.
        header.setInvoiceLines(new ArrayList<InvoiceLine>());
        // The generator is registered in the session cache under this class and key while the bean
        // runs. The finally clears it again, even on failure.
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", generator);
        try {
            TestServer.inTransaction(() -> {
                // The lambda returns null, since it only fills the header and has no result of its
                // own.
                Main.getBean(InvoiceLineRepair.class).doGeneratePeriodicalLines(header);
                return null;
            });
        } finally {
            SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
        }
        return header;
    }
}
