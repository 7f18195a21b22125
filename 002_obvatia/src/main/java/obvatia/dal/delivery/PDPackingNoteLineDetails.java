package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the details of the packing note lines (table PACKINGNOTELINEDETAILS):
 * the items of a line with their quantity and packing instructions.
 */
@Repository
public class PDPackingNoteLineDetails extends AbsDeliveryPD<PackingNoteLineDetails> implements IPDPackingNoteLineDetails {

	public PDPackingNoteLineDetails() {
		// The row arrays read in fill are indexed one past this column list: row[1] is
		// PACKINGNOTELINE_ID, row[4] INSTRUCTIONS.
		super("PACKINGNOTELINEDETAILS", "PACKINGNOTELINE_ID", "ITEMNUMBER", "QUANTITY", "INSTRUCTIONS");
	}

	@Override
	protected PackingNoteLineDetails newObject() {
		return new PackingNoteLineDetails();
	}

	@Override
	protected Object[] values(PackingNoteLineDetails d) {
		// Values in the order of the constructor's column list.
		return new Object[] { ref(d.getPackingNoteLine()), Integer.valueOf(d.getItemNumber()), Integer.valueOf(d.getQuantity()), d.getInstructions() };
	}

	@Override
	protected void fill(Object[] row, PackingNoteLineDetails d) {
		// A NULL parent column gives a detail without line rather than a line with id 0.
		d.setPackingNoteLine(row[1] == null ? null : new PackingNoteLine(asLong(row[1])));
		d.setItemNumber(asInt(row[2]));
		d.setQuantity(asInt(row[3]));
		d.setInstructions(asString(row[4]));
	}

	/** Total quantity of the details of the line. */
	@Override
	public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
		// A negative sum is returned as 0.
		return (int) Math.max(oneLong("select sum(QUANTITY) from PACKINGNOTELINEDETAILS where PACKINGNOTELINE_ID = ?", packingNoteLineID), 0L);
	}
}
