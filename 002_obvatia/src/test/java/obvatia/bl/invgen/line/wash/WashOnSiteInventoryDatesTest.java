/*
 * Runs processOnSiteInvetory for one customer product whose wash is billed on soil from on-site
 * inventory adjustments. There are two adjustments of the same distribution point a week apart, of
 * 5 and 7 pieces, with wash prices of 1.0 and 2.0 for those two dates. Afterwards the test reads
 * the cost center report lines filed for the point and size definition, grouped per price key. It
 * checks that 5 pieces sit under price 1.0 and 7 under 2.0. An anonymous settings reader gives
 * fixed answers, and an anonymous generator returns it and is put in the session cache. The class
 * setup and teardown open and close a nested session.
 */
package obvatia.bl.invgen.line.wash;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.TestServer;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.SessionCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Wash based on soil from the on-site inventory (InvoiceLineWashUtilityBean.processOnSiteInvetory):
 * the soiled quantities of two inventory dates of one cost center are billed each at the wash
 * price of its own date, not merged at the price of the first date.
 */
public class WashOnSiteInventoryDatesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opened once for the class and closed in endSession, after the generator entry in the
        // session cache has been cleared.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        // Removes the generator the test registered, so the entry does not outlive this class in
        // the running server.
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
        AppServer.endNestedSession();
    }

    @Test
    public void eachInventoryDateIsBilledAtItsOwnPrice() throws Exception {
        // Fixed answers: on-site inventory recording on, every module absent, not the EUT company,
        // and price determination method 2.
        InvoiceSettingAndModulesReader settings = new InvoiceSettingAndModulesReader() {
            @Override
            public boolean isRecOnSiteInventory() {
                return true;
            }

            @Override
            public boolean hasModule(String moduleName) {
                return false;
            }

            @Override
            public boolean isForCompanyEUT() {
                return false;
            }

            @Override
            public int getInvoicePriceDeterminationMethod() {
                return 2;
            }
        };
        CustomerInvoiceGeneratorDownPayment generator = new CustomerInvoiceGeneratorDownPayment() {
            @Override
            public InvoiceSettingAndModulesReader getSettingOrModule() {
                return settings;
            }

            @Override
            public void write_debugMessage(int level, String message) {
            }
        };
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", generator);

        Date first = Date.valueOf("2030-03-04");
        Date second = Date.valueOf("2030-03-11");
        // The point and its cost center share id 95000001, and the result is later looked up by
        // this point together with the customer product's size definition.
        DistributionPoint point = new DistributionPoint(95000001);
        point.setCostCenter(new CostCenter(95000001));
        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
        plpdp.setDistributionPoint(point);
        // Both adjustments refer to the same product list entry and so to one cost center. Only
        // their dates and quantities differ, which is what lets the test tell them apart by price.
        ArrayList<OnSiteInventoryAdjustment> inventory = new ArrayList<OnSiteInventoryAdjustment>();
        inventory.add(adjustment(plpdp, first, 5));
        inventory.add(adjustment(plpdp, second, 7));

        ProductListPerCustomer plpc = new ProductListPerCustomer(95000001);
        plpc.setProduct(new Product(95000001));
        plpc.setSizeDefinition(new SizeDefinition(95000001));
        plpc.setFinishingMethod(new FinishingMethod(95000001));
        plpc.setBillingMethod(3);
        plpc.setInvWashBasedOnSoil(true);
        plpc.setOnSiteInventoryAdjustmentLines(inventory);

        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(new Customer(95000001));
        header.setInvoiceFrequency(new InvoiceFrequency(0));
        // The per-price-per-size maps and the distinct cost center list are initialised and an
        // empty on-site inventory update list is set before the call. The report map is read back
        // afterwards.
        InvoiceEntitiesWash wash = new InvoiceEntitiesWash();
        wash.initializePerPricePerSizeHashMaps();
        wash.initializeDistinctCostCenters();
        wash.setOnSiteInventoryForUpdate(new ArrayList());
        // Prices are keyed by inventory date: the first date maps to 1.0 and the second, a week
        // later, to 2.0.
        HashMap<Date, Double> prices = new HashMap<Date, Double>();
        prices.put(first, 1.0);
        prices.put(second, 2.0);
        wash.setAllActiveWASHPricesPerDate(prices);

        TestServer.inTransaction(() -> {
            Main.getBean(InvoiceLineWashUtilityBean.class).processOnSiteInvetory(generator, header, plpc, null, wash);
            return null;
        });

        // Report lines are stored under an ObjectKeyValueForSDL of size definition and point, then
        // per price under a KeyStructure holding the price.
        HashMap perPrice = (HashMap) wash.getCostCenterReportLinesPerPricePerSize()
                .get(new ObjectKeyValueForSDL(plpc.getSizeDefinition(), point));
        // If both dates were merged at the first price, this would read 12 and the next assertion
        // 0.
        assertEquals(5.0, quantity(perPrice, 1.0), 0.001);
        assertEquals(7.0, quantity(perPrice, 2.0), 0.001);
    }

    private static OnSiteInventoryAdjustment adjustment(ProductListPerDistributionPoint plpdp, Date date, int quantity) {
        OnSiteInventoryAdjustment a = new OnSiteInventoryAdjustment();
        a.setProductListPerDistribPoint(plpdp);
        a.setInventoryDate(date);
        a.setQuantity(quantity);
        return a;
    }

    /**
     * Sums the quantities of the report lines under the KeyStructure for the given price. A price
     * with no lines gives 0, so a missing group fails the assertion with a value instead of a null
     * pointer.
     */
    private static double quantity(HashMap perPrice, double price) {
        ArrayList lines = (ArrayList) perPrice.get(new KeyStructure("", price, ""));
        double sum = 0;
        if (lines != null) {
            for (Object o : lines) {
                sum += ((obvatia.bl.billing.CostCenterReport) o).getQuantity();
            }
        }
        return sum;
    }
}
