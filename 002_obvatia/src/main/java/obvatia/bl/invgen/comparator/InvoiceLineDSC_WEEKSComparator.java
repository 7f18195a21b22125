package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Orders rent invoice lines with an empty delivery scheme code first, then by delivery scheme code,
 * then by year and week of their first cost center report line and, within the same week, by cost
 * center ID.
 */
public class InvoiceLineDSC_WEEKSComparator implements Comparator<InvoiceLineProduct> {

	@Override
	public int compare(InvoiceLineProduct ilp1, InvoiceLineProduct ilp2) {
		boolean empty1 = isEmpty(ilp1.getDeliverySchemeCode());
		boolean empty2 = isEmpty(ilp2.getDeliverySchemeCode());
		if (empty1 && !empty2)
			return -1;
		if (empty2 && !empty1)
			return 1;
		if (!empty1 && !ilp1.getDeliverySchemeCode().equals(ilp2.getDeliverySchemeCode()))
			return ilp1.getDeliverySchemeCode().compareTo(ilp2.getDeliverySchemeCode());

		// Each line needs at least one cost center report line, since get(0) throws on an empty
		// list.
		CostCenterReport ccr1 = (CostCenterReport) ilp1.getAllCostCenterReportLines().get(0);
		CostCenterReport ccr2 = (CostCenterReport) ilp2.getAllCostCenterReportLines().get(0);
		if (ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek())
			return Long.compare(ccr1.getCostCenter().getID(), ccr2.getCostCenter().getID());
		// Year and week form one number, so the year always outweighs the week: year 20 week 5
		// gives 2005, and year 19 week 52 gives 1952.
		return Integer.compare(100 * ccr1.getYear() + ccr1.getWeek(), 100 * ccr2.getYear() + ccr2.getWeek());
	}

	private static boolean isEmpty(String code) {
		// A code made only of blanks counts as empty.
		return code == null || code.trim().equals("");
	}
}
