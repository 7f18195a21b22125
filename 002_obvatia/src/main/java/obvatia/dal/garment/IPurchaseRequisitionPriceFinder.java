package obvatia.dal.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.exceptions.ServerArchipelException;

/**
 * Finds the supplier price terms that apply to an aggregated purchase requisition line
 * (supplier ordering term) and fills them into the line.
 */
public interface IPurchaseRequisitionPriceFinder {

	/**
	 * Fills the default price term of the ordering term. The terms level says what the ID
	 * refers to: 1 = supplier model, 2 = supplier product, 3 = supplier product size.
	 */
	public void fillDefaultPrice(DTOSupplierOrderingTerm dto, int termsLevel, long id) throws ServerArchipelException;

	/**
	 * Fills the volume price term that applies to the aggregated requisition quantity.
	 */
	public void fillPrice(DTOSupplierOrderingTerm dto, int quantity) throws ServerArchipelException;
}
