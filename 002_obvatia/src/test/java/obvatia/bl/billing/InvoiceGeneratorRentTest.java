package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rent lines of the older generator from the status quo max items
 * (InvoiceGenerator_Rent.createRENTInvoiceLinesFromSQMaxItem): rent stop quantities make a
 * free-of-charge line of subtype 45, while a rent line of nothing billed after it is still left
 * off the invoice, as zero amount lines are.
 */
public class InvoiceGeneratorRentTest {

    private static final Date INVOICE_DATE = Date.valueOf("2030-03-13");

    private static boolean gaveBusinessUnit;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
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
    public void aZeroRentLineAfterAFreeOfChargeLineStaysOffTheInvoice() throws Exception {
        // entry 4550201: 5 pieces rented at 10, 2 of them under rent stop; entry 4550202: 4 pieces rented at 0
        ArrayList<SQMaxItemInCirculation> items = new ArrayList<SQMaxItemInCirculation>();
        items.add(item(4550201, 5, 2));
        items.add(item(4550202, 4, 0));
        InvoiceGenerator generator = Main.getBean(InvoiceGenerator.class);
        generator.invoiceLineTypes = new InvoiceLineType[35];
        generator.invoiceLineTypes[1] = new InvoiceLineType(1);
        generator.invoiceLineTypes[1].setType(1);
        // ZEROAMOUNTINVOICELINES 3: zero amount lines are left off
        generator.zeroLines = false;
        InvoiceHeader header = header();
        generator.createRENTInvoiceLinesFromSQMaxItem(null, null, header, INVOICE_DATE, plpc(4550201), items, prices(10.0), null);
        generator.createRENTInvoiceLinesFromSQMaxItem(null, null, header, INVOICE_DATE, plpc(4550202), items, prices(0.0), null);

        // the rent line of entry 4550201 and its free-of-charge line
        assertEquals(2, header.getInvoiceLines().size());
        assertEquals(45L, header.getInvoiceLines().get(1).getInvoiceLineSubType());
    }

    /**
     * The in arrear rent of the status quo items (InvoiceGenerator.createRENTInArrearInvoiceLinesFromSQItem)
     * gives subtype 45 to its free-of-charge line alone, not to the shared rent line type.
     */
    @Test
    public void theRentLineTypeKeepsNoFreeOfChargeSubtypeAfterAnInArrearFreeOfChargeLine() throws Exception {
        InvoiceGenerator generator = generatorWithRentType();
        ProductListPerCustomer plpc = focPlpc(4550203);
        generator.allProcessingBUPerActivity = new Hashtable();
        generator.allProcessingBUPerActivity.put(plpc.getProduct().getProductGroup().getActivity(), new ArrayList());
        // 2 free issued pieces of the invoice week
        DTOSQItemsInCirculation sq = new DTOSQItemsInCirculation(4550203);
        sq.setStatusQuoHeader(item(4550203, 0, 0).getStatusQuoHeader());
        sq.setProductID(4550203);
        sq.setSizeDefID(4550203);
        sq.setFinishingMethodID(4550203);
        sq.setCostCenterID(4550201);
        sq.setWearerEmploymentID(-1);
        sq.setFreeIssuedCircInv(2);
        ArrayList<DTOSQItemsInCirculation> sqLines = new ArrayList<DTOSQItemsInCirculation>();
        sqLines.add(sq);
        InvoiceHeader header = header();
        Method inArrear = InvoiceGenerator.class.getDeclaredMethod("createRENTInArrearInvoiceLinesFromSQItem", ProxyCallbackProgressListener.class,
                ScheduledProcessLogFile.class, InvoiceHeader.class, Date.class, ProductListPerCustomer.class, WearerEmployment.class, ArrayList.class,
                Hashtable.class, Hashtable.class);
        inArrear.setAccessible(true);
        inArrear.invoke(generator, null, null, header, INVOICE_DATE, plpc, null, sqLines, new Hashtable(), prices(10.0));

        assertEquals(45L, header.getInvoiceLines().get(0).getInvoiceLineSubType());
        assertEquals(0, generator.invoiceLineTypes[1].getSubType().size());
    }

    /**
     * The in advance rent of the status quo items (InvoiceGeneratorInAdvance.createRENTInAdvanceInvoiceLinesFromSQItem):
     * the advance line made after the free-of-charge advance line keeps the plain rent line type.
     */
    @Test
    public void anAdvanceLineAfterAFreeOfChargeAdvanceLineKeepsThePlainRentLineType() throws Exception {
        InvoiceGenerator generator = generatorWithRentType();
        generator.lastYearSQItemsInCirculation = ABSUtil.getYearNumberOfWeek(INVOICE_DATE);
        generator.lastWeekSQItemsInCirculation = ABSUtil.getWeekNumber(INVOICE_DATE);
        // 3 pieces rented and 2 issued free in the week of the last status quo
        SQMaxItemInCirculation max = item(4550204, 0, 0);
        SQItemInCirculation sq = new SQItemInCirculation(4550204);
        sq.setStatusQuoHeader(max.getStatusQuoHeader());
        sq.setProduct(max.getProduct());
        sq.setSizeDefinition(max.getSizeDefinition());
        sq.setFinishingMethod(max.getFinishingMethod());
        DistributionPoint dip = new DistributionPoint(4550204);
        dip.setCostCenter(new CostCenter(4550201));
        sq.setDistributionPoint(dip);
        sq.setQtyRentedPerPiece(3);
        sq.setFreeIssuedCircInv(2);
        ArrayList<SQItemInCirculation> sqLines = new ArrayList<SQItemInCirculation>();
        sqLines.add(sq);
        InvoiceHeader header = header();
        header.setShouldGetInAdvanceLines(true);
        header.setNextPeriodStartDate(ABSUtil.getDatePlusWeeks(INVOICE_DATE, 1));
        header.setNextPeriodEndDate(ABSUtil.getDatePlusWeeks(INVOICE_DATE, 2));
        header.setNextPeriodNoWeeks(1);
        generator.createRENTInAdvanceInvoiceLinesFromSQItem(null, null, header, INVOICE_DATE, focPlpc(4550204), null, sqLines, null,
                new Hashtable(), 0, 0, 0, 0, new ArrayList(), new ArrayList());

        InvoiceLine freeOfCharge = header.getInvoiceLines().get(0);
        assertEquals(45L, freeOfCharge.getInvoiceLineSubType());
        InvoiceLine advance = header.getInvoiceLines().get(header.getInvoiceLines().size() - 1);
        assertEquals(7L, advance.getInvoiceLineSubType());
        assertEquals(0, advance.getInvoiceLineType().getSubType().size());
    }

    /** The generator with only the plain rent line type. */
    private static InvoiceGenerator generatorWithRentType() {
        InvoiceGenerator generator = Main.getBean(InvoiceGenerator.class);
        generator.invoiceLineTypes = new InvoiceLineType[35];
        generator.invoiceLineTypes[1] = new InvoiceLineType(1);
        generator.invoiceLineTypes[1].setType(1);
        return generator;
    }

    /** A product list entry that shows free-of-charge rent on the invoice, active 2020 to 2099. */
    private static ProductListPerCustomer focPlpc(long id) {
        ProductListPerCustomer plpc = plpc(id);
        ProductGroup group = new ProductGroup(id);
        group.setActivity(new Activity(id));
        plpc.getProduct().setProductGroup(group);
        plpc.setShowFOCRentOnInvoice(true);
        plpc.setDateActive(Date.valueOf("2020-01-01"));
        plpc.setDateInactive(Date.valueOf("2099-12-31"));
        plpc.setDateUtilCorrection(Date.valueOf("2099-12-31"));
        return plpc;
    }

    /** A status quo max item of the invoice week for the product, size and finishing method id. */
    private static SQMaxItemInCirculation item(long id, int rented, int rentStop) {
        StatusQuoHeader sq = new StatusQuoHeader(id);
        sq.setYear(ABSUtil.getYearNumberOfWeek(INVOICE_DATE));
        sq.setWeek(ABSUtil.getWeekNumber(INVOICE_DATE));
        sq.setStatusQuoDate(INVOICE_DATE);
        SQMaxItemInCirculation item = new SQMaxItemInCirculation(id);
        item.setStatusQuoHeader(sq);
        item.setProduct(new Product(id));
        item.setSizeDefinition(new SizeDefinition(id));
        item.setFinishingMethod(new FinishingMethod(id));
        item.setCostCenter(new CostCenter(4550201));
        item.setQtyRentedPerPiece(rented);
        item.setQtyRentStop(rentStop);
        return item;
    }

    /** A product list entry of the product, size and finishing method id. */
    private static ProductListPerCustomer plpc(long id) {
        ProductListPerCustomer plpc = new ProductListPerCustomer(id);
        plpc.setProduct(new Product(id));
        SizeDefinition size = new SizeDefinition(id);
        size.setCode("M");
        plpc.setSizeDefinition(size);
        plpc.setFinishingMethod(new FinishingMethod(id));
        plpc.setRentBusinessUnit(new BusinessUnit(4550201));
        return plpc;
    }

    /** The rent price of the invoice week. */
    private static Hashtable<Date, Double> prices(double price) {
        Hashtable<Date, Double> prices = new Hashtable<Date, Double>();
        prices.put(ABSUtil.getDateLastDayOfWeek(INVOICE_DATE), price);
        return prices;
    }

    /** A direct invoice (frequency 0) of 2030-03-13. */
    private static InvoiceHeader header() {
        Currency currency = new Currency(4550201);
        currency.setDecimals(2);
        currency.setInvoiceAmountDecimals(2);
        Customer customer = new Customer(4550201);
        customer.setCurrency(currency);
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setCurrency(currency);
        header.setInvoiceDate(INVOICE_DATE);
        header.setStartDate(INVOICE_DATE);
        header.setEndDate(INVOICE_DATE);
        header.setInvoiceFrequency(new InvoiceFrequency(0));
        header.setInvoiceLines(new ArrayList<InvoiceLine>());
        return header;
    }
}
