/*
 * Turns a customer product's new-loan delivery variations into rent invoice lines, one line per
 * consecutive run of variations that share reference, delivery date and end date. Each variation's
 * amount is recorded per cost center in a report list and an invoice list through the two cost
 * center beans. When a run closes, those lists yield the bill quantity and the unrounded amount.
 * They are then attached to a new product invoice line of sub-type 41 and replaced by fresh lists.
 * Only neighbouring elements are compared, so variations with equal keys share a line only when
 * they are adjacent in the list.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentNewLoan extends AbstractInvoiceLineGenerator {
	
	/**
	 * Defaults to invoice line type 1 and sub-type 0. Every line this class creates has the
	 * sub-type passed to createProductInvoiceLine overridden with 41 afterwards.
	 */
	InvoiceLineRentNewLoan() {
		this(1, 0);
	}
	
	InvoiceLineRentNewLoan(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}
	
    public void createRentNewLoanInvoiceLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
            ArrayList deliveryVariationsPerPLPC) throws ServerArchipelException {
        custInvGen.write_debugMessage(3, "Create New Loan Invoice Lines");

        // -999 marks that no current price exists for key 104. It is still passed to the line as
        // its price, but the amount calculation is skipped and the amount stays 0.
        double price = -999;
        if (plpc.getCurrentPrice(104) != null) {
            price = plpc.getCurrentPrice(104).getPrice();
        }

        // The report processor turns the report lists into a bill quantity and the invoice
        // processor turns the invoice lists into an amount; both are looked up from the
        // application context on each call.
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);

        // The unchecked cast does not check the elements; a non-DeliveryVariations element fails
        // with a ClassCastException only when the loop reads it.
        ArrayList<DeliveryVariations> deliveryVariations = (ArrayList<DeliveryVariations>) deliveryVariationsPerPLPC;
        // Without delivery variations there is nothing to group, so no line is created
        // at all.
        if (deliveryVariations == null || deliveryVariations.isEmpty()) {
            return;
        }
        Iterator it = deliveryVariations.iterator();
        String prevReference = null;
        Date prevDeliveryDate = null;
        Date prevEndDate = null;
        ArrayList costCenterReportLines = new ArrayList<>();
        ArrayList costCenterInvoiceLines = new ArrayList<>();
        while (it.hasNext()) {
            DeliveryVariations dv = (DeliveryVariations) it.next();
            // A run of consecutive delivery variations sharing reference, delivery date and end
            // date becomes one invoice line. When any of the three changes, the collected run is
            // closed. The emptiness check skips this on the first element, where nothing has been
            // collected yet.
            if (!costCenterReportLines.isEmpty()
                    && ((prevReference == null && dv.getReference() != null)
                    || (prevReference != null && dv.getReference() == null)
                    || (prevReference != null && dv.getReference() != null && !dv.getReference().equals(prevReference))
                    || ABSUtil.compareSQLDates(dv.getDeliveryDate(), prevDeliveryDate) != 0
                    || ABSUtil.compareSQLDates(dv.getEndDate(), prevEndDate) != 0)) {
                // Closes the previous run. Decimals + 2 keeps two digits beyond the invoice amount
                // precision, e.g. 4 for a currency invoiced with 2 decimals.
                double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                        plpc.getFinishingMethod().getPriceFactor());

                double notRoundedAmount = 0;
                if (price != -999) {
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                            plpc.getFinishingMethod().getPriceFactor(), 1);
                }

                // Start date, end date and remark come from the prev* values, which describe the
                // closed run, not from dv, which already belongs to the next run.
                InvoiceLineProduct invLine =
                        createProductInvoiceLine(
                                invoiceEntities.getInvoiceLineTypes()
                                        .get(1),
                                invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                                plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                                plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0, notRoundedAmount,
                                plpc.getProcessBU_ID(), 0, "", plpc, invoiceLineSubType, notRoundedAmount);
                invLine.setInvoiceLineSubType(41L);
                invLine.setStartdate(prevDeliveryDate);
                invLine.setEnddate(prevEndDate);
                // Without a reference the remark is "Loan" followed by the delivery date, which
                // java.sql.Date renders as yyyy-mm-dd.
                invLine.setRemark((prevReference != null ? prevReference : ("Loan" + prevDeliveryDate)));
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

                // Fresh lists are assigned instead of clearing the old ones, so the lists just
                // handed to invLine are not modified by the next run.
                costCenterReportLines = new ArrayList<>();
                costCenterInvoiceLines = new ArrayList<>();
            } // endif check different delivery entities
            // dv is recorded only after the check above, so it opens the new run rather than being
            // counted in the closed one.
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, dv.getDistributionPoint().getCostCenter(),
                    dv.getDeliveryDate(), dv.getAmount());
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, dv.getDistributionPoint().getCostCenter(),
                    dv.getAmount());
            custInvGen.write_debugMessage(5,
                            "DeliveryVariationID=" + dv.getID() + ", Amount=" + dv.getAmount() + ", date=" + dv
                            .getDeliveryDate() + ", costCenterID=" + dv.getDistributionPoint().getCostCenter().getID());
            // Remembering the last element's keys lets the next iteration detect a change. For
            // A(R1), B(R1), C(R2) with equal dates, one line covers A and B, then a second covers
            // C.
            prevReference = dv.getReference();
            prevDeliveryDate = dv.getDeliveryDate();
            prevEndDate = dv.getEndDate();
        } // end while

        // Flushes the last run, which the loop never closes. The input list was not empty, so this
        // run holds at least one variation and one line is always created here.
        double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
        double notRoundedAmount = 0;
        if (price != -999) {
            notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                    plpc.getFinishingMethod().getPriceFactor(), 1);
        }

        InvoiceLineProduct invLine =
                createProductInvoiceLine(
                        invoiceEntities.getInvoiceLineTypes()
                                .get(1), invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                        plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0,
                        billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, invoiceLineSubType,
                        notRoundedAmount);
        invLine.setInvoiceLineSubType(41L);
        invLine.setStartdate(prevDeliveryDate);
        invLine.setEnddate(prevEndDate);
        invLine.setRemark((prevReference != null ? prevReference : ("Loan" + prevDeliveryDate)));
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }

}
