/*
 * Checks that addSpecialChargesToInvLine attaches only the matching charge to the line and adds
 * the line amount to that charge's total. The line has the rent type and an amount of 100, and it
 * is given two charges, each linked to a single line type. The other charge's total must stay at
 * zero. The server is started once so the bean can be fetched from Main.
 */
package obvatia.bl.invgen.line;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * InvoiceLineUtilityBean.addSpecialChargesToInvLine: of the special charges handed in, only those
 * linked to the line's invoice line type are attached to the line and get its amount added to
 * their totals.
 */
public class InvoiceLineUtilityBeanSpecialChargesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void onlyChargesOfTheLineTypeAreAttachedAndAccumulated() throws Exception {
        // The rent charge and the line share this type object, while the wash charge gets a type
        // with another id, so only the rent charge should match the line.
        InvoiceLineType rent = new InvoiceLineType(9400001);
        SpecialCharge rentCharge = charge(9400001, rent);
        SpecialCharge washCharge = charge(9400002, new InvoiceLineType(9400002));
        InvoiceLine line = new InvoiceLine();
        line.setInvoiceLineType(rent);
        line.setExtend(true);
        line.setAmount(100);
        // Both totals start at 0.0, so afterwards the rent total must equal the line amount of 100
        // and the wash total must still be 0.
        Map<SpecialCharge, Double> totals = new HashMap<SpecialCharge, Double>();
        totals.put(rentCharge, 0.0);
        totals.put(washCharge, 0.0);

        Main.getBean(InvoiceLineUtilityBean.class).addSpecialChargesToInvLine(line,
                new ArrayList<SpecialCharge>(Arrays.asList(rentCharge, washCharge)), totals);

        assertEquals(Arrays.asList(rentCharge), line.getAllSpecialCharges());
        assertEquals(100.0, totals.get(rentCharge), 0.001);
        assertEquals(0.0, totals.get(washCharge), 0.001);
    }

    /**
     * Builds a charge whose list of line types holds just the given type.
     */
    private static SpecialCharge charge(long id, InvoiceLineType type) {
        SpecialCharge charge = new SpecialCharge(id);
        charge.setInvoiceLineTypes(new ArrayList<InvoiceLineType>(Arrays.asList(type)));
        return charge;
    }
}
