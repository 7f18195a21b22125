package obvatia.bl.invgen.line.wash;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free-of-charge quantities of wash invoicing (InvoiceLineWashUtilityBean.processFreeOfCharge,
 * which the periodical wash lines call): the standard delivery line of the distribution point for
 * the product, size and finishing method, active at the invoice end, takes its free quantity once
 * from the wash quantity of the point's cost center, whichever other cost centers the invoice has;
 * a free quantity per period is taken in each week of a weekly invoice frequency.
 */
public class WashFreeOfChargeTest {

    /**
     * Starts the test server once for the class and opens a nested server session, which
     * endSession closes after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The weekly invoice frequency; the per-period test passes it by its id 9031001, the other
        // test passes 0.
        TestServer.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER) values (9031001, 'WFC weekly', 10)");
        // Ward of customer 9031001, the customer put on the invoice header, holding both points.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9031001, 9031001, 1, 'WFC ward', 'Y')");
        // One delivery scheme shared by the standard delivery lines of both points.
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9031001, 'WFCW', 1, 0)");
        // 3 pieces free per invoice (free quantity frequency 1) on point 9031001, per period (0) on point 9031002
        line(9031001, 1);
        line(9031002, 0);
    }

    /** A point of cost center id with a standard delivery line of product, size and finishing method id and 3 pieces free. */
    private static void line(long id, int freeQtyFrequency) throws Exception {
        // Point, point number and cost center all take the same id, so processFreeOfCharge can use
        // the point id for the cost center, product, size and finishing method.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
                + "values (?, 9031001, ?, 'WFC point', 'Y', ?)", id, id, id);
        // Active from 2020 to 2099, so the March 2030 invoice end falls inside it.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, 9031001, ?, ?, ?, DATE '2020-01-01', DATE '2099-12-31')", id, id, id, id);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) "
                + "values (?, ?, ?)", id, id, id);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", id, id);
        // QTYFREEOFCHARGE 3 is what both tests subtract: 10 washed less 3 free leaves 7.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                + "DATEACTIVE, DATEINACTIVE, QTYFREEOFCHARGE, FREEQTYFREQUENCY) values (?, ?, ?, 9031001, DATE '2020-01-01', DATE '2099-12-31', 3, ?)",
                id, id, id, freeQtyFrequency);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void freeQuantityOfTheStandardLineIsTakenOnceFromItsCostCenter() throws Exception {
        // 10 washed pieces on the point's cost center and 10 on another cost center of the invoice
        CostCenterReport washed = report(9031001, 10);
        // The second argument of report is the week, not a quantity: both reports are in week 10
        // with 10 pieces each, and cost center 9999999 has no point.
        CostCenterReport otherWashed = report(9999999, 10);
        CostCenterInvoiceLine invoiced = processFreeOfCharge(9031001, 0, washed, otherWashed);
        assertEquals(7.0, washed.getQuantity(), 0.001);
        // The invoice line of the point's cost center drops by the same 3 as its report.
        assertEquals(7.0, invoiced.getQuantity(), 0.001);
        // The other cost center's pieces are untouched.
        assertEquals(10.0, otherWashed.getQuantity(), 0.001);
    }

    @Test
    public void freeQuantityPerPeriodIsTakenInEachWeekOfAWeeklyInvoice() throws Exception {
        // Same cost center in weeks 10 and 11, so the invoice holds one cost center and the weekly
        // frequency takes 3 from each week.
        CostCenterReport week10 = report(9031002, 10);
        CostCenterReport week11 = report(9031002, 11);
        processFreeOfCharge(9031002, 9031001, week10, week11);
        assertEquals(7.0, week10.getQuantity(), 0.001);
        assertEquals(7.0, week11.getQuantity(), 0.001);
    }

    /**
     * Runs the free-of-charge step of a March 2030 invoice of the frequency for the wash of the
     * point's product, size and finishing method (all with the point's id) with the washed
     * quantities; answers the invoice quantity of the point's cost center.
     */
    private static CostCenterInvoiceLine processFreeOfCharge(long pointId, long frequencyId, CostCenterReport... washed) throws Exception {
        // Supplies its own settings reader and drops debug messages, so the step runs without a
        // real generator setup.
        CustomerInvoiceGeneratorDownPayment generator = new CustomerInvoiceGeneratorDownPayment() {
            // One reader per generator, so every call of getSettingOrModule answers the same
            // instance.
            private final InvoiceSettingAndModulesReader settings = new InvoiceSettingAndModulesReader();

            @Override
            public InvoiceSettingAndModulesReader getSettingOrModule() {
                return settings;
            }

            @Override
            public void write_debugMessage(int level, String message) {
            }
        };
        Customer customer = new Customer(9031001);
        customer.setSplitInvoices(2);
        InvoiceHeader header = new InvoiceHeader();
        header.setCustomer(customer);
        header.setInvoiceType(1);
        header.setStartDate(Date.valueOf("2030-03-01"));
        header.setEndDate(Date.valueOf("2030-03-31"));
        header.setInvoiceFrequency(new InvoiceFrequency(frequencyId));
        // Carries the point id, matching the PRODUCTLISTPERCUSTOMER row inserted with that id.
        ProductListPerCustomer plpc = new ProductListPerCustomer(pointId);
        plpc.setProduct(new Product(pointId));
        plpc.setFinishingMethod(new FinishingMethod(pointId));

        InvoiceEntitiesWash wash = new InvoiceEntitiesWash();
        wash.initializePerPricePerSizeHashMaps();
        wash.initializeDistinctCostCenters();
        ArrayList<Object> invoiced = new ArrayList<Object>();
        // One invoice line per distinct cost center, in order of first appearance; the check
        // relies on CostCenter equality.
        for (CostCenterReport report : washed) {
            if (!wash.getDistinctCostCenters().contains(report.getCostCenter())) {
                wash.getDistinctCostCenters().add(report.getCostCenter());
                invoiced.add(invoiceLine(report.getCostCenter()));
            }
        }
        // All reports and invoice lines sit under this single price key.
        KeyStructure price = new KeyStructure("", 1.0, "");
        HashMap<KeyStructure, ArrayList<Object>> reports = new HashMap<KeyStructure, ArrayList<Object>>();
        // The list holds the callers' own report objects, so the quantities the step changes show
        // in the tests' assertions.
        reports.put(price, new ArrayList<Object>(Arrays.asList((Object[]) washed)));
        HashMap<KeyStructure, ArrayList<Object>> invoiceLines = new HashMap<KeyStructure, ArrayList<Object>>();
        invoiceLines.put(price, invoiced);
        DistributionPoint point = new DistributionPoint(pointId);
        point.setCostCenter(new CostCenter(pointId));
        // Size and point both carry the point id, and the point's cost center id equals it as in
        // DISTRIBUTIONPOINT.COSTCENTER_ID.
        ObjectKeyValueForSDL key = new ObjectKeyValueForSDL(new SizeDefinition(pointId), point);
        wash.getCostCenterReportLinesPerPricePerSize().put(key, reports);
        wash.getCostCenterInvoiceLinesPerPricePerSize().put(key, invoiceLines);

        TestServer.inTransaction(() -> {
            Main.getBean(InvoiceLineWashUtilityBean.class).processFreeOfCharge(generator, plpc, header, wash);
            return null;
        });
        // The first invoice line belongs to the first report's cost center, which both tests make
        // the point's cost center.
        return (CostCenterInvoiceLine) invoiced.get(0);
    }

    /** 10 pieces washed for the cost center in the week of 2030. */
    private static CostCenterReport report(long costCenterId, int week) {
        CostCenterReport report = new CostCenterReport();
        report.setCostCenter(new CostCenter(costCenterId));
        // Always 10 pieces; only the cost center and week vary.
        report.setQuantity(10);
        report.setYear(2030);
        report.setWeek(week);
        return report;
    }

    private static CostCenterInvoiceLine invoiceLine(CostCenter costCenter) {
        CostCenterInvoiceLine line = new CostCenterInvoiceLine();
        line.setCostCenter(costCenter);
        // Starts at the same 10 as the report, so a 3-piece reduction leaves 7 here too.
        line.setQuantity(10);
        return line;
    }
}
