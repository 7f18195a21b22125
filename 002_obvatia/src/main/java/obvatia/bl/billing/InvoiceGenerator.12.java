package obvatia.bl.billing;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    private boolean residualValueLineAlreadyExists(InvoiceLine ccIL, ArrayList lines) {
        if (lines == null || lines.size() == 0 || ccIL == null)
            return false;
        for (InvoiceLine il : (ArrayList<InvoiceLine>) lines) {
            if (il.getCode().equals(ccIL.getCode()) && il.getBilledQty() == ccIL.getBilledQty() && il.getAmount() == ccIL.getAmount())
                return true;
        }
        return false;
    }

    private CostCenterInvoiceLine getCostCenterInvoiceLine(ArrayList costCenterInvoices, CostCenter costCenter) {
        for (CostCenterInvoiceLine cci : (ArrayList<CostCenterInvoiceLine>) costCenterInvoices) {
            if (cci.getCostCenter().getID() == costCenter.getID())
                return cci;
        }
        return null;
    }

    private ArrayList<InvoiceLineActivity> getInvoiceLineActivity_CostCenter(ArrayList<InvoiceLineActivity> invoiceLineActivity,
            CostCenter costCenter) {
        if (invoiceLineActivity == null) {
            return null;
        }
        ArrayList<InvoiceLineActivity> invoiceLineActivity_perCC = null;
        for (InvoiceLineActivity cci : (ArrayList<InvoiceLineActivity>) invoiceLineActivity) {
            if (cci.getCostCenter().getID() == costCenter.getID()) {
                if (invoiceLineActivity_perCC == null)
                    invoiceLineActivity_perCC = new ArrayList<InvoiceLineActivity>();
                invoiceLineActivity_perCC.add(cci);
            }
        }
        return invoiceLineActivity_perCC;
    }

    private ArrayList<CostCenterInvoiceLine> getCostCenterGroupInvoiceLines(ArrayList<CostCenterInvoiceLine> costCenterInvoices,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

        ArrayList<CostCenterInvoiceLine> result = new ArrayList<CostCenterInvoiceLine>();

        for (CostCenterInvoiceLine cci : costCenterInvoices) {
            if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID()))
                result.add(cci);
        }
        return result;
    }

    private ArrayList<InvoiceLineActivity> getInvoiceLineActivity_CostCenterGroup(ArrayList<InvoiceLineActivity> invoiceLineActivity,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

        if (invoiceLineActivity == null) {
            return null;
        }
        ArrayList<InvoiceLineActivity> result = new ArrayList<InvoiceLineActivity>();

        for (InvoiceLineActivity cci : invoiceLineActivity) {
            if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID()))
                result.add(cci);
        }
        return result;
    }

    private ArrayList getCostCenterReportLines(ArrayList costCenterReportLines, CostCenter costCenter) {
        ArrayList result = new ArrayList();
        for (CostCenterReport ccr : (ArrayList<CostCenterReport>) costCenterReportLines) {
            if (ccr.getCostCenter().getID() == costCenter.getID()) {
                result.add(ccr);
            }
        }
        return result;
    }

    private ArrayList<CostCenterReport> getCostCenterGroupReportLines(ArrayList<CostCenterReport> costCenterReportLines,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {
        ArrayList<CostCenterReport> result = new ArrayList<CostCenterReport>();
        for (CostCenterReport ccr : costCenterReportLines) {
            if (costCenterBelongsToGroup(costCenters, ccr.getCostCenter(), costCenterGroup.getID()))
                result.add(ccr);
        }
        return result;
    }

}
