package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.exceptions.ServerArchipelException;

/**
 * Gives the price finder used for purchase requisitions. The finder reads the aggregated
 * supplier price terms of the model, product or product size of an ordering term.
 */
public class PurchaseRequisitionPriceFinderFactory {

	/**
	 * Only static access; no instances.
	 */
	private PurchaseRequisitionPriceFinderFactory() {
	}

	/**
	 * Price finder working on the supplier price terms of the server.
	 */
	public static IPurchaseRequisitionPriceFinder getPriceFinder() {
		// Each call builds a new finder around the server's price terms bean.
		return new AggSupplierPriceTermsPriceFinder(Main.getBean(IPDAggSupplierPriceTerms.class));
	}

	/**
	 * Price finder on the aggregated supplier price terms: the term with the highest order
	 * quantity threshold not above the quantity applies, and its level is put on the line.
	 */
	private static class AggSupplierPriceTermsPriceFinder implements IPurchaseRequisitionPriceFinder {

		private final IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;

		AggSupplierPriceTermsPriceFinder(IPDAggSupplierPriceTerms pdAggSupplierPriceTerms) {
			this.pdAggSupplierPriceTerms = pdAggSupplierPriceTerms;
		}

		@Override
		public void fillDefaultPrice(DTOSupplierOrderingTerm dto, int termsLevel, long id) throws ServerArchipelException {
			// The given level is set first and stays when there is no id, no term, or no positive
			// level for the term.
			dto.setAggSupplierPriceTermLevel(termsLevel);
			if (id <= 0) {
				return;
			}
			// The default term is the one for the quantity of the line, at least its minimum.
			int quantity = Math.max(dto.getQtyOrdered(), dto.getMinOrderQuantity());
			AggSupplierPriceTerms term = pdAggSupplierPriceTerms.getDefaultPriceTermForPurchaseRequisition(termsLevel,
					id, dto.getDeliveryDays() > 0 ? dto.getDeliveryDays() : -1, quantity);
			if (term != null && term.getID() > 0) {
				int level = pdAggSupplierPriceTerms.getPriceLevel(term.getID());
				if (level > 0) {
					dto.setAggSupplierPriceTermLevel(level);
				}
			}
		}

		@Override
		public void fillPrice(DTOSupplierOrderingTerm dto, int quantity) throws ServerArchipelException {
			int level = dto.getAggSupplierPriceTermLevel();
			// Level 1 uses the model, level 2 the product, and any other level the product size.
			long id = level == 1 ? dto.getSupplierModelID()
					: level == 2 ? dto.getSupplierProductID() : dto.getSupplierProductSizeID();
			if (id <= 0) {
				return;
			}
			AggSupplierPriceTerms term = pdAggSupplierPriceTerms.getPriceTermForPurchaseRequisition(level, id,
					dto.getDeliveryDays() > 0 ? dto.getDeliveryDays() : -1, quantity, dto.getPreWash(),
					dto.getCodeUniquely());
			// A volume term found for the aggregated quantity makes the line price final.
			if (term != null && term.getID() > 0) {
				// When no term is found, the recalculation flag is left as it was.
				dto.setRecalcNeeded(0);
			}
		}
	}
}
