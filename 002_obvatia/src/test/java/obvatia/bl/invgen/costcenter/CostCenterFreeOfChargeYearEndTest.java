/*
 * Checks the spreading of weekly free-of-charge quantities across the turn of the year, with no
 * database rows involved. One cost center has a week 52 report of 10 and a week 1 report of 1,
 * under the same price key as one invoice line of 11. A delivery line links to that cost center
 * through a distribution point and allows 3 free pieces per week. A stub down-payment generator
 * with default settings and no debug output drives the process. Afterwards both the invoice line
 * and the two weekly reports must total 5.
 */
package obvatia.bl.invgen.costcenter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import obvatia.bl.TestServer;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weekly free-of-charge quantities (CostCenterReportProcess.removeQuantityPerWeekAndCostCenter)
 * over the turn of the year: the free quantity of week 1 may be taken from the quantity of week 52
 * of the year before, as it is from an earlier week of the same year.
 */
public class CostCenterFreeOfChargeYearEndTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void freeQuantityOfWeekOneIsTakenFromTheLastWeekOfTheYearBefore() {
        // The cost center exists only in memory. The reports, the invoice line and the
        // distribution point all refer to this same object.
        CostCenter costCenter = new CostCenter(9300001);
        // 10 pieces in week 52 of 2029 and 1 piece in week 1 of 2030, 3 pieces free per week
        CostCenterReport week52 = report(costCenter, 2029, 52, 10);
        CostCenterReport week1 = report(costCenter, 2030, 1, 1);
        CostCenterInvoiceLine invoiced = new CostCenterInvoiceLine();
        invoiced.setCostCenter(costCenter);
        // The invoiced quantity equals the reports' total, 10 + 1 = 11.
        invoiced.setQuantity(11);

        // Both maps are keyed by this one key, which is how the weekly reports are paired with the
        // invoice line.
        KeyStructure price = new KeyStructure("", 1.0, "");
        HashMap<KeyStructure, ArrayList<Object>> reports = new HashMap<KeyStructure, ArrayList<Object>>();
        reports.put(price, new ArrayList<Object>(Arrays.asList(week52, week1)));
        HashMap<KeyStructure, ArrayList<Object>> invoiceLines = new HashMap<KeyStructure, ArrayList<Object>>();
        invoiceLines.put(price, new ArrayList<Object>(Arrays.asList(invoiced)));

        DistributionPoint point = new DistributionPoint(9300001);
        point.setCostCenter(costCenter);
        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
        plpdp.setDistributionPoint(point);
        // The delivery line reaches the cost center through its product list and distribution
        // point, and it holds the 3 free pieces per week.
        StandardDeliveryLine sdl = new StandardDeliveryLine(9300001);
        sdl.setProductListPerDistrPoint(plpdp);
        sdl.setQtyFreeOfCharge(3);

        // Only settings and debug output are overridden: settings come from a default reader, and
        // debug messages are dropped.
        CustomerInvoiceGeneratorDownPayment generator = new CustomerInvoiceGeneratorDownPayment() {
            private final InvoiceSettingAndModulesReader settings = new InvoiceSettingAndModulesReader();

            @Override
            public InvoiceSettingAndModulesReader getSettingOrModule() {
                return settings;
            }

            @Override
            public void write_debugMessage(int level, String message) {
            }
        };
        new CostCenterReportProcess().removeQuantityPerWeekAndCostCenter(generator, reports, invoiceLines, sdl);

        // 2 weeks x 3 pieces free of the 11 pieces
        assertEquals(5.0, invoiced.getQuantity(), 0.001);
        // The free quantity also comes off the weekly reports. Week 1 has only 1 piece against 3
        // free, so the rest must come from week 52 for the total to reach 11 - 6 = 5.
        assertEquals(5.0, week52.getQuantity() + week1.getQuantity(), 0.001);
    }

    /**
     * Builds a report for one cost center, year and ISO-style week number, with a whole-piece
     * quantity.
     */
    private static CostCenterReport report(CostCenter costCenter, int year, int week, int quantity) {
        CostCenterReport report = new CostCenterReport();
        report.setCostCenter(costCenter);
        report.setYear(year);
        report.setWeek(week);
        report.setQuantity(quantity);
        return report;
    }
}
