/*
 * Creates down payment invoice lines of type 32. doGenerateDebitLines turns each customer down
 * payment into a positive line of quantity 1 with its own cost center report and invoice lines,
 * and links the two through a CustomerDownPaymentInvLine. doGenerateCreditLines loads the down
 * payment lines due by the invoice end date and writes a matching negative line for each, reusing
 * the original line's cost center data and remark. Both methods gather the links in the invoice
 * entities and then append that whole list to the processed entities.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineDownPayment extends AbstractInvoiceLineGenerator {

    IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;

    InvoiceLineDownPayment() {
        // Line type 32 is given to the parent and is the type of every line this class creates.
        super(32, 0);
    }

    /**
     * Works on the generator passed in, not on the custInvGen field, and reads the down payments
     * already held by its invoice entities.
     */
    public void doGenerateDebitLines(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
        // Calendar week and year of the invoice end date
        int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
        int week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
        // Both beans are fetched once and reused for every down payment.
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

        for (CustomerDownPayment cdp : invoiceEntities.getCustomerDownPayments()) {

            // New lists are made for each down payment, so each line carries only its own cost
            // center entries.
            ArrayList costCenterReportLines = new ArrayList<>();
            ArrayList costCenterInvoiceLines = new ArrayList<>();

            custInvGen.write_debugMessage(2, "CustomerDownPayment " + cdp.getAmount() + ", startDate=" + cdp.getStartDate());

            // The report entry is filed under the end date's year and week with 1.0 and the full
            // down payment amount.
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, cdp.getCostCenter(), year, week, 1.0, cdp.getAmount());
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cdp.getCostCenter(),  1.0, cdp.getAmount());

            // Quantity is 1 and the amount is the down payment rounded to the currency's invoice
            // decimals; the business unit is the session's current one.
            InvoiceLineVarious invLine =
                    createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(32),
                            invoiceHeader, "-", getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(32),
                                    invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), 1.0,
                                    0.0, 0.0,
                                    ABSUtil.round(cdp.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0.0, session.getCurrentBusinessUnit().getID(),
                                    "", 0.0, 0.0, 0, 0.0);

            // Subtype 0 is used for these debit lines, while the credit lines below use 1.
            invLine.setInvoiceLineSubType(0L);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

            CustomerDownPaymentInvLine cdpil = new CustomerDownPaymentInvLine();
            cdpil.setCustomerDownPayment(cdp);
            cdpil.setInvoiceLine(invLine);

            // The link keeps the down payment and its line together for the processed entities
            // appended after the loop.
            invoiceEntities.getCustomerDownPaymentInvLines().add(cdpil);
            invLine.setCostCenter(cdp.getCostCenter());
        }
        // Appends the full list once, after the loop, including any entries it already held before
        // this call.
        invoiceEntities.getProcessedInvoiceEntities().getAllCdpInvLines().addAll(invoiceEntities.getCustomerDownPaymentInvLines());
    }

    public void doGenerateCreditLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines = null;
        InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
        // Without line type 32 the list stays null and no credit lines are made.
        if (isInvoiceLineTypeDefined(32)) {
            custInvGen.write_debugMessage(1, "Create DOWN_PAYMENT Credit Invoice Lines");

            // Lines are selected by the customer in the run parameters and by the invoice end
            // date.
            customerDownPaymentInvLines = pdCustomerDownPaymentInvLine.getLinesToInvoice(custInvGen.getParam().getCustomer().getID(), invoiceHeader.getEndDate());
        }
        if (customerDownPaymentInvLines != null) {
            for (CustomerDownPaymentInvLine cdpil : customerDownPaymentInvLines) {
                custInvGen.write_debugMessage(2, "CustomerDownPaymentInvLine " + cdpil.getInvoiceLine().getAmount() + ", invoiceNumber="
                        + cdpil.getInvoiceLine().getRemark());
                // Quantity and amount are the negatives of the original line's, so a debit of 1 at
                // 500.00 is credited as -1 and -500.00.
                InvoiceLineVarious creditInvoiceLine =  createVariousInvoiceLine(
                        invoiceEntities.getInvoiceLineTypes().get(32),
                        invoiceHeader, "-", 
                        getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(32),
                                invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()),
                        -(cdpil.getInvoiceLine().getBilledQty()),
                        0.0, 0.0, -(cdpil.getInvoiceLine().getAmount()), 0.0,
                        session.getCurrentBusinessUnit().getID(), "", 0.0, 0.0, 0, 0.0);

                creditInvoiceLine.setInvoiceLineSubType(1L);
                // The original line's cost center lists and remark are reused as they are, not
                // rebuilt; the debug message above labels the remark as the invoice number.
                creditInvoiceLine.setAllCostCenterInvoiceLines(cdpil.getInvoiceLine().getAllCostCenterInvoiceLines());
                creditInvoiceLine.setAllCostCenterReportLines(cdpil.getInvoiceLine().getAllCostCenterReportLines());
                creditInvoiceLine.setRemark(cdpil.getInvoiceLine().getRemark());

                // The credit line is stored on the same link object that holds the original line.
                cdpil.setCreditInvoiceLine(creditInvoiceLine);
                invoiceEntities.getCustomerDownPaymentInvLines().add(cdpil);

                creditInvoiceLine.setCostCenter(cdpil.getCustomerDownPayment().getCostCenter());
            }
            // Runs whenever lines were loaded, so even an empty result appends the current list.
            invoiceEntities.getProcessedInvoiceEntities().getAllCdpInvLines().addAll(invoiceEntities.getCustomerDownPaymentInvLines());
        }
     }
}
