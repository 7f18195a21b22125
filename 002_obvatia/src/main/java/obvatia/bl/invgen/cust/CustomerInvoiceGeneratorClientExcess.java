/*
 * Builds a customer invoice made only of capped excess-amount lines and their tax lines.
 * createInvoiceHeaderObject fills the inherited invoiceHeader field, doGenerateInvoiceLines adds
 * lines to that same header, and saveInvoiceHeaderAndLines stores it as one unsplit invoice. When
 * the header has no lines, nothing is stored and the customer is written as a fixed-width row to
 * the process log instead. After saving, updateProcessedCustomerCollection links each line's
 * adjustments to that line's ID.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineCappedExcessAmounts;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each getBean call a fresh instance, so the invoiceHeader held in the
 * instance is not shared between customers.
 */
@Service
@Scope(value = "prototype")
public class CustomerInvoiceGeneratorClientExcess extends AbstractCustomerInvoiceGenerator<Customer> {

    /**
     * Left empty: this generator keeps no extra entities and creates no separate credit-loss
     * header.
     */
    @Override
    protected void resetInvoiceEntities() {
    }

    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
    }

    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
        InvoiceHeader generatedInvoice = null;
        // The lines checked here are the ones doGenerateInvoiceLines put on the shared header.
        if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
            invoiceEntities.setFromInAdvToInArrear(true);
            generatedInvoice = ihc.createInvoiceNoSplit(this, parameters, invoiceHeader, false);
        } else {
            // we will log it in the file and not invoice the customer.
            NumberFormat customerNumberFormat = NumberFormat.getInstance();
            // amountFormat keeps the default locale's grouping and fraction digits.
            NumberFormat amountFormat = NumberFormat.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // The customer number prints as a plain integer with no group separators, so 12345
            // appears as "12345" rather than "12,345".
            customerNumberFormat.setMinimumFractionDigits(0);
            customerNumberFormat.setMaximumFractionDigits(0);
            customerNumberFormat.setParseIntegerOnly(true);
            customerNumberFormat.setGroupingUsed(false);
            // Row layout: number padded to 10, five spaces, name padded to 16, five spaces, date
            // as dd-MM-yyyy, five spaces, pre-billed amount padded to 8. For example, customer
            // 4711 starts with "4711" followed by six spaces.
            write_processLOG(ABSUtil.RightPad(customerNumberFormat.format(invoiceHeader.getCustomer().getNumber()), 10, ' ') + ABSUtil.RightPad("", 5, ' ') + ABSUtil.RightPad(invoiceHeader.getCustomer().getName(), 16, ' ', true) + ABSUtil.RightPad("", 5, ' ') + dateFormat.format(invoiceHeader.getInvoiceDate()) + ABSUtil.RightPad("", 5, ' ') + ABSUtil.RightPad(amountFormat.format(invoiceHeader.getPreBilledAmount()), 8, ' '));
            // The unsaved header is returned so the caller still gets an object rather than null.
            generatedInvoice = invoiceHeader;
        }
        return generatedInvoice;

    }

    @Override
    protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
        // Tax lines are generated after the excess-amount lines, on the same header.
        InvoiceLineCappedExcessAmounts lCappedExcessAmounts = Main.getBean(InvoiceLineCappedExcessAmounts.class);
        lCappedExcessAmounts.doGenerateDirectLines(invoiceHeader);
        
        InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
        ltaxes.doGenerateDirectLines(invoiceHeader);

    }

    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
        // Uses a fixed InvoiceFrequency built from 200L instead of the entities' direct frequency.
        invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, new InvoiceFrequency(200L));
        invoiceHeader.setContainResidentialService(1);
        // Status is looked up in the status map by key "1".
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
        return invoiceHeader;
    }

    /**
     * Returns null for every collection name.
     */
    @Override
    protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
        // does not apply for this type of invoices
        return null;
    }

    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
        // Each line's ID is passed as the link target, so the lines must already carry their
        // stored IDs. Lines with a null or empty adjustment list are skipped.
        Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
        while (itInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itInvLines.next();
            ArrayList invoiceLinesExcessAmount = invLine.getAllAdjustments();
            if (invoiceLinesExcessAmount != null && !invoiceLinesExcessAmount.isEmpty()) {
                // link the excess amount adjustments to this invoice line
                pdInvoiceLine.updateInvoiceLineExcessAmount(invoiceLinesExcessAmount, invLine.getID());
            }
        }
    }

    /**
     * Always returns true, so no customer is rejected at this step.
     */
    @Override
    protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {
        // No information needs to be added to log for this type of invoices
        return true;
    }

    /**
     * Data-access object used to write the links between adjustments and invoice lines.
     */
    IPDInvoiceLine pdInvoiceLine;
}
