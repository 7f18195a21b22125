/*
 * Builds the sales note generator by hand, with the direct US generator as parent and empty
 * invoice entities. It registers one invoiced work order and passes one work order line as a
 * collected sales or credit note line. It then checks that relinkWorkOrderLines puts that line on
 * the registered work order.
 */
package obvatia.bl.invgen.cust;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The US sales note run attaches the collected sales and credit note lines to their invoiced work
 * orders before it books their stock.
 */
public class CustomerInvoiceGeneratorSalesNoteUSTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void collectedNoteLinesAreAttachedToTheirWorkOrder() throws Exception {
        CustomerInvoiceGeneratorSalesNoteUS cig = Main.getBean(CustomerInvoiceGeneratorSalesNoteUS.class);
        cig.setParentAbstractInvoiceGenerator(Main.getBean(InvoiceGeneratorDirectUS.class));
        cig.setInvoiceEntities(new InvoiceEntities());
        WorkOrder wo = new WorkOrder(9573100);
        // Registers wo as an invoiced work order, which the relink step searches.
        cig.getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().add(wo);
        WorkOrderLine wol = new WorkOrderLine(9573101);
        // The line holds a different WorkOrder object with the same id, so the relink can only
        // find wo through that id.
        wol.setWorkOrder(new WorkOrder(9573100));
        ArrayList<WorkOrderLine> lines = new ArrayList<>();
        lines.add(wol);
        // Stores the line under SALES_CREDIT_NOTELINES, the collection the relink reads.
        cig.reduceDataToProcess(CustomerCollection.SALES_CREDIT_NOTELINES, lines);

        cig.relinkWorkOrderLines();

        // List equality compares the elements in order, so wo must hold exactly this one line.
        assertEquals(lines, wo.getAllWorkOrderLines());
    }
}
