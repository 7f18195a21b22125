/*
 * Maps per-box packed quantities of a packing note to and from rows through the inherited
 * delegate. The constructor, values and fill share one column order, and the property mapping adds
 * the packing note key to the columns a caller can filter on.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the quantities packed per box of a packing note (table PACKINGNOTEBOX,
 * one row per box number and product size, the rows {@link PDPackingNoteBox} looks for).
 */
@Repository
public class PDPackingNoteBoxQuantity extends AbsDeliveryPD<PackingNoteBoxQuantity> implements IPDPackingNoteBoxQuantity {

	public PDPackingNoteBoxQuantity() {
		super("PACKINGNOTEBOX", "PACKINGNOTE_ID", "BOXNUMBER", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "QUANTITY");
	}

	@Override
	protected PackingNoteBoxQuantity newObject() {
		return new PackingNoteBoxQuantity();
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The property name is matched case-insensitively and mapped to the column with the alias
		// T; any other property goes to the inherited mapping.
		if (property.equalsIgnoreCase("packingNoteID")) {
			return "T.PACKINGNOTE_ID";
		}
		return super.getDBColumnByProperty(property);
	}

	@Override
	protected Object[] values(PackingNoteBoxQuantity q) {
		// The packing note ID is bound as a plain long, so a note ID of 0 is written as 0, not
		// null, unlike the references passed through ref.
		return new Object[] { Long.valueOf(q.getPackingNoteID()), Integer.valueOf(q.getBoxNumber()), ref(q.getProduct()), ref(q.getSizeDefinition()),
				ref(q.getFinishingMethod()), Integer.valueOf(q.getQuantity()) };
	}

	@Override
	protected void fill(Object[] row, PackingNoteBoxQuantity q) {
		// Indexes 1 to 6 follow the constructor's column order.
		q.setPackingNoteID(asLong(row[1]));
		q.setBoxNumber(asInt(row[2]));
		q.setProduct(row[3] == null ? null : new Product(asLong(row[3])));
		q.setSizeDefinition(row[4] == null ? null : new SizeDefinition(asLong(row[4])));
		q.setFinishingMethod(row[5] == null ? null : new FinishingMethod(asLong(row[5])));
		q.setQuantity(asInt(row[6]));
	}
}
