package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the lines of the reference weighings (table REFERENCEWEIGHINGDETAILS):
 * the pieces of a product and size weighed and their piece weight.
 */
@Repository
public class PDReferenceWeighingDetails extends AbsDeliveryPD<ReferenceWeighingDetails> implements IPDReferenceWeighingDetails {

	public PDReferenceWeighingDetails() {
		// The row arrays in fill are indexed one past this list: row[5] is PIECEWEIGHT.
		super("REFERENCEWEIGHINGDETAILS", "REFERENCEWEIGHING_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "QUANTITY", "PIECEWEIGHT");
	}

	@Override
	protected ReferenceWeighingDetails newObject() {
		return new ReferenceWeighingDetails();
	}

	@Override
	protected Object[] values(ReferenceWeighingDetails d) {
		return new Object[] { ref(d.getReferenceWeighing()), ref(d.getProduct()), ref(d.getSizeDefinition()), Integer.valueOf(d.getQuantity()),
				Double.valueOf(d.getPieceWeight()) };
	}

	@Override
	protected void fill(Object[] r, ReferenceWeighingDetails d) {
		d.setReferenceWeighing(r[1] == null ? null : new ReferenceWeighing(asLong(r[1])));
		d.setProduct(r[2] == null ? null : new Product(asLong(r[2])));
		d.setSizeDefinition(r[3] == null ? null : new SizeDefinition(asLong(r[3])));
		d.setQuantity(asInt(r[4]));
		d.setPieceWeight(asDouble(r[5]));
	}

	/** Piece weight of the product and size (any size when not given) of the latest reference weighing that has it; 0 when none. */
	@Override
	public double getPieceWeight(long productID, long sizeDefinitionID) throws ServerArchipelException {
		// sizeDefinitionID is bound twice: the first placeholder tests for 0 or less, which lets
		// any size match; the second compares the size. Among weighings of the same date the
		// detail with the highest id comes first.
		return oneDouble("select D.PIECEWEIGHT from REFERENCEWEIGHINGDETAILS D join REFERENCEWEIGHING W on W.REFERENCEWEIGHING_ID = D.REFERENCEWEIGHING_ID "
				+ "where D.PRODUCT_ID = ? and (? <= 0 or D.SIZEDEFINITION_ID = ?) order by W.WEIGHINGDATE desc, D.REFERENCEWEIGHINGDETAILS_ID desc",
				productID, sizeDefinitionID, sizeDefinitionID);
	}
}
