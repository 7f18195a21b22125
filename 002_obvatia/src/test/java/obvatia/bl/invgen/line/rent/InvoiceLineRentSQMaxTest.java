/*
 * Builds a rent invoice in memory and checks how status quo max items become invoice lines. The
 * test makes two circulation items and two matching product list entries. generate wires three
 * stubs: a down-payment customer invoice generator whose SQMAX collection returns those items, an
 * invoice-entities stub holding one rent line type, and a rent price map keyed by the last day of
 * the invoice week. The generator is put into the session cache before the rent calls and cleared
 * in a finally block afterwards. The rent bean is then called once per product list entry inside
 * one server transaction, and all lines land on the same header.
 */
package obvatia.bl.invgen.line.rent;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SessionCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rent lines from the status quo max items (InvoiceLineRentSQMax.createRENTInvoiceLinesFromSQMaxItem):
 * rent stop quantities make a free-of-charge line of subtype 45, while the rent lines of the
 * product list entries billed after it keep the plain rent line type.
 */
public class InvoiceLineRentSQMaxTest {

    /**
     * Every date in the test comes from this constant: the status quo year and week, the header's
     * invoice, start and end dates, and the price key on the week's last day.
     */
    private static final Date INVOICE_DATE = Date.valueOf("2030-03-13");

    /**
     * Records whether startServer set a business unit on the server session, so endSession clears
     * only a business unit this class put there.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opened first so the business unit below is set on the server session the invoice run
        // uses; endSession closes it again.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // the rent lines are booked to the business unit of the session
        businessUnitSet = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void rentLinesAfterAFreeOfChargeLineKeepThePlainRentLineType() throws Exception {
        // entry 4550001: 5 pieces rented, 2 of them under rent stop; entry 4550002: 4 pieces rented
        SQMaxItemInCirculation withRentStop = item(4550001, 5, 2);
        // The second item has no rent stop quantity, so its entry should give only a plain rent
        // line.
        SQMaxItemInCirculation withoutRentStop = item(4550002, 4, 0);
        ArrayList<SQMaxItemInCirculation> items = new ArrayList<SQMaxItemInCirculation>();
        items.add(withRentStop);
        items.add(withoutRentStop);
        InvoiceHeader header = generate(items, plpc(4550001), plpc(4550002));

        // Lines from both entries land on the one header in call order, so the second entry's rent
        // line comes after the first entry's free-of-charge line.
        assertEquals(3, header.getInvoiceLines().size());
        InvoiceLine freeOfCharge = header.getInvoiceLines().get(1);
        assertEquals(45L, freeOfCharge.getInvoiceLineSubType());
        // The subtype 45 must show both on the line itself and in the subtype list of its line
        // type.
        assertEquals(45L, ((InvoiceLineSubType) freeOfCharge.getInvoiceLineType().getSubType().get(0)).getSubtype());
        InvoiceLine laterRent = header.getInvoiceLines().get(2);
        // The second entry bills its 4 rented pieces at the stub price of 10, giving 40.
        assertEquals(40.0, laterRent.getAmount(), 0.001);
        // The entities stub hands out a single rent InvoiceLineType object, so a subtype attached
        // to it for the free-of-charge line would also show here; an empty subtype list proves the
        // later rent line kept the plain type.
        assertEquals(0, laterRent.getInvoiceLineType().getSubType().size());
    }

    /** A status quo max item of the invoice week for the product, size and finishing method id. */
    private static SQMaxItemInCirculation item(long id, int rented, int rentStop) {
        // Year and week come from the invoice date, so the item falls in the week whose last day
        // keys the rent price.
        StatusQuoHeader sq = new StatusQuoHeader(id);
        sq.setYear(ABSUtil.getYearNumberOfWeek(INVOICE_DATE));
        sq.setWeek(ABSUtil.getWeekNumber(INVOICE_DATE));
        sq.setStatusQuoDate(INVOICE_DATE);
        SQMaxItemInCirculation item = new SQMaxItemInCirculation(id);
        item.setStatusQuoHeader(sq);
        item.setProduct(new Product(id));
        // Product, size and finishing method all take the same id, so an item and an entry built
        // from one id carry the same three values.
        item.setSizeDefinition(size(id));
        item.setFinishingMethod(new FinishingMethod(id));
        // Both items share one cost center; only the product, size and finishing method tell them
        // apart.
        item.setCostCenter(new CostCenter(4550001));
        item.setQtyRentedPerPiece(rented);
        item.setQtyRentStop(rentStop);
        return item;
    }

    /** A product list entry of the product, size and finishing method id. */
    private static ProductListPerCustomer plpc(long id) {
        ProductListPerCustomer plpc = new ProductListPerCustomer(id);
        plpc.setProduct(new Product(id));
        plpc.setSizeDefinition(size(id));
        plpc.setFinishingMethod(new FinishingMethod(id));
        plpc.setRentBusinessUnit(new BusinessUnit(4550001));
        // The active window spans the invoice date, so the entry counts as active for the run.
        plpc.setDateActive(Date.valueOf("2020-01-01"));
        plpc.setDateInactive(Date.valueOf("2099-12-31"));
        return plpc;
    }

    private static SizeDefinition size(long id) {
        SizeDefinition size = new SizeDefinition(id);
        // Every size gets the same code; only its id differs.
        size.setCode("M");
        return size;
    }

    /**
     * Runs the SQ max rent of a direct invoice (frequency 0) of 2030-03-13 for each product list
     * entry in turn, at a rent price of 10.
     */
    private static InvoiceHeader generate(ArrayList<SQMaxItemInCirculation> items, ProductListPerCustomer... plpcs) throws Exception {
        // Returns a map filled on the first call with type 1 only, the rent type, and hands back
        // the same map and InvoiceLineType object on every later call.
        InvoiceEntities entities = new InvoiceEntities() {
            private final Map<Integer, InvoiceLineType> types = new HashMap<Integer, InvoiceLineType>();

            @Override
            public Map<Integer, InvoiceLineType> getInvoiceLineTypes() {
                if (types.isEmpty()) {
                    InvoiceLineType rent = new InvoiceLineType(1);
                    rent.setType(1);
                    rent.setFactoryDescription("Rent");
                    types.put(1, rent);
                }
                return types;
            }
        };
        // Settings come from a fresh reader and debug output is dropped. Only the SQMAX collection
        // is answered, with the test items; any other collection gives null.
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
                return name == CustomerCollection.SQMAX ? items : null;
            }
        };
        generator.setInvoiceEntities(entities);
        HashMap<Date, Double> prices = new HashMap<Date, Double>();
        // The single rent price of 10 is keyed by the last day of the invoice week; the rent stub
        // returns this map for every entry.
        prices.put(ABSUtil.getDateLastDayOfWeek(INVOICE_DATE), 10.0);
        InvoiceLineRentInvoiceEntities rentEntities = new InvoiceLineRentInvoiceEntities() {
            @Override
            public HashMap<Date, Double> getAllActiveRENTPricesPerDate(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                    AbstractCustomerInvoiceGenerator<?> custInvGen) {
                return prices;
            }
        };
        Currency currency = new Currency(4550001);
        currency.setDecimals(2);
        currency.setInvoiceAmountDecimals(2);
        Customer customer = new Customer(4550001);
        customer.setCurrency(currency);
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setCurrency(currency);
        header.setInvoiceType(1);
        header.setInvoiceDate(INVOICE_DATE);
        header.setStartDate(INVOICE_DATE);
        header.setEndDate(INVOICE_DATE);
        header.setInvoiceFrequency(new InvoiceFrequency(0));
        header.setInvoiceLines(new ArrayList<InvoiceLine>());
        // The generator is reset to null in finally, so a failing run does not leave it in the
        // session for later tests.
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", generator);
        try {
            TestServer.inTransaction(() -> {
                for (ProductListPerCustomer plpc : plpcs) {
                    // Each entry is passed both as the plpc argument and in the slot before the
                    // rent entities; the items and prices are the same for every call.
                    Main.getBean(InvoiceLineRentSQMax.class).createRENTInvoiceLinesFromSQMaxItem(header, INVOICE_DATE, plpc, items,
                            prices, null, plpc, rentEntities);
                }
                return null;
            });
        } finally {
            SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
        }
        return header;
    }
}
